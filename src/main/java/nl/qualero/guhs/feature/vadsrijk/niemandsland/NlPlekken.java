/*
 * Holds every Niemandsland coordinate and sorts it into lookup maps by kind. The ALLE map keys
 * each position as "kind:id", or "vondst:quest:n" for the finds of a quest. A static block splits
 * ALLE into the NPC, POI, KNUFFEL and VONDST maps. KAMPVUREN, GRENSPALEN and PLEKJES are filled
 * directly in their own static blocks. Java runs field initialisers and static blocks in the order
 * they appear, so the target maps and KAMPVUUR already exist when the blocks that fill them run.
 * tussen67 tests whether a point lies in the strip between zones 6 and 7.
 */
package nl.qualero.guhs.feature.vadsrijk.niemandsland;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;

/**
 * ALLE plekken van het Niemandsland hier op ÉÉN plek. De sleutels in [ALLE] zijn
 * "soort:id" (of "vondst:quest:n") en worden bij het laden per soort uitgesplitst.
 */
public final class NlPlekken {

    private NlPlekken() {}

    /**
     * Map.ofEntries throws at class load if two keys are equal, and its iteration order is
     * unspecified, which is why the splitting block sorts the keys first.
     */
    static final Map<String, BlockPos> ALLE = Map.ofEntries(
        // Saffraanrust
        Map.entry("npc:nl_karavaanguh",    new BlockPos(3693,  65, -1231)),
        Map.entry("npc:nl_karavaanwacht",  new BlockPos(3700,  65, -1236)),
        Map.entry("poi:z7_nl_karavaanrust",new BlockPos(3698,  65, -1236)),

        // de Brug
        Map.entry("npc:nl_brugwachter",    new BlockPos(3890,  66, -1361)),
        Map.entry("poi:z7_nl_kist",        new BlockPos(3872,  65, -1365)),

        // de visser − de dobber
        Map.entry("npc:nl_visser",         new BlockPos(4008,  65, -1434)),
        Map.entry("poi:z7_nl_steiger",     new BlockPos(4008,  65, -1440)),
        Map.entry("vondst:z7_nl_dobber:1", new BlockPos(4019,  64, -1435)),

        // de weide − de picknick
        Map.entry("npc:nl_slaper",         new BlockPos(3759,  66, -1504)),
        Map.entry("poi:z7_nl_weide",       new BlockPos(3760,  66, -1505)),
        Map.entry("vondst:z7_nl_bloemen:1",new BlockPos(3770,  66, -1498)),
        Map.entry("vondst:z7_nl_bloemen:2",new BlockPos(3750,  66, -1512)),
        Map.entry("vondst:z7_nl_bloemen:3",new BlockPos(3766,  66, -1516)),

        // het kampvuur bij de uitkijktoren
        Map.entry("npc:nl_kampvuurguh",    new BlockPos(4146,  67, -1304)),
        Map.entry("poi:z7_nl_uitkijktoren",new BlockPos(4150,  81, -1300)),
        Map.entry("knuffel:knuffel_kar",   new BlockPos(4297,  69, -1426)),

        // reizigers
        Map.entry("npc:nl_reiziger_1",     new BlockPos(3852,  65, -1245)),
        Map.entry("npc:nl_reiziger_2",     new BlockPos(3885,  66, -1470)),
        Map.entry("npc:nl_reiziger_3",     new BlockPos(3860,  66, -1580)),
        Map.entry("npc:nl_reiziger_4",     new BlockPos(4292,  69, -1424)),
        Map.entry("npc:nl_reiziger_5",     new BlockPos(4155,  67, -1295)),

        // de veren van de Pluimstal
        Map.entry("npc:nl_pluimmeester",   new BlockPos(3649,  66, -1305)),
        Map.entry("poi:z7_nl_pluimguhstal",new BlockPos(3651,  66, -1300)),
        Map.entry("vondst:z7_nl_veren:1",  new BlockPos(3655,  66, -1296)),
        Map.entry("vondst:z7_nl_veren:2",  new BlockPos(3657,  66, -1306)),
        Map.entry("vondst:z7_nl_veren:3",  new BlockPos(3650,  66, -1310)),
        // de oude trainingsbaan bij de Pluimstal
        Map.entry("poi:z7_nl_baan_1",      new BlockPos(3622,  66, -1313)),
        Map.entry("poi:z7_nl_baan_2",      new BlockPos(3598,  66, -1300)),
        Map.entry("poi:z7_nl_baan_3",      new BlockPos(3622,  66, -1287)),
        Map.entry("poi:z7_nl_baan_4",      new BlockPos(3646,  66, -1300)),

        // reizigers bij de verre kampvuren
        Map.entry("npc:nl_reiziger_6",     new BlockPos(4731,  78, -2020)),
        Map.entry("npc:nl_reiziger_7",     new BlockPos(4568,  69, -622))
    );

