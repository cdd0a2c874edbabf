package nl.qualero.guhs.feature.erfenis;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.Guhs;

/**
 * De indeling van de erfenis-wereld: elk plot ligt midden in een eigen cel op y = 64, met een
 * middenplein, een veld van 8×8-plukjes eromheen en kavels langs de rand.
 */
public final class Plot {

    // ── cel- en plotformaat ─────────────────────────────────────────────────────
    /** Breedte van één cel in blokken; het plot ligt in het midden ervan. */
    public static final int CEL = 256;
    /** Het plot: 104 × 104 blokken op y = 64. */
    public static final int MAAT = 104, Y = 64;
    public static final int EILAND = 136;
    public static final int MAX_HOOGTE = 24;

    // ── de rand en het middenplein ──────────────────────────────────────────────
    public static final int BINNEN = 16, MIDDEN = 40;

    // ── de dimensie, plukjes en kavels ──────────────────────────────────────────
    public static final ResourceKey<Level> DIM = ResourceKey.create(Registries.DIMENSION, Guhs.id("erfenis"));
    /**
     * The field between the 16-block edges is 104 − 2·16 = 72 blocks, so a row holds 9 plukjes of
     * 8. The 9·9 cells minus the 3×3 middle square leave 72 plukjes. The 16 kavels are 3 per edge
     * plus the 4 corners.
     */
    public static final int PLUK = 8, PER_RIJ = 9, PLUKJES = 72, KAVELS = 16;

    private Plot() {}

    /** Wereldpositie van de (0, 0)-hoek van het plot in cel (cx, cz), op y = 64. */
    public static BlockPos oorsprong(int cx, int cz) {
        int rand = (CEL - MAAT) / 2; // (256-104)/2 = 76: het plot ligt midden in de cel
        return new BlockPos(cx * CEL + rand, Y, cz * CEL + rand);
    }

    /** De cel-index waartoe een blok-x (of -z) behoort. */
    public static int cel(int blok) {
        // floorDiv keeps negative coordinates in negative cells. Blok -1 gives cel -1, where plain
        // division would give 0.
        return Math.floorDiv(blok, CEL);
    }

