/*
 * Wires the class content into the mod and the server. `register` puts the weapon items on the mod
 * bus and starts the class modules. It then adds lambdas to the core hook lists and attaches
 * listeners for server start, every tick, logout and stop. It also registers the `klasse` and
 * `balans` command trees. The tick listener drives balance, delayed tasks, shots, basic attacks
 * and the knight tree in a fixed order, while the logout and stop listeners drop per-player and
 * scheduled state. Every `klasse` subcommand except the bare info command, and the whole `balans`
 * tree, goes through `dev`, which requires gamemaster permission.
 */
package nl.qualero.guhs.feature.vadsrijk.klassen;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.logging.LogUtils;

import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.Vaardigheden;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.Boom;
import nl.qualero.guhs.feature.vadsrijk.klassen.jager.Pluisjager;
import nl.qualero.guhs.feature.vadsrijk.klassen.magier.Vadsmagier;
import nl.qualero.guhs.feature.vadsrijk.klassen.schot.Schoten;
import nl.qualero.guhs.world.TikWacht;

/**
 * Alle klassen-inhoud op één plek: wapens, klassen, kern-haken, balans,
 * events en commando's.
 */
public final class KlassenRegistry {

    /**
     * Only static members, so instances are never needed.
     */
    private KlassenRegistry() {}

    /**
     * Adds lambdas to the lists in `Vaardigheden` and `Spelers`; each lambda returns null for
     * cases it leaves alone.
     */
    private static void kernHaken() {
        // Boom-knopen als dynamische mods op cooldown en energie.
        Vaardigheden.COOLDOWN_MOD.add((p, skill) -> {
            // Ticks taken off the cooldown. Only three skill ids get a cut, and only when the
            // player owns the matching tree node.
            int minder = switch (skill.id()) {
                case "rolsalto" -> Boom.heeft(p, "j_plakbom") ? 40 : 0;
                case "kussenklap" -> Boom.heeft(p, "r_kussenstorm") ? 30 : 0;
                case "stormsprong" -> Boom.heeft(p, "r_aanloop") ? 60 : 0;
                default -> 0;
            };
            // Gives a cooldown factor, e.g. a 100-tick rolsalto with j_plakbom becomes
            // (100-40)/100 = 0.6, and a 30-tick stormsprong with r_aanloop becomes max(0,-30)/30 =
            // 0. The cast applies to the `Math.max` result, so the division is done in float. The
            // `cooldownTicks() > 0` check keeps the divisor nonzero.
            return (minder > 0 && skill.cooldownTicks() > 0)
                    ? (float) Math.max(0, skill.cooldownTicks() - minder)
                    / skill.cooldownTicks()
                    : null;
        });
        // Energy counterpart of the cooldown hook, with the same "null means no factor"
        // convention.
        Vaardigheden.ENERGIE_MOD.add((p, skill) -> {
            // Only kussenklap with the r_kussenstorm node qualifies. `energie() > 0` keeps the
            // division on the next line from dividing by zero.
            if (skill.id().equals("kussenklap") && skill.energie() > 0
                    && Boom.heeft(p, "r_kussenstorm"))
                return (float) (Math.max(0, skill.energie() - 8) / skill.energie());
            return null;
        });
        // Klasse-titel uit het advancement, alleen met een gekozen klasse.
        Spelers.TITEL_BRON.add(p -> Spelers.klasse(p) == null ? null : Advancement.titelKey(p));
    }

