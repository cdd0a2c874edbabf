/*
 * Holds the fixed positions, radii, heights and respawn counts of the zone 3 bosses, resolved once
 * when the class is initialised. Most positions are looked up by id in Z3WereldPlekken. When an id
 * is missing, hard-coded coordinates are used instead, shifted by -896 in x and -576 in z.
 * Fixtures such as cages, cannons and posts are kept as {dx, dy, dz} offsets from an arena centre,
 * and op and alle turn them back into world positions. indeel separates overlapping arenas. Fields
 * are initialised in the order they are written, so a derived field must come after the field it
 * reads.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.bazen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken;

import org.slf4j.LoggerFactory;

/**
 * Plekken, stralen en tellingen van de bazen in zone 3.
 */
public final class Z3BazenPlekken {
    private Z3BazenPlekken() {}

    /** De plek uit de wereldplekken, of anders de terugval verschoven naar de bazenstam. */
    static BlockPos plekOrFallback(String id, int x, int y, int z) {
        // The fallback subtracts 896 from x and 576 from z, the same amounts as STAM. For example,
        // ("arena_kruinroofvogel", 2509, 268, -80) falls back to (1613, 268, -656).
        BlockPos plek = Z3WereldPlekken.plek(id);
        return plek != null ? plek : new BlockPos(x - 2300 + 1404, y, z - 576);
    }

    /**
     * Resolves the point the same way and returns its offset from c, which is expected to be
     * resolved already. If both fall back, BROKKEL_CENTRUM becomes (1979, 126, -1130) and kanon_1
     * becomes (1987, 126, -1122), which gives {8, 0, 8}.
     */
    static int[] rel(BlockPos c, String id, int x, int y, int z) {
        BlockPos plek = plekOrFallback(id, x, y, z);
        return new int[] {plek.getX() - c.getX(), plek.getY() - c.getY(), plek.getZ() - c.getZ()};
    }

    // De bazenstam.
    public static final BlockPos STAM = new BlockPos(1404, 64, -576);

    // ── De Kruinroofvogel ──
    public static final BlockPos ROOF_CENTRUM = plekOrFallback("arena_kruinroofvogel", 2509, 268, -80);
    public static final int ROOF_STRAAL = 22;
    public static final BlockPos ROOF_BORD = plekOrFallback("arena_kruinroofvogel_bord", 2489, 268, -60);
    /**
     * The fallback is the same as the sign's, so without both ids the sign and the door share one
     * block.
     */
    public static final BlockPos ROOF_DEUR = plekOrFallback("arena_kruinroofvogel_deur", 2489, 268, -60);
    public static final int ROOF_RESPAWN = 1500; // ~75 s
    public static final BlockPos ROOF_ZIT_1 = plekOrFallback("kruinroofvogel_zit_1", 2359, 262, -250);
    public static final BlockPos ROOF_ZIT_2 = plekOrFallback("kruinroofvogel_zit_2", 2549, 247, 110);
    public static final int ZIT_STRAAL = 20;

    // ── De zeppelinwerf ──
    public static final int WERF_X0 = werf(0), WERF_X1 = werf(1), WERF_Z0 = werf(2), WERF_Z1 = werf(3);
    /**
     * The vertical bounds are fixed and never come from the world places.
     */
    public static final int WERF_Y0 = 156, WERF_Y1 = 242;

    /** De grenzen van het werfgebied uit de wereldplekken; anders een vaste terugval. */
    private static int werf(int i) {
        for (Z3WereldPlekken.Gebied3 g : Z3WereldPlekken.GEBIEDEN)
            if (g.id().equals("z3_zeppelinwerf")) {
                int[] grenzen = g.cilinder()
                    ? new int[] {g.a() - g.d(), g.a() + g.d(), g.b() - g.d(), g.b() + g.d()}
                    : new int[] {g.a(), g.c(), g.b(), g.d()};
                return grenzen[i];
            }
        int gonisX = -896, gonisZ = -576;
        // The fallback box is x 1560 to 1750 and z -922 to -732.
        return new int[] {2456 + gonisX, 2646 + gonisX, -346 + gonisZ, -156 + gonisZ}[i];
    }