    /** Platte sleutel voor een cel (cx, cz). */
    public static long sleutel(int cx, int cz) {
        // Masking cz stops sign extension; without it a negative cz would set all upper 32 bits
        // and wipe out cx. Each (cx, cz) pair gives a distinct key.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    /** Aankomstplek (voet-blok) op het plot van cel (cx, cz). */
    public static BlockPos aankomst(int cx, int cz) {
        // Local (52, 63) lies inside the middle square [40, 64) on both axes. The y + 1 puts the
        // feet on top of the y = 64 layer.
        return oorsprong(cx, cz).offset(52, 1, 63);
    }

    /** Ligt de tegelcoördinaat op het middenplein (lokaal [40, 64) op beide assen)? */
    public static boolean inMidden(int tx, int tz) {
        // MAAT − MIDDEN = 64, so the square is 24 × 24. It matches plukje cells 3..5 (16 + 3·8 =
        // 40 to 16 + 6·8 = 64), the cells that plukjeIndex excludes.
        return tx >= MIDDEN && tx < MAAT - MIDDEN && tz >= MIDDEN && tz < MAAT - MIDDEN;
    }

    /** Ligt de tegelcoördinaat op het plot: binnen [0, MAAT) op beide assen? */
    public static boolean opPlot(int tx, int tz) {
        return tx >= 0 && tz >= 0 && tx < MAAT && tz < MAAT;
    }

    // ── plukjes: 8×8 stukken land ───────────────────────────────────────────────

    /** Tegelcoördinaat → index (0..71) van het plukje waarop ze staat, of -1 (rand of midden). */
    public static int plukjeOp(int tx, int tz) {
        if (tx < BINNEN || tz < BINNEN || tx >= MAAT - BINNEN || tz >= MAAT - BINNEN) return -1;
        // Both differences are non-negative here, so integer division gives cells 0..8.
        int i = (tx - BINNEN) / PLUK, j = (tz - BINNEN) / PLUK;
        return plukjeIndex(i, j);
    }

    /** Rooster-cel (0..8, 0..8) → index 0..71 in rij-volgorde, of -1 als het het middenplein is. */
    public static int plukjeIndex(int i, int j) {
        if (i < 0 || j < 0 || i >= PER_RIJ || j >= PER_RIJ) return -1;
        if (i >= 3 && i <= 5 && j >= 3 && j <= 5) return -1; // het 3×3-middenplein
        // Subtract the middle-square cells that come before n in row order. Cell (6, 3) has n =
        // 33, after 30, 31 and 32, so its index is 30. Cell (8, 8) gives 80 − 9 = 71.
        int n = j * PER_RIJ + i, voor = 0;
        for (int jj = 3; jj <= 5; jj++) {
            for (int ii = 3; ii <= 5; ii++) {
                if (jj * PER_RIJ + ii < n) voor++;
            }
        }
        return n - voor;
    }

    /** Eén plukje → de rooster-cel (cellen 0..8) waar het ligt; {0, 0} als de index niet bestaat. */
    public static int[] plukjeCel(int n) {
        int teller = 0;
        for (int j = 0; j < PER_RIJ; j++) {
            for (int i = 0; i < PER_RIJ; i++) {
                // The counter only advances on valid cells, because && skips teller++ for the
                // middle square.
                if (plukjeIndex(i, j) >= 0 && teller++ == n) return new int[]{i, j};
            }
        }
        // Any n outside 0..71 ends here, which is also the cell of plukje 0.
        return new int[]{0, 0};
    }

    /** De hoek (x, z) van plukje {@code n} op het plot: een 8×8-stuk land. */
    public static int[] plukjeHoek(int n) {
        int[] c = plukjeCel(n);
        // Plukje 30 lies in cell (6, 3), so its corner is (16 + 48, 16 + 24) = (64, 40).
        return new int[]{BINNEN + c[0] * PLUK, BINNEN + c[1] * PLUK};
    }

    /** De ring om het middenplein waartoe een plukje hoort (1..3). */
    public static int ring(int plukje) {
        int[] c = plukjeCel(plukje);
        // The Chebyshev distance from the centre cell (4, 4) runs 2..4 over the field, giving
        // rings 1..3. The outermost cells are ring 3.
        int afst = Math.max(Math.abs(c[0] - 4), Math.abs(c[1] - 4));
        return afst - 1; // de cellen direct om het middenplein hebben afstand 2: ring 1
    }

    /** Tegelcoördinaat → index (0..15) van de kavel, of -1 (geen kavel). 0–11 de randen, 12–15 de hoeken. */
    public static int kavelOp(int tx, int tz) {
        if (!opPlot(tx, tz)) return -1;
        boolean w = tx < BINNEN, o = tx >= MAAT - BINNEN, n = tz < BINNEN, s = tz >= MAAT - BINNEN;
        // Hoeken gaan voor de randen.
        if (n && w) return 12;
        if (n && o) return 13;
        if (s && o) return 14;
        if (s && w) return 15;
        // Each edge strip spans the field [16, 88) in segments of BINNEN + PLUK = 24 blocks, three
        // per side. On the north edge, tx = 40 gives (40 − 16) / 24 = 1.
        if (n) return (tx - BINNEN) / (BINNEN + PLUK);          // noord-rand: 0..2
        if (o) return 3 + (tz - BINNEN) / (BINNEN + PLUK);      // oost-rand: 3..5
        if (s) return 6 + (tx - BINNEN) / (BINNEN + PLUK);      // zuid-rand: 6..8
        if (w) return 9 + (tz - BINNEN) / (BINNEN + PLUK);      // west-rand: 9..11
        return -1; // plukjesveld of middenplein
    }

    /** Het vak (x, z, breedte, diepte lokaal) van kavel {@code k}. 0–11 de randen, 12–15 de hoeken. */
    public static int[] kavelVak(int k) {
        return switch (k) {
            // This is the inverse of kavelOp. Edge lots are 24 × 16 on north and south and 16 × 24
            // on east and west; corners are 16 × 16. For k = 1: x = 16 + 24 = 40, z = 0. Any k
            // outside 0..14 gets the ZW corner.
            case 0, 1, 2 -> new int[]{BINNEN + k * (BINNEN + PLUK), 0, BINNEN + PLUK, BINNEN};   // noord-rand
            case 3, 4, 5 -> new int[]{MAAT - BINNEN, BINNEN + (k - 3) * (BINNEN + PLUK), BINNEN, BINNEN + PLUK}; // oost-rand
            case 6, 7, 8 -> new int[]{BINNEN + (k - 6) * (BINNEN + PLUK), MAAT - BINNEN, BINNEN + PLUK, BINNEN}; // zuid-rand
            case 9, 10, 11 -> new int[]{0, BINNEN + (k - 9) * (BINNEN + PLUK), BINNEN, BINNEN + PLUK};            // west-rand
            case 12 -> new int[]{0, 0, BINNEN, BINNEN};                       // NW-hoek
            case 13 -> new int[]{MAAT - BINNEN, 0, BINNEN, BINNEN};           // NO-hoek
            case 14 -> new int[]{MAAT - BINNEN, MAAT - BINNEN, BINNEN, BINNEN}; // ZO-hoek
            default -> new int[]{0, MAAT - BINNEN, BINNEN, BINNEN};           // ZW-hoek (15)
        };
    }

    /** De {@code n}-de cel van een uitwaartse spiraal om (0, 0). */
    public static int[] spiraal(int n) {
        // Legs of length 1, 1, 2, 2, 3, 3, … turn through +x, +z, −x, −z, so each cell is visited
        // once. For n = 1..6 this gives (1, 0), (1, 1), (0, 1), (−1, 1), (−1, 0), (−1, −1). Any n
        // ≤ 0 returns (0, 0). The cost grows linearly with n.
        int x = 0, z = 0, stap = 1, i = 0;
        int[][] richting = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
        int r = 0;
        while (i < n) {
            for (int herhaal = 0; herhaal < 2 && i < n; herhaal++) {
                for (int s = 0; s < stap && i < n; s++, i++) {
                    x += richting[r][0];
                    z += richting[r][1];
                }
                r = (r + 1) % 4;
            }
            stap++;
        }
        return new int[]{x, z};
    }
}
