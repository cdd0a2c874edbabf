/*
 * Registers gamemaster commands under /guhs einde2 vetbootje and turns each subcommand into a call
 * on Vetbootje or Heteluchtballon, reporting the outcome to the command source. Every handler
 * returns 1 when it acts and 0 when it sends a failure, which is the result count Brigadier passes
 * back. The geef and ballon subcommands take an optional target player and otherwise use the
 * caller. The roep and stel subcommands always use the caller, and leen uses the source's position
 * and rotation.
 */
package nl.qualero.guhs.feature.einde2.vetbootje;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Beheer-commando's onder /guhs einde2 vetbootje. */
final class VetbootjeCommando {

    /**
     * Prefix for every message key here; each handler appends a suffix, so a failure uses the key
     * ending in "geen".
     */
    private static final String T = "gui.guhs.einde2_vetbootje.commando.";

    /**
     * The permission check sits on the vetbootje literal, so it guards every subcommand below it.
     * The forms without a player argument call getPlayerOrException, which throws for a source
     * that is not a player, such as the console.
     */
    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.literal("guhs").then(Commands.literal("einde2")
                        .then(Commands.literal("vetbootje")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.literal("geef")
                                        .executes(c -> geef(c.getSource(), c.getSource().getPlayerOrException()))
                                        .then(Commands.argument("speler", EntityArgument.player())
                                                .executes(c -> geef(c.getSource(),
                                                        EntityArgument.getPlayer(c, "speler")))))
                                .then(Commands.literal("roep")
                                        .executes(c -> roep(c.getSource())))
                                .then(Commands.literal("stel")
                                        .then(Commands.argument("kleur", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                        Arrays.stream(DyeColor.values()).map(DyeColor::getName), b))
                                                .then(Commands.argument("zeil", StringArgumentType.word())
                                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                                Arrays.stream(Zeil.values()).map(Zeil::id), b))
                                                        .executes(c -> stel(c.getSource(),
                                                                StringArgumentType.getString(c, "kleur"),
                                                                StringArgumentType.getString(c, "zeil"))))))
                                .then(Commands.literal("leen")
                                        .executes(c -> leen(c.getSource())))
                                .then(Commands.literal("ballon")
                                        .executes(c -> ballon(c.getSource(), c.getSource().getPlayerOrException()))
                                        .then(Commands.argument("speler", EntityArgument.player())
                                                .executes(c -> ballon(c.getSource(),
                                                        EntityArgument.getPlayer(c, "speler"))))))));
    }

    /**
     * Vetbootje.geef hands over the boat on first use and then summons it, even without a free
     * spot, by placing it above the player. The true flag also shows the success message to other
     * operators.
     */
    private static int geef(CommandSourceStack source, ServerPlayer player) {
        VetbootjeEntity boot = Vetbootje.geef(player);
        source.sendSuccess(() -> Component.translatable(T + "geef", player.getDisplayName(), boot.naam()), true);
        return 1;
    }

    /**
     * Without forcing, roep returns null both when the player owns no boat and when no free spot
     * was found, and both cases produce the same "geen" failure.
     */
    private static int roep(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        VetbootjeEntity boot = Vetbootje.roep(player);
        if (boot == null) {
            source.sendFailure(Component.translatable(T + "geen"));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable(T + "roep", boot.naam()), false);
        return 1;
    }

    private static int stel(CommandSourceStack source, String kleur, String zeil) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Both names are lowercased with Locale.ROOT, so "RED" matches "red". An unknown colour
        // returns the null default instead of throwing.
        DyeColor dye = DyeColor.byName(kleur.toLowerCase(Locale.ROOT), null);
        Zeil z = Arrays.stream(Zeil.values()).filter(v -> v.id().equals(zeil.toLowerCase(Locale.ROOT)))
                .findFirst().orElse(null);
        // An unknown colour, an unknown sail, or a player without a boat all give the same "geen"
        // message, and nothing is stored.
        if (dye == null || z == null || !Vetbootje.heeft(player)) {
            source.sendFailure(Component.translatable(T + "geen"));
            return 0;
        }
        // Passing the name already stored in the sheet keeps the boat's name, so only the colour
        // and sail change.
        Vetbootje.stel(player, dye, z, Vetbootje.blad(player).naam);
        source.sendSuccess(() -> Component.translatable(T + "stel", dye.getName(), z.id()), false);
        return 1;
    }

    /**
     * The loan boat appears 0.3 above the source position and faces the source's yaw. Because no
     * name is passed, leen gives it the translated loan name, and it is never stored in the fleet.
     */
    private static int leen(CommandSourceStack source) {
        VetbootjeEntity boot = Vetbootje.leen(source.getLevel(),
                source.getPosition().add(0, 0.3, 0), source.getRotation().y,
                Vetbootje.STANDAARD_KLEUR, Zeil.MIKA, null);
        if (boot == null) {
            source.sendFailure(Component.translatable(T + "geen"));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable(T + "leen"), false);
        return 1;
    }

    private static int ballon(CommandSourceStack source, ServerPlayer player) {
        // If the player already has a balloon it is renewed, otherwise one is given, so this
        // command never reports failure.
        if (Heteluchtballon.heeft(player)) {
            Heteluchtballon.opnieuw(player);
            source.sendSuccess(() -> Component.translatable(T + "ballon_opnieuw", player.getDisplayName()), true);
        } else {
            Heteluchtballon.geef(player);
            source.sendSuccess(() -> Component.translatable(T + "ballon", player.getDisplayName()), true);
        }
        return 1;
    }

    private VetbootjeCommando() {
    }
}
