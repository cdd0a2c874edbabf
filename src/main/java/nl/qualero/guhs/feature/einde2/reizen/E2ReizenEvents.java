/*
 * Connects the travel classes to server events. It runs their ticks at staggered rates, clears
 * per-player state on logout and dimension change, and keeps saved temporary entities out of the
 * world when they load. It also empties all static state when the server stops and registers the
 * dev command.
 */
package nl.qualero.guhs.feature.einde2.reizen;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Server-events voor de reizen: ticks, uitloggen, dimensiewissel, tijdelijke entities en commando's. */
public final class E2ReizenEvents {

    private E2ReizenEvents() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // `E2Reizen` ticks every server tick, the team every 20 ticks at offset 11, and the whale
        // line every 10 ticks at offset 5. The team and whale updates never share a tick: the team
        // runs at 11, 31, 51 and so on, the whale at 5, 15, 25 and so on.
        MinecraftServer server = event.getServer();
        E2Reizen.tick(server);
        int t = server.getTickCount();
        if (t % 20 == 11) {
            E2Team.tick(server);
        }
        if (t % 10 == 5) {
            Leegtewalvis.tick(server);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // Drops any waiting flight and the remembered whale for the player who left.
            E2Reizen.weg(p);
            Walvis.vergeet(p);
        }
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // With null, the guest or team state is dropped whenever the player leaves a
            // dimension.
            E2Team.weg(p, null);
        }
    }

    /** Tijdelijke reis-entities die van schijf geladen worden, komen de wereld niet in. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Applies only on the server and only to entities loaded from disk, so freshly spawned
        // travel entities still join normally.
        if (!event.getLevel().isClientSide() && event.loadedFromDisk() && E2Reizen.isTijdelijk(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /** Server uit: alles dat aan onze werelden vastzit, is nu ongeldig. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears all four static stores, so a world opened later in the same game does not keep
        // stale references.
        E2Reizen.leeg();
        E2Team.leeg();
        Leegtewalvis.leeg();
        Walvis.leeg();
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        E2ReizenCommando.register(event);
    }
}
