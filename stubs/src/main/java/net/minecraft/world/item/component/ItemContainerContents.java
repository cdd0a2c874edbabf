// Stand-in for Minecraft's ItemContainerContents: only the members that the mod calls.
package net.minecraft.world.item.component;

public class ItemContainerContents {
}
