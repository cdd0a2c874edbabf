// Stand-in for Minecraft's MobEffects: only the members that the mod calls.
package net.minecraft.world.effect;

public class MobEffects {
}
