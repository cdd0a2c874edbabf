/*
 * Wires the zone-7 story into the mod. It registers quest items, adds Vadswatt to existing
 * captains' travel lists and adds menu options to zone-7 NPCs. It declares the completion book,
 * hooks a tick and registers an operator-only z7verhaal command tree. register is the entry point
 * and calls the other setup steps in a fixed order, with NPC options appended to the static
 * QuestMotor.EXTRA map. The jump, chain and step commands complete quests through voltooi, which
 * first completes a quest's zone-7 prerequisites and then runs its accept and finish actions.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.verhaal;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadsrijk.ambacht.Ambacht;
import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtSchermen;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.Reiskaart;
import nl.qualero.guhs.feature.vadsrijk.opslag.Bank;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.world.TikWacht;

/**
 * Registratie van het zone-7-verhaal: quest-items, reizen naar Vadswatt,
 * leermeesters en bankier, het voltooiingsboek en de spring-commando's.
 */
public final class Z7VerhaalRegistry {
    /**
     * Items land in the guhs namespace; register hands this register to the mod bus before
     * anything else.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /**
     * Keyed by the short id, not the registry name; LinkedHashMap keeps the order of the first
     * loop, and only the vr_z7_npc_ items are stored here.
     */
    public static final Map<String, DeferredItem<Item>> QUEST_ITEMS = new LinkedHashMap<>();

    static {
        // Each short id becomes registry name vr_z7_npc_<id>, for example brief becomes
        // vr_z7_npc_brief, with stacks capped at 16.
        for (String id : new String[]{"tandwielveer", "spoeldraad", "schroot", "brief", "wrakdeel", "hoed",
                "poster", "noot", "koekjes", "grauwe_brief", "eerste_guhrad"}) {
            QUEST_ITEMS.put(id, ITEMS.registerSimpleItem("vr_z7_npc_" + id, () -> new Item.Properties().stacksTo(16)));
        }
        // These use default properties and are not kept in QUEST_ITEMS, so item cannot reach them;
        // ids shared with the first list, such as hoed, do not clash because the prefix differs.
        for (String id : new String[]{"hoed", "poster", "aanplakbord", "brief", "grauwe_brief", "bladmuziek",
                "schroot", "propeller", "stuurklep", "fluitje", "theepot", "mengketel", "gereedschap", "vliegpak"}) {
            ITEMS.registerSimpleItem("vr_z7_vd_" + id);
        }
    }

    /** De vier leermeesters met hun werkplaats. */
    static final Map<String, Ambacht> LEERMEESTERS = Map.of(
            "z7_leermeester_smeden", Ambacht.SMEDEN,
            "z7_leermeester_naaien", Ambacht.SMEDEN,
            "z7_leermeester_koken", Ambacht.KOKEN,
            "z7_leermeester_brouwen", Ambacht.KOKEN);

    /**
     * Only captains that already have a non-empty travel list get Vadswatt added; see reizen.
     */
    static final List<String> KAPITEINS = List.of("kapitein", "luchtschipper", "z2_kapitein", "z3_kapitein",
            "z5_havenmeester", "z6_zandloper");

    private Z7VerhaalRegistry() {
    }

    /**
     * An id not in the first static loop gives null from the map, and calling get on that null
     * throws NullPointerException.
     */
    public static Item item(String id) {
        return QUEST_ITEMS.get(id).get();
    }

