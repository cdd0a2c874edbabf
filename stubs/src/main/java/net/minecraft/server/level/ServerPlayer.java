// Stand-in for Minecraft's ServerPlayer: only the members that the mod calls.
package net.minecraft.server.level;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
}
