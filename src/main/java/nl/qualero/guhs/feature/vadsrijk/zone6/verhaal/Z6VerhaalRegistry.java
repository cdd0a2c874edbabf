/*
 * Sets up zone 6 of the Vadsrijk feature. Items are filled into a deferred register when the class
 * loads, and register() then attaches them and wires NPCs, hooks, puzzles, travel lists, craft
 * options, the zone book and a tick callback into the mod and game event buses. NPC roles and
 * extra areas are added only once the server has started. A gamemaster command tree under
 * z6verhaal lets a player set up, jump to main-quest steps, replay scenes, teleport and wipe zone
 * 6 progress. The helper methods edit quest logs, flags and the seen-set directly, and the shared
 * static maps in QuestMotor are changed in place.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.verhaal;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadsrijk.ambacht.Ambacht;
import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtSchermen;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRollen;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.opslag.Bank;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.world.TikWacht;

/** Wire-up van zone 6: items, NPC's, puzzels, reizen, ambachten, rollen, gebieden, het boek
 *  en de commando's. */
public final class Z6VerhaalRegistry {

    /**
     * Deferred item register in the "guhs" namespace. The static block below fills it during class
     * initialisation, so every entry exists before register() attaches it to the mod bus.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    /**
     * Short quest-item id to its deferred item, in insertion order: sterrenlens first, then the
     * thirteen plain items. Items that are only registered as finds do not appear here.
     */
    public static final Map<String, DeferredItem<Item>> QUEST_ITEMS = new LinkedHashMap<>();

    static {
        // Only the lens uses its own Item subclass and stacks to 1. Every other quest item is a
        // plain item stacking to 16.
        QUEST_ITEMS.put("sterrenlens",
                ITEMS.registerItem("vr_z6_npc_sterrenlens", Lens::new, () -> new Item.Properties().stacksTo(1)));
        for (String id : new String[]{"sterrenscherf", "sterrenkompas", "grauwe_brief", "cocon", "dadeltaart",
                "ingredient", "brief", "kwastje", "badeendje", "dadels", "zoutkreeftje", "tablet", "ring"}) {
            // The registry name gets the prefix "vr_z6_npc_", so "dadels" becomes
            // vr_z6_npc_dadels.
            QUEST_ITEMS.put(id, ITEMS.registerSimpleItem("vr_z6_npc_" + id, () -> new Item.Properties().stacksTo(16)));
        }
        // vondst-items worden alleen geregistreerd, niet als quest-item bijgehouden
        for (String id : new String[]{"cocon", "kwastje", "badeendje", "dadels", "honingpot", "meelzak", "brievenbus",
                "zoutkreeft", "tablet"}) {
            // These use the prefix "vr_z6_vondst_" and default properties, so ids that also appear
            // in the quest list, such as cocon or tablet, register as separate items without
            // clashing.
            ITEMS.registerSimpleItem("vr_z6_vondst_" + id);
        }
    }

    /**
     * Returns the registered item for a key of QUEST_ITEMS. A name that is not a key, for example
     * "honingpot", which exists only as a find item, gives a null holder and fails on .get().
     */
    public static Item item(String naam) { return QUEST_ITEMS.get(naam).get(); }

    /** De sterrenlens; gebruik geeft de speler door aan de lens-puzzel. */
    public static final class Lens extends Item {
        public Lens(Properties p) { super(p); }
        /**
         * Runs on client and server alike. Only a ServerPlayer is handed to the lens puzzle, and
         * the result is SUCCESS on both sides without using up the item.
         */
        @Override public InteractionResult use(Level l, Player p, InteractionHand h) {
            if (p instanceof ServerPlayer sp) Z6Puzzels.lens(sp);
            return InteractionResult.SUCCESS;
        }
    }

