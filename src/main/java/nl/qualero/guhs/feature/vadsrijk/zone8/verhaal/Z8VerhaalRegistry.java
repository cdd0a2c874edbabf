/*
 * Sets up the zone 8 storyline: it registers the quest items and titles, adds extra conversation
 * options to zone 8 NPCs, hooks tick, jump, chat and logout events, and builds the gamemaster
 * command for testing the story. register must run with the mod event bus before the item registry
 * fires, because it attaches ITEMS and then calls the registration of the other zone 8 classes.
 * The command branches share a small set of quest helpers. klaarzetten prepares a player up to
 * zone 5, naar and voltooi walk a quest's predecessors first, stapKlaar fakes progress on one
 * goal, and vergeet wipes zone 8 progress again.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.verhaal;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRegistry;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.opslag.Bank;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.NiemandslandBoek;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.world.TikWacht;

/**
 * Registratie van het verhaal van zone 8: quest-items, titels, extra NPC-opties,
 * event-haken en het /guhs vadsrijk z8verhaal-commando.
 */
public final class Z8VerhaalRegistry {

    // -------------------------------------------------------------------------
    // ITEMS — quest-items met lore, stapelbaar tot 16
    // -------------------------------------------------------------------------

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /**
     * Quest id → deferred item, filled in the static block; the LinkedHashMap keeps registration
     * order, so iterating it follows the id array below.
     */
    public static final Map<String, DeferredItem<Item>> QUEST_ITEMS = new LinkedHashMap<>();
    /**
     * Handed whole to NpcRegistry.metLore together with each item's id and the "vr_z8_npc_"
     * prefix; haver and vlas are not in it.
     */
    private static final String[] LORE = {
        "ui", "taaie_bast", "zadelriem", "taart", "kom_soep", "tapijt",
        "grauwe_brief", "broodmes", "ruim_zadel", "sierkabel", "das_strak", "valkenhandschoen",
        "oliekannetje", "posttas", "soepkom", "sierhelm", "bonnenrol", "molhelm",
        "molshoop", "broodding", "boterham", "hapje"
    };

    static {
        // Registers 24 items named "vr_z8_npc_" plus the id, each stacking to 16; the map key is
        // the bare id, so item("taart") finds "vr_z8_npc_taart".
        for (var id : new String[] {"haver", "ui", "taaie_bast", "vlas", "zadelriem", "taart",
                "kom_soep", "tapijt", "grauwe_brief", "broodmes", "ruim_zadel", "sierkabel",
                "das_strak", "valkenhandschoen", "oliekannetje", "posttas", "soepkom", "sierhelm",
                "bonnenrol", "molhelm", "molshoop", "broodding", "boterham", "hapje"}) {
            // The supplier is only run when the deferred register creates the item, so the lore
            // properties are built then, not at class load.
            QUEST_ITEMS.put(id, ITEMS.registerSimpleItem("vr_z8_npc_" + id, () ->
                    NpcRegistry.metLore(new Item.Properties().stacksTo(16),
                            id, "vr_z8_npc_", LORE)));
        }
    }

    private Z8VerhaalRegistry() {}

    /**
     * Looks up a quest item by its bare id; an id not in QUEST_ITEMS makes get return null and the
     * call throws NullPointerException.
     */
    public static Item item(String id) {
        return QUEST_ITEMS.get(id).get();
    }

    // -------------------------------------------------------------------------
    // TITELS
    // -------------------------------------------------------------------------

    /** De titels van zone 8; wie nog niet bestaat, wordt bij register aangemaakt. */
    static final List<String> TITELS = List.of("vr_ridder_van_drie_ordes", "vr_snijder_van_het_ontbijt",
            "vr_goede_buur", "vr_postridder", "vr_postgeheim", "vr_onder_de_streep");

    // -------------------------------------------------------------------------
    // REGISTRATIE
    // -------------------------------------------------------------------------

