package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRegistry;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.world.TikWacht;

/**
 * Het ambachtsverhaal: per zone een keten van hoofdquests (verzamelen → maken) die vóór een
 * volgende hoofdquest ligt. Wie die volgende quest al begonnen is, krijgt de gemiste stappen
 * alsnog aangeboden.
 */
public final class AmbachtVerhaal {

    private AmbachtVerhaal() {}

    /** Een keten van ambachtsstappen in een zone; volgende is de hoofdquest die op de laatste stap wacht. */
    public record Keten(String id, int zone, List<String> quests, String volgende) {}

    /**
     * Order matters here. eersteOpen and eersteOpenLees return the first hit in list order. Within
     * a chain, fouten() expects each step to wait on the one before it, and volgende to wait on
     * the last step.
     */
    public static final List<Keten> KETENS = List.of(
            new Keten("les", 1,
                    List.of("hq03d_knutsel", "hq03e_verzamelen", "hq03f_maken"),
                    "hq04_kampvuur"),
            new Keten("z1", 1, List.of("hq10a_zwamhout", "hq10b_tempelsleutel"), "hq11_opperzwam"),
            new Keten("z2", 2, List.of("z2_hq06a_ijsforellen", "z2_hq06b_kandijsoep"), "z2_hq07_onder_het_ijs"),
            new Keten("z3", 3, List.of("z3_hq07a_hars", "z3_hq07b_lijmdrankje"), "z3_hq08_werf"),
            new Keten("z4", 4, List.of("z4_hq05a_koraal", "z4_hq05b_lampion"), "z4_hq06_feest"),
            new Keten("z5", 5, List.of("z5_hq08a_wolkenwol", "z5_hq08b_dekentje"), "z5_hq10_stormrand"),
            new Keten("z6", 6, List.of("z6_hq07a_zijde", "z6_hq07b_kompaskoord"), "z6_hq08_sterrenwacht"),
            new Keten("z7", 7, List.of("z7_hq02a_vadskoper", "z7_hq02b_raderkoppeling"), "z7_hq03_raderstation"));

    /** Verhaalrecept → de ketenstap waarin het gemaakt moet worden. */
    public static final Map<String, String> RECEPT_STAP = Map.of(
            "tempelsleutel", "hq10b_tempelsleutel",
            "warme_kandijsoep", "z2_hq06b_kandijsoep",
            "lijmdrankje", "z3_hq07b_lijmdrankje",
            "koraallampion", "z4_hq05b_lampion",
            "wolkendekentje", "z5_hq08b_dekentje",
            "kompaskoord", "z6_hq07b_kompaskoord",
            "raderkoppeling", "z7_hq02b_raderkoppeling");

    /** De verhaalvoorwerpen, één per verhaalrecept. */
    public static final DeferredRegister.Items ITEMS_REG = DeferredRegister.createItems("guhs");
    public static final java.util.Map<String, net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.Item>> ITEMS =
            new java.util.LinkedHashMap<>();

    static {
        // These ids must match the RECEPT_STAP keys and the ids used in recepten(); ITEMS.get on a
        // missing id returns null and the recipe supplier then fails. Registered names become, for
        // example, "vr_amb_verhaal_kompaskoord".
        for (String id : List.of("tempelsleutel", "warme_kandijsoep", "lijmdrankje",
                "koraallampion", "wolkendekentje", "kompaskoord", "raderkoppeling")) {
            ITEMS.put(id, ITEMS_REG.registerSimpleItem("vr_amb_verhaal_" + id,
                    () -> NpcRegistry.metLore(new net.minecraft.world.item.Item.Properties().stacksTo(1)
                            .rarity(net.minecraft.world.item.Rarity.RARE), id, "vr_amb_verhaal_", id)));
        }
    }

    /** Werkplek-poi → de NPC die daar werkt; de poi volgt waar die NPC geplaatst wordt. */
    public static final Map<String, String> WERK_POI = Map.of(
            "amb_smidse_z1", "amb_smid_z1",
            "amb_keuken_z2", "amb_kok_z2",
            "amb_keuken_z3", "amb_kok_z3");

