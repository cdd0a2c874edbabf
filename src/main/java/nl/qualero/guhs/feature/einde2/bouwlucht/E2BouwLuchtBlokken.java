/*
 * Holds three blocks of the air build: a wall that players accepted by a predicate can pass
 * through, a tile that keeps the direction its placer faced, and a low cake shape. Only the door
 * has logic of its own. Its collision shape is chosen for each entity, while its outline stays a
 * full cube.
 */
package nl.qualero.guhs.feature.einde2.bouwlucht;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.feature.einde2.Einde2Haken;

/**
 * De eigen blokken van de luchtstam-bouw: de werkplaatsdeur, de pijltegel en de taart.
 */
public final class E2BouwLuchtBlokken {

    /**
     * De werkplaatsdeur: ziet eruit als een hele muur, maar wie {@link Einde2Haken#WERKPLAATS_OPEN}
     * noemt, loopt erdoorheen. Voor ieder ander (en elk wezen) is hij dicht.
     */
    public static class Werkplaatsdeur extends Block {
        public Werkplaatsdeur(Properties properties) {
            super(properties);
        }

        /** Mag deze speler erdoor? Nooit zonder speler. */
        public static boolean laatDoor(@Nullable Player p) {
            // A null player, as in a collision query made without an entity, is always refused.
            return p != null && Einde2Haken.WERKPLAATS_OPEN.test(p);
        }

        @Override
        protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // Only a collision query made for a player can open the door; block-only contexts and
            // other entities fall through to a full cube. Movement is computed on both client and
            // server, so the predicate is asked on both sides.
            if (context instanceof EntityCollisionContext e && e.getEntity() instanceof Player p && laatDoor(p)) {
                return Shapes.empty();
            }
            return Shapes.block();
        }
    }

    /** De pijltegel: een tegel met een pijl, die kijkt waar de bouwer heen keek. */
    public static class Pijltegel extends HorizontalDirectionalBlock {
        /**
         * HorizontalDirectionalBlock requires this codec, which rebuilds the block from its
         * properties.
         */
        public static final com.mojang.serialization.MapCodec<Pijltegel> CODEC = simpleCodec(Pijltegel::new);

        public Pijltegel(Properties properties) {
            super(properties);
            registerDefaultState(stateDefinition.any().setValue(FACING, net.minecraft.core.Direction.NORTH));
        }

        @Override
        protected com.mojang.serialization.MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING);
        }

        @Override
        public BlockState getStateForPlacement(net.minecraft.world.item.context.BlockPlaceContext context) {
            // The tile faces the way the placer looks: a player facing east places a tile whose
            // FACING is east.
            return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
        }
    }

    /** De taart: laag, minder dan een half blok hoog. */
    public static class Taart extends Block {
        /**
         * Runs from one to fifteen pixels in x and z and seven pixels high, so it stops one pixel
         * short of the cell edge on each side.
         */
        private static final VoxelShape VORM = Block.box(1.0, 0.0, 1.0, 15.0, 7.0, 15.0);

        public Taart(Properties properties) {
            super(properties);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return VORM;
        }
    }

    private E2BouwLuchtBlokken() {
    }
}
