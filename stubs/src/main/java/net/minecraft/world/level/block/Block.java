// Stand-in for Minecraft's Block: only the members that the mod calls.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.function.Function;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final MapCodec<Block> CODEC = simpleCodec(Block::new);
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_SKIP_SHAPE_UPDATE_ON_WIRE = 128;
    public static final int UPDATE_NONE = 4;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private Item item;
    private final String descriptionId;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        registerDefaultState(gameDefault(stateDefinition.any()));
        this.descriptionId = properties.id() == null ? "block.unregistered"
                : "block." + properties.id().identifier().getNamespace() + "." + properties.id().identifier().getPath().replace('/', '.');
    }

    /** NeoForge: the state this block becomes when a tool does something to it, or null. */
    @javax.annotation.Nullable
    public BlockState getToolModifiedState(BlockState state, net.minecraft.world.item.context.UseOnContext context,
            net.neoforged.neoforge.common.ItemAbility ability, boolean simulate) {
        // Always null here, so no tool ever changes a block; NeoForge's default gives the
        // stripped, tilled or flattened state when the held item can perform the matching ability.
        return null;
    }

    public static <B extends Block> MapCodec<B> simpleCodec(Function<BlockBehaviour.Properties, B> factory) {
        // Always builds the block from default properties and reads or writes nothing, unlike the
        // game's simple codec, which encodes the block's properties.
        return MapCodec.unit(() -> factory.apply(BlockBehaviour.Properties.of()));
    }

    @Override protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /** A shape from pixel coordinates (0..16). */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    /** A centred column of the given width (in pixels) from y1 to y2. */
    public static VoxelShape column(double width, double y1, double y2) {
        return column(width, width, y1, y2);
    }

    public static VoxelShape column(double xWidth, double zWidth, double y1, double y2) {
        double hx = xWidth / 2.0, hz = zWidth / 2.0;
        return box(8.0 - hx, y1, 8.0 - hz, 8.0 + hx, y2, 8.0 + hz);
    }

    public static VoxelShape cube(double size) {
        return cube(size, size, size);
    }

    public static VoxelShape cube(double x, double y, double z) {
        double hy = y / 2.0;
        return column(x, z, 8.0 - hy, 8.0 + hy);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    /**
     * The game's own kinds of block start with their switches off (not open, powered, lit or waterlogged; a
     * campfire burns and a wall has its post); a kind of the mod's own starts from the first state, as in the game.
     */
    private BlockState gameDefault(BlockState s) {
        Class<?> c = getClass();
        while (c != Block.class) {
            try {
                c.getDeclaredMethod("createBlockStateDefinition", StateDefinition.Builder.class);
                break;
            } catch (NoSuchMethodException e) {
                c = c.getSuperclass();
            }
        }
        if (!c.getName().startsWith("net.minecraft.")) return s;
        for (net.minecraft.world.level.block.state.properties.Property<?> p : s.getProperties()) {
            if (p instanceof net.minecraft.world.level.block.state.properties.BooleanProperty b) {
                s = s.setValue(b, b == net.minecraft.world.level.block.state.properties.BlockStateProperties.UP
                        || b == net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT && this instanceof CampfireBlock);
            }
        }
        return s;
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() { return defaultBlockState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }
    /** The power it gives an enchanting table: the game's blocks of the power-provider tag give 1; the stand-in keeps no block tags, so 0. */
    public float getEnchantPowerBonus(BlockState state, net.minecraft.world.level.LevelReader level, BlockPos pos) { return 0.0F; }
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) { }
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) { }
    /**
     * Does nothing here; the game's block deals fall damage to the entity.
     */
    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, double fallDistance) { }
    /**
     * Does nothing here; the game's block stops the entity's downward speed when it lands.
     */
    public void updateEntityMovementAfterFallOn(BlockGetter level, Entity entity) { }
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) { }
    /**
     * Returns the state and does nothing else, unlike the game, which also shows break particles
     * and sends a block-destroy game event.
     */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) { return state; }
    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) { }
    public void wasExploded(ServerLevel level, BlockPos pos, net.minecraft.world.level.Explosion explosion) { }
    public float getFriction() { return friction; }
    public float getSpeedFactor() { return speedFactor; }
    public float getJumpFactor() { return jumpFactor; }
    public float getExplosionResistance() { return explosionResistance; }

    public String getDescriptionId() { return descriptionId; }
    public net.minecraft.network.chat.MutableComponent getName() { return Component.translatable(descriptionId); }

    /** The item of this block: set when its BlockItem is made. */
    @Override public Item asItem() {
        return item == null ? net.minecraft.world.item.Items.AIR : item;
    }

    public void setItem(Item item) { this.item = item; }

    public static Block byItem(Item item) {
        return item instanceof net.minecraft.world.item.BlockItem b ? b.getBlock() : Blocks.AIR;
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity be) {
        return getDrops(state, level, pos, be, null, ItemStack.EMPTY);
    }
    /** What the block drops: no loot tables here, so only what a block itself says it drops. */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity be, Entity entity, ItemStack tool) {
        net.minecraft.world.level.storage.loot.LootParams.Builder params = new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, net.minecraft.world.phys.Vec3.atCenterOf(pos))
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.TOOL, tool)
                .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, entity)
                .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_ENTITY, be);
        return state.getDrops(params);
    }

    /**
     * Drops nothing here, unlike the game, which drops the block's loot.
     */
    public static void dropResources(BlockState state, Level level, BlockPos pos) { }

    /** Drops what the block gives when broken with {@code tool}, then lets the block do its own after-break work. */
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity be, Entity entity, ItemStack tool) {
        if (level instanceof ServerLevel sl) {
            getDrops(state, sl, pos, be, entity, tool).forEach(stack -> popResource(sl, pos, stack));
            state.getBlock().spawnAfterBreak(state, sl, pos, tool, true);
        }
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // Puts the item at the exact block centre and ignores the block-drops game rule, unlike
        // the game, which scatters it a little at random and drops nothing when that rule is off.
        if (level instanceof ServerLevel sl && !stack.isEmpty()) {
            net.minecraft.world.entity.item.ItemEntity e = new net.minecraft.world.entity.item.ItemEntity(
                    sl, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
            sl.addFreshEntity(e);
        }
    }

    /** The state as its neighbours would shape it; the stand-in changes nothing. */
    /** The state as its neighbours shape it (a fence joins the fences beside it). */
    public static BlockState updateFromNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos) {
        BlockState s = state;
        // Visits the sides in Direction's own order (down, up, north, south, west, east), not in
        // the game's order of west, east, north, south, down, up.
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            s = s.updateShape(level, level, pos, d, n, level.getBlockState(n), level.getRandom());
        }
        return s;
    }

    public static BlockState rotatePillar(BlockState state, Rotation rotation) {
        return switch (rotation) {
            case COUNTERCLOCKWISE_90, CLOCKWISE_90 -> switch (state.getValue(BlockStateProperties.AXIS)) {
                case X -> state.setValue(BlockStateProperties.AXIS, Direction.Axis.Z);
                case Z -> state.setValue(BlockStateProperties.AXIS, Direction.Axis.X);
                default -> state;
            };
            default -> state;
        };
    }

    @Override public String toString() {
        return "Block{" + net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this) + "}";
    }

    /** This block's default state with every property it shares with {@code other} copied over. */
    public BlockState withPropertiesOf(BlockState other) {
        BlockState s = defaultBlockState();
        for (net.minecraft.world.level.block.state.properties.Property<?> p : other.getProperties()) {
            if (s.hasProperty(p)) s = copyProperty(other, s, p);
        }
        return s;
    }
    private static <T extends Comparable<T>> BlockState copyProperty(BlockState from, BlockState to,
            net.minecraft.world.level.block.state.properties.Property<T> p) {
        return to.setValue(p, from.getValue(p));
    }
    /** Number ids of block states, given out in the order they are first asked for. */
    private static final java.util.List<BlockState> STATE_IDS = new java.util.ArrayList<>();
    private static final java.util.Map<BlockState, Integer> IDS_BY_STATE = new java.util.HashMap<>();
    public static synchronized int getId(BlockState state) {
        if (state == null) return 0;
        return IDS_BY_STATE.computeIfAbsent(state, s -> {
            STATE_IDS.add(s);
            return STATE_IDS.size() - 1;
        });
    }
    public static synchronized BlockState stateById(int id) {
        return id >= 0 && id < STATE_IDS.size() ? STATE_IDS.get(id) : Blocks.AIR.defaultBlockState();
    }
    /** The shape of every state of this block, worked out once. */
    protected java.util.function.Function<BlockState, net.minecraft.world.phys.shapes.VoxelShape> getShapeForEachState(
            java.util.function.Function<BlockState, net.minecraft.world.phys.shapes.VoxelShape> shape) {
        java.util.Map<BlockState, net.minecraft.world.phys.shapes.VoxelShape> shapes = new java.util.HashMap<>();
        for (BlockState s : getStateDefinition().getPossibleStates()) shapes.put(s, shape.apply(s));
        return s -> shapes.computeIfAbsent(s, shape);
    }

    /** Whether one box of the shape covers the whole face of the block on that side. */
    public static boolean isFaceFull(net.minecraft.world.phys.shapes.VoxelShape shape, net.minecraft.core.Direction face) {
        double e = 1.0E-7;
        // A face that two or more boxes cover only together counts as not full here, unlike the
        // game, which tests the whole shape's face at once.
        for (net.minecraft.world.phys.AABB b : shape.toAabbs()) {
            boolean raakt = switch (face) {
                case DOWN -> b.minY <= e; case UP -> b.maxY >= 1 - e;
                case NORTH -> b.minZ <= e; case SOUTH -> b.maxZ >= 1 - e;
                case WEST -> b.minX <= e; case EAST -> b.maxX >= 1 - e;
            };
            boolean x = b.minX <= e && b.maxX >= 1 - e, y = b.minY <= e && b.maxY >= 1 - e, z = b.minZ <= e && b.maxZ >= 1 - e;
            boolean vol = switch (face.getAxis()) { case X -> y && z; case Y -> x && z; case Z -> x && y; };
            if (raakt && vol) return true;
        }
        return false;
    }

    /** This block's entry in the block registry. */
    public net.minecraft.core.Holder.Reference<Block> builtInRegistryHolder() {
        return net.minecraft.core.registries.BuiltInRegistries.BLOCK.getResourceKey(this)
                .flatMap(k -> net.minecraft.core.registries.BuiltInRegistries.BLOCK.get(k)).orElseThrow();
    }
}
