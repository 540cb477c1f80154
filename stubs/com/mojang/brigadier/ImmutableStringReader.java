// Stand-in for Mojang's com.mojang.brigadier.ImmutableStringReader (plain host replacement, not the game's code).
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();

    boolean canRead();

    char peek();
}
