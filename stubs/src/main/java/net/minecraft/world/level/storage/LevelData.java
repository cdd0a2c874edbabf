// Stand-in for Minecraft's LevelData: only the members that the mod calls.
package net.minecraft.world.level.storage;

public class LevelData {
    public static class RespawnData {
    }
}
