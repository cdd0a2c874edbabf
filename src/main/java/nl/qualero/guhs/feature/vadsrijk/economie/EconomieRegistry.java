/*
 * Wires the economy feature into the mod: register attaches EcoSpul's registers to the mod bus,
 * registers ride attributes, game-bus listeners for login, logout, interaction and commands, and
 * hooks into shared lists such as Haken and Schade, then schedules tick through TikWacht. tick
 * runs on every server tick and spreads its work over 5-, 10- and 100-tick intervals. LAATST is
 * shared by tick, which fills it, and the logout listener, which clears a player's entry.
 */
package nl.qualero.guhs.feature.vadsrijk.economie;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.world.TikWacht;

/**
 * De ingang van de {@code economie}-feature: registers, events, haken en de periodieke tick.
 */
public final class EconomieRegistry {
    private EconomieRegistry() {}

    public static void register(IEventBus modBus) {
        // Attaching the registers here is what binds EcoSpul's holders, which the attribute
        // listener and every later EcoSpul.type call depend on.
        EcoSpul.ITEMS.register(modBus);
        EcoSpul.BLOCKS.register(modBus);
        EcoSpul.ENTITIES.register(modBus);

        // Attributen voor elke rijdiersoort
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            for (RijdierSoort s : RijdierSoort.values()) {
                // Because water soorts all resolve to the boat type, that type receives the same
                // attribute set once per water soort.
                e.put(EcoSpul.type(s), RijdierEntity.attributen().build());
            }
        });

        EcoBasisTypes.registreer();
        Winkels.registreer();
        Cosmetica.registreer();
        Opruimen.init();

        // These callbacks are assigned while the mod loads, so they are in place before any loot
        // roll on a running server uses them.
        Rollen.STER_BONUS = SterRegels::bonus;
        Rollen.STER_SCHADE = SterRegels::schade;

        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> EcoCommando.register(e));
        TikWacht.post("EconomieRegistry.tick", EconomieRegistry::tick);

        // Bij uitloggen: handel afbreken en wat over de speler onthouden is vergeten
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            // The trade is cancelled before Handel.vergeet drops its state, and removing LAATST
            // makes the next login send the coin count again.
            if (e.getEntity() instanceof ServerPlayer p) {
                Handel.annuleer(p, "vadsrijk.economie.handel.weg");
                Rijdieren.uitgelogd(p);
                EcoPayloads.vergeet(p.getUUID());
                Handel.vergeet(p.getUUID());
                LAATST.remove(p.getUUID());
            }
        });

        // Bij inloggen: meldingen van de markt
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) Markt.meld(p);
        });

        // Shift-rechts-klik met lege hand op een andere speler in het Vadsrijk om te handelen
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.EntityInteract e) -> {
            // The interact event fires once per hand, so only the main-hand call passes and a
            // click sends one trade request, not two.
            if (e.getHand() != InteractionHand.MAIN_HAND) return;
            if (!(e.getEntity() instanceof ServerPlayer p)) return;
            Entity doel = e.getTarget();
            if (!(doel instanceof ServerPlayer ander)) return;
            // All four conditions must hold: crouching, an empty main hand and being in the
            // Vadsrijk; otherwise the click falls through to normal handling.
            if (!p.isShiftKeyDown() || !p.getMainHandItem().isEmpty() || !Vadsrijk.in(p)) return;

            Handel.vraag(p, ander);
            // Cancelling with SUCCESS stops the normal entity interaction from also running for
            // the same click.
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.SUCCESS);
        });

        // Bij het verlaten: handel annuleren, rijden stoppen, schermen sluiten en post bezorgen
        Haken.BINNEN.add((BiConsumer<ServerPlayer, Boolean>) (p, binnen) -> {
            // The hook is called with false on leaving the Vadsrijk; entering does nothing here.
            if (!binnen) {
                Handel.annuleer(p, "vadsrijk.economie.handel.geannuleerd");
                Rijdieren.vergeet(p);
                EcoPayloads.sluit(p);

                Post.bezorg(p, true);
            }
        });
        Haken.FLAUW.add((Consumer<ServerPlayer>) Rijdieren::vergeet);

        // ── Commando's ──────────────────────────────────────────────────────────────
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> RijdierCommando.register(e));

        // Een speler die echte schade krijgt, wordt aan Rijdieren gemeld
        Schade.NA_KLAP.add((Consumer<Schade.Uitkomst>) u -> {
            LivingEntity wezen = u.klap().doel();
            // Only player targets with damage above zero are reported, so blocked or zero-damage
            // hits leave riding alone.
            if (wezen instanceof ServerPlayer p && u.schade() > 0) Rijdieren.geraakt(p);
        });
    }

    /** Registreert de payloads van de economie. */
    public static void payloads(PayloadRegistrar registrar) {
        EcoPayloads.register(registrar);
    }

    // ── Helpers ─────────────────────────────────────────────────────────────────────

    /** Laatst gestuurde muntenstand per speler. */
    private static final Map<UUID, Long> LAATST = new ConcurrentHashMap<>();

    /**
     * t=100, for example, sends the HUD, updates coins for players inside and delivers post to
     * players outside; t=50 does the first two but not post. Multiples of 100 are also multiples
     * of 10, so the early return never skips post delivery.
     */
    private static void tick(ServerTickEvent.Post e) {
        long t = e.getServer().getTickCount();
        // Rijdier-HUD elke 5 ticks
        if (t % 5 == 0) {
            for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) {
                if (nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk.in(p)) Rijdieren.stuurHud(p);
            }
        }
        if (t % 10 != 0) return;
        for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) {
            if (nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk.in(p)) {
                // Munten alleen sturen als de stand veranderd is
                long m = Spelers.data(p).munten;
                // put returns the previous count and stores the new one in one step; null means
                // nothing was sent yet, and the comparison unboxes oud, so equal values skip the
                // send.
                java.lang.Long oud = LAATST.put(p.getUUID(), m);
                if (oud != null && oud == m) continue;
                EcoPayloads.stuurMunten(p, m);
            } else if (t % 100 == 0) {
                // Buiten het Vadsrijk elke 100 ticks post bezorgen
                Post.bezorg(p, false);
            }
        }
    }
}
