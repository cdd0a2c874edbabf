package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.Arrays;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Tests voor migratie 111: oude hoofdlijn-standen verhuizen naar de nieuwe quests.
 */
public class HoofdlijnMigratieGameTests {

    /**
     * All tests in this batch share one batch name.
     */
    private static final String B = "vadsrijk_hoofdlijn_migratie";

    /** Alle vijf de ketens: na de migratie sta je op de nieuwe quests. */
    @GuhTest(template = "empty", batch = B)
    public static void oudeVoortgangGaatMee(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Starts from an empty quest log, so no earlier state affects the result.
        Questlog.wisAlles(p);

        // Zone 5 zoals een oude save die had:
        zet(p, "z5_hq02_verraad", 2, null);
        zet(p, "z5_hq03_mol", 1, new int[]{1, 0, 0});
        zet(p, "z5_hq06_verhoren", 1, new int[]{1, 0});
        zet(p, "z5_hq09_slaaplied", 2, null);
        // Not in SAMEN: it must come through the migration unchanged.
        zet(p, "z5_hq04_soep", 1, new int[]{1, 2, 0, 0});
        // Zone 6:
        zet(p, "z6_hq01_land", 2, null);
        zet(p, "z6_hq02_karavaan", 2, null);
        zet(p, "z6_hq03_duinen", 2, null);
        zet(p, "z6_hq04_sultane", 1, new int[]{1, 0, 1, 0});

        // Each of the five pairs has either an old state or an active new quest, so all five
        // count.
        int n = HoofdlijnMigratie.migreer(p);
        helper.assertTrue(n == 5, "five merged steps touched: " + n);

        // De oude stappen zijn weg, maar bewaard.
        for (String weg : new String[]{"z5_hq02_verraad", "z5_hq06_verhoren", "z5_hq09_slaaplied",
                "z6_hq01_land", "z6_hq03_duinen"}) {
            // The old ids are gone from the player's log and are no longer defined as quests.
            helper.assertTrue(Questlog.status(p, weg) == 0 && Quests.van(weg) == null, weg + ": gone from the data and the save");
            helper.assertTrue(Questlog.map(p, HoofdlijnMigratie.BEWAAR).contains(weg), weg + ": the old entry is kept aside");
        }

        // Voltooide oude stap + lopende nieuwe: de eerste doelen gehaald, de rest opgeschoven.
        v(helper, p, "z5_hq03_mol", new int[]{1, 1, 1, 1, 0, 0});
        var t = Questlog.quests(p).getCompoundOrEmpty("z5_hq03_mol");
        // The amounts are exactly hq02's Weg values, because hq02 was done (s 2).
        helper.assertTrue(t.getLongOr("al_xp", 0L) == 3060L && t.getLongOr("al_munten", 0L) == 12000L, "hq03: hq02's xp + coins are remembered");

        // Lopende oude stap: zijn voortgang gaat mee, er is nog niets betaald.
        v(helper, p, "z5_hq07_bewijsbord", new int[]{1, 0, 0, 0});
        // Old hq06 was running with {1,0} and k = 2, which gives {1,0,0,0}; nothing had been paid
        // yet.
        helper.assertTrue(!Questlog.quests(p).getCompoundOrEmpty("z5_hq07_bewijsbord").contains("al_xp"), "hq07: nothing paid yet");

        // Voltooide oude stap zonder nieuwe: gestart, met de loot al verrekend.
        v(helper, p, "z5_hq10_stormrand", new int[]{1, 1, 0, 0, 0, 0});
        // hq09's Weg has loot = true, so only the flag is recorded, not a second roll.
        helper.assertTrue(Questlog.quests(p).getCompoundOrEmpty("z5_hq10_stormrand").getBooleanOr("al_loot", false), "hq10: no 2nd epic roll");

        // De Soepkeuken is niet samengevoegd en blijft zoals hij was.
        v(helper, p, "z5_hq04_soep", new int[]{1, 2, 0, 0});
        helper.assertTrue(Quests.van("z5_hq04_soep").soort() == Quest.Soort.ZIJ, "Soepkeuken is a side quest now");

        // Al voltooid op de nieuwe quest: blijft voltooid.
        helper.assertTrue(Questlog.klaar(p, "z6_hq02_karavaan"), "z6 step 1 stays done");
        // Old duinen was done (k = 6): six goals are filled, and the running {1,0,1,0} shifts
        // behind them.
        v(helper, p, "z6_hq04_sultane", new int[]{1, 1, 1, 1, 1, 1, 1, 0, 1, 0});

        helper.assertTrue(!Questlog.beschikbaar(p, Quests.van("z5_hq07_bewijsbord")), "step 3 is running already (not offered again)");

        // The flag is now set, so a second call returns 0.
        helper.assertTrue(HoofdlijnMigratie.migreer(p) == 0, "a second login changes nothing");

        // The state after the second call matches the state after the first.
        v(helper, p, "z5_hq03_mol", new int[]{1, 1, 1, 1, 0, 0});
        Questlog.wisAlles(p);
        helper.succeed();
    }

