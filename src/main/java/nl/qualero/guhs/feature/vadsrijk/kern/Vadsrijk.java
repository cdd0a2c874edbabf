package nl.qualero.guhs.feature.vadsrijk.kern;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.Guhs;

/**
 * De Vadsrijk-dimensie en haar basis-geometrie.
 */
public final class Vadsrijk {
    public static final ResourceKey<Level> DIM = ResourceKey.create(Registries.DIMENSION, Guhs.id("vadsrijk"));

    /** Grondhoogte. */
    public static final int GROND = 64;

    /** Waterpeil, twee blokken onder {@link #GROND}. */
    public static final int WATER = GROND - 2;

    private Vadsrijk() {}

    /** Zit deze entiteit in de Vadsrijk-dimensie? null geeft false. */
    public static boolean in(@Nullable Entity e) {
        // A null entity gives false instead of throwing.
        return e != null && e.level().dimension() == DIM;
    }

    /** Is dit level de Vadsrijk-dimensie? null geeft false. */
    public static boolean in(@Nullable Level l) {
        return l != null && l.dimension() == DIM;
    }

    @Nullable
    public static ServerLevel level(MinecraftServer server) {
        // Returns null when this server has no level loaded for the dimension.
        return server.getLevel(DIM);
    }
}
