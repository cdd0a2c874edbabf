/*
 * Block for the Mega Knuffelcentrale: a low, 6-pixel-high box with a 5-wide, 3-deep footprint
 * reported to BronBlock. Each block gets a MegaKnuffelcentraleBlockEntity, which holds the food
 * and wool tray and the group of Guhs. On the server, right-clicking with food or wool hands the
 * stack to that entity's stop(), then shows its status or a 'full' message. Right-clicking with an
 * empty hand only shows the status.
 */
package nl.qualero.guhs.feature.centrale;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.feature.techbron.BronBlock;

/**
 * De Mega Knuffelcentrale — een lage kamer van 5 breed en 3 diep.
 *
 * <p>Voer of wol in de hand stopt het in <i>deze</i> centrale; met lege hand
 * toont de centrale haar status.
 */
public class MegaKnuffelcentraleBlock extends BronBlock {

    /**
     * codec() returns this; simpleCodec rebuilds the block from its properties alone.
     */
    public static final MapCodec<MegaKnuffelcentraleBlock> CODEC = simpleCodec(MegaKnuffelcentraleBlock::new);

    /** Hoogte van de zichtbare bovenkant, in pixels. */
    public static final int HOOGTE = 6;

    // Een bordspel-deksel, 6 px hoog.
    private static final VoxelShape VORM = Block.box(0, 0, 0, 16, HOOGTE, 16);

    public MegaKnuffelcentraleBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /**
     * breed() and diep() give BronBlock the 5-by-3 footprint.
     */
    @Override
    public int breed() {
        return 5;
    }

    @Override
    public int diep() {
        return 3;
    }

    /**
     * The part block is looked up from the CentraleFeature registry entry on every call.
     */
    @Override
    public Block deel() {
        return CentraleFeature.DEEL.get();
    }

    /**
     * Every state gets the same 6-pixel box, whatever way the block faces.
     */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return VORM;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MegaKnuffelcentraleBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // Food means any item worth portions: kaas-knabbels 1, roze broodje 4, block of
        // kaas-knabbels 9. Wool is anything in the wool tag. Any other item returns PASS without
        // touching the block entity.
        boolean voer = MegaKnuffelcentraleBlockEntity.isVoer(stack);
        boolean wol = MegaKnuffelcentraleBlockEntity.isWol(stack);
        if (!voer && !wol) {
            return InteractionResult.PASS;
        }
        // In creatief blijft de stapel in de hand heel.
        if (!level.isClientSide()
                && level.getBlockEntity(pos) instanceof MegaKnuffelcentraleBlockEntity centrale) {
            // stop() returns how many items went into the tray slot, which holds at most 64. With
            // instabuild the hand stack is not shrunk.
            int erin = centrale.stop(stack, player.getAbilities().instabuild);
            // Zero means nothing fit, so the player gets the 'full' message instead of a sound.
            if (erin <= 0) {
                player.sendOverlayMessage(Component.translatable("gui.guhs.centrale.vol"));
                return InteractionResult.CONSUME;
            }
            // A null player means the player who clicked hears the sound too.
            level.playSound(null, pos, voer ? SoundEvents.GENERIC_EAT.value() : SoundEvents.WOOL_PLACE,
                    SoundSource.BLOCKS, 0.6f, 1.4f);
            player.sendOverlayMessage(centrale.status());
            return InteractionResult.SUCCESS;
        }
        // The client reports success without acting; only the server changes the tray.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The status shows guhs, the maximum of 16, care percent, food count and wool count.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof MegaKnuffelcentraleBlockEntity centrale) {
            player.sendOverlayMessage(centrale.status());
        }
        return InteractionResult.SUCCESS;
    }
}
