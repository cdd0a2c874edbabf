// Stand-in for Minecraft's EntityRenderer: only the members that the mod calls.
package net.minecraft.client.renderer.entity;

public class EntityRenderer<T, U> {
}
