/*
 * Registers Zone 3's items and wires the zone into the mod. A static initializer puts quest and
 * find items on a deferred item register, and register() hands that register to the mod bus.
 * register() also initializes NPCs and hooks, adds the zone's completion book, a per-tick handler,
 * a server-started listener and a command listener. On server start the zone's areas are added to
 * the area grid when missing. The book is assembled by boek() from quest, secret, boss, lookout,
 * campfire, pet, mount and area entries.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.npc;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.Consumables;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken;
import nl.qualero.guhs.world.TikWacht;

/** Koppel-registratie (items, NPC's, quests, verhaal) en bootstrap-hulpen voor Zone 3. */
public final class Z3NpcRegistry {

    private Z3NpcRegistry() {}

    // ---- Items ----
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("guhs");
    /**
     * Maps each short quest-item id to its deferred handle, in registration order; only the static
     * block fills it, and item() reads from it.
     */
    public static final Map<String, DeferredItem<Item>>
            QUEST_ITEMS = new LinkedHashMap<>();
    /**
     * Find items are registered under "vr_z3_vondst_" plus each name, but their handles are not
     * kept, so item() cannot return them.
     */
    public static final List<String> VONDST_ITEMS = List.of(
            "pluimkuiken", "boomvolklichtje", "rookpotjes", "imkerpak", "stille_koningin",
            "grauwe_honing", "kaal_muisje");

    // ---- Spelerverhaal-tags ----
    public static final String VAHOEGJE = "vahoegje";

    /** Vahoegje (huisdier). De instantie woont in [Z3BazenRegistry]. */
    public static final Huisdier VAHOEGJE_PET =
            Z3BazenRegistry.PET_VAHOEGJE;

    /** De Z3-gebieden (voor voltooiingsboek + uitkijken + gebieden-categorie). */
    public static final List<String> GEBIEDEN_Z3 = List.of(
            "z3_honingtak", "z3_kruinzee", "z3_takkenbanen", "z3_zeppelinwerf",
            "z3_schorsstad", "z3_stamspiraal", "z3_wortelvelden", "z3_wortelduister", "z3_hart");

    static {
        // Each id becomes "vr_z3_npc_" plus the id; moerasbloem stacks to 64 and every other id in
        // this array to 16.
        for (String id : new String[]{"hartsplinter", "piepje", "nestlantaarn", "boomvolkkaart",
                "bleu_brief", "grauwe_brief", "drakenei", "moerasbloem", "mika_bevel"}) {
            // Properties are passed as a supplier, so the Item is only built when the register
            // creates its entries, not while this class loads.
            QUEST_ITEMS.put(id, ITEMS.registerSimpleItem(
                    "vr_z3_npc_" + id, () -> new Item.Properties()
                            .stacksTo(id.equals("moerasbloem") ? 64 : 16)));
        }
        // Honingthee: eetbaar + drinkbaar, voeding 4 / verzadiging 0,6.
        QUEST_ITEMS.put("honingthee", ITEMS.registerSimpleItem(
                "vr_z3_npc_honingthee", () -> new Item.Properties()
                        .stacksTo(16)
                        .food(new FoodProperties.Builder()
                                .nutrition(4).saturationModifier(0.6f).alwaysEdible().build(),
                                Consumables.defaultDrink()
                                        .build())));
        // Runs after the quest items, so the find items follow them in the register's entry order.
        for (String v : VONDST_ITEMS) {
            ITEMS.registerSimpleItem("vr_z3_vondst_" + v,
                    () -> new Item.Properties().stacksTo(16));
        }
    }

    /**
     * Only works once registration has filled the handle; an id not in QUEST_ITEMS, such as a
     * find-item name, makes get(id) return null and throws a NullPointerException.
     */
    public static Item item(String id) {
        return QUEST_ITEMS.get(id).get();
    }

