// Stand-in for Minecraft's Filterable: only the members that the mod calls.
package net.minecraft.server.network;

public class Filterable<T> {
}
