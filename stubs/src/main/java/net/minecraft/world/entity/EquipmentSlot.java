// Stand-in for Minecraft's EquipmentSlot: only the members that the mod calls.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    ;
}
