// Stand-in for Minecraft's SavedData: only the members that the mod calls.
package net.minecraft.world.level.saveddata;

public class SavedData {
}
