/*
 * Adds the zone 5 story content to the game and provides a gamemaster command tree for testing it.
 * register, called with the mod event bus, registers the quest items and runs the setup steps of
 * the companion classes in a fixed order. It then hooks a per-tick callback, defers NPC role
 * binding and area insertion to server start, and adds command and block-click listeners. State is
 * shared through static registries such as QUEST_ITEMS, QuestMotor.REIZEN, NpcRollen and Gebieden,
 * which this class adds entries to. The commands drive the same Questlog, Spelers and companion
 * methods that normal play uses, so they can put a player at any main quest step or wipe zone 5
 * progress.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.verhaal;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRollen;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.world.TikWacht;

/**
 * Holds only static members; the private constructor at the bottom prevents instances.
 */
public final class Z5VerhaalRegistry {

    /**
     * Deferred item register under the "guhs" namespace; its entries only resolve after
     * ITEMS.register(modBus) has been called in register.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    /**
     * Maps short quest keys to their deferred items; the LinkedHashMap keeps registration order,
     * so the notebook comes first and the ten plain items follow.
     */
    public static final Map<String, DeferredItem<Item>> QUEST_ITEMS = new LinkedHashMap<>();

    static {
        // The notebook is the only item built from its own class (Z5Speurwerk.Boekje) and the only
        // one that stacks to 1.
        QUEST_ITEMS.put("speurdersboekje",
                ITEMS.registerItem("vr_z5_npc_speurdersboekje", Z5Speurwerk.Boekje::new,
                        () -> new Item.Properties().stacksTo(1)));
        // Each key becomes registry id "vr_z5_npc_" + key. For example "wolkbes" is registered as
        // vr_z5_npc_wolkbes, with a stack size of 16.
        for (String id : new String[]{"bladzijde", "bevelbrief", "grauwe_brief", "wolkbes", "wolbol", "brieven", "flap",
                "kaasje", "wolkbesstruik", "parcourspaal"}) {
            QUEST_ITEMS.put(id, ITEMS.registerSimpleItem("vr_z5_npc_" + id, () -> new Item.Properties().stacksTo(16)));
        }
    }

    /**
     * Zone 5 area ids, passed to every ZoneBoeken call in boek so that the book entries are scoped
     * to this zone.
     */
    public static final List<String> GEBIEDEN_Z5 = List.of(
            "z5_hoogvads", "z5_luchthaven", "z5_staartpark", "z5_ooggaarde", "z5_wolkwaldroom");

    /** Havens waar de havenmeester van zone 5 naartoe reist. */
    static final List<String> HAVEN_REIZEN = List.of("zwamzoet", "kandijkom", "schemerwortel", "knuffelkamp");

    /**
     * Resolves a deferred item by its short key. An unknown key makes the map return null, so the
     * .get() call throws a NullPointerException.
     */
    public static Item item(String sleutel) {
        return QUEST_ITEMS.get(sleutel).get();
    }

