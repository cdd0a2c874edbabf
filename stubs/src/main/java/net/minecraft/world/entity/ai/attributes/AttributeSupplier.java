// Stand-in for Minecraft's AttributeSupplier: only the members that the mod calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeSupplier {
}
