// Stand-in for Minecraft's EndCrystalItem: only the members that the mod calls.
package net.minecraft.world.item;

public class EndCrystalItem {
}
