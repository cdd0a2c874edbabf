package nl.qualero.guhs.feature.safari.gedrag;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import nl.qualero.guhs.feature.safari.Safari;
import nl.qualero.guhs.registry.ModItems;

/**
 * Geeft spelers in een echte Safari-wereld een GuhDex als ze er nog geen hebben.
 */
public final class GuhdexBijBinnenkomst {

    public static void register() {
        // Both login and dimension change are handled, so entering a Safari world either way hands
        // out a dex.
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, e -> {
            Player speler = e.getEntity();
            if (speler instanceof ServerPlayer p && Safari.echt(p.level())) {
                geef(p);
            }
        });
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerChangedDimensionEvent.class, e -> {
            Player speler = e.getEntity();
            if (speler instanceof ServerPlayer p && Safari.echt(p.level())) {
                geef(p);
            }
        });
    }

    /**
     * Geeft de dex als de speler er nog geen heeft; past hij niet in de inventaris, dan valt
     * hij op de grond. Geeft terug of er iets gegeven is.
     */
    public static boolean geef(ServerPlayer p) {
        // Only the inventory is checked, so a player who stored or dropped his dex gets a new one
        // on his next entry.
        if (p.getInventory().hasAnyMatching(s -> s.is(ModItems.GUHDEX.get()))) return false;
        ItemStack dex = new ItemStack(ModItems.GUHDEX.get());
        // With a full inventory the dex is dropped at the player's feet, and the message is sent
        // either way.
        if (!p.getInventory().add(dex)) {
            p.drop(dex, false);
        }
        p.sendSystemMessage(Component.translatable("gui.guhs.safari.guhdex_gekregen")
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    private GuhdexBijBinnenkomst() {
    }
}
