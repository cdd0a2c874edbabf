/*
 * Adds two operator commands under /guhs einde2 bouw_lucht that exist only outside production.
 * ballon first calls Plekken.ruimLaag with the layer of the highest stage, then Plekken.plaatsLaag
 * with the chosen stage's layer. deur swaps the workshop predicate in Einde2Haken for one that
 * accepts everybody and keeps the previous predicate in oud so it can be put back. Each command
 * returns 1 on success and 0 on failure.
 */
package nl.qualero.guhs.feature.einde2.bouwlucht;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.einde2.Einde2Haken;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;

/**
 * Bouwcommando's, alleen buiten productie: de vredesballon
 * ({@code /guhs einde2 bouw_lucht ballon <stadium>}) wordt geruimd en het
 * gevraagde stadium neergezet, en de werkplaatsdeur ({@code deur <0|1>})
 * laat iedereen door of weer alleen wie de haak toelaat.
 */
public final class E2BouwLuchtCommando {
    /** Aantal stadia van de vredesballon. */
    private static final int STADIA = 5;

    /** Het toegangshaakje zoals het was vóór de deur opengezet werd. */
    private static Predicate<Player> oud;

    private E2BouwLuchtCommando() {
    }

    static void register(RegisterCommandsEvent event) {
        // In production nothing is registered, so the commands do not exist there at all.
        if (FMLEnvironment.isProduction()) {
            return;
        }
        // Brigadier enforces the ranges: stadium must be 0 to 5, and open must be 0 or 1, where 1
        // means open. The whole branch needs gamemaster permission.
        event.getDispatcher().register(Commands.literal("guhs").then(Commands.literal("einde2")
                .then(Commands.literal("bouw_lucht")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("ballon")
                                .then(Commands.argument("stadium", IntegerArgumentType.integer(0, STADIA))
                                        .executes(c -> ballon(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "stadium")))))
                        .then(Commands.literal("deur")
                                .then(Commands.argument("open", IntegerArgumentType.integer(0, 1))
                                        .executes(c -> deur(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "open") == 1)))))));
    }

    private static int ballon(CommandSourceStack source, int stadium) {
        // The Guheinde level is fetched from the server, so the command works from any dimension.
        ServerLevel level = source.getServer().getLevel(GuheindeFeature.GUHEINDE);
        // Clearing always uses the layer "vredesballon_5", whatever stage is asked for; a false
        // result is reported as the site being absent or unloaded.
        if (level == null || !Plekken.ruimLaag(level, "zuidelijke_luchttempel", "vredesballon_" + STADIA)) {
            source.sendFailure(Component.literal(
                    "The building site is not there or not loaded: stand in the Zuidelijke Luchttempel first."));
            return 0;
        }
        // Stage 0 stops after the clearing step; stage 3, for example, places the layer
        // "vredesballon_3".
        if (stadium > 0 && !Plekken.plaatsLaag(level, "zuidelijke_luchttempel", "vredesballon_" + stadium)) {
            source.sendFailure(Component.literal("Stage " + stadium + " did not go down."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Vredesballon: stage " + stadium + " of " + STADIA), true);
        return 1;
    }

    private static int deur(CommandSourceStack source, boolean open) {
        // A second open does nothing, so oud keeps the real predicate rather than the always-true
        // one; close restores only when something was saved. Open, open, close therefore brings
        // back the original.
        if (open && oud == null) {
            oud = Einde2Haken.WERKPLAATS_OPEN;
            Einde2Haken.WERKPLAATS_OPEN = p -> true;
        } else if (!open && oud != null) {
            Einde2Haken.WERKPLAATS_OPEN = oud;
            oud = null;
        }
        // The message is sent even when the state did not change.
        source.sendSuccess(() -> Component.literal("The door of the workshop lets "
                + (open ? "everybody" : "nobody but who the hook names") + " through"), true);
        return 1;
    }
}
