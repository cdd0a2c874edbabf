package nl.qualero.guhs.feature.weer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ToIntBiFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

import nl.qualero.guhs.network.ModNetworking;

/**
 * De weerzones per dimensie. De server houdt ze bij (ZONES) en stuurt de set
 * naar de spelers zodra die verandert; Client bewaart een kopie daarvan.
 * Buiten een zone is het weer Normaal.
 */
public final class WeerZones {
    /** De straal per antenneniveau 0–3. */
    public static final int[] STRALEN = {10, 20, 35, 60};
    /** De standaardstraal. */
    public static final int STRAAL = 60;
    /** De zachte rand bij de standaardstraal. */
    public static final int RAND = 8;
    /** Aantal ticks dat een vastgehouden antennezone blijft bestaan. */
    public static final int VERVAL = 40;

    /** De rand schaalt mee met de straal, maar is minstens 2 blokken. */
    public static int rand(int straal) {
        // The edge scales as RAND/STRAAL of the radius, rounded, with a floor of 2. For example,
        // 10 gives 1.33, rounded to 1 and raised to 2; 20 gives 3; 35 gives 5; 60 gives 8.
        return Math.max(2, Math.round(straal * RAND / (float) STRAAL));
    }

    /** De straal voor een niveau 0–3; andere niveaus worden geklemd. */
    public static int straal(int niveau) {
        // Out-of-range levels are clamped, so -1 gives 10 and 7 gives 60.
        return STRALEN[Math.max(0, Math.min(STRALEN.length - 1, niveau))];
    }

    /**
     * Het hoogste antenneniveau: het ingebouwde niveau of dat van een antenne
     * boven of naast de plek.
     */
    public static int antenneNiveau(@Nullable Level level, BlockPos pos, int ingebouwd) {
        int niveau = ingebouwd;
        if (level != null) {
            // Only the block above and the four horizontal neighbours count; the block below is
            // never checked.
            niveau = Math.max(niveau, WeerFeature.antenneNiveau(level.getBlockState(pos.above())));
            for (Direction d : Direction.Plane.HORIZONTAL) {
                niveau = Math.max(niveau, WeerFeature.antenneNiveau(level.getBlockState(pos.relative(d))));
            }
        }
        return niveau;
    }

    /** De straal voor een plek: uit het antenneniveau, op de server minstens STRAAL_VOOR. */
    public static int straalVan(@Nullable Level level, BlockPos pos, int ingebouwd) {
        int straal = straal(antenneNiveau(level, pos, ingebouwd));
        if (level instanceof ServerLevel sl) {
            // STRAAL_VOOR can only raise the radius. The client never consults it.
            straal = Math.max(straal, STRAAL_VOOR.applyAsInt(sl, pos));
        }
        return straal;
    }

    /** Extra straalbron voor de server; standaard 0. */
    public static ToIntBiFunction<ServerLevel, BlockPos> STRAAL_VOOR = (l, p) -> 0;

    /** Een weerzone rond een middelpunt, geldig tot een speltijd. */
    public record Zone(BlockPos midden, Weertje weertje, long tot, int straal) {
        public Zone(BlockPos midden, Weertje weertje, long tot) {
            this(midden, weertje, tot, STRAAL);
        }

        public boolean binnen(double x, double z) {
            double dx = x - (midden.getX() + 0.5);
            double dz = z - (midden.getZ() + 0.5);
            // This is a squared comparison against the block centre, so no square root is needed.
            // A point exactly on the radius counts as inside.
            return dx * dx + dz * dz <= (double) straal * straal;
        }

        /** Het gewicht 0..1: 1 binnenin, aflopend naar 0 over de rand. */
        public float gewicht(double x, double z) {
            double dx = x - (midden.getX() + 0.5);
            double dz = z - (midden.getZ() + 0.5);
            double d = Math.sqrt(dx*dx + dz*dz);
            if (d >= straal) return 0f;
            // For example, with radius 60 and edge 8, the weight is 1 up to distance 52, 0.5 at 56
            // and 0 from 60 on.
            return (float) Math.min(1.0, (straal - d) / rand(straal));
        }
    }

