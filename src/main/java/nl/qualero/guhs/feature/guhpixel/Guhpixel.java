/*
 * Names the Guhpixel dimension key and decides whether an entity counts as being there. An entity
 * counts if it is in that dimension, or if its position lies inside one of the boxes that tests
 * put in TEST_GEBIEDEN.
 */
package nl.qualero.guhs.feature.guhpixel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.Guhs;

/** De Guhpixel-wereld, waar de spellen en hun arena's staan (de dimensie zelf staat in de data). */
public final class Guhpixel {

    public static final ResourceKey<Level> DIM = ResourceKey.create(Registries.DIMENSION, Guhs.id("guhpixel"));

    /** Gebieden die tests tijdelijk als Guhpixel laten gelden; ze halen ze zelf weer weg. */
    public static final List<AABB> TEST_GEBIEDEN = new CopyOnWriteArrayList<>();

    private Guhpixel() {}

    /** Is dit wezen in de Guhpixel-wereld (of in een testgebied daarvan)? */
    public static boolean in(Entity e) {
        if (e.level().dimension() == DIM) return true;
        // The copy-on-write list lets tests add and remove boxes while this loop reads it, without
        // the loop failing.
        for (AABB a : TEST_GEBIEDEN) if (a.contains(e.position())) return true;
        return false;
    }
}
