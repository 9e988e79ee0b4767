// Stand-in for Minecraft's client/font/TextRenderer (class_327): a plain fixed-width font, 6 px per character and
// 9 px per line; wraps at spaces (or mid-word when a word alone is too long). Styles are not kept.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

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

    public List<class_5481> method_1728(class_5348 text, int width) { // wrapLines
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ", -1)) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (method_1727(joined) <= width || line.isEmpty() && word.isEmpty()) {
                    line = joined;
                    continue;
                }
                if (!line.isEmpty()) lines.add(ordered(line));
                line = word;
                while (method_1727(line) > width && cut(line, width).length() > 0) {
                    String head = cut(line, width);
                    lines.add(ordered(head));
                    line = line.substring(head.length());
                }
            }
            lines.add(ordered(line));
        }
        return lines;
    }

    private static String cut(String s, int width) {
        int chars = Math.min(s.codePointCount(0, s.length()), Math.max(0, width / CHAR_WIDTH));
        return s.substring(0, s.offsetByCodePoints(0, chars));
    }

    private static class_5481 ordered(String s) {
        return class_5481.method_30747(s, class_2583.field_24360);
    }
}
