// Stand-in for Minecraft's HoverEvent: only the members that the mod calls.
package net.minecraft.network.chat;

public class HoverEvent {
    public static class ShowText {
    }
}
