// Stand-in for Minecraft's EquipmentAsset: only the members that the mod calls.
package net.minecraft.world.item.equipment;

public class EquipmentAsset {
}
