// Stand-in for Minecraft's EnvironmentAttributes: only the members that the mod calls.
package net.minecraft.world.attribute;

public class EnvironmentAttributes {
}
