// Stand-in for Minecraft's util/Language (class_2477): only what the mod uses.
// The current language is a key -> text map: until one is set with method_29427, the en_us.json lang files of
// every loaded mod (and minecraft) on the class path, read when the language is first used -- as the game's client
// (and Fabric API on a server) loads each namespace's assets/<namespace>/lang/en_us.json.
package net.minecraft;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public abstract class class_2477 {
    private static volatile class_2477 instance;

    public static class_2477 method_10517() { // getInstance
        if (instance == null) instance = load();
        return instance;
    }
    public static void method_29427(class_2477 language) { instance = language; } // setInstance

    private static class_2477 load() {
        Map<String, String> translations = new HashMap<>();
        List<String> namespaces = new ArrayList<>(List.of("minecraft"));
        namespaces.addAll(FabricLoaderImpl.mods());
        try {
            for (String ns : namespaces) {
                for (URL url : Collections.list(ClassLoader.getSystemResources("assets/" + ns + "/lang/en_us.json"))) {
                    try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        // Values are kept as written; the game's loader also rewrites %d and %f
                        // placeholders to %s.
                        JsonParser.parseReader(r).getAsJsonObject().entrySet()
                                .forEach(e -> translations.put(e.getKey(), e.getValue().getAsString()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Simple(translations);
    }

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
