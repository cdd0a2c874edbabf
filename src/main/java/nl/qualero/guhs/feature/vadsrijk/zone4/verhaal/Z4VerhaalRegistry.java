/*
 * Defines the zone-4 story items in a deferred item register when the class loads, and wires the
 * rest of the zone from register(modBus). That method adds the items to the mod bus, initialises
 * the NPCs and hooks, extends the travel routes and registers the zone completion book. It also
 * attaches a per-tick callback, a fishing listener, a server-start listener that binds NPC roles,
 * and the admin command tree. The shared state is QUEST_ITEMS, which item() reads; the per-player
 * cooldown map GEHAD used by geef; and QuestMotor.REIZEN, which reizen mutates. Items can only be
 * resolved after the register has fired.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.verhaal;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRollen;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.Reiskaart;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;
import nl.qualero.guhs.world.TikWacht;

/**
 * Alle haken van het zone-4-verhaal op één plek: voorwerpen, reizen,
 * NPC-rollen, voltooiingsboek en beheercommando's.
 */
public final class Z4VerhaalRegistry {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private Z4VerhaalRegistry() {}

    /**
     * Items are registered under the "guhs" namespace, and they only exist once
     * ITEMS.register(modBus) has run inside register.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /** NPC-voorwerpen en eten, per id ("vlieger", "limonade", …). */
    public static final Map<String, DeferredItem<Item>> QUEST_ITEMS = new LinkedHashMap<>();

    static {
        // NPC-voorwerpen.
        for (String id : new String[]{"vlieger", "krans", "zeewier", "flesje",
                "knuffelzak", "lampion"}) {
            // Each NPC item is stored under its bare id but registered as "vr_z4_npc_" plus the
            // id, so "krans" becomes "vr_z4_npc_krans". Only zeewier stacks to 64; the other five
            // stack to 16.
            QUEST_ITEMS.put(id, ITEMS.registerSimpleItem(
                    "vr_z4_npc_" + id,
                    () -> new Item.Properties().stacksTo(id.equals("zeewier") ? 64 : 16)));
        }
        // Vondsten.
        for (String id : new String[]{"lat", "stof", "touw", "lint",
                "schelp", "bijtje", "bloem", "haak", "briefje"}) {
            // Finds are registered as "vr_z4_vondst_" plus the id but are not put into
            // QUEST_ITEMS, so item() cannot look them up.
            ITEMS.registerSimpleItem("vr_z4_vondst_" + id);
        }
        // Eten en drinken.
        for (String id : new String[]{"limonade", "vissoep", "soepkom"}) {
            // Only limonade is a drink, with nutrition 3, saturation modifier 0.4 and the drink
            // consumable. Vissoep and soepkom get nutrition 6, 0.7 and the food consumable.
            // alwaysEdible lets a player consume all three even when not hungry.
            boolean drank = id.equals("limonade");
            QUEST_ITEMS.put(id, ITEMS.registerSimpleItem(
                    "vr_z4_npc_" + id,
                    () -> new Item.Properties().stacksTo(16)
                            .food(new FoodProperties.Builder()
                                            .nutrition(drank ? 3 : 6)
                                            .saturationModifier(drank ? 0.4F : 0.7F)
                                            .alwaysEdible().build(),
                                    drank ? Consumables.defaultDrink().build()
                                            : Consumables.defaultFood().build())));
        }
    }

    /**
     * The id must be one of the nine keys placed in QUEST_ITEMS, and the call must come after
     * registration. An unknown id makes the map return null, so get() then fails with a
     * NullPointerException.
     */
    public static Item item(String id) {
        return QUEST_ITEMS.get(id).get();
    }

    /** Alle Z4-gebieden. */
    public static final List<String> GEBIEDEN_Z4 = List.of(
            "z4_lampionhaven", "z4_knuffeltij", "z4_strandfeest",
            "z4_bloemeneiland", "z4_koraalbaai", "z4_vliegereiland",
            "z4_vuurtoreneiland", "z4_schildpad", "z4_mysterie",
            "z4_pierkop");

    /** Reisbestemming die aan de kapiteins wordt toegevoegd. */
    public static final String REISKAART = "lampionkust";