    /**
     * Called with the mod bus. Items are registered first, then NPC, hook and find setup run
     * before the travel and service options are attached. The completion book takes boek as a
     * supplier, each tick passed by TikWacht runs Z7Haken before Z7Verhaal, and the command
     * listener goes on the NeoForge game bus, not the mod bus.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        Z7Npcs.init();
        Z7Haken.registreer();
        Z7Vondsten.registreer();
        reizen();
        diensten();
        Voltooiing.registreer(new Voltooiing.ZoneBoek(
                "zone7", "vadsrijk.voltooiing.zone.zone7", "vr_kenner_van_vadswatt", 140000L,
                Z7VerhaalRegistry::boek));
        TikWacht.post("Z7VerhaalRegistry:tick", e -> {
            Z7Haken.tick(e.getServer());
            Z7Verhaal.tick(e.getServer());
        });
        NeoForge.EVENT_BUS.addListener(Z7VerhaalRegistry::commando);
    }

    /**
     * Copies each captain's route list, appends vadswatt and stores an immutable copy. Example: a
     * captain with [a, b] ends with [a, b, vadswatt]. One with no entry or an empty list is left
     * alone, and a second run adds nothing because of the contains check.
     */
    static void reizen() {
        for (String id : KAPITEINS) {
            List<String> nw = new ArrayList<>(QuestMotor.REIZEN.getOrDefault(id, List.of()));
            if (!nw.isEmpty() && !nw.contains("vadswatt")) {
                nw.add("vadswatt");
                QuestMotor.REIZEN.put(id, List.copyOf(nw));
            }
        }
        // Both zeppelin NPCs offer the travel map plus one flight whose boolean picks the
        // direction: true from z7_propeller, false from z7_mastwachter. Every condition here
        // returns true, so the options always show.
        optie("z7_propeller", new QuestMotor.ExtraOptie(
                "vadsrijk.npc.optie.reiskaart", p -> true, Reiskaart::open));
        optie("z7_propeller", new QuestMotor.ExtraOptie(
                "vadsrijk.npc.optie.vlieg.z7_hoeves", p -> true, p -> Z7Verhaal.zeppelin(p, true)));
        optie("z7_mastwachter", new QuestMotor.ExtraOptie(
                "vadsrijk.npc.optie.vlieg.z7_stad", p -> true, p -> Z7Verhaal.zeppelin(p, false)));
        optie("z7_mastwachter", new QuestMotor.ExtraOptie(
                "vadsrijk.npc.optie.reiskaart", p -> true, Reiskaart::open));
    }

    /**
     * Makes z7_bankier a banker and gives each teacher a workshop option bound to its own craft
     * and NPC id. Map.of iterates in no fixed order, which does not matter here because every
     * entry writes to a different NPC's list.
     */
    static void diensten() {
        Bank.bankier("z7_bankier");
        LEERMEESTERS.forEach((npc, ambacht) -> optie(npc, new QuestMotor.ExtraOptie(
                "vadsrijk.ambacht.optie.werk", p -> true,
                p -> AmbachtSchermen.werkplaats(p, ambacht, npc))));
        // The beekeeping teacher gets the recipe book for VERZAMELEN instead of a workshop.
        optie("z7_leermeester_imkeren", new QuestMotor.ExtraOptie(
                "vadsrijk.ambacht.optie.boek", p -> true,
                p -> AmbachtSchermen.boek(p, "recepten", Ambacht.VERZAMELEN)));
    }

    /**
     * Creates a CopyOnWriteArrayList on first use for an NPC. Calling this twice with the same
     * option adds it twice, since nothing deduplicates.
     */
    private static void optie(String npc, QuestMotor.ExtraOptie o) {
        QuestMotor.EXTRA.computeIfAbsent(npc, k -> new CopyOnWriteArrayList<>()).add(o);
    }

