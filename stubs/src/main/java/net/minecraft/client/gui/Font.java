// Stand-in for Minecraft's Font: only the members that the mod calls.
package net.minecraft.client.gui;

public class Font {
    public static class DisplayMode {
    }
}
