// Stand-in for Minecraft's client/font/TextRenderer (class_327): a plain fixed-width font, 6 px per character and
// 9 px per line; trims to a width by whole characters. Styles are not kept.
package net.minecraft;

public class class_327 {
    static final int CHAR_WIDTH = 6;

    public final int field_2000 = 9; // fontHeight

    public int method_1727(String text) { // getWidth
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int method_27525(class_5348 text) { // getWidth
        return method_1727(text.getString());
    }

    public int method_30880(class_5481 text) { // getWidth
        return method_1727(text.getString());
    }

    public class_5348 method_1714(class_5348 text, int width) { // trimToWidth
        return class_5348.method_29430(cut(text.getString(), width));
    }

    private static String cut(String s, int width) {
        int chars = Math.min(s.codePointCount(0, s.length()), Math.max(0, width / CHAR_WIDTH));
        return s.substring(0, s.offsetByCodePoints(0, chars));
    }
}
