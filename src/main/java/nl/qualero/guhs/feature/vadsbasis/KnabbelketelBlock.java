/*
 * Provides the knabbelketel block: it creates a KnabbelketelBlockEntity, takes its light level
 * from the SNOET state property, and passes right-clicks on to the block entity. With a feed item
 * in hand, the click inserts the feed (creative players keep their stack) and reports the new
 * supply; with an empty hand it reports the burn state. Inventory changes and messages happen only
 * on the server, while the client side just answers SUCCESS so the click registers.
 */
package nl.qualero.guhs.feature.vadsbasis;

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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.feature.techbron.BronBlock;
import nl.qualero.guhs.feature.vadskracht.Snoet;

/**
 * De knabbelketel: een bron die op kaasknabbels stookt.
 */
public class KnabbelketelBlock extends BronBlock {

    /**
     * The codec rebuilds the block from its Properties alone, as simpleCodec requires.
     */
    public static final MapCodec<KnabbelketelBlock> CODEC = simpleCodec(KnabbelketelBlock::new);

    public static final int LICHT = 11;

    public KnabbelketelBlock(final Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /** Slaapt hij, dan geeft hij geen licht. */
    public static int licht(final BlockState state) {
        // This is the lightLevel function in VadsbasisFeature, so light follows SNOET: 0 while
        // SLAAPT, 11 in every other state.
        return state.getValue(SNOET) == Snoet.SLAAPT ? 0 : LICHT;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new KnabbelketelBlockEntity(pos, state);
    }

    /**
     * Rechterklik met voer stopt het in de ketel; ander spul wordt
     * doorgegeven.
     */
    @Override
    protected InteractionResult useItemOn(final ItemStack stack, final BlockState state, final Level level,
                                          final BlockPos pos, final Player player, final InteractionHand hand,
                                          final BlockHitResult hit) {
        // Items worth no feed return PASS, so the click is left to other handlers instead of being
        // consumed.
        if (KnabbelketelBlockEntity.waarde(stack) <= 0) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof final KnabbelketelBlockEntity ketel) {
            // voer returns the number of items accepted. Zero means the bakje had no room, so the
            // player gets the "vol" message and CONSUME ends the click. The creative flag is
            // passed as gratis, so creative players keep their items.
            if (ketel.voer(stack, player.getAbilities().instabuild) <= 0) {
                player.sendOverlayMessage(Component.translatable("block.guhs.knabbelketel.vol"));
                return InteractionResult.CONSUME;
            }
            level.playSound(null, pos, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 0.4F, 1.4F);
            player.sendOverlayMessage(Component.translatable(
                "block.guhs.knabbelketel.gevoerd", ketel.voorraad()));
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.SUCCESS;
    }

    /** Met lege handen zegt hij wat hij heeft - of dat hij koud is. */
    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
                                               final Player player, final BlockHitResult hit) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof final KnabbelketelBlockEntity ketel) {
            // brandTicks() / 20 turns ticks into whole seconds by integer division, so 250 ticks
            // shows as 12.
            player.sendOverlayMessage(ketel.brandt()
                ? Component.translatable("block.guhs.knabbelketel.brandt", ketel.voorraad(), ketel.brandTicks() / 20)
                : Component.translatable("block.guhs.knabbelketel.koud"));
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.SUCCESS;
    }
}