    public static void register(IEventBus modBus) {
        // The static block has already queued every item by the time this runs, because it
        // executes when the class is first loaded.
        ITEMS.register(modBus);
        Z3Npcs.init();
        Z3Haken.registreer();

        // boek is passed as a method reference rather than its result, so the category list is not
        // built here.
        Voltooiing.registreer(new Voltooiing.ZoneBoek("zone3", "vadsrijk.voltooiing.zone.zone3",
                "vr_kenner_van_de_schemerwortel", 60_000L, Z3NpcRegistry::boek));

        // Each tick runs hooks, then story, then life, all with the same server instance.
        TikWacht.post("Z3NpcRegistry:74", e -> {
            Z3Haken.tick(e.getServer());
            Z3Verhaal.tick(e.getServer());
            Z3Leven.tick(e.getServer());
        });
        // LOW priority lets normal-priority ServerStartedEvent listeners run first; roles are
        // linked before the links are registered and the areas are added.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, (ServerStartedEvent e) -> {
            Z3Rollen.koppel();
            Z3Koppelingen.registreer();
            gebieden();
        });
        // The method reference's parameter type selects RegisterCommandsEvent as the event this
        // listener receives.
        NeoForge.EVENT_BUS.addListener(Z3NpcRegistry::commando);
    }

    /** De Z3-plekken als {@link Gebieden.Gebied} in de grid, voor zover nog niet aanwezig. */
    static void gebieden() {
        // Areas whose id Gebieden already knows are skipped, so a second server start in the same
        // process adds no duplicates.
        for (Z3NpcPlekken.Gebied g : Z3NpcPlekken.GEBIEDEN) {
            if (Gebieden.van(g.id()) == null) {
                // Copies every field of the zone-local area record into the grid's own Gebied
                // type.
                Gebieden.voegVooraan(new Gebieden.Gebied(g.id(), g.minX(), g.minZ(), g.maxX(),
                        g.maxZ(), g.minLv(), g.maxLv(), g.stad()));
            }
        }
    }

    /**
     * Builds a fresh list on each call; categories appear in the order they are added here.
     */
    static List<Voltooiing.Categorie> boek() {
        String p = "vadsrijk.voltooiing.";
        List<Voltooiing.Categorie> c = new ArrayList<>();
        c.add(new Voltooiing.Categorie("hoofd", p + "cat.hoofd", "minecraft:writable_book",
                ZoneBoeken.quests(3, Quest.Soort.HOOFD)));
        c.add(new Voltooiing.Categorie("zij", p + "cat.zij", "minecraft:paper",
                ZoneBoeken.quests(3, Quest.Soort.ZIJ)));
        // Clues, treasures and reliefs are merged into one secret category, while plushies get a
        // category of their own.
        List<Voltooiing.Ding> geheim = new ArrayList<>();
        geheim.addAll(ZoneBoeken.geheimen("z3_aanwijzingen", Z3NpcPlekken.AANWIJZING,
                "vadsrijk.z3npc.aanwijzing.titel.", GEBIEDEN_Z3));
        geheim.addAll(ZoneBoeken.geheimen("z3_schatten", Z3NpcPlekken.SCHAT,
                "vadsrijk.z3npc.schat.naam.", GEBIEDEN_Z3));
        geheim.addAll(ZoneBoeken.geheimen("z3_reliefs", Z3NpcPlekken.RELIEF,
                "vadsrijk.z3npc.relief.titel.", GEBIEDEN_Z3));
        c.add(new Voltooiing.Categorie("geheim", p + "cat.geheim", "minecraft:chest", geheim));
        c.add(new Voltooiing.Categorie("knuffel", p + "cat.knuffel", "minecraft:pink_wool",
                ZoneBoeken.geheimen("z3_knuffels", Z3NpcPlekken.KNUFFEL, "vadsrijk.z3npc.knuffel.", GEBIEDEN_Z3)));
        // The boolean is true only for imker, which also passes no trailing item id;
        // kruinroofvogel passes null in the fourth text position, where the other bosses give an
        // id.
        c.add(new Voltooiing.Categorie("baas", p + "cat.baas", "guhs:vr_kussenzwaard", List.of(
                ZoneBoeken.baas("roquefort", "vadsrijk.z3npc.baas.roquefort", "z3_zeppelinwerf",
                        false, "z3_hq08_werf", "guhs:vr_z3_baas_roquefort"),
                ZoneBoeken.baas("kruinroofvogel", "vadsrijk.z3npc.baas.kruinroofvogel", "z3_kruinzee",
                        false, null, "guhs:vr_z3_baas_kruinroofvogel"),
                ZoneBoeken.baas("piepvel", "vadsrijk.z3npc.baas.piepvel", "z3_schorsstad",
                        false, "z3_hq10_piepvel", "guhs:vr_z3_baas_piepvel"),
                ZoneBoeken.baas("bleu", "vadsrijk.z3npc.baas.bleu", "z3_hart",
                        false, "z3_hq13_hart", "guhs:vr_z3_baas_bleu"),
                ZoneBoeken.baas("vahoegnir", "vadsrijk.z3npc.baas.vahoegnir", "z3_kruinzee",
                        false, "z3_hq14_vahoegnir", "guhs:vr_z3_baas_vahoegnir"),
                // Optionele baas in de Honingtak.
                ZoneBoeken.baas("imker", "vadsrijk.z3npc.baas.imker", "z3_honingtak",
                        true, "z3_geheim_imker"))));
        c.add(new Voltooiing.Categorie("uitkijk", p + "cat.uitkijk", "minecraft:spyglass",
                ZoneBoeken.uitkijken(Z3WereldPlekken.UITKIJKEN, GEBIEDEN_Z3)));
        c.add(new Voltooiing.Categorie("kampvuur", p + "cat.kampvuur", "minecraft:campfire",
                ZoneBoeken.kampvuren(Z3WereldPlekken.KAMPVUREN, GEBIEDEN_Z3)));
        c.add(new Voltooiing.Categorie("huisdier", p + "cat.huisdier", "minecraft:lead",
                ZoneBoeken.huisdieren(3)));
        c.add(new Voltooiing.Categorie("rijdier", p + "cat.rijdier", "minecraft:saddle",
                ZoneBoeken.rijdieren(RijdierSoort.PLUIMGUH)));
        c.add(new Voltooiing.Categorie("gebieden", p + "cat.gebieden", "minecraft:map",
                ZoneBoeken.gebieden(GEBIEDEN_Z3)));
        return c;
    }

    /**
     * Builds /z3npc under the shared root from VadsrijkCommando.wortel, limited to gamemaster
     * permission level.
     */
    static void commando(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> b =
                Commands.literal("z3npc").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        // Each name gets its own literal, and the lambda captures that name; the default branch
        // cannot be reached because s always comes from this array.
        for (String s : new String[]{"opening", "bam", "nest", "f1", "ei", "rit", "finale",
                "cliffhanger", "f2"}) {
            b.then(Commands.literal(s).executes(c -> {
                // Throws a command failure when the source is not a player, for example the server
                // console.
                ServerPlayer p = c.getSource().getPlayerOrException();
                switch (s) { case "opening" -> Z3Verhaal.opening(p); case "bam" -> Z3Verhaal.bam(p);
                    case "nest" -> Z3Verhaal.nest(p); case "f1" -> Z3Verhaal.flashF1(p);
                    case "ei" -> Z3Verhaal.ei(p); case "rit" -> Z3Verhaal.rit(p);
                    case "finale" -> Z3Verhaal.finale(p); case "cliffhanger" -> Z3Verhaal.cliffhanger(p);
                    case "f2" -> Z3Verhaal.flashF2(p); default -> Z3Verhaal.cliffhanger(p); }
                return 1;
            }));
        }
        b.then(Commands.literal("klaarzetten").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Completes every main quest whose id starts with "z2_" that is not yet done; quests
            // already done are skipped, so none is completed twice.
            for (Quest q : Quests.alle().values()) {
                if (q.soort() == Quest.Soort.HOOFD && q.id().startsWith("z2_")
                        && !Questlog.klaar(p, q.id())) {
                    Questlog.voltooi(p, q);
                }
            }
            // Sets the zone-two flag even when no quest needed completing.
            Questlog.zetVlag(p, "zone2_klaar", true);
            // Only raises the level: a level 12 player becomes 30, while a level 45 player stays
            // at 45.
            if (Spelers.level(p) < 30) Spelers.zetLevel(p, 30);
            c.getSource().sendSuccess(() -> Component.literal(
                    "Zone 2 klaar + level 30: praat met Kapitein Poolster in Kandijkom (z3_hq01) "
                            + "of bel de scheepsbel."), false);
            return 1;
        }));
        // Clears both the player's story state and hook state, so Zone 3 can be replayed from the
        // start.
        b.then(Commands.literal("vergeet").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            Z3Verhaal.vergeet(p);
            Z3Haken.vergeet(p);
            return 1;
        }));
        // The literal is wrapped in the shared vadsrijk root before registration, so z3npc is
        // reached as a subcommand of that root.
        event.getDispatcher().register(VadsrijkCommando.wortel(b));
    }
}
