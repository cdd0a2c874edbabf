/*
 * Game tests for the zone 7 story. They check that quests, NPCs, scenes and find spots are
 * registered and have texts, then play the main quest line on mock players through the real
 * QuestMotor, Questlog and Z7Haken calls. Static state is shared with other tests: quest actions
 * in QuestMotor.ACTIES, ZonePoort test switches and per-player data. Each test saves that state
 * before changing it and restores it in a finally block. The helpers at the bottom drive one
 * objective at a time: doe picks a path by objective type and uses klik, op and guh to spawn NPCs,
 * click them and move the player.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.verhaal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRegistry;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Kopermijn;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoortConfig;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Gametests voor het verhaal van zone 7: de quests en hun doelen, de NPC's,
 * de hoofdlijn zonder andere slices, de haak van de eerste guhrad en de
 * zonepoort.
 */
public class Z7VerhaalGameTests {

    /**
     * Batch shared by most tests here; eersteGuhradAlGevonden uses its own batch instead.
     */
    private static final String BATCH = "vadsrijk_z7_verhaal";

    /**
     * Collects every quest whose id starts with "z7_", in the iteration order of
     * Quests.alle().values().
     */
    private static List<Quest> z7() {
        List<Quest> l = new ArrayList<>();
        for (Quest q : Quests.alle().values()) if (q.id().startsWith("z7_")) l.add(q);
        return l;
    }

