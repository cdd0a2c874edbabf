package nl.qualero.guhs.feature.onderwol;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** De planten en het kussen van de Onderwol: glitterrank (met en zonder bes), de
 *  grotplantjes en het pluiskussen. */
public final class OnderWolBlokken {

    /** Glitterrank: hangt aan het plafond of aan een andere rank; krijgt soms een bes. */
    public static class Glitterrank extends Block {
        private static final VoxelShape VORM = Block.box(1, 0, 1, 15, 16, 15);

        public Glitterrank(BlockBehaviour.Properties p) { super(p); }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return VORM;
        }

        @Override
        protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
            BlockState boven = level.getBlockState(pos.above());
            return boven.getBlock() instanceof Glitterrank
                    || boven.isFaceSturdy(level, pos.above(), Direction.DOWN);
        }

        @Override
        protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
            if (direction == Direction.UP && !state.canSurvive(level, pos)) {
                return Blocks.AIR.defaultBlockState();
            }
            return super.updateShape(state, level, ticks, pos, direction, neighborPos, neighborState, random);
        }

        @Override
        protected boolean isRandomlyTicking(BlockState state) {
            return !(this instanceof GlitterrankBes);
        }

        /** Af en toe groeit er een bes aan de rank. */
        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            if (random.nextInt(10) == 0) {
                level.setBlock(pos, OnderWolFeature.GLITTERRANK_BES.get().defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    /** Glitterrank met een bes: plukken geeft een glitterbes en laat de kale rank achter. */
    public static class GlitterrankBes extends Glitterrank {
        public GlitterrankBes(BlockBehaviour.Properties p) { super(p); }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            if (!level.isClientSide()) {
                Block.popResource(level, pos, new ItemStack(OnderWolFeature.GLITTERBES.get()));
                level.setBlock(pos, OnderWolFeature.GLITTERRANK.get().defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            return InteractionResult.SUCCESS;
        }
    }

    /** Een laag grotplantje van {@code breedte} bij {@code hoogte} pixels; een zacht plantje
     *  (pluis) breekt de val van wie erin landt. */
    public static class Grotplantje extends VegetationBlock {
        /** The codec always builds the 10 wide, 8 high plant that is not soft, whatever the registered instance was given. */
        public static final MapCodec<Grotplantje> CODEC = simpleCodec(p -> new Grotplantje(10, 8, false, p));
        private final VoxelShape vorm;
        private final boolean zacht;

        public Grotplantje(int breedte, int hoogte, boolean zacht, BlockBehaviour.Properties p) {
            super(p);
            this.vorm = Block.column(breedte, 0, hoogte);
            this.zacht = zacht;
        }

        @Override
        protected MapCodec<? extends VegetationBlock> codec() {
            return CODEC;
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return vorm;
        }

        @Override
        protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
                InsideBlockEffectApplier effects, boolean pastEdges) {
            if (zacht) {
                entity.resetFallDistance();
            }
        }
    }

    /** Pluiskussen: wie erop valt, bezeert zich niet. */
    public static class Pluiskussen extends Block {
        public Pluiskussen(BlockBehaviour.Properties p) { super(p); }

        @Override
        public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, double fallDistance) {
            entity.resetFallDistance();
        }
    }

    private OnderWolBlokken() {}
}
