// Stand-in for Minecraft's text/StringVisitable (class_5348): only what the mod uses.
// Plain text only: getString() yields the visited characters.
package net.minecraft;

public interface class_5348 {
    String getString();

    static class_5348 method_29430(String s) { return () -> s; } // plain

    static class_5348 method_29433(class_5348... parts) { // concat
        return () -> {
            StringBuilder sb = new StringBuilder();
            for (class_5348 p : parts) sb.append(p.getString());
            return sb.toString();
        };
    }
}