    /** Wie het oude pad al voltooide, krijgt alleen het restant van de samengevoegde beloning. */
    @GuhTest(template = "empty", batch = B)
    public static void nietDubbelBetaald(GameTestHelper helper) {
        ServerPlayer oud = GuhMockPlayer.of(helper);
        ServerPlayer nieuw = GuhMockPlayer.of(helper);
        Quest q = Quests.van("z5_hq03_mol");
        for (ServerPlayer p : new ServerPlayer[]{oud, nieuw}) {
            Questlog.wisAlles(p);
            // Both players are on the same level, so their rewards can be compared.
            Spelers.zetLevel(p, 56);
        }
        zet(oud, "z5_hq02_verraad", 2, null);
        // The new quest is already running for this player, with its first three goals done.
        zet(oud, "z5_hq03_mol", 1, new int[]{1, 1, 1});

        HoofdlijnMigratie.migreer(oud);
        Questlog.neemAan(nieuw, q);
        long a0 = Spelers.data(oud).generiekXp, b0 = Spelers.data(nieuw).generiekXp;
        Questlog.voltooi(oud, q);
        Questlog.voltooi(nieuw, q);
        long a = Spelers.data(oud).generiekXp - a0, b = Spelers.data(nieuw).generiekXp - b0;

        // The old player gets less XP than the new one, because hq02's XP had already been paid.
        helper.assertTrue(a > 0 && b > a, "the old player gets only the rest of the merged reward: " + a + " < " + b);
        // After hand-in the entry no longer carries al_xp.
        helper.assertTrue(Questlog.klaar(oud, q.id()) && !Questlog.quests(oud).getCompoundOrEmpty(q.id()).contains("al_xp"),
            "handed in: the remembered payment is gone with the old entry");
        for (ServerPlayer p : new ServerPlayer[]{oud, nieuw}) Questlog.wisAlles(p);
        helper.succeed();
    }

    /**
     * Leaves out "v" when v is null, as a saved entry without progress would.
     */
    private static void zet(ServerPlayer p, String id, int s, int[] v) {
        CompoundTag t = new CompoundTag();
        t.putInt("s", s);
        if (v != null) t.putIntArray("v", v);
        Questlog.quests(p).put(id, t);
    }

    /**
     * Passes only when the quest is active (s 1) and v matches exactly.
     */
    private static void v(GameTestHelper helper, ServerPlayer p, String id, int[] verwacht) {
        CompoundTag t = Questlog.quests(p).getCompoundOrEmpty(id);
        int[] v = t.getIntArray("v").orElse(new int[0]);
        helper.assertTrue(t.getIntOr("s", 0) == 1 && Arrays.equals(v, verwacht),
            id + ": active with " + Arrays.toString(verwacht) + ", got s=" + t.getIntOr("s", 0) + " " + Arrays.toString(v));
    }
}