    public static final BlockPos WERF_INGANG = plekOrFallback("werf_ingang", 2861, 169, -537);
    public static final BlockPos WERF_ALTAAR = plekOrFallback("werf_vahoeg_altaar", 2864, 169, -540);
    // De Gieterij.
    public static final BlockPos GIETERIJ = plekOrFallback("werf_kamer_gieterij", 2873, 126, -586);
    /**
     * GIETERIJ_A and GIETERIJ_B are opposite corners of a 17 by 17 square around GIETERIJ (-8 to
     * +8 on each axis).
     */
    public static final BlockPos GIETERIJ_A = GIETERIJ.offset(-8, 0, -8);
    public static final BlockPos GIETERIJ_B = GIETERIJ.offset(8, 0, 8);

    // De Wapenloods.
    public static final BlockPos LOODS = plekOrFallback("werf_kamer_bewapening", 2927, 126, -554);
    public static final BlockPos LOODS_POORT = plekOrFallback("werf_loods_poort",
        LOODS.getX(), LOODS.getY(), LOODS.getZ() + 9);

    // ── De arena's op de werf ──
    public static final BlockPos TALEGGIO_CENTRUM = plekOrFallback("arena_taleggio", 2921, 141, -584);
    public static final BlockPos BROKKEL_CENTRUM = plekOrFallback("arena_brokkel", 2875, 126, -554);

    // De kanonnen van Brokkel, relatief aan BROKKEL_CENTRUM.
    public static final int[][] BROKKEL_KANONNEN = {
        rel(BROKKEL_CENTRUM, "arena_brokkel_kanon_1", 2883, 126, -546), rel(BROKKEL_CENTRUM, "arena_brokkel_kanon_2", 2867, 126, -546),
    };

    public static final BlockPos ROQUEFORT_CENTRUM = plekOrFallback("arena_roquefort", 2899, 111, -570);
    public static final BlockPos ROQUEFORT_WRAK = plekOrFallback("roquefort_wrak", 2887, 111, -570);
    // Alle werfarena's gaan via de werfingang.
    public static final BlockPos TALEGGIO_DEUR = WERF_INGANG, BROKKEL_DEUR = WERF_INGANG, ROQUEFORT_DEUR = WERF_INGANG;
    /**
     * Each sign is placed on the z axis, 13 blocks from its centre, or 17 blocks for Roquefort.
     */
    public static final BlockPos TALEGGIO_BORD = TALEGGIO_CENTRUM.offset(0, 0, 13);
    public static final BlockPos BROKKEL_BORD = BROKKEL_CENTRUM.offset(0, 0, -13);
    public static final BlockPos ROQUEFORT_BORD = ROQUEFORT_CENTRUM.offset(0, 0, -17);
    public static final int D1_STRAAL = 15;
    public static final int ROQUEFORT_STRAAL = 19;
    public static final int D1_RESPAWN = 300; // ~15 s

    // ── Het Piepvel ──
    public static final BlockPos PIEP_CENTRUM = plekOrFallback("arena_piepvel", 2300, 61, 0);
    public static final int PIEP_STRAAL = 16;
    public static final int PIEP_ONDER = 6, PIEP_BOVEN = 14;
    public static final BlockPos PIEP_DEUR = plekOrFallback("arena_piepvel_deur", 2301, 61, -13);
    /**
     * The sign is three blocks in +x from the resolved door, not from the centre.
     */
    public static final BlockPos PIEP_BORD = PIEP_DEUR.offset(3, 0, 0);
    public static final int PIEP_RESPAWN = 600; // ~30 s
    // Kooi-posities, relatief aan PIEP_CENTRUM.
    public static final int[][] PIEP_KOOIEN = {
        rel(PIEP_CENTRUM, "piepvel_kooi_1", 2292, 186, 7), rel(PIEP_CENTRUM, "piepvel_kooi_2", 2307, 189, 7), rel(PIEP_CENTRUM, "piepvel_kooi_3", 2307, 192, -8),
        rel(PIEP_CENTRUM, "piepvel_kooi_4", 2292, 195, -8),
    };
    public static final int[] PIEP_GROTE_KOOI = rel(PIEP_CENTRUM, "piepvel_grote_kooi", 2294, 184, -12);
    public static final int[] PIEP_TROON = rel(PIEP_CENTRUM, "piepvel_troon", 2299, 184, -12);

