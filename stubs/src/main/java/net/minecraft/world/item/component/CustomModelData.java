// Stand-in for Minecraft's CustomModelData: only the members that the mod calls.
package net.minecraft.world.item.component;

public class CustomModelData {
}
