/*
 * Game tests that check every zone 3 quest objective can be found, marked and clicked. The first
 * test reads the Dutch and English language files as JSON and checks registrations, looks, place
 * names, tips, dropped items and item models against them. The other tests build a mock player and
 * accept quests through Questlog. They move the player onto positions with a helper that puts them
 * back afterwards, drive the hooks in Z3Haken, Vondsten and NpcApi, and assert where QuestStap
 * points the tracker. Each scenario clears the quest log and hook state before and after, so one
 * test's progress does not leak into the next test in the batch.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.npc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.imker.ImkerVerhaal;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.vondst.VondstLook;
import nl.qualero.guhs.feature.vadsrijk.vondst.Vondsten;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * De contracttest van zone 3: controleert dat de doelen van de quests te vinden zijn.
 */
public class VindbaarZ3GameTests {

    /**
     * Every test here uses this batch name, so they run as one group.
     */
    private static final String BATCH = "vadsrijk_vindbaar_z3";

    /**
     * Loads one language file from the classpath and parses the whole file as a single JSON
     * object; try-with-resources closes the stream even when parsing throws.
     */
    private static JsonObject taal(String naam) throws IOException {
        try (InputStream in = VindbaarZ3GameTests.class.getResourceAsStream("/assets/guhs/lang/" + naam + ".json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Wat zone 3 aanklikbaar maakt: per teller de plekken. */
    private static Map<String, List<String>> plekken() {
        // Rings 1 to 7 and lanterns 1 to 4 are listed by hand, while the three counters take their
        // ids from the Z3NpcPlekken position maps.
        List<String> ringen = new ArrayList<>(), lantaarns = new ArrayList<>();
        for (int i = 1; i <= 7; i++) ringen.add("ring_" + i);
        for (int i = 1; i <= 4; i++) lantaarns.add("lantaarn_" + i);
        // Each id listed here becomes a place-name key that both language files must contain, so
        // adding a spot means adding its translation too.
        return Map.of(
                "teller:z3_kuikens", List.copyOf(Z3NpcPlekken.KUIKEN.keySet()),
                "teller:z3_lichtjes", List.copyOf(Z3NpcPlekken.LICHTJE.keySet()),
                "teller:z3_aanwijzingen", List.copyOf(Z3NpcPlekken.AANWIJZING.keySet()),
                "z3_lantaarn:ring", ringen,
                "z3_grotlantaarn:aan", lantaarns,
                "poi:z3_capespeld", List.of("speld"),
                "z3:ei", List.of("ei"),
                "z3_imker:verslagen", List.of("luik")
        );
    }

    /** Elk aanklikdoel heeft een hint in beide talen en een plek op de kaart. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void elkDoelHeeftLookTipEnPlek(GameTestHelper helper) throws IOException {
        // Both languages are loaded once and reused for every key check below.
        JsonObject nl = taal("nl_nl"), en = taal("en_us");

        // A findable key must be registered with Vondsten and must also have a look; both checks
        // run for every entry.
        for (Map.Entry<String, List<String>> ingang : plekken().entrySet()) {
            helper.assertTrue(Vondsten.alle().containsKey(ingang.getKey()),
                    ingang.getKey() + " is registered");
            helper.assertTrue(VondstLook.van(ingang.getKey()) != null,
                    ingang.getKey() + " has a look");

            // Elke plek heeft een naam in beide talen
            for (String id : ingang.getValue()) {
                // The place-name key is built from the findable key and the place id together, so
                // the same id under two keys needs two translations.
                String sleutel = VondstLook.plekKey(ingang.getKey(), id);
                helper.assertTrue(nl.has(sleutel) && en.has(sleutel), "place name " + sleutel);
            }
        }

        // Elk geheim doel en elk meldingsdoel met meer dan een stap moet een look hebben
        int aantal = 0;
        // Only quests whose id starts with z3_ are checked; other zones are skipped.
        for (Quest q : Quests.alle().values()) {
            if (!q.id().startsWith("z3_")) continue;
            for (Quest.Doel doel : q.doelen()) {
                VondstLook look = VondstLook.van(doel.doel());
                // Secret objectives must always be findable, and so must report objectives that
                // need more than one report; a report objective with n of 1 is exempt.
                if (doel.type() == Quest.Doel.Type.GEHEIM
                        || (doel.type() == Quest.Doel.Type.MELD && doel.n() > 1)) {
                    helper.assertTrue(look != null && Vondsten.alle().containsKey(doel.doel()),
                            q.id() + ": " + doel.doel() + " can be found");
                }
                // Objectives without a look skip the tip and item checks and are not counted
                // towards the minimum.
                if (look == null) continue;
                aantal++;
                // De tip
                String sleutel = VondstLook.tipKey(doel.doel());
                helper.assertTrue(nl.has(sleutel) && en.has(sleutel), "tip " + sleutel);
                // Het item dat eraf valt bestaat
                List<String> items = new ArrayList<>(List.of(look.item()));
                // A place without an "item" field adds an empty string, which the loop below
                // accepts without a registry lookup.
                look.plek().values().forEach(o -> items.add(o.has("item") ? o.get("item").getAsString() : ""));
                for (String item : items) {
                    // Each non-empty id must parse and be present in the item registry.
                    helper.assertTrue(item.isEmpty() || BuiltInRegistries.ITEM.containsKey(Identifier.parse(item)),
                            doel.doel() + ": item " + item);
                }
                // De kompas wijst ergens heen
                helper.assertTrue(!doel.plek().isEmpty(), q.id() + ": " + doel.doel() + " has a place");
            }
        }
        // Minstens 28 doelen van zone 3 hebben een look
        helper.assertTrue(aantal >= 28, "all looks of zone 3 belong to an objective: " + aantal);

        // Het vondstitem heeft zijn naam en zijn model
        for (String id : Z3NpcRegistry.VONDST_ITEMS) {
            // Each find item needs a name in both languages, plus both a model file and an item
            // definition file on the classpath.
            helper.assertTrue(nl.has("item.guhs.vr_z3_vondst_" + id) && en.has("item.guhs.vr_z3_vondst_" + id),
                    "name of " + id);
            helper.assertTrue(VindbaarZ3GameTests.class.getResource(
                            "/assets/guhs/models/item/vr_z3_vondst_" + id + ".json") != null
                            && VindbaarZ3GameTests.class.getResource(
                            "/assets/guhs/items/vr_z3_vondst_" + id + ".json") != null,
                    "model of " + id);
        }
        // The game test only passes once succeed is called, after every assertion above has held.
        helper.succeed();
    }

    /**
     * Looks the quest up by id and accepts it for the player, returning it so the caller can query
     * progress and tracker state.
     */
    private static Quest neem(ServerPlayer p, String id) {
        Quest q = Quests.van(id);
        Questlog.neemAan(p, q);
        return q;
    }

    /**
     * Moves the player to the centre of the block (x and z plus 0.5, y unchanged), runs the action
     * there, then restores the saved position.
     */
    private static void bij(ServerPlayer p, BlockPos positie, Runnable actie) {
        Vec3 was = p.position();
        p.setPos(positie.getX() + 0.5, positie.getY(), positie.getZ() + 0.5);
        actie.run();
        p.setPos(was.x, was.y, was.z);
    }

    /** Klikken doe je met je neus op het blok, lopend doe je het niet. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void vondstenKlikJe(GameTestHelper helper) {
        // A mock server player stands in for a real client in these tests.
        ServerPlayer p = GuhMockPlayer.of(helper);

        // The same scenario runs twice, once for each quest id and counter suffix pair.
        for (String[] paar : new String[][]{{"z3_s01_kuikens", "z3_kuikens"}, {"z3_s04_lichtjes", "z3_lichtjes"}}) {
            // Clearing the log here makes the second pass start from nothing instead of the first
            // pass's results.
            Questlog.wisAlles(p);
            Quest q = neem(p, paar[0]);
            // The suffix chooses which position map holds the spots.
            Map<String, BlockPos> plekken = paar[1].equals("z3_kuikens") ? Z3NpcPlekken.KUIKEN : Z3NpcPlekken.LICHTJE;
            String doel = "teller:" + paar[1];
            // The first key in iteration order is the spot tested, and the later checks expect the
            // tracker to move to some other spot in the same map.
            String eerste = plekken.keySet().iterator().next();

            // Hij staat op de plek en de tracker wijst erheen
            BlockPos positie = plekken.get(eerste);
            bij(p, positie, () -> {
                // A walking step with time 0 while standing on the spot must leave the counter at
                // 0, because this quest only counts clicks.
                Z3Haken.stap(p, helper.getLevel(), 0L);
                helper.assertTrue(Questlog.waarde(p, q, 0) == 0,
                        paar[1] + ": walking to it finds nothing while the quest asks for a click");
                helper.assertTrue(positie.equals(QuestStap.van(p, q).doel()),
                        paar[1] + ": the tracker points at the one you stand at");

                // Nu de klik: die heb je wel
                helper.assertTrue(Vondsten.pak(p, doel, eerste), paar[1] + ": the click picks it up");
                // A second click on the same id returns false, so duplicates never raise the
                // counter.
                helper.assertTrue(!Vondsten.pak(p, doel, eerste), paar[1] + ": only once");
                // Daarna wijst de tracker naar de volgende plek
                BlockPos nu = QuestStap.van(p, q).doel();
                // After one click the counter is 1 and the tracker has moved to a different
                // position from the same map.
                helper.assertTrue(Questlog.waarde(p, q, 0) == 1 && nu != null
                        && !nu.equals(positie) && plekken.containsValue(nu), paar[1] + ": then the next one");
            });

            // Niet van ver
            helper.assertTrue(!Vondsten.pak(p, doel, plekken.keySet().stream().skip(1).findFirst().orElseThrow()),
                    paar[1] + ": not from far away");
            // Alle plekken aanklikken
            plekken.forEach((id, pos) -> bij(p, pos, () -> Vondsten.pak(p, doel, id)));
            // Clicking every spot, including the one already taken, must finish the quest; the
            // repeated click simply returns false.
            helper.assertTrue(Questlog.allesKlaar(p, q), paar[1] + ": all spots clicked = done");
        }
        // Hook state and quest log are cleared so the mock player leaves no progress behind.
        Z3Haken.vergeet(p);
        Questlog.wisAlles(p);
        helper.succeed();
    }

    /** Geen quest nodig: de eerste aanwijzing start de quest. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void imkerBegintZonderQuest(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Starts without the quest and with hooks forgotten, because the test is about the quest
        // starting by itself.
        Questlog.wisAlles(p); Z3Haken.vergeet(p);
        // The quest is only looked up, not accepted; the clue must start it.
        Quest q = Quests.van("z3_geheim_imker");
        String doel = "teller:z3_aanwijzingen";

        // Bij de eerste aanwijzing staan zonder de quest te hebben
        bij(p, Z3NpcPlekken.AANWIJZING.get("koningin"),
                () -> Z3Haken.geheimen(p, helper.getLevel()));
        // The same call follows each clue in the loop below.
        Praat.vergeet(p);
        // Standing at the "koningin" clue and running the secret hook must make the quest active
        // with a count of 1.
        helper.assertTrue(Questlog.actief(p, q.id()) && Questlog.waarde(p, q, 0) == 1,
                "the first clue starts the quest");
        // With one clue found the tracker first points at the square rather than at a clue.
        helper.assertTrue(Z3NpcPlekken.PLEIN.equals(QuestStap.van(p, q).doel()),
                "the tracker points at the area first");
        // Once the quest runs, standing at another clue and running the hook leaves the count at
        // 1, so later clues need a click.
        bij(p, Z3NpcPlekken.AANWIJZING.get("luik"),
                () -> { Z3Haken.geheimen(p, helper.getLevel()); helper.assertTrue(
                        Questlog.waarde(p, q, 0) == 1, "now they are clicked"); });

        // En de hele rest aanklikken
        Z3NpcPlekken.AANWIJZING.forEach((id, pos) -> bij(p, pos, () -> {
            // Clicking every clue, including the one already counted, must bring the count to 5.
            Vondsten.pak(p, doel, id);
            Praat.vergeet(p);
        }));
        // Reaching 5 clues sets the z3_imker_open flag as well as the counter.
        helper.assertTrue(Questlog.waarde(p, q, 0) == 5 && Questlog.vlag(p, "z3_imker_open"),
                "5 clues: the hatch opens");
        // After the hatch opens the tracker targets the hatch position from ImkerVerhaal.
        helper.assertTrue(ImkerVerhaal.luik().equals(QuestStap.van(p, q).doel()),
                "then the tracker points at the hatch");
        Z3Haken.vergeet(p);
        // The flag is reset explicitly along with the log, so the next test starts with the hatch
        // closed.
        Questlog.zetVlag(p, "z3_imker_open", false); Questlog.wisAlles(p);
        helper.succeed();
    }

    /** Ringen en lantaarns: per doel blijft er maar een gemarkeerd. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void ringenEnLantaarns(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Starts from an empty log and forgotten hooks so ring progress begins at zero.
        Questlog.wisAlles(p); Z3Haken.vergeet(p);
        Quest hq10 = neem(p, "z3_hq10_piepvel");

        // Ringen eentje voor eentje
        for (int i = 1; i <= 7; i++) {
            // Rings are lit strictly in order 1 to 7; each pass checks the tracker and that only
            // the next ring counts as missing.
            BlockPos ring = Z3NpcPlekken.poi("z3_ring_" + i);
            helper.assertTrue(ring.equals(QuestStap.van(p, hq10).doel()),
                    "the tracker points at ring " + i);
            helper.assertTrue(Vondsten.mist(p, hq10.doelen().get(0)).size() == 1,
                    "only the next ring is marked");
            // Running the ring hook while standing at the ring lights it.
            bij(p, ring, () -> Z3Haken.ringen(p, helper.getLevel()));
            Praat.vergeet(p);
        }
        // After seven rings objective 0 is done and nothing is missing.
        helper.assertTrue(Questlog.doelKlaar(p, hq10, 0)
                && Vondsten.mist(p, hq10.doelen().get(0)).isEmpty(), "7 rings lit");
        // De speld is nog niet gemarkeerd zolang Piepvel niet verslagen is
        helper.assertTrue(Vondsten.mist(p, hq10.doelen().get(3)).isEmpty(),
                "the pin is not marked before the Count is gone");
        // These are the same two reports Z3Koppelingen.moment sends for a defeated Piepvel and the
        // piepvel_weg moment; after them the tracker moves to the pin.
        NpcApi.meld(p, "z3_piepvel", "verslagen");
        NpcApi.meld(p, "z3", "flash_f1");
        helper.assertTrue(Z3NpcPlekken.poi("z3_capespeld").equals(QuestStap.van(p, hq10).doel()),
                "then the pin");

        // Lantaarns in de grot, van de vierde terug naar de eerste
        Quest hq12 = neem(p, "z3_hq12_duister");
        // Objective 2 of this quest holds the cave lanterns; they are lit from the fourth back to
        // the first.
        Quest.Doel d = hq12.doelen().get(2);
        for (int i = 4; i >= 1; i--) {
            // Before each lantern the missing count equals the lanterns left, so 4, 3, 2, 1.
            helper.assertTrue(Vondsten.mist(p, d).size() == i, i + " lanterns left");
            BlockPos lantaarn = Z3NpcPlekken.poi("z3_grotlantaarn_" + i);
            // The story hook with time 0 lights the lantern the player stands at.
            bij(p, lantaarn, () -> Z3Haken.verhaal(p, helper.getLevel(), 0L));
        }
        // All four lit completes objective 2 and leaves nothing missing.
        helper.assertTrue(Questlog.doelKlaar(p, hq12, 2) && Vondsten.mist(p, d).isEmpty(), "4 lanterns lit");

        // De finale: buiten wijst de tracker naar de poort, binnen naar de zaal
        Quest hq13 = neem(p, "z3_hq13_hart");
        // From the square the tracker points at the gate.
        bij(p, Z3NpcPlekken.PLEIN, () -> helper.assertTrue(
                Z3NpcPlekken.poi("z3_hartpoort").equals(QuestStap.van(p, hq13).doel()), "from outside: the gate"));
        // Standing at Bleu's boss position, inside the ring, the tracker points at the
        // Wortelwurger's hall position instead.
        bij(p, Z3NpcPlekken.BAAS.get("z3_hartzaal_bleu"), () -> helper.assertTrue(
                Z3NpcPlekken.BAAS.get("z3_hartzaal_wortelwurger").equals(QuestStap.van(p, hq13).doel()),
                "inside the ring: the hall"));
        // Two of three guards are reported here, the same reports moment sends for these bosses.
        NpcApi.meld(p, "z3_wortelwurger", "verslagen");
        NpcApi.meld(p, "z3_nestwachter", "opgevrolijkt");
        // With only two guards done the egg objective, index 3, is still unmarked.
        helper.assertTrue(Vondsten.mist(p, hq13.doelen().get(3)).isEmpty(), "the egg is not marked yet");
        // Bleu's defeat is the third guard, after which the egg becomes the target.
        NpcApi.meld(p, "z3_bleu", "verslagen");
        // Alle drie de wachters klaar: de tracker wijst naar het ei
        helper.assertTrue(Z3NpcPlekken.poi("z3_nestkamer").equals(QuestStap.van(p, hq13).doel()),
                "three guards done: the egg");
        // Both hook and story state are forgotten before checking the lantern map.
        Z3Haken.vergeet(p); Z3Verhaal.vergeet(p);
        // Between them, these two forget calls must clear the z3_grotlantaarns map stored in the
        // quest log.
        CompoundTag leeg = Questlog.map(p, "z3_grotlantaarns");
        helper.assertTrue(leeg.isEmpty(), "cleaned up");
        Questlog.wisAlles(p);
        helper.succeed();
    }
}