    public static final int[][] PIEP_PALEN = {
        rel(PIEP_CENTRUM, "piepvel_lantaarnpaal_1", 2285, 184, 0), rel(PIEP_CENTRUM, "piepvel_lantaarnpaal_2", 2292, 184, 12), rel(PIEP_CENTRUM, "piepvel_lantaarnpaal_3", 2306, 184, 12),
        rel(PIEP_CENTRUM, "piepvel_lantaarnpaal_4", 2313, 184, 0), rel(PIEP_CENTRUM, "piepvel_lantaarnpaal_5", 2307, 184, -13),
        rel(PIEP_CENTRUM, "piepvel_lantaarnpaal_6", 2292, 184, -13),
    };

    /** Het kwastgat, in zijn richting teruggelegd op 15 blokken van het centrum en 4 blokken hoger. */
    public static final BlockPos PIEP_KWASTGAT = kwastgat();

    /**
     * Only the horizontal direction to the point is used; its own y is ignored. The max with 1.0
     * avoids dividing by zero when the point lies straight above the centre, in which case the
     * result is the centre raised by 4. With both fallbacks, dx=19 and dz=8, so l is about 20.62.
     * That gives offsets round(13.82)=14 and round(5.82)=6, so the result is (1418, 65, -570).
     * PIEP_CENTRUM must already be set when this runs.
     */
    private static BlockPos kwastgat() {
        BlockPos k = plekOrFallback("flash_f1_kwastgat", 2319, 128, 8);
        double dx = k.getX() - PIEP_CENTRUM.getX(), dz = k.getZ() - PIEP_CENTRUM.getZ();
        double l = Math.max(1.0, Math.hypot(dx, dz));
        return PIEP_CENTRUM.offset((int) Math.round(dx / l * 15), 4, (int) Math.round(dz / l * 15));
    }

    /** De eenheidsrichting van het centrum naar het kwastgat. */
    public static final Vec3 PIEP_KWASTGAT_RICHTING =
        Vec3.atCenterOf(PIEP_KWASTGAT).subtract(Vec3.atCenterOf(PIEP_CENTRUM)).normalize();

    // ── Het Hart ──
    public static final int HART_Y0 = 14, HART_Y1 = 52;
    public static final int HART_STRAAL_BOX = 150;
    public static final int HART_STRAAL_BINNEN = 76;
    public static final BlockPos HART_INGANG = plekOrFallback("hart_poort", 2299, 13, -50);
    public static final BlockPos HART_ALTAAR = plekOrFallback("hart_vahoeg_altaar", 2305, 13, -46);

    public static final BlockPos ADERLOOP = plekOrFallback("hart_kamer_aderloop", 2367, 51, -68);
    /**
     * ADERLOOP_A and ADERLOOP_B span a 23 by 23 square around ADERLOOP.
     */
    public static final BlockPos ADERLOOP_A = ADERLOOP.offset(-11, 0, -11);
    public static final BlockPos ADERLOOP_B = ADERLOOP.offset(11, 0, 11);