    /** Per soort, uitgesplitst uit [ALLE]. */
    public static final Map<String, BlockPos> NPC = new LinkedHashMap<>();
    public static final Map<String, BlockPos> POI = new LinkedHashMap<>();
    public static final Map<String, BlockPos> KNUFFEL = new LinkedHashMap<>();
    /**
     * The outer key is the quest part of a find key, and the inner key drops the "z7_nl_" prefix,
     * so "vondst:z7_nl_veren:2" ends up at VONDST["z7_nl_veren"]["veren_2"].
     */
    public static final Map<String, Map<String, BlockPos>> VONDST = new LinkedHashMap<>();

    /** Welke quest welke vondsten vergt. */
    public static final Map<String, String> VONDST_QUEST = Map.of(
        "z7_nl_dobber",  "z7_nl_dobber",
        "z7_nl_bloemen", "z7_nl_picknick",
        "z7_nl_veren",   "z7_nl_pluim1"
    );

    // Uitkijkpunten van de zone.
    public static final List<String> UITKIJK_IDS = List.of("z7_nl_uitkijktoren");
    /**
     * Same coordinates as the "poi:z7_nl_karavaanrust" entry in ALLE, but written as a separate
     * literal, so moving one does not move the other.
     */
    public static final BlockPos KAMPVUUR = new BlockPos(3698, 65, -1236);

