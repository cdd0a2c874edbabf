// Stand-in for Minecraft's CommandSourceStack: only the members that the mod calls.
package net.minecraft.commands;

public class CommandSourceStack {
}
