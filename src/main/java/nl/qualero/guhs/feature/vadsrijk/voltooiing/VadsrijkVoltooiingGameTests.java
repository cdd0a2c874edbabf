/*
 * Game tests for the completion book: how done items are counted per zone and category, how 25 %
 * milestones and a one-time coin reward follow from those counts, how the zone list is grouped
 * into rows, how each no-man's-land gets its own page, and how a continent title is withdrawn. The
 * tests that change player state start from a mock player and call schoon before and after, so no
 * leftover quest, seen-key or reward data changes the counts. They then write quest tags, seen
 * keys or hook calls, and compare Voltooiing.tel against fixed numbers and against the screen
 * data. The small helpers look up a category by its id.
 */
package nl.qualero.guhs.feature.vadsrijk.voltooiing;

import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.titels.Titels;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPlekken;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** voltooiingsboek: tellen, mijlpalen en hun beloning. */
public class VadsrijkVoltooiingGameTests {
    /**
     * Shared batch name, so every test here runs in the same game-test batch.
     */
    private static final String BATCH = "vadsrijk_voltooiing";

    /**
     * Returns the done count of the category with this id in zone book z, by running
     * Voltooiing.tel on that single category; a wrong id throws, so a misspelt category fails the
     * test instead of reading as 0.
     */
    private static int cat(ServerPlayer p, Voltooiing.ZoneBoek z, String id) {
        for (Voltooiing.Categorie c : Voltooiing.categorieen(z)) {
            if (c.id().equals(id)) return Voltooiing.tel(p, c).klaar();
        }
        throw new IllegalStateException("no category " + id);
    }

    /** het aantal dingen in een categorie, -1 als die er niet is. */
    private static int totaal(Voltooiing.ZoneBoek z, String id) {
        // A linear scan over the categories; the first category whose id matches gives the size of
        // its item list.
        for (Voltooiing.Categorie c : Voltooiing.categorieen(z)) {
            if (c.id().equals(id)) return c.dingen().size();
        }
        return -1;
    }

    /**
     * Clears the parts of the player data that these tests write: the npc, pet and completion maps
     * in extra, the lookout and boss-kill seen keys, the checkpoint and the current area; other
     * seen keys stay.
     */
    private static void schoon(ServerPlayer p) {
        nl.qualero.guhs.feature.vadsrijk.kern.SpelerData d =
            nl.qualero.guhs.feature.vadsrijk.kern.Spelers.data(p);
        d.extra.remove("npc");
        d.extra.remove("huisdieren");
        d.extra.remove("voltooiing");
        // Only the two prefixes the tests add are removed, so seen entries that other features
        // keep are left alone.
        d.gezien.removeIf(s -> s.startsWith("vr_w_uitkijk_") || s.startsWith("baaskill:"));
        d.checkpoint = null;
        d.gebied = null;
    }