    /**
     * Item registration comes first, then the companion setup steps and travel routes, then the
     * completion book and the listeners.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);

        Z5Npcs.init();
        Z5Haken.registreer();
        Z5Speurwerk.init();
        Z5Haken.vondsten();
        reizen();
        // boek is passed as a method reference, not as its result, so the category list is only
        // built when Voltooiing calls it.
        Voltooiing.registreer(new Voltooiing.ZoneBoek("zone5", "vadsrijk.voltooiing.zone.zone5",
                "vr_kenner_van_hoogvads", 90000L,
                Z5VerhaalRegistry::boek));

        // On every server tick Z5Haken runs before Z5Verhaal. The string passed in is a label for
        // this tick hook.
        TikWacht.post("Z5VerhaalRegistry:84", e -> {
            Z5Haken.tick(e.getServer());
            Z5Verhaal.tick(e.getServer());
        });
        // Runs at LOW priority after the server has started, so listeners of higher priority for
        // the same event run first. Role binding comes before area insertion.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, (ServerStartedEvent e) -> {
            rollen();
            gebieden();
        });
        // Builds the z5verhaal command tree each time the server fires RegisterCommandsEvent.
        NeoForge.EVENT_BUS.addListener(Z5VerhaalRegistry::commando);
        // Block right-clicks go to Z5Haken.telescoopKlik at HIGH priority, ahead of listeners at
        // normal priority for the same event.
        NeoForge.EVENT_BUS.<net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock>addListener(
                EventPriority.HIGH, Z5Haken::telescoopKlik);
    }

    // -- reizen -------------------------------------------------------------

    /**
     * Reizen van de havenmeester van zone 5, en hoogvads als extra bestemming bij de kapiteins
     * uit de eerdere zones.
     */
    static void reizen() {
        // The harbour master's route list is replaced outright, unlike the captains' lists below,
        // which are only extended.
        QuestMotor.REIZEN.put("z5_havenmeester", HAVEN_REIZEN);
        // For each of the four captains, the current list (or an empty one) is copied and
        // "hoogvads" is appended if it is missing. Running this twice still leaves one entry: [a,
        // b] becomes [a, b, hoogvads], and an absent captain gets [hoogvads].
        for (String kapitein : List.of("kapitein", "luchtschipper", "z2_kapitein", "z3_kapitein")) {
            // hoogvads alleen toevoegen als die bestemming er nog niet bij staat
            var l = new ArrayList<>(QuestMotor.REIZEN.getOrDefault(kapitein, List.of()));
            if (!l.contains("hoogvads")) {
                l.add("hoogvads");
                // The ArrayList is a working copy, so the shared list is never changed in place;
                // List.copyOf stores an unmodifiable result.
                QuestMotor.REIZEN.put(kapitein, List.copyOf(l));
            }
        }
    }

    // -- rollen -------------------------------------------------------------

    static void rollen() {
        // The evidence board role opens the board together with the inspector NPC, which is null
        // when the inspector is not alive in the player's level.
        NpcRollen.koppelAls("z5_bewijsbord", (p, ctx) -> {
            Z5Speurwerk.bord(p, levend(p, "z5_inspecteur"));
            return true;
        });
        NpcRollen.koppelAls("z5_vitrine", (p, ctx) -> {
            vitrine(p);
            return true;
        });
        // Ambachtsmeesters: voorlopig alleen een praatje, en alleen voor rollen die nog niet gekoppeld zijn.
        for (String a : List.of("gilde", "koken", "brouwen", "smeden", "naaien", "imkeren")) {
            String rol = "ambacht_" + a;
            if (NpcRollen.gekoppeld(rol)) continue;
            NpcRollen.koppelAls(rol, (p, ctx) -> {
                // "gilde" maps to z5_gildemeester and any other craft to z5_leermeester_<craft>,
                // e.g. smeden → z5_leermeester_smeden. A missing NPC gets an explicit name key
                // instead of the empty one. Only gilde has its own text; the rest use
                // ambacht.binnenkort.
                RijkGuh g =
                        levend(p, a.equals("gilde") ? "z5_gildemeester" : "z5_leermeester_" + a);
                Praat.scene(p, "vr_z5_verhaal", List.of(
                        new Praat.Regel(g,
                                g == null ? "vadsrijk.npc.naam.z5_gildemeester" : "",
                                "vadsrijk.z5verhaal." + (a.equals("gilde") ? "ambacht.gilde" : "ambacht.binnenkort"))));
                return true;
            });
        }
    }

    /** De vitrine: wie van de twee het dichtst bij de speler staat, voert het woord. */
    static void vitrine(ServerPlayer p) {
        RijkGuh zanger = levend(p, "z5_vadszanger");
        RijkGuh ninja = levend(p, "z5_pluisninja");
        // The singer speaks when the ninja is absent, or when the singer is present and at least
        // as close, so a tie goes to the singer. Example: singer at squared distance 9 and ninja
        // at 4 picks the ninja. If both are absent, the singer id is still chosen with a null
        // speaker.
        boolean z = ninja == null || (zanger != null && zanger.distanceToSqr(p) <= ninja.distanceToSqr(p));
        String id = z ? "z5_vadszanger" : "z5_pluisninja";
        RijkGuh g = z ? zanger : ninja;
        // Two lines of dialogue whose keys end in .0 and .1 under the chosen NPC id, both shown
        // with the shared vitrine name key.
        Praat.scene(p, "vr_z5_verhaal", List.of(
                new Praat.Regel(g, "vadsrijk.z5verhaal.vitrine.naam",
                        "vadsrijk.z5verhaal.vitrine." + id + ".0"),
                new Praat.Regel(g, "vadsrijk.z5verhaal.vitrine.naam",
                        "vadsrijk.z5verhaal.vitrine." + id + ".1")));
    }

