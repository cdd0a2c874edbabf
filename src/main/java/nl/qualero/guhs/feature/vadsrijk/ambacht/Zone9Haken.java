/*
 * Declares the zone 9 gathering, ore, fishing and hive spots, each tied to a named POI, and
 * registers them once with AmbachtPlekken. registreer creates each group, sets its level and
 * installs a placement rule in PlekWereld.REGELS. That rule resolves the POI through plek, then
 * checks height, area and floor with mag and vloer. verborgen lets callers keep zone 9 out of view
 * until the zone gate reaches it.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9Blokken;
import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;

/**
 * ZONE 9 - haken voor de ambachtsplekken, korven en recepten van zone 9,
 * elk bij een vaste POI.
 */
public final class Zone9Haken {
    public static final int ZONE = 9;
    public static final int MARGE = 2;
    /**
     * Largest vertical offset, in blocks, that a placement rule accepts between a candidate and
     * its POI.
     */
    static final int HOOGTE = 14;
    /**
     * tier, aantal and straal go unchanged into AmbachtPlekken.groep, while level is applied
     * separately through zetLevel.
     */
    public record Plek(String id, NodeSoort soort, String poi, int tier, int aantal, int straal, int level) {}
    /** Eigen POI's die niet in de wereldplekken van zone 9 staan. */
    private static final Map<String, BlockPos> EIGEN = Map.of(
            "z9_amb_kruin", new BlockPos(5838, 94, -1290),
            "z9_amb_haag", new BlockPos(5752, 96, -1072),
            "z9_amb_bijenbomen", new BlockPos(5806, 104, -1190));
    /** De pluk-, erts- en visplekken van zone 9. */
    public static final List<Plek> PLEKKEN = List.of(
            new Plek("z9_pluk_kruin", NodeSoort.KRUID, "z9_amb_kruin", 6, 8, 34, 60),
            new Plek("z9_pluk_vouw", NodeSoort.KRUID, "z9_brug_1", 7, 6, 36, 64),
            new Plek("z9_pluk_inkt", NodeSoort.KRUID, "z9_inktpot", 7, 7, 38, 70),
            new Plek("z9_pluk_haag", NodeSoort.KRUID, "z9_amb_haag", 7, 6, 26, 76),
            new Plek("z9_goud_noordwest", NodeSoort.ERTS, "z9_bladgoud_1", 7, 3, 10, 80),
            new Plek("z9_goud_zuidwest", NodeSoort.ERTS, "z9_bladgoud_2", 7, 3, 10, 80),
            new Plek("z9_goud_zuidoost", NodeSoort.ERTS, "z9_bladgoud_3", 7, 3, 10, 80),
            new Plek("z9_vis_brug", NodeSoort.VIS, "z9_vis_brug3", 6, 5, 24, 60),
            new Plek("z9_vis_lelijk", NodeSoort.VIS, "z9_anker_09_kanaal", 7, 5, 20, 68),
            new Plek("z9_vis_beek", NodeSoort.VIS, "z9_vis_beek", 7, 5, 28, 72),
            new Plek("z9_vis_inkt", NodeSoort.VIS, "z9_vis_inkt", 7, 5, 30, 76));
    /** De korven: korf -> {poi, honing, level}. */
    public static final Map<String, String[]> KORVEN = Map.of(
            "z9_korf_bijenbomen", new String[]{"z9_amb_bijenbomen", "molenhoning", "64"},
            "z9_korf_kaft", new String[]{"z9_korf_kaft", "dakhoning", "74"});
    /** Recepten van zone 9. */
    public static final List<String> RECEPTEN = List.of("honderdjaarpannenkoek", "neuzensoep", "zesuurthee");
    private Zone9Haken() {}
    /** Een eigen POI op zijn vaste plek, anders uit de wereldplekken. */
    @Nullable
    public static BlockPos plek(String id) {
        // EIGEN wins over the world spots, so an id present in both resolves to the fixed position
        // here; the result is null only when neither source knows the id.
        BlockPos b = EIGEN.get(id);
        return b != null ? b : Z9WereldPlekken.plek(id);
    }
    /** Alleen buiten sprookjes (met marge) en in een gebied dat geen stad is. */
    public static boolean mag(double x, double z) {
        // Any sprookje within MARGE blocks rules the point out before the area lookup runs.
        if (Z9WereldPlekken.sprookje(x, z, MARGE) != null) {
            return false;
        }
        // A point outside every gebied also fails, because a null gebied returns false.
        Z9WereldPlekken.Gebied g = Z9WereldPlekken.gebied(x, z);
        return g != null && !g.stad();
    }
    /** Vis en duik overal, erts op goud, de rest op papiergras, gras of mos. */
    static boolean vloer(NodeSoort s, net.minecraft.world.level.block.state.BlockState onder) {
        // Any kind other than VIS, DUIK and ERTS, KRUID and KORF included, needs papiergras, grass
        // or moss directly beneath.
        return switch (s) {
            case VIS, DUIK -> true;
            case ERTS -> onder.is(net.minecraft.world.level.block.Blocks.GOLD_BLOCK);
            default -> onder.is(Z9Blokken.PAPIERGRAS.get())
                    || onder.is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)
                    || onder.is(net.minecraft.world.level.block.Blocks.MOSS_BLOCK);
        };
    }
    private static void regel(String id, NodeSoort soort, String poi) {
        // The rule gets the level, the candidate position and its offset from the POI. The POI is
        // resolved again on every call, so an unknown POI makes every candidate fail.
        PlekWereld.REGELS.put(id, (l, p, naast) -> {
            BlockPos a = plek(poi);
            // Area is tested at the block centre of POI plus offset. For example, POI (5838, 94,
            // -1290) with offset (3, -2, 5) tests mag(5841.5, -1284.5). The floor is the block
            // below the candidate.
            return a != null && Math.abs(naast.getY()) <= HOOGTE
                    && mag(a.getX() + naast.getX() + 0.5, a.getZ() + naast.getZ() + 0.5)
                    && vloer(soort, l.getBlockState(p.below()));
        });
    }
    /** Zone 9 blijft verborgen tot de zonepoort zone 9 geopend heeft. */
    static boolean verborgen(int zone) {
        // Only zone 9 can be hidden here, and it shows once ZonePoort.open() reaches 9 or more.
        return zone == ZONE && ZonePoort.open() < ZONE;
    }
    private static boolean klaar;
    /**
     * Synchronized together with the klaar flag, so repeated or concurrent calls register the
     * groups and rules only once.
     */
    static synchronized void registreer() {
        if (klaar) {
            return;
        }
        klaar = true;
        for (Plek p : PLEKKEN) {
            AmbachtPlekken.groep(p.id(), ZONE, p.poi(), p.soort(), p.tier(), p.aantal(),
                    p.straal(), p.soort().zoek, 60, 120);
            AmbachtPlekken.zetLevel(p.id(), p.level());
            regel(p.id(), p.soort(), p.poi());
        }
        // Sorting by key gives a fixed registration order, since Map.of defines no iteration
        // order.
        KORVEN.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
            AmbachtPlekken.korfGroep(e.getKey(), ZONE, e.getValue()[0], 7, e.getValue()[1], 4,
                    e.getKey().equals("z9_korf_kaft") ? 30 : 24);
            // The level is stored as text and parsed here, so a non-numeric entry throws
            // NumberFormatException during registration.
            AmbachtPlekken.zetLevel(e.getKey(), Integer.parseInt(e.getValue()[2]));
            regel(e.getKey(), NodeSoort.KORF, e.getValue()[0]);
        });
    }
}
