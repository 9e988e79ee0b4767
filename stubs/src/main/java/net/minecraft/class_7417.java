// Stand-in for Minecraft's text/TextContent (class_7417): only what the mod uses.
// asString() gives the plain text of this content; Literal and Keybind stand in for the game's content types.
package net.minecraft;

public interface class_7417 {
    String asString();

    record Literal(String text) implements class_7417 {
        @Override
        public String asString() { return text; }
    }

    // Shows the keybind's translated name (the game shows the bound key).
    record Keybind(String key) implements class_7417 {
        @Override
        public String asString() { return class_2477.method_10517().method_48307(key, key); }
    }
}
