package nl.qualero.guhs.feature.vadsrijk.kern.veilig;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;

import org.slf4j.Logger;

/**
 * The cheap list of safe spots: fixed ones around campfires and named landmarks
 * ({@link WereldPlekken}, {@link Z2WereldPlekken}), plus the optional
 * {@code vadsrijk/veilige_plekken.json} resource. The spots are indexed per
 * 32×32 block cell and loaded lazily; {@link #vergeet()} drops the index.
 */
public final class VeiligePlekken {

    /**
     * Spot kinds. Spots from the JSON are only ever GRID or PAD, and POI comes from the fixed
     * lists alone.
     */
    public static final int GRID = 0;
    public static final int PAD = 1;
    public static final int POI = 2;

    public static final int STRAAL = 64;

    /** Max candidates tested per {@link #kies} call. */
    static final int MAX_CONTROLES = 32;

    /** Eén plek: stand spot + soort ({@link #GRID}, {@link #PAD} of {@link #POI}). */
    public record Plek(BlockPos pos, int soort) {
        /** Distance to {@code van}, shortened for POI and path spots so those are preferred. */
        double score(Vec3 van) {
            double d = Math.sqrt(pos.distToCenterSqr(van.x, van.y, van.z));
            // The distance is measured to the block centre. A POI wins up to about 1.43× (1/0.7) a
            // grid spot's distance, and a path spot up to about 1.18× (1/0.85). For example, a POI
            // at 13 scores 9.1 and beats a grid spot at 10.
            return d * (soort == POI ? 0.7 : soort == PAD ? 0.85 : 1.0);
        }
    }

    private static final Logger LOG = LogUtils.getLogger();

    /** Cell size of the spatial index, in blocks. */
    private static final int CEL = 32;


    /** All spots plus the same spots grouped per cell. */
    private record Index(List<Plek> alle, Map<Long, List<Plek>> cellen) {
    }

    /**
     * Volatile, so a vergeet() on one thread is seen by lookups on another.
     */
    @Nullable
    private static volatile Index index;

    private VeiligePlekken() {
    }

    /** All spots. */
    public static List<Plek> alle(@Nullable MinecraftServer server) {
        return idx(server).alle;
    }

    /** Drops the index; it is rebuilt on next use. */
    public static void vergeet() {
        index = null;
    }

