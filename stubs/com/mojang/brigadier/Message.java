// Stand-in for Mojang's com.mojang.brigadier.Message (plain host replacement, not the game's code).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
