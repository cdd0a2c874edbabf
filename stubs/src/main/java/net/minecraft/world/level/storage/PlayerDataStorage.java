// Stand-in for Minecraft's PlayerDataStorage: the saved data of players, one file per player.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.players.NameAndId;

public class PlayerDataStorage {
    private final File playerDir;

    public PlayerDataStorage(File playerDir) {
        this.playerDir = playerDir;
    }

    public File getPlayerDir() {
        return playerDir;
    }

    /** The saved data of a player, empty when there is none or it can't be read. */
    public Optional<CompoundTag> load(NameAndId player) {
        Path file = playerDir.toPath().resolve(player.id() + ".dat");
        // Only the .dat file is read; Minecraft also tries the .dat_old backup and logs a failed
        // read.
        if (!Files.isRegularFile(file)) return Optional.empty();
        try {
            return Optional.of(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