    /** Leermeester-NPC → het ambacht van de werkplaats die hij opent. */
    static final Map<String, nl.qualero.guhs.feature.vadsrijk.ambacht.Ambacht> LEERMEESTERS = Map.of(
            "z8_leermeester_smeden", nl.qualero.guhs.feature.vadsrijk.ambacht.Ambacht.SMEDEN,
            "z8_leermeester_naaien", nl.qualero.guhs.feature.vadsrijk.ambacht.Ambacht.SMEDEN,
            "z8_leermeester_brouwen", nl.qualero.guhs.feature.vadsrijk.ambacht.Ambacht.KOKEN);

    public static void register(IEventBus modBus) {
        // Attaching the deferred register to the mod bus is what makes the items above exist.
        ITEMS.register(modBus);
        Z8Figuren.register(modBus);
        Z8Npcs.init();
        Z8Haken.registreer();
        Z8Vondsten.registreer();
        Z8Keuze.registreer();
        Z8Verhaal.registreerActies();
        Z8Reizen.registreer();
        Z8Posten.registreer();
        Z8Boek.registreer();

        // Adds the bank and the extra NPC options before any listener is hooked.
        diensten();

        // A title is only registered when Titels.van does not know it yet, so a title registered
        // elsewhere is not replaced or added twice.
        for (String t : TITELS) {
            if (nl.qualero.guhs.feature.titels.Titels.van(t) == null) {
                // Each new title shows in gold with a shield icon, and it counts as owned when
                // Cosmetica.heeftTitel says the player has it.
                nl.qualero.guhs.feature.titels.Titels.registreer(new nl.qualero.guhs.feature.titels.Titels.Titel(t,
                        "gui.guhs.titels.naam." + t, net.minecraft.ChatFormatting.GOLD,
                        "minecraft:shield", p -> nl.qualero.guhs.feature.vadsrijk.economie.Cosmetica.heeftTitel(p, t)));
            }
        }
        // Zone 8 en haar niemandslandboek blijven verborgen tot de zonepoort tot 8 open staat
        Voltooiing.VERBORGEN.put("zone8", p -> ZonePoort.open() >= 8);
        // Both predicates ignore the player and read only the global gate, so every player sees
        // zone 8 at the same moment, once ZonePoort.open() reaches 8.
        Voltooiing.VERBORGEN.put(NiemandslandBoek.id(8), p -> ZonePoort.open() >= 8);

        // Runs the Z8Haken tick before the Z8Verhaal tick under one named handler, both with the
        // server taken from the event.
        TikWacht.post("Z8VerhaalRegistry:tick", e -> {
            Z8Haken.tick(e.getServer());
            Z8Verhaal.tick(e.getServer());
        });
        NeoForge.EVENT_BUS.addListener((LivingEvent.LivingJumpEvent e) -> {
            // Only server-side players inside the Vadsrijk count as jumping; client copies and
            // other entities are ignored.
            if (e.getEntity() instanceof ServerPlayer p && Vadsrijk.in(p)) Z8Haken.gesprongen(p);
        });
        // Reports every chat message to Z8Haken with no Vadsrijk check here; any filtering is up
        // to Z8Haken.gepraat.
        NeoForge.EVENT_BUS.addListener((ServerChatEvent e) -> Z8Haken.gepraat(e.getPlayer()));

        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> commando(e));

