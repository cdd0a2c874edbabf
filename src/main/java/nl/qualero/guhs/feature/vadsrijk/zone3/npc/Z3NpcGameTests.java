/*
 * Holds two game tests for zone 3. The first checks the quest and NPC data: quest counts,
 * registrations, spots and translation keys. The second plays the main quest line in order with a
 * mock player: doe completes each goal according to its type, and meld handles the report goals.
 * The NPC spawned by guh then takes the hand-in, and the test checks the final flags and rewards
 * before wiping the player's state. Both tests depend on z3, which selects quests by their "z3_"
 * id prefix.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.npc;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcHaken;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRegistry;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Zone 3-tests: quests en NPC's zijn compleet, en de volledige hoofdlijn
 * speelt via de NPC-API.
 */
public class Z3NpcGameTests {

    private static final String BATCH = "vadsrijk_z3_npc";

    /**
     * The order follows Quests.alle().values(); the chain test relies on that order and asserts it
     * step by step.
     */
    private static List<Quest> z3() {
        List<Quest> l = new ArrayList<>();
        for (Quest q : Quests.alle().values()) {
            if (q.id().startsWith("z3_")) l.add(q);
        }
        return l;
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void elkeStapWieEnWaar(GameTestHelper helper) {
        Language t = Language.getInstance();
        List<Quest> z3 = z3();
        long hoofd = z3.stream().filter(Quest::hoofd).count();
        long zij = z3.stream().filter(q -> q.soort() == Quest.Soort.ZIJ).count();
        // Exactly 17 main quests and at least 3 side quests.
        helper.assertTrue(hoofd == 17 && zij >= 3,
                "zone 3: 17 main (1.10.4: + 2 craft steps) and a few side quests: " + hoofd + "/" + zij);
        helper.assertTrue(Quests.van("hq01_welkom") != null
                && Quests.van("z2_hq01_splinterpieken") != null,
                "zones 1 and 2 still load");

        // Every zone 3 NPC must be registered with a spot, have name and where texts, and stand
        // inside zone 3.
        for (String id : Z3NpcPlekken.NPC.keySet()) {
            NpcDef d = Npcs.van(id);
            helper.assertTrue(d != null && d.plek() != null, "NPC " + id + " is registered with a spot");
            helper.assertTrue(t.has(d.naamKey())
                    && t.has("vadsrijk.npc.plek.npc." + id),
                    "NPC " + id + ": name + where text");
            helper.assertTrue(Z3NpcPlekken.zone3(d.plek().getX(), d.plek().getZ()),
                    "NPC " + id + " stands in zone 3");
        }

        for (Quest q : z3) {
            for (String wie : List.of(q.gever(), q.inleveren())) {
                // NPCs from other zones only need to exist; the where text is required only for
                // z3_ NPCs.
                helper.assertTrue(Npcs.van(wie) != null
                        && (t.has("vadsrijk.npc.plek.npc." + wie) || !wie.startsWith("z3_")),
                        q.id() + ": who (" + wie + ") and where");
            }
            helper.assertTrue(t.has(q.titelKey()) && t.has(q.tekstKey())
                    && t.has(q.sleutel() + ".bezig"),
                    q.id() + ": texts");
            for (int i = 0; i < q.doelen().size(); i++) {
                Quest.Doel d = q.doelen().get(i);
                helper.assertTrue(t.has(q.doelKey(i)), q.id() + " step " + i + ": what");
                // Every goal needs a non-empty target that QuestPlek can resolve in the test
                // level.
                helper.assertTrue(!d.plek().isEmpty()
                        && QuestPlek.pos(helper.getLevel(), d.plek()) != null,
                        q.id() + " step " + i + ": a target (" + d.plek() + ")");
                // Goals pointing at an NPC of another zone skip the where-text check.
                boolean andereZone = d.plek().startsWith("npc:") && !d.plek().startsWith("npc:z3_");
                helper.assertTrue(andereZone || t.has(QuestPlek.tekstKey(d.plek())),
                        q.id() + " step " + i + ": where text " + QuestPlek.tekstKey(d.plek()));
                if (d.type() == Quest.Doel.Type.VERZAMEL) {
                    // Gather goals must name an item that does not resolve to air.
                    helper.assertTrue(Questlog.item(d.doel()) != Items.AIR,
                            q.id() + ": item " + d.doel());
                }
            }
        }
        helper.assertTrue(Huisdieren.van("vahoegje") != null
                && t.has("vadsrijk.huisdier.vahoegje.naam"), "Vahoegje is a pet");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 600)
    public static void hoofdlijnViaApi(GameTestHelper helper) {
        // Starts from a clean player: quests, mounts and pets are wiped first.
        ServerPlayer p = GuhMockPlayer.of(helper);
        Questlog.wisAlles(p);
        Rijdieren.reset(p);
        Huisdieren.reset(p);
        Z3NpcRegistry.gebieden();

        List<Quest> hoofd = z3().stream().filter(Quest::hoofd).toList();
        // The chain starts after the last zone 2 main quest, and each quest must list its
        // predecessor in na().
        String vorige = "z2_hq12_hartsplinter";
        // Spawn counter shared by every NPC spawned in this test, so consecutive NPCs get
        // different grid cells.
        int x = 0;
        for (Quest q : hoofd) {
            helper.assertTrue(q.na().contains(vorige), q.id() + " follows " + vorige);
            vorige = q.id();
            // Only accepts quests that are still untouched, so a quest already started by an
            // earlier finale step is not accepted again.
            if (Questlog.status(p, q.id()) == 0) Questlog.neemAan(p, q);
            for (int i = 0; i < q.doelen().size(); i++) {
                Quest.Doel d = q.doelen().get(i);
                if (Questlog.doelKlaar(p, q, i)) continue;
                // Praten met de inleveraar gebeurt bij het inleveren zelf.
                if (d.type() == Quest.Doel.Type.PRAAT && d.doel().equals(q.inleveren())) continue;
                doe(helper, p, q, d, x++);
                helper.assertTrue(Questlog.doelKlaar(p, q, i),
                        q.id() + " step " + i + " (" + d.type() + " " + d.doel() + ") counted");
            }
            RijkGuh inl = guh(helper, q.inleveren(), x++);
            // Clicking the hand-in NPC completes the quest; afronden and discard clear the
            // dialogue and the NPC before the next quest.
            QuestMotor.klik(p, inl);
            helper.assertTrue(Questlog.klaar(p, q.id()), q.id() + " handed in at " + q.inleveren());
            QuestMotor.afronden(p);
            inl.discard();
        }

        helper.assertTrue(Z3NpcApi.zone3Klaar(p), "the finale set zone3_klaar");
        helper.assertTrue(Huisdieren.heeft(p, "vahoegje"), "the egg hatched: Vahoegje is yours");
        helper.assertTrue(Rijdieren.heeft(p, RijdierSoort.PLUIMGUH) && Rijdieren.heeftStarter(p),
                "the starter Pluimguh from the Pluimstal");
        helper.assertTrue(Questlog.map(p, "z3_gegeven").getBooleanOr("splinter_wachter", false),
                "all splinters handed out");

        // Wipes every bit of state the run created so later tests start clean.
        Z3Verhaal.vergeet(p);
        Z3Haken.vergeet(p);
        Rijdieren.reset(p);
        Huisdieren.reset(p);
        Questlog.wisAlles(p);
        helper.succeed();
    }

    private static void doe(GameTestHelper helper, ServerPlayer p, Quest q, Quest.Doel d, int x) {
        // Strips the seven-character "gebied:" prefix; other targets give an empty area.
        String gebied = d.doel().startsWith("gebied:") ? d.doel().substring(7) : "";
        switch (d.type()) {
            case PRAAT -> {
                RijkGuh g = guh(helper, d.doel(), x);
                QuestMotor.klik(p, g);
                QuestMotor.afronden(p);
                g.discard();
            }
            case GEBIED -> {
                // Loop de POI in en weer terug.
                BlockPos b = Z3NpcPlekken.poi(d.doel().substring(4));
                Vec3 was = p.position();
                p.setPos(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
                Z3Haken.stap(p, helper.getLevel(), 0L);
                p.setPos(was.x, was.y, was.z);
            }
            case GEHEIM -> {
                if (d.doel().equals("teller:z3_aanwijzingen")) {
                    // Finds every clue at once to fill the clue counter.
                    Z3NpcPlekken.AANWIJZING.forEach((id, b) ->
                            Z3Haken.vind(p, helper.getLevel(), "z3_aanwijzingen", id, b));
                }
            }
            // Kill-type goals are counted d.n() times, each matched against the zone 3 trial mob
            // and the optional area.
            case OPVROLIJK, ELITE, BAAS -> Questlog.tel(p, d.type(),
                    y -> NpcHaken.pastMob(y.doel(), "guhs:vr_z3_proef", gebied), d.n());
            case VERZAMEL -> Questlog.geef(p, new ItemStack(Questlog.item(d.doel()), d.n()));
            case MELD -> meld(helper, p, q, d);
            // A new goal type without a path here makes the test fail instead of hanging.
            default -> helper.fail(q.id() + ": no test path for " + d.type());
        }
    }

    private static void meld(GameTestHelper helper, ServerPlayer p, Quest q, Quest.Doel d) {
        // Splits on the first colon only, so the value part may itself contain colons; used only
        // by the default branch.
        String[] s = d.doel().split(":", 2);
        switch (d.doel()) {
            case "rijdier:starter" -> {
                Z3Haken.starter(p);
                // Picking a starter must succeed once and must not offer the choice again.
                helper.assertTrue(Rijdieren.geefStarter(p, RijdierSoort.PluimKleur.ROZE),
                        "a starter Pluimguh can be picked once");
                helper.assertTrue(!Rijdieren.kiesStarter(p), "the choice does not open twice");
            }
            case "z3:nest_herinnering", "z3:flash_f1", "z3:ei", "z3:finale" -> {
                // Telt de stap nog niet, loop dan de plek van de scène in
                // en speel die af.
                String plek = switch (d.doel()) {
                    case "z3:nest_herinnering", "z3:finale" -> "z3_kruintop";
                    case "z3:ei" -> "z3_nestkamer";
                    default -> "z3_pelszaal";
                };
                Z3Verhaal.spoel(p, helper.getLevel().getServer());
                // The scene plays only if the step is not yet counted; the player is moved to the
                // scene's point of interest, the scene must be running, and it is then flushed
                // again.
                if (Questlog.waarde(p, q, q.doelen().indexOf(d)) < d.n()) {
                    BlockPos b = Z3NpcPlekken.poi(plek);
                    Vec3 was = p.position();
                    p.setPos(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
                    Z3Haken.stap(p, helper.getLevel(), 0L);
                    p.setPos(was.x, was.y, was.z);
                    helper.assertTrue(Z3Verhaal.bezig(p), d.doel() + ": its scene plays");
                    Z3Verhaal.spoel(p, helper.getLevel().getServer());
                }
            }
            default -> {
                // Other report goals are sent d.n() times through the NPC API.
                for (int i = 0; i < d.n(); i++) NpcApi.meld(p, s[0], s[1]);
            }
        }
    }

    private static RijkGuh guh(GameTestHelper helper, String id, int x) {
        // x picks a cell in a 3x3 grid: x = 0 gives (1,1,1), x = 4 gives (2,1,2), x = 10 gives
        // (2,1,1).
        RijkGuh g = (RijkGuh) helper.spawn((EntityType) NpcRegistry.GUH.get(),
                new BlockPos(1 + x % 3, 1, 1 + (x / 3) % 3));
        g.stelIn(Npcs.van(id));
        return g;
    }
}
