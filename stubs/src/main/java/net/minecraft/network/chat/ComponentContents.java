// Stand-in for Minecraft's ComponentContents: only the members that the mod calls.
package net.minecraft.network.chat;

public class ComponentContents {
}
