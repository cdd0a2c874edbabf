/*
 * Game tests for the crafting storyline. Static checks cover the chain, recipe, material-spot and
 * island tables; scripted runs drive a mock survival player through the tutorial lesson, each
 * zone's gather-then-make chain, the story soup, the strict zone gate and the catch-up for players
 * who skipped the steps. Each scenario that builds its player with speler moves quests forward
 * through Questlog, MateriaalTas and Werkplaats, then undoes everything in a finally block with
 * opruimen. Static test switches on ZonePoortConfig and ZonePoort, and the shared QuestPlek.POI
 * map, are reset in those same finally blocks, because these registries are global and outlive a
 * single test.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.npc.Beloningen;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPayloads;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcVolg;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.Reiskaart;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoortConfig;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** Ambacht-verhaal: de ketens en recepten, de materialen in de zones, het
 *  eiland, de tutorial-les stap voor stap, de zone-stappen, de kandijsoep,
 *  de poort die de ambachtstappen vraagt en bestaande spelers die de
 *  stappen inhalen. */
public class VadsrijkAmbachtVerhaalGameTests {

    /**
     * Batch name shared by every test in this class, so they all run in one game-test batch.
     */
    private static final String BATCH = "vadsrijk_ambacht_verhaal";

    // --- TEST-HELFERS ----------------------------------------------------

    private static ServerPlayer speler(GameTestHelper helper) {
        // Builds a mock player in survival mode and wipes its quest log, crafting data and
        // inventory, so each scenario starts with nothing done, nothing carried and all crafts at
        // their reset level.
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        Questlog.wisAlles(p);
        AmbachtData.reset(p);
        p.getInventory().clearContent();
        return p;
    }

    /** Zet de speler terug naar een schone staat, ook de zonepoort-gegevens. */
    private static void opruimen(ServerPlayer p) {
        // Removes the "zonepoort" entry from the player's extra data and drops the gate cache for
        // this UUID. The gate tests below also drop that cache after every state change before
        // they read the gate again.
        Questlog.wisAlles(p);
        AmbachtData.reset(p);
        p.getInventory().clearContent();
        Spelers.data(p).extra.remove("zonepoort");
        ZonePoort.vergeetCache(p.getUUID());
    }

    /** Zet alle hoofdquests tot en met zone n (behalve de ambacht-stappen
     *  zelf) op klaar, plus de zone-vlaggen. */
    private static void verhaalZonder(ServerPlayer p, int n) {
        // Walks every registered quest and keeps only main quests whose zone, according to
        // ZoneBoeken, is at most n. Crafting-chain steps are skipped, so the gate and the catch-up
        // code see a player who finished the story but none of the craft steps.
        for (Quest q : Quests.alle().values()) {
            if (!q.hoofd() || ZoneBoeken.zoneVan(q.id()) > n) continue;
            if (AmbachtVerhaal.isStap(q.id())) continue;
            zetKlaar(p, q);
        }
        // zone1_klaar is always set, and zone2_klaar only when n is 2 or more; an n of 3 or higher
        // sets no further flags.
        Questlog.zetVlag(p, "zone1_klaar", true);
        if (n >= 2) Questlog.zetVlag(p, "zone2_klaar", true);
    }

    /** Neemt de quest aan en zet hem op status 2 (klaar). */
    private static void zetKlaar(ServerPlayer p, Quest q) {
        // Accepting first creates the quest's entry; the entry under "q" is then replaced by a new
        // tag that holds only s = 2. This skips the completion and hand-in actions, so no rewards
        // are given and no follow-up quests are started.
        Questlog.neemAan(p, q);
        CompoundTag t = new CompoundTag();
        t.putInt("s", 2);
        ((CompoundTag) Questlog.data(p).get("q")).put(q.id(), t);
    }

    /** Zoekt recursief door argumenten en siblings of de tekst deze
     *  vertaalsleutel bevat. */
    static boolean heeft(Component c, String key) {
        // Depth-first search: a translatable node matches on its own key, or on any Component
        // argument searched recursively. Plain nodes are searched only through their siblings.
        if (c.getContents() instanceof TranslatableContents t) {
            if (t.getKey().equals(key)) return true;
            for (Object a : t.getArgs())
                if (a instanceof Component ac && heeft(ac, key)) return true;
        }
        for (Component s : c.getSiblings()) if (heeft(s, key)) return true;
        return false;
    }

    /** Een stap inleveren: voltooien en de klaar-actie uitvoeren. */
    private static void inleveren(ServerPlayer p, Quest q) {
        // Completion alone does not move the chain forward; running the quest's actieKlaar action
        // afterwards is what makes the next step active in the tests below. The third argument is
        // passed as null.
        Questlog.voltooi(p, q);
        QuestMotor.doeActie(p, q.actieKlaar(), null);
    }

