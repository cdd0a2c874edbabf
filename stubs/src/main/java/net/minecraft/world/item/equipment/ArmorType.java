// Stand-in for Minecraft's ArmorType: only the members that the mod calls.
package net.minecraft.world.item.equipment;

public enum ArmorType {
    ;
}
