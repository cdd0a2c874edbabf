/*
 * Game tests for the escort step of the hq09 quest, with several players at once. Each test clears
 * escort state, spawns an NPC that stands still, and creates mock players with wiped quest logs.
 * Players are then brought to the escort step, click the NPC through QuestMotor.klik, and the test
 * checks which copy Escortes.kopieVan returns per player. Arrival is forced by pointing the
 * escort's destination at the copy itself and running one Escortes.kijk scan. Cleanup clears
 * escorts, per-player motor and talk state, and parties, so the next test in the batch starts
 * without leftovers. The last test repeats the two-player check for every ESCORTE goal of every
 * quest.
 */
package nl.qualero.guhs.feature.vadsrijk.npc;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;

import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** Escortes voor meer dan één speler tegelijk: wie klikt, wie volgt, wie
 * krijgt de aankomst, en wat er bij partijen gebeurt. */
public class VadsrijkEscorteGameTests {

    /**
     * Batch name shared by every test here.
     */
    private static final String BATCH = "vadsrijk_escorte";
    /** De druipgrotten-escorte. */
    private static final String HQ09 = "hq09_druipgrotten";

    /** Zet een NPC met het gegeven id neer op (dx, 1, 2). */
    private static RijkGuh npc(GameTestHelper helper, String id, int dx) {
        ServerLevel sl = helper.getLevel();
        // The entity is only created here; it enters the level when addFreshEntity runs below,
        // after it has been configured and placed.
        RijkGuh g = NpcRegistry.GUH.get().create(sl, EntitySpawnReason.EVENT);
        g.stelIn(Npcs.van(id));
        BlockPos b = helper.absolutePos(new BlockPos(dx, 1, 2));
        // Adding 0.5 to x and z centres the NPC on the block; y stays at the block's bottom.
        g.snapTo(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
        g.setNoAi(true); // blijft stilstaan tijdens de test
        sl.addFreshEntity(g);
        return g;
    }

    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Each call makes a new mock player, and its quest log is wiped so state from earlier
        // tests cannot leak into it.
        Questlog.wisAlles(p);
        return p;
    }

    private static Quest opEscorte(ServerPlayer p) {
        // The quest is accepted, and then its first goal (GEBIED) is counted by 1 and its second
        // (OPVROLIJK) by 12. Each predicate matches only that exact goal object by reference, so
        // no other goal is counted. The tests then expect the player's next click on the NPC to
        // start the escort.
        Quest q = Quests.van(HQ09);
        Questlog.neemAan(p, q);
        Questlog.tel(p, Quest.Doel.Type.GEBIED, d -> d == q.doelen().get(0), 1);
        Questlog.tel(p, Quest.Doel.Type.OPVROLIJK, d -> d == q.doelen().get(1), 12);
        return q;
    }

    /** Laat de kopie meteen aankomen en draait de scan van [Escortes.kijk]. */
    private static void aankomst(GameTestHelper helper, RijkGuh kopie) {
        // A null result would mean the copy is not tracked as an escort, so the test fails here
        // instead of throwing on the next line.
        Escortes.Escorte e = Escortes.vanKopie(kopie);
        helper.assertTrue(e != null, "the copy belongs to an escort");
        // Putting the destination on the copy's own block makes the next scan treat it as arrived,
        // without moving any entity.
        e.naar = kopie.blockPosition(); // bestemming op de kopie zelf: aangekomen
        // kijk scans every escort on the server, not only this one.
        Escortes.kijk(helper.getLevel().getServer());
    }

    private static void opruimen(GameTestHelper helper, ServerPlayer... ps) {
        Escortes.wisAlles(helper.getLevel().getServer());
        for (ServerPlayer p : ps) { QuestMotor.vergeet(p); Praat.vergeet(p); }
        Partijen.wisAlles();
    }

