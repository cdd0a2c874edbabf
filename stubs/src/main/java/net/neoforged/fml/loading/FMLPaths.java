// Stand-in for FML's FMLPaths: the game folder (-Dfml.gameDir, else ./run) and its config folder.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        // Worked out again and created on every call; FML fixes its paths once at setup.
        Path dir = Path.of(System.getProperty("fml.gameDir", "run")).toAbsolutePath().resolve(relative).normalize();
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }
}