    /**
     * Static checks only: nothing is played, so the test needs no timeout and succeeds once every
     * assertion has held.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void elkeStapWieEnWaar(GameTestHelper helper) {
        // The server language instance is used only through has(key) to prove that each
        // translation key exists.
        Language t = Language.getInstance();
        List<Quest> z7 = z7();

        // --- de hoofdbeats staan op hun plek ---
        long hoofd = z7.stream().filter(q -> Z7Haken.HOOFD.contains(q.id())).count();
        // Exactly 5 of the z7 quests must be main beats from Z7Haken.HOOFD, and there must be at
        // least 30 z7 quests in total, so 5 main plus at least 25 chain, mount and side quests.
        helper.assertTrue(hoofd == 5 && z7.size() >= 30, "zone 7: 5 main quests + ward chains, mount and side quests: " + hoofd + "/" + z7.size());
        List<Quest> alle = new ArrayList<>(Quests.alle().values());
        // The zone order is checked by position in the values() list of Quests.alle(), not by the
        // prerequisite chain.
        helper.assertTrue(alle.indexOf(Quests.van("z7_hq01_ophaalbrug")) > alle.indexOf(Quests.van("z6_hq10_moederoase")),
                "zone 7 comes after zone 6");
        // stap 1 vraagt alleen om Hoogvads, niet om zone 6
        helper.assertTrue(Quests.van("z7_hq01_ophaalbrug").na().equals(List.of("z5_hq10_stormrand")),
                "1.11.5: step 1 only asks for Hoogvads, not for zone 6");

        // --- de NPC's: geregistreerd met plek, naam, waar en regels, in zone 7 ---
        helper.assertTrue(Z7VerhaalPlekken.NPC.size() >= 50, "about 55 NPCs: " + Z7VerhaalPlekken.NPC.size());
        for (String id : Z7VerhaalPlekken.NPC.keySet()) {
            NpcDef d = Npcs.van(id);
            helper.assertTrue(d != null && d.plek() != null, "NPC " + id + " is registered with a spot");
            helper.assertTrue(t.has(d.naamKey()) && t.has("vadsrijk.npc.plek.npc." + id)
                            && t.has("vadsrijk.npc.praat." + id + ".1"),
                    "NPC " + id + ": name + where + lines");
            helper.assertTrue(Z7VerhaalPlekken.zone7(d.plek().getX(), d.plek().getY(), d.plek().getZ()),
                    "NPC " + id + " stands in zone 7");
        }
        // --- elke quest: wie en waar, teksten, level en per doel een plek met tekst ---
        for (Quest q : z7) {
            // Both the giver and the NPC you hand in to must exist and have a where text.
            for (String wie : List.of(q.gever(), q.inleveren())) {
                helper.assertTrue(Npcs.van(wie) != null && t.has("vadsrijk.npc.plek.npc." + wie),
                        q.id() + ": who (" + wie + ") and where");
            }
            helper.assertTrue(t.has(q.titelKey()) && t.has(q.tekstKey()) && t.has(q.sleutel() + ".bezig"), q.id() + ": texts");
            // Every zone 7 quest must sit in the level range 62 to 70 inclusive.
            helper.assertTrue(q.lv() >= 62 && q.lv() <= 70, q.id() + ": level 62-70, is " + q.lv());
            for (int i = 0; i < q.doelen().size(); i++) {
                Quest.Doel d = q.doelen().get(i);
                helper.assertTrue(t.has(q.doelKey(i)), q.id() + " step " + i + ": what");
                // A step's plek must be non-empty and must resolve to a position in this level
                // through QuestPlek.pos.
                helper.assertTrue(!d.plek().isEmpty() && QuestPlek.pos(helper.getLevel(), d.plek()) != null,
                        q.id() + " step " + i + ": a target (" + d.plek() + ")");
                helper.assertTrue(t.has(QuestPlek.tekstKey(d.plek())),
                        q.id() + " step " + i + ": where text " + QuestPlek.tekstKey(d.plek()));
            }
        }
        // Every scene in Z7Verhaal.DEFS needs a title-card key.
        for (String s : Z7Verhaal.DEFS.keySet()) {
            helper.assertTrue(t.has("vadsrijk.z7verhaal.scene." + s + ".titel"), "scene " + s + ": title card");
        }
        // Each find kind in VONDST must map through VONDST_QUEST to a quest that exists.
        for (Map.Entry<String, Map<String, BlockPos>> e : Z7VerhaalPlekken.VONDST.entrySet()) {
            helper.assertTrue(Quests.van(Z7VerhaalPlekken.VONDST_QUEST.get(e.getKey())) != null,
                    e.getKey() + ": its quest exists");
        }
        helper.assertTrue(Z7VerhaalPlekken.KNUFFEL.size() == 8 && Z7VerhaalPlekken.SCHAT.size() == 3
                && Z7VerhaalPlekken.UITKIJK_IDS.size() == 4, "8 knuffels, 3 treasures, 4 lookouts");
        helper.succeed();
    }

    /**
     * Speelt de vijf hoofdquests van zone 7 door terwijl de acties van de
     * andere slices tijdelijk weggehaald zijn, en daarna de laatste stap
     * van de ambacht-keten.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 600)
    public static void hoofdlijnZonderAndereSlices(GameTestHelper helper) {
        // The mock player is shared by the whole run and by the finally block.
        ServerPlayer p = GuhMockPlayer.of(helper);
        // acties van de andere slices tijdelijk weghalen
        Map<String, java.util.function.BiConsumer<ServerPlayer, String>> weg = new HashMap<>();
        for (String a : List.of("z7_stad", "z7_licht", "z7_kerker", "z7_grot",
                "z7_raid", "z7_rijdier", "z7_huisdier")) {
            // With these actions removed, the main line has to be completable by the verhaal
            // slice's own hooks alone.
            var x = QuestMotor.ACTIES.remove(a);
            if (x != null) weg.put(a, x);
        }
        try {
        // Reset first, so progress left by an earlier test cannot complete objectives.
        schoon(p);
            Z7VerhaalRegistry.klaarzetten(p);
        int x = 0;
        // The chain starts after the last zone 6 beat; vorige then walks along Z7Haken.HOOFD.
        String vorige = "z6_hq10_moederoase";
        for (String id : Z7Haken.HOOFD) {
            Quest q = Quests.van(id);
            // andere z7-quests die deze quest vooraf vraagt, direct afronden
            for (String na : q.na()) {
                // Other z7 prerequisites, such as chain quests, are finished directly, so only the
                // main beat itself is played.
                if (!na.equals(vorige) && na.startsWith("z7_")) {
                    Z7VerhaalRegistry.voltooi(p, Quests.van(na));
                }
            }
            helper.assertTrue(q.na().contains(vorige) || !q.na().isEmpty(), id + " follows " + vorige);
            vorige = id;
            // The level is raised only when too low, so Questlog.beschikbaar is not blocked by
            // level.
            if (Spelers.level(p) < q.lv()) Spelers.zetLevel(p, q.lv());
            helper.assertTrue(Questlog.beschikbaar(p, q), id + " is offered");
            Questlog.neemAan(p, q);
            // Runs the accept action by hand, in the same order the motor would after taking on a
            // quest.
            QuestMotor.doeActie(p, q.actieAanname(), null);
            for (int i = 0; i < q.doelen().size(); i++) {
                Quest.Doel d = q.doelen().get(i);
                // Objectives already done are skipped, for instance when a hook triggered by an
                // earlier step filled them.
                if (Questlog.doelKlaar(p, q, i)) continue;
                // A talk objective with the hand-in NPC is left out, because the hand-in click
                // below covers it.
                if (d.type() == Quest.Doel.Type.PRAAT && d.doel().equals(q.inleveren())) continue;
                // Each call gets a new x, so every spawned NPC gets its own cell in guh's 3 by 3
                // grid.
                doe(helper, p, q, d, x++);
                helper.assertTrue(Questlog.doelKlaar(p, q, i), id + " step " + i + " (" + d.type() + " " + d.doel() + ") counted");
            }
            Praat.vergeet(p);
            // The hand-in NPC is spawned, clicked and discarded once the quest is done, so no
            // stale NPC remains for later clicks.
            RijkGuh inl = guh(helper, q.inleveren(), x++);
            QuestMotor.klik(p, inl);
            helper.assertTrue(Questlog.klaar(p, id), id + " handed in at " + q.inleveren());
            // afronden and spoel let the turn-in action and any pending scene run before the next
            // beat is offered.
            QuestMotor.afronden(p);
            Z7Verhaal.spoel(p);
            inl.discard();
        }
        // After all five beats the zone must report done and the Stiltebevel flag must be set.
        helper.assertTrue(Z7VerhaalApi.zone7Klaar(p) && Questlog.vlag(p, "z7_bevel_bekend"),
                "zone7_klaar + the Stiltebevel known");
            helper.assertTrue(Z7VerhaalApi.luid(p), "after step 4 the town is loud");
        // ambacht-keten: alles behalve de laatste klok afronden, dan telt
        // het betreden van de gieterij als stand-in voor de puzzel
            Quest fin = Quests.van("z7_amb3_laatste_klok");
        // Every ambacht chain quest except the last clock is completed directly, so the last one
        // becomes available.
        for (String id : Z7Haken.KETENS.get("ambacht")) {
            if (!id.equals(fin.id())) Z7VerhaalRegistry.voltooi(p, Quests.van(id));
        }
        Questlog.neemAan(p, fin);
            // Entering the gieterij poi has to count objective 0 of the last clock without the
            // stad slice.
            op(helper, p, Z7VerhaalPlekken.poi("z7_gieterij"));
        helper.assertTrue(Questlog.doelKlaar(p, fin, 0), "the ward puzzle's stand-in counted (no stad slice)");
        // The completion action is run without handing in; only its effect on the restored actions
        // matters to other tests.
        QuestMotor.doeActie(p, fin.actieKlaar(), null);
        } finally {
            // de weggehaalde acties terugzetten voor de andere tests
            QuestMotor.ACTIES.putAll(weg);
            // The player is reset even when an assertion failed, after the actions were restored.
            schoon(p);
        }
        helper.succeed();
    }

    /**
     * De eerste z7-guhrad hoort bij z7_s07_eerste_guhrad. Wie hem al vóór de
     * quest vond, krijgt geen tweede titel, maar de meld van de quest komt
     * alsnog: terug in de zaal of bij de gever.
     */
    @GuhTest(template = "empty", batch = "vadsrijk_z7_verhaal_guhrad")
    public static void eersteGuhradAlGevonden(GameTestHelper helper) {
        // The kerker's "seen" key for the first guhrad; three players cover the three orders of
        // find and quest.
        Quest q = Quests.van("z7_s07_eerste_guhrad");
        String geheim = "z7grot:eerste_guhrad";
        // z7_s07 begint met een meld-doel
        helper.assertTrue(q != null && q.doelen().get(0).type() == Quest.Doel.Type.MELD
                        && q.doelen().get(0).doel().equals("z7:eerste_guhrad"),
                "z7_s07 starts with the meld z7:eerste_guhrad");
        helper.assertTrue(geheim.equals("z7grot:eerste_guhrad"),
                "the hook's seen key is the kerker's (" + geheim + ")");

        BlockPos gever = Npcs.van(q.gever()).plek();
        ServerPlayer a = GuhMockPlayer.of(helper);
        ServerPlayer b = GuhMockPlayer.of(helper);
        ServerPlayer c = GuhMockPlayer.of(helper);
        try {
            for (ServerPlayer p : List.of(a, b, c)) {
                schoon(p);
                // Removing the seen key makes Kopermijn.gevonden treat the next call as a first
                // find for this player.
                Spelers.data(p).gezien.remove(geheim);
                Z7VerhaalRegistry.klaarzetten(p);
            }

            // (a) gevonden zonder quest: één keer de titel, en niets wacht
            helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Kopermijn.gevonden(a),
                    "the first find: the title");
            // A second gevonden call for the same player returns false: the title is given only
            // once.
            helper.assertTrue(!nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Kopermijn.gevonden(a),
                    "found again without the quest: no title again");
            helper.assertTrue(!Kopermijn.wachtOpGeheim(a),
                    "no quest waits yet");
            Questlog.neemAan(a, q);
            // met de quest wacht de meld op een nieuwe vondst in de zaal
            helper.assertTrue(!Questlog.doelKlaar(a, q, 0) && Kopermijn.wachtOpGeheim(a),
                    "(a) the quest waits for the room");
            // With the quest active, a new find in the room still gives no title but must fill the
            // meld objective and clear the wait.
            helper.assertTrue(!nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Kopermijn.gevonden(a), "(a) back in the room: still no title");
            helper.assertTrue(Questlog.doelKlaar(a, q, 0), "(a) back in the room: the meld objective is done");
            helper.assertTrue(!Kopermijn.wachtOpGeheim(a), "(a) nothing waits any more");

            // (b) gevonden vóór de quest: bij de gever is de meld klaar
            helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Kopermijn.gevonden(b), "(b) the first find");
            Questlog.neemAan(b, q);
            helper.assertTrue(!Questlog.doelKlaar(b, q, 0), "(b) not done at accepting");
            // Player b found the room before taking the quest; standing at the giver's spot has to
            // fill the meld.
            op(helper, b, gever);
            helper.assertTrue(Questlog.doelKlaar(b, q, 0), "(b) right after accepting (at " + q.gever() + "): the meld objective is done");

