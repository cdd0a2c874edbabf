// Stand-in for Minecraft's InsideBlockEffectApplier: only the members that the mod calls.
package net.minecraft.world.entity;

public class InsideBlockEffectApplier {
}
