package nl.qualero.guhs.feature.einde2.geestenwereld;

import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.storage.GuhSavedData;

import org.slf4j.Logger;

/**
 * The Geestenwereld is built from structure tiles of {@code 32x32} blocks
 * that are pasted chunk by chunk from the resources.
 *
 * <p>{@link Stand} remembers which chunks of the hub have been built for the
 * current build version. A loaded chunk that is not in it lands in
 * {@link #WACHT} and is {@link #opnieuw put down again} a few per tick.</p>
 */
public class GeestBouw extends Feature<NoneFeatureConfiguration> {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Size of one tile in blocks. */
    public static final int TILE = 32;

    /** Chunks rebuilt per level tick. */
    private static final int PER_TICK = 2;

    /** Chunks that are still to be built again; {@link #opTick} empties this. */
    private static final Queue<Long> WACHT = new ConcurrentLinkedQueue<>();

    /** Cache of {@link #versie}; `-1` = not read yet from the bundle. */
    private static int versie = -1;

    public GeestBouw(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // Feature placement pastes only the chunk containing the origin, against the hub's fixed
        // origin.
        ChunkPos chunk = ChunkPos.containing(context.origin());
        return plaats(context.level(), chunk,
                context.level().getLevel().getServer().getStructureManager(), Geestenwereld.OORSPRONG);
    }

    /** Resource id of tile {@code i}, {@code j} in tile coordinates. */
    public static Identifier tile(int i, int j) {
        return Guhs.id("geestenwereld/stuk_" + i + "_" + j);
    }

    /** Whether the chunk overlaps the hub. */
    public static boolean inBouw(ChunkPos chunk, BlockPos oorsprong) {
        int x0 = chunk.getMinBlockX();
        int z0 = chunk.getMinBlockZ();
        // Half-open on each axis: a chunk counts from 15 blocks before the origin up to but not
        // including origin + 608 (608 = 19 × TILE). With origin x = 0, chunk x0 = -16 reaches -1
        // and is out, while x0 = 592 is in.
        return x0 + 15 >= oorsprong.getX()
                && x0 < oorsprong.getX() + 608
                && z0 + 15 >= oorsprong.getZ()
                && z0 < oorsprong.getZ() + 608;
    }

    /**
     * Pastes the tiles of one chunk, clipped to that chunk. Tiles that are
     * not in the resources are skipped.
     */
    public static boolean plaats(ServerLevelAccessor level, ChunkPos chunk,
                                 StructureTemplateManager manager, BlockPos oorsprong) {
        if (!inBouw(chunk, oorsprong)) {
            return false;
        }
        int x0 = chunk.getMinBlockX();
        int z0 = chunk.getMinBlockZ();
        // The box spans the full height but only this chunk's 16×16 columns. Each call therefore
        // writes just its own chunk, even though a tile is larger.
        BoundingBox doos = new BoundingBox(
                x0, level.getMinY(), z0,
                x0 + 15, level.getMaxY(), z0 + 15);
        boolean iets = false;
        // Tile indices covered by the chunk. With origin x = 20 and x0 = 16: floorDiv(-4, 32) = -1
        // and floorDiv(11, 32) = 0, so i runs -1..0 and -1 is skipped below.
        for (int i = Math.floorDiv(x0 - oorsprong.getX(), TILE);
             i <= Math.floorDiv(x0 + 15 - oorsprong.getX(), TILE); i++) {
            for (int j = Math.floorDiv(z0 - oorsprong.getZ(), TILE);
                 j <= Math.floorDiv(z0 + 15 - oorsprong.getZ(), TILE); j++) {
                // Negative indices lie west or north of the origin, where no tiles exist.
                if (i < 0 || j < 0) {
                    continue;
                }
                Optional<StructureTemplate> t = manager.get(tile(i, j));
                if (t.isEmpty()) {
                    continue;
                }
                BlockPos at = oorsprong.offset(i * TILE, 0, j * TILE);
                // Seed 0 keeps any random processing the same on every paste, so a rebuild matches
                // the first build. iets is true if at least one tile placed anything.
                iets |= t.get().placeInWorld(level, at, at, settings(doos),
                        RandomSource.create(0L), Block.UPDATE_CLIENTS);
            }
        }

        return iets;
    }

    /** The place settings per place- and restore-call: clipped to the chunk of that call. */
    static StructurePlaceSettings settings(BoundingBox doos) {
        // A new settings object per call, because the bounding box differs per chunk. Structure
        // blocks in the tiles are not pasted.
        return new StructurePlaceSettings()
                .setRotation(Rotation.NONE)
                .setMirror(Mirror.NONE)
                .setBoundingBox(doos)
                .addProcessor(BlockIgnoreProcessor.STRUCTURE_BLOCK)
                .setLiquidSettings(LiquidSettings.IGNORE_WATERLOGGING)
                .setFinalizeEntities(true)
                .setKnownShape(true);
    }

    /** The hub build version of {@code geestenwereld_versie.json} (at least 1; 1 when absent). */
    public static int versie() {
        if (versie < 0) {
            // Set to 1 before reading, so a missing file, a parse error or a missing "versie" key
            // all leave 1.
            versie = 1;
            try (InputStream in = GeestBouw.class.getResourceAsStream(
                    "/data/guhs/einde2/geestenwereld_versie.json")) {
                if (in != null) {
                    // Clamped to at least 1, so a real version never equals 0, the "none stored"
                    // value of Stand.
                    versie = Math.max(1, JsonParser
                            .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                            .getAsJsonObject().get("versie").getAsInt());
                }
            } catch (Exception e) {
                LOGGER.warn("Guhs einde2: can't read the version of the Geestenwereld", e);
            }
        }
        return versie;
    }

