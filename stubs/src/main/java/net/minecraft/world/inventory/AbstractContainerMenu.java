// Stand-in for Minecraft's AbstractContainerMenu: only the members that the mod calls.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
}
