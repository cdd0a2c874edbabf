// Stand-in for Minecraft's Packet: only the members that the mod calls.
package net.minecraft.network.protocol;

public class Packet<T> {
}
