package nl.qualero.guhs.feature.vadsrijk.piep.sfeer;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.feature.vadsrijk.indeling.VastelandVorm;

/**
 * Grenzen en basis-indeling van het Piep-gebied. Plekken komen bij voorkeur uit de wereld (via
 * {@link #PLEKKEN_KLASSE}), anders uit de vaste indeling hieronder.
 */
public final class PiepGebied {
    /** Midden van het Piep-gebied. */
    public static final int MX = 4950;
    public static final int MZ = -1380;
    public static final int Y_LAAG = 40;
    public static final int Y_HOOG = 190;

    /** Optionele klasse die wereldplekken levert; wordt via reflectie opgezocht. */
    public static final String PLEKKEN_KLASSE = "nl.qualero.guhs.feature.vadsrijk.piep.wereld.PpPlekken";

    private PiepGebied() {}

    /**
     * Bounds are inclusive: y 40..190 and a square of ±340 around the centre. The shape check only
     * runs inside that square.
     */
    public static boolean in(double x, double y, double z) {
        if (y < Y_LAAG || y > Y_HOOG) return false;
        if (Math.abs(x - MX) > 340 || Math.abs(z - MZ) > 340) return false;
        // binnen het vierkant: alleen binnen de vorm van het vasteland (plus 2 blokken marge)
        double[] r = VastelandVorm.ring(x, z);
        return r[0] <= r[1] + 2.0;
    }

    // Vaste indeling, gebruikt als de wereld een plek niet levert.
    private static final Map<String, BlockPos> INDELING = Map.ofEntries(
        p("pp_muisjesplein",       4800,  66, -1432),
        p("pp_raadhuisje",         4800,  66, -1457),
        p("pp_molen",              4808,  66, -1405),
        p("pp_kaasmarkt",          4787,  66, -1426),
        p("pp_theewijkje",         4782,  68, -1530),
        p("pp_theetuin",           4714,  69, -1500),
        p("pp_wortelholletjes",    4800,  68, -1260),
        p("pp_kraamkamer",         4912,  65, -1252),
        p("pp_wensboom",           4950,  66, -1380),    // = het midden (MX, MZ)
        p("pp_blub_oever",         5046,  65, -1394),
        p("pp_zangkom",            5088,  65, -1400),
        p("pp_badhuis",            5038,  64, -1316),
        p("pp_vakantiehoekje",     5080,  66, -1258),
        p("pp_boomgaard",          5060,  67, -1530),
        p("pp_paddenstoelen",      4906,  68, -1566),
        p("pp_bloemenvelden",      4890,  68, -1190),
        p("pp_wolkenweide",        5160,  69, -1270),
        p("pp_plonsjesrots",       4920,  65, -1346),
        p("pp_bellendraaknest",    4920,  68, -1594),
        p("pp_sluierval_grotje",   4929,  74, -1647),
        p("pp_anker_sluierval",    4930,  74, -1638),
        p("pp_anker_bloesemval",   5148,  74, -1595),
        p("pp_anker_oostval",      5235,  74, -1347),
        p("pp_anker_heuvelval",    4758,  74, -1161),
        p("pp_anker_fluisterval",  4672,  74, -1473),
        p("pp_anker_molentje_1",   4932,  76, -1530),
        p("pp_anker_molentje_2",   5068,  77, -1524),
        p("pp_anker_molentje_3",   4834,  78, -1236),
        p("pp_anker_molentje_4",   5132,  77, -1334),
        p("pp_anker_molen",        4808,  82, -1405),
        p("pp_anker_regenboog",    4931,  74, -1630),
        p("pp_anker_vis_1",        5012,  62, -1350),
        p("pp_anker_vis_5",        4980,  62, -1438),
        p("pp_anker_vis_6",        4898,  62, -1400)
    );
    /** De beekjes als reeksen (x, z)-punten. */
    public static final List<int[][]> BEEKJES = List.of(
        // bij de sluierval
        new int[][]{{4929,-1650},{4920,-1630},{4938,-1602},{4922,-1570},{4942,-1540},{4928,-1508},{4946,-1478},{4944,-1450}},
        // bij de bloesemval
        new int[][]{{5146,-1593},{5126,-1576},{5100,-1566},{5078,-1530},{5046,-1512},{5020,-1480},{4994,-1442}},
        // bij de oostval
        new int[][]{{5231,-1347},{5202,-1338},{5174,-1354},{5146,-1340},{5114,-1350},{5080,-1344},{5056,-1364},{5014,-1368}},
        // bij de heuvelval
        new int[][]{{4760,-1163},{4774,-1190},{4800,-1204},{4820,-1240},{4846,-1254},{4864,-1284},{4888,-1316}},
        // bij de fluisterval
        new int[][]{{4676,-1472},{4688,-1472},{4706,-1454},{4724,-1442},{4736,-1414}},
        new int[][]{{4890,-1410},{4880,-1414},{4810,-1392},{4745,-1412},{4700,-1406},{4660,-1406}}
    );

    /** De opgezochte plek-methode, of null als de klasse ontbreekt. */
    private static volatile java.lang.reflect.Method methode;
    private static volatile boolean gezocht;

    /** De plek uit de wereld, anders uit de vaste indeling. */
    @Nullable
    public static BlockPos plek(String id) {
        BlockPos w = wereldPlek(id);
        // A world spot wins over the fixed layout. An id known to neither gives null.
        return w != null ? w : INDELING.get(id);
    }

    /** De plek uit {@link #PLEKKEN_KLASSE}, of null als die ontbreekt of niets levert. */
    @Nullable
    public static BlockPos wereldPlek(String id) {
        if (!gezocht) {
            try {
                // Must be a public static plek(String), because it is invoked without an instance.
                methode = Class.forName(PLEKKEN_KLASSE).getMethod("plek", String.class);
            } catch (ReflectiveOperationException | LinkageError e) { methode = null; }
            // Written after methode, and both are volatile, so a thread that sees gezocht true
            // also sees methode. Two threads may both look it up, with the same result. A failed
            // lookup is not retried, so from then on every call returns null.
            gezocht = true;
        }
        // Read once, so the null check and the call use the same value.
        var m = methode;
        if (m == null) return null;
        // A result that is not a BlockPos, including null, or a failing call counts as no world
        // spot, and plek then falls back to the fixed layout.
        try { return m.invoke(null, id) instanceof BlockPos b ? b : null; }
        catch (ReflectiveOperationException | LinkageError e) { return null; }
    }

    private static java.util.Map.Entry<String, BlockPos> p(String id, int x, int y, int z) {
        return java.util.Map.entry(id, new BlockPos(x, y, z));
    }
}
