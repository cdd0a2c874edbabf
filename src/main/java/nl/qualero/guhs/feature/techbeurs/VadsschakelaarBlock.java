/*
 * A switch block with a boolean AAN state that starts on. zet is the single path for changing AAN:
 * it writes the state and then calls VadsKracht.herbouw at that position. Its block entity Kern
 * reports the switch as connecting on every side only while AAN is true, so that call reads the
 * new value. A click on the server flips the state through zet and plays a sound and message.
 * Kern's onLoad calls herbouw again when the chunk loads.
 */
package nl.qualero.guhs.feature.techbeurs;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.feature.vadskracht.VadsKnoop;
import nl.qualero.guhs.feature.vadskracht.VadsKracht;

/** De Vadsschakelaar: aan verbindt hij het net door, uit knipt hij het in tweeën. Een klik schakelt. */
public class VadsschakelaarBlock extends BaseEntityBlock {
    public static final MapCodec<VadsschakelaarBlock> CODEC = simpleCodec(VadsschakelaarBlock::new);
    /**
     * True means the switch passes the network through; placed switches start in this state.
     */
    public static final BooleanProperty AAN = BooleanProperty.create("aan");

    public VadsschakelaarBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(AAN, true));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AAN);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /** Zet de schakelaar op {@code pos} aan of uit. */
    public static void zet(Level level, BlockPos pos, boolean aan) {
        BlockState s = level.getBlockState(pos);
        // Returns without action if the block is no longer a switch or is already in the requested
        // state, so herbouw is not run for nothing.
        if (!s.hasProperty(AAN) || s.getValue(AAN) == aan) return;
        // The state must be written before herbouw, because Kern.vadsVerbindt reads AAN from the
        // current block state.
        level.setBlock(pos, s.setValue(AAN, aan), Block.UPDATE_ALL);
        VadsKracht.herbouw(level, pos);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Clients return SUCCESS without toggling; only the server flips the switch, plays the
        // sound and sends the message.
        if (level instanceof ServerLevel server) {
            boolean aan = !state.getValue(AAN);
            zet(server, pos, aan);
            // The higher pitch (0.6) plays when switching on, the lower (0.5) when switching off.
            server.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.5F, aan ? 0.6F : 0.5F);
            player.sendOverlayMessage(Component.translatable(
                    aan ? "block.guhs.vadsschakelaar.aan" : "block.guhs.vadsschakelaar.uit"));
        }
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Kern(pos, state);
    }

    /** De knoop van de schakelaar: verbindt alleen als hij aan staat. */
    public static class Kern extends BlockEntity implements VadsKnoop {
        public Kern(BlockPos pos, BlockState state) {
            super(TechbeursFeature.VADSSCHAKELAAR_BE.get(), pos, state);
        }

        @Override
        public BlockPos vadsPlek() {
            return worldPosition;
        }

        @Override
        public boolean vadsVerbindt(Direction kant) {
            BlockState s = getBlockState();
            // The side is ignored, so an on switch connects in all directions and an off one in
            // none.
            return s.hasProperty(AAN) && s.getValue(AAN);
        }

        @Override
        public void onLoad() {
            super.onLoad();
            // On the server, herbouw runs again at this position whenever the block entity loads.
            if (level instanceof ServerLevel sl) VadsKracht.herbouw(sl, worldPosition);
        }
    }
}
