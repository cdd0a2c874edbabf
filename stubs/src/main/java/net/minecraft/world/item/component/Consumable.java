// Stand-in for Minecraft's Consumable: only the members that the mod calls.
package net.minecraft.world.item.component;

public class Consumable {
}