    /** Zet de ambachtsplekken uit de wereld-poi's in QuestPlek. */
    static void plekken() {
        poi("ambacht_brug_kamp", 1, "ambacht_brug_kamp");
        poi("ambacht_knutsel", 1, "ambacht_knutsel");
        poi("ambacht_groeve", 1, "ambacht_groeve.midden");
        poi("ambacht_bloemenwei", 1, "ambacht_bloemenwei.midden");
        poi("ambacht_visvijver", 1, "ambacht_visvijver.midden");
        poi("ambacht_smederij", 1, "ambacht_smederij.voor");
        poi("ambacht_keuken", 1, "ambacht_keuken.voor");
        // Zone 1
        poi("amb_z1_hout", 1, "kampvuur_sporenwoud_1");
        poi("amb_z1_erts", 1, "kampvuur_druipgrotten_1");
        poi("amb_smidse_z1", 1, "plein");
        // Zone 2
        poi("amb_z2_vis", 2, "kampvuur_knuffelmeer_1");
        poi("amb_keuken_z2", 2, "plein");
        // Zone 3
        poi("amb_z3_hout", 3, "lichtkeverbos");
        poi("amb_z3_korf", 3, "raatweide_plein");
        poi("amb_keuken_z3", 3, "markt");
        // Zone 4
        poi("amb_z4_duik", 4, "duiksteiger");
        // Zone 5
        poi("amb_z5_wol", 5, "staartpark_prieel");
        poi("amb_z5_erts", 5, "z5w_noordvin");
        // Zone 6
        poi("amb_z6_zijde", 6, "palmenkloven_moerbei");
        poi("amb_z6_erts", 6, "zoutgrot_mijn");
        // Zone 7
        poi("amb_z7_erts", 7, "kopermijn_ingang");
        poi("amb_z7_hout", 7, "wortelhoeve");
    }

    private static void poi(String id, int zone, String wereldPoi) {
        net.minecraft.core.BlockPos b = AmbachtPlekken.plek(zone, wereldPoi);
        // When the world poi is not found, any existing entry for id stays unchanged.
        if (b != null) QuestPlek.POI.put(id, b);
    }

    /** Een NPC is geplaatst: zijn werkplek-poi's wijzen voortaan naar die plek. */
    static void geplaatst(String npc, net.minecraft.core.BlockPos plek) {
        // An NPC may own several pois, and every poi mapped to it is moved. These entries replace
        // what plekken() set for the same id.
        for (Map.Entry<String, String> e : WERK_POI.entrySet()) {
            if (e.getValue().equals(npc)) QuestPlek.POI.put(e.getKey(), plek);
        }
    }

    /** Ingelogde spelers die nog bijgewerkt moeten worden, met de tik waarop dat mag (0 = nog niet gezet). */
    private static final java.util.Map<java.util.UUID, Long> WACHT =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Om de seconde: wie zo'n 3 seconden ingelogd en in het Vadsrijk is, wordt bijgewerkt. */
    static void tik(net.minecraft.server.MinecraftServer server) {
        if (WACHT.isEmpty() || server.getTickCount() % 20 != 7) return;
        long nu = server.getTickCount();
        // Entries are removed while this loop iterates. That works because WACHT is a
        // ConcurrentHashMap, whose iterator tolerates removal; a plain HashMap would throw
        // ConcurrentModificationException.
        for (Map.Entry<java.util.UUID, Long> e : WACHT.entrySet()) {
            // 0 marks a login this loop has not seen yet. The deadline becomes 60 ticks later, so
            // with the once-per-second check the update lands 3 to 4 seconds after login.
            if (e.getValue() == 0L) { e.setValue(nu + 60L); continue; }
            if (nu < e.getValue()) continue;
            net.minecraft.server.level.ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            // If the player is no longer online, the entry is dropped instead of waiting.
            if (p == null) { WACHT.remove(e.getKey()); continue; }
            // A player outside the Vadsrijk keeps their entry and is retried every second until
            // they enter it.
            if (!Vadsrijk.in(p)) continue;
            // The entry is removed before bijwerken, so each login triggers at most one update.
            WACHT.remove(e.getKey());
            bijwerken(p);
        }
    }

