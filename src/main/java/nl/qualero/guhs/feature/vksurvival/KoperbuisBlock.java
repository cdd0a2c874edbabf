/*
 * Copper pipe blocks that weather like vanilla copper unless waxed, in three shapes: a straight
 * piece, a bend and a valve. Each subclass reports its open ends through einden, and the shared
 * code uses that one list for the outline shape, for verbindt (whether a side connects) and for
 * where particles appear. The valve overrides verbindt so that a closed valve connects on no side
 * while keeping both ends for shape and particles. Turning a bend or switching a valve writes the
 * new state and then calls VadsKracht.herbouw at that position.
 */
package nl.qualero.guhs.feature.vksurvival;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.ItemAbilities;

import nl.qualero.guhs.feature.vadskracht.VadsKracht;

/**
 * De koperen VK-buizen. Ongewaxt verweren ze zoals ander koper; met een
 * honingraat kun je ze waxen.
 *
 * <ul>
 *   <li>{@link Recht} — een recht stuk langs één as.</li>
 *   <li>{@link BochtBlok} — een bocht tussen twee loodrechte kanten.</li>
 *   <li>{@link Klep} — een recht stuk dat open (verbonden) of dicht kan staan.</li>
 * </ul>
 */
public abstract class KoperbuisBlock extends VkKnoopBlock implements WeatheringCopper {

    /**
     * AXIS is used by the straight piece and the valve, BOCHT only by the bend and OPEN only by
     * the valve; each subclass adds just the ones it reads to its state definition.
     */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;
    public static final EnumProperty<Bocht> BOCHT = EnumProperty.create("bocht", Bocht.class);
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    /** Alle twaalf bochten, elk tussen twee loodrechte kanten. */
    public enum Bocht implements StringRepresentable {
        /**
         * The order of these constants is the order in which sneak-clicking cycles a bend, and the
         * lowercased names are what block states are saved under, so reordering or renaming
         * changes both.
         */
        NOORD_OOST(Direction.NORTH, Direction.EAST),
        NOORD_WEST(Direction.NORTH, Direction.WEST),
        ZUID_OOST(Direction.SOUTH, Direction.EAST),
        ZUID_WEST(Direction.SOUTH, Direction.WEST),
        NOORD_BOVEN(Direction.NORTH, Direction.UP),
        NOORD_ONDER(Direction.NORTH, Direction.DOWN),
        ZUID_BOVEN(Direction.SOUTH, Direction.UP),
        ZUID_ONDER(Direction.SOUTH, Direction.DOWN),
        OOST_BOVEN(Direction.EAST, Direction.UP),
        OOST_ONDER(Direction.EAST, Direction.DOWN),
        WEST_BOVEN(Direction.WEST, Direction.UP),
        WEST_ONDER(Direction.WEST, Direction.DOWN);

        public final Direction a;
        public final Direction b;

        Bocht(Direction a, Direction b) {
            this.a = a;
            this.b = b;
        }

        /**
         * True when d is one of the two ends of this bend.
         */
        public boolean heeft(Direction d) {
            return d == a || d == b;
        }

        /** De bocht tussen twee (loodrechte) kanten, of {@code null}. */
        @Nullable
        public static Bocht van(Direction x, Direction y) {
            // The order of x and y does not matter, and every perpendicular pair appears in
            // exactly one constant: van(EAST, NORTH) gives NOORD_OOST. Equal or opposite
            // directions (such as NORTH and SOUTH) match no constant, so the result is null.
            for (Bocht b : values()) {
                if (b.heeft(x) && b.heeft(y) && x != y) {
                    return b;
                }
            }
            return null;
        }

