// Stand-in for Minecraft's CarvingContext: only the members that the mod calls.
package net.minecraft.world.level.levelgen.carver;

/** What a carver knows of the level it carves in. */
public class CarvingContext {
    private final int minGenY;

    public CarvingContext(int minGenY) {
        this.minGenY = minGenY;
    }

    /** The lowest y that is generated. */
    public int getMinGenY() { return minGenY; }
}
