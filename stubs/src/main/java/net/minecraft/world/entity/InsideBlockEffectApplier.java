// Stand-in for Minecraft's InsideBlockEffectApplier: only the members that the mod calls.
package net.minecraft.world.entity;

public class InsideBlockEffectApplier {
    /** An applier that does nothing with the effects given to it. */
    public static final InsideBlockEffectApplier NOOP = new InsideBlockEffectApplier();
}
