/*
 * Finds the spots in a huisje's area where a klus can work, and keeps short-lived claims on them.
 * A kind of spot is a Test looked up by string id in a shared registry, which starts with the
 * Soort values and can be extended through registreer. van scans every block of the area with that
 * test, and kies picks the nearest spot that also passes an extra predicate and, when asked, is
 * unclaimed. Claims are kept per level as expiry game times behind a lock; claim makes them, and
 * vrij or expiry ends them.
 */
package nl.qualero.guhs.feature.klusjes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.huisje.Huisje;
import nl.qualero.guhs.feature.wereld.Bescherming;

/**
 * De plekken in het gebied van een huisje waar klusjes te doen zijn, per soort plek (een bloem, een
 * gewas, of een soort die een feature aanmeldt), en wie welke plek even heeft geclaimd.
 */
public final class KlusGebied {

    /** Bepaalt of een blok een plek van een soort is. */
    @FunctionalInterface
    public interface Test {
        /**
         * Receives the level and position as well as the state, so a test can look beyond the
         * block itself.
         */
        boolean is(ServerLevel level, BlockPos pos, BlockState state);
    }

    /** De soorten plekken die de klusjes zelf kennen. */
    public enum Soort {
        BLOEM((level, pos, state) -> guhbloem(state)),
        GEWAS((level, pos, state) -> state.getBlock() instanceof CropBlock);

        private final Test test;

        Soort(Test test) {
            this.test = test;
        }

        /**
         * Registry key: the constant's name in lower case, for example GEWAS becomes gewas; the
         * ROOT locale keeps this the same whatever the system language is.
         */
        String id() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /**
     * Concurrent, so kinds can be registered while others read; registering the same id again
     * replaces the earlier test.
     */
    private static final Map<String, Test> SOORTEN = new ConcurrentHashMap<>();

    static {
        // The built-in kinds are added when the class loads, which always happens before any
        // registreer call runs, so a later registreer under the same id overrides them.
        for (Soort s : Soort.values()) SOORTEN.put(s.id(), s.test);
    }

    /** Geclaimde plekken per level: tot welke speltijd de claim geldt. */
    private static final Map<ServerLevel, Map<BlockPos, Long>> CLAIMS = new java.util.WeakHashMap<>();

    /** Voor de tests: het gebied van de teststructuur per huisje (het hart); daarbuiten telt niets. */
    public static final Map<BlockPos, AABB> TEST = new ConcurrentHashMap<>();

    private KlusGebied() {}

    /** Meldt een soort plek aan. */
    public static void registreer(String soort, Test test) {
        SOORTEN.put(soort, test);
    }

    /** Is dit een bloem die een guh plukt? */
    public static boolean guhbloem(BlockState state) {
        return state.is(BlockTags.SMALL_FLOWERS);
    }

    /** Ligt deze plek in een beschermd gebied? */
    public static boolean beschermd(ServerLevel level, BlockPos pos) {
        return Bescherming.beschermd(level, pos);
    }

    /** Ligt deze plek binnen het testgebied van het huisje? Buiten de tests altijd. */
    public static boolean inTest(Huisje huisje, Vec3 plek) {
        AABB t = TEST.get(huisje.pos());
        // No entry for this huisje means no test is running, so every place counts.
        return t == null || t.contains(plek);
    }

    /** Alle plekken van deze soort in het gebied van het huisje. */
    public static List<BlockPos> van(ServerLevel level, Huisje huisje, Soort soort) {
        return van(level, huisje, soort.id());
    }

