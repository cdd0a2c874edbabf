/*
 * Wires the progress layer into the server at startup: register hooks the completion logic onto
 * the Haken trigger lists, the tick watcher and the NeoForge event bus, and it adds a game-master
 * command tree. During play, a tick handler runs the no-man's-land step for each player once per
 * second. It also runs the completion check for each player every five seconds, but not while a
 * scene is running. Logging out drops the player's campfire travel state, and logging in takes the
 * continent title away again. open and the boek scherm command run the check first and then send
 * the book screen payload.
 */
package nl.qualero.guhs.feature.vadsrijk.voltooiing;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.world.TikWacht;

/**
 * Bedrading van de voortgangslaag: zone-boeken registreren, haken als
 * triggers koppelen, de doorlopende progressiecheck, commando en
 * schermpakket.
 */
public final class VoltooiingRegistry {

    /** Progressiecheck elke vijf seconden (100 ticks). */
    public static final int CHECK = 100;

    private VoltooiingRegistry() {
    }

    /** Registratiezijde: boeken registreren en de haken als triggers koppelen. */
    public static void register(IEventBus modBus) {
        ZoneBoeken.registreer();
        // Each method reference is added to a Haken hook list, so that handler runs whenever the
        // hook fires.
        Haken.GEBIED_BETREDEN.add(Voltooiing::markeerGebied);
        Haken.KAMPVUUR.add(Voltooiing::kampvuur);
        Haken.KAMPVUUR_KLIK.add(KampvuurReizen::klik);
        // Kampvuur-reisstaat vergeten bij het verlaten van de server.
        NeoForge.EVENT_BUS.addListener(
                (PlayerEvent.PlayerLoggedOutEvent e) -> KampvuurReizen.vergeet(e.getEntity().getUUID()));
        // Elke seconde de niemandsland-stap per speler; per speler om de vijf
        // seconden (gespreid op speler-id) een voltooiing-check, niet tijdens
        // een scène.
        TikWacht.post("VoltooiingRegistry:37", e -> {
            // If no level is found, the handler does nothing on this tick.
            ServerLevel sl = Vadsrijk.level(e.getServer());
            if (sl == null) {
                return;
            }
            // Runs only on ticks whose game time leaves remainder 7 when divided by twenty, which
            // is once per second.
            if (sl.getGameTime() % 20L == 7L) {
                for (ServerPlayer p : sl.players()) {
                    NiemandslandBoek.stap(p);
                    // Spreads the checks over players by id. At game time 207 the second count is
                    // 10, so a player with id 5 gives 15 and is checked, while id 6 gives 16 and
                    // waits. Each player comes up once every five seconds.
                    if ((sl.getGameTime() / 20L + p.getId()) % 5L == 0L && !RijkScenes.bezig(p)) {
                        Voltooiing.controleer(p);
                    }
                }
                return;
            }
        });
        // Bij inloggen een eerder verkregen continent-titel weer afnemen.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                // Clears the continent title if the player wears or knows it. The explanation
                // message is sent only once, tracked by a saved NBT flag.
                VoltooiingTitels.nerdAf(p);
            }
        });
        NeoForge.EVENT_BUS.addListener(VoltooiingRegistry::commando);
    }

    public static void payloads(PayloadRegistrar registrar) {
        VoltooiingPayloads.register(registrar);
    }

    /** Opent het boekenscherm bij een speler. */
    public static void open(ServerPlayer p) {
        // The check runs before the screen data is gathered, so the payload shows the state after
        // any milestones it adds.
        Voltooiing.controleer(p);
        VoltooiingPayloads.stuur(p, new VoltooiingPayloads.Boek(Voltooiing.schermData(p)));
    }

    private static void commando(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> m = Commands.literal("boek")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        m.then(Commands.literal("scherm").executes(c -> {
            // getPlayerOrException throws when the source is not a player, so these subcommands
            // fail when run from the console.
            open(c.getSource().getPlayerOrException());
            return 1;
        }));
        m.then(Commands.literal("tel").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            for (Voltooiing.ZoneBoek z : Voltooiing.zones()) {
                Voltooiing.Telling t = Voltooiing.tel(p, z);
                // Builds a line such as zone6: 3/10 (30%), then appends klaar/totaal for each
                // category of that zone.
                StringBuilder sb = new StringBuilder(z.id() + ": " + t.klaar() + "/" + t.totaal()
                        + " (" + t.procent() + "%)");
                for (Voltooiing.Categorie cat : Voltooiing.categorieen(z)) {
                    Voltooiing.Telling ct = Voltooiing.tel(p, cat);
                    sb.append("  ").append(cat.id()).append(' ').append(ct.klaar()).append('/').append(ct.totaal());
                }
                c.getSource().sendSuccess(() -> Component.literal(sb.toString()), false);
            }
            return 1;
        }));
        m.then(Commands.literal("check").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Runs the same check as the timer and reports the list it returns.
            List<String> nieuw = Voltooiing.controleer(p);
            c.getSource().sendSuccess(() -> Component.literal("nieuwe mijlpalen: " + nieuw), false);
            return 1;
        }));
        m.then(Commands.literal("reset").executes(c -> {
            Voltooiing.reset(c.getSource().getPlayerOrException());
            c.getSource().sendSuccess(() -> Component.literal(
                    "verkenningsboek gewist (mijlpalen, beloningen, gebieden, kampvuren)"), false);
            return 1;
        }));

        // The boek literal is registered under the root that VadsrijkCommando.wortel builds around
        // it.
        event.getDispatcher().register(VadsrijkCommando.wortel(m));
    }
}
