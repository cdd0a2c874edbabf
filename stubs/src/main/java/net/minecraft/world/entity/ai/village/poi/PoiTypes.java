// Stand-in for Minecraft's PoiTypes: only the members that the mod calls.
package net.minecraft.world.entity.ai.village.poi;

public class PoiTypes {
}
