package nl.qualero.guhs.feature.vadsrijk.bazen;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.vadsrijk.verbind.Verbind;

/**
 * Bouwt de gedeelde bouwwerken van de Bazenbossen (Koning, Mika, Tempel).
 *
 * Schrijft alléén op lucht, dus bestaande blokken blijven staan.
 */
public final class BazenBouw {
    private BazenBouw() {}

    private static int zet(ServerLevel sl, BlockPos pos, BlockState blok) {
        // Only air is replaced, so a rerun or existing terrain is left as is. The returned 1 or 0
        // lets callers count newly placed blocks. Flag 2 sends the change to clients without
        // neighbour updates.
        if (sl.getBlockState(pos).isAir()) {
            sl.setBlock(pos, Verbind.vorm(sl, pos, blok), 2);
            return 1;
        }
        return 0;
    }

    /** Een cirkelschijf — de Koning-plak en Mika-schijven zien er zo uit. */
    public static int schijf(ServerLevel sl, BlockPos centrum, int straal, BlockState blok) {
        int n = 0;
        for (int dx = -straal; dx <= straal; dx++) {
            for (int dz = -straal; dz <= straal; dz++) {
                // Inclusive circle test. With radius 12, (12, 0) is in (144 ≤ 144) and (9, 8) is
                // out (145 > 144).
                if (dx * dx + dz * dz <= straal * straal) {
                    n += zet(sl, centrum.offset(dx, 0, dz), blok);
                }
            }
        }
        return n;
    }

    /** De Koning: een grasschijf met straal 38 onder het centrum. */
    public static int koning(ServerLevel sl) {
        return schijf(sl, BazenPlekken.KK_CENTRUM.below(), 38, Blocks.GRASS_BLOCK.defaultBlockState());
    }

    /** Mika: een roze schijf onder de kraam en een onder elke hoed. */
    public static int mika(ServerLevel sl) {
        int n = schijf(sl, BazenPlekken.MIKA_KRAAM.below(), 12, Blocks.PINK_CONCRETE.defaultBlockState());
        for (int[] hoed : BazenPlekken.MIKA_HOEDEN) {
            // Each hoed entry is read as {x, z, y}, and the disc goes one block below that height.
            n += schijf(sl, new BlockPos(hoed[0], hoed[2] - 1, hoed[1]), 11,
                    Blocks.PINK_CONCRETE.defaultBlockState());
        }
        return n;
    }

    /** Een doos: vol, of alleen de rand (wanden) als `vol` false is. */
    private static int doos(ServerLevel sl, int x0, int x1, int y0, int y1, int z0, int z1,
            BlockState blok, boolean vol) {
        int n = 0;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    // Any face counts as edge, top and bottom included, so a hollow box still gets
                    // a floor and a ceiling. If x0 > x1 (or the same for y or z), nothing is
                    // placed.
                    boolean rand = x == x0 || x == x1 || y == y0 || y == y1 || z == z0 || z == z1;
                    if (!vol && !rand) continue;
                    n += zet(sl, new BlockPos(x, y, z), blok);
                }
            }
        }
        return n;
    }

    /**
     * De Tempel: vloer, voorwand met tempeldeur, een voorhal, drie kamers met poorten en een
     * afgesloten eindzaal.
     */
    public static int tempel(ServerLevel sl) {
        // The floor layer lies at y - 1 = 151, so the rooms start at 152.
        int y = 152;
        BlockState ruw = Blocks.MUSHROOM_STEM.defaultBlockState();
        BlockState glad = Blocks.SMOOTH_STONE.defaultBlockState();
        int n = 0;
        // Vloer onder het hele complex.
        n += doos(sl, 312, 348, y - 1, y - 1, -484, -350, glad, true);
        // ── Voorzijde: muur met tempeldeur (z = -360) ──
        n += wand(sl, 316, 344, y, y + 20, -360, BazenPlekken.TEMPELDEUR_MIN, BazenPlekken.TEMPELDEUR_MAX,
                Blocks.PINK_TERRACOTTA.defaultBlockState());
        // ── Voorhal (z = -372..-361) ──
        n += zijmuren(sl, 316, 344, y, y + 20, -372, -361, ruw);
        // ── Kamer 1 (z = -393..-373), poort op z = -394 ──
        n += zijmuren(sl, 318, 342, y, y + 10, -393, -373, ruw);
        // A null deur leaves the gate opening as air.
        n += wand(sl, 318, 342, y, y + 10, -394, BazenPlekken.K1_POORT_MIN, BazenPlekken.K1_POORT_MAX, null);
        // ── Kamer 2 (z = -415..-395), poort op z = -416 ──
        n += zijmuren(sl, 318, 342, y, y + 10, -415, -395, ruw);
        n += wand(sl, 318, 342, y, y + 10, -416, BazenPlekken.K2_POORT_MIN, BazenPlekken.K2_POORT_MAX, null);
        // ── Kamer 3 (z = -441..-417), poort op z = -442 ──
        n += zijmuren(sl, 314, 346, y, y + 12, -441, -417, ruw);
        n += wand(sl, 314, 346, y, y + 12, -442, BazenPlekken.K3_POORT_MIN, BazenPlekken.K3_POORT_MAX, null);
        // ── Eindzaal (z = -482..-443) met dichte achterwand (z = -483) ──
        n += zijmuren(sl, 310, 350, y, y + 13, -482, -443, ruw);
        // A null begin means no opening, so this is a solid back wall.
        n += wand(sl, 310, 350, y, y + 13, -483, null, null, null);
        // Dak van de eindzaal.
        n += doos(sl, 310, 350, y + 13, y + 13, -483, -443, Blocks.BROWN_MUSHROOM_BLOCK.defaultBlockState(), true);
        // Plafonds van de voorhal, van kamer 1 en 2, en van kamer 3.
        n += doos(sl, 316, 344, y + 21, y + 21, -372, -361, ruw, true);
        n += doos(sl, 318, 342, y + 11, y + 11, -415, -373, ruw, true);
        n += doos(sl, 314, 346, y + 13, y + 13, -441, -417, ruw, true);
        // Trede voor de tempeldeur.
        n += zet(sl, BazenPlekken.TEMPELDEUR_VOOR.below(), glad);
        // Counts only blocks actually placed, so a rerun over an intact temple returns 0.
        return n;
    }

    private static int zijmuren(ServerLevel sl, int x0, int x1, int y0, int y1, int z0, int z1, BlockState blok) {
        // Two walls one block thick, at x0 and x1; nothing is placed between them.
        return doos(sl, x0, x0, y0, y1, z0, z1, blok, true) + doos(sl, x1, x1, y0, y1, z0, z1, blok, true);
    }

    /** Een wand (vaste z) met één opening tussen `begin` en `eind`; `deur` is wat erin komt, null laat hem open. */
    private static int wand(ServerLevel sl, int x0, int x1, int y0, int y1, int z,
            BlockPos begin, BlockPos eind, BlockState deur) {
        int n = 0;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                // The opening is bounded by begin and eind in x and y only, inclusive, at the
                // wall's own z. A non-null begin needs a non-null eind.
                boolean opening = begin != null && x >= begin.getX() && x <= eind.getX()
                        && y >= begin.getY() && y <= eind.getY();
                if (opening && deur == null) continue;
                n += zet(sl, new BlockPos(x, y, z), opening ? deur : Blocks.MUSHROOM_STEM.defaultBlockState());
            }
        }
        return n;
    }
}
