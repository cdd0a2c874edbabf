// Stand-in for Minecraft's Equippable: only the members that the mod calls.
package net.minecraft.world.item.equipment;

public class Equippable {
}