    /**
     * Which chunks of the hub have been built, and for which build version.
     * A new build version forgets the old set, so every chunk is built again
     * when it loads.
     */
    public static class Stand extends SavedData {

        public static final SavedDataType<Stand> TYPE =
                GuhSavedData.tagType("einde2_geestenwereld_stand", Stand::new,
                        Stand::load, stand -> stand.save(new CompoundTag()));

        /** Version of the build that last filled this set; 0 = none stored yet. */
        int versie;

        final LongSet chunks = new LongOpenHashSet();

        static Stand load(CompoundTag tag) {
            Stand s = new Stand();
            // A missing tag gives 0, which makes van treat this as unbuilt and clear the set.
            s.versie = tag.getIntOr("Versie", 0);
            tag.getLongArray("Chunks").ifPresent(longs -> {
                for (long packed : longs) {
                    s.chunks.add(packed);
                }
            });

            return s;
        }

        CompoundTag save(CompoundTag tag) {
            tag.putInt("Versie", versie);
            tag.putLongArray("Chunks", chunks.toLongArray());
            return tag;
        }

        /** The state of this level; forgets the built chunks when the build version changed. */
        public static Stand van(ServerLevel level) {
            // A freshly created Stand has versie 0. It takes the current version and is marked
            // dirty without the log line.
            Stand s = level.getDataStorage().computeIfAbsent(TYPE);
            if (s.versie != versie()) {
                if (s.versie != 0) {
                    // New build: forget the old set, so every chunk is put down again.
                    LOGGER.info("Guhs einde2: the Geestenwereld has a new build ({} -> {}): its chunks are put down again when they load",
                            s.versie, versie());
                }
                s.versie = versie();
                s.chunks.clear();
                s.setDirty();
            }

            return s;
        }

        public boolean heeft(ChunkPos chunk) {
            return chunks.contains(chunk.pack());
        }

        public void markeer(ChunkPos chunk) {
            // setDirty only when the chunk was not in the set yet.
            if (chunks.add(chunk.pack())) {
                setDirty();
            }
        }
    }

    /** Per level a fresh wait list; dedup via {@link Stand}. */
    static void opLevelLoad(LevelEvent.Load event) {
        // Only the Geestenwereld dimension resets state.
        if (event.getLevel() instanceof ServerLevel level
                && level.dimension() == Geestenwereld.DIM) {
            // Read the build version again.
            versie = -1;
            // Queued positions belong to the previous load and are dropped.
            WACHT.clear();
            Stand.van(level);
        }
    }

    /**
     * New chunks of the hub are marked as built; older ones that are not yet
     * built for this version wait in {@link #WACHT}.
     */
    static void opChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.dimension() != Geestenwereld.DIM) {
            return;
        }
        ChunkPos chunk = event.getChunk().getPos();
        if (!inBouw(chunk, Geestenwereld.OORSPRONG)) {
            return;
        }
        Stand stand = Stand.van(level);
        // A chunk generated during this load is taken as built for the current version and is only
        // marked.
        if (event.isNewChunk()) {
            stand.markeer(chunk);
        } else if (!stand.heeft(chunk)) {
            // Rebuilt later, on the level tick.
            WACHT.add(chunk.pack());
        }
    }

    /** Rebuilds at most {@link #PER_TICK} waiting chunks per tick. */
    static void opTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.dimension() != Geestenwereld.DIM
                || WACHT.isEmpty()) {
            return;
        }
        Stand stand = Stand.van(level);
        // At most PER_TICK polls per tick, counting entries that are skipped.
        for (int n = 0; n < PER_TICK && !WACHT.isEmpty(); n++) {
            ChunkPos chunk = ChunkPos.unpack(WACHT.poll());
            // A chunk that is already built or no longer loaded is dropped from the queue here.
            if (!stand.heeft(chunk) && level.hasChunk(chunk.x(), chunk.z())) {
                opnieuw(level, chunk);
                // Only mark the work as done when the chunk was at hand:
                // an unloaded one comes up again via ChunkEvent.Load.
                stand.markeer(chunk);
            }
        }
    }

    /**
     * Clears the strip of the hub in that chunk and pastes the tiles of the
     * chunk back over it.
     */
    public static void opnieuw(ServerLevel level, ChunkPos chunk) {
        BlockPos o = Geestenwereld.OORSPRONG;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = chunk.getMinBlockX(); x <= chunk.getMaxBlockX(); x++) {
            for (int z = chunk.getMinBlockZ(); z <= chunk.getMaxBlockZ(); z++) {
                // Only the 160 layers from the origin's Y upward are cleared. Blocks below or
                // above stay.
                for (int y = o.getY(); y < o.getY() + 160; y++) {
                    if (!level.getBlockState(pos.set(x, y, z)).isAir()) {
                        // These flags send the change to clients without the usual neighbour shape
                        // updates, so clearing does not ripple into adjacent blocks.
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(),
                                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    }
                }
            }
        }
        // The result of plaats is ignored. The caller marks the chunk as built either way.
        plaats(level, chunk, level.getServer().getStructureManager(), o);
    }
}
