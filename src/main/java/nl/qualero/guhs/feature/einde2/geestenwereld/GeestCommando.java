/*
 * Registers a development-only command tree under guhs einde2 geest and skips it entirely in
 * production. Each subcommand resolves a name and hands the work to Geestenwereld (teleport,
 * return, overlay toggling) or reads the marker table from Plekken. A boolean outcome becomes a
 * failure or success message with a command result of 0 or 1. Only the plek branch passes its
 * argument through naarMarker, so zone names offered by namen reach their plek_ markers.
 */
package nl.qualero.guhs.feature.einde2.geestenwereld;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.einde2.Plekken;

/**
 * `/guhs einde2 geest` - development commands for the hub: jump to a marker,
 * go back, list the markers nearby and put an overlay down or take it away.
 *
 * <p>Not registered in production.</p>
 */
public final class GeestCommando {

    private GeestCommando() {
    }

    static void register(RegisterCommandsEvent event) {
        // The check comes before the dispatcher is touched, so a production build gets none of
        // these commands.
        if (FMLEnvironment.isProduction()) {
            return;
        }

        // The permission requirement sits on the einde2 node, so every geest subcommand below it
        // needs gamemaster level. In the laag branch, aan passes weg as false and uit passes it as
        // true.
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("einde2")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("geest")
                                .then(Commands.literal("ga")
                                        // Without a name: go to the arrival spot.
                                        .executes(c -> ga(c.getSource(),
                                                "aankomst_speler")))
                                .then(Commands.literal("plek")
                                        .then(Commands.argument("plek", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                        namen(), b))
                                                .executes(c -> ga(c.getSource(),
                                                        naarMarker(StringArgumentType.getString(
                                                                c, "plek"))))))
                                .then(Commands.literal("terug")
                                        .executes(c -> terug(c.getSource())))
                                .then(Commands.literal("plekken")
                                        .executes(c -> plekken(c.getSource())))
                                .then(Commands.literal("laag")
                                        .then(Commands.argument("laag", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                        Geestenwereld.LAGEN, b))
                                                .then(Commands.literal("aan")
                                                        .executes(c -> laag(c.getSource(),
                                                                StringArgumentType.getString(c, "laag"),
                                                                false)))
                                                .then(Commands.literal("uit")
                                                        .executes(c -> laag(c.getSource(),
                                                                StringArgumentType.getString(c, "laag"),
                                                                true))))))));
    }

    /** The zones plus all markers that do not start with `plek_`. */
    private static List<String> namen() {
        // Starts from a copy of ZONES, so adding marker names here leaves that list unchanged.
        List<String> uit = new ArrayList<>(Geestenwereld.ZONES);
        for (String id : Plekken.van("geestenwereld").keySet()) {
            // Markers with the plek_ prefix are left out because their zone is already offered
            // bare and naarMarker puts the prefix back. For example, zone x is suggested as "x"
            // and is resolved to "plek_x".
            if (!id.startsWith("plek_")) {
                uit.add(id);
            }
        }
        return uit;
    }

    /**
     * A bare zone name goes to its marker (`plek_` before the name);
     * everything else is a marker name as it stands.
     */
    static String naarMarker(String naam) {
        // Only an exact entry of ZONES gets the prefix; any other name, such as a full marker id,
        // passes through unchanged.
        return Geestenwereld.ZONES.contains(naam) ? "plek_" + naam : naam;
    }

    private static int ga(CommandSourceStack source, String plek) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        // A false result from stuur is reported with the name that was tried, and the command
        // returns 0.
        if (!Geestenwereld.stuur(p, plek)) {
            source.sendFailure(Component.literal(
                    "Geestenwereld: no dimension or no marker '" + plek + "'"));
            return 0;
        }

        // The coordinates are looked up again through Geestenwereld.wereld for the same name when
        // the message is built. The false argument keeps the message from being broadcast to other
        // operators.
        source.sendSuccess(() -> Component.literal(
                "Geestenwereld: " + plek + " "
                        + Geestenwereld.wereld(plek).toShortString()), false);
        return 1;
    }

    private static int terug(CommandSourceStack source) throws CommandSyntaxException {
        // terug sends no message from here; only the 1 or 0 result shows whether it worked.
        return Geestenwereld.terug(source.getPlayerOrException()) ? 1 : 0;
    }

    private static int laag(CommandSourceStack source, String naam, boolean weg) {
        // The level can be null, so it is checked before laag is called. Either case leads to the
        // same failure text.
        ServerLevel level = Geestenwereld.level(source.getServer());
        if (level == null || !Geestenwereld.laag(level, naam, weg)) {
            source.sendFailure(Component.literal(
                    "Geestenwereld: no overlay '" + naam
                            + "' (or its chunks are not loaded: stand near it)"));
            return 0;
        }

        source.sendSuccess(() -> Component.literal(
                "Geestenwereld: overlay " + naam + (weg ? " taken away" : " put down")), false);
        return 1;
    }

    /** Lists the markers within 16 blocks of the player. */
    private static int plekken(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        int n = 0;
        for (Plekken.Plek plek : Plekken.van("geestenwereld").values()) {
            // Marker positions are relative to OORSPRONG, so the offset gives world coordinates.
            // The squared distance is compared with 16*16 = 256; a marker 10 blocks east and 12
            // south is at 100 + 144 = 244 and is listed.
            BlockPos at = Geestenwereld.OORSPRONG.offset(plek.pos());
            if (at.distSqr(p.blockPosition()) <= 16.0 * 16.0) {
                n++;
                source.sendSuccess(() -> Component.literal("  " + plek.id() + " (" + plek.soort() + ") "
                        + at.toShortString()), false);
            }
        }

        // The counter is copied into an effectively final local because the lambda cannot capture
        // n, which changes in the loop.
        int totaal = n;
        source.sendSuccess(() ->
                Component.literal("Geestenwereld: " + totaal + " markers within 16 blocks"), false);
        // The result is the number of markers found, so none nearby gives 0 even though the
        // summary line is still sent.
        return n;
    }
}
