// Stand-in for Minecraft's RegistryFriendlyByteBuf: only the members that the mod calls.
package net.minecraft.network;

public class RegistryFriendlyByteBuf {
}