    /** Gebieden van zone 6. */
    public static final List<String> GEBIEDEN_Z6 = List.of("z6_rozenkloof", "z6_saffraanpoort", "z6_roze_duinen",
            "z6_palmenkloven", "z6_zoutvlakte", "z6_ruinedal", "z6_moederoase");
    /** Reisdoelen van de zandloper in zone 6. */
    static final List<String> HAVEN_REIZEN =
            List.of("hoogvads", "lampionkust", "schemerwortel", "kandijkom", "zwamzoet", "knuffelkamp");
    /** Ambachtsmeisters zone 6: npc → ambacht. */
    static final Map<String, Ambacht> LEERMEESTERS = Map.of(
            "z6_leermeester_smeden", Ambacht.SMEDEN,
            "z6_leermeester_naaien", Ambacht.SMEDEN,
            "z6_leermeester_koken", Ambacht.KOKEN,
            "z6_leermeester_brouwen", Ambacht.KOKEN);

    /**
     * Each name becomes its own "scene <name>" subcommand in commando(). Names without a case in
     * the switch there are played through Z6Verhaal.speel.
     */
    static final String[] SCENES = {"wolkwaltocht", "aankomst", "visioen", "zoutkolos", "kerker", "ontmasker",
            "ontsnapt", "luchtspiegeling", "bron", "toren", "ringeling", "f4", "brief", "klaar"};

    private Z6VerhaalRegistry() {
    }

