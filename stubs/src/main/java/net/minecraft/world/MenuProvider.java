// Stand-in for Minecraft's MenuProvider: only the members that the mod calls.
package net.minecraft.world;

public interface MenuProvider {
}
