// Stand-in for Minecraft's LevelData: only the members that the mod calls.
package net.minecraft.world.level.storage;

public class LevelData {
    /** Where one respawns: the place with its dimension, and the look. */
    public record RespawnData(net.minecraft.core.GlobalPos globalPos, float yaw, float pitch) {
        public net.minecraft.core.BlockPos pos() { return globalPos.pos(); }

        public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension() { return globalPos.dimension(); }
    }
}
