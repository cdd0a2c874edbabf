// Stand-in for Minecraft's ItemDisplayContext: only the members that the mod calls.
package net.minecraft.world.item;

/** Where an item is shown, which picks its model's transform. */
public enum ItemDisplayContext {
    /**
     * The game has many more contexts than these two.
     */
    NONE,
    FIXED;
}
