// Stand-in for Brigadier's ParsedArgument: a parsed argument value (where it came from is not kept).
package com.mojang.brigadier.context;

public class ParsedArgument<S, T> {
    private final T result;

    public ParsedArgument(int start, int end, T result) {
        this.result = result;
    }

    public T getResult() {
        return result;
    }
}
