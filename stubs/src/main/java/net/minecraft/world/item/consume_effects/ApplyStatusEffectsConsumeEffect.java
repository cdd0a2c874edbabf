// Stand-in for Minecraft's ApplyStatusEffectsConsumeEffect: only the members that the mod calls.
package net.minecraft.world.item.consume_effects;

public class ApplyStatusEffectsConsumeEffect {
}