    /**
     * The item register is attached first, then NPCs, hooks and travel routes are set up. The
     * completion book receives boek as a method reference, so its categories are built only when
     * Voltooiing asks for them.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);

        Z4Npcs.init();
        Z4Haken.registreer();
        reizen();

        // Voltooiingsboek voor zone 4.
        Voltooiing.registreer(new Voltooiing.ZoneBoek(
                "zone4", "vadsrijk.voltooiing.zone.zone4",
                "vr_kenner_van_de_lampionkust", 80_000L, Z4VerhaalRegistry::boek));

        // Tik-poort.
        TikWacht.post("Z4VerhaalRegistry:97", e -> {
            // On each server tick, the hooks run before the story, so story logic sees the hook
            // state of that same tick.
            Z4Haken.tick(e.getServer());
            Z4Verhaal.tick(e.getServer());
        });
        // Vangst bij het vissen.
        NeoForge.EVENT_BUS.addListener((ItemFishedEvent e) -> {
            // Only uncancelled catches made by a server-side player reach the fishing hook.
            if (!e.isCanceled() && e.getEntity() instanceof ServerPlayer p) Z4Haken.gevist(p);
        });

        // NPC-rollen en gebieden bij serverstart, met lage prioriteit.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, (ServerStartedEvent e) -> {
            // Low priority makes this run after normal-priority ServerStartedEvent listeners. Any
            // role they have bound is therefore already present when koppelAlsLeeg checks for it.
            rollen();
            gebieden();
        });
        // The command tree is rebuilt on every RegisterCommandsEvent, for example after a data
        // reload.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> commando(e));
    }

    /** Reizen: QuestMotor.REIZEN. */
    static void reizen() {
        // put replaces any earlier route list for z4_luchthaven outright.
        QuestMotor.REIZEN.put("z4_luchthaven", List.of(
                "schemerwortel", "kandijkom", "zwamzoet", "knuffelkamp"));
        // Kapiteins van eerdere zones krijgen de Lampionkust erbij.
        for (String npc : List.of("z3_kapitein", "kapitein", "luchtschipper", "z2_kapitein")) {
            // computeIfPresent skips captains that are not already in REIZEN. The list is copied
            // so it can be changed, gets REISKAART only if it is absent, and is stored again as an
            // immutable copy. For example, ["a","b"] becomes ["a","b","lampionkust"], and a second
            // call leaves it unchanged.
            QuestMotor.REIZEN.computeIfPresent(npc, (k, l) -> {
                List<String> n = new ArrayList<>(l);
                if (!n.contains(REISKAART)) n.add(REISKAART);
                return List.copyOf(n);
            });
        }
    }

    /** Rollen en dialogen voor de zone-4-NPC's en de zeilboot. */
    static void rollen() {
        // Luchtschip: reiskaart openen.
        NpcRollen.koppel("luchtschip_z4", Reiskaart::open);
        // Zeilboot: alleen een melding, tenzij er al een rol gekoppeld is.
        koppelAlsLeeg("z4_zeilboot", p -> p.sendSystemMessage(Component.translatable(
                "vadsrijk.z4verhaal.rol.zeilboot.nog").withStyle(ChatFormatting.AQUA)));

        // Eten en drinken uitdelen, met wachttijd.
        NpcRollen.koppel("z4_vissoep", p -> geef(p, "vissoep", "rol.vissoep"));
        // All three food roles share one GEHAD entry per player, so fetching limonade also blocks
        // vissoep and soep until the cooldown has passed.
        NpcRollen.koppel("z4_limonade", p -> geef(p, "limonade", "rol.limonade"));
        NpcRollen.koppel("z4_soep", p -> geef(p, "soepkom", "rol.soep"));
    }

    /** Koppelt een stub maar laat een eerdere (echte) rol staan. */
    private static void koppelAlsLeeg(String rol, Consumer<ServerPlayer> actie) {
        // A role that is already bound is left alone; the given action is only used when nothing
        // is bound yet.
        if (!NpcRollen.gekoppeld(rol)) NpcRollen.koppel(rol, actie);
    }

    /** Laatste uitdeling per speler: max. één per 2400 ticks. */
    private static final Map<UUID, Long> GEHAD = new ConcurrentHashMap<>();

