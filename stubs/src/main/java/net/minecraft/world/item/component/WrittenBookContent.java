// Stand-in for Minecraft's WrittenBookContent: only the members that the mod calls.
package net.minecraft.world.item.component;

public class WrittenBookContent {
}
