/*
 * Builds per-zone pools of base item types from the creature loot tables and draws one by weight.
 * ids scans each table whose key carries the zone's prefix and keeps known base types that are
 * neither named nor "mw_" ids. voorZone falls back to lower zones while that set is empty and
 * filters weapons by class. stuk draws from that list using gewicht, and zoneVan maps an id back
 * to its zone.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.loot;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;

public final class ZonePools {

    public static final int ZONES = 9;

    private ZonePools() {}

    public static String prefix(int zone) {
        // Zones 1 and below share the unnumbered prefix, while zone 3 gives "z3wezens:".
        return zone <= 1 ? "wezens:" : "z" + zone + "wezens:";
    }

    public static boolean benoemd(String id) {
        // The regex allows one digit after "z", so "z4baas_x" matches but "z10baas_x" does not.
        return id.startsWith("baas_") || id.matches("z\\dbaas_.*")
                || id.startsWith("z5droom_")
                || id.startsWith("z6raid_")
                || id.startsWith("z7raid_")
                || id.startsWith("z7kerker_")
                || id.startsWith("z7grot_")
                || id.startsWith("z8raid_")
                || id.startsWith("z8kerker_");
    }

    public static boolean maatwerk(String id) {
        return id.startsWith("mw_");
    }

    static boolean wezensTabel(String tabelId, int zone) {
        if (!tabelId.startsWith(prefix(zone))) return false;
        String naam = tabelId.substring(prefix(zone).length());
        // Contract tables and these three named tables never feed the zone pools.
        return !naam.startsWith("contract_") && !naam.equals("wapens")
                && !naam.equals("centralewacht") && !naam.equals("kroonwacht");
    }

    public static Set<String> ids(int zone) {
        // Clamped to 1..9, so zone 0 reads zone 1 and zone 12 reads zone 9.
        int z = Math.max(1, Math.min(ZONES, zone));
        // Drops ids repeated across tables while keeping first-seen order, which later becomes the
        // draw order.
        Set<String> uit = new LinkedHashSet<>();
        for (Map.Entry<String, LootTabel> e : LootTabellen.alle().entrySet()) {
            if (!wezensTabel(e.getKey(), z)) continue;
            for (LootTabel.Regel r : e.getValue().regels()) {
                String id = r.basisType();
                if (benoemd(id) || maatwerk(id)) continue;
                if (BasisTypes.van(id) != null) uit.add(id);
            }
        }
        return uit;
    }

    public static List<BasisType> voorZone(int zone, @Nullable String klasse) {
        List<BasisType> l = new ArrayList<>();
        Set<String> pool = ids(zone);
        // An empty zone 5 tries 4, then 3, down to 1, and stops at the first non-empty set; zone 1
        // has no fallback.
        int lager = Math.min(ZONES, zone) - 1;
        // Lege pool: terugvallen op de eerstvolgende lagere zone met items
        while (pool.isEmpty() && lager >= 1) pool = ids(lager--);
        for (String id : pool) {
            BasisType t = BasisTypes.van(id);
            if (t == null) continue;
            // Only weapons are class-filtered, and a null klasse keeps every weapon.
            if (t.slot() == Slot.WAPEN && klasse != null && !klasse.equals(t.klasse())) continue;
            l.add(t);
        }
        return l;
    }

    @Nullable
    public static BasisType stuk(int zone, @Nullable String klasse, RandomSource r) {
        List<BasisType> l = voorZone(zone, klasse);
        // Null when neither this zone nor any lower one yields a fitting type.
        if (l.isEmpty()) return null;
        int som = 0;
        for (BasisType t : l) som += gewicht(t);
        // With weights 5,1,5 the sum is 11: x 0..4 picks the first, x 5 the second (5-5=0, then
        // 0-1<0), and x 6..10 the third.
        int x = r.nextInt(som);
        for (BasisType t : l) {
            x -= gewicht(t);
            if (x < 0) return t;
        }
        // x stays below the sum, so the loop always returns first.
        return l.get(l.size() - 1);
    }

    public static int gewicht(BasisType t) {
        // Ids flagged by DropBalans.sieraadDrop are five times rarer than the rest.
        return DropBalans.sieraadDrop(t.id()) ? 1 : 5;
    }

    public static int zoneVan(String id) {
        if (maatwerk(id)) return 0;
        if (id.startsWith("baas_")) return 1;
        // Reads the digit after "z", so "z7grot_x" gives 7.
        if (benoemd(id)) return id.charAt(1) - '0';
        // Zones are scanned upward, so an id found in several zones maps to the lowest; 0 means it
        // was not found.
        for (int z = 1; z <= ZONES; z++) {
            for (Map.Entry<String, LootTabel> e : LootTabellen.alle().entrySet()) {
                if (!wezensTabel(e.getKey(), z)) continue;
                for (LootTabel.Regel r : e.getValue().regels()) {
                    if (r.basisType().equals(id)) return z;
                }
            }
        }
        return 0;
    }
}
