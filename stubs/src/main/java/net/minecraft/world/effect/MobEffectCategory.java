// Stand-in for Minecraft's MobEffectCategory: only the members that the mod calls.
package net.minecraft.world.effect;

public class MobEffectCategory {
}
