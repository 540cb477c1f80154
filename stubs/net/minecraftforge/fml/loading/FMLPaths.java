// Stand-in for Forge's net.minecraftforge.fml.loading.FMLPaths (plain host replacement, not the game's code).
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The game folder (the host's run folder) and its config/ folder. */
public enum FMLPaths {
    CONFIGDIR("config");

    private static Path gameDir = Paths.get(".").toAbsolutePath().normalize();

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Host helper: sets the game folder (config/ is made inside it). */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
        try {
            Files.createDirectories(CONFIGDIR.get());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Path get() {
        return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
    }
}