    /** Twee spelers tegelijk op dezelfde escorte: ieder een eigen kopie. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void tweeTegelijk(GameTestHelper helper) {
        // Clears any escort left on this server by an earlier test.
        Escortes.wisAlles(helper.getLevel().getServer());
        RijkGuh mopje = npc(helper, "mijnwerker_mopje", 1);
        ServerPlayer a = speler(helper);
        ServerPlayer b = speler(helper);
        Quest q = opEscorte(a);
        opEscorte(b);
        // beiden klikken op hetzelfde exemplaar
        QuestMotor.klik(a, mopje);
        QuestMotor.klik(b, mopje);
        RijkGuh ka = Escortes.kopieVan(a, "mijnwerker_mopje");
        RijkGuh kb = Escortes.kopieVan(b, "mijnwerker_mopje");
        helper.assertTrue(ka != null && kb != null && ka != kb, "each player has an own copy of Mopje");
        helper.assertTrue(mopje.volgt() == null && mopje.isAlive(),
            "Mopje herself stays at her post");
        helper.assertTrue(a.getUUID().equals(ka.volgt()) && b.getUUID().equals(kb.volgt()),
            "each copy follows its own player");
        // QuestStap must yield a target for A during the escort.
        helper.assertTrue(QuestStap.van(a, q).doel() != null, "the tracker points somewhere");
        // beide kopieën komen aan
        aankomst(helper, ka);
        aankomst(helper, kb);
        // One arrival per copy must hand in hq09 for its player and start hq10_zwamtempel for
        // both.
        helper.assertTrue(Questlog.klaar(a, HQ09) && Questlog.klaar(b, HQ09),
            "both delivered Mopje and handed hq09 in");
        helper.assertTrue(Questlog.actief(a, "hq10_zwamtempel") && Questlog.actief(b, "hq10_zwamtempel"),
            "the next quest started for both");
        opruimen(helper, a, b);
        helper.succeed();
    }

    /** Na elkaar: zodra de eerste speler klaar is, krijgt de tweede direct een
     * eigen kopie. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void naElkaar(GameTestHelper helper) {
        Escortes.wisAlles(helper.getLevel().getServer());
        RijkGuh mopje = npc(helper, "mijnwerker_mopje", 1);
        ServerPlayer a = speler(helper);
        ServerPlayer b = speler(helper);
        opEscorte(a);
        QuestMotor.klik(a, mopje);
        // A's whole escort ends before B even accepts the step.
        aankomst(helper, Escortes.kopieVan(a, "mijnwerker_mopje"));
        helper.assertTrue(Questlog.klaar(a, HQ09), "the first player finished");
        // nu B: dezelfde quest, dezelfde NPC
        opEscorte(b);
        // B clicks the same original straight after A's hand-in; the test allows no waiting or
        // ticks in between.
        QuestMotor.klik(b, mopje);
        RijkGuh kb = Escortes.kopieVan(b, "mijnwerker_mopje");
        helper.assertTrue(kb != null && b.getUUID().equals(kb.volgt()),
            "right after, the second player's own copy follows");
        aankomst(helper, kb);
        helper.assertTrue(Questlog.klaar(b, HQ09), "the second player finished too");
        opruimen(helper, a, b);
        helper.succeed();
    }

    /** Wie wegloopt, z'n quest opgeeft of uitlogt, houdt geen kopie over. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void resetAlsSpelerWeggaat(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        Escortes.wisAlles(server);
        RijkGuh mopje = npc(helper, "mijnwerker_mopje", 1);
        ServerPlayer a = speler(helper);
        ServerPlayer b = speler(helper);
        Quest q = opEscorte(a);
        opEscorte(b);

        // 1) te ver weg: de kopie verdwijnt
        QuestMotor.klik(a, mopje);
        RijkGuh ka = Escortes.kopieVan(a, "mijnwerker_mopje");
        helper.assertTrue(ka != null, "a copy follows A");
        // Moves A 64 + 10 = 74 blocks along x. A single kijk must then remove the copy. alle() can
        // only be empty because B has not clicked yet.
        a.snapTo(a.getX() + 64 + 10, a.getY(), a.getZ());
        Escortes.kijk(server);
        helper.assertTrue(!ka.isAlive() && Escortes.alle().isEmpty(),
            "A walked off: the copy vanished at once");

        // 2) opnieuw begonnen, en nu geeft hij de quest op: kopie weg
        a.snapTo(mopje.getX() + 1, mopje.getY(), mopje.getZ());
        QuestMotor.klik(a, mopje);
        ka = Escortes.kopieVan(a, "mijnwerker_mopje");
        helper.assertTrue(ka != null, "A could start again right away");
        // Forgetting the quest is enough; the next kijk must notice it and remove the copy.
        Questlog.vergeet(a, q.id());
        Escortes.kijk(server);
        helper.assertTrue(!ka.isAlive() && Escortes.alle().isEmpty(),
            "A gave the quest up: the copy vanished");

        // 3) uitgelogd: kopie weg
        opEscorte(a);
        QuestMotor.klik(a, mopje);
        ka = Escortes.kopieVan(a, "mijnwerker_mopje");
        helper.assertTrue(ka != null, "A started a third time");
        // Both the network connection and the player are disconnected to stand in for a logout.
        a.connection.disconnect(Component.literal("test"));
        a.disconnect();
        Escortes.kijk(server);
        helper.assertTrue(!ka.isAlive() && Escortes.alle().isEmpty(),
            "A logged out: the copy vanished at once");

        // en B is ondertussen niets kwijt — het ging per speler, niet over de NPC
        QuestMotor.klik(b, mopje);
        RijkGuh kb = Escortes.kopieVan(b, "mijnwerker_mopje");
        helper.assertTrue(kb != null && b.getUUID().equals(kb.volgt()),
            "B starts immediately after A left");
        aankomst(helper, kb);
        helper.assertTrue(Questlog.klaar(b, HQ09), "B finished");
        helper.assertTrue(mopje.isAlive() && mopje.volgt() == null, "Mopje never left her post");
        opruimen(helper, a, b);
        helper.succeed();
    }

    /** Partijgenoten met dezelfde open stap delen één kopie; een vreemde niet. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void partyDeeltEscorte(GameTestHelper helper) {
        Escortes.wisAlles(helper.getLevel().getServer());
        // Parties are cleared too, so memberships from earlier tests cannot join these players.
        Partijen.wisAlles();
        RijkGuh mopje = npc(helper, "mijnwerker_mopje", 1);
        ServerPlayer a = speler(helper);
        ServerPlayer b = speler(helper);
        ServerPlayer c = speler(helper); // vreemde, geen partijlid
        opEscorte(a);
        opEscorte(b);
        opEscorte(c);
        // A party needs create, invite and accept in this order before zelfdeParty holds for A and
        // B.
        Partijen.maakParty(a);
        Partijen.nodigUit(a, b);
        Partijen.accepteer(b);
        helper.assertTrue(Partijen.zelfdeParty(a, b), "A and B are a party");
        // A begint de reis; B's klik vindt A's kopie, de vreemde niet
        QuestMotor.klik(a, mopje);
        RijkGuh ka = Escortes.kopieVan(a, "mijnwerker_mopje");
        // B's click must return A's copy, and the total number of escorts must stay one.
        QuestMotor.klik(b, mopje);
        helper.assertTrue(Escortes.kopieVan(b, "mijnwerker_mopje") == ka && Escortes.alle().size() == 1,
            "B (same party, same step) shares A's copy");
        // C clicks the party's copy, not the original, and still must get no copy of its own.
        QuestMotor.klik(c, ka);
        helper.assertTrue(Escortes.kopieVan(c, "mijnwerker_mopje") == null,
            "a stranger cannot take the party's copy");
        // de aankomst telt voor de hele party
        aankomst(helper, ka);
        helper.assertTrue(Questlog.klaar(a, HQ09) && Questlog.klaar(b, HQ09),
            "both party members got the arrival (and handed in)");
        // C keeps hq09 active with its goals still open, so the party's arrival did not count for
        // C.
        helper.assertTrue(Questlog.actief(c, HQ09)
                && !Questlog.allesKlaar(c, Quests.van(HQ09)),
            "the stranger still has the step");
        // C voert z'n eigen reis uit
        QuestMotor.klik(c, mopje);
        aankomst(helper, Escortes.kopieVan(c, "mijnwerker_mopje"));
        helper.assertTrue(Questlog.klaar(c, HQ09), "the stranger does it with an own copy");
        opruimen(helper, a, b, c);
        helper.succeed();
    }

    /**
     * Elke escorte-stap van elke quest werkt voor twee spelers tegelijk:
     * ieder een eigen kopie die volgt, en ieder krijgt de aankomst in de
     * eigen stap.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void alleEscortesTweeSpelers(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        int n = 0;
        // n counts escort goals across all quests. State is cleared per goal so each check starts
        // from no escorts.
        for (Quest q : Quests.alle().values()) {
            for (int i = 0; i < q.doelen().size(); i++) {
                Quest.Doel d = q.doelen().get(i);
                if (d.type() != Quest.Doel.Type.ESCORTE) continue;
                n++;
                Escortes.wisAlles(server);
                helper.assertTrue(Escortes.bestemming(d) != null,
                    q.id() + ": the escort destination exists");
                // d.doel() serves as the NPC id. The x offset 1 + n gives each goal's NPC its own
                // column, so NPCs from earlier goals do not share the spot.
                RijkGuh g = npc(helper, d.doel(), 1 + n);
                ServerPlayer a = speler(helper);
                ServerPlayer b = speler(helper);
                // Here the quest is only accepted and no earlier goals are counted, yet the click
                // is still expected to start the escort.
                for (ServerPlayer p : new ServerPlayer[]{a, b}) {
                    Questlog.neemAan(p, q);
                    QuestMotor.klik(p, g);
                    RijkGuh k = Escortes.kopieVan(p, d.doel());
                    helper.assertTrue(k != null && p.getUUID().equals(k.volgt()),
                        q.id() + ": a copy of " + d.doel() + " follows each player");
                }
                helper.assertTrue(g.volgt() == null,
                    q.id() + ": the NPC itself stays");
                for (ServerPlayer p : new ServerPlayer[]{a, b}) {
                    aankomst(helper, Escortes.kopieVan(p, d.doel()));
                    // Either the goal at index i is done, or the arrival finished the whole quest
                    // and it was handed in.
                    helper.assertTrue(Questlog.doelKlaar(p, q, i)
                            || Questlog.klaar(p, q.id()),
                        q.id() + ": the arrival counts for each player");
                }
                opruimen(helper, a, b);
                // The original NPC is discarded here because cleanup removes only escorts,
                // players' state and parties.
                g.discard();
            }
        }
        // At least four escort goals must have been found and checked.
        helper.assertTrue(n >= 4, "the 4 escort quests were checked: " + n);
        helper.succeed();
    }
}
