/*
 * Places the zone 2 mob spawners. It first registers spawn paths with Spawners, then fills three
 * field areas from a seeded, jittered grid with a weighted mob choice, then adds one spawner per
 * canyon-floor spot and per castle position. Every spawner goes both to Spawners.registreer and to
 * ALLE, and MAX_PER_GEBIED records the summed maxima per area. The paths must be registered before
 * the areas, because plan() trims radii with Spawners.padAfstand. Fixed seeds give the same layout
 * whenever the inputs are the same.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.wezens;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;

import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;

/** Plaatst de spawners van de zone 2-wezens: velden per gebied, de kloofbodem en de spiegelburcht. */
public final class Z2WezensSpawners {

    /**
     * Passed as the last argument of every spawner built here.
     */
    public static final double ELITE = 0.06;
    public static final int AFSTAND = 105;

    /**
     * One mob option in an area's mix: its weight in the random choice, its per-spawner max, its
     * respawn and its preferred radius.
     */
    private record Soort(String naam, java.util.function.Supplier<? extends EntityType<? extends VadsrijkMob>> type,
                         int gewicht, int max, int respawn, int straal) {}

    /** gebied-id → som van de spawner-maxima. */
    public static final Map<String, Integer> MAX_PER_GEBIED = new LinkedHashMap<>();
    /** Alle geregistreerde spawners van zone 2. */
    public static final List<Spawners.Spawner> ALLE = new ArrayList<>();
    public static int verschoven;
    public static int nietVerschoven;

    private static Soort s(String naam, java.util.function.Supplier<? extends EntityType<? extends VadsrijkMob>> type,
                           int gewicht, int max, int respawn, int straal) {
        return new Soort(naam, type, gewicht, max, respawn, straal);
    }

    private Z2WezensSpawners() {}

    public static void registreer() {
        // Must come first: plan() measures each grid point's distance to these paths.
        Z2WezensPlekken.PADEN.forEach((naam, pad) -> Spawners.registreerPad("z2:" + naam, pad, 2.8));

        nietVerschoven = 0;
        verschoven = 0;
        // Each area has its own fixed seed, so its layout is reproducible and independent of the
        // other areas.
        gebied(Z2WezensPlekken.GALMHELLINGEN, 2001, List.of(
                s("splinterling", Z2WezensRegistry.SPLINTERLING, 3, 3, 700, 16),
                s("galmvleermuis", Z2WezensRegistry.GALMVLEERMUIS, 2, 3, 700, 16),
                s("sneeuwknabbelaar", Z2WezensRegistry.SNEEUWKNABBELAAR, 2, 4, 900, 18),
                s("kristalnaaldkruiper", Z2WezensRegistry.KRISTALNAALDKRUIPER, 2, 3, 700, 14)));
        gebied(Z2WezensPlekken.KNUFFELMEER, 2002, List.of(
                s("ijzelgeest", Z2WezensRegistry.IJZELGEEST, 3, 3, 700, 16),
                s("schotsbijter", Z2WezensRegistry.SCHOTSBIJTER, 2, 2, 800, 14),
                s("versteende_wacht", Z2WezensRegistry.VERSTEENDE_WACHT, 2, 2, 900, 12),
                s("ijspuffer", Z2WezensRegistry.IJSPUFFER, 3, 3, 700, 16)));
        gebied(Z2WezensPlekken.SPLINTERKLOOF, 2003, List.of(
                s("mika_mijnwerker", Z2WezensRegistry.MIKA_MIJNWERKER, 3, 3, 700, 16),
                s("mika_boorder", Z2WezensRegistry.MIKA_BOORDER, 2, 3, 700, 16),
                s("kloofgier", Z2WezensRegistry.KLOOFGIER, 2, 2, 800, 18),
                s("kristalspin", Z2WezensRegistry.KRISTALSPIN, 3, 3, 700, 14)));
        // splinterkloof-bodem: één spawner per bodem-plek uit de wereld, om en om mijnwerker en spin
        int bodem = 0;
        int j = 0;
        // Walks kloof_bodem_1, 2, … until a lookup returns null, so a gap in the numbering ends
        // the loop. j only counts spots that were not skipped: if spot 1 is safe, spot 2 gets a
        // mijnwerker (j 0) and spot 3 a spin (j 1).
        for (int n = 1; Z2WereldPlekken.plek("kloof_bodem_" + n) != null; n++) {
            // The centre is one block above the stored spot.
            BlockPos c = Z2WereldPlekken.plek("kloof_bodem_" + n).above();
            if (Z2WezensPlekken.veilig(c.getX(), c.getZ(), 20)) continue;
            boolean mika = j % 2 == 0;
            Spawners.Spawner sp = new Spawners.Spawner(
                    "z2wezens:kloofbodem_" + (j++) + (mika ? "_mika_mijnwerker" : "_kristalspin"),
                    c, 14,
                    mika ? Z2WezensRegistry.MIKA_MIJNWERKER : Z2WezensRegistry.KRISTALSPIN,
                    3, 700, 27, 29, null, Z2WezensSpawners.ELITE).grot(58, 74);
            Spawners.registreer(sp);
            Z2WezensSpawners.ALLE.add(sp);
            // Each floor spawner adds its max of 3 to the floor total.
            bodem += 3;
        }
        MAX_PER_GEBIED.put("splinterkloof_bodem", bodem);
        // spiegelburcht: om en om spiegelwacht en scherfgeest
        int burcht = 0;
        // Even indexes give spiegelwacht and odd ones scherfgeest; each adds its max of 2. The
        // range passed to grot runs from 24 below the position to one above it.
        for (int i = 0; i < Z2WezensPlekken.BURCHT.length; i++) {
            BlockPos p = Z2WezensPlekken.BURCHT[i];
            boolean wacht = i % 2 == 0;
            Spawners.Spawner sp = new Spawners.Spawner("z2wezens:burcht_" + i
                    + (wacht ? "_spiegelwacht" : "_scherfgeest"), p, 5,
                    wacht ? Z2WezensRegistry.SPIEGELWACHT : Z2WezensRegistry.SCHERFGEEST,
                    2, 900, 28, 30, null, Z2WezensSpawners.ELITE).grot(p.getY() - 24, p.getY() + 1);
            Spawners.registreer(sp);
            Z2WezensSpawners.ALLE.add(sp);
            burcht += 2;
        }
        MAX_PER_GEBIED.put("spiegelburcht", burcht);
    }

