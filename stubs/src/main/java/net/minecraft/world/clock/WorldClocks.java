// Stand-in for Minecraft's WorldClocks: only the members that the mod calls.
package net.minecraft.world.clock;

public class WorldClocks {
}
