// Stand-in for Minecraft's Commands: only the members that the mod calls.
package net.minecraft.commands;

public class Commands {
}
