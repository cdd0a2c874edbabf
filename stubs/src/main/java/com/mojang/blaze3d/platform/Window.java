// Stand-in for Minecraft's Window: only the members that the mod calls.
package com.mojang.blaze3d.platform;

public class Window {
}
