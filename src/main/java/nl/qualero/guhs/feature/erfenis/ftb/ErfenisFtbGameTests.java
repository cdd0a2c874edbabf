/*
 * Game tests for the erfenis quest tracking. The first test checks that every expected quest
 * advancement and custom statistic is registered. The other two build a player's erfenis record by
 * hand, then check which quests complete and what the statistics read. After each change the test
 * either calls ErfenisFtb.kijk(p) or sends an ErfenisMomenten.melding, so every assertion depends
 * on the edits and the look made just before it. The helpers klaar and stat read the player's
 * advancement progress and statistic values back from the server.
 */
package nl.qualero.guhs.feature.erfenis.ftb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.erfenis.ErfenisData;
import nl.qualero.guhs.feature.erfenis.ErfenisMomenten;
import nl.qualero.guhs.feature.erfenis.Gebouw;
import nl.qualero.guhs.feature.erfenis.GebouwType;
import nl.qualero.guhs.feature.erfenis.Goed;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

public class ErfenisFtbGameTests {

    /**
     * Batch name shared by all three tests, so they run together in the erfenis_ftb group.
     */
    private static final String BATCH = "erfenis_ftb";

    private static boolean klaar(ServerPlayer p, String naam) {
        // Looks up the advancement quest/<naam>; a missing advancement reads as not done instead
        // of throwing, otherwise the player's progress is asked, starting a record if none exists.
        var h = p.level().getServer().getAdvancements().get(Guhs.id("quest/" + naam));
        return h != null && p.getAdvancements().getOrStartProgress(h).isDone();
    }

