/*
 * Builds the gamemaster-only z8rijdier command tree and registers it under the root returned by
 * VadsrijkCommando.wortel. The handlers give and select zone-8 mounts and coats through Rijdieren
 * and Aankleden, and report the state of the mount being ridden. They also start or stop the test
 * rides and games in Lijnrijder, SteekVeld, SteekDev, Z8SpelKern and Zeepkist. Most handlers
 * return the result of zeg, which is always 1, so they count as succeeded even when the message
 * reports an unknown id or coat. Only the steek and race starts return 0, and only when their
 * start call fails.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Aankleden;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.lijn.Lijnrijder;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.steekspel.SteekDev;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.steekspel.SteekVeld;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.zeepkist.Zeepkist;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.zeepkist.ZeepkistDev;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.zeepkist.ZeepkistPotje;

/**
 * Testcommando's voor de zone-8-rijdieren en -spelen (`z8rijdier …`).
 */
final class Z8RijdierCommando {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private Z8RijdierCommando() {
    }

    private static int zeg(CommandContext<CommandSourceStack> c, String bericht) {
        // Passing false means the reply goes only to the command source and is not echoed to other
        // operators.
        c.getSource().sendSuccess(() -> Component.literal(bericht), false);
        return 1;
    }

    /**
     * The ids of Z8Rijdieren.SOORTEN in their list order. They serve both as tab suggestions and
     * in the unknown-id message.
     */
    private static List<String> ids() {
        return Z8Rijdieren.SOORTEN.stream().map(s -> s.id()).toList();
    }

    /**
     * Gives and selects the species, sets its coat, removes an owned mount the player is sitting
     * on, then summons the new mount. b chooses the B variant with its own coat.
     */
    private static int geef(CommandContext<CommandSourceStack> c, boolean b) throws CommandSyntaxException {
        ServerPlayer speler = c.getSource().getPlayerOrException();
        // An id that Z8Rijdieren.soort does not know yields null and stops the command before
        // anything is given.
        RijdierSoort soort = Z8Rijdieren.soort(StringArgumentType.getString(c, "id"));
        if (soort == null) {
            return zeg(c, "onbekend rijdier; kies uit " + String.join(", ", ids()));
        }
        Rijdieren.geef(speler, soort);
        // Selecting happens after giving, so the species is already owned when it is chosen.
        Rijdieren.kies(speler, soort);
        if (b) {
            Z8Rijdieren.geefB(speler, soort);
        }
        // B-variant krijgt zijn eigen vacht, anders de standaardvacht
        Aankleden.kies(speler, soort, Uiterlijk.As.VACHT,
                b ? Z8Rijdieren.B.get(soort) : "");
        // een eigen rijdier waar je nu op zit eerst weghalen
        if (speler.getVehicle() instanceof RijdierEntity mount
                && mount.eigenaar() != null) {
            // Only a mount with a non-null owner is removed. A mount without an owner stays where
            // it is while roep runs.
            Rijdieren.poef(mount);
        }
        RijdierEntity dier = Rijdieren.roep(speler, soort); // null buiten het Vadsrijk
        // The reply depends on whether roep returned a mount, so the species counts as given even
        // where summoning failed.
        return zeg(c, soort.id() + (b ? " (B)" : "") + " is van jou"
                + (dier != null ? " en je zit erop" : " (roepen lukte hier niet: alleen in het Vadsrijk)"));
    }

