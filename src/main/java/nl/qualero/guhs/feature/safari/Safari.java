package nl.qualero.guhs.feature.safari;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.Guhs;

/**
 * Het safaripark als eigen dimensie.
 */
public final class Safari {
    public static final ResourceKey<Level> DIM = ResourceKey.create(Registries.DIMENSION, Guhs.id("safaripark"));
    /** De wereld is eindig: 6x6 tegels van 128 blokken. */
    public static final int TEGELS = 6;
    public static final int TEGEL = 128;
    /**
     * 6 tiles of 128 make the world 768 blocks wide.
     */
    public static final int MAAT = TEGELS * TEGEL;
    public static final int HOOGTE = 160;
    /** Zeeniveau. */
    public static final int WATER = 62;
    /**
     * The park spans blocks 128 to 640, leaving one 128-block tile on each side of the 768 world.
     */
    public static final int PARK_MIN = TEGEL;
    public static final int PARK_MAX = 5 * TEGEL;

    /** Is dit level de safaridimensie? */
    public static boolean echt(@Nullable Level level) {
        return level != null && level.dimension() == DIM;
    }

    public static boolean in(@Nullable Entity e) {
        return e != null && echt(e.level());
    }

    public static boolean in(Level level, BlockPos pos) {
        return echt(level);
    }

    /** Het serverlevel van de safaridimensie, of null. */
    public static @Nullable ServerLevel level(@Nullable MinecraftServer server) {
        return server == null ? null : server.getLevel(DIM);
    }

    /** Past deze blok-positie nog op het park? */
    public static boolean binnen(int x, int z) {
        // The range is half-open: 0 to 767 on both axes.
        return x >= 0 && z >= 0 && x < MAAT && z < MAAT;
    }

    private Safari() {}
}
