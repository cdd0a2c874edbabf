// Stand-in for Minecraft's Level: only the members that the mod calls.
package net.minecraft.world.level;

public abstract class Level implements LevelAccessor {
    /** The overworld, the nether and the end: the keys of the game's own levels. */
    public static final net.minecraft.resources.ResourceKey<Level> OVERWORLD = net.minecraft.resources.ResourceKey.create(
            net.minecraft.core.registries.Registries.DIMENSION, net.minecraft.resources.Identifier.withDefaultNamespace("overworld"));
    public static final net.minecraft.resources.ResourceKey<Level> NETHER = net.minecraft.resources.ResourceKey.create(
            net.minecraft.core.registries.Registries.DIMENSION, net.minecraft.resources.Identifier.withDefaultNamespace("the_nether"));
    public static final net.minecraft.resources.ResourceKey<Level> END = net.minecraft.resources.ResourceKey.create(
            net.minecraft.core.registries.Registries.DIMENSION, net.minecraft.resources.Identifier.withDefaultNamespace("the_end"));

    private final net.minecraft.resources.ResourceKey<Level> dimension;
    private final boolean clientSide;
    protected final net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create();
    private final java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> blocks = new java.util.HashMap<>();
    private final java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.entity.BlockEntity> blockEntities = new java.util.HashMap<>();
    private final java.util.List<net.minecraft.world.entity.Entity> entities = new java.util.ArrayList<>();
    private long gameTime;
    private long dayTime;

    protected Level(net.minecraft.resources.ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public net.minecraft.resources.ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return clientSide; }
    @Override public net.minecraft.util.RandomSource getRandom() { return random; }
    @Override public net.minecraft.server.MinecraftServer getServer() { return null; }
    @Override public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    /** The ticks on the level's default clock: its day time. */
    public long getDefaultClockTime() { return getDayTime(); }
    /** The time of day of the overworld's clock; a level on its own keeps its own. */
    public long getOverworldClockTime() { return getDayTime(); }
    public void setDayTime(long t) { this.dayTime = t; }
    /** How much it rains and thunders, 0 to 1; clear until something sets them. */
    public float rainLevel;
    public float thunderLevel;
    public boolean isRaining() { return rainLevel > 0.2F; }
    /**
     * Always false here; the game needs rain, open sky above the position and a biome where it
     * rains there.
     */
    public boolean isRainingAt(net.minecraft.core.BlockPos pos) { return false; }
    /**
     * Here thunder 1.0 with rain 0.5 counts as thundering; the game compares thunder times rain
     * (0.5) with 0.9, and it also needs a dimension with skylight and no ceiling.
     */
    public boolean isThundering() { return isRaining() && thunderLevel > 0.9F; }
    /**
     * partialTick is ignored here; the game interpolates between the previous tick's level and the
     * current one.
     */
    public float getRainLevel(float partialTick) { return rainLevel; }
    public float getThunderLevel(float partialTick) { return thunderLevel * rainLevel; }
    public void setRainLevel(float level) { this.rainLevel = Math.clamp(level, 0.0F, 1.0F); }
    public void setThunderLevel(float level) { this.thunderLevel = Math.clamp(level, 0.0F, 1.0F); }

    /** Moves the clock on by one tick and ticks every entity that rides nothing, then drops the removed ones. */
    protected void tickTime() {
        gameTime++;
        dayTime++;
    }

