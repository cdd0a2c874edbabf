/*
 * Wires the zij features to the NeoForge event bus and owns a small delayed-task queue driven by a
 * server-tick counter. Each server tick advances the counter, runs due tasks, then ticks the
 * powers and the Luchttempel. Each player tick runs the power logic everywhere and the line logic
 * only inside Guheinde, at staggered intervals. Right clicks, falls and logouts go to the line and
 * power classes; logout and the `wis` command share one method that forgets every per-player
 * entry.
 */
package nl.qualero.guhs.feature.einde2.zij;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.feature.einde2.castschurk.CastWezen;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.world.TikWacht;

/**
 * Koppelt zij aan de event-bus: taken die later lopen, de tick van spelers en server,
 * klikken op blokken, vallen en uitloggen.
 */
public final class ZijEvents {

    private ZijEvents() {}

    /** Een later-taak; [nu] telt serverticks sinds de start. */
    private record Taak(long op, Runnable wat) {}

    /**
     * Pending tasks. It is guarded by its own monitor, because `later` may be called from code
     * outside the tick loop.
     */
    private static final List<Taak> TAKEN = new ArrayList<>();
    /**
     * Server ticks counted since this class started counting. It is only ever increased, in
     * `onServerTick`.
     */
    private static long nu;

    /**
     * Each listener is added separately; the server tick goes through `TikWacht` under a name
     * rather than straight onto the bus.
     */
    static void register() {
        NeoForge.EVENT_BUS.addListener(ZijEvents::onPlayerTick);
        TikWacht.post("ZijEvents.onServerTick", ZijEvents::onServerTick);
        // Bij het stoppen van de server geeft ZijKrachten alles terug.
        NeoForge.EVENT_BUS.addListener((final ServerStoppingEvent e) -> ZijKrachten.allesTerug(e.getServer()));
        NeoForge.EVENT_BUS.addListener(ZijEvents::onLogout);
        NeoForge.EVENT_BUS.addListener(ZijEvents::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(Leegtehaven::opKlik);
        NeoForge.EVENT_BUS.addListener(ZijEvents::onFall);
        NeoForge.EVENT_BUS.addListener(ZijScenes::opDimensie);
        NeoForge.EVENT_BUS.addListener(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent.class, ZijActeurs::onJoin);
    }

    /** Voert [wat] uit na het gegeven aantal serverticks (minstens één). */
    public static void later(int ticks, Runnable wat) {
        synchronized (TAKEN) {
            // The due tick is at least one past the current one, so zero or negative delays become
            // 1. At `nu` 10 with `ticks` 3, `op` is 13, and the task runs on the third server tick
            // from now.
            TAKEN.add(new Taak(nu + Math.max(1, ticks), wat));
        }
    }

    static void onServerTick(ServerTickEvent.Post event) {
        // The counter is raised before the check, so a task with `op` equal to the new `nu` runs
        // on this tick.
        nu++;
        List<Runnable> klaar = new ArrayList<>();
        // Due tasks are only collected under the lock and run after it is released. A task that
        // calls `later` then adds to the list without changing it mid-iteration; that new task is
        // due no sooner than the next tick.
        synchronized (TAKEN) {
            for (Iterator<Taak> it = TAKEN.iterator(); it.hasNext(); ) {
                Taak t = it.next();
                if (t.op() <= nu) {
                    klaar.add(t.wat());
                    it.remove();
                }
            }
        }
        // A failing task is logged and does not stop the remaining tasks or the rest of this tick.
        for (Runnable r : klaar) {
            try {
                r.run();
            } catch (RuntimeException e) {
                LogUtils.getLogger().warn("Guhs einde2 zij: a timed task failed", e);
            }
        }
        ZijKrachten.serverTick();
        // De Luchttempel tikt per servertick, los van de spelers.
        net.minecraft.server.MinecraftServer server = event.getServer();
        net.minecraft.server.level.ServerLevel guheinde =
                server.getLevel(nl.qualero.guhs.feature.guheinde.GuheindeFeature.GUHEINDE);
        if (guheinde != null) {
            Luchttempel.serverTick(guheinde);
        }
    }

    static void onPlayerTick(PlayerTickEvent.Post event) {
        // Spectators and client-side players are skipped entirely.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.isSpectator()) {
            return;
        }
        ZijKrachten.tick(p);
        Leeuwschildpad.vang(p);
        // Spelers verspreid over de ticks; elke tien ticks de stand van de krachten naar de client.
        int tel = p.tickCount + p.getId();
        // `tel` adds the entity id to the tick count so players hit these intervals on different
        // ticks. For example, with tickCount 95 and id 5, `tel` is 100, so the 5, 10 and 100
        // branches all run on that tick.
        if (tel % 10 == 0) {
            KrachtPayloads.stuur(p, false);
        }
        // Powers, `vang` and the payload run in any dimension. Everything after this point is
        // limited to Guheinde.
        if (p.level().dimension() != GuheindeFeature.GUHEINDE) {
            return;
        }
        Ringenrace.tick(p);
        Vuurtempel.tick(p);
        KyoshiDorp.tick(p);
        if (tel % 5 == 0) {
            Omashguh.tick(p);
        }
        if (tel % 10 == 0) {
            Luchttempel.tick(p);
            VetbootjeOpdracht.tick(p);
            Leeuwschildpad.tick(p);
        }
        if (tel % 40 == 0) {
            MikaKok.houdHavenkok(p);
        }
        if (tel % 100 == 0) {
            Ringenrace.bord(p);
            zicht(p);
        }
    }

