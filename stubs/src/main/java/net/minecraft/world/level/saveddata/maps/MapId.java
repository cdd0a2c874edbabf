// Stand-in for Minecraft's MapId: only the members that the mod calls.
package net.minecraft.world.level.saveddata.maps;

public record MapId(int id) {
}