    /** Actieve zones per dimensie. */
    private static final Map<ResourceKey<Level>, Map<BlockPos, Zone>> ZONES = new HashMap<>();

    /** De vingerafdruk van de laatst verstuurde zoneset. Er wordt enkel bij verandering gestuurd. */
    private static final Map<ResourceKey<Level>, String> VERSTUURD = new HashMap<>();

    private WeerZones() {
    }

    /** Houdt een antennezone VERVAL ticks vast. */
    public static synchronized void houdVast(ServerLevel level, BlockPos antenne,
                                             Weertje weertje, int straal) {
        // The key is the antenna position, so holding again replaces the zone and moves its expiry
        // forward. A test zone at the same position is overwritten.
        ZONES.computeIfAbsent(level.dimension(), k -> new HashMap<>())
                .put(antenne.immutable(),
                        new Zone(antenne.immutable(), weertje, level.getGameTime() + VERVAL, straal));
    }

    /** @see #testZone(ServerLevel, BlockPos, Weertje, int) — met default STRAAL. */
    public static synchronized void testZone(ServerLevel level, BlockPos midden, Weertje weertje) {
        testZone(level, midden, weertje, STRAAL);
    }

    /** Zet een testzone die niet verloopt. */
    public static synchronized void testZone(ServerLevel level, BlockPos midden,
                                             Weertje weertje, int straal) {
        ZONES.computeIfAbsent(level.dimension(), k -> new HashMap<>())
                .put(midden.immutable(),
                        new Zone(midden.immutable(), weertje, Long.MAX_VALUE, straal));
    }

    /** Verwijdert de zone van een antenne direct. */
    public static synchronized void laatLos(ServerLevel level, BlockPos antenne) {
        Map<BlockPos, Zone> m = ZONES.get(level.dimension());
        if (m != null) {
            m.remove(antenne);
        }
    }

    /** Wist alle testzones in de dimensie — geeft het aantal terug. */
    public static synchronized int wisTest(ServerLevel level) {
        Map<BlockPos, Zone> m = ZONES.get(level.dimension());
        if (m == null) {
            return 0;
        }
        int voor = m.size();
        // Only zones with tot equal to Long.MAX_VALUE are removed; held antenna zones stay.
        m.values().removeIf(z -> z.tot() == Long.MAX_VALUE);
        return voor - m.size();
    }

    /** Een kopie van alle actieve zones in de dimensie. */
    public static synchronized List<Zone> zones(ServerLevel level) {
        Map<BlockPos, Zone> m = ZONES.get(level.dimension());
        return m == null ? List.of() : new ArrayList<>(m.values());
    }

    /** Ruimt verlopen zones op en verstuurt de set bij verandering. */
    static synchronized void tick(ServerLevel level) {
        Map<BlockPos, Zone> m = ZONES.get(level.dimension());
        long nu = level.getGameTime();
        if (m != null) {
            // A zone expires only once the game time is past tot, so it still exists during tick
            // tot itself.
            m.values().removeIf(z -> z.tot() < nu);
        }
        // The fingerprint leaves out tot, so extending a held zone does not trigger a resend.
        String vinger = vingerafdruk(m);
        // A missing entry counts as "". An empty or absent set in a dimension that has never been
        // sent is therefore not sent either.
        if (vinger.equals(VERSTUURD.getOrDefault(level.dimension(), ""))) {
            return;
        }
        VERSTUURD.put(level.dimension(), vinger);
        WeerPayloads.Zones p = payload(level);
        for (ServerPlayer sp : level.players()) {
            ModNetworking.sendTo(sp, p);
        }
    }

    /** Stuurt de actuele zoneset naar één speler. */
    static void stuur(ServerPlayer player) {
        ModNetworking.sendTo(player, payload(player.level()));
    }