    // --- DE HELE KETEN ---------------------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void ketensEnRecepten(GameTestHelper helper) {
        // AmbachtVerhaal.fouten reports its own table problems; any entry fails the test, and the
        // message lists them all.
        List<String> fout = AmbachtVerhaal.fouten();
        helper.assertTrue(fout.isEmpty(), "chains: " + fout);
        // The key order of Quests.alle is used as the story order, so every index check below
        // depends on that map keeping registration order.
        List<String> volgorde = new ArrayList<>(Quests.alle().keySet());
        for (AmbachtVerhaal.Keten k : AmbachtVerhaal.KETENS) {
            // Chains whose zone is not loaded are skipped, so the order checks only cover zones
            // that are present.
            if (!AmbachtVerhaal.zoneGeladen(k.zone())) continue;
            Quest eerste = Quests.van(k.quests().get(0));
            int i = volgorde.indexOf(k.quests().get(0));
            // The first step must sit directly after its first prerequisite. Requiring i > 0 also
            // rejects a step that is missing (index -1) or placed first.
            helper.assertTrue(i > 0 && volgorde.get(i - 1).equals(eerste.na().get(0)),
                    k.id() + ": right after " + eerste.na());
            // Step j must sit at index i + j. For a two-step chain at index 40, the second step
            // must be at 41.
            for (int j = 1; j < k.quests().size(); j++)
                helper.assertTrue(volgorde.indexOf(k.quests().get(j)) == i + j,
                        k.id() + ": steps in order");
            // The chain's next main quest must come after the last step, at index i + size - 1.
            // For a two-step chain at 40, that quest must be past 41.
            helper.assertTrue(volgorde.indexOf(k.volgende()) > i + k.quests().size() - 1,
                    k.id() + ": the next main quest comes after");
            // Chain steps must not appear among the zone book's main-quest rows.
            for (String id : k.quests())
                helper.assertTrue(ZoneBoeken.quests(k.zone(), Quest.Soort.HOOFD).stream()
                        .noneMatch(d -> d.id().equals(id)), id + " is no book row");
        }
        // The three lesson steps hq03d to hq03f must lie between hq03c_opruimen and hq04_kampvuur
        // in the registry order.
        helper.assertTrue(volgorde.indexOf("hq03c_opruimen") < volgorde.indexOf("hq03d_knutsel")
                        && volgorde.indexOf("hq03f_maken") < volgorde.indexOf("hq04_kampvuur"),
                "the lesson sits between Opruimen and the campfire");
        // Verhaalrecepten: ambacht, level en de stap die het item vraagt.
        Object[][] eis = {{"tempelsleutel", Ambacht.SMEDEN, 5},
                {"warme_kandijsoep", Ambacht.KOKEN, 12}, {"lijmdrankje", Ambacht.KOKEN, 22},
                {"koraallampion", Ambacht.SMEDEN, 32}, {"wolkendekentje", Ambacht.SMEDEN, 40},
                {"kompaskoord", Ambacht.SMEDEN, 40}, {"raderkoppeling", Ambacht.SMEDEN, 48}};
        // Each row holds a recipe id, its craft and its level. The recipe must exist, have soort
        // "verhaal" and match both values; the message prints the actual craft and level when they
        // differ.
        for (Object[] e : eis) {
            Recepten.Recept r = Recepten.van((String) e[0]);
            helper.assertTrue(r != null && r.soort().equals("verhaal")
                            && r.ambacht() == e[1] && r.level() == (int) e[2],
                    e[0] + ": " + (r == null ? "missing" : r.ambacht() + " " + r.level()));
            // Recepten.toon gives the recipe's display stack; an empty stack would mean the story
            // item is not registered.
            helper.assertTrue(!Recepten.toon(r).isEmpty(), e[0] + ": the story item exists");
            // RECEPT_STAP maps a recipe id to the quest that needs it. That quest must have a
            // VERZAMEL goal whose item is the very item the recipe produces.
            Quest q = Quests.van(AmbachtVerhaal.RECEPT_STAP.get(r.id()));
            helper.assertTrue(q != null && q.doelen().stream().anyMatch(d -> d.type()
                            == Quest.Doel.Type.VERZAMEL
                            && Questlog.item(d.doel()) == Recepten.toon(r).getItem()),
                    e[0] + ": its step asks for it");
        }
        // The tutorial potion must be a Koken level 1 recipe whose display stack is the economy's
        // KLEIN_VADSDRANKJE item.
        Recepten.Recept klein = Recepten.van("klein_vadsdrankje");
        helper.assertTrue(klein != null && klein.ambacht() == Ambacht.KOKEN
                        && klein.level() == 1
                        && Recepten.toon(klein).is((Item) EcoSpul.KLEIN_VADSDRANKJE.get()),
                "Klein Vadsdrankje: a Koken 1 recipe");
        // XP-factor per zone.
        helper.assertTrue(Beloningen.xpFactor(Quests.van("z2_hq06a_ijsforellen")) == 0.75
                        && Beloningen.xpFactor(Quests.van("z3_hq07b_lijmdrankje")) == 0.5
                        && Beloningen.xpFactor(Quests.van("hq10a_zwamhout")) == 1.0,
                "xp factors per zone");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void materialenTeHalen(GameTestHelper helper) {
        // The tutorial chain is left out; for every other chain, each goal of the first
        // (gathering) step is checked.
        for (AmbachtVerhaal.Keten k : AmbachtVerhaal.KETENS) {
            if (k.id().equals("les")) continue;
            int zone = k.zone();
            Quest q = Quests.van(k.quests().get(0));
            for (Quest.Doel d : q.doelen()) {
                // Each goal must be a VERZAMEL goal with source "houd", so the gathered materials
                // stay in the bag for the making step.
                helper.assertTrue(d.type() == Quest.Doel.Type.VERZAMEL && "houd".equals(d.bron()),
                        q.id() + ": materials kept for the next step");
                // Wraps the goal's item in a one-item stack to look up its material entry; null
                // means the item is not a crafting material.
                Materialen.Materiaal m = Materialen.van(new ItemStack(Questlog.item(d.doel())));
                helper.assertTrue(m != null, q.id() + ": " + d.doel() + " is a material");
                // Er moet in de ZONE een stand zijn waar dit materiaal groeit.
                boolean ergens = false;
                // 999 is a sentinel for "no matching group yet". It can only survive the loop when
                // ergens is false, and that assert fails before the level check runs.
                int laagste = 999;
                // A group only counts when it belongs to this zone and has an anchor. KORF groups
                // match on their honey id; other groups match on the material's node type and
                // tier. Roze hars also matches any HOUT group of tier 3.
                for (AmbachtPlekken.Groep g : AmbachtPlekken.GROEPEN) {
                    if (g.zone() != zone || g.anker() == null) continue;
                    boolean hier = g.soort() == NodeSoort.KORF ? m.id().equals(g.honing())
                            : (g.soort() == m.soort() && g.tier() == m.tier())
                            // roze hars komt ook van hout tier 3
                            || (m.id().equals("roze_hars") && g.soort() == NodeSoort.HOUT && g.tier() == 3);
                    ergens |= hier;
                    // Keeps the lowest level among the matching groups, because the zone only has
                    // to offer one spot the player can reach.
                    if (hier) laagste = Math.min(laagste, g.level());
                }
                helper.assertTrue(ergens, q.id() + ": " + m.id() + " is gathered somewhere in zone " + zone);
                // binnen de TIER-GRENS van deze zone
                int mag = Math.max(1, AmbachtXp.TIER_MIN[zone >= 6 ? zone - 1 : zone]);
                // The easiest matching spot must need at most the zone's tier level, or the step
                // would ask for a material the zone cannot yet provide.
                helper.assertTrue(laagste <= mag, q.id() + ": " + m.id() + " needs level "
                        + laagste + " > " + mag);
                // vanaf zone 6: de tracker wijst naar een plek van passend level
                if (zone >= 6) {
                    // The goal's plek is expected to start with "poi:". Those four characters are
                    // stripped, and the rest is looked up in the POI table.
                    BlockPos doel = QuestPlek.POI.get(d.plek().substring("poi:".length()));
                    // The tracker's target must be the anchor of a group in this zone with the
                    // same node type and a level no higher than mag.
                    helper.assertTrue(AmbachtPlekken.GROEPEN.stream().anyMatch(g ->
                                    g.zone() == zone && g.soort() == m.soort()
                                            && g.level() <= mag && g.anker() != null
                                            && g.anker().equals(doel)),
                            q.id() + ": the tracker of " + m.id() + " points at a spot of level <= " + mag);
                }
            }
        }
        helper.succeed();
    }

