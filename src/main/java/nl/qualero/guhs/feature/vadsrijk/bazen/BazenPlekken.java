package nl.qualero.guhs.feature.vadsrijk.bazen;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;

/**
 * Vaste plekken en maten van de baas-arena's en de zwamtempel.
 */
public final class BazenPlekken {

    private BazenPlekken() {
    }

    /** Plekken komen uit {@link WereldPlekken}. */
    private static BlockPos w(String id) {
        // Every field that uses this is resolved once, at class load, so WereldPlekken must
        // already have its positions when this class is first used.
        return WereldPlekken.plek(id);
    }

    /* Arena van Koning Klodder (arena_koning_klodder). */

    public static final BlockPos KK_CENTRUM = w("arena_koning_klodder.centrum");
    /** Straal van de arena van Koning Klodder. */
    public static final int KK_STRAAL = 32;
    public static final BlockPos KK_DEUR = w("arena_koning_klodder.deur");
    public static final BlockPos KK_BORD = w("arena_koning_klodder.bord");

    /** Respawn-tijd van Koning Klodder. */
    public static final int KK_RESPAWN = 1200;

    /** Vloerhoogte (y) van de tempel. */
    public static final int TEMPEL_VLOER = 152;

    /** De hoeken van de tempeldeur (deur_zwamtempel.min/max). */
    public static final BlockPos TEMPELDEUR_MIN = w("deur_zwamtempel.min");
    public static final BlockPos TEMPELDEUR_MAX = w("deur_zwamtempel.max");

    /** De plek voor de tempeldeur (deur_zwamtempel.voor). */
    public static final BlockPos TEMPELDEUR_VOOR = w("deur_zwamtempel.voor");

    /** Minimaal level voor de tempel. */
    public static final int TEMPEL_MIN_LEVEL = 16;

    /** Poortplek met dit nummer (poorten.N). */
    private static BlockPos poort(int nummer) {
        // Reads the key "poorten." + nummer, e.g. poorten.2 for the gate of room 1.
        return w("poorten." + nummer);
    }

    /* De kamers van de zwamtempel. */

    /** Kamer 1 — Lichtzwamkamer, met vijf lichtzwammen. */
    public static final BlockPos K1_MIN = new BlockPos(318, 151, -425);
    /**
     * Rooms 1 and 2 share x 318..342 and y 151..161 and lie side by side along z: room 1 runs z
     * -425..-406, room 2 z -446..-427.
     */
    public static final BlockPos K1_MAX = new BlockPos(342, 161, -406);
    public static final java.util.List<BlockPos> K1_ZWAMMEN = java.util.List.of(
            w("lichtzwamkamer.lichtzwammen.1"), w("lichtzwamkamer.lichtzwammen.2"), w("lichtzwamkamer.lichtzwammen.3"),
            w("lichtzwamkamer.lichtzwammen.4"), w("lichtzwamkamer.lichtzwammen.5"));
    /** De poort van kamer 1: vanaf poorten.2, tot 4 verder in x en 3 hoger. */
    public static final BlockPos K1_POORT_MIN = poort(2);
    /**
     * Spans five positions in x and four in y and stays in one z plane. If poorten.2 is (320, 152,
     * -426), the corner is (324, 155, -426).
     */
    public static final BlockPos K1_POORT_MAX = poort(2).offset(4, 3, 0);

    /** Kamer 2 — Hendelkamer, met vier hendels. */
    public static final BlockPos K2_MIN = new BlockPos(318, 151, -446);
    public static final BlockPos K2_MAX = new BlockPos(342, 161, -427);
    public static final java.util.List<BlockPos> K2_HENDELS = java.util.List.of(
            w("hendelkamer.hendels.1"), w("hendelkamer.hendels.2"), w("hendelkamer.hendels.3"), w("hendelkamer.hendels.4"));
    /** Per hendel een hint-plek. */
    public static final java.util.List<BlockPos> K2_HINTS = java.util.List.of(
            w("hendelkamer.hints.1"), w("hendelkamer.hints.2"), w("hendelkamer.hints.3"), w("hendelkamer.hints.4"));
    /** De plaat in de hendelkamer. */
    public static final BlockPos K2_PLAAT = w("hendelkamer.plaat");
    /**
     * Same gate shape as room 1, anchored at poorten.3.
     */
    public static final BlockPos K2_POORT_MIN = poort(3);
    public static final BlockPos K2_POORT_MAX = poort(3).offset(4, 3, 0);

    /** Kamer 3 — de Ridderzaal. */
    public static final BlockPos K3_MIN = new BlockPos(314, 151, -471);
    public static final BlockPos K3_MAX = new BlockPos(346, 163, -448);
    /** De vijf spawnplekken in de Ridderzaal. */
    public static final java.util.List<BlockPos> K3_SPAWNS = java.util.List.of(
            w("ridderzaal.spawns.1"), w("ridderzaal.spawns.2"), w("ridderzaal.spawns.3"),
            w("ridderzaal.spawns.4"), w("ridderzaal.spawns.5"));
    /** De poort van de Ridderzaal. */
    public static final BlockPos K3_POORT_MIN = new BlockPos(327, 152, -476);
    /**
     * Unlike the other gates, the Ridderzaal gate is fixed: x 327..333, y 152..156, z -476..-472.
     */
    public static final BlockPos K3_POORT_MAX = new BlockPos(333, 156, -472);

    /* Arena van de Opperzwam (arena_opperzwam). */

    public static final BlockPos OZ_CENTRUM = w("arena_opperzwam.centrum");
    /** Straal van de arena van de Opperzwam. */
    public static final int OZ_STRAAL = 22;
    public static final BlockPos OZ_DEUR = w("arena_opperzwam.deur");
    public static final BlockPos OZ_BORD = w("arena_opperzwam.bord");

    /** Respawn-tijd van de Opperzwam. */
    public static final int OZ_RESPAWN = 300;

    /** De vier lichten, als (x, y, z)-offset vanaf het centrum. */
    public static final int[][] OZ_LICHT_OFFSETS = {{-13, 0, -13}, {13, 0, -13}, {-13, 0, 13}, {13, 0, 13}};

    /** Straal van het plafond. */
    public static final int OZ_PLAFOND_STRAAL = 11;
    /** Ondergrens van het plafond. */
    public static final int OZ_PLAFOND_ONDER = 23;
    /** Bovengrens van het plafond. */
    public static final int OZ_PLAFOND_BOVEN = 42;

    /* Mika de Spion. */
    /** Mika's kraam (mika_spion_kraam). */
    public static final BlockPos MIKA_KRAAM = w("mika_spion_kraam");
    /** De drie hoeden (hoed_zuidw, hoed_west, hoed_oost), elk als (x, z, y). */
    public static final int[][] MIKA_HOEDEN = {hoed("hoed_zuidw"), hoed("hoed_west"), hoed("hoed_oost")};
    /** Straal rond een hoed. */
    public static final int MIKA_HOED_STRAAL = 9;
    /** Terugkeertijd in seconden. */
    public static final int MIKA_TERUG_SECONDEN = 600;

    /** Een hoed-plek als (x, z, y). */
    private static int[] hoed(String id) {
        BlockPos blok = w(id);
        // The order is (x, z, y), not (x, y, z): index 1 holds z and index 2 holds y.
        return new int[]{blok.getX(), blok.getZ(), blok.getY()};
    }
}
