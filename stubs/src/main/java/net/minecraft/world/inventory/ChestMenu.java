// Stand-in for Minecraft's ChestMenu: only the members that the mod calls.
package net.minecraft.world.inventory;

public class ChestMenu {
}
