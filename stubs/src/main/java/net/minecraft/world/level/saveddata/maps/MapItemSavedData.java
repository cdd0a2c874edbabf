// Stand-in for Minecraft's MapItemSavedData: only the members that the mod calls.
package net.minecraft.world.level.saveddata.maps;

public class MapItemSavedData {
}
