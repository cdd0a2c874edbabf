// Stand-in for Minecraft's Bees: only the members that the mod calls.
package net.minecraft.world.item.component;

public class Bees {
}
