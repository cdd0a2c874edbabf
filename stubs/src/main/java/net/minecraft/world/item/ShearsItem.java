// Stand-in for Minecraft's ShearsItem: only the members that the mod calls.
package net.minecraft.world.item;

public class ShearsItem {
}