    /**
     * Looks up a living NPC only in a ServerLevel and returns null otherwise; every caller must
     * accept a null result.
     */
    static RijkGuh levend(ServerPlayer p, String id) {
        return p.level() instanceof ServerLevel sl ? Npcs.levend(sl, id) : null;
    }

    // -- gebieden -----------------------------------------------------------

    static void gebieden() {
        // Each zone 5 area is inserted at the front only when no area with that id exists yet, so
        // repeated server starts add no duplicates. The Y range becomes a Laag via
        // Gebieden.Laag.y.
        for (Z5VerhaalPlekken.Gebied g : Z5VerhaalPlekken.GEBIEDEN) {
            if (Gebieden.van(g.id()) == null) {
                Gebieden.voegVooraan(new Gebieden.Gebied(g.id(), g.minX(), g.minZ(), g.maxX(), g.maxZ(),
                        g.minLv(), g.maxLv(), g.stad(), Gebieden.Laag.y(g.minY(), g.maxY())));
            }
        }
    }

    // -- voltooiingsboek (alles van zone 5) ---------------------------------

    static List<Voltooiing.Categorie> boek() {
        // Common prefix for the category translation keys, e.g. T + "cat.hoofd" gives
        // vadsrijk.voltooiing.cat.hoofd.
        String T = "vadsrijk.voltooiing.";
        List<Voltooiing.Categorie> l = new ArrayList<>();
        // The categories are added in display order: main, side, secret, cuddly, boss, lookout,
        // campfire, then animals and areas.
        l.add(new Voltooiing.Categorie("hoofd", T + "cat.hoofd", "minecraft:writable_book",
                ZoneBoeken.quests(5, Quest.Soort.HOOFD)));
        l.add(new Voltooiing.Categorie("zij", T + "cat.zij", "minecraft:paper",
                ZoneBoeken.quests(5, Quest.Soort.ZIJ)));

        // The secret category combines the treasures with one hidden letter, keyed "ringvinger"
        // and placed at the kanselarij POI.
        List<Voltooiing.Ding> geheim = new ArrayList<>(ZoneBoeken.geheimen("z5_schatten",
                Z5VerhaalPlekken.SCHAT, "vadsrijk.z5verhaal.schat.naam.", GEBIEDEN_Z5));
        geheim.addAll(ZoneBoeken.geheimen("z5_brieven",
                Map.of("ringvinger", Z5VerhaalPlekken.POI.get("z5_kanselarij")),
                "vadsrijk.z5verhaal.brief.naam.", GEBIEDEN_Z5));
        l.add(new Voltooiing.Categorie("geheim", T + "cat.geheim", "minecraft:chest", geheim));

        l.add(new Voltooiing.Categorie("knuffel", T + "cat.knuffel", "minecraft:pink_wool",
                ZoneBoeken.geheimen("z5_knuffels", Z5VerhaalPlekken.KNUFFEL,
                        "vadsrijk.z5verhaal.knuffel.", GEBIEDEN_Z5)));

        // Both bosses share the wolkwaldroom area and the same quest id, and differ only in their
        // keys and entity ids.
        l.add(new Voltooiing.Categorie("baas", T + "cat.baas", "guhs:vr_kussenzwaard", List.of(
                ZoneBoeken.baas("zilverstaart", "vadsrijk.z5verhaal.baas.zilverstaart",
                        "z5_wolkwaldroom", false, "z5_hq08_wolkwaldroom", "guhs:vr_z5_baas_zilverstaart"),
                ZoneBoeken.baas("grauwe_droom", "vadsrijk.z5verhaal.baas.droom",
                        "z5_wolkwaldroom", false, "z5_hq08_wolkwaldroom", "guhs:vr_z5_baas_grauwe_droom"))));

        // Lookouts are built from UITKIJK_IDS, each id paired with the position that
        // Z5VerhaalPlekken.poi returns for it.
        List<WereldPlekken.Uitkijk> uit = new ArrayList<>();
        for (String id : Z5VerhaalPlekken.UITKIJK_IDS) {
            uit.add(new WereldPlekken.Uitkijk(id, Z5VerhaalPlekken.poi(id)));
        }
        l.add(new Voltooiing.Categorie("uitkijk", T + "cat.uitkijk", "minecraft:spyglass",
                ZoneBoeken.uitkijken(uit, GEBIEDEN_Z5)));
        l.add(new Voltooiing.Categorie("kampvuur", T + "cat.kampvuur", "minecraft:campfire",
                ZoneBoeken.kampvuren(Z5VerhaalPlekken.KAMPVUREN, GEBIEDEN_Z5)));

        // ZoneBoeken.dieren is given the list itself instead of returning a category, between the
        // campfire and area categories.
        ZoneBoeken.dieren(l, 5, RijdierSoort.WOLKWALKALFJE);
        l.add(new Voltooiing.Categorie("gebieden", T + "cat.gebieden", "minecraft:map",
                ZoneBoeken.gebieden(GEBIEDEN_Z5)));
        return l;
    }