    /**
     * Builds the categories in display order: main quests, side quests, secrets, plush toys,
     * bosses, lookouts, campfires, whatever ZoneBoeken.dieren adds, and areas last. Each call
     * builds a fresh list, and every area-based entry is given the same GEBIEDEN list.
     */
    static List<Voltooiing.Categorie> boek() {
        String T = "vadsrijk.voltooiing.";
        List<String> geb = Z7VerhaalPlekken.GEBIEDEN;
        List<Voltooiing.Categorie> l = new ArrayList<>();
        l.add(new Voltooiing.Categorie("hoofd", T + "cat.hoofd", "minecraft:writable_book",
                ZoneBoeken.quests(7, Quest.Soort.HOOFD)));
        l.add(new Voltooiing.Categorie("zij", T + "cat.zij", "minecraft:paper",
                ZoneBoeken.quests(7, Quest.Soort.ZIJ)));
        // Secrets combine treasures, letters and one hand-made entry for the first guhrad. That
        // entry counts as KLAAR once quest z7_s07_eerste_guhrad is finished, otherwise as NIETS.
        List<Voltooiing.Ding> geheim = new ArrayList<>(ZoneBoeken.geheimen(
                "z7_schatten", Z7VerhaalPlekken.SCHAT, "vadsrijk.z7verhaal.schat.naam.", geb));
        geheim.addAll(ZoneBoeken.geheimen("z7_brieven", Z7VerhaalPlekken.BRIEF, "vadsrijk.z7verhaal.brief.naam.", geb));
        geheim.add(new Voltooiing.Ding("z7_eerste_guhrad", "vadsrijk.z7verhaal.geheim.eerste_guhrad",
                "", T + "hint.ergens", "vadsrijk.kern.gebied.z7_kopermijn", true,
                p -> Questlog.klaar(p, "z7_s07_eerste_guhrad") ? Voltooiing.Staat.KLAAR : Voltooiing.Staat.NIETS,
                Z7VerhaalPlekken.poi("z7_eerste_guhrad")));
        l.add(new Voltooiing.Categorie("geheim", T + "cat.geheim", "minecraft:chest", geheim));
        l.add(new Voltooiing.Categorie("knuffel", T + "cat.knuffel", "minecraft:pink_wool",
                ZoneBoeken.geheimen("z7_knuffels", Z7VerhaalPlekken.KNUFFEL, "vadsrijk.z7verhaal.knuffel.", geb)));
        l.add(new Voltooiing.Categorie("baas", T + "cat.baas", "guhs:vr_kussenzwaard", List.of(
                ZoneBoeken.baas("stoomwals", "vadsrijk.z7verhaal.baas.stoomwals", "z7_hoeves", false,
                        "z7_s08_stoomwals", "guhs:vr_z7_baas_stoomwals"),
                ZoneBoeken.baas("vonkenkoningin", "vadsrijk.z7verhaal.baas.vonkenkoningin", "z7_proefveld", false,
                        "z7_s09_vonkenkoningin", "guhs:vr_z7_baas_vonkenkoningin"),
                ZoneBoeken.baas("boorkop", "vadsrijk.z7verhaal.baas.boorkop", "z7_kopermijn", false,
                        "z7_s06_kopermijn", "guhs:vr_z7_baas_boorkop"),
                ZoneBoeken.baas("grote_demper", "vadsrijk.z7verhaal.baas.grote_demper", "z7_vadswatt", false,
                        "z7_hq04_hart", "guhs:vr_z7_baas_grote_demper"),
                ZoneBoeken.baas("wijsneus", "vadsrijk.z7verhaal.baas.wijsneus", "z7_vadswatt", true, null,
                        "guhs:vr_z7_baas_wijsneus"))));
        // One lookout per id in UITKIJK_IDS, each placed at the POI with the same id.
        List<WereldPlekken.Uitkijk> uit = new ArrayList<>();
        for (String id : Z7VerhaalPlekken.UITKIJK_IDS) {
            uit.add(new WereldPlekken.Uitkijk(id, Z7VerhaalPlekken.poi(id)));
        }
        l.add(new Voltooiing.Categorie("uitkijk", T + "cat.uitkijk", "minecraft:spyglass",
                ZoneBoeken.uitkijken(uit, geb)));
        l.add(new Voltooiing.Categorie("kampvuur", T + "cat.kampvuur", "minecraft:campfire",
                ZoneBoeken.kampvuren(Z7VerhaalPlekken.KAMPVUREN, geb)));
        // Receives the list itself rather than returning a category, along with zone number 7 and
        // four mount kinds.
        ZoneBoeken.dieren(l, 7, RijdierSoort.VADSFIETS, RijdierSoort.STOOMSTAPPER,
                RijdierSoort.STOOMPONY, RijdierSoort.TANDWIELSPIN);
        l.add(new Voltooiing.Categorie("gebieden", T + "cat.gebieden", "minecraft:map",
                ZoneBoeken.gebieden(geb)));
        return l;
    }