    /** Registreert de verhaalrecepten en het kookrecept voor het kleine vadsdrankje. */
    static void recepten() {
        // The DeferredItem is looked up inside the supplier, when a stack is made, not when the
        // recipe is registered.
        Recepten.verhaalRecept("tempelsleutel", Ambacht.SMEDEN, 5, 1,
                () -> new net.minecraft.world.item.ItemStack(AmbachtVerhaal.ITEMS.get("tempelsleutel").get()),
                Recepten.ingredient(4, "zwamsteel"), Recepten.ingredient(4, "pluisijzer"));
        Recepten.verhaalRecept("warme_kandijsoep", Ambacht.KOKEN, 12, 2,
                () -> new net.minecraft.world.item.ItemStack(AmbachtVerhaal.ITEMS.get("warme_kandijsoep").get()),
                Recepten.ingredient(5, "spiegelforel"));
        Recepten.verhaalRecept("lijmdrankje", Ambacht.KOKEN, 22, 3,
                () -> new net.minecraft.world.item.ItemStack(AmbachtVerhaal.ITEMS.get("lijmdrankje").get()),
                Recepten.ingredient(3, "roze_hars"), Recepten.ingredient(2, "schemerhoning"));
        Recepten.verhaalRecept("koraallampion", Ambacht.SMEDEN, 32, 4,
                () -> new net.minecraft.world.item.ItemStack(AmbachtVerhaal.ITEMS.get("koraallampion").get()),
                Recepten.ingredient(4, "roze_koraal"), Recepten.ingredient(2, "zeesponsje"));
        Recepten.verhaalRecept("wolkendekentje", Ambacht.SMEDEN, 40, 5,
                () -> new net.minecraft.world.item.ItemStack(AmbachtVerhaal.ITEMS.get("wolkendekentje").get()),
                Recepten.ingredient(5, "wolkenwol"));
        Recepten.verhaalRecept("kompaskoord", Ambacht.SMEDEN, 40, 6,
                () -> new net.minecraft.world.item.ItemStack(AmbachtVerhaal.ITEMS.get("kompaskoord").get()),
                Recepten.ingredient(3, "zijdedraad"), Recepten.ingredient(2, "sterrengoud"));
        Recepten.verhaalRecept("raderkoppeling", Ambacht.SMEDEN, 48, 7,
                () -> new net.minecraft.world.item.ItemStack(AmbachtVerhaal.ITEMS.get("raderkoppeling").get()),
                Recepten.ingredient(3, "vadskoper"), Recepten.ingredient(2, "smeerhars"));
        // Klein vadsdrankje: gewoon kookrecept van het laagste level
        Recepten.WAREN.put("klein_vadsdrankje",
                () -> new net.minecraft.world.item.ItemStack(
                        nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul.KLEIN_VADSDRANKJE.get()));
        Recepten.ALLE.put("klein_vadsdrankje", new Recepten.Recept("klein_vadsdrankje", Ambacht.KOKEN, 1, 1,
                List.of(Recepten.ingredient(1, "klodderklaver")), "item:klein_vadsdrankje",
                3));
    }