    // -- commando's ----------------------------------------------------------

    static void commando(RegisterCommandsEvent event) {
        // The gamemaster permission check sits on the root literal, so it covers every subcommand
        // below it.
        LiteralArgumentBuilder<CommandSourceStack> z = Commands.literal("z5verhaal")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

        z.then(Commands.literal("klaarzetten").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            klaarzetten(p);
            c.getSource().sendSuccess(() -> Component.literal("Zone 1-4 klaar + level 56. "
                    + "z5_hq01 loopt: /guhs vadsrijk z5verhaal vlieg (aankomstfilm) of "
                    + "/guhs vadsrijk z5verhaal tp havenmeester."), false);
            return 1;
        }));
        z.then(Commands.literal("vlieg").executes(c -> {
            Z5Verhaal.vlieg(c.getSource().getPlayerOrException());
            return 1;
        }));
        // Each name adds its own "scene" literal. Brigadier merges children that share a name, so
        // this yields one scene node with ten branches.
        for (String s : new String[]{"aankomst", "herinnering", "ontmasker", "spion",
                "droom", "ontwaken", "brief", "cliffhanger", "bord", "klaar"}) {
            z.then(Commands.literal("scene").then(
                    Commands.literal(s).executes(c -> {
                        ServerPlayer p = c.getSource().getPlayerOrException();
                        // "spion" and "droom" call the same droom method with different finale
                        // phases; "klaar" falls through to the default case, zone5Klaar.
                        switch (s) {
                            case "aankomst" -> Z5Verhaal.aankomst(p);
                            case "herinnering" -> Z5Verhaal.herinnering(p);
                            case "ontmasker" -> Z5Verhaal.ontmasker(p);
                            case "spion" -> Z5Verhaal.droom(p, Z5Finale.Fase.SPION);
                            case "droom" -> Z5Verhaal.droom(p, Z5Finale.Fase.DROOM);
                            case "ontwaken" -> Z5Verhaal.ontwaken(p);
                            case "brief" -> {
                                // Clearing grauwe_brief from the player's z5_gegeven map lets the
                                // letter scene be triggered again.
                                Questlog.map(p, "z5_gegeven").remove("grauwe_brief"); // test: opnieuw benaderbaar
                                Z5Verhaal.brief(p);
                            }
                            case "cliffhanger" -> Z5Verhaal.cliffhanger(p);
                            case "bord" -> Z5Speurwerk.bord(p, null);
                            default -> Z5Verhaal.zone5Klaar(p);
                        }
                        return 1;
                    })));
        }
        // Spring naar hoofdquest-stap N: alles aan zet, stappen 1..N-1 voltooid, stap N actief.
        z.then(Commands.literal("quest").then(Commands.argument("stap", IntegerArgumentType.integer(1,
                Z5Haken.HOOFD.size())).executes(c -> {
            // The argument is bounded to 1..HOOFD.size(), so n - 1 is always a valid index; for
            // example n = 3 reports HOOFD.get(2).
            ServerPlayer p = c.getSource().getPlayerOrException();
            int n = IntegerArgumentType.getInteger(c, "stap");
            naarStap(p, n);
            c.getSource().sendSuccess(() -> Component.literal("Zone 5: hoofdquest " + n + " ("
                    + Z5Haken.HOOFD.get(n - 1) + ") loopt nu."), false);
            return 1;
        })));
        // Voltooi het eerstvolgende open doel van de actieve zone-5 quest (inleveren doe je zelf).
        z.then(Commands.literal("stap").executes(c -> {
            // Completes at most one goal per call; the player still has to hand in the quest.
            ServerPlayer p = c.getSource().getPlayerOrException();
            String wat = stapKlaar(p);
            c.getSource().sendSuccess(() -> Component.literal(wat), false);
            return 1;
        }));
        z.then(Commands.literal("bewijs").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Marks every clue as found in the notebook; the count in the message is fixed text.
            Z5Speurwerk.allesGevonden(p);
            c.getSource().sendSuccess(() -> Component.literal("Alle 10 sporen in je Speurdersboekje."), false);
            return 1;
        }));
        z.then(Commands.literal("verhoor").then(Commands.argument("wie",
                StringArgumentType.word()).suggests((c, b) -> {
            Z5Speurwerk.VERHOREN.keySet().forEach(b::suggest);
            return b.buildFuture();
        }).executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // An unknown name returns 0 and sends no message; a known one runs the interrogation
            // even when the NPC is not alive.
            Z5Speurwerk.Verhoor v = Z5Speurwerk.VERHOREN.get(StringArgumentType.getString(c, "wie"));
            if (v != null) Z5Speurwerk.verhoor(p, levend(p, v.npc()), v);
            return v == null ? 0 : 1;
        })));
        z.then(Commands.literal("tp").then(Commands.argument("wie", StringArgumentType.word()).suggests((c, b) -> {
            // Suggestions drop the first three characters of each key ("z5_"), and the command
            // adds "z5_" back, so z5_inspecteur is typed as inspecteur.
            Z5VerhaalPlekken.NPC.keySet().forEach(k -> b.suggest(k.substring(3)));
            Z5VerhaalPlekken.POI.keySet().forEach(k -> b.suggest(k.substring(3)));
            return b.buildFuture();
        }).executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            String wie = "z5_" + StringArgumentType.getString(c, "wie");
            // If the same name exists as both an NPC and a POI, the NPC position wins.
            BlockPos b = Z5VerhaalPlekken.NPC.containsKey(wie)
                    ? Z5VerhaalPlekken.NPC.get(wie) : Z5VerhaalPlekken.POI.get(wie);
            // Teleports only with a known position while in the Vadsrijk. The target is block x +
            // 1.5, the floor height from Npcs.vloer, and z + 0.5, with zero velocity, the current
            // yaw and pitch 0. Example: (10, 64, -3) goes to x 11.5, z -2.5.
            if (b != null && p.level() instanceof ServerLevel sl && Vadsrijk.in(sl)) {
                p.teleport(new TeleportTransition(sl, new Vec3(b.getX() + 1.5,
                        Npcs.vloer(sl, b), b.getZ() + 0.5), Vec3.ZERO, p.getYRot(), 0, TeleportTransition.DO_NOTHING));
                return 1;
            }
            c.getSource().sendFailure(Component.literal("Onbekend (of je bent niet in het Vadsrijk): " + wie));
            return 0;
        })));
        z.then(Commands.literal("finale").executes(c -> {
            Z5Finale.start(c.getSource().getPlayerOrException());
            return 1;
        }));
        z.then(Commands.literal("vergeet").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            vergeet(p);
            c.getSource().sendSuccess(() -> Component.literal("Zone 5 vergeten (quests, sporen, geheimen, scenes)."), false);
            return 1;
        }));

        // The tree is handed to VadsrijkCommando.wortel, which places it under the shared root
        // before it is registered.
        event.getDispatcher().register(VadsrijkCommando.wortel(z));
    }

    /** Zet de speler klaar aan de voet van zone 5: 1-4 voltooid, level 56, aankomst-quest loopt. */
    static void klaarzetten(ServerPlayer p) {
        // Every main quest outside zone 5 that is not finished yet is completed, and it is first
        // accepted if its status is 0.
        for (Quest q : Quests.alle().values()) {
            if (q.soort() != Quest.Soort.HOOFD || q.id().startsWith("z5_") || Questlog.klaar(p, q.id())) continue;
            if (Questlog.status(p, q.id()) == 0) Questlog.neemAan(p, q);
            Questlog.voltooi(p, q);
        }
        for (String vlag : List.of("zone1_klaar", "zone2_klaar", "zone3_klaar", "zone4_klaar")) {
            Questlog.zetVlag(p, vlag, true);
        }
        // The level is only raised to 56; a higher level stays as it is.
        if (Spelers.level(p) < 56) Spelers.zetLevel(p, 56);
        // The arrival quest starts last, after all the earlier zones and flags are in place.
        Z5Haken.start(p);
    }

    /** Zet de speler klaar voor hoofdquest-stap {@code n} (1-based). */
    static void naarStap(ServerPlayer p, int n) {
        // Builds on klaarzetten, then completes the first n - 1 main steps in HOOFD order and
        // skips ids with no known quest.
        klaarzetten(p);
        for (int i = 0; i < n - 1; i++) {
            Quest q = Quests.van(Z5Haken.HOOFD.get(i));
            if (q == null || Questlog.klaar(p, q.id())) continue;
            if (Questlog.status(p, q.id()) == 0) Questlog.neemAan(p, q);
            Questlog.voltooi(p, q);
        }
        // Clues accumulate with the step: n = 3 adds four silently, and n = 4 adds two more for a
        // total of six.
        if (n >= 3) {
            for (String b : List.of("haren", "theevlek", "bevelbrief", "soepkom")) Z5Speurwerk.vindStil(p, b);
        }
        if (n >= 4) {
            Z5Speurwerk.vindStil(p, "liedje");
            Z5Speurwerk.vindStil(p, "kaastest");
        }
        // From step 2 on, the arrival scene counts as seen, so it does not play again.
        if (n >= 2) Spelers.data(p).gezien.add("npc:z5_aankomst");
        // The target step is accepted only if it has not been taken yet (status 0).
        Quest q = Quests.van(Z5Haken.HOOFD.get(n - 1));
        if (q != null && Questlog.status(p, q.id()) == 0) Questlog.neemAan(p, q);
    }

    /** Voltooi het eerstvolgende open doel van de eerste actieve zone-5 quest. */
    static String stapKlaar(ServerPlayer p) {
        // Only the first active quest with a z5_ id is handled; later active zone 5 quests are not
        // looked at.
        for (Quest q : Questlog.actieve(p)) {
            if (!q.id().startsWith("z5_")) continue;
            for (int i = 0; i < q.doelen().size(); i++) {
                if (Questlog.doelKlaar(p, q, i)) continue;
                Quest.Doel d = q.doelen().get(i);
                // The missing amount is counted in one go and matched to this goal by identity.
                // Example: goal n 5 with value 2 counts 3. The reported step index is 0-based.
                int nodig = d.n() - Questlog.waarde(p, q, i);
                Questlog.tel(p, d.type(), x -> x == d, nodig);
                return "Klaar: " + q.id() + " stap " + i + " (" + d.type() + " " + d.doel() + "). Lever in bij " + q.inleveren() + ".";
            }
            // When every goal is already done, the method returns at once with a hand-in reminder.
            return q.id() + ": alles klaar, lever in bij " + q.inleveren() + ".";
        }
        return "Geen actieve zone-5 quest.";
    }

    /** Reset zone 5 volledig (ook de scene-herhalingen). */
    static void vergeet(ServerPlayer p) {
        // Every quest with a z5_ id is forgotten, including side quests, before the flag and the
        // companion state are reset.
        for (Quest q : Quests.alle().values()) {
            if (q.id().startsWith("z5_")) Questlog.vergeet(p, q.id());
        }
        Questlog.zetVlag(p, "zone5_klaar", false);
        Z5Verhaal.vergeet(p);
        Z5Haken.vergeet(p);
        Z5Speurwerk.vergeet(p);
        p.sendSystemMessage(Component.literal("(de aankomstfilm speelt weer bij de volgende vlucht)")
                .withStyle(ChatFormatting.GRAY));
    }

    private Z5VerhaalRegistry() {
    }
}
