/*
 * Finds and caches the reachable open space around cave spawners by flood filling collision-free
 * blocks inside the spawner cylinder, widened by RAND sideways and RAND_Y vertically. van keys the
 * cache on spawner geometry and serves a Ruimte until its expiry tick. It remembers caves that are
 * too small in GEEN for GELDIG ticks and sets the shared ongeladen flag when a chunk was unloaded.
 * magStaan and verdwaald then test positions against the filled cells, and ONDERDAK lists spawner
 * id prefixes whose spawns must stay under cover.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.mob;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

public final class GrotRuimte {

    public static final int RAND = 10;
    public static final int RAND_Y = 8;
    /**
     * Game ticks a result or rejection stays valid; at 20 ticks per second that is five minutes.
     */
    public static final long GELDIG = 6000L;
    /**
     * Stops the fill early in huge spaces, so staan then counts only the visited part.
     */
    public static final int MAX_CELLEN = 60_000;
    /**
     * Iteration in onderdak works on a snapshot, even if prefixes change concurrently.
     */
    public static final Set<String> ONDERDAK = new CopyOnWriteArraySet<>();

    /**
     * cellen holds BlockPos.asLong keys of free blocks, staan counts standable cells, and tot is
     * the expiry game time.
     */
    public record Ruimte(LongOpenHashSet cellen, int staan, long tot) {
        public boolean bevat(BlockPos b) { return cellen.contains(b.asLong()); }
    }

    private static final Map<String, Ruimte> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Long> GEEN = new ConcurrentHashMap<>();
    /**
     * Only meaningful right after van returns null: true means a chunk was unloaded rather than
     * the cave being absent or too small.
     */
    public static boolean ongeladen = false;

    private GrotRuimte() {}

    public static boolean onderdak(String spawnerId) {
        for (String p : ONDERDAK) if (spawnerId.startsWith(p)) return true;
        return false;
    }

    public static void vergeet() { CACHE.clear(); GEEN.clear(); }

    @Nullable
    public static Ruimte van(ServerLevel sl, Spawners.Spawner s) {
        // Reset first so a true from an earlier call does not carry over.
        ongeladen = false;
        if (!s.grot()) return null;
        long nu = sl.getGameTime();
        // The key covers every geometry field plus max, so a changed spawner gets its own entry.
        String k = s.centrum().asLong() + "/" + s.straal() + "/" + s.minY() + "/" + s.maxY() + "/" + s.max();
        Ruimte r = CACHE.get(k);
        if (r != null && nu < r.tot()) return r;
        Long geen = GEEN.get(k);
        if (geen != null && nu < geen) return null;
        Ruimte n = bereken(sl, s.centrum(), s.straal() + RAND, s.minY() - RAND_Y, s.maxY() + RAND_Y, nu);
        // Nothing is cached here, so the next call retries once the chunk is loaded.
        if (n == null) { ongeladen = true; return null; }
        // Te weinig staanplekken: tijdelijk onthouden dat deze grot onbruikbaar is
        if (n.staan() < Math.max(3, s.max())) {
            GEEN.put(k, nu + GELDIG);
            // Drops any expired space kept for the same key.
            CACHE.remove(k);
            return null;
        }
        CACHE.put(k, n);
        return n;
    }

    public static boolean magStaan(ServerLevel sl, Spawners.Spawner s, @Nullable Ruimte r, BlockPos plek) {
        if (r != null && !r.bevat(plek)) return false;
        // A null space (not a cave spawner) allows any spot; for ONDERDAK spawners a spot at or
        // above the heightmap counts as open sky and is refused.
        return r == null || !onderdak(s.id()) || !openHemel(sl, plek);
    }

    public static boolean openHemel(ServerLevel sl, BlockPos plek) {
        // The heightmap ignores leaves, so a spot under only leaves still counts as open sky.
        return plek.getY() >= sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, plek.getX(), plek.getZ());
    }

    public static boolean verdwaald(Spawners.Spawner s, Ruimte r, BlockPos b) {
        // Long arithmetic keeps the squared distance from overflowing int.
        long dx = b.getX() - s.centrum().getX(), dz = b.getZ() - s.centrum().getZ();
        // With straal 20 the check radius is 28, two below the fill radius of 30, and the vertical
        // margin is 6 against RAND_Y 8. Mobs outside this zone return false; inside it, a mob is
        // lost only when neither its block nor the one above lies in the space.
        int rr = s.straal() + RAND - 2;
        if (dx * dx + dz * dz > (long) rr * rr
                || b.getY() < s.minY() - 6 || b.getY() > s.maxY() + 6) return false;
        return !r.bevat(b) && !r.bevat(b.above());
    }

    // Flood fill over vrije blokken binnen de cilinder; null als een chunk niet geladen is
    @Nullable
    public static Ruimte bereken(ServerLevel sl, BlockPos centrum, int r, int minY, int maxY, long nu) {
        BlockPos start = null;
        // Searches outward from the centre, checking down then up at each distance d; at d=0 both
        // checks hit the centre itself.
        for (int d = 0; d <= Math.max(maxY - minY, 0) && start == null; d++) {
            for (int s : new int[]{-1, 1}) {
                BlockPos b = centrum.offset(0, s * d, 0);
                if (b.getY() < minY || b.getY() > maxY) continue;
                // An unloaded start block makes van set ongeladen and skip caching.
                if (!sl.isLoaded(b)) return null;
                if (vrij(sl, b)) { start = b; break; }
            }
        }
        LongOpenHashSet cellen = new LongOpenHashSet();
        // An empty space with staan 0 always fails van's minimum of three.
        if (start == null) return new Ruimte(cellen, 0, nu + GELDIG);
        int staan = 0;
        ArrayDeque<BlockPos> rij = new ArrayDeque<>();
        rij.add(start);
        cellen.add(start.asLong());
        long r2 = (long) r * r;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        while (!rij.isEmpty() && cellen.size() < MAX_CELLEN) {
            BlockPos c = rij.poll();
            m.set(c.getX(), c.getY() - 1, c.getZ());
            // A cell is standable when the block below is solid, the block above is free and the
            // cell holds no fluid.
            if (!vrij(sl, m) && vrij(sl, c.above()) && sl.getFluidState(c).isEmpty()) staan++;
            // Only the six face neighbours are used, so spaces touching only at edges or corners
            // stay separate.
            for (int[] o : new int[][]{{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, 1, 0}, {0, -1, 0}}) {
                BlockPos b = c.offset(o[0], o[1], o[2]);
                if (b.getY() < minY || b.getY() > maxY || cellen.contains(b.asLong())) continue;
                long dx = b.getX() - centrum.getX(), dz = b.getZ() - centrum.getZ();
                if (dx * dx + dz * dz > r2) continue;
                // Any unloaded neighbour aborts the whole fill rather than returning a partial
                // space.
                if (!sl.isLoaded(b)) return null;
                if (vrij(sl, b)) { cellen.add(b.asLong()); rij.add(b); }
            }
        }
        return new Ruimte(cellen, staan, nu + GELDIG);
    }

    static boolean vrij(ServerLevel sl, BlockPos b) {
        // Fluid blocks also have an empty collision shape, which is why staan checks getFluidState
        // separately.
        return sl.getBlockState(b).getCollisionShape(sl, b).isEmpty();
    }
}
