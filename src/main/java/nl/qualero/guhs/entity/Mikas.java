/*
 * A single check for whether an entity is a mika, true for MikaEntity and any subclass of it.
 */
package nl.qualero.guhs.entity;

import net.minecraft.world.entity.Entity;

/** Hulpjes rond de mika's. */
public final class Mikas {

    private Mikas() {}

    /** Is dit een mika (ook een mika-soort van een feature)? */
    public static boolean isMika(Entity e) {
        return e instanceof MikaEntity;
    }
}
