// Stand-in for Mojang's com.mojang.brigadier.exceptions.CommandExceptionType (plain host replacement, not the game's code).
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
