/*
 * Structure placement that derives exactly one chunk per world from the world seed and a salt. It
 * draws an angle and a distance within the ring from minAfstand to maxAfstand, measured from block
 * 0,0 or from the chunk of another placement of this type named by rond. plek does the
 * computation, middenVan finds the rond set through the structure state, and vlakFactor marks the
 * chosen chunk. The same seed and salt always give the same chunk.
 */
package nl.qualero.guhs.world;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/**
 * Een gegarandeerde plaatsing: precies één plek per wereld, in een ring van {@code minAfstand}
 * tot {@code maxAfstand} blokken rond het midden (of rond de plek van een andere gegarandeerde
 * set, {@link #rond}). De plek volgt uit het zaad, dus elke wereld met hetzelfde zaad krijgt hem
 * op dezelfde plek.
 */
public class GegarandeerdPlacement extends StructurePlacement {

    private final int minAfstand;
    private final int maxAfstand;
    private final boolean alleenNieuw;
    private final int maxVer;
    private final Optional<Identifier> rond;
    private final int salt;

    /** Per structuurstaat: de onthouden wereld (hoogte en generator) van die staat. */
    private static final Map<ChunkGeneratorStructureState, LevelHeightAccessor> HOOGTES = new WeakHashMap<>();

    public GegarandeerdPlacement(int minAfstand, int maxAfstand, boolean alleenNieuw, int maxVer,
            Optional<Identifier> rond, int salt) {
        this.minAfstand = minAfstand;
        this.maxAfstand = maxAfstand;
        this.alleenNieuw = alleenNieuw;
        this.maxVer = maxVer;
        this.rond = rond;
        this.salt = salt;
    }

    public int minAfstand() {
        return minAfstand;
    }

    public int maxAfstand() {
        return maxAfstand;
    }

    /** Alleen in terrein dat nog nooit gemaakt is? */
    public boolean alleenNieuw() {
        return alleenNieuw;
    }

    /** Hoe ver een plek in nieuw terrein hoogstens mag liggen; 0 = geen grens. */
    public int maxVer() {
        return maxVer;
    }

    /** De gegarandeerde set waar deze ring omheen ligt, als die er is. */
    public Optional<Identifier> rond() {
        return rond;
    }

    /** Elke ring (binnen- en buitenstraal) waarin de plek ooit kan liggen: hier de ene ring. */
    public java.util.List<int[]> ringenOoit() {
        // A new array {inner, outer} on each call, so callers may keep or change it.
        return java.util.List.of(new int[] {minAfstand, maxAfstand});
    }

    /** De chunk van de plek in deze wereld. */
    public Optional<ChunkPos> plek(ChunkGeneratorStructureState state, long seed) {
        // The salt is widened to long and multiplied before the XOR, so placements with different
        // salts draw from different random sequences in the same world.
        RandomSource r = RandomSource.create(seed ^ (salt * 0x9E3779B97F4A7C15L));
        // The angle is uniform over the full circle. The distance is uniform between the two
        // radii; if maxAfstand is below minAfstand the range clamps to 0 and the distance is
        // exactly minAfstand.
        double hoek = r.nextDouble() * Math.PI * 2.0;
        double afstand = minAfstand + r.nextDouble() * Math.max(0, maxAfstand - minAfstand);
        int x = (int) Math.round(Math.cos(hoek) * afstand);
        int z = (int) Math.round(Math.sin(hoek) * afstand);
        if (rond.isEmpty()) {
            // Shifting right by 4 floors block coordinates to chunk coordinates, also for
            // negatives: x = 35 gives chunk 2, x = -1 gives chunk -1, and x = -17 gives chunk -2.
            return Optional.of(new ChunkPos(x >> 4, z >> 4));
        }
        // With a rond set, the offset is added to the minimum block corner of that set's chunk; if
        // the set is not found, the result is empty.
        return middenVan(state, seed, rond.get()).map(m -> new ChunkPos(
                (m.getMinBlockX() + x) >> 4, (m.getMinBlockZ() + z) >> 4));
    }

    /** De plek van de gegarandeerde set met deze naam, als die er is. */
    private static Optional<ChunkPos> middenVan(ChunkGeneratorStructureState state, long seed, Identifier id) {
        // Without a structure state the named set cannot be looked up, so a placement with rond
        // then has no chunk.
        if (state == null) return Optional.empty();
        for (Holder<StructureSet> set : state.possibleStructureSets()) {
            if (set.is(id) && set.value().placement() instanceof GegarandeerdPlacement g) {
                // The lookup recurses: the referenced placement may itself lie around a further
                // set.
                return g.plek(state, seed);
            }
        }
        return Optional.empty();
    }

    /**
     * De ronde waarin deze chunk de plek werd: 1 voor de plek zelf (de strengste eis aan vlak
     * terrein), 0 voor elke andere chunk.
     */
    public int vlakFactor(ChunkGeneratorStructureState state, long seed, ChunkPos chunk) {
        // An empty plek never equals a chunk, so every chunk then gets 0.
        return plek(state, seed).filter(chunk::equals).isPresent() ? 1 : 0;
    }

    /** Onthoudt voor deze structuurstaat de hoogte van de wereld die hem gebruikt. */
    public static void onthoud(ServerLevel level, ChunkGeneratorStructureState state, long seed,
            ChunkGenerator generator, LevelHeightAccessor hoogte) {
        synchronized (HOOGTES) {
            // Keys are held weakly, so an entry disappears once its structure state is no longer
            // referenced elsewhere.
            HOOGTES.put(state, hoogte);
        }
    }
}
