// Stand-in for Minecraft's Consumables: only the members that the mod calls.
package net.minecraft.world.item.component;

public class Consumables {
}
