// Stand-in for Minecraft's net.minecraft.network.chat.ClickEvent (plain host replacement, not the game's code).
package net.minecraft.network.chat;

import java.util.Objects;

/**
 * Only RUN_COMMAND exists here and there are no getters; Minecraft defines several actions plus
 * getAction and getValue.
 */
public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClickEvent c && c.action == action && Objects.equals(c.value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    @Override
    public String toString() {
        return "ClickEvent{action=" + action + ", value='" + value + "'}";
    }

    public enum Action {
        RUN_COMMAND
    }
}