        @Override
        public String getSerializedName() {
            // For example, ZUID_BOVEN is stored as "zuid_boven".
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * A centred 6×6×6 core in 1/16-block units (5 to 11 on each axis), present whatever the ends
     * are.
     */
    private static final VoxelShape HUB = Block.box(5, 5, 5, 11, 11, 11);
    /**
     * Each arm runs from a face of the core to the block edge; NORTH, for example, spans z 0 to 5
     * and so meets the core at z = 5.
     */
    private static final Map<Direction, VoxelShape> ARM = new EnumMap<>(Direction.class);

    static {
        ARM.put(Direction.NORTH, Block.box(5, 5, 0, 11, 11, 5));
        ARM.put(Direction.SOUTH, Block.box(5, 5, 11, 11, 11, 16));
        ARM.put(Direction.WEST, Block.box(0, 5, 5, 5, 11, 11));
        ARM.put(Direction.EAST, Block.box(11, 5, 5, 16, 11, 11));
        ARM.put(Direction.DOWN, Block.box(5, 0, 5, 11, 5, 11));
        ARM.put(Direction.UP, Block.box(5, 11, 5, 11, 16, 11));
    }

    private static final net.minecraft.core.particles.DustParticleOptions ROZE =
            new net.minecraft.core.particles.DustParticleOptions(0xFF8CD2, 0.8F);

    /**
     * Weathering stage returned by getAge, which WeatheringCopper uses to find the next block in
     * the chain.
     */
    private final WeatheringCopper.WeatherState fase;
    private final boolean gewaxt;

    protected KoperbuisBlock(BlockBehaviour.Properties properties, WeatheringCopper.WeatherState fase, boolean gewaxt) {
        super(properties);
        this.fase = fase;
        this.gewaxt = gewaxt;
    }

    @Override
    public WeatheringCopper.WeatherState getAge() {
        return fase;
    }

    public boolean gewaxt() {
        return gewaxt;
    }

    /** De kanten van dit stuk waar de stroom door kan. */
    public abstract Direction[] einden(BlockState state);

    /**
     * A side connects only if it is one of the ends from einden.
     */
    @Override
    public boolean verbindt(BlockState state, Direction kant) {
        for (Direction d : einden(state)) {
            if (d == kant) {
                return true;
            }
        }
        return false;
    }

    // ---- vorm: een kern met een arm naar elk eind ------------------------------

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Unions the core with one arm per end; for a straight piece on the Z axis this gives the
        // core plus the north and south arms, a rod that runs the full block length.
        VoxelShape v = HUB;
        for (Direction d : einden(state)) {
            v = Shapes.or(v, ARM.get(d));
        }
        return v;
    }

    // ---- blokentiteit ----------------------------------------------------------

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every pipe variant gets the same VkKern.Kijker block entity.
        return new VkKern.Kijker(pos, state);
    }

    // ---- waxen -----------------------------------------------------------------

