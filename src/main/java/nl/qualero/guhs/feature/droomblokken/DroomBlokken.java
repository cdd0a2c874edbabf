package nl.qualero.guhs.feature.droomblokken;

import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import nl.qualero.guhs.world.GuhTime;

/** De droomblokken zelf: zeepbelglas, droomzandblok, slaapliedjesgras, het maanbloemetje
 *  (open en gloeiend alleen 's nachts) en de droomzee (wie erin valt, roept de droom aan). */
public final class DroomBlokken {

    /** Zeepbelglas: doorzichtig als glas. */
    public static class Zeepbelglas extends TransparentBlock {
        public Zeepbelglas(BlockBehaviour.Properties p) { super(p); }
    }

    /** Droomzandblok: zacht gloeiend zand. */
    public static class Droomzandblok extends Block {
        public Droomzandblok(BlockBehaviour.Properties p) { super(p); }
    }

    /** Slaapliedjesgras: grond (de tag dirt) waarop bloemen en zaailingen groeien. */
    public static class Slaapliedjesgras extends Block {
        public Slaapliedjesgras(BlockBehaviour.Properties p) { super(p); }
    }

    /** Maanbloemetje: gaat 's nachts open en gloeit, en sluit overdag. */
    public static class Maanbloemetje extends VegetationBlock {
        public static final MapCodec<Maanbloemetje> CODEC = simpleCodec(Maanbloemetje::new);
        public static final BooleanProperty OPEN = BooleanProperty.create("open");

        public Maanbloemetje(BlockBehaviour.Properties p) {
            super(p);
            registerDefaultState(stateDefinition.any().setValue(OPEN, false));
        }

        @Override
        protected MapCodec<? extends VegetationBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(OPEN);
        }

        @Override
        protected boolean isRandomlyTicking(BlockState state) {
            return true;
        }

        /** Nacht is van 13000 tot 23000 op de klok van de dag. */
        static boolean nacht(Level level) {
            long t = GuhTime.timeOfDay(level);
            return t >= 13000L && t < 23000L;
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            boolean open = nacht(level);
            if (state.getValue(OPEN) != open) {
                level.setBlock(pos, state.setValue(OPEN, open), Block.UPDATE_CLIENTS);
            }
        }

        @Override
        protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
            return state.getBlock() instanceof Slaapliedjesgras || super.mayPlaceOn(state, level, pos);
        }
    }

    /** Droomzee: wie erin valt, wordt aan de luisteraar doorgegeven (die de droom aanroept). */
    public static class Droomzee extends Block {
        private static volatile @Nullable BiConsumer<Entity, BlockPos> luisteraar;

        public Droomzee(BlockBehaviour.Properties p) { super(p); }

        /** Zet (of wist, met null) wat er gebeurt als iets in de droomzee valt. */
        public static void bijVallen(@Nullable BiConsumer<Entity, BlockPos> l) {
            luisteraar = l;
        }

        @Override
        protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
                InsideBlockEffectApplier effects, boolean pastEdges) {
            BiConsumer<Entity, BlockPos> l = luisteraar;
            if (l != null && !level.isClientSide()) {
                l.accept(entity, pos);
            }
        }
    }

    private DroomBlokken() {}
}
