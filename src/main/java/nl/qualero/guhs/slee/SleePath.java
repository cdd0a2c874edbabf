/*
 * Describes which blocks a placed sled-rail piece covers. A Shape fixes the length, and a
 * Placement lays that length out from an anchor along one horizontal or vertical direction. The
 * enum's lowercase name makes it usable as a serialized string value.
 */
package nl.qualero.guhs.slee;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

/** Het spoor van een sleerail: welke blokken een stuk rail beslaat. */
public final class SleePath {

    private SleePath() {}

    /** De vorm van een stuk rail. */
    public enum Shape implements StringRepresentable {
        /** Recht, drie blokken lang. */
        STRAIGHT(3);

        /** Hoeveel blokken het stuk lang is, het ankerblok meegeteld. */
        public final int lengte;

        Shape(int lengte) {
            this.lengte = lengte;
        }

        @Override
        public String getSerializedName() {
            // Locale.ROOT keeps the lowercase name stable whatever the system language, so
            // STRAIGHT always serializes as "straight".
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Een geplaatst stuk rail: het ankerblok, de richting waarin het loopt en zijn vorm. */
    public record Placement(BlockPos anker, Direction facing, Shape shape) {

        /** Alle blokken van het stuk, het anker eerst. */
        public List<BlockPos> blocks() {
            // Counting starts at 0, so the anchor itself is the first block. STRAIGHT at anchor
            // (0,64,0) facing east gives x = 0, 1 and 2. Each call builds a fresh, mutable list.
            List<BlockPos> uit = new ArrayList<>();
            for (int i = 0; i < shape.lengte; i++) {
                uit.add(anker.relative(facing, i));
            }
            return uit;
        }
    }
}