    /**
     * Builds the z7verhaal tree behind gamemaster permission and hangs it under
     * VadsrijkCommando.wortel. Every subcommand needs a player source, so getPlayerOrException
     * fails it when run from the console.
     */
    static void commando(RegisterCommandsEvent event) {
        var z = Commands.literal("z7verhaal").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        z.then(Commands.literal("klaarzetten").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            klaarzetten(p);
            c.getSource().sendSuccess(() -> Component.literal("Zone 1-6 klaar + level 62. "
                    + "Stap 1 'De Ophaalbrug' krijg je bij Brugwachter Klinkhamer: "
                    + "/guhs vadsrijk z7verhaal tp klinkhamer"), false);
            return 1;
        }));
        // Each scene adds its own scene branch, and Brigadier merges children with the same
        // literal name, so all of them end up under one scene node.
        for (String s : SCENES) {
            z.then(Commands.literal("scene").then(Commands.literal(s).executes(c -> {
                ServerPlayer p = c.getSource().getPlayerOrException();
                switch (s) {
                    // The letter scene removes brief_piepklep from the z7_gegeven map before
                    // handing out the letter. The finish scene clears zone7_klaar before calling
                    // zone7Klaar. Any other name is played through speel.
                    case "brief" -> {
                        Questlog.map(p, "z7_gegeven").remove("brief_piepklep");
                        Z7Verhaal.brief(p, "piepklep");
                    }
                    case "zeppelin" -> Z7Verhaal.zeppelin(p, true);
                    case "klaar" -> {
                        Questlog.zetVlag(p, "zone7_klaar", false);
                        Z7Verhaal.zone7Klaar(p);
                    }
                    default -> Z7Verhaal.speel(p, s, null);
                }
                return 1;
            })));
        }
        z.then(Commands.literal("quest")
                .then(Commands.argument("stap", IntegerArgumentType.integer(1, Z7Haken.HOOFD.size())).executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    int n = IntegerArgumentType.getInteger(c, "stap");
                    naarStap(p, n);
                    c.getSource().sendSuccess(() -> Component.literal(
                            "Zone 7: hoofdquest " + n + " (" + Z7Haken.HOOFD.get(n - 1) + ") loopt nu."), false);
                    return 1;
                })));
        z.then(Commands.literal("stap").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            String wat = stapKlaar(p);
            c.getSource().sendSuccess(() -> Component.literal(wat), false);
            return 1;
        }));
        z.then(Commands.literal("ketens").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            ketens(p);
            c.getSource().sendSuccess(() -> Component.literal("Alle vijf wijkketens klaar "
                    + "(met hun beloningen)."), false);
            return 1;
        }));
        z.then(Commands.literal("tp").then(Commands.argument("wie", StringArgumentType.word())
                .suggests((c, b) -> {
                    Z7VerhaalPlekken.NPC.keySet().forEach(k -> b.suggest(
                            k.startsWith("z7_") ? k.substring(3) : k));
                    Z7VerhaalPlekken.POI.keySet().forEach(k -> b.suggest("poi_" + k.substring(3)));
                    return b.buildFuture();
                })
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    String wie = StringArgumentType.getString(c, "wie");
                    // A poi_ name maps back to POI z7_<rest>. Anything else is tried as an exact
                    // NPC key, then with z7_ prepended: klinkhamer finds z7_klinkhamer when no
                    // plain klinkhamer key exists.
                    BlockPos b = wie.startsWith("poi_")
                            ? Z7VerhaalPlekken.POI.get("z7_" + wie.substring(4))
                            : (Z7VerhaalPlekken.NPC.containsKey(wie) ? Z7VerhaalPlekken.NPC.get(wie)
                            : Z7VerhaalPlekken.NPC.get("z7_" + wie));
                    // Returns 0 for an unknown name or when the player is not in a Vadsrijk
                    // ServerLevel.
                    if (b == null || !(p.level() instanceof ServerLevel sl) || !Vadsrijk.in(sl)) {
                        c.getSource().sendFailure(Component.literal(
                                "Onbekend (of je bent niet in het Vadsrijk): " + wie));
                        return 0;
                    }
                    // Lands at x + 1.5 and z + 0.5 at the height from Npcs.vloer, keeping the
                    // player's yaw, with pitch 0 and zero velocity.
                    p.teleport(new TeleportTransition(sl, new Vec3(b.getX() + 1.5, Npcs.vloer(sl, b),
                            b.getZ() + 0.5), Vec3.ZERO, p.getYRot(), 0f, TeleportTransition.DO_NOTHING));
                    return 1;
                })));
        z.then(Commands.literal("vergeet").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            vergeet(p);
            c.getSource().sendSuccess(() -> Component.literal(
                    "Zone 7 vergeten (quests, geheimen, scenes, vlaggen)."), false);
            return 1;
        }));
        event.getDispatcher().register(VadsrijkCommando.wortel(z));
    }

    // --- Spring-commando's ---------------------------------------------------

    static final String[] SCENES = {"brug", "bevel", "tram", "kerker", "leiding", "ontwaken", "verzegeld",
            "omroep", "wijsneus", "zeppelin", "brief", "klaar"};

    /** Zet alles klaar alsof je zone 1-6 al klaar had. */
    static void klaarzetten(ServerPlayer p) {
        // Completes each unfinished main quest outside zone 7, accepting it first when its status
        // is 0; unlike voltooi, no accept or finish actions run.
        for (Quest q : Quests.alle().values()) {
            if (q.soort() != Quest.Soort.HOOFD || q.id().startsWith("z7_") || Questlog.klaar(p, q.id())) continue;
            if (Questlog.status(p, q.id()) == 0) Questlog.neemAan(p, q);
            Questlog.voltooi(p, q);
        }
        for (String vlag : List.of("zone1_klaar", "zone2_klaar", "zone3_klaar", "zone4_klaar", "zone5_klaar",
                "zone6_klaar", "z6_lijn_e_open")) {
            Questlog.zetVlag(p, vlag, true);
        }
        // Only raises the level; a level above 62 is kept.
        if (Spelers.level(p) < 62) Spelers.zetLevel(p, 62);
    }

    /** Springt naar hoofdstap n: alles ervoor voltooid, stap n actief (acties gedraaid). */
    static void naarStap(ServerPlayer p, int n) {
        klaarzetten(p);
        // Example: n = 3 completes HOOFD.get(0) and HOOFD.get(1) through voltooi, then targets
        // HOOFD.get(2).
        for (int i = 0; i < n - 1; i++) voltooi(p, Quests.van(Z7Haken.HOOFD.get(i)));
        Quest q = Quests.van(Z7Haken.HOOFD.get(n - 1));
        // A null target skips both the prerequisite pass and the accept below.
        for (String na : q == null ? List.<String>of() : q.na()) {
            if (na.startsWith("z7_")) voltooi(p, Quests.van(na));
        }
        // Only a quest with status 0 is accepted and gets its accept action, so one already
        // underway is left as it is.
        if (q != null && Questlog.status(p, q.id()) == 0) {
            Questlog.neemAan(p, q);
            QuestMotor.doeActie(p, q.actieAanname(), null);
        }
    }

    /** Voltooit een quest netjes (voorgangers eerst, acties draaien). */
    static void voltooi(ServerPlayer p, Quest q) {
        // Null and already finished quests return at once, which also ends the recursion below.
        if (q == null || Questlog.klaar(p, q.id())) return;
        // Unfinished z7_ prerequisites are completed depth first; prerequisites without that
        // prefix are skipped.
        for (String na : q.na()) {
            if (na.startsWith("z7_") && !Questlog.klaar(p, na)) voltooi(p, Quests.van(na));
        }
        // Accepts and runs the accept action only at status 0, then completes the quest and runs
        // its finish action, in that order.
        if (Questlog.status(p, q.id()) == 0) {
            Questlog.neemAan(p, q);
            QuestMotor.doeActie(p, q.actieAanname(), null);
        }
        Questlog.voltooi(p, q);
        QuestMotor.doeActie(p, q.actieKlaar(), null);
    }

    /** Alle wijkketens. */
    static void ketens(ServerPlayer p) {
        // Goes through each chain in list order; voltooi skips quests already done.
        for (List<String> keten : Z7Haken.KETENS.values()) {
            for (String id : keten) voltooi(p, Quests.van(id));
        }
    }

    /** Voltooit de eerste open doelstap van je eerste actieve zone-7-quest. */
    static String stapKlaar(ServerPlayer p) {
        // Only the first active quest with a z7_ id is handled; the method returns from inside it
        // whether or not a goal was open.
        for (Quest q : Questlog.actieve(p)) {
            if (!q.id().startsWith("z7_")) continue;
            for (int i = 0; i < q.doelen().size(); i++) {
                if (Questlog.doelKlaar(p, q, i)) continue;
                Quest.Doel d = q.doelen().get(i);
                // nodig is what the goal still lacks. Collect goals hand over max(1, nodig) items:
                // n = 5 with value 2 gives 3, and a value at or above n still gives 1. Other goal
                // types are counted up by nodig, matching only this exact Doel instance.
                int nodig = d.n() - Questlog.waarde(p, q, i);
                if (d.type() == Quest.Doel.Type.VERZAMEL) {
                    Questlog.geef(p, new ItemStack(Questlog.item(d.doel()), Math.max(1, nodig)));
                } else {
                    Questlog.tel(p, d.type(), x -> x == d, nodig);
                }
                // The step index in this message is zero-based.
                return "Klaar: " + q.id() + " stap " + i + " (" + d.type() + " " + d.doel()
                        + "). Lever in bij " + q.inleveren() + ".";
            }
            return q.id() + ": alles klaar, lever in bij " + q.inleveren() + ".";
        }
        return "Geen actieve zone-7 quest.";
    }

    /**
     * Forgets every quest whose id starts with z7_ and clears four zone-7 flags. It then calls
     * vergeet on Z7Verhaal and Z7Haken before telling the player where step 1 is handed out again.
     */
    static void vergeet(ServerPlayer p) {
        for (Quest q : Quests.alle().values()) {
            if (q.id().startsWith("z7_")) Questlog.vergeet(p, q.id());
        }
        for (String vlag : List.of("zone7_klaar", "z7_bevel_bekend", "z7_luid", "z7_wijsneus_opgevrolijkt")) {
            Questlog.zetVlag(p, vlag, false);
        }
        Z7Verhaal.vergeet(p);
        Z7Haken.vergeet(p);
        p.sendSystemMessage(Component.literal("(stap 1 krijg je weer bij Brugwachter Klinkhamer)")
                .withStyle(ChatFormatting.GRAY));
    }
}
