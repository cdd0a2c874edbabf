// Stand-in for Minecraft's PoiManager: only the members that the mod calls.
package net.minecraft.world.entity.ai.village.poi;

public class PoiManager {
}
