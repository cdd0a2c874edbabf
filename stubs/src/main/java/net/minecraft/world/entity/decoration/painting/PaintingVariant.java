// Stand-in for Minecraft's PaintingVariant: only the members that the mod calls.
package net.minecraft.world.entity.decoration.painting;

public class PaintingVariant {
}
