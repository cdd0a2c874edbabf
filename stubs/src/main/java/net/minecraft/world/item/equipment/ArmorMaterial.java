// Stand-in for Minecraft's ArmorMaterial: only the members that the mod calls.
package net.minecraft.world.item.equipment;

public class ArmorMaterial {
}
