// Stand-in for Minecraft's TextColor: only the members that the mod calls.
package net.minecraft.network.chat;

public class TextColor {
}
