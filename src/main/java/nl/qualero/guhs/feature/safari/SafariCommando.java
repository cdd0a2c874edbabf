/*
 * Registers /guhs safari and its subcommands for game masters. The bare command and "terug" move
 * the player via SafariToegang. "herbouw" clears cached park data and the animals' version before
 * starting a rebuild, and "dieren" starts a new animal generation. "kaartwand" reruns Kaartwand,
 * and "status" reports version, build progress, generation and fill state.
 */
package nl.qualero.guhs.feature.safari;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * De /guhs safari-commando's.
 */
final class SafariCommando {
    static void register(RegisterCommandsEvent event) {
        var safari = Commands.literal("safari")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> SafariToegang.naarPark(ctx.getSource().getPlayerOrException()) ? 1 : 0);
        safari.then(Commands.literal("terug")
                .executes(ctx -> SafariToegang.terug(ctx.getSource().getPlayerOrException()) ? 1 : 0));
        safari.then(Commands.literal("herbouw").executes(ctx -> {
            MinecraftServer server = ctx.getSource().getServer();
            ParkData.vergeet();
            // Zeroing dierenVoor marks the animals as out of date against any build, so they are
            // repopulated once a start sees a finished build.
            SafariOpslag.get(server).dierenVoor = 0;
            ParkBouwer.begin(server, true);
            ctx.getSource().sendSuccess(() -> Component.translatable("commands.guhs.safari.herbouw"), true);
            return 1;
        }));
        safari.then(Commands.literal("dieren").executes(ctx -> {
            // Starts a fresh generation right away; existing critters turn stale on their next
            // check.
            Populatie.begin(ctx.getSource().getServer());
            ctx.getSource().sendSuccess(() -> Component.translatable("commands.guhs.safari.dieren",
                    ParkData.get().plekken.size()), true);
            return 1;
        }));
        safari.then(Commands.literal("kaartwand").executes(ctx -> {
            int n = Kaartwand.opnieuw(ctx.getSource().getServer());
            ctx.getSource().sendSuccess(() -> Component.translatable("commands.guhs.safari.kaartwand", n), true);
            // The number Kaartwand returns becomes the command result.
            return n;
        }));
        safari.then(Commands.literal("status").executes(ctx -> {
            var s = SafariOpslag.get(ctx.getSource().getServer());
            ParkData d = ParkData.get();
            ctx.getSource().sendSuccess(() -> Component.translatable("commands.guhs.safari.status",
                    d.versie, s.gebouwd,
                    s.bezig == 0 ? "-" : Long.bitCount(s.klaar) + "/36",
                    s.generatie, Populatie.bezig() ? "bezig" : "klaar",
                    d.testPlateau ? "testplateau" : "templates"), false);
            return 1;
        }));
        event.getDispatcher().register(Commands.literal("guhs").then(safari));
    }

    private SafariCommando() {}
}
