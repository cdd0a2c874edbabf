// Stand-in for FML's IConfigSpec: a config's definition, loaded from and saved to its file.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    void load(Path file);

    boolean isLoaded();
}
