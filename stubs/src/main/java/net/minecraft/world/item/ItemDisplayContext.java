// Stand-in for Minecraft's ItemDisplayContext: only the members that the mod calls.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    ;
}
