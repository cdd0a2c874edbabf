// Stand-in for Minecraft's Container: only the members that the mod calls.
package net.minecraft.world;

public interface Container {
}
