/*
 * Defines four decoration blocks with simple rules. The cabbage has a flattened flag that a
 * landing from higher than a step sets once, and the server player who lands gets an advancement.
 * The wind chime needs a solid block above it, and the flame and the lotus tile share a base that
 * needs a solid block below. Each of these checks only the neighbour it depends on and turns to
 * air once that neighbour has no collision.
 */
package nl.qualero.guhs.feature.einde2.deco;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * De sierblokken van de Guheinde-deco: de kool, de windgong, de eeuwige vlam en de lotustegel.
 */
public final class E2DecoBlokken {

    /** De kool: een stap plet hem niet, een sprong wel. */
    public static class Kool extends Block {
        public static final BooleanProperty GEPLET = BooleanProperty.create("geplet");
        /** Vanaf deze valhoogte is het een sprong en geen stap. */
        static final double SPRONG = 0.5;

        public Kool(Properties properties) {
            super(properties);
            registerDefaultState(stateDefinition.any().setValue(GEPLET, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(GEPLET);
        }

        /** Plet de kool; geeft terug of hij nog heel was. */
        public static boolean plet(Level level, BlockPos pos, BlockState state) {
            // Returns false both for a state without the flag and for a cabbage already flattened,
            // so repeated jumps change nothing and grant nothing.
            if (!state.hasProperty(GEPLET) || state.getValue(GEPLET)) return false;
            level.setBlock(pos, state.setValue(GEPLET, true), Block.UPDATE_ALL);
            return true;
        }

        @Override
        public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, double fallDistance) {
            // plet re-reads the state from the level and runs before the player check. Any falling
            // entity flattens the cabbage, but only a server player gets the advancement, and only
            // on the jump that flattened it.
            if (!level.isClientSide() && fallDistance > SPRONG && plet(level, pos, level.getBlockState(pos))
                    && entity instanceof ServerPlayer p) {
                GuhAdvancements.grant(p, "guheinde/einde2_deco_kolen");
            }
            // The normal landing still runs, so fall damage is applied as usual.
            super.fallOn(level, state, pos, entity, fallDistance);
        }
    }

    /** De windgong: hangt onder een blok, en valt weg als dat blok weg is. */
    public static class Windgong extends Block {
        public Windgong(Properties properties) {
            super(properties);
        }

        @Override
        protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
            BlockPos boven = pos.above();
            // Any block above with a non-empty collision shape counts as support; air and blocks
            // without collision do not.
            return !level.getBlockState(boven).getCollisionShape(level, boven).isEmpty();
        }

        @Override
        protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                         Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
            // Only a change in the block above is checked; updates from other neighbours return
            // the state unchanged.
            return direction == Direction.UP && !canSurvive(state, level, pos) ? Blocks.AIR.defaultBlockState() : state;
        }
    }

    /** Een blok dat op een sokkel staat en met zijn sokkel verdwijnt. */
    abstract static class OpSokkel extends Block {
        OpSokkel(Properties properties) {
            super(properties);
        }

        @Override
        protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
            BlockPos onder = pos.below();
            return !level.getBlockState(onder).getCollisionShape(level, onder).isEmpty();
        }

        @Override
        protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                         Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
            return direction == Direction.DOWN && !canSurvive(state, level, pos) ? Blocks.AIR.defaultBlockState() : state;
        }
    }

    /** De eeuwige vlam op haar sokkel. */
    public static class EeuwigeVlam extends OpSokkel {
        public EeuwigeVlam(Properties properties) {
            super(properties);
        }
    }

    /** De lotustegel op zijn sokkel. */
    public static class Lotustegel extends OpSokkel {
        public Lotustegel(Properties properties) {
            super(properties);
        }
    }

    private E2DecoBlokken() {
    }
}
