// Stand-in for Minecraft's text/OrderedText (class_5481): only what the mod uses.
// Holds the text to draw; getString() yields it as a plain string (styles are not kept).
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    String getString();

    static class_5481 method_30747(String s, class_2583 style) { return () -> s; } // styledForwardsVisitedString
}
