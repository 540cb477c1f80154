// Stand-in for Mojang's com.mojang.brigadier.context.ParsedArgument (plain host replacement, not the game's code).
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
