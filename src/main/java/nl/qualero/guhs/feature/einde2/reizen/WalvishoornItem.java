/*
 * The whale horn item works only on the server. Without a whale it just shows a message. Sneaking
 * sends the current furnishing to the client, with no sound and no cooldown. Otherwise it plays
 * the horn, starts the cooldown and calls Walvis.roep, then reports the result as an overlay
 * message.
 */
package nl.qualero.guhs.feature.einde2.reizen;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.guheinde.GuheindeFeature;

/**
 * De walvishoorn. Blazen roept je walvis; sluipend blazen opent de inrichting.
 */
public class WalvishoornItem extends Item {

    /**
     * Cooldown in ticks: 20 * 4 = 80, four seconds at 20 ticks per second.
     */
    public static final int WACHT = 20 * 4;

    public WalvishoornItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client stops here, so the owner check, state changes and messages happen only on the
        // server, where the player is a ServerPlayer.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        ServerPlayer p = (ServerPlayer) player;
        // Zonder walvis klinkt de hoorn niet.
        if (!Walvis.heeft(p)) {
            zeg(p, "gui.guhs.einde2_reizen.hoorn.geen");
            return InteractionResult.SUCCESS;
        }
        // Sluipend blazen opent de inrichting.
        if (player.isSecondaryUseActive()) {
            // This check comes before the sound and cooldown, so opening the furnishing screen
            // costs nothing.
            Walvis.openInrichting(p);
            return InteractionResult.SUCCESS;
        }

        level.playSound(null, p.blockPosition(), E2ReizenFeature.HOORN.get(), SoundSource.PLAYERS, 3.0F,
                0.8F + level.getRandom().nextFloat() * 0.1F);
        // The cooldown starts before the call is tried, so a failed call also blocks the horn for
        // the full 80 ticks.
        player.getCooldowns().addCooldown(stack, WACHT);

        // Walvis.roep checks the Guheinde too, and also fails when creating a whale fails; every
        // failure shows the same niet_hier message.
        if (!GuheindeFeature.isGuheinde(level)) {
            zeg(p, "gui.guhs.einde2_reizen.hoorn.niet_hier");
        } else if (Walvis.roep(p)) {
            zeg(p, "gui.guhs.einde2_reizen.hoorn.komt");
        } else {
            // Roepen lukte niet.
            zeg(p, "gui.guhs.einde2_reizen.hoorn.niet_hier");
        }
        return InteractionResult.SUCCESS;
    }

    private static void zeg(ServerPlayer p, String key) {
        p.sendOverlayMessage(Component.translatable(key).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    @Override
    public void appendHoverText(
            ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        // Gray lore line first, then three dark aqua lines for calling, steering and furnishing.
        tooltip.accept(Component.translatable("item.guhs.einde2_reizen_walvishoorn.lore").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("item.guhs.einde2_reizen_walvishoorn.tooltip").withStyle(ChatFormatting.DARK_AQUA));
        tooltip.accept(Component.translatable("item.guhs.einde2_reizen_walvishoorn.tooltip.stuur").withStyle(ChatFormatting.DARK_AQUA));
        tooltip.accept(Component.translatable("item.guhs.einde2_reizen_walvishoorn.tooltip.inrichting").withStyle(ChatFormatting.DARK_AQUA));
    }
}
