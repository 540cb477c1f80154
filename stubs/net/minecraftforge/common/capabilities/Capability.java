// Stand-in for Forge's net.minecraftforge.common.capabilities.Capability (plain host replacement, not the game's code).
package net.minecraftforge.common.capabilities;

public final class Capability<T> {
    private final String name;

    Capability(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}
