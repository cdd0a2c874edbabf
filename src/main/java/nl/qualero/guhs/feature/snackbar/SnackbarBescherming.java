/*
 * Cancels block breaking and block placing by players inside a placed snackbar copy. The two event
 * handlers pass the event position to denied. denied lets creative players, the client side and
 * positions outside every snackbar copy through, and otherwise tells the player in the overlay.
 * protectedAt asks Kopieen whether any snackbar structure copy covers the position.
 */
package nl.qualero.guhs.feature.snackbar;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

import nl.qualero.guhs.feature.wereld.Kopieen;

/** De snackbar blijft heel: in een snackbar mag je (buiten creative) niets breken of bouwen. */
public final class SnackbarBescherming {
    private SnackbarBescherming() {
    }

    /** Ligt {@code pos} in een snackbar? */
    public static boolean protectedAt(Level level, BlockPos pos) {
        // A non-empty result from Kopieen.bij for the "snackbar" structure means pos lies in at
        // least one snackbar copy.
        return !Kopieen.bij(level, Kopieen.structuur(level, "snackbar"), pos, 0).isEmpty();
    }

    /** Mag deze speler hier niets veranderen? Zonder {@code stil} krijgt hij dat te horen. */
    public static boolean denied(Player player, boolean stil) {
        // Checks the player's own block position rather than a target block.
        return denied(player, player.blockPosition(), stil);
    }

    private static boolean denied(Player player, BlockPos pos, boolean stil) {
        // The check runs only on the server, so the message is sent at most once per refused
        // action.
        if (player.getAbilities().instabuild || player.level().isClientSide()
                || !protectedAt(player.level(), pos)) return false;
        if (!stil) {
            player.sendOverlayMessage(Component.translatable("gui.guhs.snackbar.beschermd")
                    .withStyle(ChatFormatting.GOLD));
        }
        return true;
    }

    @SubscribeEvent
    public static void breek(BreakBlockEvent e) {
        // Breaks without a player are never blocked here.
        if (e.getPlayer() != null && denied(e.getPlayer(), e.getPos(), false)) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void bouw(BlockEvent.EntityPlaceEvent e) {
        // Only players are checked; other entities placing blocks are not blocked.
        if (e.getEntity() instanceof Player p && denied(p, e.getPos(), false)) e.setCanceled(true);
    }
}
