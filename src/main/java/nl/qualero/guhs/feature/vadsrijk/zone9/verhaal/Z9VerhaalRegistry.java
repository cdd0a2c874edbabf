/*
 * Registers the zone 9 story content: three quest items, a non-saved guh entity, extra dialogue
 * options on existing NPCs, a printer shop and the z9verhaal admin command tree. register attaches
 * the item and entity registers to the mod bus and hooks tick, click, logout and command listeners
 * on the game bus. The shop is only built during common setup because it looks up wall items in
 * the item registry. The admin commands move a player's progress through Questlog and QuestMotor:
 * naar and voltooi complete a quest's predecessors recursively, stapKlaar forces the next open
 * goal, and vergeet clears quests, flags, strips and cached per-player state.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.verhaal;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.vadsrijk.ambacht.Ambacht;
import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtSchermen;
import nl.qualero.guhs.feature.vadsrijk.economie.Winkels;
import nl.qualero.guhs.feature.vadsrijk.huizen.Menus;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRegistry;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.opslag.Bank;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Ids;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Stand;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.world.TikWacht;

/** Zone 9 verhaal: quest-items, de verhaal-guh, extra NPC-opties, de drukkerwinkel en de beheercommando's. */
public final class Z9VerhaalRegistry {

    /**
     * Both registers use the "guhs" namespace and only take effect once register attaches them to
     * the mod bus.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    /**
     * Insertion-ordered map from short id to deferred item, filled by the static block below, so
     * its keys are exactly kaaswiel, appel and grauwe_brief in that order.
     */
    public static final Map<String, DeferredItem<Item>> QUEST_ITEMS = new LinkedHashMap<>();
    /**
     * noSave keeps these guhs out of saved chunk data, so they must be spawned again after a
     * reload; the hitbox is 0.9 by 0.8 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Z9Guh>> GUH = ENTITIES.register("vr_z9_verhaalguh",
            () -> EntityType.Builder.of(Z9Guh::new, MobCategory.MISC).sized(0.9F, 0.8F).eyeHeight(0.55F)
                    .clientTrackingRange(10).noSave()
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_z9_verhaalguh"))));
    /**
     * Passed to NpcRegistry.metLore with every item id; appel is not in this array, and how the
     * array is used is decided inside metLore.
     */
    private static final String[] LORE = {"kaaswiel", "grauwe_brief"};

    static {
        // Each id becomes the registry name "vr_z9_npc_" + id, for example "vr_z9_npc_appel", with
        // stacks of at most 16.
        for (String id : new String[] {"kaaswiel", "appel", "grauwe_brief"})
            QUEST_ITEMS.put(id, ITEMS.registerSimpleItem("vr_z9_npc_" + id,
                    () -> NpcRegistry.metLore(new Item.Properties().stacksTo(16), id, "vr_z9_npc_", LORE)));
    }

    private Z9VerhaalRegistry() {}