    /** Kampvuren − Saffraanrust is er een van. */
    public static final Map<String, BlockPos> KAMPVUREN = new LinkedHashMap<>();
    static {
        // Insertion order is kept and is the order in which the book lists the campfires, with
        // Saffraanrust first.
        KAMPVUREN.put("nl_karavaanrust",        KAMPVUUR);
        // nl_reiziger_7 stands two blocks east of this fire at 4568, 69, -622, just as
        // nl_reiziger_6 stands two blocks east of the oostweg fire.
        KAMPVUREN.put("nl_kampvuur_saffraanweg", new BlockPos(4566, 69, -622));
        KAMPVUREN.put("nl_kampvuur_lange_vinger", new BlockPos(5568, 68, -816));
        KAMPVUREN.put("nl_kampvuur_oostweg", new BlockPos(4729, 78, -2020));
        KAMPVUREN.put("nl_kampvuur_noordweg", new BlockPos(4572, 70, -2706));
        KAMPVUREN.put("nl_kampvuur_keizerweg", new BlockPos(5980, 92, -2484));
        KAMPVUREN.put("nl_kampvuur_grauwe_weg", new BlockPos(5538, 85, -3190));
        KAMPVUREN.put("nl_kampvuur_kleinweg", new BlockPos(5788, 77, -1786));
    }
    /** De grenspalen aan de wegen. */
    public static final Map<String, BlockPos> GRENSPALEN = new LinkedHashMap<>();
    static {
        GRENSPALEN.put("nl_grenspaal_saffraanweg", new BlockPos(4415, 73, -683));
        GRENSPALEN.put("nl_grenspaal_oostweg", new BlockPos(4916, 74, -2152));
        GRENSPALEN.put("nl_grenspaal_kleinweg", new BlockPos(5859, 74, -1665));
        GRENSPALEN.put("nl_grenspaal_keizerweg", new BlockPos(6058, 95, -2623));
        GRENSPALEN.put("nl_grenspaal_noordweg", new BlockPos(4696, 71, -2892));
    }
    /** Benoemde plekjes. */
    public static final Map<String, BlockPos> PLEKJES = new LinkedHashMap<>();
    static {
        // Several plekjes repeat coordinates from ALLE as separate literals. This one matches npc
        // nl_karavaanguh, and the Pluimstal, Brug, visser and weide entries match their NPC or
        // POI.
        PLEKJES.put("nl_karavaanrust",   new BlockPos(3693,  65, -1231));
        PLEKJES.put("nl_pluimguhstal",   new BlockPos(3651,  66, -1300));
        PLEKJES.put("nl_brugwachter",    new BlockPos(3890,  66, -1361));    // "De Brug."
        PLEKJES.put("nl_wegwijzer_kruispunt", new BlockPos(3862,  65, -1314));
        PLEKJES.put("nl_wegwijzer_saffraan", new BlockPos(4322,  73, -725));
        PLEKJES.put("nl_uitzichtbank",   new BlockPos(3819,  65, -1400));
        PLEKJES.put("nl_vissersplek",    new BlockPos(4008,  65, -1434));
        PLEKJES.put("nl_bloemenweide",   new BlockPos(3760,  66, -1505));
        // Three blocks west and two south of the knuffel_kar position.
        PLEKJES.put("nl_omgevallen_kar", new BlockPos(4294,  69, -1428));    // bij de knuffel
        PLEKJES.put("nl_picknickplek",   new BlockPos(4597,  71, -1920));
    }

    /** Bereik (straal en hoogte) rond POI's en vondsten. */
    public static final int POI_STRAAL = 5;
    public static final int POI_HOOGTE = 8;
    public static final int VIND_STRAAL = 4;
    public static final int VIND_HOOGTE = 5;

    static {
        // sorteren zodat de elementen per id netjes binnenlopen
        List<String> k = new ArrayList<>(ALLE.keySet());
        // A lexical sort makes the insertion order into the LinkedHashMaps deterministic, so a
        // quest's finds arrive as 1, 2, 3.
        Collections.sort(k);
        for (String s : k) {
            // d[0] is the kind and d[1] the id, and d[2] exists only for vondst keys, so a vondst
            // key without a third part would fail here.
            String[] d = s.split(":");
            BlockPos b = ALLE.get(s);
            switch (d[0]) {
                case "npc" -> NPC.put(d[1], b);
                case "poi" -> POI.put(d[1], b);
                case "knuffel" -> KNUFFEL.put(d[1], b);
                case "vondst" -> VONDST.computeIfAbsent(d[1], x -> new LinkedHashMap<>())
                    .put(d[1].substring("z7_nl_".length()) + "_" + d[2], b);
                // Keys of any other kind are dropped without an error.
                default -> { }
            }
        }
    }

    /** Een POI bij id, of null. */
    @Nullable
    public static BlockPos poi(String id) {
        // Returns null for an id that had no "poi:" key in ALLE.
        return POI.get(id);
    }

    /** Valt dit punt in het tussenland tussen zone 6 en 7, buiten elke zone. */
    public static boolean tussen67(double x, double y, double z) {
        // The box runs from x 3480 up to but not including 4480, and from z -1640 up to but not
        // including -1040, and y only reaches zoneVan. Saffraanrust at 3698, -1236 falls inside
        // the box, so the result there depends only on whether a zone claims that point.
        return x >= 3480 && x < 4480 && z >= -1640 && z < -1040
            && VadsrijkZones.zoneVan(x, y, z) == null;
    }
}
