/*
 * Wires the wardrobe feature into the game: register hooks loot, knockout, hit, zone-entry and
 * boss-moment callbacks, adds a wardrobe option to three tailor NPCs, and installs one tick loop
 * and several NeoForge event listeners, then registers the commands. A per-tick background task
 * drives floating every tick and, once a second, shows deferred unlock cards and runs a staggered
 * collect-and-check for each player in the Vadsrijk level. The shared KAART_LATER set links the
 * unlock path to that loop and to logout cleanup. Name colour comes from server data on the server
 * and from the replaceable KLIENT_NAAMKLEUR function on the client.
 */
package nl.qualero.guhs.feature.vadsrijk.kleding;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenApi;
import nl.qualero.guhs.world.TikWacht;

/**
 * Registreert de kledingkast: de haken, de kleermaker-opties,
 * de achtergrond-controles, de naamkleur, het zweven en de
 * commando's.
 */
public final class KledingRegistry {

    private KledingRegistry() {
    }

    /** Ticks tussen achtergrond-controles per speler. */
    public static final int CHECK = 200;

    /**
     * Must run once at startup: each call appends another copy of every hook, listener and tailor
     * option, so repeated calls would fire everything twice.
     */
    public static void register(IEventBus modBus) {
        // --- Verslagen: plof-effect ---
        Haken.VERSLAGEN.add(Plofjes::verslagen);
        // --- Na een klap: plof-effect ---
        Schade.NA_KLAP.add(Plofjes::klap);
        // --- Loot: nieuwe looks onthouden en bewaren ---
        Haken.LOOT.add((p, s) -> {
            // Only when onthoud reports more than zero new looks is the data stored, so loot with
            // nothing new causes no save.
            if (Kledingkast.onthoud(KledingData.deel(p, "looks"), s)
                    > 0) {
                KledingData.bewaard(p);
            }
        });
        // --- Binnen/buiten Vadsrijk: zweef-staat naar de klant ---
        Haken.BINNEN.add((p, m) -> Zweven.stuurStaat(p));
        // --- Vahoegnir opgevrolijkt: Vahoegveertjes ---
        Z3BazenApi.MOMENT.add((p, m) -> {
            // Only the "vahoegnir_opgevrolijkt" moment reacts; every other boss moment is ignored
            // here.
            if (m.equals("vahoegnir_opgevrolijkt")) {
                vahoegveertjes(p);
            }
        });
        // --- De kleermakers: optie om de kledingkast te openen ---
        for (var npc : KLEERMAKERS) {
            // computeIfAbsent creates the NPC's option list on first use, so a tailor that already
            // has extra options keeps them and gets this one appended; the condition always allows
            // it and the NPC id is passed on to open.
            QuestMotor.EXTRA.computeIfAbsent(npc,
                    k -> new CopyOnWriteArrayList<>()).add(
                    new QuestMotor.ExtraOptie(
                            "vadsrijk.kleding.npc.optie", p -> true,
                            p -> Kledingkast.open(p, npc)));
        }
        // --- Achtergrond: zweven elke tik, de rest elke seconde ---
        TikWacht.post("KledingRegistry:69", e -> {
            // Floating runs before the level check, so it keeps ticking even when the Vadsrijk
            // level is absent.
            Zweven.tick(e.getServer());
            var sl = Vadsrijk.level(e.getServer());
            // Runs the rest once per 20 ticks, on the tick whose game time leaves remainder 13:
            // time 1013 passes, 1014 to 1032 return early, 1033 passes again.
            if (sl == null || sl.getGameTime() % 20 != 13) {
                return;
            }
            for (var p : sl.players()) {
                // Uitgestelde kaart tonen zodra er geen scene meer loopt
                if (KAART_LATER.contains(p.getUUID())
                        && !RijkScenes.bezig(p)) {
                    // Removed before the card is shown, so each deferred card appears once, at the
                    // first one-second pass where the player is no longer in a scene.
                    KAART_LATER.remove(p.getUUID());
                    vahoegKaart(p);
                }
                // Verzamelen + check om de tien seconden, gespreid
                // over de spelers
                if ((sl.getGameTime() / 20 + p.getId()) % 10 != 0
                        || RijkScenes.bezig(p)) {
                    continue;
                }
                Kledingkast.verzamel(p);
                Bronnen.check(p);
            }
        });
        // --- Naam met gekozen kleur ---
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH,
                KledingRegistry::naam);
        // --- Val, inloggen, dimensie, uitloggen ---
        NeoForge.EVENT_BUS.addListener(
                (LivingFallEvent e) -> Zweven.val(e));
        // Only server players get the login handling; a client-side entity fails the pattern match
        // and is ignored.
        NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.event.entity.player.PlayerEvent
                        .PlayerLoggedInEvent e) -> {
                    if (e.getEntity() instanceof ServerPlayer p) {
                        Kledingkast.login(p);
                    }
                });
        NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.event.entity.player.PlayerEvent
                        .PlayerChangedDimensionEvent e) -> {
                    if (e.getEntity() instanceof ServerPlayer p) {
                        Zweven.stuurStaat(p);
                    }
                });
        // Clears both per-player states on logout so a pending card or float entry does not
        // outlive the session; no server-player check is needed since only the UUID is used.
        NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.event.entity.player.PlayerEvent
                        .PlayerLoggedOutEvent e) -> {
                    Zweven.vergeet(e.getEntity().getUUID());
                    KAART_LATER.remove(e.getEntity().getUUID());
                });
        // --- Commando's ---
        NeoForge.EVENT_BUS.addListener(KledingRegistry::commando);
        NeoForge.EVENT_BUS.addListener(Garderobe::commando);
        // Called last and its result ignored; when the puzzle class cannot be loaded the wardrobe
        // works without that hook.
        puzzels();
    }

    /** Koppelt de puzzel-ontgrendelhaak aan de kledingkast, als die
     *  module er is (via reflectie). */
    static boolean puzzels() {
        // Looks up the class and its static ONTGRENDEL_HAAK field by name, so this code compiles
        // and runs without a compile-time dependency on the puzzle module.
        try {
            var c = Class.forName(
                    "nl.qualero.guhs.feature.vadsrijk.puzzels"
                    + ".Puzzels");
            @SuppressWarnings("unchecked")
            var lijst = (List<java.util.function.BiConsumer<
                    net.minecraft.server.level.ServerPlayer, String>>)
                    c.getField("ONTGRENDEL_HAAK").get(null);
            // Prefixes the puzzle id with "puzzel:" so unlocks go through the same source key that
            // the puzzel command builds and that catalogue entries carry in bron().
            lijst.add((p, id) -> Kledingkast.geefBron(p,
                    "puzzel:" + id));
            // Returns true only once the hook is added; a missing class or field, a link failure
            // or a field of another type all end in false.
            return true;
        } catch (ReflectiveOperationException
                | LinkageError | ClassCastException ignore) {
            // Puzzelmodule ontbreekt: geen koppeling
        }
        return false;
    }

    // =============================================================
    //  Vahoegveertjes
    // =============================================================

    /** Registreert de kleding-payloads. */
    public static void payloads(PayloadRegistrar registrar) {
        KledingPayloads.register(registrar);
    }

    /** Ontgrendelt de Vahoegveertjes eenmalig, meldt het in de chat
     *  en toont de kaart (of later, na een lopende scene). */
    static void vahoegveertjes(ServerPlayer p) {
        // Returns early when ontgrendel reports nothing new, so a second trigger sends neither the
        // chat line nor the card.
        if (!Kledingkast.ontgrendel(p, Cosmetica.VAHOEGVEERTJES.id(),
                false)) {
            return; // al ontgrendeld
        }
        p.sendSystemMessage(Component.translatable(
                "vadsrijk.kleding.vahoeg.chat")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        // Geen kaart midden in een scene
        if (RijkScenes.bezig(p)) {
            // Deferred players are picked up by the background loop within a second after their
            // scene ends.
            KAART_LATER.add(p.getUUID());
        } else {
            vahoegKaart(p);
        }
    }

    /** Toont de Vahoegveertjes-kaart met de zweef-tip. */
    private static void vahoegKaart(ServerPlayer p) {
        // Shows the title with a 100 duration and colour 0xFF8CC8, followed by the floating tip.
        RijkScenes.titel(p, Component.translatable(
                        Cosmetica.VAHOEGVEERTJES.naamKey())
                        .withStyle(ChatFormatting.LIGHT_PURPLE),
                Component.translatable("vadsrijk.kleding.vleugel"
                        + ".onder.eerste"), 100, 0xFF8CC8);
        // Tip over zweven
        Tips.toon(p, "vadsrijk.kleding.tip.zweven");
    }

    /** Spelers wier Vahoeg-kaart wacht tot hun scene voorbij is. */
    private static final java.util.Set<java.util.UUID> KAART_LATER =
            java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Quest-NPC's die de kledingkast aanbieden. */
    public static final List<String> KLEERMAKERS = List.of(
            "kleermaker", "z2_breister", "z3_kleermaker");

    /**
     * Runs at HIGH priority so the colour is applied before normal-priority listeners see the
     * display name.
     */
    private static void naam(PlayerEvent.NameFormat e) {
        // Server: kleur uit de kast; klant: via KLIENT_NAAMKLEUR
        int kleur = -1;
        if (e.getEntity() instanceof ServerPlayer p) {
            kleur = Kledingkast.naamkleur(p);
        } else if (e.getEntity().level().isClientSide()) {
            kleur = KLIENT_NAAMKLEUR.apply(
                    e.getEntity().getUUID());
        }
        // Any negative value, including the default -1 from both sources, leaves the name
        // untouched.
        if (kleur >= 0) {
            // Copied into an effectively final local because the style lambda cannot capture the
            // reassigned kleur.
            int k = kleur;
            // Styles a copy of the current display name and sets that copy back on the event.
            e.setDisplayname(e.getDisplayname().copy()
                    .withStyle(s -> s.withColor(k)));
        }
    }

    /** Naamkleur aan klantzijde per speler; -1 = geen. */
    public static volatile java.util.function.Function<
            java.util.UUID, Integer> KLIENT_NAAMKLEUR = id -> -1;

    private static void commando(RegisterCommandsEvent event) {
        // The plain kledingkast command has no permission requirement and opens the wardrobe
        // without a tailor NPC.
        event.getDispatcher().register(VadsrijkCommando.wortel(
                Commands.literal("kledingkast")
                        .executes(c -> {
                            Kledingkast.open(
                                    c.getSource().getPlayerOrException(),
                                    null);
                            return 1;
                        })));
        // Every subcommand below hangs under this node and inherits the gamemaster permission
        // level.
        var k = Commands.literal("kleding")
                .requires(Commands.hasPermission(
                        Commands.LEVEL_GAMEMASTERS));
        // /…kleding kast: opent de kledingkast
        k.then(Commands.literal("kast").executes(c -> {
            Kledingkast.open(
                    c.getSource().getPlayerOrException(), null);
            return 1;
        }));
        // /…kleding alles: ontgrendelt alle cosmetica en looks
        k.then(Commands.literal("alles").executes(c -> {
            var p = c.getSource().getPlayerOrException();
            int n = 0;
            for (var d : Cosmetica.alle()) {
                // Counts only unlocks that were new, so running it twice reports zero cosmetics
                // the second time.
                if (Kledingkast.ontgrendel(p, d.id(), false)) {
                    n++;
                }
            }
            int l = Kledingkast.alleLooks(p);
            int nn = n;
            // Appearance and float state are pushed after the bulk unlock so the client reflects
            // all changes at once.
            Kledingkast.stuurUiterlijk(p);
            Zweven.stuurStaat(p);
            c.getSource().sendSuccess(() -> Component.literal(
                    "Kledingkast: " + nn + " cosmetica + " + l
                    + " looks erbij (alles ontgrendeld, ook 'later')"),
                    false);
            return 1;
        }));
        // /…kleding geef <id>
        k.then(Commands.literal("geef").then(Commands.argument("id",
                StringArgumentType.greedyString())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                        Cosmetica.alle().stream().map(Cosmetica.Ding::id), b))
                .executes(c -> {
                    var p = c.getSource().getPlayerOrException();
                    var id = StringArgumentType.getString(c, "id");
                    // Vahoegveertjes via dezelfde weg als na Vahoegnir
                    boolean ok = id.equals(Cosmetica.VAHOEGVEERTJES.id())
                            ? geefVahoeg(p)
                            : Kledingkast.ontgrendel(p, id, true);
                    // Greedy strings keep spaces, so the reported id is the full remainder of the
                    // command.
                    c.getSource().sendSuccess(() -> Component.literal(ok
                            ? "gegeven: " + id
                            : "bestaat niet of had je al: " + id), false);
                    return 1;
                })));
        // /…kleding neem <id>: haalt een cosmetica weg
        k.then(Commands.literal("neem").then(Commands.argument("id",
                StringArgumentType.greedyString())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                        Cosmetica.alle().stream().map(Cosmetica.Ding::id), b))
                .executes(c -> {
                    Kledingkast.vergeet(c.getSource().getPlayerOrException(),
                            StringArgumentType.getString(c, "id"));
                    c.getSource().sendSuccess(
                            () -> Component.literal("weggehaald"), false);
                    return 1;
                })));
        // /…kleding kies <id>: aandoen via commando
        k.then(Commands.literal("kies").then(Commands.argument("id",
                StringArgumentType.greedyString())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                        Cosmetica.alle().stream().map(Cosmetica.Ding::id), b))
                .executes(c -> {
                    var p = c.getSource().getPlayerOrException();
                    // van yields null for an unknown id, which the null check turns into the
                    // failure message instead of calling kies.
                    var d = Cosmetica.van(
                            StringArgumentType.getString(c, "id"));
                    boolean ok = d != null
                            && Kledingkast.kies(p, d.soort(), d.id());
                    c.getSource().sendSuccess(() -> Component.literal(
                            ok ? "aangedaan" : "kan niet (niet ontgrendeld?)"),
                            false);
                    return 1;
                })));
        k.then(Commands.literal("wis").executes(c -> {
            var p = c.getSource().getPlayerOrException();
            // After wiping, appearance, float state and display name are resent so the client and
            // the name listener show the empty wardrobe immediately.
            KledingData.wis(p);
            Kledingkast.stuurUiterlijk(p);
            Zweven.stuurStaat(p);
            p.refreshDisplayName();
            c.getSource().sendSuccess(() -> Component.literal(
                    "Kledingkast van dit account gewist"), false);
            return 1;
        }));
        // /…kleding check: verzamelen + bron-check nu, in plaats van
        // op de achtergrond
        k.then(Commands.literal("check").executes(c -> {
            var p = c.getSource().getPlayerOrException();
            // Runs the same two steps as the background loop, but immediately and ignoring the
            // stagger and scene checks.
            int looks = Kledingkast.verzamel(p);
            int n = Bronnen.check(p);
            c.getSource().sendSuccess(() -> Component.literal(
                    "check: " + n + " nieuwe cosmetica, " + looks
                    + " nieuwe looks"), false);
            return 1;
        }));
        // /…kleding lijst: wat heb je, wat ontbreekt + je stand
        k.then(Commands.literal("lijst").executes(c -> {
            var p = c.getSource().getPlayerOrException();
            // The header shows owned count over catalogue size, for example 4/12, followed by one
            // line per catalogue entry.
            var sb = new StringBuilder("Kledingkast ("
                    + Kledingkast.alleHeeft(p).size() + "/"
                    + Cosmetica.alle().size() + "):");
            for (var d : Cosmetica.alle()) {
                sb.append("\n ")
                        .append(Kledingkast.heeft(p, d.id())
                                ? "[x] " : "[ ] ")
                        .append(d.id()).append("  (")
                        .append(d.bron()).append(")");
            }
            sb.append("\nkills: ").append(Kledingkast.kills(p))
                    .append(", zweven: " + Kledingkast.zweven(p));
            c.getSource().sendSuccess(
                    () -> Component.literal(sb.toString()), false);
            return 1;
        }));
        // /…kleding zweef: zweefstand van deze speler
        k.then(Commands.literal("zweef").executes(c -> {
            var p = c.getSource().getPlayerOrException();
            // A null power means no wing choice, reported as "geen"; otherwise the chosen back
            // item and its power are shown.
            Cosmetica.Kracht kr = Zweven.kracht(p);
            c.getSource().sendSuccess(() -> Component.literal(
                    "zweven ontgrendeld: " + Kledingkast.zweven(p)
                    + ", vleugels: "
                    + (kr == null ? "geen"
                            : Kledingkast.keuze(p, "rug") + " (" + kr + ")")
                    + ", mag hier: " + Zweven.mag(p)
                    + ", zweeft nu: " + Zweven.zweeft(p)),
                    false);
            return 1;
        }));
        // /…kleding plof <effect>: toont een plof-effect
        k.then(Commands.literal("plof").then(Commands.argument(
                "effect", StringArgumentType.greedyString())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                        Cosmetica.van(Cosmetica.Soort.PLOF).stream()
                                .map(Cosmetica.Ding::id), b))
                .executes(c -> {
                    var p = c.getSource().getPlayerOrException();
                    ServerLevel wereld = p.level();
                    if (wereld instanceof ServerLevel sl) {
                        // Drie blokken voor je uit, een blok boven je voeten
                        var kijk = p.getLookAngle();
                        Plofjes.toon(sl, p,
                                StringArgumentType.getString(c, "effect"),
                                p.getX() + kijk.x * 3.0,
                                p.getY() + 1.0,
                                p.getZ() + kijk.z * 3.0);
                    }
                    return 1;
                })));
        // /…kleding kills <n>: zet de opgevrolijkt-teller
        k.then(Commands.literal("kills").then(Commands.argument("n",
                IntegerArgumentType.integer(0, 100000))
                .executes(c -> {
                    var p = c.getSource().getPlayerOrException();
                    // Only writes the counter and stores it; the matching unlock checks run at the
                    // next background pass or the check command.
                    KledingData.kast(p).putInt("kills",
                            IntegerArgumentType.getInteger(c, "n"));
                    KledingData.bewaard(p);
                    c.getSource().sendSuccess(() -> Component.literal(
                            "opgevrolijkt-teller gezet (check volgt bij"
                            + " /guhs vadsrijk kleding check)"), false);
                    return 1;
                })));
        // /…kleding geheim <id>
        k.then(Commands.literal("geheim").then(Commands.argument("id",
                StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                        List.of("zweefvlucht", "kleermakers"), b))
                .executes(c -> {
                    var p = c.getSource().getPlayerOrException();
                    boolean ok = Kledingkast.geheim(p,
                            StringArgumentType.getString(c, "id"));
                    c.getSource().sendSuccess(() -> Component.literal(ok
                            ? "geheim gevonden" : "niets nieuws"), false);
                    return 1;
                })));
        // /…kleding puzzel <id>: geeft een puzzelbeloning, ook zonder
        // puzzelmodule. Tab toont de puzzelbronnen uit de catalogus.
        k.then(Commands.literal("puzzel").then(Commands.argument("id",
                StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                        Cosmetica.alle().stream()
                                .filter(d -> d.bron().startsWith("puzzel:"))
                                .map(d -> d.bron().substring("puzzel:".length())),
                        b))
                .executes(c -> {
                    var p = c.getSource().getPlayerOrException();
                    boolean ok = Kledingkast.geefBron(p, "puzzel:"
                            + StringArgumentType.getString(c, "id"));
                    c.getSource().sendSuccess(() -> Component.literal(ok
                            ? "puzzelbeloning gegeven (zoals de t-puzzels"
                            + "-haak)" : "niets nieuws"), false);
                    return 1;
                })));
        // /…kleding vahoegnir: Vahoegveertjes + zweven, zoals na
        // Vahoegnir (dubbel = niets)
        k.then(Commands.literal("vahoegnir").executes(c -> {
            var p = c.getSource().getPlayerOrException();
            boolean ok = geefVahoeg(p);
            c.getSource().sendSuccess(() -> Component.literal(ok
                    ? "Vahoegveertjes + zweven gegeven (zoals na Vahoegnir)"
                    : "had je al"), false);
            return 1;
        }));
        // Brigadier builds the node from the builder here, so every then call above must come
        // before this line.
        event.getDispatcher().register(VadsrijkCommando.wortel(k));
    }

    /** Geeft de Vahoegveertjes; true als zweven nog niet ontgrendeld
     *  was. */
    private static boolean geefVahoeg(ServerPlayer p) {
        // The result reflects whether floating was unlocked before the call, not whether
        // ontgrendel in vahoegveertjes added anything new.
        boolean al = Kledingkast.zweven(p);
        vahoegveertjes(p);
        return !al;
    }
}