    // De schimmelkwekerij; de ketels liggen relatief aan KWEKERIJ.
    public static final BlockPos KWEKERIJ = plekOrFallback("hart_kamer_schimmelkwekerij", 2394, 51, 0);
    /**
     * These offsets and the other literal offset tables below are fixed and never looked up,
     * unlike the rel-based ones.
     */
    public static final int[][] KWEKERIJ_KETELS = {{-7, 0, -6}, {7, 0, -6}, {0, 0, 8}};
    public static final BlockPos KWEKERIJ_POORT = plekOrFallback("hart_kwekerij_poort", 2379, 51, 0);

    public static final BlockPos RINGEN = plekOrFallback("hart_kamer_ringenzaal", 2367, 51, 67);
    public static final int[] RING_STRALEN = {3, 6, 9}; // RINGEN-relatief
    public static final BlockPos RINGEN_POORT = plekOrFallback("hart_ringenzaal_poort", 2356, 51, 57);
    public static final BlockPos WURGER_CENTRUM = plekOrFallback("arena_wortelwurger", 2299, 51, 95);
    // De wortels van de wurger, relatief aan WURGER_CENTRUM.
    public static final int[][] WURGER_WORTELS = {{10, 0, 0}, {0, 0, 10}, {-10, 0, 0}, {0, 0, -10}};
    public static final BlockPos WACHTER_CENTRUM = plekOrFallback("arena_nestwachter", 2232, 51, 67);
    public static final BlockPos BLEU_CENTRUM = plekOrFallback("arena_baron_bleu", 2204, 51, 0);
    // Alle hartarena's gaan via de hartpoort.
    public static final BlockPos WURGER_DEUR = HART_INGANG, WACHTER_DEUR = HART_INGANG, BLEU_DEUR = HART_INGANG;
    public static final BlockPos WURGER_BORD = WURGER_CENTRUM.offset(0, 0, -18);
    public static final BlockPos WACHTER_BORD = WACHTER_CENTRUM.offset(0, 0, -18);
    public static final BlockPos BLEU_BORD = BLEU_CENTRUM.offset(18, 0, 0);
    // Het ei, relatief aan BLEU_CENTRUM.
    public static final int[] BLEU_EI = {-12, 0, 0};
    // De lantaarnpalen, relatief aan BLEU_CENTRUM.
    public static final int[][] BLEU_PALEN = {{8, 0, 10}, {8, 0, -10}, {-6, 0, 12}, {-6, 0, -12}};
    public static final int D2_STRAAL = 18, BLEU_STRAAL = 20;
    public static final int D2_RESPAWN = 300; // ~15 s

    // ── De Vahoegnir ──
    public static final BlockPos NEST_CENTRUM = plekOrFallback("arena_vahoegnir", 2299, 280, -40);
    public static final int NEST_STRAAL = 22;
    public static final BlockPos NEST_DEUR = plekOrFallback("nest_rand", 2299, 283, -18);
    // Het ei en de takken, relatief aan NEST_CENTRUM.
    public static final int[] NEST_EI = {0, 0, 0};
    public static final int[][] NEST_TAKKEN = {
        {11, 0, 5}, {-11, 0, 5}, {0, 0, 13}, {11, 0, -7}, {-11, 0, -7}, {0, 0, -14},
    };
    public static final int NEST_TAK_HOOG = 5;

    // Hoogvadsrijk.
    public static final Vec3 HOOGVADS = new Vec3(3704, 330, -696);

    // Arena's die minstens MIN_DY in hoogte verschillen worden gestapeld in plaats van gekrompen.
    public static final int KERKER_ONDER = 6, KERKER_BOVEN = 14, MIN_DY = KERKER_ONDER, MIN_STRAAL = 8;
    // De ruimte tussen twee arena's op dezelfde vloer.
    public static final int KIER = 2;

    /**
     * Maakt overlappende arena's los: liggen ze ver genoeg boven elkaar, dan wordt
     * de hoogte halverwege gesplitst; liggen ze op dezelfde vloer, dan krimpen hun stralen.
     */
    public static List<Arena> indeel(List<Arena> in) {
        // The work is done on a copy, so the caller's list is neither reordered nor written.
        // Positions in the result match positions in the input.
        List<Arena> l = new ArrayList<>(in);
        organiseer(l);
        return l;
    }

