// Stand-in for Minecraft's MobEffectInstance: only the members that the mod calls.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
