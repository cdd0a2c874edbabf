/*
 * Immutable records that describe the cave dungeons. Each Kerker holds its bounding box, level
 * range, rooms, boss room, gate, the area behind the gate and an optional lock. The point tests
 * build on each other: achter() requires bevat(), and bevat() first checks the box and then the
 * per-column space that Kerkers holds for the dungeon, if there is one.
 */
package nl.qualero.guhs.feature.vadsrijk.grotkerker;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/**
 * De vaste gegevens van de grotkerkers: per kerker de doos waarin hij ligt, de levels, de kamers en
 * de baaskamer, de poort met haar bord, wat achter de poort ligt, de sluis met bord en hendels en de
 * plek van de tussenkist. {@link Kerkers} bouwt hier de actieve lijst uit.
 */
public final class KerkerData {

    private KerkerData() {}

    /**
     * Een kamer: middelpunt, straal en de vaste spawnplekken als x,y,z-drietallen.
     */
    public record Kamer(String id, int x, int y, int z, int r, int[] plekken) {

        /** Een kamer zonder vaste plekken: er wordt willekeurig binnen de straal gezocht. */
        public Kamer(String id, int x, int y, int z, int r) {
            // An empty array gives aantalPlekken() a value of 0.
            this(id, x, y, z, r, new int[0]);
        }

        public BlockPos pos() {
            return new BlockPos(x, y, z);
        }

        /** Hoeveel hele x,y,z-drietallen er zijn. */
        public int aantalPlekken() {
            // Integer division drops a trailing incomplete triple: seven values give two places.
            return plekken.length / 3;
        }

        public BlockPos plek(int i) {
            // i must be below aantalPlekken(). Place i reads values 3i to 3i+2.
            return new BlockPos(plekken[i * 3], plekken[i * 3 + 1], plekken[i * 3 + 2]);
        }

        /** Staat dit punt in de kamer, met {@code marge} blokken speling rondom? */
        public boolean binnen(double px, double py, double pz, double marge) {
            // The room is a vertical cylinder around the block centre with radius r + 0.5 + marge.
            // For r = 4 and marge 0, a point 4.5 blocks from the centre still counts. Vertically
            // it runs from one block below the floor to KAMER_HOOG above it, widened by marge at
            // both ends.
            double dx = px - (x + 0.5), dz = pz - (z + 0.5), s = r + 0.5 + marge;
            return dx * dx + dz * dz <= s * s && py >= y - 1 - marge && py <= y + KAMER_HOOG + marge;
        }
    }

    /** Hoe hoog een kamer boven z'n vloer telt. */
    static final int KAMER_HOOG = 5;

    /**
     * Een kerker. {@code poort}, {@code achter} en {@code sluis} zijn kolommen van vier waarden:
     * x, y, z en bij poort en sluis de bovenste y, bij achter de straal.
     */
    public record Kerker(String id, int zone, int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                         int minLv, int maxLv, int eliteLv, int baasLv, List<Kamer> kamers, Kamer baas,
                         List<int[]> poort, @Nullable BlockPos bord, List<int[]> achter,
                         List<int[]> sluis, @Nullable BlockPos sluisBord, List<BlockPos> hendels,
                         @Nullable BlockPos kist) {

        /** Een kerker zonder sluis, hendels en tussenkist. */
        public Kerker(String id, int zone, int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                      int minLv, int maxLv, int eliteLv, int baasLv, List<Kamer> kamers, Kamer baas,
                      List<int[]> poort, @Nullable BlockPos bord, List<int[]> achter) {
            // The shorter form leaves sluis and hendels empty and sluisBord and kist null, so
            // groot() is false.
            this(id, zone, minX, minY, minZ, maxX, maxY, maxZ, minLv, maxLv, eliteLv, baasLv, kamers, baas,
                    poort, bord, achter, List.of(), null, List.of(), null);
        }

        /** Een grote kerker heeft een sluis halverwege. */
        public boolean groot() {
            return !sluis.isEmpty();
        }

        /** Ligt dit punt in de kerker? De doos, en de ruimte per kolom als die geladen is. */
        public boolean bevat(double x, double y, double z) {
            // Max coordinates are inclusive blocks, so the test uses < max + 1. A box up to maxX
            // 10 holds x = 10.9 but not 11.
            if (x < minX || x >= maxX + 1 || y < minY || y >= maxY + 1 || z < minZ || z >= maxZ + 1) return false;
            Kerkers.Ruimte r = Kerkers.ruimte(this);
            // Without a loaded space, only the box counts.
            return r == null || r.bevat(x, y, z);
        }

        /** Ligt dit punt in de kerker achter de poort? */
        public boolean achter(double x, double y, double z) {
            if (!bevat(x, y, z)) return false;
            for (int[] c : achter) {
                // Each column is a circle of radius c[3] + 0.5 around its block centre, and the
                // first hit wins.
                double dx = x - (c[0] + 0.5), dz = z - (c[2] + 0.5), s = c[3] + 0.5;
                if (dx * dx + dz * dz <= s * s) return true;
            }
            return false;
        }
    }

    /**
     * Alle kerkers, in volgorde. De metingen van de kerkers in de wereld zitten niet in deze
     * uitgave; zonder metingen is de lijst leeg en gelden alleen de test-kerkers.
     */
    public static final List<Kerker> ALLE = List.of();
}
