/*
 * Builds one spawner per zone-4 region, choosing the creature kind by cycling through the kind mix
 * of the region's island, and registers each spawner with the shared Spawners system. registreer
 * adds the safe-zone and campfire rules only on its first call, but it clears and rebuilds ALLE
 * and MAX_PER_EILAND on every call. As a result, maxTotaal reflects the latest call and returns 0
 * before any call.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.wezens;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;

/**
 * Zone 4's wezens-spawners: één spawner per regio uit {@link Z4WezensPlekken},
 * met de soort gekozen uit de wezenmix van het eiland.
 */
public final class Z4WezensSpawners {

    // Elite-kans per spawn (1 op 25).
    public static final double ELITE = 0.04;

    /**
     * Spawn settings for one kind: the entity type supplier, the most that may be alive at once,
     * and the respawn value passed straight to the spawner.
     */
    record Soort(String naam, Supplier<? extends EntityType<? extends VadsrijkMob>> type,
                 int max, int respawn) {}

    public static final List<Spawners.Spawner> ALLE = new ArrayList<>();
    /** Eiland -> het maximum dat daar ooit tegelijk kan spawnen. */
    public static final Map<String, Integer> MAX_PER_EILAND = new LinkedHashMap<>();

    private Z4WezensSpawners() {}

    /** De wezenmix per eiland; de regio's van een eiland krijgen de soorten om de beurt. */
    private static List<Soort> mix(String eiland) {
        // Fresh records are made on each call, and any island name not listed below falls through
        // to the default mix.
        var krab = new Soort("mopperkrab", Z4WezensRegistry.MOPPERKRAB, 3, 900);
        var meeuw = new Soort("mokmeeuw", Z4WezensRegistry.MOKMEEUW, 2, 900);
        var kwal = new Soort("lampionkwal", Z4WezensRegistry.LAMPIONKWAL, 2, 900);
        var vlieger = new Soort("bromvlieger", Z4WezensRegistry.BROMVLIEGER, 2, 900);
        var slak = new Soort("zeurslak", Z4WezensRegistry.ZEURSLAK, 2, 1000);
        var kobold = new Soort("koraalkobold", Z4WezensRegistry.KORAALKOBOLD, 3, 800);
        var rob = new Soort("pruilrob", Z4WezensRegistry.PRUILROB, 2, 1000);
        var pluis = new Soort("stekelpluis", Z4WezensRegistry.STEKELPLUIS, 2, 900);
        var mist = new Soort("mistmopje", Z4WezensRegistry.MISTMOPJE, 2, 900);
        var knecht = new Soort("vliegerknecht", Z4WezensRegistry.VLIEGERKNECHT, 2, 1200);
        return switch (eiland) {
            case "koraalbaai" -> List.of(kobold, krab, kwal, slak, pluis);
            case "vliegereiland" -> List.of(vlieger, meeuw, vlieger);
            case "bloemeneiland" -> List.of(slak, meeuw);
            case "mysterie" -> List.of(mist, kwal, mist);
            // Wrak uses its own bromvlieger entry, with a max of 1 and a respawn of 1200, instead
            // of the shared one.
            case "wrak" -> List.of(knecht, knecht, new Soort("bromvlieger", Z4WezensRegistry.BROMVLIEGER, 1, 1200), knecht);
            default -> List.of(krab, rob, pluis, krab, meeuw);
        };
    }

    public static void registreer() {
        if (!geregistreerd) {
            geregistreerd = true;
            // Adds 0.5 to x and z before asking Z4WezensPlekken.veilig whether spawning there is
            // forbidden.
            Spawners.VERBODEN.add((sl, p) -> Z4WezensPlekken.veilig(p.getX() + 0.5, p.getY(), p.getZ() + 0.5));
            // de kampvuren zijn veilige plekken.
            Spawners.VEILIGE_PLEKKEN.addAll(Z4WezensPlekken.kampvuren());
        }
        ALLE.clear();
        MAX_PER_EILAND.clear();
        Map<String, Integer> teller = new LinkedHashMap<>();
        for (Z4WezensPlekken.Regio r : Z4WezensPlekken.regios()) {
            List<Soort> m = mix(r.eiland());
            // teller counts the regions seen so far per island, so i is 0 for an island's first
            // region. With koraalbaai's five kinds, its sixth region gets i = 5, and 5 % 5 = 0
            // picks koraalkobold again.
            int i = teller.merge(r.eiland(), 1, Integer::sum) - 1;
            Soort s = m.get(i % m.size());
            // The spawner id joins the region id and the kind name. Only wrak regions get the fire
            // element, and all others pass null.
            Spawners.Spawner sp = new Spawners.Spawner("z4wezens:" + r.id() + "#" + s.naam(),
                    r.centrum(), r.straal(), s.type(), s.max(), s.respawn(),
                    r.minLevel(), r.maxLevel(), r.eiland().equals("wrak") ? Element.VUUR : null, ELITE);
            if (r.grot()) sp = sp.grot(r.minY(), r.maxY());
            Spawners.registreer(sp);
            ALLE.add(sp);
            // Each region adds its kind's max to its island's total, so four wrak regions give 2 +
            // 2 + 1 + 2 = 7.
            MAX_PER_EILAND.merge(r.eiland(), s.max(), Integer::sum);
        }
    }

    /** Het maximum aantal zone-4-wezens dat de wereld ooit tegelijk kan tellen. */
    public static int maxTotaal() {
        return MAX_PER_EILAND.values().stream().mapToInt(Integer::intValue).sum();
    }

    private static boolean geregistreerd;
}