    /**
     * Builds zone-1 progress step by step (quests, lookout, campfire, knuffel, clue, boss, area)
     * and after each step checks the matching category count, then checks that zone 2 stays at 0
     * and that the screen data has the same numbers.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void telling(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        schoon(p);
        try {
            Voltooiing.ZoneBoek z1 = ZoneBoeken.ZONE1;
            Voltooiing.ZoneBoek z2 = ZoneBoeken.ZONE2;
            // Identity comparison: looking up a zone by its id must return the very ZoneBoeken
            // instance, not an equal copy.
            helper.assertTrue(Voltooiing.zone("zone1") == z1 && Voltooiing.zone("zone2") == z2,
                "both zones registered");

            // een verse speler heeft nog niets gedaan: de telling begint bij 0
            helper.assertTrue(Voltooiing.tel(p, z1).klaar() == 0,
                "a fresh player has done nothing in zone 1, got " + Voltooiing.tel(p, z1).klaar());
            // Main quests are split over the zones by their id prefix, giving 14 for zone 1 and 12
            // for zone 2.
            helper.assertTrue(totaal(z1, "hoofd") == 14 && totaal(z2, "hoofd") == 12,
                "14 (1.10.1: + hq03c_opruimen) + 12 main quests (zone by id prefix): "
                    + totaal(z1, "hoofd") + " + " + totaal(z2, "hoofd"));
            // The lookout and campfire pages are built from the WereldPlekken lists, so their
            // sizes must match one to one.
            helper.assertTrue(totaal(z1, "uitkijk") == WereldPlekken.UITKIJKEN.size()
                    && totaal(z1, "kampvuur") == WereldPlekken.KAMPVUREN.size(),
                "every lookout and campfire of zone 1");
            // Clues and treasures share the single geheim category, so its size is the sum of both
            // NpcPlekken maps.
            helper.assertTrue(totaal(z1, "knuffel") == NpcPlekken.KNUFFEL.size()
                    && totaal(z1, "geheim") == NpcPlekken.AANWIJZING.size() + NpcPlekken.SCHAT.size(),
                "knuffels; clues + treasures");
            helper.assertTrue(totaal(z1, "rijdier") == 4 && totaal(z2, "rijdier") == 1,
                "mounts per zone");
            // Adds up the item counts of every zone-1 category except rijdier, which must be
            // marked later; the zone total has to equal this sum, showing that later categories
            // are left out of it.
            int zonderLater = 0;
            for (Voltooiing.Categorie c : Voltooiing.categorieen(z1)) {
                if (c.id().equals("rijdier")) {
                    helper.assertTrue(c.later(), "the mounts are a later category");
                    continue;
                }
                zonderLater += c.dingen().size();
            }
            helper.assertTrue(Voltooiing.tel(p, z1).totaal() == zonderLater,
                "later categories are not counted in the zone total");
            // Pets are placed by the zone of the boss that gives them: 3 in zone 1 and 2 in zone
            // 2.
            helper.assertTrue(totaal(z1, "huisdier") == 3 && totaal(z2, "huisdier") == 2,
                "pets by their boss's zone: "
                    + totaal(z1, "huisdier") + "/" + totaal(z2, "huisdier"));
            // Worked cases for zoneVan: z2_hq01_x gives 2 and z3_a gives 3, while zij_x,
            // z17_koning and z01_wolletjes give 1, so a two-digit z prefix does not count as a
            // zone number.
            helper.assertTrue(ZoneBoeken.zoneVan("z2_hq01_x") == 2
                    && ZoneBoeken.zoneVan("z3_a") == 3 && ZoneBoeken.zoneVan("zij_x") == 1
                    && ZoneBoeken.zoneVan("z17_koning") == 1 && ZoneBoeken.zoneVan("z01_wolletjes") == 1,
                "zone ids (zone 1's z01..z20 stay zone 1)");

            // een klare hoofdquest telt, een zijquest die nog bezig is niet
            CompoundTag q = new CompoundTag();
            // Quest state lives under "q" in the questlog data, one tag per quest id with an int
            // "s"; s = 2 is counted as done, s = 1 (busy) is not.
            CompoundTag k = new CompoundTag();
            k.putInt("s", 2);
            q.put("hq01_welkom", k);
            CompoundTag b = new CompoundTag();
            b.putInt("s", 1);
            q.put("z01_wolletjes", b);
            // Putting "q" replaces any quest map that was there before, so only these two quests
            // exist for the count.
            nl.qualero.guhs.feature.vadsrijk.npc.Questlog.data(p).put("q", q);
            helper.assertTrue(cat(p, z1, "hoofd") == 1 && cat(p, z1, "zij") == 0,
                "one main quest done, a busy side quest not counted");
            helper.assertTrue(cat(p, z2, "hoofd") == 0, "zone 2 untouched");

            // A lookout counts once the seen set holds the vr_w_uitkijk_ prefix followed by that
            // lookout's id.
            Spelers.data(p).gezien.add("vr_w_uitkijk_" + WereldPlekken.UITKIJKEN.get(0).id());
            helper.assertTrue(cat(p, z1, "uitkijk") == 1, "lookout");

            // een kampvuur dat je naast één van de bekende ziet, is die eigenlijk
            net.minecraft.core.BlockPos vuur = WereldPlekken.KAMPVUREN.get(0);
            // Fires every campfire hook one block east of the first known campfire; the count must
            // land on the known spot, and vuurAan at the exact known position must then be true.
            Haken.KAMPVUUR.forEach(h -> h.accept(p, vuur.east()));
            helper.assertTrue(cat(p, z1, "kampvuur") == 1 && Voltooiing.vuurAan(p, vuur),
                "campfire snapped to the known one");

            // Knuffels and clues are flags in named questlog maps; setting one key each should
            // raise each category by exactly 1.
            Questlog.map(p, "knuffels").putBoolean("holle_boom", true);
            Questlog.map(p, "aanwijzingen").putBoolean("pluisplukje", true);
            helper.assertTrue(cat(p, z1, "knuffel") == 1 && cat(p, z1, "geheim") == 1,
                "knuffel + clue");

            // Bosses count by a kill key that joins the baaskill: prefix with the boss's registry
            // id.
            Spelers.data(p).gezien.add("baaskill:guhs:vr_baas_koning_klodder");
            helper.assertTrue(cat(p, z1, "baas") == 1, "Koning Klodder by kill key");

            // een betreden gebied telt mee; gold het al als bezocht, dan zakt de telling niet
            int voor = cat(p, z1, "gebieden");
            Haken.GEBIED_BETREDEN.forEach(h -> h.accept(p, "knuffelkamp"));
            helper.assertTrue(Voltooiing.bezocht(p, "knuffelkamp"), "the hook remembers the area");
            int na = cat(p, z1, "gebieden");
            helper.assertTrue(na == voor + 1 || (voor > 0 && na >= voor),
                "area walked into counts (" + voor + " -> " + na + ")");
            // een geheim gevonden binnen een gebied zegt dat je er geweest bent
            String knuffelGebied = ZoneBoeken.gebiedId(
                NpcPlekken.KNUFFEL.get("holle_boom"), ZoneBoeken.GEBIEDEN_Z1);
            if (knuffelGebied != null) {
                helper.assertTrue(ZoneBoeken.bezochtAfgeleid(p, knuffelGebied, ZoneBoeken.GEBIEDEN_Z1),
                    "a secret found in " + knuffelGebied + " means you were there");
            }
            // zone 2 telt niets hiervan mee
            helper.assertTrue(Voltooiing.tel(p, z2).klaar() == 0, "nothing of this leaks into zone 2");

            // het scherm krijgt dezelfde tellingen
            CompoundTag scherm = Voltooiing.schermData(p);
            // The first entry of the screen's zones list is taken as zone 1; its "k" and "t" ints
            // must equal the done and total counts, and the -1 defaults make a missing key fail.
            CompoundTag zt = scherm.getListOrEmpty("zones").getCompoundOrEmpty(0);
            helper.assertTrue(zt.getIntOr("k", -1) == Voltooiing.tel(p, z1).klaar()
                    && zt.getIntOr("t", -1) == Voltooiing.tel(p, z1).totaal(),
                "screen data = counting");
        } finally {
            // Runs even when an assertion throws, so the quest map, seen keys and hook effects do
            // not reach the next test in the batch.
            schoon(p);
        }
        helper.succeed();
    }

    /**
     * Uses a made-up zone book of 9 items to check the milestone steps, that a throwing item
     * counts as not done, that each step is reported only once, and that the coin reward is paid
     * once at 100 %.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void mijlpalenEnBeloning(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        schoon(p);
        try {
            // drempels per 25 %
            helper.assertTrue(Voltooiing.mijlpaalVoor(0) == 0
                    && Voltooiing.mijlpaalVoor(24) == 0
                    && Voltooiing.mijlpaalVoor(25) == 1
                    && Voltooiing.mijlpaalVoor(74) == 2
                    && Voltooiing.mijlpaalVoor(99) == 3
                    && Voltooiing.mijlpaalVoor(100) == 4, "steps");

            // een boek met 8 dingen die je aanzet, plus één kapot ding dat als nog niet telt
            boolean[] aan = new boolean[8];
            // Each item's state function reads its own slot of aan, so the test can switch items
            // to done by flipping the array; n is copied into a final local for the lambda.
            java.util.List<Voltooiing.Ding> dingen = new java.util.ArrayList<>();
            for (int i = 0; i < aan.length; i++) {
                final int n = i;
                dingen.add(new Voltooiing.Ding("t" + i, "x", "", "", "", false,
                    sp -> aan[n] ? Voltooiing.Staat.KLAAR : Voltooiing.Staat.NIETS, null));
            }
            java.util.concurrent.atomic.AtomicBoolean kapot = new java.util.concurrent.atomic.AtomicBoolean();
            // An item whose state function throws; the kapot flag proves it really was evaluated,
            // not skipped, when the count still comes out as 0.
            dingen.add(new Voltooiing.Ding("kapot", "x", "", "", "", false, sp -> {
                kapot.set(true);
                throw new IllegalStateException("a broken slice");
            }, null));
            // Test book with id vr_test_zone, title key vr_test_titel and a reward of 1234 coins,
            // with one category holding all 9 items.
            Voltooiing.ZoneBoek test = new Voltooiing.ZoneBoek(
                "vr_test_zone", "x", "vr_test_titel", 1234L,
                () -> List.of(new Voltooiing.Categorie("c", "x", "minecraft:stone", dingen)));
            java.util.List<Voltooiing.ZoneBoek> lijst = java.util.List.of(test);

            // 9 in the total includes the broken item, and 0 done shows its exception was caught
            // and taken as not done.
            helper.assertTrue(Voltooiing.tel(p, test).totaal() == 9
                    && Voltooiing.tel(p, test).klaar() == 0 && kapot.get(),
                "a broken entry counts as not done, never crashes");
            // controleer returns the ids of books that reached a new step; at 0 % nothing is
            // returned.
            helper.assertTrue(Voltooiing.controleer(p, lijst).isEmpty(), "0 %: nothing");

            aan[0] = aan[1] = aan[2] = true; // 3/9 = 33 % -> stap 25
            helper.assertTrue(Voltooiing.controleer(p, lijst).equals(java.util.List.of("vr_test_zone")),
                "25 % step");
            // The same state checked again returns nothing, because the reached step is stored per
            // book id.
            helper.assertTrue(Voltooiing.controleer(p, lijst).isEmpty(), "never twice");

            // 33 -> 78 % springt over stap 50 naar 75: alleen de hoogste nieuwe stap telt
            aan[3] = aan[4] = aan[5] = aan[6] = true; // 7/9 = 78 %
            // At 7/9 (about 78 %) one id is returned and the stored step in the mijlpaal map is 3,
            // so step 2 is skipped over rather than reported as well.
            helper.assertTrue(Voltooiing.controleer(p, lijst).size() == 1
                    && Voltooiing.map(p, "mijlpaal").getIntOr("vr_test_zone", 0) == 3,
                "only the highest new step");
            helper.assertTrue(!Voltooiing.beloond(p, "vr_test_zone"), "no reward before 100 %");

            // 100 %: de munten, één keer
            long munten = nl.qualero.guhs.feature.vadsrijk.kern.Spelers.data(p).munten;
            // With all 8 working items done, the old book would still be 8/9 because of the broken
            // item; a second book with the same id but only the first 8 items reaches 8/8 = 100 %
            // while keeping the stored step and reward state.
            aan[7] = true;
            Voltooiing.ZoneBoek vol = new Voltooiing.ZoneBoek(
                "vr_test_zone", "x", "vr_test_titel", 1234L,
                () -> List.of(new Voltooiing.Categorie("c", "x", "minecraft:stone", dingen.subList(0, 8))));
            helper.assertTrue(Voltooiing.tel(p, vol).vol() && Voltooiing.tel(p, vol).procent() == 100,
                "100 %");
            // The first check at 100 % pays the 1234 coins and marks the book as rewarded; the
            // second must leave the coin balance the same.
            Voltooiing.controleer(p, java.util.List.of(vol));
            helper.assertTrue(Voltooiing.beloond(p, "vr_test_zone")
                    && nl.qualero.guhs.feature.vadsrijk.kern.Spelers.data(p).munten == munten + 1234L,
                "100 %: the reward");
            Voltooiing.controleer(p, java.util.List.of(vol));
            helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.kern.Spelers.data(p).munten == munten + 1234L,
                "the reward only once");

            // brons, zilver en goud: 100 brons is 1 zilver, 10000 brons is 1 goud
            helper.assertTrue(Voltooiing.muntTekst(25000L).equals("2 goud 50 zilver")
                    && Voltooiing.muntTekst(0L).equals("0 brons"), "coin text");
        } finally {
            schoon(p);
        }
        helper.succeed();
    }

    /**
     * Checks the row layout built by BoekIndeling.rijen and the zone-1 entry of the screen data.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void zoneLijstGegroepeerd(GameTestHelper helper) {
        // In the rows, soort 0 is a group heading with a groep name, 1 a zone page, 2 a numbered
        // placeholder and 3 a no-man's-land page; index is the book's position in the list passed
        // in (7 for zone_ambachten, 8 and 9 for the two no-man's-lands).
        java.util.List<BoekIndeling.Rij> r = BoekIndeling.rijen(java.util.List.of(
            "zone1", "zone2", "zone3", "zone4", "zone5", "zone6", "zone7",
            "zone_ambachten", "zone6_niemandsland", "zone7_niemandsland"));
        // de eilanden eerst, de losse groepen er achter
        helper.assertTrue(r.get(0).soort() == 0 && r.get(0).groep().equals("eilanden"),
            "the islands first");
        // Each finder starts at -1, so a row that is never found makes the later position checks
        // fail.
        int kop = -1, n8 = -1, nl1 = -1, z6 = -1, overig = -1, ambacht = -1;
        for (int i = 0; i < r.size(); i++) {
            BoekIndeling.Rij x = r.get(i);
            if (x.soort() == 0 && x.groep().equals("vasteland")) kop = i;
            else if (x.soort() == 2 && x.nr() == 8) n8 = i;
            else if (x.soort() == 1 && x.nr() == 6) z6 = i;
            else if (x.soort() == 3 && x.index() == 8) nl1 = i;
            else if (x.soort() == 0 && x.groep().equals("overig")) overig = i;
            else if (x.soort() == 1 && x.index() == 7) ambacht = i;
        }
        // zones 8..12 krijgen een plaatsje
        long plaats = r.stream().filter(x -> x.soort() == 2).count();
        // Zones 8 to 12 are missing from the input, so exactly five placeholder rows must be made
        // for them.
        helper.assertTrue(plaats == 5 && n8 > 0, "placeholders for zones 8-12: " + plaats);
        // het vasteland staat ná de eilanden
        helper.assertTrue(kop > 0 && z6 == kop + 1 && nl1 == z6 + 1,
            "the mainland: zone 6, then no-man's-land: " + kop + "/" + z6 + "/" + nl1);
        // zone 7 met zijn eigen niemandsland eronder
        helper.assertTrue(r.get(nl1).nr() == 6 && r.get(nl1 + 1).nr() == 7
                    && r.get(nl1 + 1).soort() == 1
                    && r.get(nl1 + 2).soort() == 3 && r.get(nl1 + 2).index() == 9,
            "zone 7 with its own no-man's-land under it");
        // bij welke zone hoort welk boek
        helper.assertTrue(BoekIndeling.ouder("zone6_niemandsland") == 6
                    && BoekIndeling.ouder("zone6") == 0
                    && BoekIndeling.nr("zone6_niemandsland") == 0
                    && BoekIndeling.ouder("zone_ambachten") == 0,
            "the zone of a no-man's-land book");
        // de Overig-groep is er nog, met de Ambachten erin
        helper.assertTrue(overig > n8 && ambacht == overig + 1,
            "the Ambachten under Overig, at the end");
        // en een genummerd boek draagt zijn nummer mee, een los groepje niet
        helper.assertTrue(BoekIndeling.nr("zone12") == 12
                && BoekIndeling.nr("zone_ambachten") == 0 && BoekIndeling.nr("zone7") == 7,
            "zone numbers");
        // op het scherm draagt zone 1 zijn nummer en is hij altijd open
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Reads the real screen data for a fresh mock player; zone 1 must carry nr 1 and have no
        // true dicht flag, whatever the player has done.
        CompoundTag data = Voltooiing.schermData(p);
        net.minecraft.nbt.ListTag zl = data.getListOrEmpty("zones");
        boolean nr1 = false;
        for (int i = 0; i < zl.size(); i++) {
            CompoundTag zt = zl.getCompoundOrEmpty(i);
            if (zt.getStringOr("id", "").equals("zone1")) {
                nr1 = zt.getIntOr("nr", 0) == 1 && !zt.getBooleanOr("dicht", false);
            }
        }
        helper.assertTrue(nr1, "zone 1 carries its number and is never closed");
        helper.succeed();
    }

    /** De twee uitkijkheuvels van zone 7 staan tussen de gewone uitkijkpunten,
     * elk met een eigen tip. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void uitkijkHeuvels(GameTestHelper helper) {
        // Checks that zone 7's two lookout hills are items on the lookout page and that each has
        // its own hint key.
        Voltooiing.ZoneBoek z7 = Voltooiing.zone("zone7");
        Voltooiing.Categorie c = categorie(z7, "uitkijk");
        helper.assertTrue(c != null, "zone 7 has lookouts");
        java.util.List<String> heuvels = java.util.List.of(
            "z7_uitkijk_weerheuvel", "z7_uitkijk_vuurtoren");
        // beide op die ene pagina, tussen de gewone uitkijkpunten
        helper.assertTrue(c.dingen().stream().map(Voltooiing.Ding::id).toList()
                .containsAll(heuvels), "both hills on the page: "
                + ids(z7, "uitkijk"));
        // elke heuvel met zijn eigen tip, de rest met de gewone
        for (Voltooiing.Ding d : c.dingen()) {
            // Hills expect the common lookout hint key with their own id added; every other
            // lookout expects the common key on its own.
            String wil = heuvels.contains(d.id())
                ? "vadsrijk.voltooiing.hint.uitkijk." + d.id()
                : "vadsrijk.voltooiing.hint.uitkijk";
            helper.assertTrue(d.hintKey().equals(wil),
                d.id() + ": hint " + d.hintKey() + ", wanted " + wil);
        }
        // en al hun teksten bestaan
        teksten(helper,
            new Voltooiing.ZoneBoek("zone7_uitkijk", z7.naamKey(), "", 0L, () -> List.of(c)));
        helper.succeed();
    }

    private static Voltooiing.Categorie categorie(Voltooiing.ZoneBoek z, String id) {
        // Returns the first category with this id, or null when the book has none, so callers can
        // assert on absence.
        return Voltooiing.categorieen(z).stream()
            .filter(c -> c.id().equals(id)).findFirst().orElse(null);
    }

    private static java.util.List<String> ids(Voltooiing.ZoneBoek z, String cat) {
        Voltooiing.Categorie c = categorie(z, cat);
        // Sorted ids, or an empty list for a missing category, so they can be compared with the
        // sorted lists written in the tests.
        return c == null ? java.util.List.of() : c.dingen().stream().map(Voltooiing.Ding::id).sorted().toList();
    }

    /** elke tekstsleutel van het boek staat in nl_nl.json (alles vanaf een # telt niet mee). */
    private static void teksten(GameTestHelper helper, Voltooiing.ZoneBoek z) {
        // Loads the Dutch language file from the classpath and checks that the book's name, each
        // category name and every item key and argument is in it.
        com.google.gson.JsonObject nl = null;
        try (java.io.InputStream in = VadsrijkVoltooiingGameTests.class.getResourceAsStream(
                "/assets/guhs/lang/nl_nl.json")) {
            nl = com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(in,
                java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            helper.assertTrue(false, "no nl_nl.json: " + e);
        }
        helper.assertTrue(nl.has(z.naamKey()), "text " + z.naamKey());
        for (Voltooiing.Categorie c : Voltooiing.categorieen(z)) {
            helper.assertTrue(nl.has(c.naamKey()), "text " + c.naamKey());
            for (Voltooiing.Ding d : c.dingen()) {
                for (String k : java.util.List.of(d.naamKey(), d.naamArg(), d.hintKey(), d.hintArg())) {
                    // A key such as "a.b#2" is checked as "a.b"; empty keys and arguments are
                    // skipped.
                    String kaal = k.contains("#") ? k.substring(0, k.indexOf('#')) : k;
                    helper.assertTrue(kaal.isEmpty() || nl.has(kaal),
                        z.id() + "/" + c.id() + "/" + d.id() + ": text " + kaal);
                }
            }
        }
    }

    /** De titel vr_kenner_van_het_continent is niet te halen zolang het continent
     * niet af is; wie hem al gekozen of als bekend had, raakt hem kwijt en krijgt
     * daar bericht van. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void nerdKomtLater(GameTestHelper helper) {
        // Marks every continent page as rewarded and checks that the continent title still cannot
        // be held or chosen, then that nerdAf removes it when it is chosen or known.
        ServerPlayer p = GuhMockPlayer.of(helper);
        schoon(p);
        // Title choice and known titles are strings in the player's saved quest tag t; the finally
        // block removes the three keys this test writes.
        CompoundTag t = nl.qualero.guhs.quest.GuhQuests.saved(p);
        nl.qualero.guhs.feature.titels.Titels.Titel nerd =
            nl.qualero.guhs.feature.titels.Titels.van("vr_kenner_van_het_continent");
        try {
            // elke pagina van het continent beloond
            CompoundTag beloond = Voltooiing.map(p, "beloond");
            // Every continent page is set to rewarded so that the title check cannot fail just
            // because a page is missing its reward.
            for (String id : VoltooiingTitels.CONTINENT) beloond.putBoolean(id, true);
            helper.assertTrue(nerd != null
                    && VoltooiingTitels.CONTINENT.containsAll(
                        java.util.List.of("zone8", "zone9", "zone8_niemandsland"))
                    && VoltooiingTitels.CONTINENT.stream()
                        .allMatch(id -> Voltooiing.beloond(p, id)),
                "every page rewarded");
            // Even with every page rewarded, the player must not have the title and kies must
            // refuse it.
            helper.assertTrue(!Titels.heeft(p, nerd) && !Titels.kies(p, "vr_kenner_van_het_continent"),
                "not to be had before the continent is done");

            // gekozen en bekend: de titel gaat eraf
            t.putString("guhs_titel", "vr_kenner_van_het_continent");
            t.putString("guhs_titels_bekend", "guhkenner,vr_kenner_van_het_continent");
            VoltooiingTitels.nerdAf(p);
            helper.assertTrue(nl.qualero.guhs.feature.titels.Titels.actief(p) == null
                    && t.getStringOr("guhs_titels_bekend", "").equals("guhkenner")
                    && t.getBooleanOr("guhs_nerd_later", false),
                "no title, forgotten as known, told");

            // een andere keuze blijft staan
            t.putString("guhs_titel", "guhkenner");
            VoltooiingTitels.nerdAf(p);
            helper.assertTrue(nl.qualero.guhs.feature.titels.Titels.keuze(p).equals("guhkenner"),
                "another choice stays");
        } finally {
            for (String k : java.util.List.of("guhs_titel",
                    "guhs_titels_bekend", "guhs_nerd_later")) {
                t.remove(k);
            }
            schoon(p);
        }
        helper.succeed();
    }

    /** huisdieren en rijdieren staan op de pagina van hun zone; alleen de
     * vroege zones tellen ze mee. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void huisdierenEnRijdieren(GameTestHelper helper) {
        // Checks that the mounts and pets of each zone are on that zone's page, which zones count
        // them, and that the screen data matches the counts.
        ServerPlayer p = GuhMockPlayer.of(helper);
        schoon(p);

        // per zone de rijdieren, gesorteerd
        java.util.Map<String, java.util.List<String>> rijdieren = java.util.Map.of(
            "zone1", java.util.List.of(
                "rijdier_knuffelhert", "rijdier_slakkie",
                "rijdier_wolkenschaapje", "rijdier_zwamzwijntje"),
            "zone2", java.util.List.of("rijdier_guhwolf"),
            "zone3", java.util.List.of("rijdier_pluimguh"),
            "zone4", java.util.List.of("rijdier_duinhupper", "rijdier_zeilbootje"),
            "zone5", java.util.List.of("rijdier_wolkwalkalfje"),
            "zone6", java.util.List.of("rijdier_bultguh", "rijdier_tapijt"),
            "zone7", java.util.List.of("rijdier_stoompony", "rijdier_stoomstapper",
                "rijdier_tandwielspin", "rijdier_vadsfiets"));
        // Each zone's mount ids, sorted by ids, must equal the list above exactly, so an extra or
        // missing mount fails.
        rijdieren.forEach((z, l) -> helper.assertTrue(ids(Voltooiing.zone(z), "rijdier").equals(l),
            z + " mounts: " + ids(Voltooiing.zone(z), "rijdier")));

        int som = 0;
        // Zones 1 to 9: pets must be a later category from zone 4 on, and mounts later in every
        // zone but 3; every pet page is checked for its texts.
        for (int n = 1; n <= 9; n++) {
            Voltooiing.ZoneBoek z = Voltooiing.zone("zone" + n);
            Voltooiing.Categorie h = categorie(z, "huisdier");
            Voltooiing.Categorie r = categorie(z, "rijdier");
            helper.assertTrue(h != null && !h.dingen().isEmpty() && h.later() == (n >= 4),
                "zone " + n + " pets, counted only in 1-3");
            helper.assertTrue(r != null && r.later() == (n != 3), "zone " + n + " mounts, counted only in 3");
            som += h.dingen().size();
            // elke dierenpagina heeft zijn teksten
            for (Voltooiing.Categorie c : java.util.List.of(h, r == null ? h : r)) {
                teksten(helper, new Voltooiing.ZoneBoek(z.id() + "_dieren", z.naamKey(), "", 0L, () -> List.of(c)));
            }
        }
        // de huisdieren van zone_piep tellen ook mee
        Voltooiing.Categorie piep = categorie(Voltooiing.zone("zone_piep"), "huisdier");
        // zone_piep is outside the numbered zones, so its pets are added on their own; a missing
        // page adds 0.
        som += piep == null ? 0 : piep.dingen().size();
        // The sum over the pages must equal the full pet list, so every pet appears on exactly one
        // page as far as counts go.
        helper.assertTrue(som == nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren.alle().size(),
            "every pet on a page: " + som);

        helper.assertTrue(ids(Voltooiing.zone("zone4"), "huisdier").containsAll(
            java.util.List.of("huisdier_vliegertje", "huisdier_zeeslurfje")), "zone 4 pets");
        helper.assertTrue(ids(Voltooiing.zone("zone6"), "huisdier").containsAll(java.util.List.of(
            "huisdier_bobbeltje", "huisdier_fennekje", "huisdier_sterrenguhtje", "huisdier_sterrenpluisje")),
            "zone 6: creatures + the raid pet");

        // de grotdieren horen bij de zone van hun grot
        java.util.Map<String, String> grotten = java.util.Map.of(
            "koraalgrot", "zone4", "wolkengrot", "zone5", "zoutgrot", "zone6");
        for (java.util.Map.Entry<String, String> g : grotten.entrySet()) {
            // A cave pet is found by its boss id, guhs:grotpet_ followed by the cave name, and
            // must be on the page of the zone given in grotten.
            helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren.alle().stream()
                    .filter(x -> x.baas().equals("guhs:grotpet_" + g.getKey()))
                    .anyMatch(x -> ids(Voltooiing.zone(g.getValue()), "huisdier")
                        .contains("huisdier_" + x.id())),
                "the pet of the " + g.getKey());
        }
        helper.assertTrue(totaal(Voltooiing.zone("zone7"), "huisdier") == 8, "zone 7: 8 pets");

        // in zone 3 telt alleen de Pluimguh als rijdier, zonder losse rijen
        Voltooiing.ZoneBoek z3 = Voltooiing.zone("zone3");
        Voltooiing.Categorie r3 = categorie(z3, "rijdier");
        // In zone 3 the mount category counts only 1 item, and none of its items is marked loose.
        helper.assertTrue(Voltooiing.tel(p, r3).totaal() == 1
                && r3.dingen().stream().noneMatch(Voltooiing.Ding::los),
            "zone 3: only the Pluimguh (the Wolkwalkalfje is on zone 5's uncounted page)");

        // het zonetotaal telt alle niet-losse rijen van de niet-latere categorieën
        int geteld = 0;
        for (Voltooiing.Categorie c : Voltooiing.categorieen(z3)) {
            // Adds the non-loose items of every category that is not later; this is how the zone
            // total is expected to come out.
            if (!c.later()) geteld += (int) c.dingen().stream().filter(d -> !d.los()).count();
        }
        helper.assertTrue(Voltooiing.tel(p, z3).totaal() == geteld,
            "zone 3 counts every row but the loose one");

        // de boekdata en de telling komen overeen
        net.minecraft.nbt.ListTag zl = Voltooiing.schermData(p).getListOrEmpty("zones");
        // Every zone in the screen data is looked up by its id and its "k" and "t" compared with a
        // fresh count.
        for (int i = 0; i < zl.size(); i++) {
            CompoundTag zt = zl.getCompoundOrEmpty(i);
            Voltooiing.Telling t = Voltooiing.tel(p, Voltooiing.zone(zt.getStringOr("id", "")));
            helper.assertTrue(zt.getIntOr("k", -1) == t.klaar() && zt.getIntOr("t", -1) == t.totaal(),
                "book data of " + zt.getStringOr("id", ""));
        }
        schoon(p);
        helper.succeed();
    }

    /** het niemandsland heeft per zone een eigen tussenpagina, met een eigen
     * telling en beloning. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void niemandslandPerZone(GameTestHelper helper) {
        // Checks the no-man's-land sub-pages: their place in the order, the items on each, their
        // separate counts and screen data, and a one-time coin reward without a title.
        ServerPlayer p = GuhMockPlayer.of(helper);
        schoon(p);
        // Voltooiing.ververs is called before any book is read in this test.
        Voltooiing.ververs();
        // de test verplaatst de speler; de oude plek gaat er na afloop weer in
        double ox = p.getX(), oy = p.getY(), oz = p.getZ();
        Voltooiing.ZoneBoek n6 = Voltooiing.zone("zone6_niemandsland");
        Voltooiing.ZoneBoek n7 = Voltooiing.zone("zone7_niemandsland");
        Voltooiing.ZoneBoek z7 = Voltooiing.zone("zone7");
        try {
            // Sub-pages exist for zones 6, 7 and 8, and each sorts right after its own zone.
            helper.assertTrue(NiemandslandBoek.paginas().equals(java.util.List.of(6, 7, 8)),
                "the sub-pages");
            java.util.List<String> orde = Voltooiing.zones().stream()
                .map(Voltooiing.ZoneBoek::id).toList();
            helper.assertTrue(orde.indexOf("zone6_niemandsland") == orde.indexOf("zone6") + 1,
                "sorted after its zone");

            // met zone 8 open staat het Saffraanweg-kampvuur op de pagina van zone 8
            boolean zone8saffraan = !nl.qualero.guhs.feature.vadsrijk.indeling.GrauweNevel.dicht("z8");
            java.util.List<String> vuur6 = zone8saffraan
                ? java.util.List.of("vuur_3698,65,-1236")
                : java.util.List.of("vuur_3698,65,-1236", "vuur_4566,69,-622");
            if (zone8saffraan)
                helper.assertTrue(ids(Voltooiing.zone(NiemandslandBoek.id(8)),
                            "kampvuur").contains("vuur_4566,69,-622"),
                    "zone 8 open: the Saffraanweg campfire on its page");
            java.util.List<String> w6zij = java.util.List.of("z7_nl_geruchten", "z7_nl_kist",
                "z7_nl_pluim1", "z7_nl_pluim2", "z7_nl_pluim3", "z7_nl_tol", "z7_nl_uitkijk");
            Map<String, java.util.List<String>> w6 = Map.of(
                "zij", w6zij,
                "uitkijk", java.util.List.of("z7_nl_uitkijktoren"),
                "kampvuur", vuur6,
                "knuffel", java.util.List.of(),
                "grenspaal", java.util.List.of("nl_grenspaal_saffraanweg"),
                "plekje", java.util.List.of("nl_brugwachter", "nl_karavaanrust", "nl_pluimguhstal",
                    "nl_wegwijzer_kruispunt", "nl_wegwijzer_saffraan"));
            Map<String, java.util.List<String>> w7 = Map.of(
                "zij", java.util.List.of("z7_nl_dobber", "z7_nl_picknick"),
                "uitkijk", java.util.List.of(),
                "kampvuur", java.util.List.of("vuur_4572,70,-2706", "vuur_4729,78,-2020"),
                "knuffel", java.util.List.of("nl_knuffels_knuffel_kar"),
                "grenspaal", java.util.List.of(),
                "plekje", java.util.List.of("nl_bloemenweide", "nl_omgevallen_kar",
                    "nl_picknickplek", "nl_uitzichtbank", "nl_vissersplek"));
            // ids returns sorted lists, so each expected list is written in sorted order, and an
            // empty list means the category is empty or missing.
            w6.forEach((c, l) -> helper.assertTrue(ids(n6, c).equals(l), "zone 6 " + c + ": " + ids(n6, c)));
            w7.forEach((c, l) -> helper.assertTrue(ids(n7, c).equals(l), "zone 7 " + c + ": " + ids(n7, c)));
            // elke tekstsleutel heeft zijn regel
            teksten(helper, n6);
            teksten(helper, n7);

            // niets van het niemandsland op de pagina van zone 7
            helper.assertTrue(categorie(z7, "niemandsland") == null
                    && ids(z7, "zij").stream().noneMatch(x -> x.startsWith("z7_nl_"))
                    && !ids(z7, "zij").isEmpty(),
                "nothing of no-man's-land left on zone 7's page");
            // en geen quest valt erbuiten
            long quests = nl.qualero.guhs.feature.vadsrijk.npc.Quests.alle().keySet()
                .stream().filter(x -> x.startsWith("z7_nl_")).count();
            // Every quest whose id starts with z7_nl_ must be on one of the two sub-pages, which
            // shows none falls outside.
            helper.assertTrue(ids(n6, "zij").size() + ids(n7, "zij").size() == quests,
                "every no-man's-land quest is on a page");

            // Zone 7's count is kept so it can be shown unchanged after progress on the sub-pages.
            int z7klaar = Voltooiing.tel(p, z7).klaar();
            helper.assertTrue(Voltooiing.tel(p, n6).klaar() == 0
                    && Voltooiing.tel(p, n7).klaar() == 0, "nothing yet");
            // naar het huisje van de brugwachter lopen
            p.setPos(3893.0, 66.0, -1361.0);
            // stap is called at each position in turn; after both, zone 6's plekje count must be 1
            // and zone 7's 0.
            NiemandslandBoek.stap(p);
            p.setPos(3760.0, 80.0, -1505.0);
            NiemandslandBoek.stap(p);
            helper.assertTrue(cat(p, n6, "plekje") == 1 && cat(p, n7, "plekje") == 0,
                "the bridge keeper's cottage, walked up to");

            // een klare quest en een kampvuur naast het bekende
            CompoundTag q = new CompoundTag();
            CompoundTag k = new CompoundTag();
            k.putInt("s", 2);
            q.put("z7_nl_dobber", k);
            nl.qualero.guhs.feature.vadsrijk.npc.Questlog.data(p).put("q", q);
            // The campfire is fired one block off a known one, at z -1237 instead of -1236, so it
            // must snap to that known campfire.
            Haken.KAMPVUUR.forEach(h -> h.accept(p, new net.minecraft.core.BlockPos(3698, 65, -1237)));
            helper.assertTrue(cat(p, n6, "kampvuur") == 1 && cat(p, n7, "zij") == 1,
                "the campfire (snapped) and the quest");
            // Zone 6's sub-page now has 2 (the spot plus the campfire) and zone 7's has 1 (the
            // dobber quest), while zone 7's own page keeps its earlier count.
            helper.assertTrue(Voltooiing.tel(p, n6).klaar() == 2
                    && Voltooiing.tel(p, n7).klaar() == 1
                    && Voltooiing.tel(p, z7).klaar() == z7klaar,
                "the sub-pages have their own count");

            // op het scherm: geen eis, geen nummer, geen titel, en dicht zolang zone 7 dicht is
            ListTag zl = Voltooiing.schermData(p).getListOrEmpty("zones");
            for (int i = 0; i < zl.size(); i++) {
                CompoundTag zt = zl.getCompoundOrEmpty(i);
                if (zt.getStringOr("id", "").equals("zone7_niemandsland")) {
                    // The zone-7 sub-page entry must have eis 0, nr 0 and an empty title, and its
                    // dicht flag must follow ZonePoort.dicht for zone 7.
                    helper.assertTrue(zt.getIntOr("eis", -1) == 0
                            && zt.getIntOr("nr", -1) == 0
                            && zt.getStringOr("titel", "x").isEmpty()
                            && zt.getBooleanOr("dicht", false)
                                == ZonePoort.dicht(p, 7),
                        "the sub-page's data");
                }
            }
            // geen zone om per kampvuur naartoe te reizen
            helper.assertTrue(KampvuurReizen.zoneNr(n6) == 0,
                "not a campfire travel zone");

            // bij 100 % krijgt het land zijn munten, één keer en zonder titel
            Voltooiing.ZoneBoek vol = new Voltooiing.ZoneBoek(
                "test_niemandsland", n6.naamKey(), "", 777L,
                () -> List.of(new Voltooiing.Categorie("a", "a", "minecraft:paper",
                    List.of(new Voltooiing.Ding("a", "a", "", "", "", false,
                        x -> Voltooiing.Staat.KLAAR, null)))));
            long munten = nl.qualero.guhs.feature.vadsrijk.kern.Spelers.data(p).munten;
            // controleer is run twice, and the balance must rise by 777 only once.
            Voltooiing.controleer(p, List.of(vol));
            Voltooiing.controleer(p, List.of(vol));
            helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.kern.Spelers.data(p).munten == munten + 777L
                    && Voltooiing.beloond(p, vol.id())
                    && nl.qualero.guhs.feature.titels.Titels.van("") == null,
                "the reward: coins once, no title");
        } finally {
            // Puts the mock player back where it stood before stap moved it, then clears the test
            // data.
            p.setPos(ox, oy, oz);
            schoon(p);
        }
        helper.succeed();
    }

}
