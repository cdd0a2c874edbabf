package nl.qualero.guhs.feature.ringvlucht;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Ringvlucht-events: onthoud plekken rond spelers, bescherm net gelande
 * spelers tegen schade en vergeet spelers die uitloggen.
 */
public final class RingVluchtEvents {

    /** Hoe vaak de plekken rond een speler onthouden worden: 100 t = 5 s. */
    public static final int ONTHOUD_TICKS = 100;

    /** Onthoud de plekken rond elke speler die geen toeschouwer is. */
    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        // Adding the entity id spreads the work: id 3 runs at tickCount 97, 197, 297 and so on.
        if (event.getEntity() instanceof ServerPlayer p && !p.isSpectator()
                // gespreid over de spelers, zodat niet iedereen in dezelfde tick aan de beurt is
                && (p.tickCount + p.getId()) % ONTHOUD_TICKS == 0) {
            Vlucht.onthoudRond(p);
        }
    }

    /**
     * Een net gelande speler krijgt geen schade, behalve van bronnen die
     * onkwetsbaarheid negeren.
     */
    @SubscribeEvent
    public static void onSchade(LivingIncomingDamageEvent event) {
        // Only incoming damage is cancelled, and only while Vlucht.netGeland holds. Damage types
        // that bypass invulnerability still apply.
        if (event.getEntity() instanceof ServerPlayer p
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && Vlucht.netGeland(p)) {
            event.setCanceled(true);
        }
    }

    /** Vergeet de speler als die uitlogt. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Vlucht drops the player's per-player state by UUID.
        Vlucht.vergeet(event.getEntity().getUUID());
    }

    private RingVluchtEvents() {}
}
