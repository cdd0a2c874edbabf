// Stand-in for Minecraft's SoundType: only the members that the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;

/** How a block sounds; the stand-in keeps volume and pitch and plays nothing. */
public class SoundType {
    public static final SoundType EMPTY = new SoundType(1.0F, 1.0F);
    public static final SoundType WOOD = new SoundType(1.0F, 1.0F);
    public static final SoundType GRAVEL = new SoundType(1.0F, 1.0F);
    public static final SoundType GRASS = new SoundType(1.0F, 1.0F);
    public static final SoundType LILY_PAD = new SoundType(1.0F, 1.0F);
    public static final SoundType STONE = new SoundType(1.0F, 1.0F);
    public static final SoundType METAL = new SoundType(1.0F, 1.5F);
    public static final SoundType GLASS = new SoundType(1.0F, 1.0F);
    public static final SoundType WOOL = new SoundType(1.0F, 1.0F);
    public static final SoundType SAND = new SoundType(1.0F, 1.0F);
    public static final SoundType SNOW = new SoundType(1.0F, 1.0F);
    public static final SoundType LADDER = new SoundType(1.0F, 1.0F);
    public static final SoundType ANVIL = new SoundType(0.3F, 1.0F);
    public static final SoundType SLIME_BLOCK = new SoundType(1.0F, 1.0F);
    public static final SoundType HONEY_BLOCK = new SoundType(1.0F, 1.0F);
    public static final SoundType CORAL_BLOCK = new SoundType(1.0F, 1.0F);
    public static final SoundType SWEET_BERRY_BUSH = new SoundType(1.0F, 1.0F);
    public static final SoundType VINE = new SoundType(1.0F, 1.0F);
    public static final SoundType CAVE_VINES = new SoundType(1.0F, 1.0F);
    public static final SoundType FUNGUS = new SoundType(1.0F, 1.0F);
    public static final SoundType ROOTED_DIRT = new SoundType(1.0F, 1.0F);
    public static final SoundType MOSS = new SoundType(1.0F, 1.0F);
    public static final SoundType AZALEA = new SoundType(1.0F, 1.0F);
    public static final SoundType AZALEA_LEAVES = new SoundType(1.0F, 1.0F);
    public static final SoundType CHERRY_WOOD = new SoundType(1.0F, 1.0F);
    public static final SoundType CHERRY_LEAVES = new SoundType(1.0F, 1.0F);
    public static final SoundType BASALT = new SoundType(1.0F, 1.0F);
    public static final SoundType CALCITE = new SoundType(1.0F, 1.0F);
    public static final SoundType TUFF = new SoundType(1.0F, 1.0F);
    public static final SoundType AMETHYST = new SoundType(1.0F, 1.0F);
    public static final SoundType SMALL_AMETHYST_BUD = new SoundType(1.0F, 1.0F);
    public static final SoundType CHAIN = new SoundType(1.0F, 1.0F);
    public static final SoundType COPPER = new SoundType(1.0F, 1.0F);
    public static final SoundType LANTERN = new SoundType(1.0F, 1.0F);
    public static final SoundType MUD = new SoundType(1.0F, 1.0F);
    public static final SoundType MUD_BRICKS = new SoundType(1.0F, 1.0F);
    public static final SoundType DECORATED_POT = new SoundType(1.0F, 1.0F);

    private final float volume;
    private final float pitch;

    /**
     * Only volume and pitch are kept; the game's constructor also takes the break, step, place,
     * hit and fall sounds.
     */
    public SoundType(float volume, float pitch) {
        this.volume = volume;
        this.pitch = pitch;
    }

    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    /**
     * Every sound getter gives null in this stub, while the game's sound types return the sound
     * events they were built with.
     */
    public SoundEvent getBreakSound() { return null; }
    public SoundEvent getStepSound() { return null; }
    public SoundEvent getPlaceSound() { return null; }
    public SoundEvent getHitSound() { return null; }
    public SoundEvent getFallSound() { return null; }
}