    static void register(RegisterCommandsEvent event) {
        // Every subcommand inherits this permission check, because all of them hang below this
        // literal.
        LiteralArgumentBuilder<CommandSourceStack> b = Commands.literal("z8rijdier")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

        // Accepts both "geef <id>" and "geef <id> b". The trailing literal switches geef to the B
        // variant.
        b.then(Commands.literal("geef")
                .then(Commands.argument("id", StringArgumentType.word())
                        .suggests((c, sug) -> SharedSuggestionProvider.suggest(ids(), sug))
                        .executes(c -> geef(c, false))
                        .then(Commands.literal("b")
                                .executes(c -> geef(c, true)))));

        b.then(Commands.literal("alle").executes(c -> {
            ServerPlayer speler = c.getSource().getPlayerOrException();
            int nieuw = 0;
            // alle zone-8-rijdieren plus al hun vachten
            for (RijdierSoort soort : Z8Rijdieren.SOORTEN) {
                // Giving a species again is not counted. Only coats for which Aankleden.geef
                // reports true add to nieuw.
                Rijdieren.geef(speler, soort);
                for (Uiterlijk.Variant v : Uiterlijk.van(soort, Uiterlijk.As.VACHT)) {
                    // Passing false as the third argument of Aankleden.geef is the same in both
                    // this loop and the vacht handler.
                    nieuw += Aankleden.geef(speler, v, false) ? 1 : 0;
                }
            }
            return zeg(c, "alle drie de zone-8-rijdieren + " + nieuw
                    + " nieuwe vachten (kies ze in het rijdierscherm)");
        }));

        b.then(Commands.literal("vacht")
                .then(Commands.argument("id", StringArgumentType.word())
                        .suggests((c, sug) -> SharedSuggestionProvider.suggest(ids(), sug))
                        .then(Commands.argument("vacht", StringArgumentType.word())
                                .suggests((c, sug) -> {
                                    // Coat suggestions depend on the id already typed. An unknown
                                    // id gives an empty list instead of an error.
                                    RijdierSoort soort = Z8Rijdieren.soort(StringArgumentType.getString(c, "id"));
                                    return SharedSuggestionProvider.suggest(soort == null
                                            ? List.<String>of()
                                            : Uiterlijk.van(soort, Uiterlijk.As.VACHT).stream()
                                            .map(Uiterlijk.Variant::id).toList(), sug);
                                })
                                .executes(c -> {
                                    ServerPlayer speler = c.getSource().getPlayerOrException();
                                    RijdierSoort soort = Z8Rijdieren.soort(StringArgumentType.getString(c, "id"));
                                    String vacht = StringArgumentType.getString(c, "vacht");
                                    Uiterlijk.Variant v = soort == null ? null
                                            : Uiterlijk.vanSleutel("vacht:" + soort.id() + ":" + vacht);
                                    if (v == null) {
                                        return zeg(c, "onbekende vacht");
                                    }
                                    // The order is species first, then coat, then selection, so
                                    // the coat is owned before it is chosen for that species.
                                    Rijdieren.geef(speler, soort);
                                    Aankleden.geef(speler, v, false);
                                    Aankleden.kies(speler, soort, Uiterlijk.As.VACHT, vacht);
                                    return zeg(c, soort.id() + " draagt nu " + vacht);
                                }))));

        b.then(Commands.literal("status").executes(c -> {
            ServerPlayer speler = c.getSource().getPlayerOrException();
            Entity v = speler.getVehicle();
            if (v instanceof RijdierEntity dier) {
                // The base speed is multiplied by 1000 and rounded, so 0.125 is shown as 125.
                // Locale.ROOT keeps the dot as decimal separator in the slope and roll values.
                return zeg(c, dier.soort().id() + ": basis "
                        + Math.round(dier.rijSnelheidBasis() * 1000.0) + " %, look '" + dier.uiterlijk()
                        + "', zwemt " + dier.zwemt() + ", helling "
                        + String.format(Locale.ROOT, "%.2f", dier.helling()) + ", rol x"
                        + String.format(Locale.ROOT, "%.2f", dier.rol())
                        + " (rol: zie je alleen aan je eigen kant)");
            }
            return zeg(c, "je zit niet op een rijdier");
        }));

        // testlijn van 13 punten in een golvende lijn voor de speler uit
        b.then(Commands.literal("lijn")
                .executes(c -> {
                    ServerPlayer speler = c.getSource().getPlayerOrException();
                    // Forward direction from the player's yaw with pitch ignored. zij on the next
                    // line is that direction turned a quarter turn in the ground plane.
                    Vec3 k = Vec3.directionFromRotation(0f, speler.getYRot());
                    Vec3 zij = new Vec3(-k.z, 0, k.x);
                    List<Vec3> punten = new ArrayList<>();
                    // i runs 0 to 12, giving 13 points 5 blocks apart: 60 blocks forward in a
                    // straight line. Each point sits sin(i·0.6)·4 blocks to the side, so i = 3
                    // lies 15 ahead and about 3.9 to the side, and no point is more than 4 blocks
                    // off.
                    for (int i = 0; i <= 12; i++) {
                        punten.add(speler.position().add(k.scale(i * 5)).add(zij.scale(Math.sin(i * 0.6) * 4.0)));
                    }
                    // The callback tells the player "lijn klaar" when Lijnrijder calls it.
                    Lijnrijder.start(speler, punten, 3.0, 0.55,
                            () -> speler.sendSystemMessage(Component.literal("lijn klaar")));
                    return zeg(c, "lijnrit van 60 blokken: A/D sturen, S remmen, spatie = hupje");
                })
                .then(Commands.literal("stop").executes(c -> {
                    // Stops the calling player's line ride through Lijnrijder.stop. Other players'
                    // rides are not affected.
                    Lijnrijder.stop(c.getSource().getPlayerOrException());
                    return zeg(c, "gestopt");
                })));

        b.then(Commands.literal("veld")
                .then(Commands.literal("hier").executes(c -> {
                    ServerPlayer speler = c.getSource().getPlayerOrException();
                    Vec3 k = Vec3.directionFromRotation(0f, speler.getYRot());
                    // Replaces the static test field with one starting 10 blocks ahead of the
                    // player and aimed along the player's facing. The field is shared by all
                    // players on the server until weg clears it.
                    SteekVeld.TEST = new SteekVeld(speler.position().add(k.scale(10.0)), k);
                    return zeg(c, "de lijstbaan ligt nu hier (88 lang, jouw kijkrichting)"
                            + "; terug: z8rijdier veld weg");
                }))
                .then(Commands.literal("weg").executes(c -> {
                    // Setting the test field back to null.
                    SteekVeld.TEST = null;
                    return zeg(c, "de lijstbaan ligt weer in de arena van de Beer");
                })));

        // Without an argument the steek game starts as is. With a rider name, SteekDev.vraag must
        // accept the name first, or the game is not started.
        b.then(Commands.literal("steek")
                .executes(c -> Z8SpelKern.start(c.getSource().getPlayerOrException(), "steek", false) ? 1 : 0)
                .then(Commands.argument("ruiter", StringArgumentType.word())
                        .suggests((c, sug) -> SharedSuggestionProvider.suggest(SteekDev.ids(), sug))
                        .executes(c -> {
                            ServerPlayer speler = c.getSource().getPlayerOrException();
                            if (!SteekDev.vraag(speler, StringArgumentType.getString(c, "ruiter"))) {
                                return zeg(c, "onbekende ruiter; kies uit " + String.join(", ", SteekDev.ids()));
                            }
                            return Z8SpelKern.start(speler, "steek", false) ? 1 : 0;
                        })));
        b.then(Commands.literal("ladder")
                .then(Commands.argument("wis", BoolArgumentType.bool()).executes(c -> {
                    ServerPlayer speler = c.getSource().getPlayerOrException();
                    // The reply text comes whole from SteekDev.ladder. wis is only passed through.
                    return zeg(c, SteekDev.ladder(speler, BoolArgumentType.getBool(c, "wis")));
                })));

        // Plain "race" starts with bots, "geest" and "week" choose the other two modes, and each
        // start returns 0 when Zeepkist.start refuses.
        b.then(Commands.literal("race")
                .executes(c -> Zeepkist.start(c.getSource().getPlayerOrException(),
                        ZeepkistPotje.Modus.BOTS) ? 1 : 0)
                .then(Commands.literal("geest")
                        .executes(c -> Zeepkist.start(c.getSource().getPlayerOrException(),
                                ZeepkistPotje.Modus.GEEST) ? 1 : 0))
                .then(Commands.literal("week")
                        .executes(c -> Zeepkist.start(c.getSource().getPlayerOrException(),
                                ZeepkistPotje.Modus.WEEK) ? 1 : 0))
                .then(Commands.literal("bijna").executes(c -> {
                    ServerPlayer speler = c.getSource().getPlayerOrException();
                    // ZeepkistDev.bijna reports false when the player is not racing, and the reply
                    // says so.
                    return zeg(c, ZeepkistDev.bijna(speler)
                            ? "laatste 12 blokken (geen record)" : "je racet niet");
                })));

        // The tree is not registered as its own root but through VadsrijkCommando.wortel, which
        // receives the whole builder.
        event.getDispatcher().register(VadsrijkCommando.wortel(b));
    }
}