    /** Alleen ongewaxt koper dat nog een volgende fase heeft, tikt willekeurig. */
    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        // The last weathering stage has no next block, so it stops ticking; waxed pipes never
        // tick.
        return !gewaxt && WeatheringCopper.getNext(state.getBlock()).isPresent();
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) {
        // changeOverTime comes from the weathering interface and chooses the next-stage block on
        // its own odds.
        if (!gewaxt) {
            changeOverTime(state, level, pos, random);
        }
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // Passing here lets the held item's own use run (honeycomb waxing, axe scraping or wax
        // removal); any other item goes on to VkKnoopBlock's handling.
        if (stack.is(Items.HONEYCOMB)
                || stack.canPerformAction(ItemAbilities.AXE_SCRAPE)
                || stack.canPerformAction(ItemAbilities.AXE_WAX_OFF)) {
            // waxen of schrapen — dat regelt de vanilla-logica.
            return InteractionResult.PASS;
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    /** Roze stofdeeltjes bij een eind zolang de buis aan staat; een klep geeft soms ook rook. */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, net.minecraft.util.RandomSource r) {
        // Only while AAN is true, and then on about one call in 14.
        if (!state.getValue(AAN) || r.nextInt(14) != 0) {
            return;
        }
        Direction[] e = einden(state);
        // Picks one end at random; all three subclasses return two ends.
        Direction d = e[r.nextInt(e.length)];
        // Puts the particle 0.3 from the centre toward that end, so an EAST end gives x =
        // pos.getX() + 0.8.
        double x = pos.getX() + 0.5 + d.getStepX() * 0.3;
        double y = pos.getY() + 0.5 + d.getStepY() * 0.3;
        double z = pos.getZ() + 0.5 + d.getStepZ() * 0.3;
        // Spawned 0.2 above the end with a small Gaussian horizontal spread and a slow upward
        // drift of 0.02.
        level.addParticle(ROZE, x + r.nextGaussian() * 0.08, y + 0.2, z + r.nextGaussian() * 0.08, 0, 0.02, 0);
        // On a valve, about one in three of those particles also comes with a puff of smoke above
        // the block.
        if (this instanceof Klep && r.nextInt(3) == 0) {
            level.addParticle(net.minecraft.core.particles.ParticleTypes.WHITE_SMOKE,
                    pos.getX() + 0.5, pos.getY() + 0.9, pos.getZ() + 0.5, 0, 0.04, 0);
        }
    }

    // =============================================================================
    // RECHT — een recht stuk langs één as
    // =============================================================================

    public static class Recht extends KoperbuisBlock {

        /**
         * The weathering stage and the wax flag are constructor arguments rather than block
         * properties, so the codec is built per instance with a lambda that captures them.
         */
        private final MapCodec<KoperbuisBlock.Recht> codec;

        public Recht(BlockBehaviour.Properties properties, WeatheringCopper.WeatherState fase, boolean gewaxt) {
            super(properties, fase, gewaxt);
            this.codec = simpleCodec(props -> new KoperbuisBlock.Recht(props, fase, gewaxt));
            // A new straight piece runs along Z and starts switched off.
            registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.Z).setValue(AAN, false));
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return codec;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            // AAN must be in the state definition because animateTick reads it.
            builder.add(AXIS, AAN);
        }

        @Override
        public Direction[] einden(BlockState state) {
            Direction.Axis a = state.getValue(AXIS);
            // Both directions along the axis, so axis X gives WEST and EAST.
            return new Direction[]{Direction.fromAxisAndDirection(a, Direction.AxisDirection.NEGATIVE),
                    Direction.fromAxisAndDirection(a, Direction.AxisDirection.POSITIVE)};
        }

        @Override
        @Nullable
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            // The axis follows the face that was clicked: placing against the top of a block gives
            // a vertical pipe.
            return defaultBlockState().setValue(AXIS, context.getClickedFace().getAxis());
        }

        @Override
        protected BlockState rotate(BlockState state, Rotation rotation) {
            // Rotating by 90° swaps the X and Z axes; Y stays as it is.
            return net.minecraft.world.level.block.RotatedPillarBlock.rotatePillar(state, rotation);
        }
    }

    // =============================================================================
    // BOCHT-BLOK — een bocht tussen twee loodrechte kanten
    // =============================================================================

    public static class BochtBlok extends KoperbuisBlock {

        /**
         * Built per instance for the same reason as in the straight piece.
         */
        private final MapCodec<KoperbuisBlock.BochtBlok> codec;

        public BochtBlok(BlockBehaviour.Properties properties, WeatheringCopper.WeatherState fase, boolean gewaxt) {
            super(properties, fase, gewaxt);
            this.codec = simpleCodec(props -> new KoperbuisBlock.BochtBlok(props, fase, gewaxt));
            // A new bend starts as NOORD_ONDER and switched off.
            registerDefaultState(stateDefinition.any().setValue(BOCHT, Bocht.NOORD_ONDER).setValue(AAN, false));
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return codec;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BOCHT, AAN);
        }

        @Override
        public Direction[] einden(BlockState state) {
            Bocht b = state.getValue(BOCHT);
            return new Direction[]{b.a, b.b};
        }

        @Override
        @Nullable
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            // Het ene eind wijst naar het aangeklikte blok; het andere zoekt een
            // buur die aansluit, anders volgt het de kijkrichting.
            Direction a = context.getClickedFace().getOpposite();
            // First end a points back at the block that was clicked.
            net.minecraft.world.level.Level level = context.getLevel();
            BlockPos pos = context.getClickedPos();
            Direction b = null;
            // Tries directions in Direction.values() order and skips a's axis, so b is always
            // perpendicular to a; the first neighbour that connects back wins.
            for (Direction d : Direction.values()) {
                if (d.getAxis() != a.getAxis()) {
                    BlockPos buur = pos.relative(d);
                    net.minecraft.world.level.block.state.BlockState s = level.getBlockState(buur);
                    // The neighbour must accept a connection on its own side that faces this
                    // block, hence d.getOpposite().
                    if (s.getBlock() instanceof VkKnoopBlock k && k.verbindt(s, d.getOpposite())) {
                        b = d;
                        break;
                    }
                }
            }
            if (b == null) {
                // A negative pitch means the player looks upward; with no player the pitch counts
                // as 0, which leads to the horizontal choice.
                float pitch = context.getPlayer() == null ? 0 : context.getPlayer().getXRot();
                // Up or down is only possible when a is horizontal; otherwise b would lie on a's
                // axis.
                if (a.getAxis() != Direction.Axis.Y && pitch < -35) {
                    b = Direction.UP;
                } else if (a.getAxis() != Direction.Axis.Y && pitch > 35) {
                    b = Direction.DOWN;
                } else {
                    // Uses the direction the player faces, turned clockwise if it is parallel to
                    // a: with a = NORTH and the player facing SOUTH, b becomes WEST, giving
                    // NOORD_WEST.
                    b = context.getHorizontalDirection();
                    if (b.getAxis() == a.getAxis()) {
                        b = b.getClockWise();
                    }
                }
            }
            // Every branch above leaves a and b on different axes, so van maps them to the
            // matching bend.
            Bocht bocht = Bocht.van(a, b);
            return defaultBlockState().setValue(BOCHT, bocht == null ? Bocht.NOORD_ONDER : bocht);
        }

        /** Shift + klik: de bocht naar de volgende stand draaien. */
        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                                   BlockHitResult hit) {
            // Only a sneak-click turns the bend; a plain click passes.
            if (!player.isSecondaryUseActive()) {
                return InteractionResult.PASS;
            }
            // The client returns SUCCESS without changing anything; the server writes the new
            // state.
            if (level instanceof ServerLevel server) {
                Bocht[] alle = Bocht.values();
                // Steps one place along the constant order and wraps from WEST_ONDER back to
                // NOORD_OOST, whether or not the new bend lines up with its neighbours.
                Bocht volgende = alle[(state.getValue(BOCHT).ordinal() + 1) % alle.length];
                // UPDATE_ALL notifies neighbours and sends the change to clients.
                server.setBlock(pos, state.setValue(BOCHT, volgende), Block.UPDATE_ALL);
                server.playSound(null, pos, SoundEvents.COPPER_PLACE,
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.7f, 1.3f);
                // Called after the state is written, so herbouw sees the bend's new ends.
                VadsKracht.herbouw(server, pos);
            }
            return InteractionResult.SUCCESS;
        }

        @Override
        protected BlockState rotate(BlockState state, Rotation rotation) {
            Bocht b = state.getValue(BOCHT);
            // Rotates both ends; they stay perpendicular, so a match exists. With CLOCKWISE_90,
            // NOORD_OOST becomes EAST and SOUTH, which is ZUID_OOST; vertical ends do not change.
            Bocht n = Bocht.van(rotation.rotate(b.a), rotation.rotate(b.b));
            return n == null ? state : state.setValue(BOCHT, n);
        }
    }

    // =============================================================================
    // KLEP — open = verbonden, dicht = onderbroken
    // =============================================================================

    public static class Klep extends KoperbuisBlock {

        /**
         * Built per instance for the same reason as in the straight piece.
         */
        private final MapCodec<KoperbuisBlock.Klep> codec;

        public Klep(BlockBehaviour.Properties properties, WeatheringCopper.WeatherState fase, boolean gewaxt) {
            super(properties, fase, gewaxt);
            this.codec = simpleCodec(props -> new KoperbuisBlock.Klep(props, fase, gewaxt));
            // A new valve lies along Z, starts open and starts switched off.
            registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.Z)
                    .setValue(OPEN, true).setValue(AAN, false));
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return codec;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(AXIS, OPEN, AAN);
        }

        @Override
        public Direction[] einden(BlockState state) {
            // The same two ends as a straight piece; open or closed does not change them.
            Direction.Axis a = state.getValue(AXIS);
            return new Direction[]{Direction.fromAxisAndDirection(a, Direction.AxisDirection.NEGATIVE),
                    Direction.fromAxisAndDirection(a, Direction.AxisDirection.POSITIVE)};
        }

        @Override
        public boolean verbindt(BlockState state, Direction kant) {
            // A closed valve connects on no side, while einden still returns both ends, so its
            // shape and particles stay the same.
            return state.getValue(OPEN) && super.verbindt(state, kant);
        }

        @Override
        public net.minecraft.network.chat.Component regel(BlockState state) {
            // The line of text chosen by whether the valve is open or closed.
            return net.minecraft.network.chat.Component.translatable(
                    state.getValue(OPEN) ? "guhs.vk.klep.open" : "guhs.vk.klep.dicht");
        }

        @Override
        @Nullable
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            return defaultBlockState().setValue(AXIS, context.getClickedFace().getAxis());
        }

        /** Een klik zet de klep om. */
        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                                   BlockHitResult hit) {
            // Only the server flips the valve; the player sees the resulting state as an overlay
            // message.
            if (level instanceof ServerLevel server) {
                boolean open = zet(server, pos, !state.getValue(OPEN));
                player.sendOverlayMessage(net.minecraft.network.chat.Component
                        .translatable(open ? "guhs.vk.klep.open" : "guhs.vk.klep.dicht"));
            }
            return InteractionResult.SUCCESS;
        }

        /** Zet een klep op {@code open}. Geeft die stand terug, of {@code false} als er geen klep staat. */
        public static boolean zet(ServerLevel level, BlockPos pos, boolean open) {
            // Works on whatever block is at pos, as long as its state has the OPEN property.
            BlockState state = level.getBlockState(pos);
            if (!state.hasProperty(OPEN)) {
                return false;
            }
            // If the valve already has the requested state, nothing happens: no sound, no smoke
            // and no herbouw.
            if (state.getValue(OPEN) != open) {
                level.setBlock(pos, state.setValue(OPEN, open), Block.UPDATE_ALL);
                level.playSound(null, pos, open ? SoundEvents.COPPER_TRAPDOOR_OPEN : SoundEvents.COPPER_TRAPDOOR_CLOSE,
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.7f, 1.2f);
                // Six smoke particles spread 0.15 sideways and 0.05 vertically above the block.
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.WHITE_SMOKE,
                        pos.getX() + 0.5, pos.getY() + 0.9, pos.getZ() + 0.5, 6, 0.15, 0.05, 0.15, 0.02);
                VadsKracht.herbouw(level, pos);
            }
            // Returns the requested state whether or not it changed anything.
            return open;
        }

        @Override
        protected BlockState rotate(BlockState state, Rotation rotation) {
            // Turns the valve like a straight piece, swapping X and Z on 90° rotations.
            return net.minecraft.world.level.block.RotatedPillarBlock.rotatePillar(state, rotation);
        }
    }
}
