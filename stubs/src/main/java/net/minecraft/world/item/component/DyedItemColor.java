// Stand-in for Minecraft's DyedItemColor: only the members that the mod calls.
package net.minecraft.world.item.component;

public class DyedItemColor {
}
