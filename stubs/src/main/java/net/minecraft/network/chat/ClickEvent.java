// Stand-in for Minecraft's ClickEvent: only the members that the mod calls.
package net.minecraft.network.chat;

public class ClickEvent {
    public static class RunCommand {
    }
}
