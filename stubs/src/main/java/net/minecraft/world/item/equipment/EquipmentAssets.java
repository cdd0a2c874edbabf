// Stand-in for Minecraft's EquipmentAssets: only the members that the mod calls.
package net.minecraft.world.item.equipment;

public class EquipmentAssets {
}
