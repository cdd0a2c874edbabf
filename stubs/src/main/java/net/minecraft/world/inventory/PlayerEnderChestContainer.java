// Stand-in for Minecraft's PlayerEnderChestContainer: only the members that the mod calls.
package net.minecraft.world.inventory;

public class PlayerEnderChestContainer {
}
