package nl.qualero.guhs.feature.zingendeweide;

import java.util.function.Supplier;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.TallGrassBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.block.NaarPlaatserBlock;

/** De eigen blokken van de Zingende Weide: gras, planten, kristallen, het hout-gezicht,
 *  de bladeren, de zaailing en het handdoekje. */
public final class WeideBlokken {

    /** Of een weideplant op deze grond mag staan: het weidegras of gewone grond. */
    static boolean weideGrond(BlockState s, BlockGetter level, BlockPos pos) {
        return s.getBlock() instanceof Gras
                || s.is(ZingendeWeideFeature.ZALMKLEI.get())
                || s.isCollisionShapeFullBlock(level, pos);
    }

    /** Weidegras: met beendermeel groeien er weideplantjes omheen. */
    public static class Gras extends Block implements BonemealableBlock {
        public Gras(BlockBehaviour.Properties p) { super(p); }

        @Override
        public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) {
            return level.getBlockState(pos.above()).isAir();
        }

        @Override
        public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state) {
            return true;
        }

        /** Zet op een handvol plekken rondom, boven weidegras, een plantje. */
        @Override
        public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
            for (int i = 0; i < 24; i++) {
                BlockPos p = pos.offset(random.nextInt(5) - 2, random.nextInt(3) - 1, random.nextInt(5) - 2);
                if (level.getBlockState(p).getBlock() instanceof Gras) {
                    WeideFeatures.plantje(level, p.above(), random);
                }
            }
        }
    }

    /** Kort weidegras; groeit met beendermeel uit tot het hoge gras. */
    public static class KortGras extends TallGrassBlock {
        private final Supplier<? extends DoublePlantBlock> hoog;

        public KortGras(Supplier<? extends DoublePlantBlock> hoog, BlockBehaviour.Properties p) {
            super(p);
            this.hoog = hoog;
        }

        @Override
        protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
            return weideGrond(state, level, pos);
        }

        @Override
        public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) {
            return level.getBlockState(pos.above()).isAir();
        }

        @Override
        public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
            DoublePlantBlock.placeAt(level, hoog.get().defaultBlockState(), pos, Block.UPDATE_CLIENTS);
        }
    }

    /** Hoog weidegras, twee blokken hoog. */
    public static class HoogGras extends DoublePlantBlock {
        public HoogGras(BlockBehaviour.Properties p) { super(p); }
    }

    /** Zingbloemetje: een bloem die ook op het weidegras staat. */
    public static class Zingbloemetje extends FlowerBlock {
        public Zingbloemetje(Holder<MobEffect> effect, float seconden, BlockBehaviour.Properties p) {
            super(effect, seconden, p);
        }

        @Override
        protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
            return weideGrond(state, level, pos);
        }
    }

    /** Weidekristal: een doorschijnend, zacht gloeiend kristalblok. */
    public static class Kristal extends Block {
        public Kristal(BlockBehaviour.Properties p) { super(p); }
    }

    /** Weidekristalletjes: een cluster dat naar een kant wijst ({@code FACING}). */
    public static class Kristalletjes extends AmethystClusterBlock {
        public Kristalletjes(float hoogte, float rand, BlockBehaviour.Properties p) {
            super(hoogte, rand, p);
        }
    }

    /** Wolkjeshout met een gezicht, dat naar de plaatser kijkt. */
    public static class Gezicht extends NaarPlaatserBlock {
        public static final MapCodec<Gezicht> CODEC = simpleCodec(Gezicht::new);

        public Gezicht(BlockBehaviour.Properties p) {
            super(p);
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }
    }

    /** Wolkjeshout-bladeren. */
    public static class Bladeren extends LeavesBlock {
        public Bladeren(BlockBehaviour.Properties p) { super(p); }
    }

    /** Wolkjeshout-zaailing: groeit tot de weideboom, en staat ook op het weidegras. */
    public static class Zaailing extends SaplingBlock {
        public Zaailing(BlockBehaviour.Properties p) { super(ZingendeWeideFeature.GROWER, p); }

        @Override
        protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
            return weideGrond(state, level, pos);
        }
    }

    /** Handdoekje van de badguh: droogt je af, zodat het bubbelige gevoel van het sapbad weg is. */
    public static class Handdoekje extends Item {
        public Handdoekje(Item.Properties p) { super(p); }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            if (!player.hasEffect(ZingendeWeideFeature.BUBBELIG)) {
                return InteractionResult.PASS;
            }
            if (!level.isClientSide()) {
                player.removeEffect(ZingendeWeideFeature.BUBBELIG);
            }
            return InteractionResult.SUCCESS;
        }
    }

    private WeideBlokken() {}
}
