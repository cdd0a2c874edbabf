// Stand-in for Blaze3D's Window: only the members that the mod calls.
package com.mojang.blaze3d.platform;

/** The game window: a fixed 854x480 at gui scale 2 here. */
public class Window {
    private final int width = 854;
    private final int height = 480;
    private final int guiScale = 2;

    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    public int getGuiScale() { return guiScale; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getGuiScaledWidth() { return width / guiScale; }
    public int getGuiScaledHeight() { return height / guiScale; }
}