    /** Spots within {@code straal} (horizontally) of {@code v}, in no particular order. */
    public static List<Plek> rond(@Nullable MinecraftServer server, Vec3 v, int straal) {
        Index ix = idx(server);
        List<Plek> uit = new ArrayList<>();
        // floorDiv puts negative coordinates in the right cell: x = -1 is cell -1, not 0. For
        // example, v.x = 100 with straal 64 spans cells 1 (36/32) to 5 (164/32).
        int cx0 = Math.floorDiv((int) Math.floor(v.x) - straal, CEL);
        int cx1 = Math.floorDiv((int) Math.floor(v.x) + straal, CEL);
        int cz0 = Math.floorDiv((int) Math.floor(v.z) - straal, CEL);
        int cz1 = Math.floorDiv((int) Math.floor(v.z) + straal, CEL);
        // Kept as a long so squaring a large straal cannot overflow int. A negative straal makes
        // cx0 > cx1 and gives an empty list.
        long r2 = (long) straal * straal;
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                for (Plek p : ix.cellen.getOrDefault(sleutel(cx, cz), List.of())) {
                    // Horizontal distance from the block centre. y is ignored.
                    double dx = p.pos.getX() + 0.5 - v.x;
                    double dz = p.pos.getZ() + 0.5 - v.z;
                    if (dx * dx + dz * dz <= r2) {
                        uit.add(p);
                    }
                }
            }
        }
        return uit;
    }

    /**
     * The best spot from {@code kandidaten} for {@code van} that passes {@code geldig}.
     * Sorts on {@link Plek#score}, skips the spot the player stands on, and gives up
     * after {@link #MAX_CONTROLES} tested spots. {@code null} when none is found.
     */
    @Nullable
    public static BlockPos kies(List<Plek> kandidaten, Vec3 van, Predicate<Plek> geldig) {
        // The input is copied because it may be immutable, such as the index's own list, and must
        // not be reordered.
        List<Plek> l = new ArrayList<>(kandidaten);
        l.sort(Comparator.comparingDouble(p -> p.score(van)));
        int gecontroleerd = 0;
        for (Plek p : l) {
            double dx = p.pos.getX() + 0.5 - van.x;
            double dz = p.pos.getZ() + 0.5 - van.z;
            double dy = p.pos.getY() - van.y;
            // Skip the spot the player is standing on right now.
            if (dx * dx + dz * dz < 6.25 && Math.abs(dy) < 2) {
                continue;
            }
            // Only tested spots count, not skipped ones, so geldig runs at most MAX_CONTROLES
            // times. Once that limit is reached the result is null, even if a later spot would
            // pass.
            if (++gecontroleerd > MAX_CONTROLES) {
                return null;
            }
            if (geldig.test(p)) {
                return p.pos;
            }
        }
        return null;
    }

    private static Index idx(@Nullable MinecraftServer server) {
        // Read once into a local, so a vergeet() between the check and the return cannot make this
        // return null. Two threads may both build an index, and the later write wins.
        Index ix = index;
        if (ix == null) {
            ix = laad(server);
            index = ix;
        }
        return ix;
    }

    private static long sleutel(int cx, int cz) {
        // Puts cx in the high 32 bits and cz in the low 32. Java precedence makes this (cx << 32)
        // ^ (cz & 0xffffffffL), and the mask keeps a negative cz from sign-extending over cx's
        // bits.
        return (long) cx << 32 ^ cz & 0xffffffffL;
    }

    private static Index laad(@Nullable MinecraftServer server) {
        List<Plek> alle = new ArrayList<>(vasteplekken());
        int json = 0;
        // Without a server, as in the tests, only the fixed spots are indexed.
        if (server != null) {
            Optional<Resource> res = server.getResourceManager().getResource(
                Guhs.id("vadsrijk/veilige_plekken.json"));
            if (res.isPresent()) {
                try (Reader r = res.get().openAsReader()) {
                    JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                    JsonArray a = o.getAsJsonArray("plekken");
                    // "plekken" is a flat array of x, y, z, kind groups, where kind 1 means PAD
                    // and anything else means GRID. An incomplete trailing group is ignored.
                    for (int i = 0; i + 3 < a.size(); i += 4) {
                        alle.add(new Plek(new BlockPos(a.get(i).getAsInt(), a.get(i + 1).getAsInt(),
                            a.get(i + 2).getAsInt()), a.get(i + 3).getAsInt() == 1 ? PAD : GRID));
                        json++;
                    }
                } catch (Exception e) {
                    // On any read or format error, spots added before the error stay, and the rest
                    // of the file is dropped.
                    LOG.warn("Vadsrijk: veilige_plekken.json not readable: {}", e.toString());
                }
            }
        }
        Map<Long, List<Plek>> cellen = new HashMap<>();
        for (Plek p : alle) {
            cellen.computeIfAbsent(sleutel(
                Math.floorDiv(p.pos.getX(), CEL), Math.floorDiv(p.pos.getZ(), CEL)),
                k -> new ArrayList<>()).add(p);
        }
        LOG.info("Vadsrijk: {} safe spots ({} from veilige_plekken.json)", alle.size(), json);
        // alle is frozen, and cellen holds the same Plek objects grouped by cell.
        return new Index(List.copyOf(alle), cellen);
    }

    /** De vaste plekken (kampvuren, landmarks, zone 2); needs no world. */
    static List<Plek> vasteplekken() {
        // Built only from static coordinates, so the list needs no running world, as in the tests.
        List<Plek> l = new ArrayList<>();
        // Four spots two blocks from each campfire.
        for (BlockPos k : WereldPlekken.KAMPVUREN) {
            // Two blocks north, south, east and west of the campfire, at the campfire's own y.
            for (BlockPos b : new BlockPos[]{k.south(2), k.north(2), k.east(2), k.west(2)}) {
                l.add(new Plek(b, POI));
            }
        }
        // Selected named landmarks: knights, gates, return portals, squares, arrival,
        // jetty, quest board, bases and building doors.
        for (var e : WereldPlekken.ALLE.entrySet()) {
            String id = e.getKey();
            if (id.startsWith("ridder_") || id.startsWith("poorten.") ||
                id.startsWith("terugportaal_") || id.equals("plein") || id.equals("haven_plein") ||
                id.equals("aankomst") || id.equals("aankomst_trap_top") || id.equals("steiger_eind") ||
                id.equals("questbord") || id.endsWith("_voet") ||
                (id.startsWith("gebouw.") && id.endsWith(".deur"))) {
                l.add(new Plek(e.getValue(), POI));
            }
        }
        zone2(l);
        return l;
    }

    /**
     * Zone 2: spots around its campfires, plus its named places except arenas,
     * pillars, altars, cables, puzzles, beams, boards, secrets and the like, and
     * except places at y &lt;= 0.
     */
    static void zone2(List<Plek> l) {
        for (BlockPos k : Z2WereldPlekken.KAMPVUREN) {
            for (BlockPos b : new BlockPos[]{k.south(2), k.north(2), k.east(2), k.west(2)}) {
                l.add(new Plek(b, POI));
            }
        }
        for (var e : Z2WereldPlekken.ALLE.entrySet()) {
            String id = e.getKey();
            if (id.startsWith("arena_") || id.contains("_pilaar_") || id.endsWith("_altaar") ||
                id.contains("kabel") || id.startsWith("puzzel_") ||
                id.startsWith("boormeester_kop_") || id.endsWith("_straal") || id.endsWith("_bord") ||
                id.equals("galmwolf_naald") ||
                id.startsWith("geheim_") || e.getValue().getY() <= 0) {
                continue;
            }
            // Campfires, bridges and ravine stairs count as path spots, the rest as POI.
            l.add(new Plek(e.getValue(),
                id.startsWith("kampvuur_") || id.startsWith("brug_") || id.startsWith("kloof_trap_") ? PAD : POI));
        }
    }
}
