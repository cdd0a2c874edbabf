/*
 * Registers the gamemaster-only command z9rijdieren, wrapped by VadsrijkCommando.wortel, with the
 * subcommands rijd, quest, alle, weg and status. Each subcommand acts on the player who runs it,
 * so getPlayerOrException rejects a non-player source. The zone 9 mount ids from
 * Z9Rijdieren.SOORTEN feed both the tab suggestions and the error text. Every reply goes through
 * zeg.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.rijdieren;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Stand;

/**
 * {@code /z9rijdieren}: rijd, quest, alle, weg en status, voor beheerders.
 */
final class Z9RijdierCommando {

    private Z9RijdierCommando() {
    }

    /**
     * Sends the text only to the source, since the false flag skips broadcasting to other
     * operators. It returns 1 even when the text reports an error.
     */
    private static int zeg(CommandContext<CommandSourceStack> c, String tekst) {
        c.getSource().sendSuccess(() -> Component.literal(tekst), false);
        return 1;
    }

    /**
     * The ids are kept in SOORTEN order, so suggestions and the error list show Pompoenkoets
     * first.
     */
    private static List<String> ids() {
        return Z9Rijdieren.SOORTEN.stream().map(RijdierSoort::id).toList();
    }

    static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> b = Commands
                .literal("z9rijdieren")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

        // The order matters: grant, select, remove any owned mount being ridden, then summon. It
        // calls Rijdieren.geef directly, so the slotregels check in Z9Rijdieren.geef does not
        // apply here.
        b.then(Commands.literal("rijd")
                .then(Commands.argument("id", StringArgumentType.word())
                        .suggests((c, sb) -> SharedSuggestionProvider.suggest(ids(), sb))
                        .executes(c -> {
                            var speler = c.getSource().getPlayerOrException();
                            // Z9Rijdieren.soort returns null for any id outside SOORTEN, so a
                            // valid mount from another zone is also refused.
                            var soort = Z9Rijdieren.soort(StringArgumentType.getString(c, "id"));
                            if (soort == null)
                                return zeg(c, "onbekend rijdier; kies uit " + String.join(", ", ids()));
                            Rijdieren.geef(speler, soort);
                            Rijdieren.kies(speler, soort);
                            // Een rijdier met eigenaar waar je nu op zit, verdwijnt eerst.
                            if (speler.getVehicle() instanceof RijdierEntity oud
                                    && oud.eigenaar() != null)
                                Rijdieren.poef(oud);
                            // roep can return null, and then the reply says the mount is owned but
                            // was not summoned.
                            var r = Rijdieren.roep(speler, soort);
                            return zeg(c, soort.id() + " is van jou"
                                    + (r != null ? " en je zit erop" : " (roepen lukte hier niet: alleen in het Vadsrijk)"));
                        })));

        // This takes the same path as the quest action. actie trims and lowercases the id, and an
        // unknown name is only logged, so the reply always reads "gedaan" together with the
        // current slotregels count.
        b.then(Commands.literal("quest")
                .then(Commands.argument("id", StringArgumentType.word())
                        .suggests((c, sb) -> SharedSuggestionProvider.suggest(ids(), sb))
                        .executes(c -> {
                            var speler = c.getSource().getPlayerOrException();
                            Z9Rijdieren.actie(speler, StringArgumentType.getString(c, "id"));
                            return zeg(c, "gedaan (slotregels: " + Z9Stand.aantal(speler) + ")");
                        })));

        // This grants both mounts through Rijdieren.geef, bypassing the slotregels rule.
        b.then(Commands.literal("alle").executes(c -> {
            var speler = c.getSource().getPlayerOrException();
            Z9Rijdieren.SOORTEN.forEach(soort -> Rijdieren.geef(speler, soort));
            return zeg(c, "Pompoenkoets en Voorleesboek zijn van jou");
        }));

        // The mount is removed only when its soort is in SOORTEN, whoever owns it. After that,
        // each zone 9 id is deleted from the player's economie "rijdieren" data.
        b.then(Commands.literal("weg").executes(c -> {
            var speler = c.getSource().getPlayerOrException();
            if (speler.getVehicle() instanceof RijdierEntity r
                    && Z9Rijdieren.SOORTEN.contains(r.soort()))
                Rijdieren.poef(r);
            Z9Rijdieren.SOORTEN.forEach(soort -> Spelers.data(speler)
                    .extra("economie").getCompoundOrEmpty("rijdieren").remove(soort.id()));
            return zeg(c, "Pompoenkoets en Voorleesboek vergeten");
        }));

        b.then(Commands.literal("status").executes(c -> {
            var speler = c.getSource().getPlayerOrException();
            // The value 13 matches the total used in the refusal message of Z9Rijdieren.geef.
            StringBuilder t = new StringBuilder("slotregels " + Z9Stand.aantal(speler) + "/13");
            for (RijdierSoort soort : Z9Rijdieren.SOORTEN)
                t.append(", ").append(soort.id())
                        .append(Rijdieren.heeft(speler, soort)
                                ? " lv " + Rijdieren.level(speler, soort) : " (nog niet)");
            // This applies to any ridden RijdierEntity. The speed is shown as rijSnelheid times
            // 1000 with no decimals, so 0.25 prints "250 %". The jump height prints with two
            // decimals.
            if (speler.getVehicle() instanceof RijdierEntity r)
                t.append(String.format(Locale.ROOT, "; rijdt %s %.0f %%, hup %.2f blok",
                        r.soort().id(), r.rijSnelheid() * 1000.0, RijdierSoort.springHoogte(r.rijSprong())));
            return zeg(c, t.toString());
        }));

        // This registers only after every subcommand has been added to the builder.
        event.getDispatcher().register(VadsrijkCommando.wortel(b));
    }
}
