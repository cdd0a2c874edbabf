/*
 * Registers a `ritme` command tree under the Vadsrijk root. Its subcommands force night, day or
 * automatic timing, send a weather choice to the caller's client, and print a status line. Others
 * list shop NPCs with what happens to each, open a city's night market, show or set the caller's
 * knuffelmeter, and open the newspaper. Several subcommands write shared static state,
 * `Rooster.forceer` and `Pluizenblaadje.dagVerschuiving`, so one operator's choice affects the
 * whole server until it is changed again. Timing changes reach clients as `RitmePayloads.Forceer`
 * strings.
 */
package nl.qualero.guhs.feature.vadsrijk.ritme;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;

/** De `ritme`-subcommando's voor ontwikkelaars. */
final class RitmeCommando {

    // Tab-suggesties.
    private static final SuggestionProvider<CommandSourceStack> STEDEN = (c, b) -> {
        // The list is rebuilt from `Steden.ALLE` on every tab request, so the suggestions always
        // match the city ids that `Steden.van` is later asked to resolve.
        List<String> l = new ArrayList<>();
        for (Steden.Stad s : Steden.ALLE) l.add(s.id());
        return SharedSuggestionProvider.suggest(l, b);
    };

    /**
     * These words are only suggestions; `word()` accepts any single word, and the `weer` handler
     * forwards it as "weer:" plus that word without checking it.
     */
    private static final SuggestionProvider<CommandSourceStack> WEER =
            (c, b) -> SharedSuggestionProvider.suggest(List.of("bui", "regenboog", "gloed", "mist", "stop"), b);

    private RitmeCommando() {}

    /** Registreert `ritme` onder de Vadsrijk-wortel. */
    static void register(RegisterCommandsEvent event) {
        // The permission check sits on the `ritme` literal itself, so every subcommand below
        // inherits the gamemaster requirement.
        var k = Commands.literal("ritme").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        k.then(Commands.literal("nacht").executes(c -> forceer(c, true)));
        k.then(Commands.literal("dag").executes(c -> forceer(c, false)));
        k.then(Commands.literal("auto").executes(c -> forceer(c, null)));
        k.then(Commands.literal("status").executes(RitmeCommando::status));
        k.then(Commands.literal("winkels").executes(RitmeCommando::winkels));
        k.then(Commands.literal("markt").executes(RitmeCommando::markt));
        k.then(Commands.literal("weer").then(Commands.argument("wat", StringArgumentType.word()).suggests(WEER).executes(c -> {
            var p = c.getSource().getPlayerOrException();
            String wat = StringArgumentType.getString(c, "wat");
            // Unlike `forceer`, the weather payload goes only to the executing player, so other
            // players' clients are not told about it.
            PacketDistributor.sendToPlayer(p, new RitmePayloads.Forceer("weer:" + wat));
            c.getSource().sendSuccess(() -> Component.translatable("vadsrijk.uritme.dev.weer", wat, Steden.zone(p.getX(), p.getY(), p.getZ())), false);
            return 1;
        })));
        // knuffelmeter: tonen, terugzetten, of per stad met de hand op een waarde zetten.
        k.then(Commands.literal("knuffel").executes(RitmeCommando::knuffel)
                .then(Commands.literal("reset").executes(c -> {
                    // Resets first and then reuses `knuffel` so the reply shows the cleared
                    // standings.
                    Knuffelmeter.reset(c.getSource().getPlayerOrException());
                    return knuffel(c);
                }))
                .then(Commands.literal("zet").then(Commands.argument("stad", StringArgumentType.word()).suggests(STEDEN)
                        .then(Commands.argument("n", IntegerArgumentType.integer(0, 9999)).executes(c -> {
                            String stad = StringArgumentType.getString(c, "stad");
                            // An unknown city id is rejected with result 0 before any value is
                            // written; the range 0..9999 is already enforced by the integer
                            // argument.
                            if (Steden.van(stad) == null) { c.getSource().sendFailure(Component.translatable("vadsrijk.uritme.dev.geen_stad", stad)); return 0; }
                            Knuffelmeter.zet(c.getSource().getPlayerOrException(), stad, IntegerArgumentType.getInteger(c, "n"));
                            return knuffel(c);
                        })))));
        // krant: open het blaadje; morgen schuift een dag vooruit, vandaag zet dat terug.
        k.then(Commands.literal("krant").executes(RitmeCommando::krant).then(Commands.literal("morgen").executes(c -> {
            // Each `morgen` adds one more day to a static offset that persists between calls. For
            // example, two calls leave it at 2, until `vandaag` sets it back to 0.
            Pluizenblaadje.dagVerschuiving++;
            return krant(c);
        }))
                .then(Commands.literal("vandaag").executes(c -> { Pluizenblaadje.dagVerschuiving = 0; return krant(c); })));
        // `k` is wrapped by `VadsrijkCommando.wortel` before registration, so the command is
        // reachable only under that root.
        event.getDispatcher().register(VadsrijkCommando.wortel(k));
    }

