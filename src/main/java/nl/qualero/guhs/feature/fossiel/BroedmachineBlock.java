/*
 * Lets a player load the broedmachine by clicking it. A fossil or kaas knabbels in hand is pushed
 * into the block entity's item handler, and on the server every click ends with the machine's
 * status shown as a gold overlay message. Any other item falls through to the empty-hand path,
 * which only shows the status. The block is a low full-width base with a narrower case on top, and
 * its codec rebuilds it from block properties alone.
 */
package nl.qualero.guhs.feature.fossiel;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.feature.vadskracht.Kisten;
import nl.qualero.guhs.feature.vadskracht.MachineBlock;
import nl.qualero.guhs.registry.ModItems;

/**
 * De broedmachine: een vadskracht-machine met een glazen broedkast bovenop.
 * Klik met een fossiel of met knabbels en het gaat de kast in - daarna loopt
 * de rest vanzelf (met kracht en knabbels). Zonder item verklapt hij wat erin
 * zit en hoe ver we zijn.
 */
public class BroedmachineBlock extends MachineBlock {

    public static final MapCodec<BroedmachineBlock> CODEC = simpleCodec(BroedmachineBlock::new);

    /**
     * A full-width base 9 pixels high, plus a 10 by 10 case centred on top that runs from height 9
     * to 15.
     */
    private static final VoxelShape VORM = Shapes.or(
            box(0, 0, 0, 16, 9, 16),
            box(3, 9, 3, 13, 15, 13));

    public BroedmachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BroedmachineBlockEntity(pos, state);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return VORM;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hit) {
        boolean fossiel = OerSoort.van(stack) != null;
        if (!fossiel && !stack.is(ModItems.KAAS_KNABBELS)) {
            // Any other item returns TRY_WITH_EMPTY_HAND, so the click is handled again as
            // useWithoutItem and still shows the status.
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof BroedmachineBlockEntity be) {
            // een fossiel gaat er een voor een in; knabbels in hun geheel
            ItemStack een = stack.copyWithCount(fossiel ? 1 : stack.getCount());
            // Kisten.stop hands back what did not fit, so the difference is the amount taken. A
            // stack of 20 knabbels that fits wholly gives erin 20. A fossil meeting an occupied
            // fossil slot gives 1 minus 1, so 0.
            int erin = een.getCount() - Kisten.stop(be.handler(null), een).getCount();
            if (erin > 0) {
                // Creative players keep their stack, because only the copy went into the machine.
                if (!sp.isCreative()) {
                    stack.shrink(erin);
                }
                level.playSound(null, pos, SoundEvents.ITEM_FRAME_ADD_ITEM, SoundSource.BLOCKS, 1f, 1.2f);
            } else if (fossiel) {
                // er zit al een fossiel in de kast - een per keer
                sp.sendOverlayMessage(Component.translatable("gui.guhs.fossiel.al_een").withStyle(ChatFormatting.GRAY));
            }
            // The status is sent after every attempt, whether or not anything went in, so the
            // player sees the state right after loading.
            sp.sendOverlayMessage(be.status().copy().withStyle(ChatFormatting.GOLD));
        }
        // SUCCESS is returned on the client too, where the server-only branch is skipped and
        // nothing is inserted.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Only the server side sends the status; the client just returns SUCCESS.
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof BroedmachineBlockEntity be) {
            sp.sendOverlayMessage(be.status().copy().withStyle(ChatFormatting.GOLD));
        }
        return InteractionResult.SUCCESS;
    }
}
