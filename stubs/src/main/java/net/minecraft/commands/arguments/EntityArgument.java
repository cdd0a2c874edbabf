// Stand-in for Minecraft's EntityArgument: only the members that the mod calls.
package net.minecraft.commands.arguments;

public class EntityArgument {
}