    /**
     * Throws a NullPointerException for an id that is not a key of QUEST_ITEMS, and the holder
     * only resolves once item registration has run.
     */
    public static Item item(String id) { return QUEST_ITEMS.get(id).get(); }

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        // The verhaal-guh gets the same attribute set as GuhEntity; without an entry here the
        // entity type has no attributes to spawn with.
        modBus.addListener((EntityAttributeCreationEvent e) -> e.put(GUH.get(), GuhEntity.createAttributes().build()));
        // enqueueWork runs the block on the main thread after parallel setup, when the item
        // registry is filled and drukker can find the wall items.
        modBus.addListener((FMLCommonSetupEvent e) -> e.enqueueWork(() -> {
            Z9Zicht.verbind();
            drukker();
        }));
        Z9Npcs.init();
        Z9Haken.registreer();
        Z9Vindbaar.registreer();
        Z9Keuze.registreer();
        Z9Verhaal.registreerActies();
        Z9Reizen.registreer();
        Z9Boek.registreer();
        diensten();
        // zone 9 blijft verborgen tot de zonepoort tot en met 9 open is
        Voltooiing.VERBORGEN.put("zone9", p -> ZonePoort.open() >= 9);
        // Runs on every server tick under this key, with Z9Haken before Z9Verhaal.
        TikWacht.post("Z9VerhaalRegistry:tick", e -> { Z9Haken.tick(e.getServer()); Z9Verhaal.tick(e.getServer()); });
        NeoForge.EVENT_BUS.addListener(Z9VerhaalRegistry::commando);
        // The block-click event fires once per hand, so filtering on the main hand keeps one click
        // from reaching Z9Haken twice; only server players inside the Vadsrijk count.
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickBlock e) -> {
            if (e.getEntity() instanceof ServerPlayer p && Vadsrijk.in(p) && e.getHand() == InteractionHand.MAIN_HAND)
                Z9Haken.geklikt(p, e.getPos());
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            // Drops the per-player state that Z9Haken, Z9Verhaal and Z9Keuze keep, so nothing is
            // left behind for a player who is gone.
            if (e.getEntity() instanceof ServerPlayer p) { Z9Haken.uitgelogd(p); Z9Verhaal.vergeet(p); Z9Keuze.vergeet(p); }
        });
    }

    public static void payloads(PayloadRegistrar registrar) {}

    /** Loketten en extra NPC-opties: bank, drukker, wijk, werkplaatsen, herberg en wegwijzer. */
    @SuppressWarnings("unchecked")
    private static void diensten() {
        // Makes the NPC z9_hoofdletter act as a banker.
        Bank.bankier("z9_hoofdletter");
        // The option only shows when the shop exists, which is only when drukker found at least
        // one wall item.
        optie("z9_zetfout", "vadsrijk.z9verhaal.drukker.optie",
                p -> Winkels.winkel("z9_drukker") != null, p -> Winkels.open(p, "z9_drukker"));
        // Outside a ServerLevel the gate menu gets null instead of the living z9_kolom NPC.
        optie("z9_kolom", "vadsrijk.huizen.optie.naar_wijk", p -> true,
                p -> Menus.poort(p, p.level() instanceof ServerLevel sl ? Npcs.levend(sl, "z9_kolom") : null));
        optie("z9_garen", "vadsrijk.ambacht.optie.werk", p -> true,
                p -> AmbachtSchermen.werkplaats(p, Ambacht.SMEDEN, "z9_leermeester_naaien"));
        optie("z9_leeslamp", "vadsrijk.ambacht.optie.werk", p -> true,
                p -> AmbachtSchermen.werkplaats(p, Ambacht.KOKEN, "z9_leermeester_koken"));
        // z9_leeslamp now has two extra options, the workshop and this herberg option, shown in
        // the order they were added.
        optie("z9_leeslamp", "vadsrijk.z9verhaal.herberg.optie", p -> true, p -> {
            Spelers.data(p).vads = -1;
            // Sync after changing vads so the client copy of the player data matches the server.
            Spelers.sync(p);
            Z9Verhaal.zegt(p, "z9_leeslamp", "herberg");
        });
        optie("z9_kantlijn", "vadsrijk.z9verhaal.wijs.optie", p -> true, Z9VerhaalRegistry::wegwijzer);
        // Only shown once the player has found at least one strip.
        optie("z9_kantlijn", "vadsrijk.z9verhaal.strook.optie",
                p -> Z9Stand.strookjes(p) > 0, Z9Vondsten::leesVoor);
        // leest de al behaalde slotregels voor
        optie("z9_kantlijn", "vadsrijk.z9verhaal.slot.optie", p -> Z9Stand.aantal(p) > 0,
                p -> {
                    // One line per sprookje whose slot line is reached, in the order of
                    // Z9Ids.SPROOKJES.
                    List<Praat.Regel> l = new ArrayList<>();
                    Z9Ids.SPROOKJES.stream().filter(s -> Z9Stand.slot(p, s))
                            .forEach(s -> l.add(new Praat.Regel(null, "vadsrijk.z9verhaal.sprookje." + s,
                                    "vadsrijk.z9verhaal.slotregel." + s)));
                    Praat.scene(p, "vr_z9_verhaal", l);
                });
    }

    /** Toont welke slotregels nog open staan. */
    static void wegwijzer(ServerPlayer p) { Praat.scene(p, "vr_z9_verhaal", wegwijzerRegels(p)); }

    /** Regels van de wegwijzer: hoeveel slotregels nog open zijn en een hint per open sprookje. */
    static List<Praat.Regel> wegwijzerRegels(ServerPlayer p) {
        String naam = "vadsrijk.npc.naam.z9_kantlijn";
        String Z = "vadsrijk.z9verhaal.";
        List<Praat.Regel> l = new ArrayList<>();
        // The total of 13 is fixed here; a player with 10 slot lines reached gets open = 3, a
        // heading with 3 and three hint lines.
        int open = 13 - Z9Stand.aantal(p);
        // With nothing open the scene is a single line and no hints follow.
        if (open == 0) { l.add(new Praat.Regel(null, naam, Z + "wijs.geen")); return l; }
        l.add(new Praat.Regel(null, naam, Z + "wijs.kop", open));
        for (String s : Z9Ids.SPROOKJES) {
            if (Z9Stand.slot(p, s)) continue;
            // de doorn blijft verborgen tot hij gevonden is
            boolean verborgen = s.equals("doorn") && !Questlog.vlag(p, "z9_doorn_gevonden");
            // An open doorn without the found flag gets the generic hidden hint instead of its
            // own.
            l.add(new Praat.Regel(null, naam, verborgen ? Z + "wijs.verborgen" : Z + "wijs." + s));
        }
        return l;
    }

    /**
     * Same id as the literal used by the drukker option, so renaming one without the other hides
     * that option.
     */
    static final String DRUKKER = "z9_drukker";
    static final List<String> MUREN = List.of("wafelmuur", "peperkoekmuur", "kaasmuur");
    static final int MUUR_AANTAL = 16;
    /**
     * Each wall sells as a stack of 16 for 1500.
     */
    static final long MUUR_PRIJS = 1500;

    /** Registreert de drukkerwinkel met de sier-muren die als item bestaan. */
    private static void drukker() {
        List<Winkels.Waar> waren = new ArrayList<>();
        for (String m : MUREN) {
            Identifier id = Guhs.id("vr_z9_sier_" + m);
            // Walls whose item is not registered are skipped; if only "kaasmuur" exists the shop
            // holds a single ware.
            if (BuiltInRegistries.ITEM.containsKey(id)) {
                Item i = BuiltInRegistries.ITEM.getValue(id);
                // The supplier builds a new stack on each call, so one sale does not share its
                // stack with the next.
                waren.add(new Winkels.Waar(m, Winkels.Soort.POST, MUUR_PRIJS, () -> new ItemStack(i, MUUR_AANTAL), ""));
            }
        }
        // With no wall items at all the shop is never registered, and Winkels.winkel returns null
        // for it.
        if (!waren.isEmpty()) Winkels.registreer(new Winkels.Winkel(DRUKKER, false, List.copyOf(waren)));
    }

    /** Een extra optie op een bestaande NPC (komt bij de spraakkeuzes). */
    @SuppressWarnings("unchecked")
    static void optie(String npc, String tekst, Predicate<ServerPlayer> zichtbaar,
                      Consumer<ServerPlayer> doe) {
        // Creates the list for an NPC on first use; later options for the same NPC are appended,
        // so z9_kantlijn ends up with three in call order.
        QuestMotor.EXTRA.computeIfAbsent(npc, k -> new CopyOnWriteArrayList<>())
                .add(new QuestMotor.ExtraOptie(tekst, zichtbaar, doe));
    }

    static void commando(RegisterCommandsEvent event) {
        // Only gamemaster-level sources may use the tree, which is mounted under
        // VadsrijkCommando.wortel.
        LiteralArgumentBuilder<CommandSourceStack> z = Commands.literal("z9verhaal")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        // Without an argument the player is set to level 81; the argument accepts 1 to 100.
        z.then(Commands.literal("klaarzetten").executes(c -> klaarzettenCmd(c.getSource(), 81))
                .then(Commands.argument("level", IntegerArgumentType.integer(1, 100))
                        .executes(c -> klaarzettenCmd(c.getSource(), IntegerArgumentType.getInteger(c, "level")))));
        // Brigadier merges the repeated "scene" literal into one node, giving one subcommand per
        // scene key known at registration time.
        for (String s : Z9Verhaal.SCENES.keySet())
            z.then(Commands.literal("scene").then(Commands.literal(s)
                    .executes(c -> { Z9Verhaal.speel(c.getSource().getPlayerOrException(), s); return 1; })));
        for (String s : Z9Ids.BRIEVEN)
            z.then(Commands.literal("brief").then(Commands.literal(s)
                    .executes(c -> {
                        ServerPlayer p = c.getSource().getPlayerOrException();
                        // eerst vergeten, zodat de brief opnieuw komt
                        Questlog.map(p, "z9_brieven").remove(s);
                        Z9Verhaal.brief(p, s);
                        return 1;
                    })));
        for (String s : Z9Ids.SPROOKJES)
            z.then(Commands.literal("slot").then(Commands.literal(s)
                    .executes(c -> {
                        ServerPlayer p = c.getSource().getPlayerOrException();
                        // Toggles: a reached slot line is cleared and an open one is set, and the
                        // new value is reported.
                        boolean aan = !Z9Stand.slot(p, s);
                        Z9Stand.zetSlot(p, s, aan);
                        c.getSource().sendSuccess(() -> Component.literal("slotregel " + s + " = " + aan), false);
                        return 1;
                    })));
        // "alle" sits beside the per-sprookje literals and sets every slot through Z9Verhaal
        // instead of toggling through Z9Stand, then calls ezelsoorNet.
        z.then(Commands.literal("slot").then(Commands.literal("alle").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            Z9Ids.SPROOKJES.forEach(s -> Z9Verhaal.zetSlot(p, s));
            Z9Verhaal.ezelsoorNet(p);
            return 1;
        })));
        z.then(Commands.literal("strook").then(Commands.argument("nr", IntegerArgumentType.integer(0, 32))
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    int nr = IntegerArgumentType.getInteger(c, "nr");
                    // 0 = alle
                    for (int k = 1; k <= 32; k++) if (nr == 0 || nr == k) Z9Vondsten.vindStrook(p, k);
                    return 1;
                })));
        z.then(Commands.literal("quest").then(Commands.argument("id", StringArgumentType.word())
                .suggests((c, b) -> { Z9Ids.QUESTS.forEach(b::suggest); return b.buildFuture(); })
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    Quest q = Quests.van(StringArgumentType.getString(c, "id"));
                    // Rejects unknown ids as well as quests from other zones.
                    if (q == null || !q.id().startsWith("z9_")) {
                        c.getSource().sendFailure(Component.literal("Geen zone-9-quest"));
                        return 0;
                    }
                    naar(p, q);
                    c.getSource().sendSuccess(() -> Component.literal("Zone 9: " + q.id() + " loopt nu."), false);
                    return 1;
                })));
        z.then(Commands.literal("stap").executes(c -> {
            String wat = stapKlaar(c.getSource().getPlayerOrException());
            c.getSource().sendSuccess(() -> Component.literal(wat), false);
            return 1;
        }));
        // tp alleen binnen het Vadsrijk
        z.then(Commands.literal("tp").then(Commands.argument("wie", StringArgumentType.word())
                .suggests((c, b) -> { Z9VerhaalPlekken.NPC.keySet().forEach(k -> b.suggest(k.substring(3)));
                    Z9VerhaalPlekken.POI.keySet().forEach(k -> b.suggest("poi_" + k.substring(3)));
                    Z9VerhaalPlekken.STROOK.keySet().forEach(k -> b.suggest("strook_" + k)); return b.buildFuture(); })
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    String wie = StringArgumentType.getString(c, "wie");
                    // "poi_x" looks up POI "z9_x", "strook_x" looks up strip key "x", and anything
                    // else is an NPC, with "z9_" added when missing, so "kantlijn" and
                    // "z9_kantlijn" both work.
                    BlockPos b = wie.startsWith("poi_") ? Z9VerhaalPlekken.poi("z9_" + wie.substring(4))
                            : wie.startsWith("strook_") ? Z9VerhaalPlekken.STROOK.get(wie.substring(7))
                            : Z9VerhaalPlekken.NPC.get(wie.startsWith("z9_") ? wie : "z9_" + wie);
                    // An unknown target and a player outside the Vadsrijk both fail with the same
                    // message.
                    if (b == null || !Vadsrijk.in(p)) {
                        c.getSource().sendFailure(Component.literal("Onbekend (of je bent niet in het Vadsrijk): " + wie));
                        return 0;
                    }
                    // Lands 3 blocks along x from a strip and 1 block from anything else, keeping
                    // the player's current yaw.
                    Z9Verhaal.zet(p, wie.startsWith("strook_") ? b.offset(3, 0, 0) : b.offset(1, 0, 0), p.getYRot());
                    return 1;
                })));
        z.then(Commands.literal("vergeet").executes(c -> {
            vergeet(c.getSource().getPlayerOrException());
            c.getSource().sendSuccess(() -> Component.literal("Zone 9 vergeten (quests, slotregels, strookjes, geheimen, scenes)."), false);
            return 1;
        }));
        event.getDispatcher().register(VadsrijkCommando.wortel(z));
    }

    /**
     * getPlayerOrException throws when the source is not a player, which Brigadier reports as a
     * command error.
     */
    private static int klaarzettenCmd(CommandSourceStack s, int level) throws CommandSyntaxException {
        klaarzetten(s.getPlayerOrException(), level);
        s.sendSuccess(() -> Component.literal("Hoogvads klaar + level " + level
                + ". Alle eerste quests van de sprookjes zijn open: /guhs vadsrijk z9verhaal tp kantlijn"), false);
        return 1;
    }

    /**
     * Completes each main quest of zones 1 to 5 that is not yet done, accepting it first when it
     * has status 0, then sets the five zone flags and the level.
     */
    static void klaarzetten(ServerPlayer p, int level) {
        for (Quest q : Quests.alle().values())
            if (q.soort() == Quest.Soort.HOOFD && ZoneBoeken.zoneVan(q.id()) <= 5 && !Questlog.klaar(p, q.id())) {
                if (Questlog.status(p, q.id()) == 0) Questlog.neemAan(p, q);
                Questlog.voltooi(p, q);
            }
        List.of("zone1_klaar", "zone2_klaar", "zone3_klaar", "zone4_klaar", "zone5_klaar")
                .forEach(v -> Questlog.zetVlag(p, v, true));
        Spelers.zetLevel(p, level);
    }

    static void naar(ServerPlayer p, Quest q) {
        // An unfinished z5_hq10_stormrand triggers the setup with at least level 60: a player at
        // 42 becomes 60, one at 75 stays 75.
        if (!Questlog.klaar(p, "z5_hq10_stormrand")) klaarzetten(p, Math.max(Spelers.level(p), 60));
        // Predecessors are completed first through voltooi, which skips quests outside zone 9.
        q.na().forEach(na -> voltooi(p, Quests.van(na)));
        // The acceptance action runs only when the quest was not yet accepted, so rerunning the
        // command does not repeat it.
        if (Questlog.status(p, q.id()) == 0) {
            Questlog.neemAan(p, q);
            QuestMotor.doeActie(p, q.actieAanname(), null);
        }
    }

    /** Voltooit een zone-9-quest, eerst met al zijn voorgaande quests. */
    static void voltooi(ServerPlayer p, Quest q) {
        // This guard ends the recursion at unknown, finished or non-zone-9 quests, so shared
        // predecessors are completed once.
        if (q == null || Questlog.klaar(p, q.id()) || !q.id().startsWith("z9_")) return;
        q.na().forEach(na -> voltooi(p, Quests.van(na)));
        // Accepting before completing keeps the acceptance action in the same order as in normal
        // play.
        if (Questlog.status(p, q.id()) == 0) { Questlog.neemAan(p, q); QuestMotor.doeActie(p, q.actieAanname(), null); }
        Questlog.voltooi(p, q);
        QuestMotor.doeActie(p, q.actieKlaar(), null);
    }

    /** De eerste nog-niet-gedane stap uitspelen: materiaal erbij, doel erop, en uitleggen waar het heen moet. */
    static String stapKlaar(ServerPlayer p) {
        // Only the first active zone 9 quest is handled; the loop returns after its first open
        // goal, or after finding all its goals done.
        for (Quest q : Questlog.actieve(p)) {
            if (!q.id().startsWith("z9_")) continue;
            for (int i = 0; i < q.doelen().size(); i++) {
                if (Questlog.doelKlaar(p, q, i)) continue;
                Quest.Doel d = q.doelen().get(i);
                // At least 1: a goal of 5 with 2 counted needs 3, and one already counted full
                // still gets 1.
                int nodig = Math.max(1, d.n() - Questlog.waarde(p, q, i));
                // Collect goals receive the items, counter secrets get boolean entries dev_0 up to
                // dev_(nodig-1), and all other goal types are counted up directly.
                if (d.type() == Quest.Doel.Type.VERZAMEL) Questlog.geef(p, new ItemStack(Questlog.item(d.doel()), nodig));
                else if (d.type() == Quest.Doel.Type.GEHEIM && d.doel().startsWith("teller:"))
                    for (int k = 0; k < nodig; k++) Questlog.map(p, d.doel().substring(7)).putBoolean("dev_" + k, true);
                else Questlog.tel(p, d.type(), x -> x == d, nodig);
                // Refreshes the live quest view so the forced progress shows at once.
                Questlog.kijkLive(p);
                return "Klaar: " + q.id() + " stap " + i + " (" + d.type() + " " + d.doel()
                        + "). Lever in bij " + q.inleveren() + ".";
            }
            return q.id() + ": alles klaar, lever in bij " + q.inleveren() + ".";
        }
        return "Geen actieve zone-9 quest.";
    }

    static void vergeet(ServerPlayer p) {
        Z9Ids.QUESTS.forEach(q -> Questlog.vergeet(p, q));
        // Clears the slot flag of every sprookje and the flags of strips 1 to 32.
        Z9Ids.SPROOKJES.forEach(s -> Questlog.zetVlag(p, Z9Ids.slotVlag(s), false));
        for (int k = 1; k <= 32; k++) Questlog.zetVlag(p, Z9Ids.strookVlag(k), false);
        for (String v : List.of("z9_ezelsoor", "z9_doorn_gevonden", "z9_boekenlegger"))
            Questlog.zetVlag(p, v, false);
        // Sends the zone 9 state with false right after the flags change.
        Z9Stand.stuur(p, false);
        Z9Verhaal.vergeet(p);
        Z9Haken.vergeet(p);
        // Also runs the logout cleanup, so Z9Haken is left as if the player had just logged out.
        Z9Haken.uitgelogd(p);
    }
}