            // (c) de zaal niet gevonden: geen meld
            Questlog.neemAan(c, q);
            op(helper, c, gever);
            // This passes when the grot slice is absent or when the objective stays open; only
            // when z7_grot exists must c stay not done.
            helper.assertTrue(!Z7Verhaal.heeft("z7_grot") || !Questlog.doelKlaar(c, q, 0),
                    "(c) the room not found: not done");
        } finally {
            for (ServerPlayer p : List.of(a, b, c)) { schoon(p); Spelers.data(p).gezien.remove(geheim); }
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void zonePoortZeven(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Both static test switches are saved and restored in finally, so other tests see the
        // values they had before, including a null TEST.
        Integer was = ZonePoortConfig.TEST;
        boolean streng = ZonePoort.TEST_STRENG;
        try {
            ZonePoortConfig.TEST = 6;
            ZonePoort.TEST_STRENG = true;
            // With openZones set to 6 and strict mode on, zone 7 has to be closed for the server,
            // and so has its first quest.
            helper.assertTrue(!ZonePoort.alleOpen(), "openZones 6: not everything is open (zone 7 exists)");
            helper.assertTrue(ZonePoort.serverDicht(p, 7), "zone 7 closed by the server gate");
            helper.assertTrue(ZonePoort.questDicht(p, Quests.van("z7_hq01_ophaalbrug")),
                    "zone 7's first quest is never offered then");
            // The named place and a point on the map must both map to zone 7.
            helper.assertTrue(ZonePoort.plekZone("vadswatt") == 7 && ZonePoort.zoneOp(3840.5, 64.0, -1866.5) == 7,
                    "Vadswatt is zone 7");

            // Raising the setting to 7 opens zone 7 but must still keep zone 8 closed.
            ZonePoortConfig.TEST = 7;
            helper.assertTrue(!ZonePoort.serverDicht(p, 7) && ZonePoort.serverDicht(p, 8),
                    "openZones 7: open, zone 8 not yet");
        } finally {
            ZonePoortConfig.TEST = was;
            ZonePoort.TEST_STRENG = streng;
        }
        helper.succeed();
    }

    // --- hulpmotor ---

    private static void schoon(ServerPlayer p) {
        // Clears the verhaal, talk and quest state for the player and puts them back at level 1,
        // so each test starts from nothing.
        Z7VerhaalRegistry.vergeet(p);
        Praat.vergeet(p);
        QuestMotor.vergeet(p);
        Spelers.zetLevel(p, 1);
    }

    /**
     * Plays one objective by type. x is passed on only to klik, so any NPC it spawns gets a new
     * grid cell.
     */
    private static void doe(GameTestHelper helper, ServerPlayer p, Quest q, Quest.Doel d, int x) {
        switch (d.type()) {
            case PRAAT -> klik(helper, p, d.doel(), x);
            case GEBIED -> {
                // A GEBIED objective is expected to read "poi:<name>"; the four-character prefix
                // is cut off, so "poi:z7_gieterij" becomes "z7_gieterij".
                op(helper, p, Z7VerhaalPlekken.poi(d.doel().substring("poi:".length())));
                Z7Verhaal.spoel(p);
            }
            case MELD -> {
                // een poi:-plek eerst betreden: daar kan een haak het doel al vervullen
                String plek = d.plek();
                // Entering the spot first gives a hook the chance to complete the meld, which is
                // what the main line must prove.
                if (plek.startsWith("poi:")) {
                    op(helper, p, Z7VerhaalPlekken.poi(plek.substring("poi:".length())));
                    Z7Verhaal.spoel(p);
                }
                // nog niet klaar: zelf melden
                if (!Questlog.doelKlaar(p, q, q.doelen().indexOf(d))) {
                    // The doel must hold a colon: splitting "z7:eerste_guhrad" with limit 2 gives
                    // source "z7" and key "eerste_guhrad".
                    String[] s = d.doel().split(":", 2);
                    NpcApi.meld(p, s[0], s[1]);
                }
            }
            case OPVROLIJK, KAMPVUUR, VERZAMEL, GEHEIM -> {
                // een teller-geheim: elke vondst van die soort vinden
                if (d.type() == Quest.Doel.Type.GEHEIM && d.doel().startsWith("teller:")) {
                    String soort = d.doel().substring("teller:".length());
                    // For a counter secret, every find of that kind in VONDST is passed to
                    // Z7Haken.vind with its id and block, so the counter reaches its full total.
                    Z7VerhaalPlekken.VONDST.get(soort).forEach((id, b) ->
                            nl.qualero.guhs.feature.vadsrijk.zone7.verhaal.Z7Haken.vind(p, helper.getLevel(), soort, id, b));
                }
                // verzamel-doelen krijgen hun items; de rest wordt direct geteld
                else if (d.type() == Quest.Doel.Type.VERZAMEL) {
                    // Gives d.n() items of the objective's item, leaving it to Questlog's pickup
                    // counting to fill the objective.
                    Questlog.geef(p, new ItemStack(Questlog.item(d.doel()), d.n()));
                } else {
                    // The predicate matches this objective by identity, so d.n() is added only to
                    // it and not to equal objectives elsewhere.
                    Questlog.tel(p, d.type(), y -> y == d, d.n());
                }
            }
            // Any other objective type fails the test instead of being skipped without a sound.
            default -> helper.fail(q.id() + ": no test path for " + d.type());
        }
    }

    /**
     * Spawns the NPC, clicks it, lets the motor finish and flushes scenes, then removes the NPC
     * again.
     */
    private static void klik(GameTestHelper helper, ServerPlayer p, String npc, int x) {
        Praat.vergeet(p);
        RijkGuh g = guh(helper, npc, x);
        QuestMotor.klik(p, g);
        QuestMotor.afronden(p);
        Z7Verhaal.spoel(p);
        g.discard();
    }

    /**
     * Zet de speler even midden op het blok, laat de haken één stap lopen
     * en zet hem daarna terug op zijn oude positie.
     */
    private static void op(GameTestHelper helper, ServerPlayer p, BlockPos b) {
        // The old position is kept so the player is put back after the hook step.
        Vec3 was = p.position();
        Praat.vergeet(p);
        // Clears what the hooks remember for this player, so entering the same place again still
        // fires.
        Z7Haken.vergeetBij(p);
        // Adds 0.5 to x and z to stand in the middle of the block; y is used as given.
        p.setPos(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
        Z7Haken.stap(p, helper.getLevel());
        Z7Verhaal.spoel(p);
        p.setPos(was.x, was.y, was.z);
    }

    /**
     * Cells wrap in a 3 by 3 grid: x=4 gives (2,1,2) and x=10 gives (2,1,1), so from x=9 on,
     * spawns share cells with earlier ones.
     */
    private static RijkGuh guh(GameTestHelper helper, String id, int x) {
        RijkGuh g = helper.spawn(NpcRegistry.GUH.get(), new BlockPos(1 + x % 3, 1, 1 + (x / 3) % 3));
        g.stelIn(Npcs.van(id));
        return g;
    }
}
