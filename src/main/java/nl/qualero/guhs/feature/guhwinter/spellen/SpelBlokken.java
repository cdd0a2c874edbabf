package nl.qualero.guhs.feature.guhwinter.spellen;

import com.mojang.serialization.MapCodec;


import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.block.NaarPlaatserBlock;

/** De blokken van de winterspellen: de arcadekast (race), de kramen (winkel en oliebollen),
 *  het schaatsbord, het pepernootzakje en de kerstlampjes. Een tik erop start het spel op de
 *  server; alle logica zit in de spel-klassen. */
public final class SpelBlokken {

    /** Welke kraam: de winkel of de oliebollenkraam. */
    public enum KraamSoort { WINKEL, BAKKRAAM }

    /** Basis: een blok dat naar de speler kijkt en op de server iets doet bij een tik. */
    abstract static class SpelBlok extends NaarPlaatserBlock {
        SpelBlok(BlockBehaviour.Properties p) {
            super(p);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            // On the client the click just succeeds; the game runs on the server.
            if (player instanceof ServerPlayer p) {
                tik(p, state, pos);
            }
            return InteractionResult.SUCCESS;
        }

        abstract void tik(ServerPlayer p, BlockState state, BlockPos pos);
    }

    /** De arcadekast, twee blokken hoog: opent de pepernotenrace. */
    public static class Arcadekast extends SpelBlok {
        public static final MapCodec<Arcadekast> CODEC = simpleCodec(Arcadekast::new);
        public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

        public Arcadekast(BlockBehaviour.Properties p) {
            super(p);
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                    .setValue(HALF, DoubleBlockHalf.LOWER));
        }

        /** Zet beide helften van de kast op pos en erboven, met de voorkant naar {@code kant}. */
        public static void bouw(ServerLevel level, BlockPos pos, Arcadekast kast, Direction kant) {
            BlockState s = kast.defaultBlockState().setValue(FACING, kant);
            level.setBlock(pos, s.setValue(HALF, DoubleBlockHalf.LOWER), 3);
            level.setBlock(pos.above(), s.setValue(HALF, DoubleBlockHalf.UPPER), 3);
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING, HALF);
        }

        @Override
        void tik(ServerPlayer p, BlockState state, BlockPos pos) {
            // The race belongs to the lower half, whichever half was tapped.
            Pepernotenrace.open(p, state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos);
        }
    }

    /** Een kraam: de winkel opent de winkel, de bakkraam start het oliebollenbakken. */
    public static class Kraam extends SpelBlok {
        public static final MapCodec<Kraam> CODEC = simpleCodec(p -> new Kraam(p, KraamSoort.WINKEL));
        private final KraamSoort soort;

        public Kraam(BlockBehaviour.Properties p, KraamSoort soort) {
            super(p);
            this.soort = soort;
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        public KraamSoort soort() {
            return soort;
        }

        @Override
        void tik(ServerPlayer p, BlockState state, BlockPos pos) {
            switch (soort) {
                case WINKEL -> GuhwinterWinkel.open(p);
                case BAKKRAAM -> Oliebollen.bijKraam(p);
            }
        }
    }

    /** Het schaatsbord bij de vijver: start (of stopt) een schaatsrondje. */
    public static class Schaatsbord extends SpelBlok {
        public static final MapCodec<Schaatsbord> CODEC = simpleCodec(Schaatsbord::new);

        public Schaatsbord(BlockBehaviour.Properties p) {
            super(p);
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        @Override
        void tik(ServerPlayer p, BlockState state, BlockPos pos) {
            Schaatsrondje.start(p, pos);
        }
    }

    /** Een verstopt pepernootzakje: oppakken geeft de pepernoten. */
    public static class Zakje extends SpelBlok {
        public static final MapCodec<Zakje> CODEC = simpleCodec(Zakje::new);

        public Zakje(BlockBehaviour.Properties p) {
            super(p);
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        @Override
        void tik(ServerPlayer p, BlockState state, BlockPos pos) {
            VerstopteNoten.pak(p, pos);
        }
    }

    /** Kerstlampjes: alleen versiering. */
    public static class Lampjes extends Block {
        public Lampjes(BlockBehaviour.Properties p) {
            super(p);
        }
    }

    private SpelBlokken() {}
}