        // Bij uitloggen de tijdelijke staat van de speler loslaten
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            // Drops the per-player temporary state in three classes, so nothing is kept for a
            // player who has left.
            if (e.getEntity() instanceof ServerPlayer p) {
                Z8Haken.vergeetBij(p);
                Z8Verhaal.vergeet(p);
                Z8Keuze.vergeet(p);
            }
        });
    }

    public static void payloads(PayloadRegistrar registrar) {}

    // -------------------------------------------------------------------------
    // DIENSTEN
    // -------------------------------------------------------------------------

    /** Bank en extra gespreksopties bij de NPC's van zone 8. */
    private static void diensten() {
        // Gives the NPC id z8_schatkist to Bank.bankier.
        Bank.bankier("z8_schatkist");

        // Terug naar de wijk via de poort
        optie("z8_kantelaar", "vadsrijk.huizen.optie.naar_wijk", p -> true,
                p -> nl.qualero.guhs.feature.vadsrijk.huizen.Menus.poort(p,
                        p.level() instanceof ServerLevel sl ? Npcs.levend(sl, "z8_kantelaar") : null));

        // Het verfje — alleen zolang Z8Verhaal z8_wapen heeft
        optie("z8_verfje", "vadsrijk.z8verhaal.verfje.optie",
                p -> Z8Verhaal.heeft("z8_wapen"),
                p -> Z8Verhaal.doe(p, "z8_wapen:teken"));

        // Each leermeester in the map gets a "work" option that opens the workplace of its mapped
        // craft under its own NPC id.
        LEERMEESTERS.forEach((npc, a) -> optie(npc, "vadsrijk.ambacht.optie.werk", p -> true,
                p -> nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtSchermen.werkplaats(p, a, npc)));
        // The stokbrood NPC opens the cooking workplace but passes "z8_leermeester_koken" as the
        // NPC id instead of its own.
        optie("z8_stokbrood", "vadsrijk.ambacht.optie.werk", p -> true,
                p -> nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtSchermen.werkplaats(p,
                        nl.qualero.guhs.feature.vadsrijk.ambacht.Ambacht.KOKEN, "z8_leermeester_koken"));
        // De imker opent het receptenboek van verzamelen
        optie("z8_leermeester_imkeren", "vadsrijk.ambacht.optie.boek", p -> true,
                p -> nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtSchermen.boek(p, "recepten",
                        nl.qualero.guhs.feature.vadsrijk.ambacht.Ambacht.VERZAMELEN));

    }

    /**
     * Adds one option to an NPC: zichtbaar decides whether it is shown and doe runs when it is
     * picked. Calling it twice for the same NPC and text adds two options.
     */
    static void optie(String npc, String tekst, java.util.function.Predicate<ServerPlayer> zichtbaar,
                      java.util.function.Consumer<ServerPlayer> doe) {
        // The list is created on the first option for an NPC and later options are appended in
        // order; a CopyOnWriteArrayList allows reading while options are added.
        QuestMotor.EXTRA.computeIfAbsent(npc, k -> new java.util.concurrent.CopyOnWriteArrayList<>())
                .add(new QuestMotor.ExtraOptie(tekst, zichtbaar, doe));
    }

    // -------------------------------------------------------------------------
    // /guhs vadsrijk z8verhaal — debug + gereedschap
    // -------------------------------------------------------------------------

    static void commando(RegisterCommandsEvent event) {
        // Every branch needs gamemaster permission; a branch that uses getPlayerOrException fails
        // when run from a non-player source such as the console.
        var z = Commands.literal("z8verhaal").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

        // Without an argument the player is set to level 78; the argument only accepts 1 to 100.
        z.then(Commands.literal("klaarzetten")
                .executes(c -> klaarzettenCmd(c.getSource(), 78))
                .then(Commands.argument("level", IntegerArgumentType.integer(1, 100))
                        .executes(c -> klaarzettenCmd(c.getSource(),
                                IntegerArgumentType.getInteger(c, "level")))));

        // Eén scène afspelen, of alleen de tekst ervan
        for (String s : Z8Verhaal.SCENES.keySet())
            z.then(Commands.literal("scene").then(Commands.literal(s)
                    .executes(c -> { Z8Verhaal.speel(c.getSource().getPlayerOrException(), s); return 1; })
                    .then(Commands.literal("tekst").executes(c -> {
                        Z8Verhaal.speelTekst(c.getSource().getPlayerOrException(), s); return 1; }))));

        // Een brief opnieuw bezorgen
        for (String s : List.of("hobby", "verslag", "bestelling", "duim", "bluf", "goed"))
            z.then(Commands.literal("brief").then(Commands.literal(s).executes(c -> {
                ServerPlayer p = c.getSource().getPlayerOrException();
                // The letter is first removed from the received map, so Z8Verhaal.brief treats it
                // as not yet delivered and sends it again.
                Questlog.map(p, "z8_brieven").remove(s);
                Z8Verhaal.brief(p, s);
                return 1;
            })));

        // Een zone-8-quest laten lopen, met zijn voorgangers voltooid
        z.then(Commands.literal("quest").then(Commands.argument("id", StringArgumentType.word())
                .suggests((c, b) -> { nl.qualero.guhs.feature.vadsrijk.npc.Quests.alle().keySet().stream()
                        .filter(i -> i.startsWith("z8_")).forEach(b::suggest); return b.buildFuture(); })
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    Quest q = nl.qualero.guhs.feature.vadsrijk.npc.Quests
                            .van(StringArgumentType.getString(c, "id"));
                    // An unknown id and a quest from another zone get the same failure and return
                    // 0.
                    if (q == null || !q.id().startsWith("z8_")) {
                        c.getSource().sendFailure(Component.literal("Geen zone-8-quest"));
                        return 0;
                    }
                    naar(p, q);
                    c.getSource().sendSuccess(() -> Component.literal("Zone 8: " + q.id()
                            + " loopt nu."), false);
                    return 1;
                })));
        // Het eerste open doel van de actieve zone-8-quest afronden
        z.then(Commands.literal("stap").executes(c -> {
            // The reply is the message text that stapKlaar builds.
            String wat = stapKlaar(c.getSource().getPlayerOrException());
            c.getSource().sendSuccess(() -> Component.literal(wat), false); return 1; }));
        // Alle ketens voltooien, met hun beloningen
        z.then(Commands.literal("ketens").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Walks every chain in Z8Haken.KETENS in order; voltooi skips ids that are unknown,
            // already done or not from zone 8, so running this twice does nothing the second time.
            Z8Haken.KETENS.values().forEach(k -> k.forEach(id -> voltooi(p, Quests.van(id))));
            c.getSource().sendSuccess(() -> Component.literal(
                    "Alle ketens klaar (met hun beloningen)."), false); return 1; }));

        // Een vlag omzetten
        for (String v : VLAGGEN)
            z.then(Commands.literal("vlag").then(Commands.literal(v).executes(c -> {
                ServerPlayer p = c.getSource().getPlayerOrException();
                // Flips the current value: a flag at false is set to true and reported as, for
                // example, "z8_mol = true".
                boolean aan = !Questlog.vlag(p, v);
                Questlog.zetVlag(p, v, aan);
                c.getSource().sendSuccess(() -> Component.literal(v + " = " + aan), false);
                return 1;
            })));

        // Naar een NPC of POI uit Z8VerhaalPlekken — alleen binnen het Vadsrijk
        z.then(Commands.literal("tp").then(Commands.argument("wie", StringArgumentType.word())
                .suggests((c, b) -> {
                    // Suggestions drop the first three characters of each key, and POI keys also
                    // get a "poi_" prefix, so the execution below adds "z8_" back.
                    Z8VerhaalPlekken.NPC.keySet().forEach(k -> b.suggest(k.substring(3)));
                    Z8VerhaalPlekken.POI.keySet().forEach(k -> b.suggest("poi_" + k.substring(3)));
                    return b.buildFuture(); })
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    String wie = StringArgumentType.getString(c, "wie");
                    // "poi_brug" looks up POI "z8_brug", "trompetje_poort" looks up NPC
                    // "z8_trompetje_poort", and an NPC name typed with "z8_" is used unchanged.
                    BlockPos b = wie.startsWith("poi_")
                            ? Z8VerhaalPlekken.poi("z8_" + wie.substring(4))
                            : Z8VerhaalPlekken.NPC.get(wie.startsWith("z8_") ? wie : "z8_" + wie);
                    // The lookup happens first, but both an unknown name and a player outside the
                    // Vadsrijk stop the teleport with one shared message.
                    if (b == null || !Vadsrijk.in(p)) {
                        c.getSource().sendFailure(Component.literal("Onbekend (of je bent niet in het Vadsrijk): " + wie));
                        return 0;
                    }
                    // Puts the player one block east (+x) of the NPC or POI position and keeps
                    // their current yaw.
                    Z8Verhaal.zet(p, b.offset(1, 0, 0), p.getYRot());
                    return 1; })));

        z.then(Commands.literal("vergeet").executes(c -> {
            vergeet(c.getSource().getPlayerOrException());
            c.getSource().sendSuccess(() -> Component.literal(
                    "Zone 8 vergeten (quests, geheimen, scenes, vlaggen)."), false);
            return 1;
        }));

        // Mounts the whole branch under the shared Vadsrijk command root, which the replies call
        // /guhs vadsrijk z8verhaal.
        event.getDispatcher().register(nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando.wortel(z));
    }

    /** Zet de speler klaar op het gegeven level en meldt waar stap 1 begint. */
    private static int klaarzettenCmd(CommandSourceStack s, int level) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = s.getPlayerOrException();
        // Always returns 1; the reply only points to where step 1 starts and does not check it.
        klaarzetten(p, level);
        s.sendSuccess(() -> Component.literal("Hoogvads klaar + level " + level
                + ". Stap 1 'De Inschrijving' krijg je bij Heraut Trompetje: "
                + "/guhs vadsrijk z8verhaal tp trompetje_poort"), false);
        return 1;
    }

    /** Hoofdquests van zone 1–5 voltooien, hun vijf klaar-vlaggen zetten en het level instellen. */
    static void klaarzetten(ServerPlayer p, int level) {
        // Only main quests of zones 1 to 5 that are not finished are touched; one not yet accepted
        // (status 0) is accepted first, so it can then be completed.
        for (var q : Quests.alle().values())
            if (q.soort() == Quest.Soort.HOOFD && ZoneBoeken.zoneVan(q.id()) <= 5
                    && !Questlog.klaar(p, q.id())) {
                if (Questlog.status(p, q.id()) == 0) Questlog.neemAan(p, q);
                // Unlike voltooi, this completes quests without running their acceptance or
                // completion actions.
                Questlog.voltooi(p, q);
            }
        // The five zone flags are set even when all the quests were already finished.
        for (String vlag : List.of(
                "zone1_klaar", "zone2_klaar", "zone3_klaar", "zone4_klaar", "zone5_klaar"))
            Questlog.zetVlag(p, vlag, true);
        Spelers.zetLevel(p, level);
    }

    /** Voltooit de voorgangers van q en neemt q aan; zonder z5_hq10_stormrand wordt eerst klaargezet. */
    static void naar(ServerPlayer p, Quest q) {
        // The player is only prepared when the last zone 5 main quest is missing, and the level
        // never drops: level 45 becomes 60, and level 78 stays 78.
        if (!Questlog.klaar(p, "z5_hq10_stormrand"))
            klaarzetten(p, Math.max(Spelers.level(p), 60));
        // Predecessors go through voltooi, which only finishes zone 8 quests; predecessors from
        // other zones are left as they are.
        for (String na : q.na()) voltooi(p, Quests.van(na));
        // A quest that is already active or finished is not accepted again and its acceptance
        // action does not run.
        if (Questlog.status(p, q.id()) == 0) {
            Questlog.neemAan(p, q);
            QuestMotor.doeActie(p, q.actieAanname(), null);
        }
    }

    /** Voltooit een open zone-8-quest, na eerst zijn voorgangers. */
    static void voltooi(ServerPlayer p, Quest q) {
        // Stops at null, at a finished quest and at any quest outside zone 8; the finished check
        // also stops the recursion from repeating shared predecessors.
        if (q == null || Questlog.klaar(p, q.id()) || !q.id().startsWith("z8_")) return;
        // Depth-first: the whole chain of predecessors is finished before this quest.
        q.na().forEach(na -> voltooi(p, Quests.van(na)));
        // A quest not yet accepted is first accepted with its acceptance action, so both actions
        // run in their normal order.
        if (Questlog.status(p, q.id()) == 0) {
            Questlog.neemAan(p, q);
            QuestMotor.doeActie(p, q.actieAanname(), null);
        }
        Questlog.voltooi(p, q);
        QuestMotor.doeActie(p, q.actieKlaar(), null);
    }

    /** Rondt het eerste open doel van de eerste actieve zone-8-quest af. */
    static String stapKlaar(ServerPlayer p) {
        // Only the first active zone 8 quest is handled; later ones are not looked at, even when
        // this one has nothing left to do.
        for (var q : Questlog.actieve(p)) {
            if (!q.id().startsWith("z8_")) continue;
            for (int i = 0; i < q.doelen().size(); i++) {
                if (Questlog.doelKlaar(p, q, i)) continue;
                var d = q.doelen().get(i);
                // The amount still missing, but at least 1: goal 5 with 3 counted gives 2, and a
                // count already at or above the goal still gives 1.
                int nodig = Math.max(1, d.n() - Questlog.waarde(p, q, i));
                // A collect goal is met by handing over the items; a secret goal of the form
                // "teller:<map>" gets that many "dev_<k>" entries set in the map named after the
                // part behind the 7-character prefix.
                if (d.type() == Quest.Doel.Type.VERZAMEL)
                    Questlog.geef(p, new ItemStack(Questlog.item(d.doel()), nodig));
                else if (d.type() == Quest.Doel.Type.GEHEIM && d.doel().startsWith("teller:"))
                    for (int k = 0; k < nodig; k++)
                        Questlog.map(p, d.doel().substring(7)).putBoolean("dev_" + k, true);
                else Questlog.tel(p, d.type(), x -> x == d, nodig);
                // Refreshes the live view so the faked progress shows right away.
                Questlog.kijkLive(p);
                return "Klaar: " + q.id() + " stap " + i + " (" + d.type()
                        + " " + d.doel() + "). Lever in bij " + q.inleveren() + ".";
            }
            // Reached when every goal of the quest is done; it only names where to hand it in.
            return q.id() + ": alles klaar, lever in bij " + q.inleveren() + ".";
        }
        return "Geen actieve zone-8 quest.";
    }

    /** De vlaggen van zone 8: vergeet zet ze uit, het vlag-commando zet ze om. */
    static final List<String> VLAGGEN = List.of(
            "z8_hert", "z8_zwaan", "z8_beer", "z8_driesprong", "z8_onthuld", "zone8_klaar",
            "z8_brie_om", "z8_elf", "z8_mol", "z8_mol_boven");

    /**
     * Resets zone 8 for one player: all "z8_" quests, every flag in VLAGGEN, the "z8_posten" data
     * and the state in Z8Verhaal and Z8Haken.
     */
    static void vergeet(ServerPlayer p) {
        for (var q : Quests.alle().values())
            if (q.id().startsWith("z8_")) Questlog.vergeet(p, q.id());
        VLAGGEN.forEach(v -> Questlog.zetVlag(p, v, false));
        // Removes the stored "z8_posten" entry from the player's data.
        Questlog.data(p).remove("z8_posten");
        Z8Verhaal.vergeet(p);
        Z8Haken.vergeet(p);
        // The grey hint tells the player where step 1 is handed out again.
        p.sendSystemMessage(Component.literal("(stap 1 krijg je weer bij Heraut Trompetje "
                + "onder de poortboog)").withStyle(net.minecraft.ChatFormatting.GRAY));
    }
}
