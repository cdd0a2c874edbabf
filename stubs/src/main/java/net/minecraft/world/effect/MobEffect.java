// Stand-in for Minecraft's MobEffect: only the members that the mod calls.
package net.minecraft.world.effect;

public class MobEffect {
}
