/*
 * Keeps a per-player count of Decobonnen in KoppelingData and provides two items that pay out on
 * right-click. Both items first require Makelaarsbrief.gekocht for the user, then take one item
 * or, when sneaking, the whole stack in hand. Guhldenzakje pays guhlden per item into
 * ErfenisEconomie under "guhlden", while Decobon adds to the count through geefDecobon. Every
 * change to the count marks KoppelingData dirty so it gets saved.
 */
package nl.qualero.guhs.feature.erfenis.koppeling;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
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

import nl.qualero.guhs.feature.erfenis.ErfenisEconomie;

/**
 * Beloningen van de dorpskoppeling: Decobonnen op de plank van een speler en de
 * items Guhldenzakje en Decobon.
 */
public final class Dorpsbeloningen {

    private Dorpsbeloningen() {}

    // ================================================================
    // Decobonnen
    // ================================================================

    /** Hoeveel Decobonnen een speler op de plank heeft ([KoppelingData]). */
    public static int decobonnen(MinecraftServer server, UUID speler) {
        // spelerAls may give null for a player without an entry; that counts as zero Decobonnen.
        KoppelingData.Speler s = KoppelingData.get(server).spelerAls(speler);
        return s == null ? 0 : s.decobonnen;
    }

    /** Verbruikt een Decobon; {@code false} als de speler er geen heeft. */
    public static boolean neemDecobon(MinecraftServer server, UUID speler) {
        KoppelingData data = KoppelingData.get(server);
        KoppelingData.Speler s = data.spelerAls(speler);
        // Refuses without changing anything when there is no entry or the count is already zero,
        // so this method never takes the count below zero.
        if (s == null || s.decobonnen <= 0) return false;
        s.decobonnen--;
        // Marking the saved data dirty is what makes the decrement survive a world save.
        data.setDirty();
        return true;
    }

    /** Voegt Decobonnen toe aan de plank van de speler. */
    public static void geefDecobon(MinecraftServer server, UUID speler, int n) {
        KoppelingData data = KoppelingData.get(server);
        // Goes through speler instead of spelerAls, without the null check the other two methods
        // make.
        data.speler(speler).decobonnen += n;
        data.setDirty();
    }

    // ================================================================
    // Het Guhldenzakje
    // ================================================================

    /**
     * Eén rechterklik stort {@code guhlden} Guhlden op de rekening; met sluipen de hele
     * stapel in één keer.
     */
    public static class Guhldenzakje extends Item {

        /**
         * Guhlden paid per single item, fixed when the item is constructed, so each sack size is
         * its own Item instance.
         */
        private final int guhlden;

        public Guhldenzakje(Properties eigenschappen, int guhlden) {
            super(eigenschappen);
            this.guhlden = guhlden;
        }

        /** Hoeveel Guhlden één zakje oplevert. */
        public int guhlden() { return guhlden; }

        @Override
        public InteractionResult use(Level niveau, Player speler, InteractionHand hand) {
            // Only the server does the work; on the client the check fails and the method falls
            // through to SUCCESS.
            if (speler instanceof ServerPlayer sp) {

                // Alleen voor spelers die de Makelaarsbrief gekocht hebben.
                if (!Makelaarsbrief.gekocht(sp.level().getServer(), sp.getUUID())) {
                    sp.sendOverlayMessage(Component.translatable(
                            "erfenis.koppeling.zakje.geen_erfenis").withStyle(ChatFormatting.LIGHT_PURPLE));
                    return InteractionResult.FAIL;
                }

                // Met sluipen de hele stapel
                var stack = sp.getItemInHand(hand);
                // n is read before consume shrinks the stack; with guhlden 10, sneaking with 16
                // sacks deposits 160 and consumes all 16, while a normal click deposits 10 and
                // consumes one.
                int n = sp.isShiftKeyDown() ? stack.getCount() : 1;

                // The deposit happens before the stack is consumed, and the message below shows
                // the same guhlden * n.
                ErfenisEconomie.geef(sp.level().getServer(), sp.getUUID(), "guhlden", guhlden * n);
                stack.consume(n, sp);

                sp.level().playSound(null, sp.blockPosition(),
                        SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 0.7f, 1.6f);
                sp.sendOverlayMessage(Component.translatable(
                        "erfenis.koppeling.zakje.gestort", guhlden * n)
                        .withStyle(ChatFormatting.GOLD));
            }
            return InteractionResult.SUCCESS;
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                    Consumer<Component> tooltip, TooltipFlag flag) {
            // The lore text receives guhlden so the tooltip shows the amount per sack.
            tooltip.accept(Component.translatable("item.guhs.guhldenzakje.lore", guhlden).withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Een Decobon wordt bij rechterklik ingewisseld en als Decobon op de plank van de
     * speler gezet.
     */
    public static class Decobon extends Item {

        public Decobon(Properties p) { super(p); }

        @Override
        public InteractionResult use(Level niveau, Player speler, InteractionHand hand) {
            // Same server-only pattern as the sack: the client just returns SUCCESS.
            if (speler instanceof ServerPlayer sp) {
                var server = sp.level().getServer();

                // Hetzelfde poortje als het zakje
                if (!Makelaarsbrief.gekocht(server, sp.getUUID())) {
                    sp.sendOverlayMessage(Component.translatable(
                            "erfenis.koppeling.zakje.geen_erfenis").withStyle(ChatFormatting.LIGHT_PURPLE));
                    return InteractionResult.FAIL;
                }

                var stack = sp.getItemInHand(hand);
                // Each item becomes one Decobon on the shelf; sneaking redeems the whole stack.
                int n = sp.isShiftKeyDown() ? stack.getCount() : 1;

                geefDecobon(server, sp.getUUID(), n);
                stack.consume(n, sp);

                sp.level().playSound(null, sp.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.8f, 1.5f);
                // decobonnen is read after geefDecobon, so the message shows the new total, e.g. 3
                // already on the shelf plus 2 redeemed shows 5.
                sp.sendOverlayMessage(Component.translatable(
                        "erfenis.koppeling.decobon.ingewisseld", decobonnen(server, sp.getUUID()))
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            return InteractionResult.SUCCESS;
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                    Consumer<Component> tooltip, TooltipFlag flag) {
            tooltip.accept(Component.translatable("item.guhs.decobon.lore").withStyle(ChatFormatting.GRAY));
        }

    }
}
