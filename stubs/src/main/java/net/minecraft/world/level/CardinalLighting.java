// Stand-in for Minecraft's CardinalLighting: only the members that the mod calls.
package net.minecraft.world.level;

/** How much darker each face of a block is drawn; the default shades as the overworld does. */
public class CardinalLighting {
    public static final CardinalLighting DEFAULT = new CardinalLighting();
}