    /** Werkt voor NPC's en castwezens binnen 64 blokken bij wat de lijnen op hun plek tonen. */
    private static void zicht(ServerPlayer p) {
        // Uses a box of 64 blocks on each side of the player, not a sphere. Entities tagged
        // `guhs_ring_zicht` are left out.
        for (net.minecraft.world.entity.Entity e : p.level().getEntities((Entity) null, p.getBoundingBox().inflate(64.0),
                e -> (e instanceof nl.qualero.guhs.entity.GuhNpcEntity || e instanceof CastWezen)
                        && !e.entityTags().contains("guhs_ring_zicht"))) {
            String plek = Zij.plek(e);
            if (!plek.isEmpty()) {
                Luchttempel.zicht(e, plek);
                Vuurtempel.zicht(e, plek);
                MikaKok.zicht(e, plek);
            }
        }
    }

    static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only the main hand is handled, so the off-hand pass of the same click does nothing.
        if (!(event.getEntity() instanceof ServerPlayer p) || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (p.level().dimension() != GuheindeFeature.GUHEINDE) {
            return;
        }
        // Handelt een lijn de klik af, dan wordt de gewone blokhandeling geannuleerd.
        if (KyoshiDorp.klikBlok(p, event.getPos()) || Bibliotheek.klikBlok(p, event.getPos())
                || VetbootjeOpdracht.klikBlok(p, event.getPos())) {
            // The `||` stops at the first line that claims the click, so at most one of the three
            // handles it.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /** Een zachte landing van de krachten: geen valschade. */
    static void onFall(net.neoforged.neoforge.event.entity.living.LivingFallEvent event) {
        // A multiplier of 0 removes all damage from that fall.
        if (event.getEntity() instanceof ServerPlayer p && ZijKrachten.zachteLanding(p)) {
            event.setDamageMultiplier(0f);
        }
    }

    /** Bij uitloggen alles van de speler vergeten. */
    static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            onLogoutVergeet(p);
        }
    }

    /** De alles-vergeet-call, ook bij `/guhs einde2 zij wis`. */
    static void onLogoutVergeet(ServerPlayer p) {
        // Clears entries keyed by the player's UUID. `Luchttempel` also needs the Guheinde level,
        // so it is skipped when the server or that level is unavailable.
        java.util.UUID id = p.getUUID();
        Krachten.vergeet(id);
        ZijKrachten.vergeet(id);
        KrachtPayloads.vergeet(id);
        ZijPlek.vergeet(id);
        Omashguh.vergeet(id);
        Vuurtempel.vergeet(id);
        KyoshiDorp.vergeet(id);
        Leeuwschildpad.vergeet(id);
        VetbootjeOpdracht.vergeet(id);
        Ringenrace.vergeet(id);
        if (p.level().getServer() != null) {
            net.minecraft.server.level.ServerLevel guheinde = p.level().getServer()
                    .getLevel(nl.qualero.guhs.feature.guheinde.GuheindeFeature.GUHEINDE);
            if (guheinde != null) {
                Luchttempel.ruim(guheinde, id);
            }
        }
    }
}
