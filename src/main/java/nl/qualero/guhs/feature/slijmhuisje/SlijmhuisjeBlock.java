/*
 * A 3 × 3 × 3 machine block whose block entity can hold one picked-up guh slime. Clicking with an
 * OpgepakteGuhSlimeItem moves the slime into an empty house. Any other click goes to
 * useWithoutItem: sneaking takes the slime back out, and a normal click empties the bowl or
 * reports the house's state. State changes happen only on the server; the client just answers
 * SUCCESS.
 */
package nl.qualero.guhs.feature.slijmhuisje;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.feature.vadskracht.MachineBlock;

/**
 * Het slijmhuisje: een machine van 3x3x3 waarin een opgepakte guh-slijm kan wonen.
 */
public class SlijmhuisjeBlock extends MachineBlock {

    public static final MapCodec<SlijmhuisjeBlock> CODEC = simpleCodec(SlijmhuisjeBlock::new);

    public SlijmhuisjeBlock(final Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override public int breed() { return 3; }
    @Override public int hoog() { return 3; }
    @Override public int diep() { return 3; }

    @Override protected Block deel() { return SlijmhuisjeFeature.SLIJMHUISJE_DEEL.get(); }

    @Nullable
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new SlijmhuisjeBlockEntity(pos, state);
    }

    /**
     * Met een opgepakte guh-slijm klikken zet hem in het huisje, als dat nog leeg is.
     */
    @Override
    protected InteractionResult useItemOn(final ItemStack stack, final BlockState state, final Level level,
                                          final BlockPos pos, final Player player, final InteractionHand hand,
                                          final BlockHitResult hit) {
        // Any other item is passed on with TRY_WITH_EMPTY_HAND, so the click falls through to
        // useWithoutItem.
        if (!(stack.getItem() instanceof OpgepakteGuhSlimeItem)) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        if (level.isClientSide() || !(level.getBlockEntity(pos) instanceof SlijmhuisjeBlockEntity huisje)) {
            return InteractionResult.SUCCESS;
        }
        // An occupied house refuses the slime, and the item stays in the player's hand.
        if (huisje.heeftSlijm()) {
            player.sendOverlayMessage(Component.translatable("gui.guhs.slijmhuisje.bezet")
                    .withStyle(ChatFormatting.GRAY));
            return InteractionResult.CONSUME;
        }
        // The name is read before shrink(1), since a stack of one becomes empty and would no
        // longer show the slime's name; trekIn also gets the stack before it shrinks.
        final Component naam = stack.getHoverName();
        huisje.trekIn(stack);
        stack.shrink(1);
        level.playSound(null, pos, SoundEvents.SLIME_JUMP_SMALL, SoundSource.BLOCKS, 0.8f, 1.2f);
        player.sendOverlayMessage(Component.translatable("gui.guhs.slijmhuisje.erin", naam)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return InteractionResult.SUCCESS;
    }

    /**
     * Sluipend klikken haalt de guh-slijm eruit; gewoon klikken leegt de schaal of
     * meldt de toestand van het huisje.
     */
    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
                                               final Player player, final BlockHitResult hit) {
        if (level.isClientSide() || !(level.getBlockEntity(pos) instanceof SlijmhuisjeBlockEntity huisje)) {
            return InteractionResult.SUCCESS;
        }
        if (player.isShiftKeyDown()) {
            if (!huisje.heeftSlijm()) {
                player.sendOverlayMessage(Component.translatable("gui.guhs.slijmhuisje.niemand")
                        .withStyle(ChatFormatting.GRAY));
                return InteractionResult.SUCCESS;
            }
            final ItemStack slijm = huisje.trekUit();
            player.sendOverlayMessage(Component.translatable("gui.guhs.slijmhuisje.eruit", slijm.getHoverName())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            // The slime goes to an empty main hand first, then to the inventory, and is dropped at
            // the player when neither has room.
            if (player.getMainHandItem().isEmpty()) {
                player.setItemInHand(InteractionHand.MAIN_HAND, slijm);
            } else if (!player.getInventory().add(slijm)) {
                player.drop(slijm, false);
            }
            level.playSound(null, pos, SoundEvents.SLIME_JUMP_SMALL, SoundSource.BLOCKS, 0.8f, 1.5f);
            return InteractionResult.SUCCESS;
        }
        final ItemStack ballen = huisje.leegSchaal();
        if (!ballen.isEmpty()) {
            // The count is taken before add, because Inventory.add moves items out of the stack
            // and can leave it empty.
            final int n = ballen.getCount();
            if (!player.getInventory().add(ballen)) {
                player.drop(ballen, false);
            }
            level.playSound(null, pos, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.5f, 1.4f);
            player.sendOverlayMessage(Component.translatable("gui.guhs.slijmhuisje.gepakt", n)
                    .withStyle(ChatFormatting.GREEN));
        } else if (!huisje.heeftSlijm()) {
            player.sendOverlayMessage(Component.translatable("gui.guhs.slijmhuisje.leeg_klik")
                    .withStyle(ChatFormatting.GRAY));
        } else if (!huisje.heeftKracht()) {
            player.sendOverlayMessage(Component.translatable("gui.guhs.slijmhuisje.slaapt_klik",
                            huisje.slijm().getHoverName())
                    .withStyle(ChatFormatting.GOLD));
        } else {
            // resterende ticks tot 900, omhoog afgerond naar seconden
            final int resterend = 900 - huisje.voortgang();
            // Ceiling division into seconds at 20 ticks each, with a minimum of 1. Progress 500
            // leaves 400 ticks, and (400 + 19) / 20 = 20 s. Progress 881 leaves 19, giving 1.
            // Progress 900 or more gives 0 or less, which is raised to 1.
            player.sendOverlayMessage(Component.translatable("gui.guhs.slijmhuisje.schaal_leeg",
                            huisje.slijm().getHoverName(), Math.max(1, (resterend + 19) / 20))
                    .withStyle(ChatFormatting.GRAY));
        }
        return InteractionResult.SUCCESS;
    }
}
