// Stand-in for Minecraft's Fireworks: only the members that the mod calls.
package net.minecraft.world.item.component;

public class Fireworks {
}
