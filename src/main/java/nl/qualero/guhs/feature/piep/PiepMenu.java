/*
 * Species-independent rules for a pet's menu: a gate that checks owner and distance, and renaming
 * with a length cap.
 */
package nl.qualero.guhs.feature.piep;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.TamableAnimal;

/** Wat het menu van een diertje mag en doet, los van de soort. */
public final class PiepMenu {

    /** Langste naam die je een diertje kunt geven. */
    public static final int MAX_NAAM = 32;

    private PiepMenu() {}

    /** Mag deze speler het menu van dit diertje gebruiken? Alleen de baas, en alleen dichtbij. */
    public static boolean mag(ServerPlayer player, TamableAnimal dier) {
        // 64.0 is a squared distance, so the player must be within 8 blocks. A pet that is dead,
        // untamed or owned by someone else fails the same way.
        if (dier.isAlive() && dier.isTame() && dier.isOwnedBy(player) && player.distanceToSqr(dier) <= 64.0) {
            return true;
        }
        // Every refusal shows the player a grey overlay message before returning false.
        player.sendOverlayMessage(Component.translatable("gui.guhs.piep.niet_van_jou").withStyle(ChatFormatting.GRAY));
        return false;
    }

    /** Geeft het diertje een naam; een lege naam haalt hem weg. */
    public static void hernoem(TamableAnimal dier, String naam) {
        String n = naam.strip();
        // Stripping happens before the cap, so surrounding spaces don't count toward the 32
        // characters. A 40-character name keeps its first 32.
        if (n.length() > MAX_NAAM) n = n.substring(0, MAX_NAAM);
        // An empty or all-whitespace name clears the custom name instead of setting an empty one.
        dier.setCustomName(n.isEmpty() ? null : Component.literal(n));
    }
}
