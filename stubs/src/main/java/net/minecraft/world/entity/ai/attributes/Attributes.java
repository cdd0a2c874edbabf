// Stand-in for Minecraft's Attributes: only the members that the mod calls.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}
