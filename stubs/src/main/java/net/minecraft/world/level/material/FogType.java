// Stand-in for Minecraft's FogType: only the members that the mod calls.
package net.minecraft.world.level.material;

public class FogType {
}
