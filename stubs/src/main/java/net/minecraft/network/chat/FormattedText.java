// Stand-in for Minecraft's FormattedText: only the members that the mod calls.
package net.minecraft.network.chat;

public interface FormattedText {
}
