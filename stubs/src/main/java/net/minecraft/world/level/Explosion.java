// Stand-in for Minecraft's Explosion: only the members that the mod calls.
package net.minecraft.world.level;

public class Explosion {
}