    /**
     * The order matters. The item register is attached to the mod bus first, the zone-specific
     * setup runs next, and the game-bus listeners are added last.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        Z6Npcs.init();
        Z6Haken.registreer();
        Z6Puzzels.init();
        Z6Lijn.registreer();
        reizen();
        ambachten();
        // The book is given as a method reference, so its categories are built by boek() when the
        // book is asked for rather than now.
        Voltooiing.registreer(new Voltooiing.ZoneBoek("zone6", "vadsrijk.voltooiing.zone.zone6",
                "vr_kenner_van_het_zijdeland", 120_000L, Z6VerhaalRegistry::boek));
        // Each tick callback runs the hook logic and then the story logic, both against the same
        // server.
        TikWacht.post("Z6VerhaalRegistry:112", e -> {
            Z6Haken.tick(e.getServer());
            Z6Verhaal.tick(e.getServer());
        });
        // Roles and areas are added after the server has started, at LOW priority, so they run
        // after normal-priority listeners for the same event.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, (ServerStartedEvent e) -> {
            rollen();
            gebieden();
        });
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> commando(e));
    }

    // --- reizen: het zijdeland als reisdoel bij alle kapiteins ---
    static void reizen() {
        // The hourglass NPC gets a fixed list of destinations, replacing any earlier entry.
        QuestMotor.REIZEN.put("z6_zandloper", HAVEN_REIZEN);
        for (String kapitein : List.of("kapitein", "luchtschipper", "z2_kapitein", "z3_kapitein", "z5_havenmeester")) {
            // The current list is copied into a mutable one, or an empty list if the captain has
            // none. "zijdeland" is added only when it is missing, so repeated calls do not
            // duplicate it, and an immutable copy is stored back. A captain with no entry ends up
            // with just ["zijdeland"].
            var lijst = new ArrayList<>(QuestMotor.REIZEN.getOrDefault(kapitein, List.of()));
            if (!lijst.contains("zijdeland")) {
                lijst.add("zijdeland");
                QuestMotor.REIZEN.put(kapitein, List.copyOf(lijst));
            }
        }
    }

    // --- Ambachten + banken ---
    static void ambachten() {
        Bank.bankier("z6_bankier_kloof");
        Bank.bankier("z6_bankier_poort");
        // Every master in LEERMEESTERS gets a workshop option that is always shown (the predicate
        // returns true) and opens the workshop for the mapped craft. The iteration order of Map.of
        // is not fixed.
        LEERMEESTERS.forEach((npc, a) ->
                optie(npc, new QuestMotor.ExtraOptie("vadsrijk.ambacht.optie.werk", p -> true,
                        p -> AmbachtSchermen.werkplaats(p, a, npc))));
        // The beekeeping master gets a recipe-book option for VERZAMELEN instead of a workshop.
        optie("z6_leermeester_imkeren", new QuestMotor.ExtraOptie("vadsrijk.ambacht.optie.boek", p -> true,
                p -> AmbachtSchermen.boek(p, "recepten", Ambacht.VERZAMELEN)));
    }

    private static void optie(String npc, QuestMotor.ExtraOptie o) {
        // Creates the per-NPC option list on first use and appends to it. Calling this twice for
        // the same option adds it twice.
        QuestMotor.EXTRA.computeIfAbsent(npc, k -> new CopyOnWriteArrayList<>()).add(o);
    }

    // --- NPC-rollen: de tapijtwinkel van Franje ---
    static void rollen() {
        // When the carpet-shop role triggers, Franje speaks one line. If no living Franje is
        // found, the speaker is null and a name key is passed instead. If Franje is alive, the
        // name is left empty. The handler always returns true.
        NpcRollen.koppelAls("z6_tapijtwinkel", (p, b) -> {
            RijkGuh r = levend(p, "z6_franje");
            Praat.scene(p, "vr_z6_verhaal", List.of(new Praat.Regel(r,
                    r == null ? "vadsrijk.npc.naam.z6_franje" : "", "vadsrijk.z6verhaal.tapijtwinkel")));
            return true;
        });
    }

    static RijkGuh levend(ServerPlayer p, String id) {
        // Yields null when the player is not in a ServerLevel, as well as whenever Npcs.levend
        // finds nothing.
        return p.level() instanceof ServerLevel sl ? Npcs.levend(sl, id) : null;
    }

    // --- gebieden: zone-6-gebieden vooraan toevoegen als ze er nog niet zijn ---
    static void gebieden() {
        // An area is added only when no area with that id is known yet, so a second server start
        // in the same process does not insert duplicates. New areas go to the front of the list
        // with their level range, town flag and Y layer.
        for (var g : Z6VerhaalPlekken.GEBIEDEN) {
            if (Gebieden.van(g.id()) == null) {
                Gebieden.voegVooraan(new Gebieden.Gebied(g.id(), g.minX(), g.minZ(), g.maxX(), g.maxZ(),
                        g.minLv(), g.maxLv(), g.stad(), Gebieden.Laag.y(g.minY(), g.maxY())));
            }
        }
    }

    /** Het zoneboek: hoofd- en zijquests, geheimen, knuffels, bazen, uitkijkpunten, kampvuren,
     *  dieren en gebieden. */
    static List<Voltooiing.Categorie> boek() {
        // Key prefix shared by all category titles.
        final String T = "vadsrijk.voltooiing.";
        List<Voltooiing.Categorie> l = new ArrayList<>();
        l.add(new Voltooiing.Categorie("hoofd", T + "cat.hoofd", "minecraft:writable_book",
                ZoneBoeken.quests(6, Quest.Soort.HOOFD)));
        l.add(new Voltooiing.Categorie("zij", T + "cat.zij", "minecraft:paper",
                ZoneBoeken.quests(6, Quest.Soort.ZIJ)));
        // The secrets category joins three sources into one list: treasures, a single letter and
        // beacons.
        List<Voltooiing.Ding> geheim = new ArrayList<>(ZoneBoeken.geheimen("z6_schatten",
                Z6VerhaalPlekken.SCHAT, "vadsrijk.z6verhaal.schat.naam.", GEBIEDEN_Z6));
        // The letter source has just one entry, "ringvinger", placed at the POI z6_mikakamp.
        geheim.addAll(ZoneBoeken.geheimen("z6_brieven",
                Map.of("ringvinger", Z6VerhaalPlekken.poi("z6_mikakamp")),
                "vadsrijk.z6verhaal.brief.naam.", GEBIEDEN_Z6));
        geheim.addAll(ZoneBoeken.geheimen("z6_bakens", Z6VerhaalPlekken.BAKEN,
                "vadsrijk.z6verhaal.bakens.", GEBIEDEN_Z6));
        l.add(new Voltooiing.Categorie("geheim", T + "cat.geheim", "minecraft:chest", geheim));
        l.add(new Voltooiing.Categorie("knuffel", T + "cat.knuffel", "minecraft:pink_wool",
                ZoneBoeken.geheimen("z6_knuffels", Z6VerhaalPlekken.KNUFFEL,
                        "vadsrijk.z6verhaal.knuffel.", GEBIEDEN_Z6)));
        // Four bosses, each tied to one zone-6 area. Only ringeling passes true, and zoutkolos and
        // ringeling pass null where the other two name a quest id.
        l.add(new Voltooiing.Categorie("baas", T + "cat.baas", "guhs:vr_kussenzwaard", List.of(
                ZoneBoeken.baas("wormelien", "vadsrijk.z6verhaal.baas.wormelien", "z6_roze_duinen",
                        false, "z6_s13_wormelien", "guhs:vr_z6_baas_wormelien"),
                ZoneBoeken.baas("zoutkolos", "vadsrijk.z6verhaal.baas.zoutkolos", "z6_zoutvlakte",
                        false, null, "guhs:vr_z6_baas_zoutkolos"),
                ZoneBoeken.baas("sterrenguh", "vadsrijk.z6verhaal.baas.sterrenguh", "z6_ruinedal",
                        false, "z6_hq08_sterrenwacht", "guhs:vr_z6_baas_sterrenguh"),
                ZoneBoeken.baas("ringeling", "vadsrijk.z6verhaal.baas.ringeling",
                        "z6_moederoase", true, null, "guhs:vr_z6_baas_ringeling"))));
        List<WereldPlekken.Uitkijk> uit = new ArrayList<>();
        // Each lookout id is paired with its POI position before ZoneBoeken builds the entries.
        for (String id : Z6VerhaalPlekken.UITKIJK_IDS) uit.add(new WereldPlekken.Uitkijk(id, Z6VerhaalPlekken.poi(id)));
        l.add(new Voltooiing.Categorie("uitkijk", T + "cat.uitkijk", "minecraft:spyglass",
                ZoneBoeken.uitkijken(uit, GEBIEDEN_Z6)));
        l.add(new Voltooiing.Categorie("kampvuur", T + "cat.kampvuur", "minecraft:campfire",
                ZoneBoeken.kampvuren(Z6VerhaalPlekken.KAMPVUREN, GEBIEDEN_Z6)));
        // Unlike the other categories, the animal entries are added by passing the list itself,
        // for the two mount kinds of zone 6.
        ZoneBoeken.dieren(l, 6, RijdierSoort.TAPIJT, RijdierSoort.BULTGUH);
        l.add(new Voltooiing.Categorie("gebieden", T + "cat.gebieden", "minecraft:map", ZoneBoeken.gebieden(GEBIEDEN_Z6)));
        // The returned order (main, side, secrets, plush, bosses, lookouts, campfires, animals,
        // areas) is the order in which the categories were added.
        return l;
    }

