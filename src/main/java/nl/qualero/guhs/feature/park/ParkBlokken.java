/*
 * Block classes for the nibble park, grouped as nested classes that are registered elsewhere. Two
 * shared blockstate properties carry data in the state itself: BEELD picks the statue kind and NR
 * picks the plaque number. Plaques pass their number to Park.lees when read. Statues leave drawing
 * to a BeeldBlockEntity. The eigen beeld moves item data into that entity when placed and back
 * into its single drop when broken, which EigenBeeldItem then reads for its tooltip.
 */
package nl.qualero.guhs.feature.park;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.block.NaarPlaatserBlock;
import nl.qualero.guhs.block.NaarPlaatserEntityBlock;

/** De blokken van het knabbelpark: lantaarn, prullenbak, plaquette en de beelden. */
public final class ParkBlokken {

    /** Welk beeld er op een parkbeeld staat. */
    public static final EnumProperty<Soort> BEELD = EnumProperty.create("beeld", Soort.class);
    /** Welke plaquette dit is, 1 tot {@link Park#PLAQUETTES}. */
    public static final IntegerProperty NR = IntegerProperty.create("nr", 1, Park.PLAQUETTES);

    /** De beelden van het park; elk heeft een eigen huid naar zijn naam. */
    public enum Soort implements StringRepresentable {
        /**
         * Each constant's lower-case name is the value stored in the "beeld" block state, so
         * renaming a constant changes what saved statues are read as.
         */
        LUNDE, JOOSTVADSJE, SUUSVADSJE, TRAPGUH, OPA_KAASGUH;

        @Override
        public String getSerializedName() {
            // Locale.ROOT keeps the lowercasing the same on every system language. For example
            // OPA_KAASGUH always becomes "opa_kaasguh".
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Holder for nested block classes and shared properties only.
     */
    private ParkBlokken() {
    }

    // ---------- lantaarn ----------

    /** Een lantaarn op een paal; het licht komt uit de eigenschappen. */
    public static class Lantaarn extends Block {
        /**
         * A 6-pixel-wide post over the full block height.
         */
        private static final VoxelShape VORM = Block.box(5, 0, 5, 11, 16, 11);

        public Lantaarn(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return VORM;
        }
    }

    // ---------- prullenbak ----------

    /** De prullenbak eet per klik één gewoon ding op; gereedschap en wapens zijn te mooi. */
    public static class Prullenbak extends Block {
        /**
         * A 10 by 10 bin that is 14 pixels high.
         */
        private static final VoxelShape VORM = Block.box(3, 0, 3, 13, 14, 13);

        public Prullenbak(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return VORM;
        }

        @Override
        protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                Player player, InteractionHand hand, BlockHitResult hit) {
            // An empty hand or anything that wears down is passed on.
            if (stack.isEmpty() || stack.isDamageableItem()) return InteractionResult.PASS;
            // Only the server removes the item, so a stack of 64 becomes 63 once per click. A null
            // player in playSound means the clicker hears it too. The client still answers SUCCESS
            // so the hand swings and the click goes no further.
            if (level instanceof ServerLevel server) {
                stack.shrink(1);
                server.playSound(null, pos, SoundEvents.COMPOSTER_FILL, SoundSource.BLOCKS, 0.8F, 1.0F);
            }
            return InteractionResult.SUCCESS;
        }
    }

    // ---------- plaquette ----------

    /** Een bronzen plaquette; lezen telt mee voor de lijn van het park. */
    public static class Plaquette extends NaarPlaatserBlock {
        /**
         * simpleCodec builds the plaque from its Properties alone; codec() hands this out for the
         * block type.
         */
        public static final MapCodec<Plaquette> CODEC = simpleCodec(Plaquette::new);
        /**
         * 12 by 12 pixels and 10 pixels high.
         */
        private static final VoxelShape VORM = Block.box(2, 0, 2, 14, 10, 14);

        public Plaquette(BlockBehaviour.Properties properties) {
            super(properties);
            // A new plaque faces north as number 1. Other numbers come from a state set when the
            // block is placed elsewhere.
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(NR, 1));
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            super.createBlockStateDefinition(builder);
            // NR is added after the parent's properties. The constructor's setValue(NR, 1) would
            // throw if it were missing from the definition.
            builder.add(NR);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return VORM;
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                BlockHitResult hit) {
            // The click counts only for a server player. The client gets SUCCESS without calling
            // Park.
            if (player instanceof ServerPlayer p) Park.lees(p, state.getValue(NR));
            return InteractionResult.SUCCESS;
        }
    }

    // ---------- beelden ----------

    /** Een stenen beeld op een plint; wie erop staat, zegt {@link #BEELD}. */
    public static class Beeld extends NaarPlaatserEntityBlock {
        /**
         * Rebuilds a Beeld from its Properties for serialization of the block type.
         */
        public static final MapCodec<Beeld> CODEC = simpleCodec(Beeld::new);
        private static final VoxelShape VORM = Block.box(1, 0, 1, 15, 16, 15);

        public Beeld(BlockBehaviour.Properties properties) {
            super(properties);
            // Without a chosen state a statue is LUNDE, facing north.
            registerDefaultState(stateDefinition.any()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH).setValue(BEELD, Soort.LUNDE));
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            super.createBlockStateDefinition(builder);
            // With BEELD in the state, each placed statue keeps its own kind.
            builder.add(BEELD);
        }

        @Override
        public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            // Every Beeld, EigenBeeld included, gets a BeeldBlockEntity. EigenBeeld's placement
            // and drop code look for exactly this type.
            return new BeeldBlockEntity(pos, state);
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            // The statue is drawn by its geo model.
            return RenderShape.INVISIBLE;
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return VORM;
        }
    }

    /** Het eigen beeld: neemt het uiterlijk van het item mee, en geeft het terug als het breekt. */
    public static class EigenBeeld extends Beeld {
        public static final MapCodec<EigenBeeld> CODEC = simpleCodec(EigenBeeld::new);
        /**
         * Smaller than the plain statue: 10 by 10 pixels and 14 high.
         */
        private static final VoxelShape VORM = Block.box(3, 0, 3, 13, 14, 13);

        public EigenBeeld(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            // Its own codec, so the block type serializes as an EigenBeeld and not as its parent
            // Beeld.
            return CODEC;
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return VORM;
        }

        @Override
        public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                ItemStack stack) {
            super.setPlacedBy(level, pos, state, placer, stack);
            // The parent's placement runs first. Then, on the server only, the block entity takes
            // the stack's data through vanItem.
            if (!level.isClientSide() && level.getBlockEntity(pos) instanceof BeeldBlockEntity be) be.vanItem(stack);
        }

        @Override
        protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
            // The statue drops itself, carrying the look and name it was given.
            ItemStack stack = new ItemStack(ParkFeature.EIGEN_BEELD_ITEM.get());
            // BLOCK_ENTITY is an optional loot parameter. Without it the drop is a bare item,
            // whose tooltip shows the empty hint.
            if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof BeeldBlockEntity be) {
                be.naarItem(stack);
            }
            // Always exactly one stack, whatever the loot context holds.
            return List.of(stack);
        }
    }
}
