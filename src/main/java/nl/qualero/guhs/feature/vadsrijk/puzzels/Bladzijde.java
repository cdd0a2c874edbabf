/*
 * A readable page item: using it on the server sends a gold heading and an italic body to the
 * player's chat, both built from translation keys that contain the page number, and plays a
 * page-turn sound at the player. The same number drives the tooltip title, so each page number
 * needs its own titel and tekst keys.
 */
package nl.qualero.guhs.feature.vadsrijk.puzzels;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * Een bladzijde die de speler kan lezen: gebruiken toont titel en tekst
 * in de chat.
 */
public class Bladzijde extends Item {

    /** Welk blad dit is. */
    public final int nummer;

    /**
     * The page number is fixed per item instance, so each page is a separate Item.
     */
    public Bladzijde(Properties props, int nummer) {
        super(props);
        this.nummer = nummer;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Both sides return SUCCESS, but only the server player gets the chat lines and the sound.
        if (player instanceof ServerPlayer sp) {
            lees(sp, nummer);
        }
        return InteractionResult.SUCCESS;
    }

    /** Toont het blad in de chat. */
    public static void lees(ServerPlayer p, int nummer) {
        // The heading key receives the number and the page's title component as arguments; for
        // page 2 the title comes from vadsrijk.puzzels.bladzijde.2.titel.
        p.sendSystemMessage(Component.translatable(
                "vadsrijk.puzzels.bladzijde.kop", nummer,
                Component.translatable("vadsrijk.puzzels.bladzijde." + nummer + ".titel")
        ).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        p.sendSystemMessage(Component.translatable(
                "vadsrijk.puzzels.bladzijde." + nummer + ".tekst"
        ).withStyle(ChatFormatting.ITALIC));
        // A null player means no one is left out, so the player hears the sound too.
        p.level().playSound(null, p.blockPosition(),
                SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1F, 1F);
    }

    @Override
    public void appendHoverText(
            ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tip, TooltipFlag flag
    ) {
        // The tooltip reuses the chat title key, followed by one shared explanation line.
        tip.accept(Component.translatable("vadsrijk.puzzels.bladzijde." + nummer + ".titel")
                .withStyle(ChatFormatting.GOLD));
        tip.accept(Component.translatable("vadsrijk.puzzels.bladzijde.uitleg")
                .withStyle(ChatFormatting.GRAY));
    }
}
