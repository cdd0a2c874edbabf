// Stand-in for Minecraft's FireworkExplosion: only the members that the mod calls.
package net.minecraft.world.item.component;

/** One explosion of a firework: its shape, colours, fade colours, trail and twinkle. */
public record FireworkExplosion(Shape shape, it.unimi.dsi.fastutil.ints.IntList colors,
        it.unimi.dsi.fastutil.ints.IntList fadeColors, boolean hasTrail, boolean hasTwinkle) {
    public enum Shape { SMALL_BALL, LARGE_BALL, STAR, CREEPER, BURST }
}
