/*
 * Holds a destination for a story step: either a fixed position or a structure name, never filled
 * in together by the factories, plus its text in one dimension.
 */
package nl.qualero.guhs.feature.verhaal;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Waar een stap van een verhaal heen wijst: een plek in een wereld, of de dichtstbijzijnde kopie
 * van een structuur daar, met een tekst erbij.
 */
public record Doel(ResourceKey<Level> dim, @Nullable BlockPos plek, @Nullable String structuur, Component tekst) {

    /** Een vaste plek. */
    public static Doel plek(ResourceKey<Level> dim, BlockPos pos, Component tekst) {
        // Stores an immutable copy so later changes to the given position do not move the target.
        return new Doel(dim, pos.immutable(), null, tekst);
    }

    /** De dichtstbijzijnde kopie van structuur {@code guhs:<structuur>}. */
    public static Doel structuur(ResourceKey<Level> dim, String structuur, Component tekst) {
        // A null position is what marks this as a structure target.
        return new Doel(dim, null, structuur, tekst);
    }

    /** De tekst bij het doel. */
    public Component naam() {
        return tekst;
    }
}
