// Stand-in for Minecraft's ServerLevel: only the members that the mod calls.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;

/** A level on the server: it keeps its blocks and entities (see Level) and knows its server. */
public class ServerLevel extends net.minecraft.world.level.Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final long seed;
    private final Set<Long> forcedChunks = new HashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
    }

    /** A level of the given dimension type (the one its dimension file names). */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, net.minecraft.world.level.dimension.DimensionType type) {
        this(server, dimension, seed);
        this.dimensionType = type;
    }

    /** A level whose ground the generator makes (a flat generator's layers), each block when it is first read. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, net.minecraft.world.level.dimension.DimensionType type,
                       net.minecraft.world.level.chunk.ChunkGenerator generator) {
        this(server, dimension, seed, type);
        chunkSource.generator = generator;
    }

    /** The block of the generated column where no block was set. */
    @Override protected net.minecraft.world.level.block.state.BlockState generatedState(net.minecraft.core.BlockPos pos) {
        return chunkSource.getGenerator().getBaseColumn(pos.getX(), pos.getZ(), this, chunkSource.randomState()).getBlock(pos.getY());
    }

    /** The chunks made so far (packed positions), and whether one is being decorated now. */
    private final it.unimi.dsi.fastutil.longs.LongSet generatedChunks = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
    private boolean decorating;

    /**
     * Runs the generator's decoration step in a chunk when its first block is read or set. The chunk counts as made first,
     * so that the features' own writes do not start it again; what they read or write in other chunks while they run does
     * not make those chunks, as the game's generation does not.
     */
    @Override protected void generateChunk(net.minecraft.core.BlockPos pos) {
        long chunk = ChunkPos.pack(pos);
        if (decorating || !generatedChunks.add(chunk)) return;
        decorating = true;
        try {
            chunkSource.getGenerator().applyBiomeDecoration(this, ChunkPos.unpack(chunk));
        } finally {
            decorating = false;
        }
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    @Override public long getSeed() { return seed; }

    /** Adds entities read from a saved chunk; each one that a join handler refuses stays out. */
    public void addLegacyChunkEntities(java.util.stream.Stream<? extends net.minecraft.world.entity.Entity> entities) {
        entities.forEach(e -> {
            net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event =
                    new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(e, this, true);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
            if (!event.isCanceled()) super.addFreshEntity(e);
        });
    }

    /** Adds a new entity, as the game does: a join handler that cancels the join keeps it out. */
    @Override public boolean addFreshEntity(net.minecraft.world.entity.Entity e) {
        if (e.isRemoved() || getEntity(e.getId()) == e) return false;
        net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event =
                new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(e, this, false);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        return !event.isCanceled() && super.addFreshEntity(e);
    }

    /** Takes a player out of this level at once. */
    public void removePlayerImmediately(ServerPlayer player, net.minecraft.world.entity.Entity.RemovalReason reason) {
        player.remove(reason);
    }

    /** One game tick: the clock, then the entities and block entities. */
    public void tick(BooleanSupplier haveTime) {
        // haveTime is ignored; unlike the game's tick, no weather, scheduled block or fluid ticks,
        // random chunk ticks or raids run here.
        tickTime();
        tickEntities();
    }

    @Override public List<ServerPlayer> players() {
        return super.players().stream().filter(p -> p instanceof ServerPlayer).map(p -> (ServerPlayer) p).toList();
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        return players().stream().filter(filter::test).toList();
    }

    public ServerPlayer getRandomPlayer() {
        List<ServerPlayer> ps = players();
        return ps.isEmpty() ? null : ps.get(random.nextInt(ps.size()));
    }

    /** Sends particles to the players near; the stand-in shows none and counts the players it would reach. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        int n = 0;
        for (ServerPlayer p : players()) if (p.distanceToSqr(x, y, z) < 32 * 32) n++;
        return n;
    }

    public <T extends ParticleOptions> int sendParticles(T particle, boolean force, boolean alwaysShow, double x, double y, double z,
                                                         int count, double dx, double dy, double dz, double speed) {
        // force and alwaysShow are dropped, so the range stays 32 blocks, where the game sends
        // forced particles up to 512 blocks away.
        return sendParticles(particle, x, y, z, count, dx, dy, dz, speed);
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force, boolean alwaysShow,
                                                             double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return player.level() == this && player.distanceToSqr(x, y, z) < (force ? 512 * 512 : 32 * 32);
    }

    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        long k = ChunkPos.asLong(chunkX, chunkZ);
        return forced ? forcedChunks.add(k) : forcedChunks.remove(k);
    }

    public Set<Long> getForcedChunks() { return Set.copyOf(forcedChunks); }

    /**
     * Always true here; the game's answers whether the chunk at pos ticks entities.
     */
    public boolean isPositionEntityTicking(net.minecraft.core.BlockPos pos) { return true; }

    @Override public String toString() { return "ServerLevel[" + dimension().identifier() + "]"; }
    private final net.minecraft.world.level.storage.DimensionDataStorage dataStorage = new net.minecraft.world.level.storage.DimensionDataStorage();
    /** The saved data of this level. */
    public net.minecraft.world.level.storage.DimensionDataStorage getDataStorage() { return dataStorage; }

    private final net.minecraft.world.level.StructureManager structureManager = new net.minecraft.world.level.StructureManager();

    /** Stand-in: the structures of this level (none are generated here). */
    public net.minecraft.world.level.StructureManager structureManager() {
        return structureManager;
    }
    /** Whether the entities of this chunk are loaded: the stand-in keeps every chunk loaded. */
    public boolean areEntitiesLoaded(long chunkPos) { return true; }
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    {
        chunkSource.level = this;
    }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager getStructureManager() {
        return server.getStructureManager();
    }

    private final net.minecraft.world.level.gamerules.GameRules gameRules = new net.minecraft.world.level.gamerules.GameRules();

    public net.minecraft.world.level.gamerules.GameRules getGameRules() { return gameRules; }

    public net.minecraft.world.DifficultyInstance getCurrentDifficultyAt(net.minecraft.core.BlockPos pos) {
        // Fixed at normal difficulty with no inhabited time and no moon brightness; the game reads
        // the level's difficulty, the chunk's inhabited time and the moon phase.
        return new net.minecraft.world.DifficultyInstance(net.minecraft.world.Difficulty.NORMAL, getGameTime(), 0L, 0.0F);
    }
    private final java.util.Map<net.minecraft.world.level.saveddata.maps.MapId, net.minecraft.world.level.saveddata.maps.MapItemSavedData> maps =
            new java.util.concurrent.ConcurrentHashMap<>();
    private int nextMapId;
    /** A map id not yet in use; ids are shared by all levels and kept by the overworld. */
    public net.minecraft.world.level.saveddata.maps.MapId getFreeMapId() {
        ServerLevel ow = getServer() == null ? this : getServer().overworld();
        synchronized (ow.maps) {
            return new net.minecraft.world.level.saveddata.maps.MapId(ow.nextMapId++);
        }
    }
    public net.minecraft.world.level.saveddata.maps.MapItemSavedData getMapData(net.minecraft.world.level.saveddata.maps.MapId id) {
        ServerLevel ow = getServer() == null ? this : getServer().overworld();
        return ow.maps.get(id);
    }
    public void setMapData(net.minecraft.world.level.saveddata.maps.MapId id, net.minecraft.world.level.saveddata.maps.MapItemSavedData data) {
        ServerLevel ow = getServer() == null ? this : getServer().overworld();
        ow.maps.put(id, data);
    }

    private final net.minecraft.world.entity.ai.village.poi.PoiManager poiManager = new net.minecraft.world.entity.ai.village.poi.PoiManager(this);
    public net.minecraft.world.entity.ai.village.poi.PoiManager getPoiManager() { return poiManager; }

    private final net.minecraft.world.item.crafting.RecipeManager recipes = new net.minecraft.world.item.crafting.RecipeManager();
    public net.minecraft.world.item.crafting.RecipeManager recipeAccess() { return recipes; }

    /** The nearest position within the radius whose biome passes the test, sampled on a grid; null when there is none. */
    public com.mojang.datafixers.util.Pair<net.minecraft.core.BlockPos, net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> findClosestBiome3d(
            java.util.function.Predicate<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> test, net.minecraft.core.BlockPos origin,
            int radius, int horizontalStep, int verticalStep) {
        // The stand-in's level has one biome everywhere: the origin answers for the whole range.
        net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> b = getBiome(origin);
        return test.test(b) ? com.mojang.datafixers.util.Pair.of(origin.immutable(), b) : null;
    }

    /** Where players respawn in this level: on the ground at the origin, where the stand-in's player starts. */
    public net.minecraft.world.level.storage.LevelData.RespawnData getRespawnData() {
        return new net.minecraft.world.level.storage.LevelData.RespawnData(net.minecraft.core.GlobalPos.of(dimension(),
                getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, net.minecraft.core.BlockPos.ZERO)), 0.0F, 0.0F);
    }
    /** The time of day of the overworld's clock. */
    @Override public long getOverworldClockTime() {
        return getServer() != null && getServer().overworld() != null ? getServer().overworld().getDayTime() : getDayTime();
    }
}