    /**
     * The cooldown is measured in the game time of the player's level. With the last handout at
     * 10_000 and a current time of 12_000, the gap of 2_000 is under 2_400, so the player only
     * gets the gray refusal; from 12_400 on, the item is handed out. A player with no entry always
     * receives the item. GEHAD lives only in memory, so a server restart clears it.
     */
    static void geef(ServerPlayer p, String item, String tekst) {
        long nu = p.level().getGameTime();
        Long was = GEHAD.get(p.getUUID());
        if (was != null && nu - was < 2_400L) {
            p.sendSystemMessage(Component.translatable("vadsrijk.z4verhaal.rol.al")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // The timestamp is stored before the item is given. The message key is
        // "vadsrijk.z4verhaal." plus tekst, so "rol.vissoep" becomes
        // "vadsrijk.z4verhaal.rol.vissoep".
        GEHAD.put(p.getUUID(), nu);
        Questlog.geef(p, new ItemStack(item(item)));
        p.sendSystemMessage(Component.translatable("vadsrijk.z4verhaal." + tekst)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    static void gebieden() {
    }

    /** Voltooiingsboek: zone-4-quests, geheimen, bazen, kampvuren, rijdieren en gebieden. */
    static List<Voltooiing.Categorie> boek() {
        // T prefixes the generic completion-book keys and Z prefixes the zone-4 story keys used in
        // the categories below.
        String T = "vadsrijk.voltooiing.", Z = "vadsrijk.z4verhaal.";
        List<Voltooiing.Categorie> l = new ArrayList<>();

        // Main and side quests of zone 4 each get their own category through ZoneBoeken.quests,
        // with zone number 4.
        l.add(new Voltooiing.Categorie("hoofd", T + "cat.hoofd", "minecraft:writable_book",
                ZoneBoeken.quests(4, Quest.Soort.HOOFD)));
        l.add(new Voltooiing.Categorie("zij", T + "cat.zij", "minecraft:paper",
                ZoneBoeken.quests(4, Quest.Soort.ZIJ)));

        List<Voltooiing.Ding> geheim = new ArrayList<>();
        // Treasures come from the SCHAT positions, and each display name is built from the
        // "schat.naam." prefix plus the entry key, within the zone-4 areas.
        geheim.addAll(ZoneBoeken.geheimen("z4_schatten", Z4VerhaalPlekken.SCHAT,
                Z + "schat.naam.", GEBIEDEN_Z4));
        l.add(new Voltooiing.Categorie("geheim", T + "cat.geheim", "minecraft:chest", geheim));

        // Message bottles, cuddly toys and viewpoints follow the same geheimen pattern as the
        // treasures, each with its own progress key, position map and translation prefix.
        l.add(new Voltooiing.Categorie("flessenpost", T + "cat.flessenpost", "minecraft:glass_bottle",
                ZoneBoeken.geheimen("z4_flessenpost", Z4VerhaalPlekken.FLESSENPOST,
                        Z + "fles.titel.", GEBIEDEN_Z4)));
        l.add(new Voltooiing.Categorie("knuffel", T + "cat.knuffel", "minecraft:pink_wool",
                ZoneBoeken.geheimen("z4_knuffels", Z4VerhaalPlekken.KNUFFEL,
                        Z + "knuffel.", GEBIEDEN_Z4)));
        l.add(new Voltooiing.Categorie("uitzicht", T + "cat.uitzicht", "minecraft:spyglass",
                ZoneBoeken.geheimen("z4_uitzichten", Z4VerhaalPlekken.UITZICHT,
                        Z + "uitzicht.titel.", GEBIEDEN_Z4)));

        // Each boss entry carries its area, a boolean, the quest that leads to it, and two item
        // ids. The vliegervanger is tied to z4_wrak, an area that is not in GEBIEDEN_Z4.
        l.add(new Voltooiing.Categorie("baas", T + "cat.baas", "guhs:vr_kussenzwaard", List.of(
                ZoneBoeken.baas("zeeslurf", Z + "baas.zeeslurf", "z4_koraalbaai", false,
                        "z4_s05_zeeslurf", "guhs:vr_z4_baas_zeeslurf", "guhs:vr_z4_zeeslurf"),
                ZoneBoeken.baas("vliegervanger", Z + "baas.vliegervanger", "z4_wrak", false,
                        "z4_hq05_vliegervanger", "guhs:vr_z4_baas_vliegervanger",
                        "guhs:vr_z4_vliegervanger"))));
        // The campfire positions are copied into an immutable list from the KAMPVUUR map values,
        // in that map's iteration order.
        l.add(new Voltooiing.Categorie("kampvuur", T + "cat.kampvuur", "minecraft:campfire",
                ZoneBoeken.kampvuren(List.copyOf(Z4VerhaalPlekken.KAMPVUUR.values()), GEBIEDEN_Z4)));
        // Rijdieren van zone 4.
        ZoneBoeken.dieren(l, 4, RijdierSoort.ZEILBOOTJE, RijdierSoort.DUINHUPPER);
        // The area overview is the last category, after the mount categories that
        // ZoneBoeken.dieren adds to l.
        l.add(new Voltooiing.Categorie("gebieden", T + "cat.gebieden", "minecraft:map",
                ZoneBoeken.gebieden(GEBIEDEN_Z4)));
        return l;
    }

    /**
     * The tree hangs under "z4verhaal", inside the root from VadsrijkCommando.wortel, and needs
     * gamemaster permission level. Every subcommand acts on the player who runs it, so
     * getPlayerOrException makes them fail from the console. For "quest", the literals start,
     * klaar and af map to questDo codes 0, 1 and 2.
     */
    static void commando(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> z = Commands.literal("z4verhaal")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

        // Klaarzetten: zones 2+3 klaar (vlaggen + quests + level 50).
        z.then(Commands.literal("klaarzetten").executes(c -> {
            // The player is brought past zones 2 and 3 and raised to at least level 50 before the
            // hint is sent.
            ServerPlayer p = c.getSource().getPlayerOrException();
            klaarzetten(p);
            c.getSource().sendSuccess(() -> Component.literal(
                    "Zone 3 klaar + level 50: praat met Ordemeester Wasja in de "
                  + "Nestkapel (z4_hq01), of /guhs vadsrijk z4verhaal vlieg."), false);
            return 1;
        }));

        // Hoofdlijn stap 1..7: eerdere stappen klaar, deze stap aanzetten.
        z.then(Commands.literal("hoofdlijn")
                .then(Commands.argument("stap", IntegerArgumentType.integer(1, 7)).executes(c -> {
                    // IntegerArgumentType already limits n to 1..7. When the step cannot be found,
                    // the reply shows "?" in place of a quest id.
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    int n = IntegerArgumentType.getInteger(c, "stap");
                    Quest q = naarStap(p, n);
                    c.getSource().sendSuccess(() -> Component.literal(
                            "Hoofdlijn stap " + n + ": " + (q == null ? "?" : q.id()) + " loopt nu."), false);
                    return 1;
                })));

        // Skip: alle doelen van de lopende zone-4-hoofdquest vullen.
        z.then(Commands.literal("skip").executes(c -> {
            // Only the first active quest that is both a main quest and starts with "z4_" is
            // filled. If there is none, the command returns 0 with a failure message.
            ServerPlayer p = c.getSource().getPlayerOrException();
            for (Quest q : Questlog.actieve(p)) {
                if (q.id().startsWith("z4_") && q.hoofd()) {
                    vul(p, q);
                    c.getSource().sendSuccess(() -> Component.literal(
                            "Alle doelen van " + q.id() + " klaar: lever in bij " + q.inleveren()),
                            false);
                    return 1;
                }
            }
            c.getSource().sendFailure(Component.literal("Geen lopende zone-4-hoofdquest."));
            return 0;
        }));

        // Quest los starten, vullen of afronden.
        z.then(Commands.literal("quest")
                .then(Commands.argument("id", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                Quests.alle().keySet().stream()
                                        .filter(k -> k.startsWith("z4_")), b))
                        .then(Commands.literal("start").executes(c -> questDo(
                                c.getSource(), StringArgumentType.getString(c, "id"), 0)))
                        .then(Commands.literal("klaar").executes(c -> questDo(
                                c.getSource(), StringArgumentType.getString(c, "id"), 1)))
                        .then(Commands.literal("af").executes(c -> questDo(
                                c.getSource(), StringArgumentType.getString(c, "id"), 2)))));

        // /tp naar plek.
        z.then(Commands.literal("tp")
                .then(Commands.argument("plek", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                tpPlekken().keySet(), b))
                        .executes(c -> {
                            // The map is rebuilt on every call, so the keys match the ones offered
                            // as suggestions.
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            BlockPos b = tpPlekken().get(StringArgumentType.getString(c, "plek"));
                            ServerLevel sl = Vadsrijk.level(c.getSource().getServer());
                            // An unknown key, or no Vadsrijk level on this server, ends the
                            // command with 0 and no teleport.
                            if (b == null || sl == null) {
                                c.getSource().sendFailure(Component.literal("Onbekende plek."));
                                return 0;
                            }
                            // The player lands one block east of the stored position, centred on
                            // that block, at the floor height Npcs.vloer finds there. Movement is
                            // reset to zero and the current rotation is kept. For b = (100, 64,
                            // -20), x is 101.5 and z is -19.5.
                            p.teleport(new TeleportTransition(sl, new Vec3(
                                    b.getX() + 1.5, Npcs.vloer(sl, b.offset(1, 0, 0)),
                                    b.getZ() + 0.5), Vec3.ZERO, p.getYRot(), p.getXRot(),
                                    TeleportTransition.DO_NOTHING));
                            return 1;
                        })));

        // Toneelstukjes.
        for (String s : new String[]{"opening", "vlieg", "mist", "feest", "wolkwal",
                "cliffhanger", "wrak", "zeeslurf"}) {
            // Each literal gets its own lambda that captures s. The default branch handles
            // "zeeslurf", the only name that has no explicit case.
            z.then(Commands.literal(s).executes(c -> {
                ServerPlayer p = c.getSource().getPlayerOrException();
		                switch (s) {
		                    case "opening" -> Z4Verhaal.opening(p);
		                    case "vlieg" -> Z4Verhaal.vlieg(p);
		                    case "mist" -> Z4Verhaal.mist(p);
		                    case "feest" -> Z4Verhaal.feest(p);
		                    case "wolkwal" -> Z4Verhaal.wolkwal(p);
		                    case "cliffhanger" -> Z4Verhaal.cliffhanger(p);
		                    case "wrak" -> Z4Verhaal.wrak(p);
                    default -> Z4Verhaal.zeeslurf(p);
                }
                return 1;
            }));
        }

        z.then(Commands.literal("status").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // The denominators 12, 8 and 6 are fixed in the message text and are not derived from
            // the data.
            c.getSource().sendSuccess(() -> Component.literal(
                    "zone4_klaar=" + Z4VerhaalApi.zone4Klaar(p)
                            + " z5_luchtschip_open=" + Z4VerhaalApi.luchtschipNaarHoogvads(p)
                            + " zeilboot=" + Z4VerhaalApi.heeftZeilboot(p)
                            + " knuffeltij=" + Z4VerhaalApi.knuffeltij(p) + "/12"
                            + " knuffels=" + Questlog.map(p, "z4_knuffels").size() + "/8"
		                            + " flessenpost=" + Questlog.map(p, "z4_flessenpost").size() + "/6"), false);
            return 1;
        }));

        z.then(Commands.literal("vergeet").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Story and hook state are cleared first, then every quest whose id starts with "z4_",
            // then the three zone-4 flags.
            Z4Verhaal.vergeet(p);
            Z4Haken.vergeet(p);
            for (Quest q : Quests.alle().values()) {
                if (q.id().startsWith("z4_")) Questlog.vergeet(p, q.id());
            }
            for (String v : List.of("zone4_klaar", "z5_luchtschip_open", "z4_zeilboot")) {
                Questlog.zetVlag(p, v, false);
            }
            // Removing the "npc:z4_" markers means zone-4 NPCs count as unseen again.
            Spelers.data(p).gezien.removeIf(s -> s.startsWith("npc:z4_"));
            c.getSource().sendSuccess(() -> Component.literal(
                    "Zone 4 vergeten: quests, knuffels, geheimen, scènes."), false);
            return 1;
        }));
        // wortel wraps the finished tree before it is registered with the dispatcher.
        event.getDispatcher().register(VadsrijkCommando.wortel(z));
    }

    /** Zet zones 2+3 klaar (vlaggen, quests, level 50) — de poort naar zone 4. */
    static void klaarzetten(ServerPlayer p) {
        // Only main quests from zones 2 and 3 that are not yet done are completed, so running this
        // twice does not complete them again.
        for (Quest q : Quests.alle().values()) {
            if (q.soort() == Quest.Soort.HOOFD
                    && (q.id().startsWith("z2_") || q.id().startsWith("z3_"))
                    && !Questlog.klaar(p, q.id())) {
                Questlog.voltooi(p, q);
            }
        }
        Questlog.zetVlag(p, "zone2_klaar", true);
        Questlog.zetVlag(p, "zone3_klaar", true);
        // The level is only ever raised, never lowered.
        if (Spelers.level(p) < 50) Spelers.zetLevel(p, 50);
    }

    /** Hoofdlijn stap n (1..7) aanzetten. */
    static Quest naarStap(ServerPlayer p, int n) {
        // Zone-4 main quests are counted in the iteration order of Quests.alle(). Quests before
        // step n are completed; step n is forgotten and accepted again, so it starts fresh; later
        // quests are left untouched. If fewer than n such quests exist, the result is null.
        klaarzetten(p);
        int i = 0;
        Quest stap = null;
        for (Quest q : Quests.alle().values()) {
            if (!q.hoofd() || !q.id().startsWith("z4_")) continue;
            i++;
            if (i < n) {
                if (!Questlog.klaar(p, q.id())) Questlog.voltooi(p, q);
                // Na hq02 hoort de zeilboot-vlag aan te staan.
                if (q.id().equals("z4_hq02_knuffeltij")) Questlog.zetVlag(p, "z4_zeilboot", true);
            } else if (i == n) {
                Questlog.vergeet(p, q.id());
                Questlog.neemAan(p, q);
                stap = q;
            }
        }
        // The minimum level is 49 + n, so step 3 gives 52. For step 1 this asks for 50, which
        // klaarzetten has already ensured.
        if (Spelers.level(p) < 49 + n) Spelers.zetLevel(p, 49 + n);
        return stap;
    }

    static void vul(ServerPlayer p, Quest q) {
        // Each goal is counted up by its own n, with a predicate that matches only that exact goal
        // object, so other goals of the same type are not advanced.
        for (Quest.Doel d : q.doelen()) Questlog.tel(p, d.type(), x -> x == d, d.n());
    }

    /**
     * wat is 0 for start, 1 for fill and 2 for fill and complete. A source that is not a player
     * silently returns 0.
     */
    private static int questDo(CommandSourceStack src, String id, int wat) {
        ServerPlayer p;
        try { p = src.getPlayerOrException(); } catch (CommandSyntaxException e) { return 0; }
        Quest q = Quests.van(id);
        if (q == null) {
            src.sendFailure(Component.literal("Onbekende quest: " + id));
            return 0;
        }
        // A start always resets the quest. Fill and complete only accept the quest first when it
        // is neither active nor done.
        if (wat == 0 || (!Questlog.actief(p, id) && !Questlog.klaar(p, id))) {
            Questlog.vergeet(p, id);
            Questlog.neemAan(p, q);
        }
        if (wat >= 1) vul(p, q);
        // Completion is skipped if the quest is already done. Its finishing action only runs when
        // it begins with "start:".
        if (wat == 2 && !Questlog.klaar(p, id)) {
            Questlog.voltooi(p, q);
            if (q.actieKlaar().startsWith("start:")) QuestMotor.doeActie(p, q.actieKlaar(), null);
        }
        src.sendSuccess(() -> Component.literal(
                id + (wat == 0 ? " gestart" : wat == 1
                        ? ": alle doelen klaar, lever in bij " + q.inleveren()
                        : " afgerond")), false);
        return 1;
    }

    static Map<String, BlockPos> tpPlekken() {
        // NPC keys are kept as they are, and every other group gets a prefix. The LinkedHashMap
        // keeps insertion order for suggestions, and a later put with the same key overwrites the
        // earlier position.
        Map<String, BlockPos> m = new LinkedHashMap<>(Z4VerhaalPlekken.NPC);
        Z4VerhaalPlekken.POI.forEach((k, v) -> m.put("poi." + k, v));
        Z4VerhaalPlekken.TIJKNUFFEL.forEach((k, v) -> m.put("tij." + k, v));
        // Wreck toys use the same "tij." prefix as tide toys, so when a key matches, the wreck
        // position wins.
        Z4VerhaalPlekken.WRAKKNUFFEL.forEach((k, v) -> m.put("tij." + k, v));
        Z4VerhaalPlekken.KNUFFEL.forEach((k, v) -> m.put("knuffel." + k, v));
        Z4VerhaalPlekken.FLESSENPOST.forEach((k, v) -> m.put("fles." + k, v));
        Z4VerhaalPlekken.SCHAT.forEach((k, v) -> m.put("schat." + k, v));
        Z4VerhaalPlekken.UITZICHT.forEach((k, v) -> m.put("uitzicht." + k, v));
        return m;
    }
}
