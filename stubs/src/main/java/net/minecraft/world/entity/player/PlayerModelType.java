// Stand-in for Minecraft's PlayerModelType: only the members that the mod calls.
package net.minecraft.world.entity.player;

/** The two player models: wide arms and slim arms. */
public enum PlayerModelType {
    SLIM,
    WIDE
}
