// Stand-in for Brigadier's Suggestion: replacement text for a span of the input.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

public class Suggestion implements Comparable<Suggestion> {
    private final StringRange range;
    private final String text;

    public Suggestion(StringRange range, String text) {
        this.range = range;
        this.text = text;
    }

    public StringRange getRange() {
        return range;
    }

    public String getText() {
        return text;
    }

    @Override
    public int compareTo(Suggestion o) {
        return text.compareTo(o.text);
    }

    /**
     * Unlike Brigadier, whose Suggestion also carries a tooltip that takes part in equality, only
     * range and text are compared here.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Suggestion s && s.range.equals(range) && s.text.equals(text);
    }

    @Override
    public int hashCode() {
        return range.hashCode() * 31 + text.hashCode();
    }

    @Override
    public String toString() {
        return "Suggestion{range=" + range + ", text='" + text + "'}";
    }
}