    private static int forceer(CommandContext<CommandSourceStack> c, Boolean nacht) {
        // `null` means automatic timing. Any non-null value overrides the schedule for the whole
        // server, not just for the caller.
        Rooster.forceer = nacht;
        var sl = c.getSource().getLevel();
        // Only an explicit day wakes everyone via `Rooster.allesWakker`; forcing night or
        // returning to auto leaves sleepers as they are.
        if (Boolean.FALSE.equals(nacht)) Rooster.allesWakker(sl);
        String wat = nacht == null ? "auto" : (nacht ? "nacht" : "dag");
        // Every online player receives the same word. For example, `dag` sends `Forceer("dag")`,
        // which keeps all clients in step with the server override.
        for (var p : c.getSource().getServer().getPlayerList().getPlayers())
            PacketDistributor.sendToPlayer(p, new RitmePayloads.Forceer(wat));
        // The `true` flag also broadcasts the change to other operators.
        c.getSource().sendSuccess(() -> Component.translatable("vadsrijk.uritme.dev." + wat), true);
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        var p = c.getSource().getPlayerOrException();
        var sl = c.getSource().getLevel();
        var s = Steden.op(p.getX(), p.getY(), p.getZ());
        // `Steden.op` returns null outside any city, which is shown with the `geen` text instead
        // of a city name.
        Component stad = s == null ? Component.translatable("vadsrijk.uritme.dev.geen") : Component.translatable(s.naamKey());
        boolean nacht = Rooster.nacht(sl);
        c.getSource().sendSuccess(() -> Component.translatable("vadsrijk.uritme.dev.status",
                stad, Component.translatable("vadsrijk.uritme." + (nacht ? "dev.is_nacht" : "dev.is_dag")),
                Ritme.tijd(sl), Rooster.forceer == null ? "auto" : String.valueOf(Rooster.forceer),
                Steden.zone(p.getX(), p.getY(), p.getZ()), Rooster.aantalSlapend(),
                Rooster.aantalBellen(), Bedden.bekend(), Nachtleven.aantalSlapers(), Nachtleven.aantalUilen(),
                Nachtmarkt.aantal(), Pluizenblaadje.aantalBorden()), false);
        return 1;
    }

    private static int winkels(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        var p = c.getSource().getPlayerOrException();
        var s = Steden.op(p.getX(), p.getY(), p.getZ());
        // NPC's met een winkelrol (in deze stad, als de speler in een stad staat), met per stuk wat er gebeurt.
        int n = 0;
        for (NpcDef d : Npcs.alle()) {
            // Skips NPCs without a role or with a non-shop role. When the player stands in a city,
            // it also skips NPCs whose place belongs to another city; outside every city, all shop
            // NPCs are listed.
            if (d.rol() == null || !Rooster.WINKELROLLEN.contains(d.rol()) || (s != null && Steden.op(d.plek()) != s)) continue;
            boolean dicht = Rooster.magSluiten(d);
            // `magSluiten` is tested first, so an NPC that may close is reported as "sluit" even
            // if it is also in `questNpcs`.
            String waarom = dicht ? "sluit"
                    : Rooster.questNpcs().contains(d.id()) ? "quest"
                    : "blijft";
            var bed = Rooster.bedVan(d.id());
            c.getSource().sendSuccess(() -> Component.translatable(
                            "vadsrijk.uritme.dev.winkel." + waarom,
                            Component.translatable(d.naamKey()), d.rol(),
                            bed == null ? "-" : bed.hoofd().toShortString()),
                    false);
            n++;
        }
        // `n` is copied into an effectively final local so the lambda can capture it.
        int totaal = n;
        c.getSource().sendSuccess(() -> Component.translatable("vadsrijk.uritme.dev.winkels", totaal), false);
        // The command result is the number of NPCs listed, which is 0 when none match.
        return n;
    }

    private static int markt(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        var p = c.getSource().getPlayerOrException();
        var s = Steden.op(p.getX(), p.getY(), p.getZ());
        if (s == null || s.markt() == null) {
            c.getSource().sendFailure(Component.translatable("vadsrijk.uritme.dev.geen_markt"));
            return 0;
        }
        // eerst de nacht forceren, dan de markt van deze stad openen
        forceer(c, true);
        boolean ok = Nachtmarkt.nu(c.getSource().getLevel(), s);
        c.getSource().sendSuccess(() -> Component.translatable(
                "vadsrijk.uritme." + (ok ? "dev.markt" : "dev.markt_mislukt"),
                Component.translatable(s.naamKey()), s.markt().get().toShortString()), false);
        // `Nachtmarkt.nu` reports whether the market opened; a failure is shown with the
        // `markt_mislukt` text and yields result 0.
        return ok ? 1 : 0;
    }

    private static int knuffel(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        var p = c.getSource().getPlayerOrException();
        c.getSource().sendSuccess(() -> Component.translatable("vadsrijk.uritme.dev.knuffel", Knuffelmeter.totaal(p)), false);
        // One line is printed per entry in `Knuffelmeter.standen`, after the total line, each
        // prefixed with two spaces.
        for (var e : Knuffelmeter.standen(p).entrySet()) {
            var s = Steden.van(e.getKey());
            c.getSource().sendSuccess(() -> Component.literal("  ").append(Component.translatable(s.naamKey())).append(": " + e.getValue()), false);
        }
        return 1;
    }

    private static int krant(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        var p = c.getSource().getPlayerOrException();
        var s = Steden.op(p.getX(), p.getY(), p.getZ());
        // The newspaper needs a city with a `bord`; otherwise the command fails with result 0 and
        // nothing opens.
        if (s == null || s.bord() == null) {
            c.getSource().sendFailure(Component.translatable("vadsrijk.uritme.dev.geen_krant"));
            return 0;
        }
        Pluizenblaadje.open(p, c.getSource().getLevel(), s);
        return 1;
    }
}
