/*
 * Registers a development-only gamemaster command, /guhs einde2 bouw_water vloot aan|uit, which
 * places or clears the vloot layer of noordelijke_waterstam in the GUHEINDE level through Plekken.
 * E2BouwWaterFeature hooks register onto the NeoForge game bus. Each subcommand calls vloot with a
 * boolean that picks placing or clearing, and vloot reports the outcome to the command source.
 */
package nl.qualero.guhs.feature.einde2.bouwwater;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;

/**
 * Dev-commando voor de vloot; niet actief in productie.
 */
public final class E2BouwWaterCommando {

    /**
     * Serves both as the command literal and as the layer name handed to Plekken.
     */
    public static final String VLOOT = "vloot";

    private E2BouwWaterCommando() {
    }

    static void register(RegisterCommandsEvent event) {
        // Outside development the command tree is never registered, so the command does not exist
        // at all.
        if (FMLEnvironment.isProduction()) {
            return;
        }
        // The permission check sits on the bouw_water node, so both aan and uit inherit it.
        event.getDispatcher().register(Commands.literal("guhs")
            .then(Commands.literal("einde2")
                .then(Commands.literal("bouw_water")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.literal(VLOOT)
                        .then(Commands.literal("aan").executes(c -> vloot(c.getSource(), true)))
                        .then(Commands.literal("uit").executes(c -> vloot(c.getSource(), false))))
                    ))
        );
    }

    /**
     * Plaatst of ruimt de vloot-laag van de noordelijke waterstam in Guheinde.
     */
    private static int vloot(CommandSourceStack source, boolean aan) {
        // getLevel yields null when the GUHEINDE dimension is not available on this server.
        ServerLevel gl = source.getServer().getLevel(GuheindeFeature.GUHEINDE);
        // Short-circuiting keeps a null level away from Plekken; a false result from Plekken
        // counts the same as a missing level.
        boolean gelukt = gl != null && (aan
            ? Plekken.plaatsLaag(gl, "noordelijke_waterstam", VLOOT)
            : Plekken.ruimLaag(gl, "noordelijke_waterstam", VLOOT));
        if (!gelukt) {
            source.sendFailure(Component.literal("Njeg: de vloot kan hier niet "
                + (aan ? "komen" : "weg")
                + " (geen Waterstam in deze wereld, of de zee is niet geladen)."));
            // Returning 0 tells Brigadier the command failed.
            return 0;
        }
        // The false flag keeps the message from being broadcast to other operators.
        source.sendSuccess(() -> Component.literal(aan
            ? "De vloot van de Vuurnatie ligt voor de muur."
            : "De vloot is weg."), false);
        return 1;
    }
}
