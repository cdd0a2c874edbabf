// Stand-in for NeoForge's PlayerSetSpawnEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A player's respawn point is about to be set (a bed, an anchor, a command); cancelling keeps the old one. */
public class PlayerSetSpawnEvent extends PlayerEvent implements net.neoforged.bus.api.ICancellableEvent {
    private final ResourceKey<Level> spawnLevel;
    private final BlockPos newSpawn;

    public PlayerSetSpawnEvent(Player player, ResourceKey<Level> spawnLevel, BlockPos newSpawn) {
        super(player);
        this.spawnLevel = spawnLevel;
        this.newSpawn = newSpawn;
    }

    public ResourceKey<Level> getSpawnLevel() { return spawnLevel; }

    public BlockPos getNewSpawn() { return newSpawn; }
}