    private static int stat(ServerPlayer p, String naam) {
        // Reads the player's current value for the custom statistic that ErfenisFtbFeature.STAT
        // maps to this name.
        return p.getStats().getValue(Stats.CUSTOM.get(ErfenisFtbFeature.STAT.get(naam).get()));
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void allesBestaat(GameTestHelper helper) {
        var s = helper.getLevel().getServer();
        // Collects every expected quest name: the values of the GEBOUWD and GEMAAKT maps plus the
        // fixed list of other quests below.
        List<String> namen = new ArrayList<>(ErfenisFtb.GEBOUWD.values());
        namen.addAll(ErfenisFtb.GEMAAKT.values());
        namen.addAll(List.of("erfenis_koop", "erfenis_overzicht", "erfenis_kaart", "erfenis_bezoek",
            "erfenis_bosje", "erfenis_glas", "erfenis_wolkenschaap", "erfenis_kleurglas",
            "erfenis_werkplaats", "erfenis_naar_huis", "erfenis_loket", "erfenis_gekleurde_wol",
            "erfenis_vadsmast", "erfenis_pension", "erfenis_deco", "erfenis_fontein",
            "erfenis_vondst", "erfenis_bedankje", "erfenis_handje", "erfenis_sterbestelling",
            "erfenis_hoger_dorp", "erfenis_bezwaar", "erfenis_zaak_eieren", "erfenis_zaak_voorbereiding"));

        for (String n : namen) {
            // Each name must resolve to a loaded advancement under quest/, otherwise the failure
            // message names the missing one.
            helper.assertTrue(s.getAdvancements().get(Guhs.id("quest/" + n)) != null,
                "advancement quest/" + n);
        }
        for (String n : ErfenisFtb.STATS) {
            // Every name in ErfenisFtb.STATS must also be registered as a custom statistic in the
            // mod's namespace.
            helper.assertTrue(BuiltInRegistries.CUSTOM_STAT.containsKey(Guhs.id(n)),
                "statistic " + n);
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void dorpVinktAf(GameTestHelper helper) {
        var p = GuhMockPlayer.of(helper);
        var s = helper.getLevel().getServer();
        // Fetches the erfenis record for the mock player from its UUID, a player name and the
        // current time; all state below is edited directly on this record.
        var b = ErfenisData.get(s).vanSpeler(p.getUUID(), "Testguh", System.currentTimeMillis());

        // Meel bestaat al voordat de boekhouding begint te kijken.
        b.goederen.put(Goed.MEEL, 5D);
        // Looks before any change, so the 5 meel already present become the baseline and are not
        // counted as made.
        ErfenisFtb.kijk(p);
        helper.assertTrue(!klaar(p, "erfenis_molen"), "meel that was already there is no meel made");

        // Before any change the Hoeve statistic must match the record's own hoeveLevel().
        helper.assertTrue(stat(p, "erfenis_hoeve") == b.hoeveLevel(), "the Hoeve statistic");

        // Hoeve op level 5, een Kippenhok en een Bosje erbij, bewoners,
        // een plukje opgeruimd en meer meel.
        b.hoeve().level = 5;
        // Each new building takes its id from volgendeId, which is bumped after use so the two ids
        // differ.
        b.gebouwen.add(new Gebouw(b.volgendeId++, GebouwType.KIPPENHOK, 1, 53, 41, 0));
        b.gebouwen.add(new Gebouw(b.volgendeId++, GebouwType.BOSJE, 1, 61, 41, 0));
        b.bewoners = 12;
        // Marks the first plukje as cleared, which the erfenis_plukjes statistic is expected to
        // show as 1.
        b.opgeruimd[0] = true;
        b.goederen.put(Goed.MEEL, 7D);

        // De boekhouding kijkt niet zelf: ze krijgt een melding.
        ErfenisMomenten.melding(s, p.getUUID(), "hoeve_level:5");

        helper.assertTrue(klaar(p, "erfenis_kippenhok"), "kippenhok built");
        // Only a Bosje was added, and the quest also needs a Houtzagerij, so it must stay open.
        helper.assertTrue(!klaar(p, "erfenis_bosje"), "a Bosje alone is not enough (Houtzagerij too)");
        // Meel went from the baseline of 5 to 7, so 2 meel count as made and the molen quest
        // completes.
        helper.assertTrue(klaar(p, "erfenis_molen"), "2 meel made");

        helper.assertTrue(stat(p, "erfenis_hoeve") == 5
            && stat(p, "erfenis_bewoners") == 12
            && stat(p, "erfenis_plukjes") == 1,
            "statistics");

        // Bewoners zakken. Het record niet: de statistiek is wat hij ooit bereikte.
        b.bewoners = 3;
        ErfenisFtb.kijk(p);
        // Bewoners fell from 12 to 3, but the statistic keeps the highest value reached, so it
        // still reads 12.
        helper.assertTrue(stat(p, "erfenis_bewoners") == 12, "a statistic never goes down");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void naarHuisTelt(GameTestHelper helper) {
        var p = GuhMockPlayer.of(helper);
        var s = helper.getLevel().getServer();
        var b = ErfenisData.get(s).vanSpeler(p.getUUID(), "Testguh", System.currentTimeMillis());
        // 500 logs in stock, so sending 100 home can succeed.
        b.goederen.put(Goed.STAM, 500D);
        ErfenisFtb.kijk(p);
        helper.assertTrue(!klaar(p, "erfenis_naar_huis"), "nothing sent yet");

        // A successful naarHuis returns a Map, which the next line checks; the time passed is 1000
        // past leverBijgewerkt.
        var r = b.naarHuis(Goed.STAM, 100, b.leverBijgewerkt + 1000L);
        helper.assertTrue(r instanceof Map, "100 logs go home: " + r);
        ErfenisFtb.kijk(p);
        // After the next look the quest is done and the statistic counts exactly the 100 logs
        // sent.
        helper.assertTrue(klaar(p, "erfenis_naar_huis") && stat(p, "erfenis_naar_huis") == 100,
            "100 counted, got " + stat(p, "erfenis_naar_huis"));
        helper.succeed();
    }
}
