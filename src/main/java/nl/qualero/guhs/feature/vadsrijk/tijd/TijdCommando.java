/*
 * Builds the gamemaster-only "tijd" command tree and registers it through VadsrijkCommando.wortel.
 * cyclus and dag each change one setting through TijdConfig.zet while passing the other's current
 * value, persist it, then call VadsrijkTijd.pas so the clock rate changes at once instead of
 * waiting for the per-tick adjustment. herlaad rereads the file, reapplies it and ends in status.
 * status and zet answer with geen_klok when the Vadsrijk clock is absent.
 */
package nl.qualero.guhs.feature.vadsrijk.tijd;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.ritme.Rooster;
import nl.qualero.guhs.world.GuhTime;

final class TijdCommando {
    /**
     * This is the translation-key prefix, e.g. P + "cyclus.gezet" gives
     * "vadsrijk.tijd.cyclus.gezet".
     */
    static final String P = "vadsrijk.tijd.";

    private TijdCommando() {}

    static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> k = Commands.literal("tijd")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(TijdCommando::status);

        // Lengte van de cyclus (dag+nacht) in minuten, live en opgeslagen.
        k.then(Commands.literal("cyclus")
                .then(Commands.argument("minuten", DoubleArgumentType.doubleArg(TijdConfig.MIN_CYCLUS, TijdConfig.MAX_CYCLUS)).executes(c -> {
                    // Brigadier already bounds the argument to MIN_CYCLUS..MAX_CYCLUS, so the
                    // clamping inside zet leaves it unchanged.
                    TijdConfig.zet(DoubleArgumentType.getDouble(c, "minuten"), TijdConfig.dagDeel(), true);
                    VadsrijkTijd.pas(c.getSource().getServer());
                    // dagMin and nachtMin run after zet, so the message shows the new split.
                    c.getSource().sendSuccess(() -> Component.translatable(P + "cyclus.gezet",
                            TijdConfig.tekst(TijdConfig.cyclus()), dagMin(), nachtMin()), true);
                    return 1;
                })));

        // Dagdeel (aandeel van de cyclus dat dag is), live en opgeslagen.
        k.then(Commands.literal("dag")
                .then(Commands.argument("deel", DoubleArgumentType.doubleArg(TijdConfig.MIN_DAG, TijdConfig.MAX_DAG)).executes(c -> {
                    TijdConfig.zet(TijdConfig.cyclus(), DoubleArgumentType.getDouble(c, "deel"), true);
                    VadsrijkTijd.pas(c.getSource().getServer());
                    c.getSource().sendSuccess(() -> Component.translatable(P + "dag.gezet",
                            TijdConfig.tekst(TijdConfig.dagDeel()), dagMin(), nachtMin()), true);
                    return 1;
                })));

        // Zet de klok op het begin van de dag of de nacht.
        k.then(Commands.literal("zet")
                .then(Commands.literal("dag").executes(c -> zet(c, false)))
                .then(Commands.literal("nacht").executes(c -> zet(c, true))));

        // Leest het configbestand opnieuw in, zonder herstart.
        k.then(Commands.literal("herlaad").executes(c -> {
            TijdConfig.lees();
            VadsrijkTijd.pas(c.getSource().getServer());
            c.getSource().sendSuccess(() -> Component.translatable(P + "herlaad", "guhs-vadsrijk-tijd.properties"), true);
            // The command result is status's, so it is 0 when the clock is missing even though the
            // reload itself worked.
            return status(c);
        }));

        event.getDispatcher().register(VadsrijkCommando.wortel(k));
    }

    /** Lengte van het dag-/nacht-segment in minuten van de huidige config (voor berichten). */
    private static String dagMin() {
        // Worked example: cyclus 20 and dagDeel 0.667 give tempo 12000/16008 ≈ 0.7496, so the day
        // takes 16008 ticks, and 16008/1200 prints as "13.34".
        return TijdConfig.tekst(VadsrijkTijd.dagTicks(TijdConfig.cyclus(), TijdConfig.dagDeel()) / VadsrijkTijd.TICKS_PER_MINUUT);
    }

    private static String nachtMin() {
        // With the same config, the night share 0.333 gives 7992 ticks, which prints as "6.66".
        return TijdConfig.tekst(VadsrijkTijd.nachtTicks(TijdConfig.cyclus(), TijdConfig.dagDeel()) / VadsrijkTijd.TICKS_PER_MINUUT);
    }

    private static int zet(CommandContext<CommandSourceStack> c, boolean nacht) {
        if (!VadsrijkTijd.zet(c.getSource().getServer(), nacht)) {
            c.getSource().sendFailure(Component.translatable(P + "geen_klok"));
            return 0;
        }
        c.getSource().sendSuccess(() -> Component.translatable(P + (nacht ? "zet.nacht" : "zet.dag")), true);
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> c) {
        MinecraftServer server = c.getSource().getServer();
        long nu = VadsrijkTijd.nu(server);
        // The -1 from VadsrijkTijd.nu means the clock is not in the registry.
        if (nu < 0) {
            c.getSource().sendFailure(Component.translatable(P + "geen_klok"));
            return 0;
        }
        ServerLevel vr = Vadsrijk.level(server);
        // When the Vadsrijk level is not loaded, night is taken as clock ticks 13000 to 22999 of
        // each 24000; nu is non-negative here, so % behaves like floorMod.
        boolean nacht = vr != null
                ? Rooster.nacht(vr)
                : nu % 24_000 >= 13_000 && nu % 24_000 < 23_000;
        long ow = GuhTime.timeOfDay(server.overworld());

        c.getSource().sendSuccess(() -> Component.translatable(P + "status",
                TijdConfig.tekst(TijdConfig.cyclus()), dagMin(), nachtMin(), TijdConfig.tekst(TijdConfig.dagDeel())), false);
        // Worked example: nu 50000 gives day 2 at tick 2000, which uur shows as "08:00".
        // orElseThrow finds the clock here, because nu ≥ 0 came from the same lookup.
        c.getSource().sendSuccess(() -> Component.translatable(P + "status.nu",
                VadsrijkTijd.uur(nu), Component.translatable(P + (nacht ? "is_nacht" : "is_dag")),
                Math.floorDiv(nu, 24_000L), Math.floorMod(nu, 24_000L),
                TijdConfig.tekst(server.clockManager().getRate(VadsrijkTijd.klok(server).orElseThrow())),
                VadsrijkTijd.uur(ow)), false);
        c.getSource().sendSuccess(() -> Component.translatable(P + "status.config", TijdConfig.BESTAND), false);
        return 1;
    }

}