    private static String vingerafdruk(@Nullable Map<BlockPos, Zone> m) {
        if (m == null || m.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Sorting by position makes the fingerprint independent of HashMap iteration order.
        m.values().stream().sorted((a, b) -> Long.compare(a.midden().asLong(), b.midden().asLong()))
                .forEach(z -> sb.append(z.midden().asLong()).append(':')
                        .append(z.weertje().ordinal()).append(':').append(z.straal()).append(';'));
        return sb.toString();
    }

    private static synchronized WeerPayloads.Zones payload(ServerLevel level) {
        List<Long> plekken = new ArrayList<>();
        List<Integer> weertjes = new ArrayList<>();
        List<Integer> stralen = new ArrayList<>();
        for (Zone z : zones(level)) {
            plekken.add(z.midden().asLong());
            weertjes.add(z.weertje().ordinal());
            stralen.add(z.straal());
        }
        // The three lists are parallel by index. Client.zet reads them the same way.
        return new WeerPayloads.Zones(plekken, weertjes, stralen);
    }

    /** Wist alle zones en vingerafdrukken. */
    public static synchronized void wisAlles() {
        ZONES.clear();
        VERSTUURD.clear();
    }

    /** De zone op een XZ-plek; bij overlap die met het dichtstbijzijnde middelpunt. */
    @Nullable
    public static Zone zoneOp(Level level, double x, double z) {
        // On the client this is the received list. Those zones carry Long.MAX_VALUE and only
        // change when the server sends a new set.
        List<Zone> lijst = level.isClientSide() ? Client.zones() : zonesVan(level);
        Zone beste = null;
        double besteD = Double.MAX_VALUE;
        for (Zone zone : lijst) {
            if (zone.binnen(x, z)) {
                double dx = x - zone.midden().getX();
                double dz = z - zone.midden().getZ();
                double d = dx * dx + dz * dz;
                // Strict comparison means that on an equal distance the zone found first stays.
                if (d < besteD) {
                    besteD = d;
                    beste = zone;
                }
            }
        }
        return beste;
    }

    private static synchronized List<Zone> zonesVan(Level level) {
        Map<BlockPos, Zone> m = ZONES.get(level.dimension());
        return m == null ? List.of() : new ArrayList<>(m.values());
    }

    /** Het weer op een plek — Normaal als je niet in een zone staat. */
    public static Weertje weerOp(Level level, BlockPos pos) {
        Zone z = zoneOp(level, pos.getX() + 0.5, pos.getZ() + 0.5);
        return z == null ? Weertje.NORMAAL : z.weertje();
    }

    /**
     * Of het op een plek regent. Buiten een zone geldt het gewone wereldweer;
     * in een zone regent het als het weertje regent en de plek onder open
     * hemel ligt.
     */
    public static boolean regentOp(Level level, BlockPos pos) {
        Weertje w = weerOp(level, pos);
        if (w == Weertje.NORMAAL) {
            return level.isRainingAt(pos);
        }
        // Inside a zone, rain also needs open sky and no motion-blocking block above the position,
        // regardless of the world weather.
        return w.regent && level.canSeeSky(pos)
                && level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, pos).getY() <= pos.getY();
    }

    /** De client-kant: de zones zoals de server ze heeft gestuurd. */
    public static final class Client {
        static final List<Zone> ZONES = new CopyOnWriteArrayList<>();

        /** Vervangt de set door de ontvangen zones; ontbrekende stralen worden STRAAL. */
        public static void zet(List<Long> plekken, List<Integer> weertjes, List<Integer> stralen) {
            // The set is built separately so that a failure while reading entries leaves the
            // previous set in place.
            List<Zone> nieuw = new ArrayList<>();
            // Entries beyond the shorter of plekken and weertjes are ignored.
            for (int i = 0; i < plekken.size() && i < weertjes.size(); i++) {
                int straal = i < stralen.size() ? stralen.get(i) : STRAAL;
                nieuw.add(new Zone(BlockPos.of(plekken.get(i)), Weertje.byIndex(weertjes.get(i)),
                        Long.MAX_VALUE, straal));
            }
            ZONES.clear();
            ZONES.addAll(nieuw);
        }

        public static List<Zone> zones() {
            return ZONES;
        }

        public static void wis() {
            ZONES.clear();
        }

        private Client() {
        }
    }
}
