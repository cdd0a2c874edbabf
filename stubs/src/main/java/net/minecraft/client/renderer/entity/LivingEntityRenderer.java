// Stand-in for Minecraft's LivingEntityRenderer: only the members that the mod calls.
package net.minecraft.client.renderer.entity;

public class LivingEntityRenderer<T, U, V> {
}
