// Stand-in for Minecraft's NameAndId: only the members that the mod calls.
package net.minecraft.server.players;

public class NameAndId {
}
