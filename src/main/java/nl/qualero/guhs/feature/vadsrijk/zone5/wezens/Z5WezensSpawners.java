/*
 * Builds and registers every zone 5 spawner, placing each at a fixed spot from Z5WezensPlekken
 * with a radius, creature type, cap, respawn time, level range, elite chance and vertical window.
 * Every spawner goes to Spawners.registreer and into ALLE. Ordinary spawners also add their cap to
 * MAX_PER_PLEK under their place group, but leader spawners do not. registreer() fills everything
 * once, and any later call returns early.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.wezens;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;

/** De spawners van zone 5. */
public final class Z5WezensSpawners {

    private Z5WezensSpawners() {
    }

    /** Alle geregistreerde spawners. */
    public static final List<Spawners.Spawner> ALLE = new ArrayList<>();
    /** Opgetelde max per plekgroep. */
    public static final Map<String, Integer> MAX_PER_PLEK = new LinkedHashMap<>();

    /**
     * The elite chance passed to most ordinary spawners. The sparring knight uses 0.0 and the
     * leaders use 1.0.
     */
    public static final double ELITE = 0.06;

    /**
     * The vertical window runs from c's y minus onder to c's y plus boven, so the buik values 2
     * and 6 at y 100 give 98 to 106.
     */
    private static void s(String plek, String naam, net.minecraft.core.BlockPos c, int straal,
                          java.util.function.Supplier<? extends net.minecraft.world.entity.EntityType<? extends VadsrijkMob>> type,
                          int max, int respawn, int minLv, int maxLv, double elite, int onder, int boven) {
        // The id joins the place group and the name, for example "z5wezens:buik_ribben_mijt".
        Spawners.Spawner sp = new Spawners.Spawner("z5wezens:" + plek + "_" + naam, c, straal, type,
                max, respawn, minLv, maxLv, null, elite).grot(c.getY() - onder, c.getY() + boven);
        Spawners.registreer(sp);
        ALLE.add(sp);
        // merge adds each spawner's cap to any total already stored for its place group.
        MAX_PER_PLEK.merge(plek, max, Integer::sum);
    }

    public static void registreer() {
        // A non-empty ALLE means this has already run, so repeated calls register nothing twice.
        if (!ALLE.isEmpty()) return;

        // === de proefarena ===
        net.minecraft.core.BlockPos pa = Z5WezensPlekken.PROEFARENA;
        s("proefarena", "oefenpop", pa, 8, Z5WezensRegistry.BEZETEN_OEFENPOP, 4, 900, 56, 57, ELITE, 4, 6);
        s("proefarena", "sparringridder", pa.offset(-6, 0, 6), 3, Z5WezensRegistry.SPARRINGRIDDER, 2, 400, 56, 56, 0.0, 4, 6);

        // === de buik ===
        int by = 2, bb = 6; // smal verticaal venster
        // The ribbengang and the kleppenzaal each hold several spawners on one spot with different
        // types, all counted under the "buik" group.
        s("buik", "ribben_saboteur", Z5WezensPlekken.RIBBENGANG, 14, Z5WezensRegistry.MIKA_SABOTEUR, 3, 1800, 57, 58, ELITE, by, bb);
        s("buik", "ribben_mijt", Z5WezensPlekken.RIBBENGANG, 14, Z5WezensRegistry.GRAUWE_PLUISMIJT, 4, 1800, 57, 58, ELITE, by, bb);
        s("buik", "kleppen_saboteur", Z5WezensPlekken.KLEPPENZAAL, 6, Z5WezensRegistry.MIKA_SABOTEUR, 2, 1800, 58, 59, ELITE, by, bb);
        s("buik", "kleppen_lont", Z5WezensPlekken.KLEPPENZAAL, 6, Z5WezensRegistry.MIKA_LONTLEGGER, 2, 1800, 58, 59, ELITE, by, bb);
        s("buik", "kleppen_mijt", Z5WezensPlekken.KLEPPENZAAL, 6, Z5WezensRegistry.GRAUWE_PLUISMIJT, 3, 1800, 58, 59, ELITE, by, bb);

        // === de wolkrand ===
        for (String kant : java.util.List.of("zuid", "noord")) {
            // Each side becomes its own place group, "wolkrand_zuid" or "wolkrand_noord", with its
            // spawners around that side's fin position.
            net.minecraft.core.BlockPos v = kant.equals("zuid") ? Z5WezensPlekken.ZUIDVIN : Z5WezensPlekken.NOORDVIN;
            s("wolkrand_" + kant, "wolkduivel", v, 12, Z5WezensRegistry.GRAUWE_WOLKDUIVEL, 4, 900, 58, 59, ELITE, 12, 10);
            s("wolkrand_" + kant, "mistslier", v, 12, Z5WezensRegistry.MISTSLIER, 2, 900, 58, 60, ELITE, 12, 10);
            s("wolkrand_" + kant, "harpoenier", v, 10, Z5WezensRegistry.MIKA_HARPOENIER, 2, 900, 58, 60, ELITE, 12, 10);
        }
        // === de staartvlakte ===
        s("staartvlakte", "wolkduivel", Z5WezensPlekken.STAARTVLAKTE, 14, Z5WezensRegistry.GRAUWE_WOLKDUIVEL, 3, 900, 59, 60, ELITE, 10, 10);
        s("staartvlakte", "mistslier", Z5WezensPlekken.STAARTVLAKTE, 14, Z5WezensRegistry.MISTSLIER, 2, 900, 59, 60, ELITE, 10, 10);

        // === het schuilnest ===
        net.minecraft.core.BlockPos sn = Z5WezensPlekken.SCHUILNEST;
        s("schuilnest", "vermomd", sn, 10, Z5WezensRegistry.VERMOMDE_MIKA, 3, 1200, 58, 60, ELITE, 2, 5);
        s("schuilnest", "saboteur", sn.offset(-6, 0, 0), 6, Z5WezensRegistry.MIKA_SABOTEUR, 2, 1200, 58, 59, ELITE, 2, 5);
        s("schuilnest", "lont", sn.offset(8, 0, 0), 6, Z5WezensRegistry.MIKA_LONTLEGGER, 2, 1200, 58, 59, ELITE, 2, 5);

        // === de leiders: telkens één, altijd elite ===
        leider("strobaal", Z5WezensRegistry.BEZETEN_OEFENPOP, 59);
        leider("mistmoeder", Z5WezensRegistry.MISTSLIER, 62);
        leider("meestervermommer", Z5WezensRegistry.VERMOMDE_MIKA, 62);
    }

    /**
     * A leader spawner sits at the spot named in LEIDERS, with radius 3, cap 1, respawn 6000, a
     * fixed level, elite chance 1.0 and a window from 10 below to 6 above. It is added to ALLE but
     * not to MAX_PER_PLEK.
     */
    private static void leider(String naam, java.util.function.Supplier<? extends net.minecraft.world.entity.EntityType<? extends VadsrijkMob>> type, int lv) {
        net.minecraft.core.BlockPos p = Z5WezensPlekken.LEIDERS.get(naam);
        Spawners.Spawner sp = new Spawners.Spawner("z5wezens:leider_" + naam, p, 3, type, 1, 6000, lv, lv, null, 1.0)
                .grot(p.getY() - 10, p.getY() + 6);
        Spawners.registreer(sp);
        ALLE.add(sp);
    }

    /**
     * Sums the caps over ALLE, including the leaders, which gives 48 from the place groups plus 3
     * leaders for 51 in all.
     */
    public static int totaalMax() {
        int n = 0;
        for (Spawners.Spawner s : ALLE) n += s.max();
        return n;
    }
}