    /** Meesters, groepen, hub-meesters en borden van het eiland zijn
     *  geregistreerd. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void eilandGeregistreerd(GameTestHelper helper) {
        // The tutorial master must be registered as an NPC at the ambacht_knutsel world spot.
        NpcDef k = Npcs.van("meester_knutsel");
        helper.assertTrue(k != null && k.plek().equals(WereldPlekken.plek("ambacht_knutsel")),
                "Meester Knutsel on POI ambacht_knutsel");
        // MEESTERS maps a workshop id to its POI name. Each workshop must be in zone 1, sit on
        // that POI, have an anchor and be listed in AmbachtPlekken.VAST.
        for (Map.Entry<String, String> e : EilandRegistratie.MEESTERS.entrySet()) {
            AmbachtPlekken.Werkplaats w = AmbachtPlekken.werkplaats(e.getKey());
            helper.assertTrue(w != null && w.zone() == 1 && w.poi().equals(e.getValue())
                            && w.anker() != null && AmbachtPlekken.VAST.contains(e.getKey()),
                    e.getKey() + " on " + e.getValue());
            // The NPC role of the workshop's craft must equal the second underscore-separated part
            // of the key; a key a_b_c must have role b.
            helper.assertTrue(AmbachtNpcs.rol(w.ambacht()).equals(e.getKey().split("_")[1]),
                    e.getKey() + ": its role");
        }
        // GROEPEN maps a gathering group id to its POI; every such group is in zone 1 at tier 1
        // and has an anchor.
        for (Map.Entry<String, String> e : EilandRegistratie.GROEPEN.entrySet()) {
            AmbachtPlekken.Groep g = AmbachtPlekken.groep(e.getKey());
            helper.assertTrue(g != null && g.zone() == 1 && g.tier() == 1
                            && g.poi().equals(e.getValue()) && g.anker() != null,
                    e.getKey() + " at " + e.getValue());
            // Non-hive groups must have an empty time between 20 and 30 (seconds, per the message)
            // and at least five spots.
            if (g.soort() != NodeSoort.KORF)
                helper.assertTrue(g.leegMin() == 20 && g.leegMax() == 30
                                && g.aantal() >= 5,
                        e.getKey() + ": 20-30 s, " + g.aantal() + " spots");
        }
        // The gather and fishing masters of zones 2 and 3 must exist in their zone, be anchored
        // and have a craft with the verzamel flag set.
        for (String[] m : new String[][]{{"amb_verzamel_z2", "2"}, {"amb_vis_z2", "2"},
                {"amb_verzamel_z3", "3"}, {"amb_vis_z3", "3"}}) {
            AmbachtPlekken.Werkplaats w = AmbachtPlekken.werkplaats(m[0]);
            helper.assertTrue(w != null && w.zone() == Integer.parseInt(m[1])
                            && w.ambacht() != null && w.ambacht().verzamel && w.anker() != null,
                    m[0] + ": hub master");
        }
        // Board ids are looked up by exact position: the welcome board at the bridge, the smithy
        // board two blocks west and one south of the smithy door, and a signpost in the middle of
        // the quarry.
        helper.assertTrue(EilandRegistratie.bordId(WereldPlekken.plek("ambacht_brug_eiland"))
                        .equals("welkom"), "welcome board at the bridge");
        helper.assertTrue(EilandRegistratie.bordId(WereldPlekken.plek("ambacht_smederij.deur").offset(-2, 0, 1))
                        .equals("smederij"), "smithy board");
        helper.assertTrue(EilandRegistratie.bordId(WereldPlekken.plek("ambacht_groeve.midden"))
                .equals("wegwijzer"), "a signpost elsewhere");
        // Op het eiland een eilandtekst, elders niets (dan blijft de
        // safari-tekst staan).
        ServerPlayer p = GuhMockPlayer.of(helper);
        // On the islet, bordTekst returns a text; at the world origin it returns null, which
        // leaves the safari text in place.
        helper.assertTrue(EilandRegistratie.bordTekst(p, WereldPlekken.plek("ambacht_plein")) != null,
                "boards on the islet get a text");
        helper.assertTrue(EilandRegistratie.bordTekst(p, new BlockPos(0, 64, 0)) == null,
                "elsewhere the safari text stays");
        helper.succeed();
    }

    // --- DE TUTORIAL-LES -------------------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void tutorialLes(GameTestHelper helper) {
        // Accepting the lesson needs the first four main quests done; they are set directly, while
        // Opruimen is played through its two reported events so that its hand-in action runs.
        ServerPlayer p = speler(helper);
        try { for (String id : List.of("hq01_welkom", "hq02_pad", "hq03_poppen", "hq03b_elementen"))
            zetKlaar(p, Quests.van(id));
            Quest opruimen = Quests.van("hq03c_opruimen");
            Questlog.neemAan(p, opruimen);
            NpcApi.meld(p, "opruimen", "verkocht");
            NpcApi.meld(p, "opruimen", "ontmanteld");
            inleveren(p, opruimen);
            // de kok biedt de les aan
            Quest d = Quests.van("hq03d_knutsel"), e = Quests.van("hq03e_verzamelen"), f = Quests.van("hq03f_maken");
            // After Opruimen, the first lesson step must be available, and the cook must be the
            // one giving it.
            helper.assertTrue(Questlog.beschikbaar(p, d) && d.gever().equals("kok"),
                    "after Opruimen the cook offers 'Meester Knutsel wacht'");
            // het kampvuur wacht op de les
            helper.assertTrue(!Questlog.beschikbaar(p, Quests.van("hq04_kampvuur")),
                    "the campfire waits for the lesson");
            // de tracker wijst eerst naar de kok
            QuestStap s = QuestStap.hoofdlijn(p);
            // Before the step is accepted, the main-line tracker already points at it and has a
            // target, which is the cook.
            helper.assertTrue(s != null && s.quest().equals(d.id()) && s.doel() != null,
                    "the tracker: the cook first: " + (s == null ? null : s.quest()));
            // Once the step is accepted, the same step's target moves to the camp-side bridge
            // spot.
            Questlog.neemAan(p, d);
            s = QuestStap.hoofdlijn(p); // nu de brug
            helper.assertTrue(s != null && s.quest().equals(d.id()) && s.doel() != null
                            && s.doel().equals(WereldPlekken.plek("ambacht_brug_kamp")),
                    "then the tracker points at the bridge");
            // over de brug en met Knutsel gepraat
            Questlog.tel(p, Quest.Doel.Type.GEBIED, x -> x.doel().equals("ambachtseiland"), 1);
            Questlog.tel(p, Quest.Doel.Type.PRAAT, x -> x.doel().equals("meester_knutsel"), 1);
            // Both goals are complete, and Knutsel, not the cook, takes the hand-in.
            helper.assertTrue(Questlog.allesKlaar(p, d) && d.inleveren().equals("meester_knutsel"),
                    "over the bridge, Knutsel greeted");
            inleveren(p, d);
            // Handing in starts the gathering lesson without an explicit accept.
            helper.assertTrue(Questlog.actief(p, e.id()), "lesson one starts by itself");
            // verzamelen: twee erts + een kruid + een visje
            MateriaalTas.geef(p, Materialen.stack("pluisijzer", 0, 1));
            helper.assertTrue(!Questlog.doelKlaar(p, e, 0), "one ore of two");
            MateriaalTas.geef(p, Materialen.stack("pluisijzer", 1, 1));
            MateriaalTas.geef(p, Materialen.stack("klodderklaver", 0, 1));
            MateriaalTas.geef(p, Materialen.stack("kloddervisje", 0, 1));
            // Two ore, one herb and one fish complete every gathering goal.
            helper.assertTrue(Questlog.allesKlaar(p, e), "ore x2, herbs, a fish");
            inleveren(p, e);
            // maken: een ring en een Klein Vadsdrankje
            helper.assertTrue(Questlog.actief(p, f.id()), "lesson two starts by itself");
            // Handing in the gathering step starts the making step, and Knutsel's gift must leave
            // at least five pluisijzer in the bag.
            helper.assertTrue(MateriaalTas.tel(p, x -> Materialen.van(x) != null
                            && Materialen.van(x).id().equals("pluisijzer")) >= 5,
                    "Knutsel gave the ring materials");
            // The first two stat choices are passed to the ring. Werkplaats.maak answers with a
            // translation key; "klaar" and "vadsig" are both success results.
            java.util.List<Stat> twee = Maatwerk.keuzes().subList(0, 2);
            String ring = Werkplaats.maak(p, "ring_t1", twee, null, null, 1, 1);
            helper.assertTrue(ring.equals("vadsrijk.ambacht.werk.klaar")
                    || ring.equals("vadsrijk.ambacht.werk.vadsig"), "ring forged: " + ring);
            // Goal 0 of the making step is the ring.
            helper.assertTrue(Questlog.doelKlaar(p, f, 0), "the ring counts");
            // Any werk result other than te_weinig or te_laag is accepted for the potion.
            String drank = Werkplaats.maak(p, "klein_vadsdrankje", List.of(), null, null, 1, 1);
            helper.assertTrue(drank.startsWith("vadsrijk.ambacht.werk.") && !drank.endsWith("te_weinig")
                    && !drank.endsWith("te_laag"), "potion: " + drank);
            helper.assertTrue(Questlog.allesKlaar(p, f), "ring + Klein Vadsdrankje");
            inleveren(p, f);
            // de gemaakte drankjes plus die van Knutsel
            int kleine = 0;
            for (int i = 0; i < p.getInventory().getContainerSize(); i++)
                if (p.getInventory().getItem(i).is((Item) EcoSpul.KLEIN_VADSDRANKJE.get()))
                    kleine += p.getInventory().getItem(i).getCount();
            // Three made plus three from Knutsel gives at least six.
            helper.assertTrue(kleine >= 6, "3 made + 3 from Knutsel: " + kleine);
            // daarna weer terug naar het kampvuur
            helper.assertTrue(Questlog.beschikbaar(p, Quests.van("hq04_kampvuur")),
                    "back to the campfire");
            // de zone-poort telt de les mee
            helper.assertTrue(AmbachtVerhaal.telling(p, 1)[0] == 3, "the lesson counts for the zone gate");
        } finally { opruimen(p); }
        helper.succeed();
    }

    // --- ZONE-STAPPEN: ALLE KETENS DOOR ----------------------------------

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 400)
    public static void zoneStappen(GameTestHelper helper) {
        // Each loaded non-lesson chain is played start to finish, with a gate test override set
        // first and cleared in the finally block.
        ServerPlayer p = speler(helper);
        ZonePoortConfig.TEST = 9;
        try {
            for (AmbachtVerhaal.Keten k : AmbachtVerhaal.KETENS) {
                if (k.id().equals("les") || !AmbachtVerhaal.zoneGeladen(k.zone())) continue;
                // Index 0 of a chain is its gathering step and index 1 its making step; the tests
                // assume every zone chain has at least these two.
                Quest verzamel = Quests.van(k.quests().get(0));
                Quest maak = Quests.van(k.quests().get(1));
                // de voorgaande quests klaar
                for (String na : verzamel.na()) zetKlaar(p, Quests.van(na));
                ZonePoort.zetHoogste(p, k.zone());
                // The player level becomes the highest of the three quest levels. With levels 20,
                // 18 and 22 the player gets 22, which is enough for the gathering step, the making
                // step and the next main quest.
                Spelers.zetLevel(p, Math.max(Quests.van(k.volgende()).lv(),
                        Math.max(verzamel.lv(), maak.lv())));
                helper.assertTrue(Questlog.beschikbaar(p, verzamel),
                        k.id() + ": the gathering step is offered");
                // The next main quest must stay closed while the chain is unfinished.
                helper.assertTrue(!Questlog.beschikbaar(p, Quests.van(k.volgende())),
                        k.id() + ": " + k.volgende() + " waits");
                // verzamelen
                Questlog.neemAan(p, verzamel);
                // Each gathering goal gets its item in exactly its required count.
                for (Quest.Doel d : verzamel.doelen())
                    MateriaalTas.geef(p, new ItemStack(Questlog.item(d.doel()), d.n()));
                helper.assertTrue(Questlog.allesKlaar(p, verzamel), k.id() + ": gathered");
                // maken kan pas tijdens de maakstap
                String recept = null;
                // Reverse lookup in RECEPT_STAP: the recipe whose step is the making step. If
                // there is none, recept stays null.
                for (Map.Entry<String, String> en : AmbachtVerhaal.RECEPT_STAP.entrySet())
                    if (en.getValue().equals(maak.id())) recept = en.getKey();
                Recepten.Recept r = Recepten.van(recept);
                // Before the making step is active, the story recipe is refused both by magMaken
                // and by the workshop, which answers verhaal_niet.
                helper.assertTrue(!AmbachtVerhaal.magMaken(p, recept)
                                && Werkplaats.maak(p, recept, List.of(), null, null, 0, 1)
                                .equals("vadsrijk.ambacht.werk.verhaal_niet"),
                        k.id() + ": not makeable before its step");
                inleveren(p, verzamel);
                helper.assertTrue(Questlog.actief(p, maak.id()),
                        k.id() + ": the making step starts by itself");
                // te laag level: geweigerd
                AmbachtData.zetLevel(p, r.ambacht(), r.level() - 1);
                helper.assertTrue(Werkplaats.maak(p, recept, List.of(), null, null, 0, 1)
                        .equals("vadsrijk.ambacht.werk.te_laag"),
                        k.id() + ": level " + r.level() + " needed");
                AmbachtData.zetLevel(p, r.ambacht(), r.level());
                String m = Werkplaats.maak(p, recept, List.of(), null, null, 0, 1);
                helper.assertTrue(m.equals("vadsrijk.ambacht.werk.klaar")
                                || m.equals("vadsrijk.ambacht.werk.vadsig"),
                        k.id() + ": made " + m);
                // Making the item completes the step and closes the recipe, so a second story item
                // cannot be made.
                helper.assertTrue(Questlog.allesKlaar(p, maak)
                                && !AmbachtVerhaal.magMaken(p, recept),
                        k.id() + ": the story item done, no second one");
                inleveren(p, maak);
                // && binds tighter than ||, so this passes when the step is done and the next
                // quest is available, or whenever the next quest is auto.
                helper.assertTrue(Questlog.klaar(p, maak.id())
                                && Questlog.beschikbaar(p, Quests.van(k.volgende()))
                                || Quests.van(k.volgende()).auto(),
                        k.id() + ": the story goes on with " + k.volgende());
                // de materialen zijn opgegaan aan het item
                helper.assertTrue(MateriaalTas.tel(p, x -> Materialen.van(x) != null) == 0,
                        k.id() + ": the materials went into the item");
                // Crafting data is reset after each chain, so levels set for one recipe do not
                // carry over into the next chain's level check.
                AmbachtData.reset(p);
            }
        } finally {
            // Clears the gate override before the general cleanup.
            ZonePoortConfig.TEST = null;
            opruimen(p);
        }
        helper.succeed();
    }

    // --- DE KANDIJSOEP BOVENAAN ------------------------------------------

    /** De verhaalsoep staat bovenaan de Koken-lijst, gewone Kandijsoep wijst
     *  ernaar en telt niet voor de stap. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void kandijsoepBovenaan(GameTestHelper helper) {
        // The POI is saved before the test moves it through geplaatst, so it can be put back
        // afterwards.
        ServerPlayer p = speler(helper);
        BlockPos oud = QuestPlek.POI.get("amb_keuken_z2");
        try {
            // The two zone 2 prerequisites are set done before the soup step is accepted. Koken 13
            // is one above the soup's required level of 12.
            Quest soep = Quests.van("z2_hq06b_kandijsoep");
            zetKlaar(p, Quests.van("z2_hq06a_ijsforellen"));
            zetKlaar(p, Quests.van("z2_hq07_onder_het_ijs"));
            Questlog.neemAan(p, soep);
            AmbachtData.zetLevel(p, Ambacht.KOKEN, 13);
            // het verhaalrecept staat als EERSTE in de lijst
            helper.assertTrue(AmbachtSchermen.opVolgorde(p, Ambacht.KOKEN).get(0).id()
                            .equals("warme_kandijsoep"),
                    "the story recipe heads the Koken list");
            // en het scherm opent ermee
            ListTag l =
                    AmbachtSchermen.recepten(p, Ambacht.KOKEN, new ArrayList<>(), true);
            // Reads the id of the first recipe in the screen's list; getStringOr falls back to ""
            // when the id is missing, which then fails the comparison.
            helper.assertTrue(l.getCompoundOrEmpty(0).getStringOr("id", "")
                            .equals("warme_kandijsoep"),
                    "the workshop screen opens on it");
            // materialen voor de soep; gewone Kandijsoep wijst naar de
            // verhaalsoep, andere recepten niet
            for (String m : new String[]{"ijsbloem", "ijsbloem", "kristalden"})
                MateriaalTas.geef(p, Materialen.stack(m, 0, 1));
            MateriaalTas.geef(p, new ItemStack(Questlog.item("guhs:vr_amb_spiegelforel"), 6));
            Recepten.Recept gewoon = Recepten.van("kandijsoep");
            // naamgenoot is compared by identity with the registered story recipe, so it must
            // return that very instance.
            helper.assertTrue(AmbachtVerhaal.naamgenoot(p, gewoon) == Recepten.van("warme_kandijsoep"),
                    "plain Kandijsoep points at the story soup");
            helper.assertTrue(AmbachtVerhaal.naamgenoot(p, Recepten.van("grote_vadsdrank")) == null,
                    "other recipes: no hint");
            // gewone Kandijsoep maken telt niet voor de stap
            String m = Werkplaats.maak(p, "kandijsoep", List.of(), null, null, 0, 1);
            helper.assertTrue((m.equals("vadsrijk.ambacht.werk.klaar")
                            || m.equals("vadsrijk.ambacht.werk.vadsig"))
                            && !Questlog.allesKlaar(p, soep),
                    "plain Kandijsoep made (" + m + "), step still open");
            // de verhaalsoep telt wel
            m = Werkplaats.maak(p, "warme_kandijsoep", List.of(), null, null, 0, 1);
            helper.assertTrue(m.equals("vadsrijk.ambacht.werk.klaar")
                    || m.equals("vadsrijk.ambacht.werk.vadsig"), "made " + m);
            helper.assertTrue(Questlog.allesKlaar(p, soep), "the step counts");
            // Once the step is done, the hint disappears and the first recipe in the Koken list is
            // no longer a story recipe.
            helper.assertTrue(AmbachtVerhaal.naamgenoot(p, gewoon) == null
                            && !AmbachtSchermen.opVolgorde(p, Ambacht.KOKEN).get(0)
                            .soort().equals("verhaal"),
                    "done: back to the normal list");
            inleveren(p, soep);
            helper.assertTrue(Questlog.klaar(p, soep.id()), "handed in");
            // de POI amb_keuken_z2 volgt de geplaatste kok
            BlockPos kok = AmbachtPlekken.plek(2, "plein").offset(-7, 0, -1);
            AmbachtVerhaal.geplaatst("amb_kok_z2", kok);
            helper.assertTrue(kok.equals(QuestPlek.pos(
                            null, "poi:amb_keuken_z2")),
                    "the beam ends at the kok");
            helper.assertTrue(AmbachtPlekken.werkplaats("amb_kok_z2") != null
                            && AmbachtPlekken.werkplaats("amb_kok_z3") != null
                            && AmbachtPlekken.werkplaats("amb_smid_z1") != null,
                    "every WERK_POI guh exists");
        } finally {
            // The old POI is restored only if it existed; when it was null, the entry set by
            // geplaatst stays.
            if (oud != null) QuestPlek.POI.put("amb_keuken_z2", oud);
            opruimen(p);
        }
        helper.succeed();
    }

    // --- DE POORT VRAAGT DE AMBACHTSTAPPEN -------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void poortVraagtAmbachten(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            // strenge poort: de ambachtstappen tellen mee
            ZonePoortConfig.TEST = 6; ZonePoortConfig.TEST_BOEK = 0;
            ZonePoort.TEST_STRENG = true;
            // het hele verhaal + het boek van zone 1, maar geen ambachtstappen
            verhaalZonder(p, 1);
            Spelers.zetLevel(p, 20);
            ZonePoort.vergeetCache(p.getUUID());
            helper.assertTrue(ZonePoort.verhaalKlaar(p, 1) && ZonePoort.boekOk(p, 1)
                    && !ZonePoort.ambachtOk(p, 1), "story + book, no craft steps");
            // Story and book alone leave zone 2 closed while the craft steps are missing.
            helper.assertTrue(ZonePoort.dicht(p, 2), "zone 2 closed without the craft steps");
            // The per-player travel lock for kandijkom names the zone 2 requirement.
            String slot = QuestMotor.reisSlot(p, "kandijkom");
            helper.assertTrue("vadsrijk.zonepoort.eis.2".equals(slot),
                    "the captain's per-player line: " + slot);
            // eisArgs gives nine values. Index 6 is the craft-step line with its mark, index 7 the
            // steps done and index 8 the steps needed; here that is 0 of 5.
            Object[] a = ZonePoort.eisArgs(p, 2);
            helper.assertTrue(a.length == 9 && a[6].toString().contains("✘")
                            && (int) a[7] == 0 && (int) a[8] == 5, "✘ ambachtstappen (0/5)");
            // The tracker title contains the craft-step key, possibly nested in arguments or
            // siblings, hence heeft; its quest is the first lesson step.
            QuestStap s = QuestStap.hoofdlijn(p);
            helper.assertTrue(s != null && heeft(s.titel(), "vadsrijk.zonepoort.ambacht.titel")
                            && s.quest().equals("hq03d_knutsel"),
                    "tracker: 'Volgende: ambachtstap ...' " + (s == null ? null : s.quest()));
            // de reiskaart noemt de ambachtstappen
            NpcPayloads.ReisPlek rp = Reiskaart.plek(p, "kandijkom");
            helper.assertTrue("vadsrijk.zonepoort.eis.kaart_ambacht".equals(rp.reden()),
                    "travel map: the craft steps line: " + rp.reden());
            // The first quest of zone 2 is not offered while the gate is closed.
            helper.assertTrue(!Questlog.beschikbaar(p, Quests.van("z2_hq01_splinterpieken")),
                    "zone 2's first quest not offered");
            // alle ambachtstappen van zone 1 klaar: zone 2 open
            for (AmbachtVerhaal.Keten k : AmbachtVerhaal.KETENS)
                if (k.zone() == 1) for (String id : k.quests()) zetKlaar(p, Quests.van(id));
            // After every zone 1 chain quest is done, the cache is dropped; the gate then opens
            // and the travel lock goes away.
            ZonePoort.vergeetCache(p.getUUID());
            helper.assertTrue(!ZonePoort.dicht(p, 2)
                            && QuestMotor.reisSlot(p, "kandijkom") == null,
                    "all craft steps: zone 2 open");
            helper.assertTrue(ZonePoort.eisArgs(p, 2)[6].toString().contains("✔"), "✔ ambachtstappen");
            // opnieuw: verhaal tot en met zone 2, zonder ambachtstappen
            Questlog.wisAlles(p);
            Spelers.data(p).extra.remove("zonepoort");
            verhaalZonder(p, 2);
            ZonePoort.zetHoogste(p, 2); ZonePoort.vergeetCache(p.getUUID());
            // A player already in zone 2 keeps it open, even without the craft steps.
            helper.assertTrue(!ZonePoort.dicht(p, 2), "in zone 2 already: stays open");
            helper.assertTrue(ZonePoort.dicht(p, 3),
                    "zone 3: the steps of zones 1 and 2 first");
            // Zones 1 and 2 together need seven steps: the five of zone 1 plus two for zone 2.
            helper.assertTrue((int) ZonePoort.eisArgs(p, 3)[8] == 7,
                    "zones 1+2: 7 craft steps");
            // wie al in zone 3 was, blijft erin
            ZonePoort.zetHoogste(p, 3); ZonePoort.vergeetCache(p.getUUID());
            // Once zone 3 is recorded as reached, that zone stays open.
            helper.assertTrue(!ZonePoort.dicht(p, 3), "already been in zone 3: never thrown back");
        } finally {
            ZonePoortConfig.TEST = null; ZonePoortConfig.TEST_BOEK = null; ZonePoort.TEST_STRENG = false;
            opruimen(p);
        }
        helper.succeed();
    }

    // --- BESTAANDE SPELERS INHALEN ---------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void bestaandeSpelers(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
        // een nieuwe speler, net voor de les
        for (String id : List.of("hq01_welkom", "hq02_pad", "hq03_poppen",
                "hq03b_elementen", "hq03c_opruimen")) zetKlaar(p, Quests.van(id));
            // bijwerken returns how many missed steps it started. A player right before the lesson
            // has missed nothing, so it returns 0.
            helper.assertTrue(AmbachtVerhaal.bijwerken(p) == 0
                    && !AmbachtVerhaal.gemist(p, "hq03d_knutsel"), "a new player: no letter");
        for (String id : List.of("hq04_kampvuur", "hq05_klodderreus", "hq06_zwamzoet"))
            zetKlaar(p, Quests.van(id));
        // Finishing main quests past the lesson marks the lesson as missed.
        helper.assertTrue(AmbachtVerhaal.gemist(p, "hq03d_knutsel"), "the lesson is behind this player");
        // The first catch-up starts the lesson and returns 1; a second call returns 0, so the
        // lesson is started only once.
        helper.assertTrue(AmbachtVerhaal.bijwerken(p) == 1 && Questlog.actief(p, "hq03d_knutsel"),
                "Meester Knutsel's letter: the lesson is active");
        helper.assertTrue(AmbachtVerhaal.bijwerken(p) == 0, "only once");
        // de tracker houdt de hoofdlijn; de gemiste les krijgt een eigen
        // tracker-regel met een doel
        QuestStap s = QuestStap.hoofdlijn(p);
        // The main-line tracker stays on the real story quest rather than on the started lesson.
        helper.assertTrue(s != null && s.quest().equals("hq07_littekens"),
                "the tracker keeps the real story: " + (s == null ? null : s.quest()));
        // The position is saved, the player is moved to a fixed spot to build the tracker payload
        // there, and then put back, so later checks do not depend on where the payload was built.
        double ox = p.getX(), oy = p.getY(), oz = p.getZ();
        p.setPos(-610.5, 70, 1030.5);
        NpcPayloads.Volg volg =
                NpcVolg.bouw(p);
        p.setPos(ox, oy, oz);
        Optional<NpcPayloads.VolgRegel> les =
                volg.regels().stream().filter(r -> r.quest().equals("hq03d_knutsel")).findFirst();
        // The first tracker line is the main story; the lesson gets its own line with a target
        // whose x lies below -400.
        helper.assertTrue(volg.regels().get(0).quest().equals("hq07_littekens"),
                "main story stays the first tracker line");
        helper.assertTrue(les.isPresent() && les.get().doel().isPresent()
                        && les.get().doel().get().getX() < -400,
                "tracker line for the missed lesson with a target: " + les);
        // Starts over: the story through zone 2 is done with no craft steps, and zone 2 is
        // recorded as reached.
        Questlog.wisAlles(p);
        // verhaal tot en met zone 2 zonder ambachtstappen
        verhaalZonder(p, 2); ZonePoort.zetHoogste(p, 2);
        // Catch-up starts three steps: the lesson, the first zone 1 step and the first zone 2
        // step.
        int n = AmbachtVerhaal.bijwerken(p);
        helper.assertTrue(n == 3 && Questlog.actief(p, "hq03d_knutsel")
                && Questlog.actief(p, "hq10a_zwamhout")
                && Questlog.actief(p, "z2_hq06a_ijsforellen"), "lesson + zone 1 + zone 2 started: " + n);
        // The zone 3 step keeps status 0, because the player has not got past it in the story.
        helper.assertTrue(Questlog.status(p, "z3_hq07a_hars") == 0,
                "zone 3's step not (not past it)");
        // telling for zone 2 reports 0 steps done and 7 to do, the same count the gate asks for on
        // the way into zone 3.
        helper.assertTrue(AmbachtVerhaal.telling(p, 2)[1] == 7 && AmbachtVerhaal.telling(p, 2)[0] == 0,
                "7 steps to do for zone 3");
        // na de eerste stap volgt de volgende gemiste stap
        Quest z1 = Quests.van("hq10a_zwamhout");
        // Giving the first zone 1 step its goal items and handing it in starts the zone's next
        // missed step by itself.
        for (Quest.Doel d : z1.doelen()) MateriaalTas.geef(p, new ItemStack(Questlog.item(d.doel()), d.n()));
        inleveren(p, z1);
        helper.assertTrue(Questlog.actief(p, "hq10b_tempelsleutel"),
                "the next missed step follows by itself");
        } finally { opruimen(p); }
        helper.succeed();
    }
}