    /** Alle plekken van deze soort in het gebied van het huisje, niet beschermd en geladen. */
    public static List<BlockPos> van(ServerLevel level, Huisje huisje, String soort) {
        // An unknown kind gives an empty list, not an error.
        Test test = SOORTEN.get(soort);
        List<BlockPos> uit = new ArrayList<>();
        if (test == null) return uit;
        AABB g = huisje.gebied();
        // The box's upper corner is exclusive, hence the minus one: a box from 0 to 16 yields
        // blocks 0 through 15.
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(g.minX, g.minY, g.minZ),
                BlockPos.containing(g.maxX - 1, g.maxY - 1, g.maxZ - 1))) {
            // Unloaded blocks are skipped before their state is read, and inGebied narrows the box
            // to the huisje's real area.
            if (!level.isLoaded(p) || !huisje.inGebied(p) || !inTest(huisje, Vec3.atCenterOf(p))) continue;
            BlockState s = level.getBlockState(p);
            // The loop's position is a cursor that betweenClosed reuses, so it is made immutable
            // before being kept.
            if (!s.isAir() && test.is(level, p, s) && !beschermd(level, p)) uit.add(p.immutable());
        }
        return uit;
    }

    /** De vrije plek van deze soort die het dichtst bij de bewoner ligt en {@code ook} goedkeurt, of null. */
    @Nullable
    public static BlockPos kies(ServerLevel level, Huisje huisje, String soort, Mob bewoner, Predicate<BlockPos> ook) {
        // This overload always asks for unclaimed spots only.
        return kies(level, huisje, soort, bewoner, true, ook);
    }

    /**
     * De plek van deze soort die het dichtst bij de bewoner ligt en {@code ook} goedkeurt, of null;
     * met {@code vrij} alleen plekken die niemand heeft geclaimd.
     */
    @Nullable
    public static BlockPos kies(ServerLevel level, Huisje huisje, Soort soort, Mob bewoner, boolean vrij, Predicate<BlockPos> ook) {
        return kies(level, huisje, soort.id(), bewoner, vrij, ook);
    }

    @Nullable
    static BlockPos kies(ServerLevel level, Huisje huisje, String soort, Mob bewoner, boolean vrij, Predicate<BlockPos> ook) {
        BlockPos beste = null;
        double afstand = Double.MAX_VALUE;
        // Every call rescans the whole area. A claimed spot (when vrij is set) or one that ook
        // rejects is skipped, and ties keep the first spot found because only a strictly smaller
        // distance replaces it.
        for (BlockPos p : van(level, huisje, soort)) {
            if (vrij && geclaimd(level, p) || !ook.test(p)) continue;
            // Squared distance from the mob to the block's centre; squares keep the same order as
            // real distances, so no root is needed.
            double d = p.distToCenterSqr(bewoner.position());
            if (d < afstand) {
                afstand = d;
                beste = p;
            }
        }
        return beste;
    }

    /** Heeft een klusje deze plek nu geclaimd? */
    public static boolean geclaimd(ServerLevel level, BlockPos pos) {
        Long tot;
        synchronized (CLAIMS) {
            // Read under the lock; an unknown level gives an empty map, so nothing counts as
            // claimed.
            tot = CLAIMS.getOrDefault(level, Map.of()).get(pos);
        }
        // A claim holds only while its expiry is later than now: made at time 1000 for 300 ticks,
        // it holds through time 1299.
        return tot != null && tot > level.getGameTime();
    }

    /** Claimt de plek voor {@code ticks} tikken. */
    static void claim(ServerLevel level, BlockPos pos, int ticks) {
        synchronized (CLAIMS) {
            Map<BlockPos, Long> m = CLAIMS.computeIfAbsent(level, k -> new HashMap<>());
            long nu = level.getGameTime();
            // Expired claims are dropped whenever a new one is made, so the map stays small.
            m.values().removeIf(t -> t <= nu);
            // A new claim on a spot replaces its old expiry.
            m.put(pos.immutable(), nu + ticks);
        }
    }

    /** Geeft de claim op deze plek vrij. */
    static void vrij(ServerLevel level, BlockPos pos) {
        synchronized (CLAIMS) {
            Map<BlockPos, Long> m = CLAIMS.get(level);
            // Removes the claim no matter which task made it.
            if (m != null) m.remove(pos);
        }
    }
}
