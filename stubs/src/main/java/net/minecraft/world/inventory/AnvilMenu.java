// Stand-in for Minecraft's AnvilMenu: only the members that the mod calls.
package net.minecraft.world.inventory;

public class AnvilMenu {
}
