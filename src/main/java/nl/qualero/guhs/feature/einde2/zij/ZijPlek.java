package nl.qualero.guhs.feature.einde2.zij;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.LeegteBouwStructure;
import nl.qualero.guhs.feature.einde2.Plekken;

/**
 * WAAR een scène in de wereld speelt. De scène kent alleen een naam van een plek en vindt die plek in de
 * kopie van de structuur die om de opgegeven positie heen staat.
 */
public final class ZijPlek {

    /** Eén gevonden kopie van een structuur, met zijn wereld. */
    public record Kopie(ServerLevel level, String structuur, StructureStart start, BoundingBox doos) {

        /** De plek met die naam, of {@code null} als de kopie hem niet heeft. */
        @Nullable
        public BlockPos pos(String plek) {
            Plekken.Plek p = Plekken.plek(structuur, plek);
            return p == null ? null : Plekken.wereld(start, p);
        }

        /** Het midden van de onderkant van de plek, of {@code null}. */
        @Nullable
        public Vec3 midden(String plek) {
            AABB z = zone(plek);
            // With a zone, the point is the middle of its floor. A box from x 2 to 5 gives x 3.5
            // at the box's lowest y.
            if (z != null) return new Vec3((z.minX + z.maxX) / 2, z.minY, (z.minZ + z.maxZ) / 2);
            BlockPos b = pos(plek);
            return b == null ? null : Vec3.atBottomCenterOf(b);
        }

        /** De zone van de plek (één blok als hij geen {@code tot} heeft), of {@code null}. */
        @Nullable
        public AABB zone(String plek) {
            Plekken.Plek p = Plekken.plek(structuur, plek);
            BlockPos a = p == null ? null : Plekken.wereld(start, p);
            if (a == null) return null;
            if (p.tot() == null) return new AABB(a);
            // The far corner is the world corner moved by the plek's size, tot minus pos. Adding
            // 1,1,1 takes in the whole last block, so pos (0,0,0) and tot (2,1,0) at world
            // (10,64,10) give 10..13, 64..66, 10..11.
            BlockPos b = a.offset(p.tot().subtract(p.pos()));
            return new AABB(Vec3.atLowerCornerOf(a), Vec3.atLowerCornerOf(b).add(1, 1, 1));
        }

        /** Ligt {@code waar} in de zone van de plek, met {@code rand} speling (en één blok extra in de hoogte)? */
        public boolean in(String plek, Vec3 waar, double rand) {
            AABB z = zone(plek);
            // The extra block up and down lets a position just above or below the zone still
            // count.
            return z != null && z.inflate(rand, rand + 1, rand).contains(waar);
        }

        /** Staat {@code waar} in de buurt van de plek? */
        public boolean bij(String plek, Vec3 waar, double straal) {
            BlockPos b = pos(plek);
            // Squared distances are compared, so straal 3 allows a squared distance up to 9.
            return b != null && Vec3.atBottomCenterOf(b).distanceToSqr(waar) <= straal * straal;
        }
    }

    /** Laatste antwoord per speler en structuur; een leeg antwoord blijft geldig tot {@code tot}. */
    private record Antwoord(@Nullable Kopie kopie, long tot) {}

    /**
     * Keyed by player UUID and structure name joined by "|". Entries leave only through vergeet.
     */
    private static final Map<String, Antwoord> LAATST = new ConcurrentHashMap<>();
    private static final int NIET_HIER = 20;

    /**
     * De kopie waar {@code pos} in ligt, met {@code rand} blokken speling (dan wordt ook in de buurchunks
     * gezocht), eventueel alleen van de structuur met die naam.
     */
    @Nullable
    public static Kopie bij(ServerLevel level, BlockPos pos, @Nullable String structuur, int rand) {
        // An unloaded position gives null at once. Together with hasChunk below, the search never
        // loads chunks.
        if (!level.isLoaded(pos)) return null;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Without margin only the chunk of pos is searched. With margin the 3 by 3 chunks
                // around it are searched, so a box just across a chunk border is still found.
                if (rand <= 0 && (dx != 0 || dz != 0)) continue;
                // Shifting right by 4 floors to the chunk, also for negative coordinates: x -1
                // lies in chunk -1.
                ChunkPos cp = new ChunkPos((pos.getX() >> 4) + dx, (pos.getZ() >> 4) + dz);
                if (!level.hasChunk(cp.x(), cp.z())) continue;
                for (StructureStart start : level.structureManager().startsForStructure(cp,
                        s -> s instanceof LeegteBouwStructure)) {
                    if (!start.isValid() || !(start.getStructure() instanceof LeegteBouwStructure bouw)) continue;
                    Identifier key = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(bouw);
                    if (key == null) continue;
                    // Only the path of the key is compared, so the namespace plays no part.
                    if (structuur != null && !structuur.equals(key.getPath())) continue;
                    BoundingBox doos = bouw.doos(start.getChunkPos());
                    // A negative rand counts as no margin. The first matching copy wins.
                    if (doos.inflatedBy(Math.max(0, rand)).isInside(pos)) {
                        return new Kopie(level, key.getPath(), start, doos);
                    }
                }
            }
        }
        return null;
    }

    /**
     * De {@link #bij} voor een speler: een gevonden kopie blijft gelden zolang hij erin staat; dat er geen
     * kopie is, wordt {@link #NIET_HIER} ticks onthouden.
     */
    @Nullable
    public static Kopie bij(ServerPlayer p, String structuur, int rand) {
        String sleutel = p.getStringUUID() + "|" + structuur;
        Antwoord a = LAATST.get(sleutel);
        BlockPos pos = p.blockPosition();
        long nu = p.level().getGameTime();
        if (a != null) {
            Kopie k = a.kopie();
            // A found copy is reused without a search while the player stays in the same level and
            // inside its box plus rand.
            if (k != null && k.level() == p.level() && k.doos().inflatedBy(rand).isInside(pos)) return k;
            // An empty answer holds until tot. A copy the player has left is searched again
            // straight away.
            if (k == null && nu < a.tot()) return null;
        }
        Kopie k = bij(p.level(), pos, structuur, rand);
        // tot is stored with every answer but only read when the answer is empty.
        LAATST.put(sleutel, new Antwoord(k, nu + NIET_HIER));
        return k;
    }

    /** Vergeet de onthouden antwoorden van deze speler. */
    public static void vergeet(UUID speler) {
        String voor = speler + "|";
        // The "|" in the prefix keeps the match to this player's keys.
        LAATST.keySet().removeIf(k -> k.startsWith(voor));
    }
}
