// Stand-in for Minecraft's Heightmap: only the members that the mod calls.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        ;
    }
}
