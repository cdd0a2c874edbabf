/*
 * Defines the custom zone 3 blocks: a lantern post, an altar, a lever, a ring button and a nest
 * branch. Each carries its own block state property, whose default is unlit or 0. Clicks are
 * handled only on a ServerLevel by a ServerPlayer. They are passed on to Z3BazenApi, VahoegModus
 * or Z3Kerkers, which decide what happens. None of these handlers changes the block's state
 * itself, and every use returns SUCCESS on both sides.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.bazen;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.feature.vadsrijk.kern.Tips;

/**
 * De zelfgemaakte blokken van zone 3. Bij gebruik geven ze de speler door aan
 * de bazenlogica, die beslist.
 */
public final class Z3Blokken {
    private Z3Blokken() {}

    /**
     * Lantaarnpaal: rechtsklik op een gedoofde paal probeert hem aan te steken.
     */
    public static class Lantaarnpaal extends Block {
        /**
         * The codec rebuilds the block from its Properties, and codec() must return it for the
         * block to register.
         */
        public static final MapCodec<Lantaarnpaal> CODEC = simpleCodec(Lantaarnpaal::new);
        public static final BooleanProperty LIT = BlockStateProperties.LIT;
        /**
         * The Block constructor calls createBlockStateDefinition first, so LIT already exists when
         * the default is set to unlit.
         */
        public Lantaarnpaal(Properties eigenschappen) { super(eigenschappen); registerDefaultState(stateDefinition.any().setValue(LIT, false)); }
        @Override protected MapCodec<? extends Block> codec() { return CODEC; }
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(LIT); }

        /**
         * Block.box works in sixteenths of a block: an 8-wide, full-height column in the middle.
         */
        private static final VoxelShape VORM = Block.box(4, 0, 4, 12, 16, 12);
        @Override protected VoxelShape getShape(BlockState state, BlockGetter lvl, BlockPos pos, CollisionContext ctx) { return VORM; }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            if (level instanceof ServerLevel server && player instanceof ServerPlayer speler) {
                // Alleen een gedoofde paal; de tip komt pas als het aansteken lukt.
                if (!state.getValue(LIT) && Z3BazenApi.paal(server, pos, speler))
                    Tips.toon(speler, "vadsrijk.z3bazen.tip.lantaarnpaal");
            }
            // SUCCESS is returned even for a lit post or a refused lighting, so the click is
            // always consumed.
            return InteractionResult.SUCCESS;
        }

        public static boolean aan(BlockGetter level, BlockPos pos) {
            BlockState s = level.getBlockState(pos);
            // The instanceof check runs first, so any other block at pos gives false instead of
            // failing on a missing LIT.
            return s.getBlock() instanceof Lantaarnpaal && s.getValue(LIT);
        }
    }

    /**
     * Vahoegaltaar: rechtsklik, met of zonder voorwerp. Het dichtstbijzijnde
     * altaar (werf of hart) bepaalt de kerker.
     */
    public static class Altaar extends Block {
        public static final MapCodec<Altaar> CODEC = simpleCodec(Altaar::new);
        public Altaar(Properties eigenschappen) { super(eigenschappen); }
        @Override protected MapCodec<? extends Block> codec() { return CODEC; }

        private static final VoxelShape VORM = Block.box(1, 0, 1, 15, 12, 15);
        @Override protected VoxelShape getShape(BlockState state, BlockGetter lvl, BlockPos pos, CollisionContext ctx) { return VORM; }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            // With or without a held item, both entry points go to gebruik. The stack is never
            // read or used up.
            return gebruik(level, pos, player);
        }
        @Override
        protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
            return gebruik(level, pos, player);
        }
        private static InteractionResult gebruik(Level level, BlockPos pos, Player player) {
            if (level instanceof ServerLevel server && player instanceof ServerPlayer speler) {
                // Squared distances keep the same order as real distances. A tie picks "hart".
                String kerker = pos.distSqr(Z3BazenPlekken.WERF_ALTAAR) < pos.distSqr(Z3BazenPlekken.HART_ALTAAR) ? "werf" : "hart";
                VahoegModus.altaar(server, speler, kerker, Vec3.atBottomCenterOf(pos));
                // Unlike the lantern post, the tip appears on every server-side use.
                Tips.toon(speler, "vadsrijk.z3bazen.tip.altaar");
            }
            return InteractionResult.SUCCESS;
        }
    }

    /**
     * Kerkerhendel met stand 0-3; rechtsklik klikt en geeft door aan de kerkers.
     */
    public static class Hendel extends Block {
        public static final MapCodec<Hendel> CODEC = simpleCodec(Hendel::new);
        public static final IntegerProperty STAND =
            IntegerProperty.create("stand", 0, 3);
        public Hendel(Properties p) { super(p); registerDefaultState(stateDefinition.any().setValue(STAND, 0)); }
        @Override protected MapCodec<? extends Block> codec() { return CODEC; }
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(STAND); }
        private static final VoxelShape VORM = Block.box(2, 0, 2, 14, 12, 14);
        @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos pos, CollisionContext ctx) { return VORM; }
        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            if (level instanceof ServerLevel server && player instanceof ServerPlayer speler) {
                // A null player means the click is sent to everyone nearby, the clicker included,
                // at pitch 0.8.
                server.playSound(null, pos, SoundEvents.LEVER_CLICK,
                    SoundSource.BLOCKS, 1.0f, 0.8f);
                Z3Kerkers.hendel(server, pos, speler);
            }
            return InteractionResult.SUCCESS;
        }
    }

    /**
     * Ringknop met stand 0-7; rechtsklik klikt en geeft door aan de kerkers.
     */
    public static class Ringknop extends Block {
        public static final MapCodec<Ringknop> CODEC = simpleCodec(Ringknop::new);
        public static final IntegerProperty STAND =
            IntegerProperty.create("stand", 0, 7);
        public Ringknop(Properties p) { super(p); registerDefaultState(stateDefinition.any().setValue(STAND, 0)); }
        @Override protected MapCodec<? extends Block> codec() { return CODEC; }
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(STAND); }
        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            if (level instanceof ServerLevel server && player instanceof ServerPlayer speler) {
                server.playSound(null, pos, SoundEvents.WOODEN_BUTTON_CLICK_ON,
                    SoundSource.BLOCKS, 1.0f, 0.7f);
                // Only the position and the player are passed on. STAND is neither read nor
                // changed here.
                Z3Kerkers.ringknop(server, pos, speler);
            }
            return InteractionResult.SUCCESS;
        }
    }

    /**
     * Nesttak met een barst-stand (0 of 1).
     */
    public static class Nesttak extends Block {
        public static final MapCodec<Nesttak> CODEC = simpleCodec(Nesttak::new);
        public static final IntegerProperty BARST =
            IntegerProperty.create("barst", 0, 1);
        public Nesttak(Properties p) { super(p); registerDefaultState(stateDefinition.any().setValue(BARST, 0)); }
        @Override protected MapCodec<? extends Block> codec() { return CODEC; }
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(BARST); }
    }
}
