/*
 * Builds the gamemaster-only z7rijdier command tree and registers it when the listener added by
 * Z7Rijdieren.register receives RegisterCommandsEvent. Every subcommand needs a player source and
 * checks mount ids only through Z7Rijdieren.soort, so only the four zone-7 species pass. Each one
 * then acts through Rijdieren, Aankleden, PluimTraining or RijdierBuit and answers through zeg. No
 * state is kept here; ownership, coats, training and loot luck all live in those classes.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.rijdieren;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Aankleden;
import nl.qualero.guhs.feature.vadsrijk.rijdier.PluimTraining;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;
import nl.qualero.guhs.feature.vadsrijk.vint.RijdierBuit;

/**
 * {@code /z7rijdier} — beheer van de zone-7-rijdieren.
 * geef, alle, vacht, rol, pluimtraining, status.
 */
final class Z7RijdierCommando {
    private Z7RijdierCommando() {}

    /**
     * Feedback goes only to the command source, because false stops it from being broadcast to
     * other operators. Returning 1 gives Brigadier a success count, so error replies also count as
     * a successful run.
     */
    private static int zeg(CommandContext<CommandSourceStack> c, String s) {
        c.getSource().sendSuccess(() -> Component.literal(s), false);
        return 1;
    }

    /**
     * Suggestions and the error text both come from Z7Rijdieren.SOORTEN, so they list exactly the
     * ids that validation accepts.
     */
    private static List<String> ids() {
        return Z7Rijdieren.SOORTEN.stream().map(RijdierSoort::id).toList();
    }

