// Stand-in for Minecraft's Unit: only the members that the mod calls.
package net.minecraft.util;

public enum Unit {
    INSTANCE;
}
