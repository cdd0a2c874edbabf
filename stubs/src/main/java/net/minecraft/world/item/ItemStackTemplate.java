// Stand-in for Minecraft's ItemStackTemplate: only the members that the mod calls.
package net.minecraft.world.item;

public class ItemStackTemplate {
}
