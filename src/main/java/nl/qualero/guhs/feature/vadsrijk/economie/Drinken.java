/*
 * Builds item properties for drinks and offers two helpers for drink effects: a check that refuses
 * drinking outside the Vadsrijk and an energy top-up with a cap. Drinks whose properties were
 * built with gedeeld set share one cooldown group, so drinking one puts every such drink on
 * cooldown.
 */
package nl.qualero.guhs.feature.vadsrijk.economie;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.UseCooldown;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/** Drankjes: consumable + UseCooldown (gedeeld 10 s), buiten-check en status-helpers.*/
public final class Drinken {
    private Drinken() {}

    public static final Identifier GROEP = Guhs.id("vr_drankje");
    public static final float DRINK_SECONDEN = 2f;
    public static final float COOLDOWN_SECONDEN = 10f;

    public static final int KLEIN_VADS = 120, VADS = 300, GROOT_VADS = 700, CHOCOMELK_VADS = 250;
    public static final int ENERGIE = 50, GROOT_ENERGIE = 120;

    public static Item.Properties eigenschappen(boolean gedeeld) {
        // Every drink stacks to 16 and takes DRINK_SECONDEN (2 s) to drink, with the drink
        // animation and sound but no particles.
        Item.Properties p = new Item.Properties().stacksTo(16)
                .component(DataComponents.CONSUMABLE, Consumable.builder()
                        .consumeSeconds(DRINK_SECONDEN)
                        .animation(ItemUseAnimation.DRINK)
                        .sound(SoundEvents.GENERIC_DRINK)
                        .hasConsumeParticles(false)
                        .build());
        if (gedeeld) {
            // Items in the same cooldown group share one cooldown, so every shared drink waits
            // COOLDOWN_SECONDEN (10 s) after any of them is used.
            p = p.component(DataComponents.USE_COOLDOWN, new UseCooldown(COOLDOWN_SECONDEN, Optional.of(GROEP)));
        }
        return p;
    }

    /** Geeft true, met een melding, als de speler buiten het Vadsrijk is. */
    public static boolean buiten(Player player, String buitenKey) {
        if (Vadsrijk.in(player)) return false;
        // Returns true for any player outside the Vadsrijk, but only a ServerPlayer gets the
        // overlay message.
        if (player instanceof ServerPlayer sp) {
            sp.sendOverlayMessage(Component.translatable(buitenKey).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        return true;
    }

    public static void energie(ServerPlayer sp, double n) {
        SpelerData d = Spelers.data(sp);
        // The result is capped at the maximum: with a maximum of 100, a current value of 80 and n
        // of 50, energy becomes 100, not 130. The new value is then synced.
        d.energie = Math.min(Spelers.maxEnergie(sp), Spelers.energie(sp) + n);
        Spelers.sync(sp);
    }
}
