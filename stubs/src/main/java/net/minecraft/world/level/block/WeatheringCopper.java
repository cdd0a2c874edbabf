// Stand-in for Minecraft's WeatheringCopper: only the members that the mod calls.
package net.minecraft.world.level.block;

public interface WeatheringCopper {
}