    // --- commando's /guhs vadsrijk z6verhaal ... ---
    static void commando(RegisterCommandsEvent event) {
        // The whole subtree requires gamemaster permission. Every subcommand works on the calling
        // player and throws when the source is not a player.
        var z = Commands.literal("z6verhaal").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        z.then(Commands.literal("klaarzetten").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            klaarzetten(p);
            c.getSource().sendSuccess(() -> Component.literal("Zone 1-5 klaar + level 60 + lijn E open. "
                    + "z6_hq01 loopt: /guhs vadsrijk z6verhaal vlieg (aankomstfilm in Rozenkloof) "
                    + "of /guhs vadsrijk z6verhaal scene wolkwaltocht."), false);
            return 1;
        }));
        z.then(Commands.literal("vlieg").executes(c -> {
            Z6Verhaal.vlieg(c.getSource().getPlayerOrException());
            return 1;
        }));
        // Registers a "scene" literal once per name. Brigadier merges children with the same
        // literal, so all names end up under one shared "scene" node.
        for (String s : SCENES) {
            z.then(Commands.literal("scene").then(Commands.literal(s).executes(c -> {
                ServerPlayer p = c.getSource().getPlayerOrException();
                switch (s) {
                    case "wolkwaltocht" -> Z6Verhaal.wolkwaltocht(p);
                    case "aankomst" -> Z6Verhaal.aankomst(p);
                    // The vision gets the player's puzzle count but at least 1: a count of 0
                    // becomes 1, and a count of 3 stays 3.
                    case "visioen" -> Z6Verhaal.visioen(p, Math.max(1, Z6Puzzels.aantal(p)), p.blockPosition());
                    case "brief" -> {
                        // Drops the record of the grey letter from the player's given-items map
                        // before the letter scene plays.
                        Questlog.map(p, "z6_gegeven").remove("grauwe_brief");
                        Z6Verhaal.brief(p);
                    }
                    case "ringeling" -> Z6Verhaal.ringelingScene(p);
                    case "f4" -> Z6Verhaal.f4(p);
                    // Clears the zone6_klaar flag first, so zone6Klaar starts from an unset state.
                    case "klaar" -> { Questlog.zetVlag(p, "zone6_klaar", false); Z6Verhaal.zone6Klaar(p); }
                    default -> Z6Verhaal.speel(p, s, null);
                }
                return 1;
            })));
        }
        // The step range 1..HOOFD.size() is read once, when commands are registered.
        z.then(Commands.literal("quest").then(Commands.argument("stap", IntegerArgumentType.integer(1, Z6Haken.HOOFD.size()))
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    int n = IntegerArgumentType.getInteger(c, "stap");
                    naarStap(p, n);
                    // The step number is 1-based, so step n names HOOFD entry n-1.
                    c.getSource().sendSuccess(() -> Component.literal("Zone 6: hoofdquest " + n + " ("
                            + Z6Haken.HOOFD.get(n - 1) + ") loopt nu."), false);
                    return 1;
                })));
        z.then(Commands.literal("stap").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            String wat = stapKlaar(p);
            c.getSource().sendSuccess(() -> Component.literal(wat), false);
            return 1;
        }));
        z.then(Commands.literal("baken").then(Commands.argument("id", StringArgumentType.word())
                .suggests((c, b) -> { Z6VerhaalPlekken.BAKEN.keySet().forEach(b::suggest); return b.buildFuture(); })
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    String id = StringArgumentType.getString(c, "id");
                    // An unknown beacon id returns 0 and sends no message.
                    if (!Z6VerhaalPlekken.BAKEN.containsKey(id)) return 0;
                    Z6Puzzels.steekAan(p, id);
                    return 1;
                })));
        z.then(Commands.literal("puzzel").then(Commands.argument("id", StringArgumentType.word())
                .suggests((c, b) -> { Z6Puzzels.laad();
                    Z6Puzzels.PUZZELS.keySet().forEach(b::suggest); return b.buildFuture(); })
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    String id = StringArgumentType.getString(c, "id");
                    String baken = "";
                    // Reverse lookup from puzzle id to beacon id. If several beacons map to the
                    // same puzzle the last match wins, and with no match the beacon stays "".
                    for (var e : Z6Puzzels.BAKEN_PUZZEL.entrySet()) if (e.getValue().equals(id)) baken = e.getKey();
                    Z6Puzzels.open(p, id, baken, null);
                    return 1;
                })));
        z.then(Commands.literal("ringeling").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // reset, zodat Ringeling opnieuw opgevrolijkt kan worden
            Spelers.data(p).gezien.remove("npc:z6_ringeling");
            // Together with the seen-entry above, this removes the given ring, so the call below
            // runs as if Ringeling had not yet been cheered up.
            Questlog.map(p, "z6_gegeven").remove("ring");
            Z6VerhaalApi.ringelingOpgevrolijkt(p);
            return 1;
        }));
        z.then(Commands.literal("tp").then(Commands.argument("wie", StringArgumentType.word())
                .suggests((c, b) -> {
                    // Suggestions drop the "z6_" prefix from NPC keys that have it. POI keys
                    // always lose their first three characters.
                    Z6VerhaalPlekken.NPC.keySet().forEach(k -> b.suggest(k.startsWith("z6_") ? k.substring(3) : k));
                    Z6VerhaalPlekken.POI.keySet().forEach(k -> b.suggest(k.substring(3)));
                    return b.buildFuture();
                })
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    String wie = StringArgumentType.getString(c, "wie");
                    // Lookup order: the exact NPC key, then the NPC key with "z6_" added, then the
                    // POI with "z6_" added. Typing "franje" finds z6_franje when it is an NPC key.
                    BlockPos b = Z6VerhaalPlekken.NPC.containsKey(wie) ? Z6VerhaalPlekken.NPC.get(wie)
                            : Z6VerhaalPlekken.NPC.containsKey("z6_" + wie)
                            ? Z6VerhaalPlekken.NPC.get("z6_" + wie) : Z6VerhaalPlekken.POI.get("z6_" + wie);
                    // Fails with one message if no position was found, the player is not in a
                    // ServerLevel, or that level is not the Vadsrijk.
                    if (b == null || !(p.level() instanceof ServerLevel sl) || !Vadsrijk.in(sl)) {
                        c.getSource().sendFailure(Component.literal("Onbekend (of je bent niet in het Vadsrijk): " + wie));
                        return 0;
                    }
                    // Lands next to the spot: block (100, 64, -20) gives x 101.5 and z -19.5, with
                    // floor height from Npcs.vloer. Velocity is zero, yaw is kept and pitch is
                    // reset to 0.
                    p.teleport(new TeleportTransition(sl, new Vec3(b.getX() + 1.5,
                            Npcs.vloer(sl, b), b.getZ() + 0.5), Vec3.ZERO,
                            p.getYRot(), 0f, TeleportTransition.DO_NOTHING));
                    return 1;
                })));
        z.then(Commands.literal("vergeet").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            vergeet(p);
            c.getSource().sendSuccess(() -> Component.literal("Zone 6 vergeten (quests, bakens, geheimen, "
                    + "scenes, lijn E, Ringeling)."), false);
            return 1;
        }));
        event.getDispatcher().register(VadsrijkCommando.wortel(z));
    }

    /** Zet zone 1-5 klaar, level 60 en lijn E open, en start zone 6 (test). */
    static void klaarzetten(ServerPlayer p) {
        // Completes every main quest outside zone 6 that is not finished yet. A quest that was
        // never taken (status 0) is accepted first, then completed.
        for (Quest q : Quests.alle().values()) {
            if (q.soort() == Quest.Soort.HOOFD && !q.id().startsWith("z6_") && !Questlog.klaar(p, q.id())) {
                if (Questlog.status(p, q.id()) == 0) Questlog.neemAan(p, q);
                Questlog.voltooi(p, q);
            }
        }
        for (String vlag : List.of("zone1_klaar", "zone2_klaar", "zone3_klaar", "zone4_klaar", "zone5_klaar"))
            Questlog.zetVlag(p, vlag, true);
        // Only raises the level to 60 and never lowers a higher one.
        if (Spelers.level(p) < 60) Spelers.zetLevel(p, 60);
        Questlog.zetVlag(p, "z6_lijn_e_open", true);
        // Marks the cloud-walk NPC as seen before the first zone-6 quest is started and reported.
        Spelers.data(p).gezien.add("npc:z6_wolkwaltocht");
        Z6Haken.start(p);
        NpcApi.meld(p, "z6", "wolkwaltocht");
    }

    static void naarStap(ServerPlayer p, int n) {
        // Always runs the full setup first, so calling it again on the same player only finishes
        // what is still open.
        klaarzetten(p);
        // Completes main steps 1..n-1. For n = 3 that is HOOFD entries 0 and 1, and entry 2 is
        // then accepted below. Ids unknown to Quests are skipped.
        for (int i = 0; i < n - 1; i++) {
            Quest q = Quests.van(Z6Haken.HOOFD.get(i));
            if (q != null && !Questlog.klaar(p, q.id())) {
                if (Questlog.status(p, q.id()) == 0) Questlog.neemAan(p, q);
                Questlog.voltooi(p, q);
            }
        }
        // Steps past the first mark the arrival as seen, and step 4 or later also lights the
        // "ruine" beacon.
        if (n >= 2) Spelers.data(p).gezien.add("npc:z6_aankomst");
        if (n >= 4) Z6Puzzels.zetBrandend(p, "ruine");
        Quest q = Quests.van(Z6Haken.HOOFD.get(n - 1));
        if (q != null && Questlog.status(p, q.id()) == 0) Questlog.neemAan(p, q);
    }

    /** /stap: het volgende klaar-slaan stuk op de actieve Z6-quest. */
    static String stapKlaar(ServerPlayer p) {
        // Handles only the first active quest whose id starts with "z6_", and at most one goal per
        // call.
        for (Quest q : Questlog.actieve(p)) {
            if (!q.id().startsWith("z6_")) continue;
            for (int i = 0; i < q.doelen().size(); i++) {
                if (Questlog.doelKlaar(p, q, i)) continue;
                Quest.Doel d = q.doelen().get(i);
                // A beacon goal is lit first. The substring drops the 9 characters of "z6_baken:",
                // so "z6_baken:ruine" lights "ruine".
                if (d.doel().startsWith("z6_baken:")) Z6Puzzels.zetBrandend(p, d.doel().substring(9));
                // Counts exactly the remaining amount. With a target of 5 and progress 2, it
                // counts 3, and only for this goal object (matched by identity).
                int nodig = d.n() - Questlog.waarde(p, q, i);
                Questlog.tel(p, d.type(), x -> x == d, nodig);
                return "Klaar: " + q.id() + " stap " + i + " (" + d.type() + " " + d.doel()
                        + "). Lever in bij " + q.inleveren() + ".";
            }
            // Reached when every goal of this quest is already done, so the quest only needs
            // turning in.
            return q.id() + ": alles klaar, lever in bij " + q.inleveren() + ".";
        }
        return "Geen actieve zone-6 quest.";
    }

    static void vergeet(ServerPlayer p) {
        // Wipes every quest whose id starts with "z6_", then clears the fixed list of zone-6
        // flags.
        for (Quest q : Quests.alle().values()) if (q.id().startsWith("z6_")) Questlog.vergeet(p, q.id());
        for (String vlag : List.of("zone6_klaar", "z6_lijn_e_open", "z6_ringeling_vriend",
                "z6_bultguh_verdiend", "z6_tapijt_verdiend", "z6_uiterlijk_z6_kwastjes",
                "z6_uiterlijk_z6_eerste_karavaan")) Questlog.zetVlag(p, vlag, false);
        // The story, hook and puzzle parts each clear their own per-player state.
        Z6Verhaal.vergeet(p);
        Z6Haken.vergeet(p);
        Z6Puzzels.vergeet(p);
        // A grey chat hint follows the reset.
        p.sendSystemMessage(Component.literal(
                "(de zwemtocht speelt weer zodra zone 5 klaar is en je vrij bent)").withStyle(ChatFormatting.GRAY));
    }
}
