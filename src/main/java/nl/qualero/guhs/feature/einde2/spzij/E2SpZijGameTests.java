/*
 * Gametests for the Zij feature: one drives the karate game and the Guhlander wait clock directly
 * with chosen tick times, the other walks two mock players through the three story lines and
 * checks steps, hints, one-time rewards and who may see a resident. The second test changes shared
 * per-player story state, so its finally block wipes that state and removes both players whatever
 * the outcome. The wait clock keeps state per UUID, so the first test resets its random id before
 * succeeding.
 */
package nl.qualero.guhs.feature.einde2.spzij;

import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaal;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaalDev;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.einde2.verhaal.E2VerhaalDev;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** Einde 2 — Zij: gametests. */
public class E2SpZijGameTests {

    /**
     * Batch name shared by both tests, equal to the clothing-source key used by the feature.
     */
    private static final String BATCH = "einde2_sp_zij";
    private static final String EMPTY = "empty";

    /**
     * Builds a mock player in survival; the feature's tick handler returns early for spectators,
     * so a spectator would skip all Zij logic.
     */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        return p;
    }

    /** De twee spelletjes van Zij: het karate-spelletje (tellen, wind-up) en de wachtklok van de Guhlander. */
    @GuhTest(template = EMPTY, batch = BATCH)
    public static void spZijSpelletjes(GameTestHelper helper) {
        // Sandy's karate: elke geslaagde ontwijking telt.
        Boomkoepel.Karate k = new Boomkoepel.Karate(0, 0L);
        Vec3 hier = new Vec3(0.5, 0, 0.5);
        // The third argument is true for the normal case; the loop below passes false for the jump
        // dodge.
        helper.assertTrue(k.tik(10L, hier, true) == Boomkoepel.Karate.Uit.NIETS,
            "she rests first");
        helper.assertTrue(k.tik(30L, hier, true) == Boomkoepel.Karate.Uit.AANLOOP,
            "then she winds up");
        long t = 30L;
        // Five ticks into the wind-up the game reports nothing yet; the strike resolves 26 ticks
        // after AANLOOP.
        helper.assertTrue(k.tik(t + 5L, hier, true) == Boomkoepel.Karate.Uit.NIETS,
            "the wind-up takes a moment (no hidden clock: it is shown)");
        t += 26L; // landt bijna op je voeten: geen tel
        // A 0.3-block sidestep is too small to count, so the result is GERAAKT and the count stays
        // 0.
        helper.assertTrue(k.tik(t, hier.add(0.3, 0, 0), true) == Boomkoepel.Karate.Uit.GERAAKT
            && k.ontweken == 0, "standing (almost) still: a soft shove, nothing counted");
        int ontweken = 0;
        // Ten rounds of 30 ticks rest then 26 ticks wind-up; even rounds step 1.2 blocks aside,
        // odd rounds stay put with false, and both raise the count by one.
        for (int i = 0; i < 10; i++) {
            t += 30L;
            helper.assertTrue(k.tik(t, hier, true) == Boomkoepel.Karate.Uit.AANLOOP,
                "wind-up " + i);
            t += 26L;
            // afwisselend opzij en springen: beide tellen
            Boomkoepel.Karate.Uit uit = i % 2 == 0
                ? k.tik(t, hier.add(1.2, 0, 0), true)
                : k.tik(t, hier, false);
            ontweken++;
            // Rounds one to nine give ONTWEKEN; the tenth dodge gives KLAAR.
            helper.assertTrue(k.ontweken == ontweken
                    && uit == (ontweken >= 10 ? Boomkoepel.Karate.Uit.KLAAR : Boomkoepel.Karate.Uit.ONTWEKEN),
                "dodge " + ontweken + " counts (" + (i % 2 == 0 ? "aside" : "jump") + ")");
        }
        // After ten dodges any later tick, here 999 ticks on, still returns KLAAR.
        helper.assertTrue(k.tik(t + 999L, hier, true) == Boomkoepel.Karate.Uit.KLAAR,
            "ten dodges: won, and it stays won");
        // A saved count passed to the constructor becomes the starting value of ontweken.
        helper.assertTrue(new Boomkoepel.Karate(7, 0L).ontweken == 7, "a game picks up the saved count");

        // De wachtklok op de Guhlander: vrij → tien seconden → de boot.
        UUID id = UUID.randomUUID();
        helper.assertTrue(Guhlander.wacht(id, false, 0L, 10) == -1, "not on the mooring: no wait");
        // wait(id, on mooring, tick, seconds) returns seconds left, or -1 when off the mooring;
        // the first tick on it starts the count at 10.
        helper.assertTrue(Guhlander.wacht(id, true, 100L, 10) == 10, "on the mooring: 10 seconds to go");
        // From tick 100 to 161 is 61 ticks, just over three seconds at 20 ticks a second, leaving
        // 7.
        helper.assertTrue(Guhlander.wacht(id, true, 161L, 10) == 7, "three seconds later: 7 to go");
        // Stepping off at 180 drops the timer, so stepping on again at 200 starts a new ten
        // seconds.
        helper.assertTrue(Guhlander.wacht(id, false, 180L, 10) == -1
            && Guhlander.wacht(id, true, 200L, 10) == 10,
            "stepped off: it starts again");
        // From tick 200, 199 ticks still leave 1 second; at 400 the full 200 ticks have passed and
        // 0 means the ship comes.
        helper.assertTrue(Guhlander.wacht(id, true, 399L, 10) == 1
            && Guhlander.wacht(id, true, 400L, 10) == 0,
            "ten seconds on it: the ship comes");
        // Once 0 has been returned, the next tick on the mooring starts a fresh count of 10.
        helper.assertTrue(Guhlander.wacht(id, true, 401L, 10) == 10, "(a new wait after that starts fresh)");
        Guhlander.wacht(id, false, 0L, 10); // opruimen voor de volgende run
        helper.succeed();
    }

    /** De drie lijnen — de stappen, de hints, en dat het begin eenmalig is. */
    @GuhTest(template = EMPTY, batch = BATCH)
    public static void spZijLijnen(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        ServerPlayer q = speler(helper); // een tweede speler
        Verhaallijn sandy = SpZijLijnen.SANDY_LIJN;
        Verhaallijn guhlander = SpZijLijnen.GUHLANDER_LIJN;
        Verhaallijn held = SpZijLijnen.ZEEMEERMAN_LIJN;
        SponsguhWezen bewoner = null;
        try {
            // vóór het Guhvatar-verhaal: dicht
            helper.assertTrue(!SpZij.open(p) && !SpZijLijnen.beginWatOpenIs(p),
                "before the Guhvatar story: shut");
            // The Guhvatar story is done, but Zij also waits on the recept line.
            SpVerhaalDev.guhvatarKlaar(p);
            // bij het sollicitatiegesprek blijft Zij nog op slot
            SpVerhaalDev.zetTot(p, "sponsguh_recept", 3);
            helper.assertTrue(!SpZij.open(p), "at the job interview: still shut");
            // Advancing the recept line from step 3 opens Zij; beginWatOpenIs is then true once
            // and false on the second call, so the three lines start only once.
            SpVerhaal.RECEPT_LIJN.verder(p, 3);
            helper.assertTrue(SpZij.open(p) && SpZijLijnen.beginWatOpenIs(p)
                    && !SpZijLijnen.beginWatOpenIs(p)
                    && sandy.begonnen(p) && guhlander.begonnen(p) && held.begonnen(p),
                "the job done: open, the three lines begin (once)");
            // elke stap heeft zijn hint en woont in de sponsguh-groep
            for (Verhaallijn l : SpZijLijnen.lijnen()) {
                // Every step index from 0 to stappen() minus 1 must have a hint.
                for (int s = 0; s < l.stappen(); s++) {
                    helper.assertTrue(StapHint.hint(l.id(), s) != null,
                        l.id() + " step " + s + " has a hint");
                }
                helper.assertTrue(SpVerhaal.zijlijn(l.id()) == l && "sponsguh".equals(l.groep()),
                    l.id() + " is registered in the group sponsguh");
            }
            // een onderdeel telt één keer
            SpZijCommando.zetTot(p, "sandy_boomkoepel", 2);
            // Parts are numbered; picking part 2 twice is true then false, and the line stays at
            // step 2 until all three are found.
            helper.assertTrue(Boomkoepel.pak(p, null, 2)
                    && !Boomkoepel.pak(p, null, 2) && sandy.stap(p) == 2,
                "a part counts once, the line waits");
            // Parts 1 and 3 complete the set, so gevonden reaches 3 and the line moves to step 3.
            helper.assertTrue(Boomkoepel.pak(p, null, 1)
                    && Boomkoepel.pak(p, null, 3)
                    && sandy.stap(p) == 3 && Boomkoepel.gevonden(p) == 3,
                "the third part: to the rocket");
            Boomkoepel.klaar(p);
            // After klaar the one-time luchthelm key is expected to be used up, so eenmalig
            // returns false.
            helper.assertTrue(sandy.klaar(p) && !sandy.eenmalig(p, "luchthelm"),
                "the rocket: the line done, the luchthelm given once");
            // de Guhlander: drie lantaarns, dan terug naar de kapitein
            SpZijCommando.zetTot(p, "vliegende_guhlander", 2);
            // Lanterns 3 and 1 leave the line at step 2; the third lantern, number 2, moves it to
            // step 3.
            helper.assertTrue(Guhlander.pak(p, null, 3) && Guhlander.pak(p, null, 1)
                    && guhlander.stap(p) == 2
                    && Guhlander.pak(p, null, 2) && guhlander.stap(p) == 3,
                "three lanterns: back to the captain");
            helper.assertTrue(!Guhlander.pak(p, null, 2), "(a lantern after the step counts nothing)");
            // de zeemeerman: de riem telt één keer
            SpZijCommando.zetTot(p, "zeemeerman", 1);
            // The belt counts on the first pick only and moves the line from step 1 to 2.
            helper.assertTrue(Helden.pakRiem(p, null) && !Helden.pakRiem(p, null)
                    && held.stap(p) == 2, "the belt: once");
            held.verder(p, 2);
            helper.assertTrue("3".equals(held.sleutel(p)), "the errand: to the front door");
            // Fetching the lunch keeps step 3 but switches the key from 3 to the variant 3_b.
            Helden.lunchOpgehaald(p);
            helper.assertTrue("3_b".equals(held.sleutel(p)) && held.stap(p) == 3,
                "the lunch fetched: the variant 3_b");
            // de bewoner: zichtbaar voor wie voorbij het karate is, niet voor wie er nog mee bezig is
            bewoner = (SponsguhWezen) ((EntityType) E2SponsguhFeature.SANDY_GUH.get())
                .create(helper.getLevel(), EntitySpawnReason.EVENT);
            helper.assertTrue(bewoner != null, "a Sandy-guh");
            Boomkoepel.markeer(bewoner, "bikinibodem/sandy");
            // Player q stands at Sandy step 1, the karate step, while p has finished the Sandy
            // line.
            SpZijCommando.zetTot(q, "sandy_boomkoepel", 1); // de tweede speler staat bij het karate
            // The resident marked for the Sandy place is visible to p but hidden from q.
            helper.assertTrue(Zicht.magZien(p, bewoner) && !Zicht.magZien(q, bewoner),
                "the resident: seen past the karate, not at it");
            Boomkoepel.markeer(bewoner, "bikinibodem/zeemeerman");
            // het aantal stappen per lijn en de ene variant
            helper.assertTrue(SpZijLijnen.SANDY_LIJN.stappen() == 4
                    && SpZijLijnen.GUHLANDER_LIJN.stappen() == 4
                    && SpZijLijnen.ZEEMEERMAN_LIJN.stappen() == 4
                    && SpZijLijnen.ZEEMEERMAN_LIJN.extraSleutels().equals(List.of("3_b")),
                "the step counts and the one variant");
        } finally {
            // Cleanup runs even on a failed assertion: the resident is discarded, then each
            // player's Zij, Sponsguh and chapter story state is wiped before the player is
            // removed.
            if (bewoner != null) bewoner.discard();
            for (ServerPlayer x : List.of(p, q)) {
                SpZijCommando.wis(x);
                SpVerhaalDev.wis(x);
                for (String l : E2Verhaal.HOOFDSTUKKEN) E2VerhaalDev.wis(x, l);
                helper.getLevel().removePlayerImmediately(x, Entity.RemovalReason.DISCARDED);
            }
        }
        helper.succeed();
    }

}
