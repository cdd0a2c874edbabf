/*
 * Hooks the safe-spot and unstick logic into the server. Losknuffelen ticks through TikWacht. An
 * unstick request arrives either by the /vast command or by the Vast packet, and both end in
 * Losknuffelen.probeer. Per-player state is dropped on logout and the spot index on reload, and
 * hits on players that do damage go to Losknuffelen.geraakt. register wires the event bus;
 * payloads wires the network registrar.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.veilig;

import net.minecraft.commands.Commands;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.world.TikWacht;

/** Wiring van "veilig": tick, het `/vast`-commando en -pakket, het ruimen en de klappen. */
public final class Veilig {

    private Veilig() {
    }

    /** Client asks to be freed, like `/vast`. */
    public record Vast() implements CustomPacketPayload {

        public static final Type<Vast> TYPE = new Type<>(Guhs.id("vr_kern_vast"));
        /**
         * StreamCodec.unit writes no bytes and always decodes to this one Vast instance, since the
         * payload carries no data.
         */
        public static final StreamCodec<FriendlyByteBuf, Vast> STREAM_CODEC = StreamCodec.unit(new Vast());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register() {
        TikWacht.post("Veilig:38", e -> Losknuffelen.tick(e.getServer()));

        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) ->
            e.getDispatcher().register(VadsrijkCommando.wortel(
                Commands.literal("vast").executes(c -> {
                    // getPlayerOrException throws for non-player sources, so only players reach
                    // probeer; returning 1 reports one success to Brigadier.
                    Losknuffelen.probeer(c.getSource().getPlayerOrException());
                    return 1;
                }))));

        // Forget per-player state on logout; drop the spot index on reload.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> Losknuffelen.vergeet(e.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((AddServerReloadListenersEvent e) -> VeiligePlekken.vergeet());

        // Real hits (damage > 0) on a player are passed to Losknuffelen.
        Schade.NA_KLAP.add(u -> {
            if (u.klap().doel() instanceof ServerPlayer speler && u.schade() > 0) {
                Losknuffelen.geraakt(speler);
            }
        });
    }

    public static void payloads(PayloadRegistrar registrar) {
        registrar.playToServer(Vast.TYPE, Vast.STREAM_CODEC, (v, ctx) -> {
            Player player = ctx.player();
            // probeer takes a ServerPlayer, so any other player type from the context is ignored.
            if (player instanceof ServerPlayer speler) {
                Losknuffelen.probeer(speler);
            }
        });
    }
}
