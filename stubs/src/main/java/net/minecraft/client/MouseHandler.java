// Stand-in for Minecraft's MouseHandler: only the members that the mod calls.
package net.minecraft.client;

/** The mouse; there is none here, so it stays at 0,0. */
public class MouseHandler {
    public double xpos() { return 0.0; }
    public double ypos() { return 0.0; }
}