    private static void organiseer(List<Arena> l) {
        // Each round checks every pair once. The loop stops after a round with no change, or after
        // six rounds even if overlaps remain.
        for (int ronde = 0; ronde < 6; ronde++) {
            boolean anders = false;
            for (int i = 0; i < l.size(); i++)
                for (int j = i + 1; j < l.size(); j++) {
                    Arena a = l.get(i), b = l.get(j);
                    if (!a.overlapt(b)) continue;
                    // lo = de onderste; hi = de bovenste (bij gelijke hoogte: a onder).
                    boolean aLaag = a.centrum().getY() <= b.centrum().getY();
                    Arena lo = aLaag ? a : b, hi = aLaag ? b : a;
                    int dy = hi.centrum().getY() - lo.centrum().getY();
                    // For example, with lo at y 60 and hi at y 70, dy=10 and mid=65. lo's upward
                    // reach is capped at 5 and hi's downward reach at 5. Integer division rounds
                    // mid down: with dy=7 the caps are 3 and 4.
                    if (dy >= MIN_DY) { // stapel: splits de hoogte halverwege
                        int mid = lo.centrum().getY() + dy / 2;
                        lo = lo.met(lo.straal(), lo.onder(), Math.min(lo.boven(), mid - lo.centrum().getY()));
                        hi = hi.met(hi.straal(), Math.min(hi.onder(), hi.centrum().getY() - mid), hi.boven());
                    } else { // zelfde vloer: krimp de stralen naar de afstand min de kier
                        // This is the distance in the horizontal plane only. The radii are scaled
                        // by one common factor, so their sum becomes at most d minus KIER, unless
                        // MIN_STRAAL holds one up. With radii 15 and 19 and d=20, f=18/34. That
                        // gives floor(7.94)=7, raised to 8, and floor(10.06)=10.
                        double d = Math.sqrt(Math.pow(a.centrum().getX() - b.centrum().getX(), 2) + Math.pow(a.centrum().getZ() - b.centrum().getZ(), 2));
                        double f = Math.max(0, d - KIER) / (lo.straal() + hi.straal());
                        int rl = Math.max(MIN_STRAAL, (int) Math.floor(lo.straal() * f)),
                            rh = Math.max(MIN_STRAAL, (int) Math.floor(hi.straal() * f));
                        // If neither radius can change, the pair is skipped without setting
                        // anders. The warning is written again in each later round of the same
                        // call.
                        if (rl == lo.straal() && rh == hi.straal()) {
                            LoggerFactory.getLogger("guhs/z3bazen").warn("arenas {} and {} overlap and cannot shrink further: move them apart (POI_VERZOEKEN_Z3)", lo.id(), hi.id());
                            continue; // al op de minimumstraal
                        }
                        LoggerFactory.getLogger("guhs/z3bazen").warn("arenas {} and {} overlap on one floor: radii {} -> {} and {} -> {}", lo.id(), hi.id(), lo.straal(), rl, hi.straal(), rh);
                        lo = lo.met(rl, lo.onder(), lo.boven());
                        hi = hi.met(rh, hi.onder(), hi.boven());
                    }
                    anders = true;
                    // Results go back into the pair's original slots. Later pairs in the same
                    // round read the updated arenas.
                    l.set(i, aLaag ? lo : hi);
                    l.set(j, aLaag ? hi : lo);
                }
            if (!anders) break;
        }
    }

    public static BlockPos op(BlockPos c, int[] o) { return c.offset(o[0], o[1], o[2]); }
    /**
     * op needs at least three entries in each offset. alle maps every offset in order and returns
     * an unmodifiable list, which is empty for an empty table.
     */
    public static List<BlockPos> alle(BlockPos c, int[][] o) { return Arrays.stream(o).map(x -> op(c, x)).toList(); }
}
