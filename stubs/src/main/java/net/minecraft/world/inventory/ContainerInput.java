// Stand-in for Minecraft's ContainerInput: only the members that the mod calls.
package net.minecraft.world.inventory;

/** The kinds of click in a menu. */
public enum ContainerInput {
    PICKUP,
    QUICK_MOVE,
    SWAP,
    CLONE,
    THROW,
    QUICK_CRAFT,
    PICKUP_ALL
}
