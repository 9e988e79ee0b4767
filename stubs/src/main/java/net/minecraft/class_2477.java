// Stand-in for Minecraft's util/Language (class_2477): only what the mod uses.
// The current language is a key -> text map (empty unless set with method_29427).
package net.minecraft;

import java.util.Map;

public abstract class class_2477 {
    private static volatile class_2477 instance = new Simple(Map.of());

    public static class_2477 method_10517() { return instance; } // getInstance
    public static void method_29427(class_2477 language) { instance = language; } // setInstance

    public abstract String method_48307(String key, String fallback); // get
    public abstract boolean method_4678(String key); // hasTranslation

    public class_5481 method_30934(class_5348 text) { // reorder
        String s = text.getString();
        return () -> s;
    }

    public static class Simple extends class_2477 {
        private final Map<String, String> translations;

        public Simple(Map<String, String> translations) {
            this.translations = Map.copyOf(translations);
        }

        @Override public String method_48307(String key, String fallback) { return translations.getOrDefault(key, fallback); }
        @Override public boolean method_4678(String key) { return translations.containsKey(key); }
    }
}
