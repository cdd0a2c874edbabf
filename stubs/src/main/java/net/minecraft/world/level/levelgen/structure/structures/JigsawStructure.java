// Stand-in for Minecraft's JigsawStructure: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.structures;

public class JigsawStructure {
    /** How far pieces may reach from the start, across and up or down. */
    public record MaxDistance(int horizontal, int vertical) {
        /** The same reach across and up or down. */
        public MaxDistance(int distance) {
            this(distance, distance);
        }
    }
}
