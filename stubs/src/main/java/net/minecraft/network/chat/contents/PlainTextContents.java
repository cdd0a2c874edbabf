// Stand-in for Minecraft's PlainTextContents: only the members that the mod calls.
package net.minecraft.network.chat.contents;

public class PlainTextContents {
}
