// Stand-in for Minecraft's text/Text (class_2561): only what the mod uses.
// A component tree: content + style + siblings; getString() gives the plain text.
package net.minecraft;

import java.util.List;

public interface class_2561 extends class_5348 {
    class_7417 method_10851(); // getContent
    class_2583 method_10866(); // getStyle
    List<class_2561> method_10855(); // getSiblings

    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder(method_10851().asString());
        for (class_2561 s : method_10855()) sb.append(s.getString());
        return sb.toString();
    }

    default class_5250 method_27661() { // copy
        class_5250 copy = new class_5250(method_10851(), method_10866());
        for (class_2561 s : method_10855()) copy.method_10852(s);
        return copy;
    }

    default class_5481 method_30937() { return class_2477.method_10517().method_30934(this); } // asOrderedText

    static class_5250 method_43470(String s) { return new class_5250(new class_7417.Literal(s), class_2583.field_24360); } // literal
    static class_5250 method_43473() { return method_43470(""); } // empty
    static class_5250 method_43472(String key) { return new class_5250(new class_7417.Keybind(key), class_2583.field_24360); } // keybind
    static class_5250 method_43471(String key) { return method_48322(key, null); } // translatable
    static class_5250 method_43469(String key, Object... args) { return method_48322(key, null, args); } // translatable
    static class_5250 method_48321(String key, String fallback) { return method_48322(key, fallback); } // translatableWithFallback

    static class_5250 method_48322(String key, String fallback, Object... args) { // translatableWithFallback
        return new class_5250(new class_2588(key, fallback, args), class_2583.field_24360);
    }
}
