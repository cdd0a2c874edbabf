/*
 * Registers the operator-only "tapijt" command subtree under the shared Vadsrijk root command.
 * Some branches act on the calling player: giving or summoning the carpet, granting looks,
 * forgetting the carpet and reporting status. The "tune" branch lists, shows, sets or resets the
 * shared "tapijt" tuning numbers by writing through KlasseBalans and reading back through
 * TapijtBalans. Branches that need a player throw a command syntax error when the source is not a
 * player.
 */
package nl.qualero.guhs.feature.vadsrijk.tapijt;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.klassen.KlasseBalans;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Aankleden;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;

/** {@code /guhs vadsrijk tapijt ...}: beheercommando's voor het vliegend tapijt. */
final class TapijtCommando {
    private TapijtCommando() {
    }

    /**
     * Sends the text only to the command source without broadcasting it to other operators, and
     * returns 1 so lambdas can return its result as the command result.
     */
    private static int zeg(CommandContext<CommandSourceStack> c, String s) {
        c.getSource().sendSuccess(() -> Component.literal(s), false);
        return 1;
    }

    static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> b = Commands.literal("tapijt")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

        b.then(Commands.literal("geef").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // The boolean from Tapijt.geef picks the message: true reports a new gift, false
            // reports that the player already had the carpet.
            return zeg(c, Tapijt.geef(p)
                    ? "vliegend tapijt gegeven (met roze kussen en gouden kwastjes)"
                    : "had het vliegend tapijt al");
        }));

        b.then(Commands.literal("rijd").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // A null result from Tapijt.rijd means the carpet could not be summoned here.
            return Tapijt.rijd(p) != null
                    ? zeg(c, "zweven maar! W = vaart maken, loslaten = uitglijden, S = remmen, A/D = opzij, spatie = hupje")
                    : zeg(c, "kon het tapijt hier niet roepen (alleen in het Vadsrijk, niet in een baasarena)");
        }));

        // tapijtknoppen
        LiteralArgumentBuilder<CommandSourceStack> tune = Commands.literal("tune").executes(TapijtCommando::lijst);
        tune.then(Commands.literal("reset").executes(c -> {
            // In the loop each key is written with the trailing flag false. Only the final
            // topfactor write passes true, the same flag the value branch uses before it reports
            // the value as saved.
            for (String k : TapijtBalans.SLEUTELS) {
                KlasseBalans.zet("tapijt", k, TapijtBalans.standaard(k), false);
            }
            KlasseBalans.zet("tapijt", "topfactor", TapijtBalans.standaard("topfactor"), true);
            return zeg(c, "alle tapijtgetallen terug naar standaard");
        }));
        tune.then(Commands.argument("sleutel", StringArgumentType.word())
                .suggests((c, sb) -> SharedSuggestionProvider.suggest(TapijtBalans.SLEUTELS, sb))
                .executes(c -> {
                    String k = StringArgumentType.getString(c, "sleutel");
                    // Without a value, a known key shows its current and default value, and an
                    // unknown key is answered with the list of every valid key.
                    return zeg(c, TapijtBalans.bestaat(k)
                            ? k + " = " + getal(TapijtBalans.get(k)) + " (standaard " + getal(TapijtBalans.standaard(k)) + ")"
                            : "onbekend: " + k + " (" + String.join(", ", TapijtBalans.SLEUTELS) + ")");
                })
                .then(Commands.argument("waarde", DoubleArgumentType.doubleArg()).executes(c -> {
                    String k = StringArgumentType.getString(c, "sleutel");
                    double v = DoubleArgumentType.getDouble(c, "waarde");
                    // A non-null string from zet is an error message and is shown instead of the
                    // new value.
                    String fout = KlasseBalans.zet("tapijt", k, v, true);
                    if (fout != null) {
                        return zeg(c, fout);
                    }
                    // The value is read back after storing. A difference above 1e-9 from the
                    // requested number marks it as limited ("begrensd").
                    return zeg(c, k + " = " + getal(TapijtBalans.get(k))
                            + (Math.abs(TapijtBalans.get(k) - v) > 1e-9 ? " (begrensd)" : "")
                            + ": opgeslagen, binnen een seconde bij alle spelers");
                })));
        b.then(tune);

        b.then(Commands.literal("status").executes(TapijtCommando::status));

        // verkleden
        b.then(Commands.literal("looks").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Tapijt.geef is called first and its result is ignored. n then counts only variants
            // of the carpet kind for which Aankleden.geef returns true.
            Tapijt.geef(p);
            int n = 0;
            for (Uiterlijk.Variant v : Uiterlijk.alle()) {
                if (v.soort() == Tapijt.SOORT && Aankleden.geef(p, v, false)) {
                    n++;
                }
            }
            return zeg(c, n + " tapijtlooks erbij (N, Vliegend tapijt, Aankleden)");
        }));

        // tapijt en questvlag vergeten
        b.then(Commands.literal("reset").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Clears the quest flag and removes the carpet's id from the player's "rijdieren"
            // compound under "economie". Wardrobe looks are left untouched.
            Questlog.zetVlag(p, "tapijt_gekregen", false);
            Spelers.data(p).extra("economie").getCompoundOrEmpty("rijdieren").remove(Tapijt.SOORT.id());
            return zeg(c, "vliegend tapijt vergeten (de looks in je garderobe blijven)");
        }));

        event.getDispatcher().register(VadsrijkCommando.wortel(b));
    }

    /**
     * Formats with four significant digits in the root locale, so 0.123456 becomes "0.1235" and
     * 12345.0 becomes "1.235e+04".
     */
    private static String getal(double v) {
        return String.format(Locale.ROOT, "%.4g", v);
    }

    private static int lijst(CommandContext<CommandSourceStack> c) {
        StringBuilder s = new StringBuilder("tapijt:");
        for (String k : TapijtBalans.SLEUTELS) {
            double v = TapijtBalans.get(k);
            s.append(' ').append(k).append('=').append(getal(v));
            // The asterisk marks values that differ from their default by more than 1e-9.
            if (Math.abs(v - TapijtBalans.standaard(k)) > 1e-9) {
                s.append('*');
            }
        }
        return zeg(c, s + "   (* = niet standaard; /guhs vadsrijk tapijt tune <sleutel> <waarde>)");
    }

    private static int status(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // The level is appended only when the player has the carpet.
        zeg(c, "tapijt: " + Tapijt.heeft(p) + ", questvlag: " + Questlog.vlag(p, "tapijt_gekregen")
                + (Tapijt.heeft(p) ? ", level " + Rijdieren.level(p, Tapijt.SOORT) : ""));
        // Riding details appear only when the player's vehicle is a carpet entity. top is in
        // blocks per tick, so times 20 ticks gives blocks per second: 0.5 becomes 10.0. The height
        // shows NaN when the footprint finds no ground.
        if (p.getVehicle() instanceof TapijtEntity t) {
            double grond = t.grondVoetafdruk(t.getX(), t.getZ());
            zeg(c, String.format(Locale.ROOT,
                    "rijdt: top %.3f b/t (%.1f blok/s), hoogte boven grond %.2f, zweefdoel %.2f, uitglijden vanaf top %.0f blokken",
                    t.top(), t.top() * 20.0, Double.isNaN(grond) ? Double.NaN : t.getY() - grond, t.doel(),
                    TapijtFysica.uitglijAfstand(t.top(), TapijtBalans.nu())));
        }
        // Returns 1 whether or not the riding line was sent.
        return 1;
    }
}
