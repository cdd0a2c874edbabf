/*
 * Registers the game-master-only "mount" subcommands under the vadsrijk command root. Each
 * executor acts on the calling player and throws a syntax exception when the source is not a
 * player. The "geef" and "rijd" branches resolve a species and an optional colour word, then hand
 * them to Rijdieren. "rijd" then continues: choose, forget, dismount, summon. The remaining
 * subcommands each delegate to a single Rijdieren or Stal call.
 */
package nl.qualero.guhs.feature.vadsrijk.economie;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;

/** De spelbeheerder-opdrachten {@code /guhs vadsrijk mount …} (geven, rijden, wissen, openen). */
final class RijdierCommando {

    private RijdierCommando() {
    }

    /** Geeft de soort; een kleurbare soort krijgt de gevraagde kleur (anders roze). */
    private static void geef(ServerPlayer p, RijdierSoort s, String kleur) {
        if (s.kleuren()) {
            // An empty or unknown colour word gives null here, so a colourable species falls back
            // to ROZE; "mint" gives MINT, "" gives ROZE.
            RijdierSoort.PluimKleur k = RijdierSoort.PluimKleur.vanOfNull(kleur);
            Rijdieren.geefKleur(p, k == null ? RijdierSoort.PluimKleur.ROZE : k);
        } else {
            Rijdieren.geef(p, s);
        }
    }

    /**
     * Geeft de soort uit het argument, met optionele kleur. Met rijd=true wordt het dier ook
     * gekozen en opgeroepen, nadat de speler eerst van een eventueel huidig rijdier afstapt.
     * Geeft 1 bij succes, 0 bij onbekende soort.
     */
    private static int geef(CommandContext<CommandSourceStack> c, String kleur, boolean rijd)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // The lookup compares against the lowercase enum name, so "pluimguh" matches while
        // "Pluimguh" yields null and the failure below.
        RijdierSoort s = RijdierSoort.van(StringArgumentType.getString(c, "soort"));
        if (s == null) {
            c.getSource().sendFailure(Component.literal("onbekend rijdier"));
            return 0;
        }
        geef(p, s, kleur);
        if (rijd) {
            RijdierSoort.PluimKleur k = RijdierSoort.PluimKleur.vanOfNull(kleur);
            // Colourable species take the typed colour when it is valid, otherwise
            // Rijdieren.kleur(p, s); other species pass null. For "rijd pluimguh", the word ""
            // gives null, so the stored colour is used.
            Rijdieren.kies(p, s, s.kleuren() ? (k == null ? Rijdieren.kleur(p, s) : k) : null);
            // The steps run in a fixed order: forget the current mount, then leave any vehicle
            // (only if riding), then summon the new species.
            Rijdieren.vergeet(p);
            if (p.isPassenger()) {
                p.stopRiding();
            }
            Rijdieren.roep(p, s);
        }
        // Returns 1 whether or not a mount was summoned; only an unknown species returns 0.
        return 1;
    }

    /** Registreert de mount-opdrachten onder de vadsrijk-wortel. */
    static void register(RegisterCommandsEvent event) {
        // The permission check sits on the "mount" literal, so every subcommand below it inherits
        // the game-master requirement.
        var m = Commands.literal("mount").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        // soort- en kleur-woordargumenten met tab-aanvullen vanuit de catalogus
        var soorten = Commands.argument("soort", StringArgumentType.word())
                .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                        java.util.Arrays.stream(RijdierSoort.values()).map(RijdierSoort::id), b));
        // Suggestions only offer completions; word() still accepts any token, and unknown colours
        // fall back as in the first geef.
        var kleuren = Commands.argument("kleur", StringArgumentType.word())
                .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                        java.util.Arrays.stream(RijdierSoort.PluimKleur.values()).map(RijdierSoort.PluimKleur::id), b));
        // geef <soort> [kleur] / rijd <soort> [kleur]; zonder kleur de standaard
        m.then(Commands.literal("geef").then(soorten.executes(c -> geef(c, "", false))
                .then(kleuren.executes(c -> geef(c, StringArgumentType.getString(c, "kleur"), false)))));
        // Builds its own "soort" and "kleur" nodes with the same suggestions, and runs with
        // rijd=true both without and with a colour.
        m.then(Commands.literal("rijd").then(Commands.argument("soort", StringArgumentType.word())
                .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                        java.util.Arrays.stream(RijdierSoort.values()).map(RijdierSoort::id), b))
                .executes(c -> geef(c, "", true))
                .then(Commands.argument("kleur", StringArgumentType.word())
                        .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                                java.util.Arrays.stream(RijdierSoort.PluimKleur.values()).map(RijdierSoort.PluimKleur::id), b))
                        .executes(c -> geef(c, StringArgumentType.getString(c, "kleur"), true)))));
        m.then(Commands.literal("alle").executes(c -> {
            Rijdieren.alles(c.getSource().getPlayerOrException());
            return 1;
        }));
        m.then(Commands.literal("reset").executes(c -> {
            Rijdieren.reset(c.getSource().getPlayerOrException());
            c.getSource().sendSuccess(() -> Component.literal("rijdieren gewist"), false);
            return 1;
        }));
        m.then(Commands.literal("starter").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // A false result from kiesStarter is reported as a failure with result 0, pointing the
            // player to the reset subcommand.
            if (!Rijdieren.kiesStarter(p)) {
                c.getSource().sendFailure(Component.literal("starter al gekozen (eerst /guhs vadsrijk mount reset)"));
                return 0;
            }
            return 1;
        }));
        m.then(Commands.literal("scherm").executes(c -> {
            Stal.overzicht(c.getSource().getPlayerOrException());
            return 1;
        }));
        m.then(Commands.literal("stal").executes(c -> {
            Stal.open(c.getSource().getPlayerOrException());
            return 1;
        }));
        // The mount tree is wrapped by VadsrijkCommando.wortel before registration, so it hangs
        // under the shared vadsrijk root.
        event.getDispatcher().register(VadsrijkCommando.wortel(m));
    }
}