    /** One entity's tick between NeoForge's entity tick events, and a player's between the player tick events too. */
    protected void tickEntity(net.minecraft.world.entity.Entity e) {
        net.neoforged.bus.api.IEventBus bus = net.neoforged.neoforge.common.NeoForge.EVENT_BUS;
        if (bus.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(e)).isCanceled()) return;
        if (e instanceof net.minecraft.world.entity.player.Player p) bus.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre(p));
        e.tick();
        if (e instanceof net.minecraft.world.entity.player.Player p) bus.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Post(p));
        bus.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(e));
    }

    /** A block tick asked for by scheduleTick: the block, and the game time it is due. */
    private record BlockTick(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block, long due) { }

    private final java.util.List<BlockTick> blockTicks = new java.util.ArrayList<>();

    @Override public void scheduleTick(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block, int delay) {
        // Every call adds a tick, so one block at one position can be scheduled twice; the game
        // keeps only one scheduled tick per position and block.
        blockTicks.add(new BlockTick(pos.immutable(), block, gameTime + Math.max(1, delay)));
    }

    /** The block ticks scheduled in this level and not yet run. */
    public net.minecraft.world.ticks.LevelTickAccess<net.minecraft.world.level.block.Block> getBlockTicks() {
        return (pos, block) -> blockTicks.stream().anyMatch(t -> t.pos().equals(pos) && t.block() == block);
    }

    /** How much the sky darkens (0..11) by the time of day: 0 at noon, 11 deep in the night. */
    public int getSkyDarken() {
        // Jumps from 0 to 11 at 13000 and back at 23000, with weather ignored; the game changes it
        // gradually with the sun's angle and darkens it further in rain and thunder.
        long t = getDayTime() % 24000L;
        if (t >= 13000L && t < 23000L) return 11;
        return 0;
    }

    /** Runs the block ticks that are due, when the block is still there. */
    protected void runBlockTicks() {
        if (!(this instanceof net.minecraft.server.level.ServerLevel sl)) return;
        java.util.List<BlockTick> due = new java.util.ArrayList<>();
        blockTicks.removeIf(t -> {
            if (t.due() > gameTime) return false;
            due.add(t);
            return true;
        });
        for (BlockTick t : due) {
            net.minecraft.world.level.block.state.BlockState s = getBlockState(t.pos());
            if (s.is(t.block())) s.tick(sl, t.pos(), random);
        }
    }

    public void tickEntities() {
        runBlockTicks();
        for (net.minecraft.world.entity.Entity e : java.util.List.copyOf(entities)) {
            if (!e.isRemoved() && !e.isPassenger()) {
                tickEntity(e);
                for (net.minecraft.world.entity.Entity p : e.getPassengers()) {
                    if (p.isRemoved()) continue;
                    tickEntity(p);
                    // a passenger stays in its seat as the vehicle moves
                    if (p.getVehicle() == e) e.positionRider(p);
                }
            }
        }
        entities.removeIf(net.minecraft.world.entity.Entity::isRemoved);
        for (net.minecraft.world.level.block.entity.BlockEntity be : java.util.List.copyOf(blockEntities.values())) {
            if (be.isRemoved()) continue;
            net.minecraft.world.level.block.state.BlockState s = be.getBlockState();
            if (s.getBlock() instanceof net.minecraft.world.level.block.EntityBlock eb) {
                tickBlockEntity(eb, s, be);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends net.minecraft.world.level.block.entity.BlockEntity> void tickBlockEntity(
            net.minecraft.world.level.block.EntityBlock eb, net.minecraft.world.level.block.state.BlockState s, T be) {
        net.minecraft.world.level.block.entity.BlockEntityTicker<T> t =
                eb.getTicker(this, s, (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
        if (t != null) t.tick(this, be.getBlockPos(), s, be);
    }

    // --- blocks ---
    @Override public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos) {
        // Plain air here; the game gives void air outside the build height.
        if (isOutsideBuildHeight(pos)) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        generateChunk(pos);
        net.minecraft.world.level.block.state.BlockState s = blocks.get(pos.immutable());
        return s == null ? generatedState(pos) : s;
    }

    /** Makes the chunk of {@code pos} when it is first read or set; a level without a generator has nothing to make. */
    protected void generateChunk(net.minecraft.core.BlockPos pos) {
    }

    /** The block that the level's terrain has where no block was set: air here (a server level asks its generator). */
    protected net.minecraft.world.level.block.state.BlockState generatedState(net.minecraft.core.BlockPos pos) {
        return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }

    @Override public net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(net.minecraft.core.BlockPos pos) {
        generateChunk(pos);
        return blockEntities.get(pos.immutable());
    }

    /** Puts the state in place; a block entity comes with a block that has one and goes with one that has none. */
    @Override public boolean setBlock(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        net.minecraft.core.BlockPos p = pos.immutable();
        net.minecraft.world.level.block.state.BlockState old = getBlockState(p);
        if (old == state) return false;
        // air is kept only where it takes the place of generated ground
        if (state.isAir() && generatedState(p).isAir()) blocks.remove(p);
        else blocks.put(p, state);
        net.minecraft.world.level.block.entity.BlockEntity be = blockEntities.get(p);
        if (be != null && old.getBlock() != state.getBlock()) {
            be.preRemoveSideEffects(p, old);
            be.setRemoved();
            blockEntities.remove(p);
            be = null;
        }
        if (be != null) {
            be.setBlockState(state);
        } else if (state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock eb) {
            net.minecraft.world.level.block.entity.BlockEntity nieuw = eb.newBlockEntity(p, state);
            if (nieuw != null) setBlockEntity(nieuw);
        }
        // the block that was here tells its neighbours it is gone (a machine core takes its parts away)
        if (!clientSide && old.getBlock() != state.getBlock() && this instanceof net.minecraft.server.level.ServerLevel sl) {
            old.affectNeighborsAfterRemoval(sl, p, false);
        }
        if (!clientSide && old.getBlock() != state.getBlock()) state.onPlace(this, p, old, false);
        // the six neighbours take their shape again beside the new block, unless the caller says the shapes are known
        if (!clientSide && (flags & net.minecraft.world.level.block.Block.UPDATE_KNOWN_SHAPE) == 0) {
            state.updateNeighbourShapes(this, p, flags);
        }
        // Neighbours get no neighborChanged call here, whatever the flags; the game sends one
        // through updateNeighborsAt when UPDATE_NEIGHBORS is set.
        return true;
    }

    public void setBlockEntity(net.minecraft.world.level.block.entity.BlockEntity be) {
        net.minecraft.core.BlockPos p = be.getBlockPos();
        net.minecraft.world.level.block.entity.BlockEntity old = blockEntities.put(p, be);
        if (old != null && old != be) old.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
        be.onLoad();
    }

    public void removeBlockEntity(net.minecraft.core.BlockPos pos) {
        net.minecraft.world.level.block.entity.BlockEntity be = blockEntities.remove(pos.immutable());
        if (be != null) be.setRemoved();
    }

    public boolean setBlockAndUpdate(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return setBlock(pos, state, net.minecraft.world.level.block.Block.UPDATE_ALL);
    }

    @Override public boolean removeBlock(net.minecraft.core.BlockPos pos, boolean movedByPiston) {
        // movedByPiston is dropped here; when it is true, the game adds UPDATE_MOVE_BY_PISTON to
        // the flags.
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), net.minecraft.world.level.block.Block.UPDATE_ALL);
    }

    @Override public boolean destroyBlock(net.minecraft.core.BlockPos pos, boolean dropBlock, net.minecraft.world.entity.Entity breaker, int recursionLeft) {
        if (getBlockState(pos).isAir()) return false;
        // Nothing drops here even when dropBlock is true, and the breaker and recursionLeft go
        // unused; the game drops the block's loot when asked, plays the break event and passes
        // recursionLeft to setBlock.
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), net.minecraft.world.level.block.Block.UPDATE_ALL);
    }

    public void sendBlockUpdated(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
                                 net.minecraft.world.level.block.state.BlockState newState, int flags) { }

    public void updateNeighborsAt(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block) { }

    /**
     * Always false here; the game reads the redstone power coming in from the six neighbours.
     */
    public boolean hasNeighborSignal(net.minecraft.core.BlockPos pos) { return false; }

    /**
     * Always full light here; the game reads the light engine for the given layer and position.
     */
    public int getBrightness(net.minecraft.world.level.LightLayer layer, net.minecraft.core.BlockPos pos) { return 15; }

    /** Every position where a block other than air was set (the generated ground is not among them). */
    public java.util.Set<net.minecraft.core.BlockPos> filledPositions() {
        java.util.Set<net.minecraft.core.BlockPos> set = new java.util.HashSet<>();
        for (var e : blocks.entrySet()) if (!e.getValue().isAir()) set.add(e.getKey());
        return set;
    }

    // --- entities ---
    @Override public boolean addFreshEntity(net.minecraft.world.entity.Entity e) {
        // Only the same object is refused here; the game also refuses a different entity whose
        // UUID is already in the level.
        if (e.isRemoved() || entities.contains(e)) return false;
        e.setLevel(this);
        entities.add(e);
        return true;
    }

    /** Takes the entity out of this level's list, as when it moves to another level. */
    public void removeEntityFromList(net.minecraft.world.entity.Entity e) {
        entities.remove(e);
    }

    public net.minecraft.world.entity.Entity getEntity(int id) {
        for (net.minecraft.world.entity.Entity e : entities) if (e.getId() == id && !e.isRemoved()) return e;
        return null;
    }

    /** The entity with this id, or else the part of a multipart entity with it. */
    public net.minecraft.world.entity.Entity getEntityOrPart(int id) {
        net.minecraft.world.entity.Entity e = getEntity(id);
        if (e != null) return e;
        for (net.minecraft.world.entity.Entity heel : entities) {
            if (heel.isRemoved() || !heel.isMultipartEntity() || heel.getParts() == null) continue;
            for (net.minecraft.world.entity.Entity deel : heel.getParts()) if (deel.getId() == id) return deel;
        }
        return null;
    }

    public net.minecraft.world.entity.Entity getEntity(java.util.UUID uuid) {
        for (net.minecraft.world.entity.Entity e : entities) if (e.getUUID().equals(uuid) && !e.isRemoved()) return e;
        return null;
    }

    /** Every living entity in this level. */
    public Iterable<net.minecraft.world.entity.Entity> getAllEntities() {
        return entities.stream().filter(e -> !e.isRemoved()).toList();
    }

    public java.util.List<net.minecraft.world.entity.Entity> getEntities(net.minecraft.world.entity.Entity except, net.minecraft.world.phys.AABB box) {
        return getEntities(except, box, e -> true);
    }

    /** The boxes of the entities (and entity parts) in the box that {@code entity} bumps into, as shapes. */
    public java.util.List<net.minecraft.world.phys.shapes.VoxelShape> getEntityCollisions(net.minecraft.world.entity.Entity entity,
                                                                                        net.minecraft.world.phys.AABB box) {
        // A box smaller than 1.0E-7 is still searched here; the game gives an empty list for it at
        // once.
        net.minecraft.world.phys.AABB rond = box.inflate(1.0E-7);
        java.util.List<net.minecraft.world.entity.Entity> kandidaten = new java.util.ArrayList<>(getEntities(entity, rond));
        for (net.minecraft.world.entity.Entity e : entities) {
            if (e.isRemoved() || !e.isMultipartEntity() || e.getParts() == null) continue;
            for (net.minecraft.world.entity.Entity deel : e.getParts()) {
                if (deel != entity && deel.getBoundingBox().intersects(rond)) kandidaten.add(deel);
            }
        }
        java.util.List<net.minecraft.world.phys.shapes.VoxelShape> uit = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity e : kandidaten) {
            boolean raakt = entity == null ? e.canBeCollidedWith(null) : !e.isSpectator() && entity.canCollideWith(e);
            if (raakt) uit.add(net.minecraft.world.phys.shapes.Shapes.create(e.getBoundingBox()));
        }
        return uit;
    }

    public java.util.List<net.minecraft.world.entity.Entity> getEntities(net.minecraft.world.entity.Entity except, net.minecraft.world.phys.AABB box,
                                                                      java.util.function.Predicate<? super net.minecraft.world.entity.Entity> filter) {
        // Parts of multipart entities are left out here; the game's getEntities also lists the
        // parts that meet the box.
        java.util.List<net.minecraft.world.entity.Entity> uit = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity e : entities) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) uit.add(e);
        }
        return uit;
    }

    @SuppressWarnings("unchecked")
    public <T extends net.minecraft.world.entity.Entity> java.util.List<T> getEntities(net.minecraft.world.level.entity.EntityTypeTest<net.minecraft.world.entity.Entity, T> test,
                                                                                    net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super T> filter) {
        java.util.List<T> uit = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity e : entities) {
            if (e.isRemoved() || !e.getBoundingBox().intersects(box)) continue;
            T t = test.tryCast(e);
            if (t != null && filter.test(t)) uit.add(t);
        }
        return uit;
    }

    public <T extends net.minecraft.world.entity.Entity> java.util.List<T> getEntitiesOfClass(Class<T> clazz, net.minecraft.world.phys.AABB box) {
        return getEntitiesOfClass(clazz, box, e -> true);
    }

    public <T extends net.minecraft.world.entity.Entity> java.util.List<T> getEntitiesOfClass(Class<T> clazz, net.minecraft.world.phys.AABB box,
                                                                                           java.util.function.Predicate<? super T> filter) {
        java.util.List<T> uit = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity e : entities) {
            if (!e.isRemoved() && clazz.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(clazz.cast(e))) uit.add(clazz.cast(e));
        }
        return uit;
    }

    /** The players in this level. */
    public java.util.List<? extends net.minecraft.world.entity.player.Player> players() {
        return entities.stream().filter(e -> e instanceof net.minecraft.world.entity.player.Player && !e.isRemoved())
                .map(e -> (net.minecraft.world.entity.player.Player) e).toList();
    }

    public net.minecraft.world.entity.player.Player getPlayerByUUID(java.util.UUID uuid) {
        for (net.minecraft.world.entity.player.Player p : players()) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public net.minecraft.world.entity.player.Player getNearestPlayer(double x, double y, double z, double range,
                                                                     java.util.function.Predicate<net.minecraft.world.entity.Entity> filter) {
        net.minecraft.world.entity.player.Player best = null;
        double bestD = Double.MAX_VALUE;
        for (net.minecraft.world.entity.player.Player p : players()) {
            if (filter != null && !filter.test(p)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((range < 0.0 || d < range * range) && d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /** The nearest player who is no spectator; with {@code notCreative} creative players are left out too. */
    public net.minecraft.world.entity.player.Player getNearestPlayer(double x, double y, double z, double range, boolean notCreative) {
        return getNearestPlayer(x, y, z, range, e -> !e.isSpectator() && !(notCreative && ((net.minecraft.world.entity.player.Player) e).isCreative()));
    }

    public net.minecraft.world.entity.player.Player getNearestPlayer(net.minecraft.world.entity.Entity from, double range) {
        return getNearestPlayer(from.getX(), from.getY(), from.getZ(), range, false);
    }

    public void broadcastEntityEvent(net.minecraft.world.entity.Entity e, byte event) { }

    private final net.minecraft.world.damagesource.DamageSources damageSources = new net.minecraft.world.damagesource.DamageSources();

    public net.minecraft.world.damagesource.DamageSources damageSources() { return damageSources; }

    // --- what the game shows and plays: nothing here ---
    public void playSound(net.minecraft.world.entity.Entity source, net.minecraft.core.BlockPos pos, net.minecraft.sounds.SoundEvent sound,
                          net.minecraft.sounds.SoundSource category, float volume, float pitch) { }

    public void playSound(net.minecraft.world.entity.Entity source, double x, double y, double z, net.minecraft.sounds.SoundEvent sound,
                          net.minecraft.sounds.SoundSource category, float volume, float pitch) { }

    public void playSound(net.minecraft.world.entity.Entity source, double x, double y, double z,
                          net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound,
                          net.minecraft.sounds.SoundSource category, float volume, float pitch) { }

    public void playSound(net.minecraft.world.entity.Entity source, net.minecraft.world.entity.Entity at,
                          net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource category, float volume, float pitch) { }

    public void playLocalSound(double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource category,
                               float volume, float pitch, boolean distanceDelay) { }

    public void playLocalSound(net.minecraft.core.BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource category,
                               float volume, float pitch, boolean distanceDelay) { }

    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) { }
    /** A particle, shown however far away when {@code force}, and always when {@code alwaysShow}; nothing is drawn here. */
    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, boolean force, boolean alwaysShow,
            double x, double y, double z, double dx, double dy, double dz) { }

    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, boolean force, double x, double y, double z,
                            double dx, double dy, double dz) { }

    public void addAlwaysVisibleParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z,
                                         double dx, double dy, double dz) { }

    /** Stand-in: asks the capability's providers for the block entity at pos. */
    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability,
            net.minecraft.core.BlockPos pos, C context) {
        return capability.getCapability(this, pos, getBlockEntity(pos), context);
    }

    /** The registries: the server's, or empty on a level without a server. */
    public net.minecraft.core.RegistryAccess registryAccess() {
        net.minecraft.server.MinecraftServer s = getServer();
        // Without a server this gives the empty access; the game's level keeps its own registry
        // access, so a client level has registries too.
        return s != null ? s.registryAccess() : net.minecraft.core.RegistryAccess.EMPTY;
    }

    /** Every block entity in this level. */
    public java.util.Collection<net.minecraft.world.level.block.entity.BlockEntity> blockEntities() {
        return java.util.List.copyOf(blockEntities.values());
    }

    /** The structure starts of each chunk (by packed chunk position), which chunks hold. */
    public final java.util.Map<Long, java.util.Map<net.minecraft.world.level.levelgen.structure.Structure,
            net.minecraft.world.level.levelgen.structure.StructureStart>> structureStarts = new java.util.HashMap<>();
    /** For each chunk, the chunks holding the starts of the structures that reach into it. */
    public final java.util.Map<Long, java.util.Map<net.minecraft.world.level.levelgen.structure.Structure,
            java.util.Set<Long>>> structureReferences = new java.util.HashMap<>();

    public net.minecraft.world.level.chunk.LevelChunk getChunk(int chunkX, int chunkZ) {
        // A new LevelChunk object on every call, so two calls for one chunk give different
        // objects; the game returns the loaded chunk itself, loading or generating it first.
        return new net.minecraft.world.level.chunk.LevelChunk(this, new net.minecraft.world.level.ChunkPos(chunkX, chunkZ));
    }

    public net.minecraft.world.level.chunk.LevelChunk getChunkAt(net.minecraft.core.BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public net.minecraft.world.level.chunk.LevelChunk getChunk(net.minecraft.core.BlockPos pos) {
        return getChunkAt(pos);
    }
    /** Night, by the time of day: from dusk (13000) until dawn (23000). */
    public boolean isDarkOutside() {
        // Read from the clock alone here; the game calls it dark when the sky darkening is 4 or
        // more in a dimension without fixed time, so heavy weather can make it dark by day.
        long t = getDayTime() % 24000L;
        return t >= 13000L && t < 23000L;
    }
    public boolean isBrightOutside() { return !isDarkOutside(); }
    /** Brings the sky's darkness up to date with the clock; the stand-in reads it from the clock each time, so nothing is kept. */
    public void updateSkyBrightness() { }
    /** Whether a living player (not a spectator) is within this distance of the point. */
    public boolean hasNearbyAlivePlayer(double x, double y, double z, double range) {
        for (net.minecraft.world.entity.player.Player p : players()) {
            if (!p.isSpectator() && p.isAlive() && p.distanceToSqr(x, y, z) < range * range) return true;
        }
        return false;
    }
    /** What the dimension is like; a level made from a dimension file gets the type that the file names. */
    protected net.minecraft.world.level.dimension.DimensionType dimensionType = new net.minecraft.world.level.dimension.DimensionType();

    public net.minecraft.world.level.dimension.DimensionType dimensionType() { return dimensionType; }
    private final net.minecraft.world.level.border.WorldBorder worldBorder = new net.minecraft.world.level.border.WorldBorder();
    public net.minecraft.world.level.border.WorldBorder getWorldBorder() { return worldBorder; }

    /** Inside the build height and the horizontal limit of the world. */
    public boolean isInWorldBounds(net.minecraft.core.BlockPos pos) {
        // Here x = -30,000,000 is outside the bounds; the game allows -30,000,000 up to but not
        // including 30,000,000 on both horizontal axes.
        return !isOutsideBuildHeight(pos.getY()) && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }

    /** Whether the entity may change the block here: inside the world border. */
    public boolean mayInteract(net.minecraft.world.entity.Entity entity, net.minecraft.core.BlockPos pos) {
        return getWorldBorder().isWithinBounds(pos);
    }

    /** The registry of the given key as a lookup of its holders. */
    @SuppressWarnings("unchecked")
    public <T> net.minecraft.core.HolderLookup<T> holderLookup(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<? extends T>> key) {
        net.minecraft.core.Registry<?> r = net.minecraft.core.registries.BuiltInRegistries.REGISTRIES.get(key);
        if (r == null) throw new IllegalStateException("Missing registry: " + key);
        return (net.minecraft.core.HolderLookup<T>) r;
    }
    /** A level event (particles and sound that clients show); the stand-in shows nothing. */
    public void levelEvent(int type, net.minecraft.core.BlockPos pos, int data) { }
    public void levelEvent(net.minecraft.world.entity.Entity source, int type, net.minecraft.core.BlockPos pos, int data) { }

    /** Adds up to {@code max} entities of the type that pass the filter to {@code out}, anywhere in the level. */
    public <T extends net.minecraft.world.entity.Entity> void getEntities(net.minecraft.world.level.entity.EntityTypeTest<net.minecraft.world.entity.Entity, T> test,
            java.util.function.Predicate<? super T> filter, java.util.List<? super T> out, int max) {
        for (T t : getEntities(test, filter)) {
            if (out.size() >= max) return;
            out.add(t);
        }
    }

    /** Every entity of the type that passes the filter, anywhere in the level. */
    public <T extends net.minecraft.world.entity.Entity> java.util.List<T> getEntities(net.minecraft.world.level.entity.EntityTypeTest<net.minecraft.world.entity.Entity, T> test,
                                                                                    java.util.function.Predicate<? super T> filter) {
        java.util.List<T> uit = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity e : entities) {
            if (e.isRemoved()) continue;
            T t = test.tryCast(e);
            if (t != null && filter.test(t)) uit.add(t);
        }
        return uit;
    }

    /** Whether entities in this chunk are loaded and ticking; every chunk of this level is. */
    public boolean areEntitiesActuallyLoadedAndTicking(net.minecraft.world.level.ChunkPos pos) {
        return true;
    }

    /** The entities a client draws: all of them. */
    public Iterable<net.minecraft.world.entity.Entity> entitiesForRendering() {
        return java.util.List.copyOf(entities);
    }

    /** The stand-in has no terrain noise: every spot lies in one plain, unnamed biome. */
    private static final net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> PLAIN_BIOME =
            net.minecraft.core.Holder.direct(new net.minecraft.world.level.biome.Biome());
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(net.minecraft.core.BlockPos pos) { return PLAIN_BIOME; }

    /** The height a portal or teleport may use: the whole build height here. */
    public int getLogicalHeight() { return getHeight(); }

    /** The collision shapes of the blocks (moved to their place) that reach into {@code box}. */
    public Iterable<net.minecraft.world.phys.shapes.VoxelShape> getBlockCollisions(net.minecraft.world.entity.Entity entity,
            net.minecraft.world.phys.AABB box) {
        java.util.List<net.minecraft.world.phys.shapes.VoxelShape> out = new java.util.ArrayList<>();
        // Shapes are asked for without the entity, so the entity goes unused; the game asks each
        // block for its shape as that entity sees it, which changes blocks such as scaffolding and
        // powder snow.
        for (net.minecraft.core.BlockPos pos : net.minecraft.core.BlockPos.betweenClosed(
                net.minecraft.util.Mth.floor(box.minX) - 1, net.minecraft.util.Mth.floor(box.minY) - 1, net.minecraft.util.Mth.floor(box.minZ) - 1,
                net.minecraft.util.Mth.floor(box.maxX) + 1, net.minecraft.util.Mth.floor(box.maxY) + 1, net.minecraft.util.Mth.floor(box.maxZ) + 1)) {
            net.minecraft.world.phys.shapes.VoxelShape s = getBlockState(pos).getCollisionShape(this, pos).move(pos);
            for (net.minecraft.world.phys.AABB b : s.toAabbs()) {
                if (b.intersects(box)) { out.add(s); break; }
            }
        }
        return out;
    }

    /** Tells vibration listeners of an event; the stand-in has none. */
    public void gameEvent(net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event, net.minecraft.world.phys.Vec3 pos,
            net.minecraft.world.level.gameevent.GameEvent.Context context) { }

    /** Tells vibration listeners that an entity caused an event here. */
    public void gameEvent(@javax.annotation.Nullable net.minecraft.world.entity.Entity source,
            net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event, net.minecraft.world.phys.Vec3 pos) {
        gameEvent(event, pos, net.minecraft.world.level.gameevent.GameEvent.Context.of(source));
    }

    /** The chunk generated at least as far as {@code status}; every chunk is whole here. */
    public net.minecraft.world.level.chunk.LevelChunk getChunk(int chunkX, int chunkZ, net.minecraft.world.level.chunk.status.ChunkStatus status) {
        return getChunk(chunkX, chunkZ);
    }
}
