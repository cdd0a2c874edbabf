/*
 * Blocks of the maanmolentje, grouped as nested classes. Tandwiel and Kussentje do nothing on the
 * client when clicked; on the server they hand the click to Molen.klikTandwiel or Molen.roepBlub,
 * which decide what follows. Tandwiel.draai is the step that changes a gear's state. Wieken is
 * invisible as a block and carries a WiekenBlockEntity for its renderer, with DRAAIT in its state.
 * Each class has a codec built from properties alone.
 */
package nl.qualero.guhs.feature.molentje;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.block.NaarPlaatserBlock;
import nl.qualero.guhs.block.NaarPlaatserEntityBlock;

/** De blokken van het maanmolentje: de tandwielen, de blaaskussentjes en de wieken. */
public final class MolenBlokken {
    private MolenBlokken() {
    }

    /** Een tandwiel met vier standen; een klik draait het (en het volgende) een stand verder. */
    public static class Tandwiel extends NaarPlaatserBlock {
        public static final MapCodec<Tandwiel> CODEC = simpleCodec(Tandwiel::new);
        public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
        /** 0 = goed; 1 tot 3 = zoveel kwartslagen verdraaid. */
        public static final IntegerProperty STAND = IntegerProperty.create("stand", 0, 3);

        public Tandwiel(BlockBehaviour.Properties properties) {
            super(properties);
            // setValue throws for a property absent from the state definition, so FACING (from the
            // super call) and STAND must both be declared before this default state is set.
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(STAND, 0));
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            super.createBlockStateDefinition(builder);
            builder.add(STAND);
        }

        /** Draait het tandwiel op {@code pos} een stand verder, met een tik. */
        public static void draai(Level level, BlockPos pos) {
            BlockState staat = level.getBlockState(pos);
            // A position that no longer holds a gear is left alone, so a stale position from the
            // caller has no effect.
            if (!staat.hasProperty(STAND)) return;
            // Steps one quarter turn modulo 4: 1 becomes 2, and 3 wraps back to 0, the right
            // position. UPDATE_ALL updates neighbours and sends the change to clients.
            level.setBlock(pos, staat.setValue(STAND, (staat.getValue(STAND) + 1) % 4), Block.UPDATE_ALL);
            // The null player lets every nearby player hear the click, the clicker included.
            level.playSound(null, pos, SoundEvents.WOODEN_BUTTON_CLICK_ON, SoundSource.BLOCKS, 0.7f, 1.2f);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                                   BlockHitResult hit) {
            // Only the server acts, but the block answers SUCCESS on both sides, so client and
            // server alike treat the click as handled.
            if (level instanceof ServerLevel server && player instanceof ServerPlayer speler) {
                Molen.klikTandwiel(server, pos, speler);
            }
            return InteractionResult.SUCCESS;
        }
    }

    /** Een blaaskussentje: een klik roept de dichtstbijzijnde blub erheen. */
    public static class Kussentje extends Block {
        public static final MapCodec<Kussentje> CODEC = simpleCodec(Kussentje::new);

        public Kussentje(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends Block> codec() {
            return CODEC;
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                                   BlockHitResult hit) {
            // Same split as the gear: the server passes the cushion's position and the clicking
            // player to Molen.roepBlub.
            if (level instanceof ServerLevel server && player instanceof ServerPlayer speler) {
                Molen.roepBlub(server, pos, speler);
            }
            return InteractionResult.SUCCESS;
        }
    }

    /** De wieken van de molen: draaien ({@link #DRAAIT}) zolang de blubs blazen. */
    public static class Wieken extends NaarPlaatserEntityBlock {
        public static final MapCodec<Wieken> CODEC = simpleCodec(Wieken::new);
        public static final BooleanProperty DRAAIT = BooleanProperty.create("draait");

        public Wieken(BlockBehaviour.Properties properties) {
            super(properties);
            // Starts facing south and not turning. DRAAIT is declared next to the super call's
            // properties, so this default state can set both.
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH).setValue(DRAAIT, false));
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            super.createBlockStateDefinition(builder);
            builder.add(DRAAIT);
        }

        /** De wieken tekent hun blockentity-renderer. */
        @Override
        protected RenderShape getRenderShape(BlockState state) {
            // INVISIBLE hides the block model entirely, so all that players see of the wieken
            // comes from the block-entity renderer.
            return RenderShape.INVISIBLE;
        }

        @Nullable
        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new WiekenBlockEntity(pos, state);
        }
    }

    /** Alleen voor de renderer: de wieken zelf houden niets bij. */
    public static class WiekenBlockEntity extends BlockEntity {
        public WiekenBlockEntity(BlockPos pos, BlockState state) {
            // MolentjeFeature.WIEKEN_BE.get() runs each time one is created, so that type must be
            // registered before any wieken block is placed or loaded.
            super(MolentjeFeature.WIEKEN_BE.get(), pos, state);
        }
    }
}