    static void register(RegisterCommandsEvent event) {
        // The permission check sits on the root literal, so it covers every subcommand.
        var b = Commands.literal("z7rijdier").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

        b.then(Commands.literal("geef").then(Commands.argument("id", StringArgumentType.word())
                .suggests((c, sb) -> SharedSuggestionProvider.suggest(ids(), sb))
                .executes(c -> {
                    // getPlayerOrException throws a command error for non-player sources such as
                    // the console.
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    RijdierSoort s = Z7Rijdieren.soort(StringArgumentType.getString(c, "id"));
                    if (s == null) return zeg(c,
                            "onbekend rijdier; kies uit " + String.join(", ", ids()));
                    // The species is granted and selected before any summon, so the player keeps
                    // it even when summoning fails below.
                    Rijdieren.geef(p, s);
                    Rijdieren.kies(p, s);
                    // zit je al op een rijdier, dan verdwijnt dat eerst
                    if (p.getVehicle() instanceof RijdierEntity oud) Rijdieren.poef(oud);
                    // A null result means summoning failed, and the reply then only confirms
                    // ownership. On success, snelheid(1) is multiplied by 1000 and rounded, so 0.3
                    // prints 300.
                    RijdierEntity r = Rijdieren.roep(p, s);
                    return zeg(c, s.id() + " is van jou" + (r != null
                            ? " en je zit erop (" + Math.round(s.snelheid(1) * 1000.0) + " %, stap " + s.stap() + ")"
                            : " (roepen lukte hier niet: alleen in het Vadsrijk)"));
                })));

        b.then(Commands.literal("alle").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // n counts only the Aankleden.geef calls that return true, across the VACHT variants
            // of all four species.
            int n = 0;
            for (RijdierSoort s : Z7Rijdieren.SOORTEN) {
                Rijdieren.geef(p, s);
                for (Uiterlijk.Variant v : Uiterlijk.van(s, Uiterlijk.As.VACHT)) {
                    if (Aankleden.geef(p, v, false)) n++;
                }
            }
            return zeg(c, "alle vier de zone-7-rijdieren + " + n + " nieuwe vachten");
        }));

        b.then(Commands.literal("vacht")
                .then(Commands.argument("id", StringArgumentType.word())
                        .suggests((c, sb) -> SharedSuggestionProvider.suggest(ids(), sb))
                        .then(Commands.argument("vacht", StringArgumentType.word())
                                .suggests((c, sb) -> {
                                    // These coat suggestions depend on the id already typed, and
                                    // an unknown id gives an empty list instead of an error.
                                    RijdierSoort s = Z7Rijdieren.soort(StringArgumentType.getString(c, "id"));
                                    return SharedSuggestionProvider.suggest(s == null ? List.of()
                                            : Uiterlijk.van(s, Uiterlijk.As.VACHT).stream().map(Uiterlijk.Variant::id).toList(), sb);
                                })
                                .executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    RijdierSoort s = Z7Rijdieren.soort(StringArgumentType.getString(c, "id"));
                                    String vacht = StringArgumentType.getString(c, "vacht");
                                    // The key is "vacht:" + species id + ":" + coat id. An unknown
                                    // species short-circuits to null, so it gets the same reply as
                                    // an unknown coat.
                                    Uiterlijk.Variant v = s == null ? null
                                            : Uiterlijk.vanSleutel("vacht:" + s.id() + ":" + vacht);
                                    if (v == null) return zeg(c, "onbekende vacht");
                                    // The species and coat are granted before kies selects the
                                    // coat. The boolean from Aankleden.geef is ignored, so the
                                    // coat is selected whether or not it was new.
                                    Rijdieren.geef(p, s);
                                    Aankleden.geef(p, v, false);
                                    Aankleden.kies(p, s, Uiterlijk.As.VACHT, vacht);
                                    return zeg(c, s.id() + " draagt nu " + vacht
                                            + " (opnieuw roepen om te zien)");
                                }))));

        // Test de raid-buitworp voor de Tandwielspin.
        b.then(Commands.literal("rol").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // On a miss the reply adds the pech value that RijdierBuit keeps for this player and
            // RAID_BRON.
            boolean raak = Z7Rijdieren.rolRaid(p);
            return zeg(c, raak ? "raak: de Tandwielspin!"
                    : "mis (of al van jou); pech: " + RijdierBuit.pech(p, Z7Rijdieren.RAID_BRON));
        }));

        // Zet de Pluimguh-training aan of uit.
        b.then(Commands.literal("pluimtraining").then(Commands.argument("aan", BoolArgumentType.bool())
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    boolean aan = BoolArgumentType.getBool(c, "aan");
                    PluimTraining.zet(p, aan);
                    return zeg(c, "Pluimguh getraind: " + aan + " (fluit hem opnieuw voor de nieuwe snelheid)");
                })));

        b.then(Commands.literal("status").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Any RijdierEntity qualifies, not only zone-7 ones. Each extra part is appended only
            // when the species has the matching Eigenschap.
            if (p.getVehicle() instanceof RijdierEntity r) {
                RijdierSoort s = r.soort();
                // Speeds are scaled by 1000 as in geef. Locale.ROOT formats the opwind factor with
                // a dot and two decimals on any server locale, so 1.5 prints "1.50". A positive
                // continent bonus always shows as a fixed +100.
                return zeg(c, s.id() + ": basis " + Math.round(r.rijSnelheidBasis() * 1000.0)
                        + " %" + (r.extraSnelheid() > 0.0
                                ? " (getraind: +" + Math.round(r.extraSnelheid() * 1000.0) + ")" : "")
                        + (r.continentBonus() > 0.0 ? " (+100 continent)" : "")
                        + ", stap " + r.maxUpStep()
                        + (s.heeft(RijdierSoort.Eigenschap.WEGRIJDER)
                                ? ", op de weg: " + (r.opWeg() ? "ja (x1.35)" : "nee (x0.6)") : "")
                        + (s.heeft(RijdierSoort.Eigenschap.OPWIND)
                                ? ", opgewonden: " + r.opwindTicks() + "/60 (x"
                                        + String.format(Locale.ROOT, "%.2f", RijdierSoort.opwind(r.opwindTicks())) + ")" : "")
                        + (s.heeft(RijdierSoort.Eigenschap.KLIMT)
                                ? ", klimmen mag hier: " + (r.magKlimmen() ? "ja" : "nee") : ""));
            }
            return zeg(c, "je zit niet op een rijdier");
        }));

        event.getDispatcher().register(VadsrijkCommando.wortel(b));
    }
}
