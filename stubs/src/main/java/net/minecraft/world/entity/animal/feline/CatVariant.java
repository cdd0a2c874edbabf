// Stand-in for Minecraft's CatVariant: only the members that the mod calls.
package net.minecraft.world.entity.animal.feline;

public class CatVariant {
}
