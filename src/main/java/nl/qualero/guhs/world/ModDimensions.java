/*
 * Holds the resource key of the mod's Guhmension dimension, built from the mod id and the path
 * guhmension, for code that looks that level up.
 */
package nl.qualero.guhs.world;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.Guhs;

/** De eigen dimensies van de kern. */
public final class ModDimensions {

    /** De Guhmensie, waar de guhs vandaan komen. */
    public static final ResourceKey<Level> GUHMENSION = ResourceKey.create(Registries.DIMENSION, Guhs.id("guhmension"));

    private ModDimensions() {}
}
