// Stand-in for Minecraft's Minecraft: only the members that the mod calls.
package net.minecraft.client;

public class Minecraft {
}
