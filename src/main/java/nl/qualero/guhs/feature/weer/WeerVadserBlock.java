/*
 * Machine block for the weather machine: it creates the block entity and routes player clicks to
 * it. A held item is checked in a fixed order. A weather jar unlocks its weather and is used up
 * only if that weather is new. A wolkenantenne block item is handed to the block entity to raise
 * the antenna level. The travel-agency rainbow item unlocks REGENBOOG. Any other item falls
 * through to the empty-hand path, which opens the menu. When the block is removed, its weather
 * zone is released before neighbours are updated.
 */
package nl.qualero.guhs.feature.weer;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadskracht.MachineBlock;

public class WeerVadserBlock extends MachineBlock {

    public static final MapCodec<WeerVadserBlock> CODEC = simpleCodec(WeerVadserBlock::new);

    public WeerVadserBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WeerVadserBlockEntity(pos, state);
    }

    /** Het regenboog-reis-item van het reisbureau is ook een regenboogje. */
    public static boolean isRegenboogje(ItemStack stack) {
        // The rainbow item is recognised by its registry id, not by class; empty stacks are ruled
        // out first.
        return !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem())
                .equals(Guhs.id("reisbureau_zeldzaam_wolkenweide"));
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                          BlockPos pos, Player player, InteractionHand hand,
                                          BlockHitResult hit) {
        // Weerpotje → dat weertje ontgrendelen; het potje gaat alleen op als het nieuw was.
        if (stack.getItem() instanceof WeerPotjeItem potje) {
            // On the client the ServerPlayer test fails, so nothing changes there, but SUCCESS is
            // still returned on both sides so the click is taken and not passed on.
            if (player instanceof ServerPlayer sp && WeerUnlocks.ontgrendel(sp, potje.weertje())) {
                stack.consume(1, sp);
            }
            return InteractionResult.SUCCESS;
        }
        // Wolkenantenne erin → straal omhoog.
        if (stack.getItem() instanceof BlockItem bi
                && bi.getBlock() instanceof WolkenantenneBlock antenne) {
            if (player instanceof ServerPlayer sp
                    && level.getBlockEntity(pos) instanceof WeerVadserBlockEntity be) {
                // antenneErin decides whether this antenna level fits and shrinks the stack
                // itself.
                be.antenneErin(sp, antenne.niveau, stack);
            }
            return InteractionResult.SUCCESS;
        }
        // Het regenboogje → regenboogweer ontgrendelen.
        if (isRegenboogje(stack)) {
            if (player instanceof ServerPlayer sp) {
                // The result of ontgrendel is not used and the stack is not touched, so the item
                // stays in hand even when the unlock is new.
                WeerUnlocks.ontgrendel(sp, Weertje.REGENBOOG);
            }
            return InteractionResult.SUCCESS;
        }
        // This result makes the game go on to useWithoutItem, so clicking with an unrelated item
        // still opens the menu.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof WeerVadserBlockEntity be) {
            // The menu opens only through the server sending an Open packet to that player.
            be.open(sp);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos,
                                               boolean movedByPiston) {
        // The zone is released before the superclass handles the rest of the removal.
        WeerZones.laatLos(level, pos);
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
    }
}
