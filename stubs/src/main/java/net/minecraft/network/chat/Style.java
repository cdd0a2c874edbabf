// Stand-in for Minecraft's Style: only the members that the mod calls.
package net.minecraft.network.chat;

public class Style {
}