    /** Eén geplande, nog niet geregistreerde spawner. */
    private record Plan(int x, int z, Soort s, int straal) {}

    /** Vergroot de afstand tussen spawners tot de som van hun maxima ten hoogste 100 is en registreert dan dat plan. */
    private static void gebied(Z2WezensPlekken.Gebied g, long seed, List<Soort> mix) {
        // Tries spacings 18, 21, … up to 138 and stops at the first whose summed max is at most
        // 100. If none gets there, the plan at 138 is used.
        List<Plan> plan = List.of();
        for (int afstand = 18; afstand <= 140; afstand += 3) {
            plan = plan(g, seed, mix, afstand);
            int max = plan.stream().mapToInt(p -> p.s().max()).sum();
            if (max <= 100) break;
        }
        int max = 0;
        int i = 0;
        for (Plan p : plan) {
            Soort s = p.s();
            // Height is fixed at 140, and the band given to grot is 40 to 240.
            BlockPos c = new BlockPos(p.x(), 140, p.z());
            Spawners.Spawner sp = new Spawners.Spawner("z2wezens:" + g.id() + "_" + (i++) + "_" + s.naam(),
                    c, p.straal(), s.type(), s.max(), s.respawn(),
                    g.minLevel(), g.maxLevel(), null, Z2WezensSpawners.ELITE).grot(40, 240);
            Spawners.registreer(sp);
            Z2WezensSpawners.ALLE.add(sp);
            max += s.max();
        }
        MAX_PER_GEBIED.put(g.id(), max);
    }

    /** Raster met vaste seed en jitter; per punt een gewogen soort, buiten veilige zones en binnen het gebied. */
    private static List<Plan> plan(Z2WezensPlekken.Gebied g, long seed, List<Soort> mix, int afstand) {
        // A fresh Random with the same seed on every call replays the same sequence, so the
        // attempts differ only through spacing.
        Random r = new Random(seed);
        int som = mix.stream().mapToInt(Soort::gewicht).sum();
        // A third of the spacing, at least 4: spacing 18 gives offsets from −6 to 6.
        int jitter = Math.max(4, afstand / 3);
        List<Plan> uit = new ArrayList<>();
        // The grid starts half a spacing in from the area's minimum corner.
        for (int x = g.minX() + afstand / 2; x <= g.maxX(); x += afstand) {
            for (int z = g.minZ() + afstand / 2; z <= g.maxZ(); z += afstand) {
                int px = x + r.nextInt(2 * jitter + 1) - jitter;
                int pz = z + r.nextInt(2 * jitter + 1) - jitter;
                // Picks a weighted soort: with weights 3,2,2,2 (sum 9), k = 4 goes 4−3 = 1, then
                // 1−2 = −1, so the second soort is chosen. The draw happens for every point, even
                // rejected ones.
                int k = r.nextInt(som);
                Soort s = mix.get(0);
                for (Soort m : mix) { k -= m.gewicht(); if (k < 0) { s = m; break; } }
                // straal blijft minstens 5 blokken van het dichtstbijzijnde pad
                int straal = Math.min(s.straal(), (int) Math.floor(Spawners.padAfstand(px, pz) - 5.0));
                // A point is kept only with a radius of at least 6, no safe zone within radius +
                // 8, and a position inside the area.
                if (straal >= 6 && !Z2WezensPlekken.veilig(px, pz, straal + 8) && g.bevat(px, pz))
                    uit.add(new Plan(px, pz, s, straal));
            }
        }
        return uit;
    }
}