    /** Registreert items, recepten, haken, plekken en de listeners voor het bijwerken bij inloggen. */
    public static void register(IEventBus modBus) {
        ITEMS.size();                       // raakt ITEMS aan vóór de registratie
        ITEMS_REG.register(modBus);
        recepten(); EilandRegistratie.registreer();
        Zone6Haken.registreer();
        Zone7Haken.registreer();
        NiemandslandHaken.registreer();
        Zone8Haken.registreer();
        Zone9Haken.registreer();
        PiepHaken.registreer();
        plekken();
        // Wat via de materiaaltas binnenkomt telt ook voor de oogstdoelen
        MateriaalTas.GEGEVEN.add(AmbachtVerhaal::verzameld);
        // Wie inlogt wordt na een korte wachttijd bijgewerkt
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent e) -> {
                    net.minecraft.world.entity.player.Player speler = e.getEntity();
                    // A new login resets the entry to 0, which restarts the wait.
                    if (speler instanceof net.minecraft.server.level.ServerPlayer p) WACHT.put(p.getUUID(), 0L);
                });
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) ->
                        WACHT.remove(e.getEntity().getUUID()));

        TikWacht.post("AmbachtVerhaal.tik", e -> tik(e.getServer()));
    }

    /** Voltooide en totale ketenstappen t/m zone n. */
    public static int[] telling(ServerPlayer p, int n) {
        int klaar = 0;
        int alle = 0;
        for (Keten k : KETENS) {
            // Zones up to and including n count; an n below 1 matches no chain.
            if (k.zone() > n) continue;
            for (String q : k.quests()) {
                alle++;
                if (Questlog.klaar(p, q)) klaar++;
            }
        }
        return new int[]{klaar, alle};
    }

    /** Als telling, maar via Questlog.klaarLees. */
    public static int[] tellingLees(ServerPlayer p, int n) {
        int klaar = 0, alle = 0;
        for (Keten k : KETENS) {
            if (k.zone() > n) continue;
            for (String q : k.quests()) { alle++; if (Questlog.klaarLees(p, q)) klaar++; }
        }
        return new int[]{klaar, alle};
    }

    /** De eerste bestaande, nog niet voltooide stap t/m zone n (via klaarLees). */
    @Nullable
    public static String eersteOpenLees(ServerPlayer p, int n) {
        for (Keten k : KETENS) {
            if (k.zone() > n) continue;
            for (String id : k.quests()) {
                // Unloaded steps are skipped here, unlike in tellingLees.
                if (Quests.van(id) != null && !Questlog.klaarLees(p, id)) return id;
            }
        }
        return null;
    }

    /** Zijn alle stappen t/m zone n voltooid? */
    public static boolean ok(ServerPlayer p, int n) {
        int[] t = telling(p, n);
        // With no chains up to n, the count is 0 of 0 and this is true.
        return t[0] >= t[1];
    }

    /** De eerste stap t/m zone n die je nog niet hebt voltooid. */
    @Nullable
    public static Quest eersteOpen(ServerPlayer p, int n) {
        for (Keten k : KETENS) {
            if (k.zone() > n) continue;
            for (String id : k.quests()) {
                Quest q = Quests.van(id);
                if (q != null && !Questlog.klaar(p, id)) return q;
            }
        }
        return null;
    }

    /** De eerste actieve, nog open stap in een keten waarvan de volgende quest al begonnen is. */
    @Nullable
    public static Quest eersteGemist(ServerPlayer p) {
        for (Keten k : KETENS) {
            if (!voorbij(p, k)) continue;
            for (String id : k.quests()) {
                if (Questlog.klaar(p, id)) continue;
                Quest q = Quests.van(id);
                if (q != null && Questlog.actief(p, id)) return q;
                // Only the first unfinished step of a chain counts. If that step is not active,
                // later steps of the chain are not looked at.
                break; // alleen de eerste open stap van deze keten telt
            }
        }
        return null;
    }

    /** Neemt in elke voorbije keten de eerste open stap aan; geeft het aantal aangenomen stappen terug. */
    public static int bijwerken(ServerPlayer p) {
        int n = 0;
        boolean les = false;
        for (Keten k : KETENS) {
            if (!voorbij(p, k)) continue;
            for (String id : k.quests()) {
                Quest q = Quests.van(id);
                // Steps whose quest is not loaded, and finished steps, are passed over so the next
                // step of the chain is considered.
                if (q == null || Questlog.klaar(p, id)) continue;
                // Status 0 is the not-started state, the same test voorbij uses. A step that is
                // already active is left alone.
                if (Questlog.status(p, id) == 0 && naKlaar(p, q)) {
                    Questlog.neemAan(p, q);
                    n++;
                    les |= k.id().equals("les");
                }
                // The loop stops at the first unfinished loaded step, whether or not that step was
                // accepted. So one call takes on at most one step per chain. A step that is
                // already active, or still waiting on its na prerequisites, blocks the later steps
                // of its chain.
                break; // eerstvolgende open stap van deze keten
            }
        }
        if (n > 0) {
            // The letter message is sent only when a step of the "les" chain was accepted in this
            // call.
            if (les) p.sendSystemMessage(Component.translatable("vadsrijk.ambacht.verhaal.brief")
                    .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
            // Hoeveel stappen in voorbije ketens nog openstaan
            int gemist = 0;
            for (Keten k : KETENS) {
                if (!voorbij(p, k)) continue;
                // This also counts the steps accepted just above, because accepted is not
                // finished, and steps whose quest is not loaded. Example: z2 passed with nothing
                // done gives one step accepted and gemist 2.
                for (String id : k.quests()) gemist += Questlog.klaar(p, id) ? 0 : 1;
            }
            p.sendSystemMessage(Component.translatable("vadsrijk.ambacht.verhaal.gemist", gemist)
                    .withStyle(net.minecraft.ChatFormatting.GOLD));
            // A null player excludes nobody, so p also hears the page-turn sound.
            p.level().playSound(null, p.blockPosition(),
                    net.minecraft.sounds.SoundEvents.BOOK_PAGE_TURN,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 0.9F);
        }
        return n;
    }

    /** Is de quest na deze keten al begonnen? */
    public static boolean voorbij(ServerPlayer p, Keten k) {
        // Any non-zero status counts, so a finished volgende quest also marks the chain as passed.
        return nl.qualero.guhs.feature.vadsrijk.npc.Questlog.status(p, k.volgende()) != 0;
    }

    /** Is deze ketenstap nog niet voltooid terwijl de keten al voorbij is? */
    public static boolean gemist(ServerPlayer p, String quest) {
        Keten k = keten(quest);
        return k != null && !Questlog.klaar(p, quest) && voorbij(p, k);
    }

    private static boolean naKlaar(ServerPlayer p, Quest q) {
        for (String na : q.na()) {
            // Prerequisites that are not loaded are ignored, and an empty na list always passes.
            if (Quests.van(na) != null && !Questlog.klaar(p, na)) return false;
        }
        return true;
    }

    /** Recepten zonder stap mag je altijd maken; anders alleen als de stap actief is en nog een verzameldoel open heeft. */
    public static boolean magMaken(ServerPlayer p, String recept) {
        String quest = RECEPT_STAP.get(recept);
        // Recipes outside RECEPT_STAP are never blocked here.
        if (quest == null) return true;
        Quest q = Quests.van(quest);
        if (q == null || !Questlog.actief(p, quest)) return false;
        // This returns true only while at least one VERZAMEL goal of the step is still open. A
        // step with no VERZAMEL goals, or with all of them done, blocks the recipe.
        for (int i = 0; i < q.doelen().size(); i++) {
            if (q.doelen().get(i).type() == Quest.Doel.Type.VERZAMEL && !Questlog.doelKlaar(p, q, i))
                return true;                     // er is nog iets te verzamelen
        }
        return false;
    }

    /** Een verzameld ambachtsmateriaal telt voor de oogstdoelen. */
    static void verzameld(ServerPlayer p, net.minecraft.world.item.ItemStack s) {
        nl.qualero.guhs.feature.vadsrijk.ambacht.Materialen.Materiaal m =
                nl.qualero.guhs.feature.vadsrijk.ambacht.Materialen.van(s);
        // Stacks that are not a known material are ignored.
        if (m != null) nl.qualero.guhs.feature.vadsrijk.npc.NpcApi.meld(p, "ambacht_oogst", m.soort().id);
    }

    /** Meldt een gemaakt recept en waarschuwt als het verhaalrecept met dezelfde naam bedoeld was. */
    public static void gemaakt(ServerPlayer p, Recepten.Recept r) {
        // The recipe is reported twice: once by recipe id and once as soort + "_" + doel. Goals
        // keyed on either form are met.
        nl.qualero.guhs.feature.vadsrijk.npc.NpcApi.meld(p, "ambacht_maak", r.id());
        nl.qualero.guhs.feature.vadsrijk.npc.NpcApi.meld(p, "ambacht_maak", r.soort() + "_" + r.doel());
        nl.qualero.guhs.feature.vadsrijk.npc.Questlog.kijkLive(p);
        Recepten.Recept verkeerd = naamgenoot(p, r);
        if (verkeerd != null) {
            p.sendSystemMessage(Component.translatable("vadsrijk.ambacht.verhaal.verkeerd",
                    Component.translatable(r.naamKey()), Component.translatable(verkeerd.naamKey()))
                    .withStyle(net.minecraft.ChatFormatting.GOLD));
        }
    }

    /** Het verhaalrecept van hetzelfde ambacht waarvan de naam op dit recept eindigt en dat je nu zou mogen maken. */
    @Nullable
    public static Recepten.Recept naamgenoot(ServerPlayer p, Recepten.Recept r) {
        if (r.soort().equals("verhaal")) return null;   // een verhaalrecept zelf is al het juiste
        // Map.of gives no fixed iteration order, so with several matches it is not fixed which one
        // is returned.
        for (String id : RECEPT_STAP.keySet()) {
            Recepten.Recept v = Recepten.van(id);
            if (v == null || v.ambacht() != r.ambacht()) continue;
            // A story id matches only when it ends in "_" plus this recipe's id. For example, a
            // KOKEN recipe "kandijsoep" would match "warme_kandijsoep". Story ids without an
            // underscore, such as "tempelsleutel", can never match.
            if (!id.endsWith("_" + r.id())) continue;
            if (magMaken(p, id)) return v;
        }
        return null;
    }

    /** Zijn er hoofdquests buiten de ketens geladen voor deze zone? */
    static boolean zoneGeladen(int zone) {
        for (Quest q : Quests.alle().values()) {
            if (!q.hoofd() || isStap(q.id())) continue;
            if (nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken.zoneVan(q.id()) == zone) return true;
        }
        return false;
    }

    /** Is deze quest een stap van een keten? */
    public static boolean isStap(String quest) {
        return keten(quest) != null;
    }

    /** De keten waar deze stap bij hoort, of null. */
    @Nullable
    public static Keten keten(String quest) {
        for (Keten k : KETENS) {
            // A quest listed in two chains resolves to the first of them.
            if (k.quests().contains(quest)) return k;
        }
        return null;
    }

    /** Controleert de ketens tegen de geladen quests: bestaan, zone, hoofdquest en volgorde. */
    public static List<String> fouten() {
        List<String> l = new ArrayList<>();
        for (Keten k : KETENS) {
            Quest volgende = Quests.van(k.volgende());
            // Zones waarvan nog geen hoofdquests geladen zijn, worden overgeslagen
            if (volgende == null && !zoneGeladen(k.zone())) continue;
            if (volgende == null) l.add(k.id() + ": volgende " + k.volgende() + " bestaat niet");
            else if (!volgende.na().equals(List.of(k.quests().get(k.quests().size() - 1))))
                l.add(k.id() + ": " + k.volgende() + " wacht niet op de laatste stap: " + volgende.na());
            for (int i = 0; i < k.quests().size(); i++) {
                Quest q = Quests.van(k.quests().get(i));
                if (q == null) { l.add(k.id() + ": quest " + k.quests().get(i) + " bestaat niet"); continue; }
                if (nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken.zoneVan(q.id()) != k.zone())
                    l.add(q.id() + ": zone " + nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken.zoneVan(q.id()) + " != " + k.zone());
                if (!q.hoofd()) l.add(q.id() + ": geen hoofdquest");
                // The first step's na is not checked. Each later step must have exactly its
                // predecessor as its only prerequisite.
                if (i > 0 && !q.na().equals(List.of(k.quests().get(i - 1)))) l.add(q.id() + ": na " + q.na());
            }
        }
        return l;
    }
}
