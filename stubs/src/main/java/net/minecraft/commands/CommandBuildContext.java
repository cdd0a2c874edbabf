// Stand-in for Minecraft's CommandBuildContext: only the members that the mod calls.
package net.minecraft.commands;

public class CommandBuildContext {
}
