// Stand-in for Minecraft's Component: only the members that the mod calls.
package net.minecraft.network.chat;

public interface Component {
}
