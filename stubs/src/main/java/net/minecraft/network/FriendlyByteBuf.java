// Stand-in for Minecraft's FriendlyByteBuf: only the members that the mod calls.
package net.minecraft.network;

public class FriendlyByteBuf {
}
