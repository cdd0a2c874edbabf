// Stand-in for Minecraft's Inventory: only the members that the mod calls.
package net.minecraft.world.entity.player;

public class Inventory {
}
