// Stand-in for Minecraft's Variant: only the members that the mod calls.
package net.minecraft.world.entity.animal.equine;

/** The coat colour of a horse. */
public enum Variant {
    WHITE, CREAMY, CHESTNUT, BROWN, BLACK, GRAY, DARK_BROWN
}
