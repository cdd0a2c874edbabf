package nl.qualero.guhs.world;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Een gegarandeerde plaatsing: precies één plek per wereld, in een ring van {@code minAfstand}
 * tot {@code maxAfstand} blokken rond het midden (of rond de plek van een andere gegarandeerde
 * set, {@link #rond}). De plek volgt uit het zaad, dus elke wereld met hetzelfde zaad krijgt hem
 * op dezelfde plek.
 */
public class GegarandeerdPlacement extends StructurePlacement {

    public static final MapCodec<GegarandeerdPlacement> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.fieldOf("min_afstand").forGetter(p -> p.minAfstand),
            Codec.INT.fieldOf("max_afstand").forGetter(p -> p.maxAfstand),
            Codec.BOOL.fieldOf("alleen_nieuw").forGetter(p -> p.alleenNieuw),
            Codec.INT.fieldOf("max_ver").forGetter(p -> p.maxVer),
            Identifier.CODEC.optionalFieldOf("rond").forGetter(p -> p.rond),
            Codec.INT.fieldOf("salt").forGetter(p -> p.salt())
    ).apply(i, GegarandeerdPlacement::new));

    public static final DeferredRegister<StructurePlacementType<?>> TYPES =
            DeferredRegister.create(Registries.STRUCTURE_PLACEMENT, "guhs");
    public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<GegarandeerdPlacement>> TYPE =
            TYPES.register("gegarandeerd", () -> () -> CODEC);

    private final int minAfstand;
    private final int maxAfstand;
    private final boolean alleenNieuw;
    private final int maxVer;
    private final Optional<Identifier> rond;

    /** Per structuurstaat: de onthouden wereld (hoogte en generator) van die staat. */
    private static final Map<ChunkGeneratorStructureState, LevelHeightAccessor> HOOGTES = new WeakHashMap<>();

    public GegarandeerdPlacement(int minAfstand, int maxAfstand, boolean alleenNieuw, int maxVer,
            Optional<Identifier> rond, int salt) {
        super(Vec3i.ZERO, FrequencyReductionMethod.DEFAULT, 1.0F, salt, Optional.empty());
        this.minAfstand = minAfstand;
        this.maxAfstand = maxAfstand;
        this.alleenNieuw = alleenNieuw;
        this.maxVer = maxVer;
        this.rond = rond;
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
        return java.util.List.of(new int[] {minAfstand, maxAfstand});
    }

    /** De chunk van de plek in deze wereld. */
    public Optional<ChunkPos> plek(ChunkGeneratorStructureState state, long seed) {
        RandomSource r = RandomSource.create(seed ^ (salt() * 0x9E3779B97F4A7C15L));
        double hoek = r.nextDouble() * Math.PI * 2.0;
        double afstand = minAfstand + r.nextDouble() * Math.max(0, maxAfstand - minAfstand);
        int x = (int) Math.round(Math.cos(hoek) * afstand);
        int z = (int) Math.round(Math.sin(hoek) * afstand);
        if (rond.isEmpty()) {
            return Optional.of(new ChunkPos(x >> 4, z >> 4));
        }
        return middenVan(state, seed, rond.get()).map(m -> new ChunkPos(
                (m.getMinBlockX() + x) >> 4, (m.getMinBlockZ() + z) >> 4));
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int x, int z) {
        return plek(state, state.getLevelSeed()).filter(new ChunkPos(x, z)::equals).isPresent();
    }

    @Override
    public StructurePlacementType<?> type() {
        return TYPE.get();
    }

    /** De plek van de gegarandeerde set met deze naam, als die er is. */
    private static Optional<ChunkPos> middenVan(ChunkGeneratorStructureState state, long seed, Identifier id) {
        if (state == null) return Optional.empty();
        for (Holder<StructureSet> set : state.possibleStructureSets()) {
            if (set.is(id) && set.value().placement() instanceof GegarandeerdPlacement g) {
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
        return plek(state, seed).filter(chunk::equals).isPresent() ? 1 : 0;
    }

    /** Onthoudt voor deze structuurstaat de hoogte van de wereld die hem gebruikt. */
    public static void onthoud(ServerLevel level, ChunkGeneratorStructureState state, long seed,
            ChunkGenerator generator, LevelHeightAccessor hoogte) {
        synchronized (HOOGTES) {
            HOOGTES.put(state, hoogte);
        }
    }
}
