// Stand-in for Minecraft's text/MutableText (class_5250): only what the mod uses.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5250 implements class_2561 {
    private final class_7417 content;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style;

    class_5250(class_7417 content, class_2583 style) {
        this.content = content;
        this.style = style;
    }

    @Override public class_7417 method_10851() { return content; }
    @Override public class_2583 method_10866() { return style; }
    @Override public List<class_2561> method_10855() { return siblings; }

    public class_5250 method_10852(class_2561 text) { // append
        siblings.add(text);
        return this;
    }

    public class_5250 method_27693(String s) { return method_10852(class_2561.method_43470(s)); } // append

    public class_5250 method_27692(class_124 f) { // formatted
        style = style.method_27706(f);
        return this;
    }

    /**
     * Here toString is the plain string, while the game's MutableText prints its content, siblings
     * and style.
     */
    @Override
    public String toString() { return getString(); }
}
