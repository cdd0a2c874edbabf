/*
 * Game tests for the escort quest z5_s07_kadet, driven by real right-clicks on spawned NPCs. The
 * first test runs the whole chain: the player accepts the quest, clicking Kadet Dons creates a
 * following copy, and the quest tracker switches from Dons to the destination. Escortes.kijk
 * completes the step once the living captain is registered, and clicking the captain hands the
 * quest in. The second test forces an arrival by moving the escort's destination onto the copy.
 * Escortes and Questlog hold state outside the test, so each test clears it first and again before
 * succeeding.
 */
package nl.qualero.guhs.feature.vadsrijk.npc;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;

import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

public class VadsrijkKadetDonsGameTests {

    private static final String batch = "vadsrijk_kadet_dons";
    private static final String questId = "z5_s07_kadet";
    private static final String DONS = "z5_kadet_dons";
    private static final String KAPITEIN = "z5_veerkracht";

    /** Zet een echte guh met de NPC-definitie van {@code id} neer, zonder AI. */
    private static RijkGuh npc(GameTestHelper helper, String id, int dx) {
        var sl = helper.getLevel();
        RijkGuh g = NpcRegistry.GUH.get().create(sl, EntitySpawnReason.EVENT);
        g.stelIn(Npcs.van(id));
        BlockPos b = helper.absolutePos(new BlockPos(dx, 1, 2));
        g.snapTo(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
        g.setNoAi(true);
        sl.addFreshEntity(g);
        return g;
    }

    /** Een echte rechts-klik met de hoofdhand op de guh. */
    private static void klik(ServerPlayer p, RijkGuh g) {
        // The hit vector is relative to the entity, so centre minus position aims at the middle of
        // the hitbox.
        p.interactOn(g, InteractionHand.MAIN_HAND,
                g.getBoundingBox().getCenter().subtract(g.position()));
    }

    // De hele keten: ophalen (rechts-klik) -> naar het oefenplein -> inleveren bij Kapitein Veerkracht (rechts-klik).
    @GuhTest(template = "empty", batch = batch, timeoutTicks = 200)
    public static void ophalenTeltEnBrengenNaarDeKapitein(GameTestHelper helper) {
        var server = helper.getLevel().getServer();
        // Escorts are tracked per server, so a copy left by another test could otherwise be
        // returned by kopieVan below.
        Escortes.wisAlles(server);
        ServerPlayer p = GuhMockPlayer.of(helper);
        Questlog.wisAlles(p);
        Quest q = Quests.van(questId);
        // Checks the quest data first, so a failure here points at the definition and not at the
        // escort logic.
        helper.assertTrue(q != null && q.doelen().size() == 1
                        && q.doelen().get(0).type() == Quest.Doel.Type.ESCORTE
                        && q.inleveren().equals(KAPITEIN),
                "self-check: z5_s07_kadet is one escort, handed in to Kapitein Veerkracht");
        Quest.Doel d = q.doelen().get(0);
        BlockPos naar = Escortes.bestemming(d);
        helper.assertTrue(naar != null, "the destination z5_academie exists");
        Questlog.neemAan(p, q);
        RijkGuh dons = npc(helper, DONS, 1);
        RijkGuh kapitein = npc(helper, KAPITEIN, 3);

        // voor het ophalen wijst de tracker naar Dons zelf, niet naar de bestemming
        QuestStap voor = QuestStap.van(p, q);
        helper.assertTrue(voor.waar().toString().contains("plek.npc." + DONS)
                        && voor.doel() != null && !naar.equals(voor.doel()),
                "before the pick-up the tracker points at Kadet Dons: " + voor.waar() + " @ " + voor.doel());

        klik(p, dons);
        // The click creates a separate copy that follows the player. The original Dons is checked
        // next to show it stays in place with no target.
        RijkGuh kopie = Escortes.kopieVan(p, DONS);
        helper.assertTrue(kopie != null && p.getUUID().equals(kopie.volgt()),
                "a real right-click on Kadet Dons makes his copy follow");
        helper.assertTrue(dons.isAlive() && dons.volgt() == null, "Dons himself stays on his pier");

        // na het ophalen wijst de tracker naar het oefenplein
        QuestStap na = QuestStap.van(p, q);
        helper.assertTrue(na.waar().toString().contains("plek.poi.z5_academie")
                        && !na.waar().toString().contains("plek.npc." + DONS),
                "after the pick-up the tracker names the oefenplein, not Dons' pier: " + na.waar());
        helper.assertTrue(naar.equals(na.doel()),
                "after the pick-up the beam points at the destination " + naar + ": " + na.doel());

        // The copy still stands next to Dons, far from the destination, so this check must leave
        // the step open.
        Escortes.kijk(server);
        helper.assertTrue(kopie.isAlive() && !Questlog.doelKlaar(p, q, 0),
                "not there yet: the step stays open and the copy keeps following");

        // de kapitein wacht bij de Academie, maar buiten de aankomststraal van de bestemming
        NpcDef kap = Npcs.van(KAPITEIN);
        // Places the captain within 48 blocks of the destination but not within 8, so the
        // completion below can only come from the registered captain and not from plain arrival.
        helper.assertTrue(kap.plek().closerThan(naar, 48.0) && !kap.plek().closerThan(naar, 8.0),
                "self-check: the captain waits at the Academie, but outside the arrival radius of the spot");

        // met de levende kapitein erbij telt de escorte
        Npcs.testLevend(KAPITEIN, kapitein);
        Escortes.kijk(server);
        helper.assertTrue(Questlog.doelKlaar(p, q, 0) && Questlog.allesKlaar(p, q),
                "Kadet Dons brought to Kapitein Veerkracht: the escort counts");
        helper.assertTrue(QuestStap.van(p, q).waar().toString().contains("plek.npc." + KAPITEIN),
                "the tracker now says: hand in to the captain");
        klik(p, kapitein);
        helper.assertTrue(Questlog.klaar(p, questId),
                "a real right-click on Kapitein Veerkracht hands the quest in");

        // Cleanup mirrors setup: registrations and escorts are removed before the entities are
        // discarded and the quest log is wiped.
        Npcs.testLevend(KAPITEIN, null);
        Escortes.wisAlles(server);
        QuestMotor.vergeet(p);
        nl.qualero.guhs.feature.verhaal.Praat.vergeet(p);
        dons.discard();
        kapitein.discard();
        Questlog.wisAlles(p);
        helper.succeed();
    }

    // Aankomst van de kopie op de bestemming telt het escorte-doel.
    @GuhTest(template = "empty", batch = batch, timeoutTicks = 200)
    public static void aankomstOpHetOefenpleinTelt(GameTestHelper helper) {
        var server = helper.getLevel().getServer();
        Escortes.wisAlles(server);
        ServerPlayer p = GuhMockPlayer.of(helper);
        Questlog.wisAlles(p);
        Quest q = Quests.van(questId);
        Questlog.neemAan(p, q);
        RijkGuh dons = npc(helper, DONS, 1);
        klik(p, dons);

        RijkGuh kopie = Escortes.kopieVan(p, DONS);
        helper.assertTrue(kopie != null, "a copy follows");
        Escortes.Escorte e = Escortes.vanKopie(kopie);
        // de bestemming op de plek van de kopie zetten: dat is een aankomst
        var pos = kopie.blockPosition();
        // Setting the destination to the copy's own block puts it at distance zero, so the next
        // kijk call counts an arrival without moving anything.
        e.naar = pos;
        Escortes.kijk(server);
        helper.assertTrue(Questlog.doelKlaar(p, q, 0), "the arrival at the destination counts");

        Escortes.wisAlles(server);
        QuestMotor.vergeet(p);
        nl.qualero.guhs.feature.verhaal.Praat.vergeet(p);
        dons.discard();
        Questlog.wisAlles(p);
        helper.succeed();
    }
}
