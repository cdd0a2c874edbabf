// Stand-in for Minecraft's BlockBehaviour: only the members that the mod calls.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** What a block does; the overridable hooks of a block, with plain defaults. */
public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float explosionResistance;
    protected final float friction;
    protected final float speedFactor;
    protected final float jumpFactor;
    protected final SoundType soundType;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
        this.friction = properties.friction;
        this.speedFactor = properties.speedFactor;
        this.jumpFactor = properties.jumpFactor;
        this.soundType = properties.soundType;
    }

    public Properties properties() { return properties; }

    protected abstract com.mojang.serialization.MapCodec<? extends Block> codec();

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.block(); }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos) : Shapes.empty();
    }

    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCollisionShape(state, level, pos, context);
    }

    protected VoxelShape getInteractionShape(BlockState state, BlockGetter level, BlockPos pos) { return Shapes.empty(); }
    /**
     * Always a full cube here; Minecraft's default returns the state's own shape, so a smaller
     * block occludes only that.
     */
    protected VoxelShape getOcclusionShape(BlockState state) { return Shapes.block(); }

    /** The menu that this block opens when used; none for a plain block. */
    protected net.minecraft.world.MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) { return null; }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { }
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { }
    protected boolean isRandomlyTicking(BlockState state) { return properties.isRandomlyTicking; }
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }

    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction,
                                     BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        return state;
    }

    /** How far (at most) a block with a random offset is shifted sideways. */
    protected float getMaxHorizontalOffset() { return 0.25F; }

    protected boolean isCollisionShapeFullBlock(BlockState state, BlockGetter level, BlockPos pos) {
        VoxelShape s = state.getCollisionShape(level, pos);
        return s.toAabbs().size() == 1 && s.bounds().equals(Shapes.block().bounds());
    }

    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return switch (type) {
            case LAND -> !state.isCollisionShapeFullBlock(null, BlockPos.ZERO);
            // Never by water here; Minecraft's answers true when the state's fluid is water.
            case WATER -> false;
            case AIR -> !state.isCollisionShapeFullBlock(null, BlockPos.ZERO);
        };
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) { }
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) { }
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                   net.minecraft.world.level.redstone.Orientation orientation, boolean movedByPiston) { }
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects, boolean pastEdges) { }
    protected void onProjectileHit(Level level, BlockState state, BlockHitResult hit, Projectile projectile) { }
    protected void attack(BlockState state, Level level, BlockPos pos, Player player) { }
    protected void spawnAfterBreak(BlockState state, ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) { }

    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    protected boolean propagatesSkylightDown(BlockState state) { return !properties.canOcclude; }
    protected boolean useShapeForLightOcclusion(BlockState state) { return false; }
    protected boolean skipRendering(BlockState state, BlockState neighbor, Direction direction) { return false; }
    protected BlockState rotate(BlockState state, Rotation rotation) { return state; }
    protected BlockState mirror(BlockState state, Mirror mirror) { return state; }
    protected FluidState getFluidState(BlockState state) {
        // Here any state whose WATERLOGGED value is true holds still water; Minecraft's base
        // method always returns empty fluid and leaves waterlogging to the blocks that override
        // it.
        return state.getValueOrElse(net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED, false)
                ? net.minecraft.world.level.material.Fluids.WATER.getSource(false) : net.minecraft.world.level.material.Fluids.EMPTY.defaultFluidState();
    }
    protected boolean canBeReplaced(BlockState state, net.minecraft.world.level.material.Fluid fluid) { return properties.replaceable; }
    protected boolean isSignalSource(BlockState state) { return false; }
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }
    protected boolean hasAnalogOutputSignal(BlockState state) { return false; }
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) { return 0; }
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float f = state.getDestroySpeed(level, pos);
        // The player is ignored here: progress per tick is 1 / hardness / 30, so hardness 1.5
        // gives about 0.022 and a break after 45 ticks, and hardness 0 gives 1; Minecraft's
        // multiplies by the player's mining speed and divides by 100 instead of 30 without the
        // right tool.
        return f == -1.0F ? 0.0F : f == 0.0F ? 1.0F : 1.0F / f / 30.0F;
    }

    /**
     * No drops here, whatever the loot table; Minecraft's rolls this block's loot table with the
     * given parameters.
     */
    protected List<ItemStack> getDrops(BlockState state, net.minecraft.world.level.storage.loot.LootParams.Builder params) { return List.of(); }

    /** The key of this block's loot table, "blocks/<name>", or none for a block without loot. */
    public java.util.Optional<ResourceKey<net.minecraft.world.level.storage.loot.LootTable>> getLootTable() {
        // A block without an id simply has no loot table here, where Minecraft's fails on a
        // missing id.
        if (properties.noLootTable || properties.id == null) return java.util.Optional.empty();
        return java.util.Optional.of(ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE,
                properties.id.identifier().withPrefix("blocks/")));
    }

    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        return new ItemStack(state.getBlock().asItem());
    }

    /** A block's settings, as the game's builder collects them. */
    public static class Properties {
        ResourceKey<Block> id;
        boolean hasCollision = true;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        float explosionResistance;
        float destroyTime;
        boolean requiresCorrectToolForDrops;
        boolean isRandomlyTicking;
        float friction = 0.6F;
        float speedFactor = 1.0F;
        float jumpFactor = 1.0F;
        boolean canOcclude = true;
        boolean isAir;
        boolean replaceable;
        boolean noLootTable;
        boolean dynamicShape;
        boolean ignitedByLava;
        PushReaction pushReaction = PushReaction.NORMAL;
        MapColor mapColor = MapColor.NONE;
        NoteBlockInstrument instrument = NoteBlockInstrument.HARP;
        OffsetType offsetType = OffsetType.NONE;
        StatePredicate isSuffocating = (state, level, pos) -> state.blocksMotion() && state.isCollisionShapeFullBlock(level, pos);

        private Properties() {
        }

        public static Properties of() {
            return new Properties();
        }

        public static Properties ofFullCopy(BlockBehaviour b) {
            // The full copy here is only the legacy copy, so noLootTable is left unset;
            // Minecraft's full copy carries over more fields than its legacy one.
            Properties p = ofLegacyCopy(b);
            return p;
        }

        public static Properties ofLegacyCopy(BlockBehaviour b) {
            Properties o = b.properties, p = new Properties();
            p.hasCollision = o.hasCollision;
            p.soundType = o.soundType;
            p.lightEmission = o.lightEmission;
            p.explosionResistance = o.explosionResistance;
            p.destroyTime = o.destroyTime;
            p.requiresCorrectToolForDrops = o.requiresCorrectToolForDrops;
            p.isRandomlyTicking = o.isRandomlyTicking;
            p.friction = o.friction;
            p.speedFactor = o.speedFactor;
            p.jumpFactor = o.jumpFactor;
            p.canOcclude = o.canOcclude;
            p.isAir = o.isAir;
            p.replaceable = o.replaceable;
            p.dynamicShape = o.dynamicShape;
            p.ignitedByLava = o.ignitedByLava;
            p.pushReaction = o.pushReaction;
            p.mapColor = o.mapColor;
            p.instrument = o.instrument;
            p.offsetType = o.offsetType;
            p.isSuffocating = o.isSuffocating;
            return p;
        }

        public Properties setId(ResourceKey<Block> id) { this.id = id; return this; }
        public ResourceKey<Block> id() { return id; }
        public Properties mapColor(MapColor c) { this.mapColor = c; return this; }
        /**
         * The dye is dropped here, so the map colour stays as it was; Minecraft's sets it from the
         * dye.
         */
        public Properties mapColor(net.minecraft.world.item.DyeColor c) { return this; }
        /**
         * The function is dropped too; Minecraft's evaluates it for each state.
         */
        public Properties mapColor(java.util.function.Function<BlockState, MapColor> f) { return this; }
        public Properties noCollision() { this.hasCollision = false; this.canOcclude = false; return this; }
        public Properties noOcclusion() { this.canOcclude = false; return this; }
        public Properties friction(float f) { this.friction = f; return this; }
        public Properties speedFactor(float f) { this.speedFactor = f; return this; }
        public Properties jumpFactor(float f) { this.jumpFactor = f; return this; }
        public Properties sound(SoundType s) { this.soundType = s; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> f) { this.lightEmission = f; return this; }
        public Properties strength(float destroyTime, float resistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, resistance);
            return this;
        }
        public Properties strength(float f) { return strength(f, f); }
        public Properties instabreak() { return strength(0.0F); }
        public Properties destroyTime(float f) { this.destroyTime = f; return this; }
        public Properties explosionResistance(float f) { this.explosionResistance = Math.max(0.0F, f); return this; }
        public Properties randomTicks() { this.isRandomlyTicking = true; return this; }
        public Properties dynamicShape() { this.dynamicShape = true; return this; }
        public Properties noLootTable() { this.noLootTable = true; return this; }
        public Properties ignitedByLava() { this.ignitedByLava = true; return this; }
        /**
         * liquid, forceSolidOn and forceSolidOff change nothing here, where Minecraft's set the
         * flags behind a state's liquid and solid answers.
         */
        public Properties liquid() { return this; }
        public Properties forceSolidOn() { return this; }
        public Properties forceSolidOff() { return this; }
        public Properties pushReaction(PushReaction r) { this.pushReaction = r; return this; }
        public Properties air() { this.isAir = true; return this; }
        /**
         * This and the predicates below, up to emissiveRendering, are dropped here, so no block
         * changes spawning, redstone conduction, view blocking or post-processing; Minecraft's
         * keeps each.
         */
        public Properties isValidSpawn(StateArgumentPredicate<net.minecraft.world.entity.EntityType<?>> predicate) { return this; }
        public Properties isRedstoneConductor(StatePredicate p) { return this; }
        public Properties isSuffocating(StatePredicate p) { this.isSuffocating = p; return this; }
        public Properties isViewBlocking(StatePredicate p) { return this; }
        public Properties postProcess(StatePredicate p) { return this; }
        public Properties hasPostProcess(StatePredicate p) { return this; }
        public Properties emissiveRendering(StatePredicate p) { return this; }
        public Properties requiresCorrectToolForDrops() { this.requiresCorrectToolForDrops = true; return this; }
        public Properties instrument(NoteBlockInstrument i) { this.instrument = i; return this; }
        public Properties replaceable() { this.replaceable = true; return this; }
        public Properties offsetType(OffsetType t) { this.offsetType = t; return this; }
        public Properties noTerrainParticles() { return this; }
        public Properties noDrops() { this.noLootTable = true; return this; }
    }

    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A argument);
    }

    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    public enum OffsetType {
        NONE, XZ, XYZ
    }

    /** The values of one block state and what they ask of the block. */
    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        protected abstract BlockState asState();

        public Block getBlock() { return owner; }
        public boolean is(Block b) { return owner == b; }
        public boolean is(net.minecraft.tags.TagKey<Block> tag) { return net.minecraft.core.registries.BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag); }
        public boolean is(net.minecraft.core.Holder<Block> holder) { return holder.value() == owner; }
        public boolean isAir() { return owner.properties.isAir; }
        public boolean canOcclude() { return owner.properties.canOcclude; }

        public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, boolean includeData) {
            return owner.getCloneItemStack(level, pos, (BlockState) this, includeData);
        }

        /** How much this block powers an enchanting table near it. */
        public float getEnchantPowerBonus(LevelReader level, BlockPos pos) { return owner.getEnchantPowerBonus(asState(), level, pos); }

        /** How much light this block takes away: all of it when it fills its space, else none. */
        public int getLightDampening() { return canOcclude() ? 15 : 0; }
        public boolean isSolidRender() { return owner.properties.canOcclude && isCollisionShapeFullBlock(null, BlockPos.ZERO); }
        /**
         * Any colliding non-air block counts as solid here, and forceSolidOn or forceSolidOff have
         * no effect; Minecraft's honours those flags and otherwise judges by the size of the
         * collision shape.
         */
        public boolean isSolid() { return owner.hasCollision && !owner.properties.isAir; }
        /**
         * Equals isSolid here; Minecraft's also answers false for cobwebs and bamboo saplings.
         */
        public boolean blocksMotion() { return isSolid(); }
        public boolean canBeReplaced() { return owner.properties.replaceable; }
        /**
         * The context is ignored here; Minecraft's also refuses when the item being placed is this
         * block's own item.
         */
        public boolean canBeReplaced(net.minecraft.world.item.context.BlockPlaceContext ctx) { return canBeReplaced(); }
        public boolean hasBlockEntity() { return owner instanceof net.minecraft.world.level.block.EntityBlock; }
        public boolean isRandomlyTicking() { return owner.isRandomlyTicking(asState()); }
        public boolean isSignalSource() { return owner.isSignalSource(asState()); }
        public int getLightEmission() { return owner.properties.lightEmission.applyAsInt(asState()); }
        /** The light this state gives off where it stands (NeoForge's form): its own light level. */
        public int getLightEmission(BlockGetter level, BlockPos pos) { return getLightEmission(); }
        public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) { return owner.getDestroyProgress(asState(), player, level, pos); }
        public boolean isSuffocating(BlockGetter level, BlockPos pos) { return owner.properties.isSuffocating.test(asState(), level, pos); }
        public MapColor getMapColor(BlockGetter level, BlockPos pos) { return owner.properties.mapColor; }
        public SoundType getSoundType() { return owner.soundType; }
        public PushReaction getPistonPushReaction() { return owner.properties.pushReaction; }
        public NoteBlockInstrument instrument() { return owner.properties.instrument; }
        public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties.destroyTime; }
        public boolean requiresCorrectToolForDrops() { return owner.properties.requiresCorrectToolForDrops; }
        public FluidState getFluidState() { return owner.getFluidState(asState()); }
        public RenderShape getRenderShape() { return owner.getRenderShape(asState()); }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }
        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getShape(asState(), level, pos, ctx); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getCollisionShape(asState(), level, pos, ctx); }
        public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getVisualShape(asState(), level, pos, ctx); }

        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
            return owner.isCollisionShapeFullBlock(asState(), level, pos);
        }

        public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(asState(), level, pos); }

        /** The seed that picks a random model variant at a position. */
        public long getSeed(BlockPos pos) { return net.minecraft.util.Mth.getSeed(pos.getX(), pos.getY(), pos.getZ()); }

        public Vec3 getOffset(BlockPos pos) {
            if (owner.properties.offsetType == OffsetType.NONE) return Vec3.ZERO;
            long seed = net.minecraft.util.Mth.getSeed(pos.getX(), 0, pos.getZ());
            double max = owner.getMaxHorizontalOffset();
            double dx = net.minecraft.util.Mth.clamp(((seed & 15L) / 15.0F - 0.5) * 0.5, -max, max);
            double dz = net.minecraft.util.Mth.clamp(((seed >> 8 & 15L) / 15.0F - 0.5) * 0.5, -max, max);
            // The vertical reach is a fixed 0.2 here; Minecraft's asks the block's
            // getMaxVerticalOffset, whose default is 0.2 too.
            double dy = owner.properties.offsetType == OffsetType.XYZ ? ((seed >> 4 & 15L) / 15.0F - 1.0) * 0.2 : 0.0;
            return new Vec3(dx, dy, dz);
        }

        public BlockState rotate(Rotation r) { return owner.rotate(asState(), r); }
        public net.minecraft.world.MenuProvider getMenuProvider(Level level, BlockPos pos) { return owner.getMenuProvider(asState(), level, pos); }
        /** The registry entry of this state's block. */
        public net.minecraft.core.Holder<Block> typeHolder() { return owner.builtInRegistryHolder(); }
        public BlockState mirror(Mirror m) { return owner.mirror(asState(), m); }
        public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(asState(), level, pos, random); }
        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(asState(), level, pos, random); }

        public BlockState updateShape(LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction d, BlockPos npos,
                                      BlockState nstate, RandomSource random) {
            return owner.updateShape(asState(), level, ticks, pos, d, npos, nstate, random);
        }

        /** The six neighbours take their shape again beside this state at pos. */
        public final void updateNeighbourShapes(net.minecraft.world.level.LevelAccessor level, BlockPos pos, int flags) {
            for (Direction d : Direction.values()) {
                BlockPos n = pos.relative(d);
                BlockState was = level.getBlockState(n);
                BlockState nu = was.updateShape(level, level, n, d.getOpposite(), pos, asState(), level.getRandom());
                if (nu != was) level.setBlock(n, nu, (flags & ~Block.UPDATE_SUPPRESS_DROPS) | Block.UPDATE_KNOWN_SHAPE);
            }
        }

        public boolean isPathfindable(PathComputationType type) { return owner.isPathfindable(asState(), type); }

        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit);
        }

        public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.useItemOn(stack, asState(), level, hit.getBlockPos(), player, hand, hit);
        }

        public void entityInside(Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects, boolean pastEdges) {
            owner.entityInside(asState(), level, pos, entity, effects, pastEdges);
        }

        public void onPlace(Level level, BlockPos pos, BlockState old, boolean moved) { owner.onPlace(asState(), level, pos, old, moved); }
        public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean moved) { owner.affectNeighborsAfterRemoval(asState(), level, pos, moved); }
        public void handleNeighborChanged(Level level, BlockPos pos, Block b, net.minecraft.world.level.redstone.Orientation o, boolean moved) {
            owner.neighborChanged(asState(), level, pos, b, o, moved);
        }
    
        public List<ItemStack> getDrops(net.minecraft.world.level.storage.loot.LootParams.Builder params) { return owner.getDrops(asState(), params); }
        /** Whether this face can hold something up: here, when the block is a full solid cube. */
        public boolean isFaceSturdy(net.minecraft.world.level.BlockGetter level, BlockPos pos, net.minecraft.core.Direction face) {
            // The face is ignored here, so a bottom slab supports nothing on any face; Minecraft's
            // tests the support shape on that face, so the slab's lower face is sturdy.
            return isSolid() && isCollisionShapeFullBlock(level, pos);
        }
        /** The sound of this block where it stands, for whoever is there (NeoForge's form). */
        public net.minecraft.world.level.block.SoundType getSoundType(net.minecraft.world.level.LevelReader level, BlockPos pos,
                net.minecraft.world.entity.Entity entity) {
            return getSoundType();
        }
}
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }

    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) { return isCollisionShapeFullBlockOf(state, level, pos) ? 0.2F : 1.0F; }

    private static boolean isCollisionShapeFullBlockOf(BlockState state, BlockGetter level, BlockPos pos) { return state.isCollisionShapeFullBlock(level, pos); }

    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) { return getCollisionShape(state, level, pos, CollisionContext.empty()); }
    public net.minecraft.world.level.material.MapColor defaultMapColor() { return properties.mapColor; }
    public static <B extends net.minecraft.world.level.block.Block> com.mojang.serialization.MapCodec<B> simpleCodec(
            java.util.function.Function<Properties, B> factory) {
        return net.minecraft.world.level.block.Block.simpleCodec(factory);
    }
}