    /** Registreert alles op de mod-bus en de NeoForge-bus. */
    public static void register(IEventBus modBus) {
        // Attaches the item register to the mod bus so the weapon items are registered with the
        // game's registries.
        Wapens.ITEMS.register(modBus);
        Wapens.registreer();
        RidderMetBoom.init();
        Pluisjager.init();
        Vadsmagier.init();
        kernHaken();
        KlasseBalans.installeer();
        // laadt en logt de balans bij serverstart
        NeoForge.EVENT_BUS.addListener((ServerStartingEvent e) ->
                LogUtils.getLogger().info("Vadsrijk balans: {}", KlasseBalans.laad()));
        // Runs the five tickers on every server tick, in this order, under the given label.
        TikWacht.post("KlassenRegistry:75", e -> {
            KlasseBalans.tick();
            // Drives `Later`: moves newly planned tasks into the active list, counts each down and
            // runs those that reach zero.
            Later.tick();
            Schoten.tick();
            Basisaanval.tick(e.getServer());
            RidderMetBoom.tick(e.getServer());
        });
        // On logout, per-player state in `Basisaanval` and `KlasseBalie` is dropped by UUID, so it
        // does not stay in memory for players who are gone.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                {
                    Basisaanval.vergeet(e.getEntity().getUUID());
                    KlasseBalie.vergeet(e.getEntity().getUUID());
                });
        // geplande schoten en taken wissen bij serverstop
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> {
                    // Clears scheduled shots and tasks. `Later.wis` empties both its active and
                    // its newly planned list, so nothing planned before the stop runs after a
                    // later start in the same process.
                    Schoten.wisAlles();
                    Later.wis();
                });
        // The method reference is matched to `RegisterCommandsEvent` through the parameter type of
        // `commando`.
        NeoForge.EVENT_BUS.addListener(KlassenRegistry::commando);
        // Levelup van een klasse: vanaf level 2 een tip over skillpunten.
        Haken.LEVEL_OP.add((p, wat) -> {
            // The level-up value is read as "class:level". For example, "ID:3" splits at the last
            // colon into class "ID" and level 3. Without a colon, `i` is -1, so the class is empty
            // and the whole string is parsed as the level.
            int i = wat.lastIndexOf(':');
            String kl = i < 0 ? "" : wat.substring(0, i);
            int lvl;
            // A non-numeric level part ends the hook without a tip.
            try { lvl = Integer.parseInt(wat.substring(i + 1)); }
            catch (NumberFormatException nfe) { return; }
            // Only known class ids continue, and only level 2 or higher shows the skill-point tip,
            // so level 1 gives nothing.
            if (Klassen.van(kl) == null) return;
            if (lvl >= 2) Tips.toon(p, "vadsrijk.klassen.tip.punt"); // punt te spenden
        });
        // De Vadsrijk in zonder gekozen klasse → welkomtip.
        Haken.BINNEN.add((p, binnen) -> {
            // Fires only on entering (`binnen` true) while no first class has been chosen.
            if (binnen && !KlasseBalie.gekozen(p)) Tips.toon(p, "vadsrijk.klassen.tip.welkom");
        });
    }

    // ---- netwerk ------------------------------------------------------

    /** Registreert de klassen-payloads. */
    public static void payloads(PayloadRegistrar registrar) {
        // Only delegates; payload types are defined in `KlassenPayloads`.
        KlassenPayloads.register(registrar);
    }

    // ---- commando -----------------------------------------------------

    private static void commando(RegisterCommandsEvent e) {
        // The bare `klasse` literal is not built with `dev`, so its info command has no permission
        // requirement; every child below is gamemaster-only.
        var k = Commands.literal("klasse")
                // Centrale info: titel, klasseniveau, generiek, punten, knopen.
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    Klasse kl = Spelers.klasse(p);
                    // Fills the info text with the title key from the advancement, class level,
                    // generic level, skill points for the current class and the owned tree nodes
                    // joined with commas. `false` keeps the message from being broadcast to
                    // operators.
                    c.getSource().sendSuccess(() -> Component.translatable(
                            "vadsrijk.klassen.cmd.info",
                            Component.translatable(Advancement.titelKey(p)),
                            Spelers.klasseLevel(p), Spelers.level(p),
                            Spelers.skillpunten(p, kl.id()),
                            String.join(", ", Boom.knopen(Spelers.data(p), kl.id())))
                            ,
                            false);
                    return 1;
                });

        // dev-baliegedrag: eerste keuze opnieuw (zachter dan RESET).
        k.then(dev("kies").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Only the "gekozen" flag is cleared, then the first-choice flow runs again. The rest
            // of the "klassen" data stays, unlike `reset`, which removes the whole compound.
            Spelers.data(p).extra("klassen").putBoolean("gekozen", false);
            KlasseBalie.kiesEerste(p);
            return 1;
        }));
        // opent de gewone keuze-ui.
        k.then(dev("balie").executes(c -> {
            KlasseBalie.open(c.getSource().getPlayerOrException());
            return 1;
        }));

        k.then(dev("boom").executes(c -> {
            KlasseBalie.boom(c.getSource().getPlayerOrException());
            return 1;
        }));

        // Suggests every registered class id, but the argument accepts any word. The boolean from
        // `wissel` becomes the command result, 1 on success and 0 otherwise.
        k.then(dev("wissel").then(Commands.argument("klasse", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                        Klassen.alle().stream().map(Klasse::id), b))
                .executes(c -> KlasseBalie.wissel(c.getSource().getPlayerOrException(),
                        StringArgumentType.getString(c, "klasse")) ? 1 : 0)));

        // Brigadier itself rejects levels outside 1–100 before `executes` runs.
        k.then(dev("klasselevel").then(Commands.argument("klasse", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                        Klassen.alle().stream().map(Klasse::id), b))
                .then(Commands.argument("level", IntegerArgumentType.integer(1, 100))
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            Spelers.zetKlasseLevel(p, StringArgumentType.getString(c, "klasse"),
                                    IntegerArgumentType.getInteger(c, "level"));
                            return 1;
                        }))));
        k.then(dev("generiek").then(Commands.argument("level", IntegerArgumentType.integer(1, 100))
                .executes(c -> {
                    Spelers.zetGeneriek(c.getSource().getPlayerOrException(),
                            IntegerArgumentType.getInteger(c, "level"));
                    return 1;
                })));

        // Spullen en klassenniveau blijven; alleen de wachttijd gaat weg.
        k.then(dev("respecvrij").executes(c -> {
            // A `respecKlaar` of 0 removes the waiting time; items and class levels are not
            // touched.
            Spelers.data(c.getSource().getPlayerOrException()).respecKlaar = 0L;
            c.getSource().sendSuccess(() -> Component.literal("Respec-afkoeltijd weg."), false);
            return 1;
        }));

        // het advancement opnieuw uitvoeren, zonder reset.
        k.then(dev("adv").executes(c ->
                Advancement.doe(c.getSource().getPlayerOrException()) ? 1 : 0));

        // level zetten en daarna de boom openen.
        k.then(dev("punten").then(Commands.argument("level", IntegerArgumentType.integer(1, 100))
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Sets the generic level first so the tree that opens next already reflects
                    // the new level.
                    Spelers.zetLevel(p, IntegerArgumentType.getInteger(c, "level"));
                    KlasseBalie.boom(p);
                    return 1;
                })));

        // skill in een slot direct gebruiken.
        k.then(dev("skill").then(Commands.argument("slot", IntegerArgumentType.integer(0, 3))
                .executes(c -> Vaardigheden.gebruik(c.getSource().getPlayerOrException(),
                        IntegerArgumentType.getInteger(c, "slot")) ? 1 : 0)));

        // Triggers a basic-attack request as if the player had fired it.
        k.then(dev("schiet").executes(c -> {
            Basisaanval.verzoek(c.getSource().getPlayerOrException());
            return 1;
        }));

        // zeldzaam wapen van een basistype in de hand, op het passende level.
        k.then(dev("wapen").then(Commands.argument("type", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                        BasisTypes.alle().stream()
                                .filter(t -> t.slot() == Slot.WAPEN)
                                .map(t -> t.id()), b))
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // An unknown type id gives result 0 and changes nothing.
                    var t = BasisTypes.van(
                            StringArgumentType.getString(c, "type"));
                    if (t == null) return 0;
                    // zonder wapenklasse: het algemene level;
                    // met wapenklasse: het level van die klasse.
                    String wk = Spelers.wapenKlasse(t);
                    // A type without a weapon class uses the generic level, otherwise the level
                    // for that class. `Math.max` keeps the result at least 1, e.g. a stored 0
                    // still rolls at level 1.
                    int lv = Math.max(1, wk == null ? Spelers.level(p)
                            : Spelers.level(p, wk));
                    // Always rolls at `ZELDZAAM` rarity, using the player's own random source.
                    var u = Rollen.rol(
                            t, lv,
                            Zeldzaamheid.ZELDZAAM,
                            p.getRandom());
                    // Replaces whatever is in the main hand; the previous stack is not returned to
                    // the inventory.
                    p.setItemInHand(InteractionHand.MAIN_HAND,
                            Rollen.stack(u));
                    return 1;
                })));

        k.then(dev("reset").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            var d = Spelers.data(p);
            // Clears the tree, the respec cooldown and the whole "klassen" extra data. `sync` then
            // pushes the changed data to the player.
            d.boom.clear();
            d.respecKlaar = 0L;
            d.extra.remove("klassen"); // óók de eerste keuze + advancement
            Spelers.sync(p);
            c.getSource().sendSuccess(() -> Component.literal(
                    "Klassen vergeten: bomen, advancements, eerste keuze en startwapens."), false);
            return 1;
        }));

        // Both trees are attached under the shared root returned by `VadsrijkCommando.wortel`.
        e.getDispatcher().register(VadsrijkCommando.wortel(k));
        e.getDispatcher().register(VadsrijkCommando.wortel(balans()));
    }

    /** /vadsrijk balans: waarden tonen, herladen en per klasse of groep zetten. */
    private static LiteralArgumentBuilder<CommandSourceStack> balans() {
        // `toon` and `herlaad` are plain literals, but they sit under the gated `balans` node, so
        // they inherit its permission requirement.
        var b = dev("balans");
        b.then(Commands.literal("toon").executes(c -> {
            for (String r : KlasseBalans.toon())
                c.getSource().sendSuccess(() -> Component.literal(r), false);
            return 1;
        }));
        b.then(Commands.literal("herlaad").executes(c -> {
            // Reloads the balance and reports the status string that `laad` returns, the same one
            // logged at server start.
            String r = KlasseBalans.laad();
            c.getSource().sendSuccess(() -> Component.literal("Balans: " + r), false);
            return 1;
        }));
        // Suggestions offer the four group names plus all class ids, but any word is accepted
        // here; `zet` does the real validation.
        b.then(Commands.argument("klasse", StringArgumentType.word())
                .suggests((c, sb) -> SharedSuggestionProvider.suggest(
                        Stream.concat(
                                Stream.of("algemeen", "mobs", "bazen",
                                        "rijdieren"),
                                Klassen.alle()
                                        .stream().map(k -> k.id())), sb))
                .then(Commands.argument("sleutel", StringArgumentType.word())
                        .suggests((c, sb) -> SharedSuggestionProvider.suggest(
                                "algemeen".equals(StringArgumentType.getString(c, "klasse"))
                                        ? KlasseBalans.ALGEMEEN_SLEUTELS
                                        : "mobs".equals(StringArgumentType.getString(c, "klasse"))
                                                ? KlasseBalans.MOBS_SLEUTELS
                                        : "bazen".equals(StringArgumentType.getString(c, "klasse"))
                                                ? KlasseBalans.BAZEN_SLEUTELS
                                        : "rijdieren".equals(StringArgumentType.getString(c, "klasse"))
                                                ? KlasseBalans.RIJDIEREN_SLEUTELS
                                                : KlasseBalans.SLEUTELS, sb))
                        .then(Commands.argument("waarde", DoubleArgumentType.doubleArg(0, 100))
                                .executes(c -> {
                                    String kl = StringArgumentType.getString(c, "klasse");
                                    String sl = StringArgumentType.getString(c, "sleutel");
                                    double v = DoubleArgumentType.getDouble(c, "waarde");
                                    // `zet` returns null on success, or otherwise a message that
                                    // is shown as the failure with result 0.
                                    String nee = KlasseBalans.zet(kl, sl, v, true);
                                    if (nee != null) {
                                        c.getSource().sendFailure(Component.literal(nee));
                                        return 0;
                                    }
                                    // `true` broadcasts the change to other operators, unlike the
                                    // other replies here.
                                    c.getSource().sendSuccess(() -> Component.literal(
                                            "Balans: [" + kl + "] " + sl + " = " + v), true);
                                    return 1;
                                }))));
        return b;
    }

    /** Subcommando alleen voor gamemasters. */
    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        // Builds a literal that only sources with gamemaster permission level (2) can see and run.
        return Commands.literal(naam).requires(Commands.hasPermission(
                Commands.LEVEL_GAMEMASTERS));
    }
}
