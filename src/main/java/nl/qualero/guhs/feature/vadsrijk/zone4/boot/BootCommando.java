/*
 * Registers a gamemaster-only "boot" command tree and hands the finished literal to
 * VadsrijkCommando.wortel before it goes to the dispatcher. Each subcommand gets the executing
 * player with getPlayerOrException, so sources that are not players fail, and then calls into
 * Boot, BootZee, BootFysica, Rijdieren or BootVariant. It reports back through chat lines. The
 * subcommands share per-player state kept by Boot, such as the PROEF set of UUIDs that "varen" and
 * "proefvaart" change and "status" reads.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.boot;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;

/**
 * Het {@code boot}-commando onder {@link VadsrijkCommando#wortel}: bootjes geven, de
 * vaarstatus nakijken, naar een steiger springen en varianten kiezen.
 */
final class BootCommando {

    private BootCommando() {}

    /**
     * Sends one chat line only to the source (the false flag keeps it from being broadcast to
     * other operators) and returns 1, so a lambda can use it directly as its command result.
     */
    private static int zeg(CommandContext<CommandSourceStack> c, String boodschap) {
        c.getSource().sendSuccess(() -> Component.literal(boodschap), false);
        return 1;
    }

    static void register(RegisterCommandsEvent event) {
        var b = Commands.literal("boot").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

        b.then(Commands.literal("geef").executes(c -> {
            var speler = c.getSource().getPlayerOrException();
            // The message depends only on whether Boot.geef reports a new handout; both texts say
            // the quest flag is set either way.
            return zeg(c, Boot.geef(speler)
                    ? "zeilbootje gegeven (questvlag gezet)"
                    : "had het zeilbootje al (questvlag gezet)");
        }));

        b.then(Commands.literal("fles").executes(c -> {
            c.getSource().getPlayerOrException().getInventory()
                    .add(new ItemStack(BootSpul.ICOON.get()));
            return zeg(c, "Bootje in een fles in je tas");
        }));

        // Gives the boat and turns on test sailing before the call, so "varen" also works outside
        // the zone 4 sea.
        b.then(Commands.literal("varen").executes(c -> {
            var speler = c.getSource().getPlayerOrException();
            Boot.geef(speler);
            Boot.PROEF.add(speler.getUUID());
            // Unseats the player from any current vehicle before Rijdieren.roep calls up the
            // sailboat.
            if (speler.isPassenger()) {
                speler.stopRiding();
            }
            // A null result from roep gives 0 with no chat line, so any explanation to the player
            // has to come from roep itself.
            return Rijdieren.roep(speler, RijdierSoort.ZEILBOOTJE) != null
                    ? zeg(c, "varen maar! (proefvaart aan: ook buiten zone 4)") : 0;
        }));

        b.then(Commands.literal("proefvaart")
                .then(Commands.literal("aan").executes(c -> {
                    Boot.PROEF.add(c.getSource().getPlayerOrException().getUUID());
                    return zeg(c, "proefvaart aan: je bootje vaart overal op water");
                }))
                .then(Commands.literal("uit").executes(c -> {
                    Boot.PROEF.remove(c.getSource().getPlayerOrException().getUUID());
                    return zeg(c, "proefvaart uit: alleen de zee van zone 4");
                })));

        b.then(Commands.literal("steigers").executes(c -> {
            ServerPlayer speler = c.getSource().getPlayerOrException();
            // Sends one line per jetty. The distance is measured to the block centre (x+0.5,
            // z+0.5) and rounded to whole blocks, so a centre 2.6 blocks away shows "3". The
            // player's last jetty is marked " *".
            for (BootZee.Steiger s : BootZee.steigers()) {
                BlockPos p = s.plek();
                double afstand = Math.sqrt(speler.distanceToSqr(p.getX() + 0.5, p.getY(), p.getZ() + 0.5));
                zeg(c, String.format(java.util.Locale.ROOT, "%s%s  %d %d %d  (%.0f blokken)%s",
                        s.id(), s.equals(Boot.laatsteSteiger(speler)) ? " *" : "",
                        p.getX(), p.getY(), p.getZ(), afstand,
                        s.placeholder() ? "  [placeholder]" : ""));
            }
            // Returns 1 even when there are no jetties, in which case nothing is printed.
            return 1;
        }));

        // Tab suggestions are the jetty ids, and typed input is checked again through
        // BootZee.steiger because a suggestion does not restrict what can be typed.
        b.then(Commands.literal("naar")
                .then(Commands.argument("steiger", StringArgumentType.word())
                        .suggests((c, sb) -> SharedSuggestionProvider.suggest(
                                BootZee.steigers().stream().map(BootZee.Steiger::id), sb))
                        .executes(c -> {
                            ServerPlayer speler = c.getSource().getPlayerOrException();
                            BootZee.Steiger s = BootZee.steiger(StringArgumentType.getString(c, "steiger"));
                            if (s == null) {
                                c.getSource().sendFailure(Component.literal("onbekende steiger"));
                                return 0;
                            }
                            // Unseats the player before the teleport so they move on their own
                            // rather than while seated on a mount.
                            if (speler.isPassenger()) {
                                speler.stopRiding();
                            }
                            // The empty relative set makes the coordinates absolute, landing on
                            // the block centre at the jetty's Y, while the player's current yaw
                            // and pitch stay as they are.
                            speler.teleportTo(speler.level(), s.plek().getX() + 0.5,
                                    s.plek().getY(), s.plek().getZ() + 0.5,
                                    java.util.Set.of(), speler.getYRot(), speler.getXRot(), true);
                            return zeg(c, "naar steiger " + s.id());
                        })));

        // Debug readout of the forces at the player's position: ellipse distance, band start and
        // depth of the ring current, zone 4 sea check, wind, and the nearest jetty within 10
        // blocks.
        b.then(Commands.literal("waar").executes(c -> {
            ServerPlayer speler = c.getSource().getPlayerOrException();
            BootFysica.Kringstroom k = BootZee.kring();
            // Wind is a pure function of game time. For example, windFactor 0.85 +
            // 0.3·(1+windMee)/2 gives 1.15 when the player's yaw points straight downwind and 0.85
            // straight upwind.
            long t = speler.level().getGameTime();
            BootZee.Steiger dichtbij = BootZee.dichtbij(speler.getX(), speler.getZ(), 10.0);
            return zeg(c, String.format(java.util.Locale.ROOT,
                    "Kringstroom: %.2f van de ellips (band vanaf %.2f, diepte %.2f), zee zone 4: %s"
                            + " | wind naar %.0f graden, mee %.2f (x%.2f) | steiger: %s",
                    k.r(speler.getX(), speler.getZ()), k.binnen(),
                    k.diepte(speler.getX(), speler.getZ()),
                    BootZee.opZee(speler.getX(), speler.getZ()),
                    BootFysica.windRichting(t), BootFysica.windMee(speler.getYRot(), t),
                    BootFysica.windFactor(speler.getYRot(), t),
                    dichtbij == null ? "geen" : dichtbij.id()));
        }));

        b.then(Commands.literal("variant")
                .then(Commands.argument("id", StringArgumentType.word())
                        .suggests((c, sb) -> SharedSuggestionProvider.suggest(
                                java.util.Arrays.stream(BootVariant.values()).map(BootVariant::id), sb))
                        .executes(c -> {
                            ServerPlayer speler = c.getSource().getPlayerOrException();
                            BootVariant v = BootVariant.van(StringArgumentType.getString(c, "id"));
                            if (v == null) {
                                c.getSource().sendFailure(Component.literal("onbekende variant"));
                                return 0;
                            }
                            // The variant is granted first and then selected, so choosing one the
                            // player lacks still works.
                            Boot.geefVariant(speler, v);
                            Boot.kies(speler, v);
                            return zeg(c, "gekozen: " + v.id());
                        })));
        b.then(Commands.literal("varianten").executes(c -> {
            Boot.alleVarianten(c.getSource().getPlayerOrException());
            return zeg(c, "alle zeilen, wimpels en boegbeelden");
        }));

        b.then(Commands.literal("scherm").executes(c -> {
            // Opens the screen with an empty second argument and no chat line.
            Boot.scherm(c.getSource().getPlayerOrException(), "");
            return 1;
        }));

        b.then(Commands.literal("status").executes(c -> {
            ServerPlayer speler = c.getSource().getPlayerOrException();
            // Prints the general flags for every player, including those without a boat.
            zeg(c, "boot: " + Boot.heeft(speler)
                    + ", questvlag: " + Boot.gekregen(speler)
                    + ", op zee: " + Boot.opZee(speler)
                    + ", laatste steiger: " + Boot.laatsteSteiger(speler).id()
                    + ", proefvaart: " + Boot.PROEF.contains(speler.getUUID()));
            // Level, xp and the chosen sail, pennant and figurehead are only shown for players who
            // own the boat.
            if (Boot.heeft(speler)) {
                zeg(c, "level " + Rijdieren.level(speler, RijdierSoort.ZEILBOOTJE)
                        + ", xp " + Rijdieren.xp(speler, RijdierSoort.ZEILBOOTJE)
                        + ", zeil " + Boot.gekozen(speler, BootVariant.As.ZEIL).kort
                        + ", wimpel " + Boot.gekozen(speler, BootVariant.As.WIMPEL).kort
                        + ", boeg " + Boot.gekozen(speler, BootVariant.As.BOEG).kort);
            }
            return 1;
        }));

        // Simulates logging out at sea and back in: unseats the player, then sets the "opzee" flag
        // before Boot.ingelogd runs, so the login handling finds it set.
        b.then(Commands.literal("thuis").executes(c -> {
            ServerPlayer speler = c.getSource().getPlayerOrException();
            if (speler.isPassenger()) {
                speler.stopRiding();
            }
            Boot.tag(speler).putBoolean("opzee", true);
            // Which message is sent depends on Boot.ingelogd. A false result gets the "only in the
            // Vadsrijk" text, and both branches still return 1.
            return Boot.ingelogd(speler)
                    ? zeg(c, "alsof je op zee uitlogde: terug op " + Boot.laatsteSteiger(speler).id())
                    : zeg(c, "(alleen in het Vadsrijk)");
        }));

        b.then(Commands.literal("reset").executes(c -> {
            // Boot.reset clears the boat and its related state for the executing player.
            Boot.reset(c.getSource().getPlayerOrException());
            return zeg(c, "zeilbootje en alles eromheen gewist");
        }));

        // Everything is attached to b before this call, because wortel receives the finished
        // subtree.
        event.getDispatcher().register(VadsrijkCommando.wortel(b));
    }
}
