/*
 * Game tests for Guhwinter's calendar logic, all in one batch on the empty template. fasen walks a
 * table of phase boundaries, checks the same boundary given in UTC, then checks the phase helpers,
 * the open windows and the plaza box. datum moves the server's shared GuhwinterData to a fake date
 * and back, and restores the earlier shift in a finally block. momenten builds separate Momenten
 * instances to check duplicate ids, time and registration order, a throwing callback, firing only
 * once, and catch-up after a save and load round trip.
 */
package nl.qualero.guhs.feature.guhwinter;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;

import nl.qualero.guhs.feature.guhwinter.kern.Momenten;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * De logica-tests: fasegrenzen, sluittijden, zonegrens, de nep-datum, en de momenten-helper. Allemaal
 * in een lege template.
 */
public class GuhwinterKernGameTests {

    /**
     * All three tests share this batch name.
     */
    private static final String B = "guhwinter_kern";

    /**
     * Parses the text with Guhwinter.leesDatum and places it in Guhwinter.ZONE, so every time in
     * these tests is local to that zone. A string that leesDatum rejects comes back as null, and
     * atZone then throws NullPointerException.
     */
    private static ZonedDateTime t(String s) {
        return Guhwinter.leesDatum(s).atZone(Guhwinter.ZONE);
    }

    @GuhTest(template = "empty", batch = B)
    public static void fasen(GameTestHelper helper) {
        // Elke fasegrens, aan beide kanten.
        Object[][] gevallen = {
                {"2026-11-10 12:00", GuhwinterFase.VOOR},
                {"2026-11-24 00:00", GuhwinterFase.SINT},
                {"2026-12-05 18:59", GuhwinterFase.SINT},
                {"2026-12-05 19:00", GuhwinterFase.PAKJESAVOND},
                {"2026-12-05 23:59", GuhwinterFase.PAKJESAVOND},
                {"2026-12-06 00:00", GuhwinterFase.KERST},
                {"2026-12-25 23:59", GuhwinterFase.KERST},
                {"2026-12-26 00:00", GuhwinterFase.OUDJAAR},
                {"2027-01-02 23:59", GuhwinterFase.OUDJAAR},
                {"2027-01-03 00:00", GuhwinterFase.AFGELOPEN},
                {"2028-06-01 12:00", GuhwinterFase.AFGELOPEN},
        };
        // Enum constants are compared by identity. The message shows both the actual and the
        // expected phase.
        for (Object[] g : gevallen) {
            GuhwinterFase f = GuhwinterFase.op(t((String) g[0]));
            helper.assertTrue(f == g[1], g[0] + ": " + f + ", expected " + g[1]);
        }
        // Dezelfde grens in UTC: 19:00 lokaal is 18:00 UTC.
        helper.assertTrue(GuhwinterFase.op(
                        ZonedDateTime.of(2026, 12, 5, 18, 0, 0, 0, ZoneOffset.UTC))
                        == GuhwinterFase.PAKJESAVOND,
                "UTC 18:00 = pakjesavond");
        // 17:59 UTC is one minute before the 18:00 UTC boundary checked above, which is 19:00
        // local. So on 5 Dec the zone runs one hour ahead of UTC.
        helper.assertTrue(GuhwinterFase.op(
                        ZonedDateTime.of(2026, 12, 5, 17, 59, 0, 0, ZoneOffset.UTC))
                        == GuhwinterFase.SINT,
                "UTC 17:59 = still Sint");

        // sint() counts VOOR as well, so Sint content can show before the season starts. bezig()
        // is false only for AFGELOPEN.
        helper.assertTrue(GuhwinterFase.VOOR.sint() && GuhwinterFase.VOOR.bezig()
                        && GuhwinterFase.PAKJESAVOND.sint() && !GuhwinterFase.KERST.sint()
                        && GuhwinterFase.OUDJAAR.bezig() && !GuhwinterFase.AFGELOPEN.bezig(),
                "VOOR counts as Sint; AFGELOPEN is over");

        // Signing up closes at the very minute building opens: 1 Dec 00:00.
        helper.assertTrue(Guhwinter.inschrijvenOpen(t("2026-11-30 23:59"))
                        && !Guhwinter.inschrijvenOpen(t("2026-12-01 00:00")),
                "signing up through 30 Nov 23:59");
        // Building closes at 18:00 on 5 Dec, one hour before the PAKJESAVOND phase starts at
        // 19:00.
        helper.assertTrue(!Guhwinter.bouwenOpen(t("2026-11-30 23:59"))
                        && Guhwinter.bouwenOpen(t("2026-12-01 00:00"))
                        && Guhwinter.bouwenOpen(t("2026-12-05 17:59"))
                        && !Guhwinter.bouwenOpen(t("2026-12-05 18:00")),
                "building 1 Dec - 5 Dec 18:00");
        // The Christmas tree window ends where OUDJAAR begins.
        helper.assertTrue(Guhwinter.kerstboomOpen(t("2026-12-25 23:59"))
                        && !Guhwinter.kerstboomOpen(t("2026-12-26 00:00")),
                "kerstboom until 25 Dec");
        // The album opens exactly when the tree closes and ends with the AFGELOPEN boundary on 3
        // Jan.
        helper.assertTrue(!Guhwinter.albumOpen(t("2026-12-25 23:59"))
                        && Guhwinter.albumOpen(t("2026-12-26 00:00"))
                        && Guhwinter.albumOpen(t("2027-01-02 23:59"))
                        && !Guhwinter.albumOpen(t("2027-01-03 00:00")),
                "album 26 Dec - 2 Jan");

        // The first two points lie on opposite corners inside the box. Each outside point steps
        // past one face: x -351, y 91, z -660, y 19.
        helper.assertTrue(GuhwinterZone.binnen(new BlockPos(-350, 30, -735))
                        && GuhwinterZone.binnen(new BlockPos(-276, 90, -661))
                        && !GuhwinterZone.binnen(new BlockPos(-351, 30, -700))
                        && !GuhwinterZone.binnen(new BlockPos(-300, 91, -700))
                        && !GuhwinterZone.binnen(new BlockPos(-300, 30, -660))
                        && !GuhwinterZone.binnen(new BlockPos(-300, 19, -700)),
                "the plaza box");
        helper.succeed();
    }

    /**
     * This test changes the real server's GuhwinterData, so every later step must be undone in
     * finally.
     */
    @GuhTest(template = "empty", batch = B)
    public static void datum(GameTestHelper helper) {
        MinecraftServer s = helper.getLevel().getServer();
        GuhwinterData d = GuhwinterData.get(s);
        // The earlier shift may be null, meaning the real clock. It is put back as is.
        Long oud = d.verschuiving;
        try {
            // The fake date is stored as a shift, so the fake time keeps running after it is set.
            Guhwinter.zetDatum(s, Guhwinter.leesDatum("2026-12-24 18:30"));
            // De klok loopt door na het zetten, dus een kleine marge.
            long verschil = Guhwinter.nu(s).toInstant().toEpochMilli()
                    - t("2026-12-24 18:30").toInstant().toEpochMilli();
            // Allows up to 5 seconds of drift from 18:30, for the time that passed between setting
            // the date and reading it.
            helper.assertTrue(Guhwinter.nepDatum(s) && Math.abs(verschil) < 5_000L,
                    "the override reads 24 Dec 18:30 (" + verschil + " ms off)");
            helper.assertTrue(Guhwinter.fase(s) == GuhwinterFase.KERST
                            && Guhwinter.kerstboomOpen(s) && !Guhwinter.albumOpen(s),
                    "24 Dec = kerst");

            // De override overleeft opslaan en laden.
            helper.assertTrue(Objects.equals(
                            GuhwinterData.load(GuhwinterData.save(d)).verschuiving, d.verschuiving),
                    "the override is saved");

            // A date without a time is read as midnight, which is exactly the start of AFGELOPEN.
            Guhwinter.zetDatum(s, Guhwinter.leesDatum("2027-01-03"));
            helper.assertTrue(Guhwinter.fase(s) == GuhwinterFase.AFGELOPEN && !Guhwinter.bezig(s),
                    "3 Jan (no time = 00:00) = afgelopen");

            // zetEcht goes back to the real clock. nuMs must then match System.currentTimeMillis
            // within the same 5 s margin.
            Guhwinter.zetEcht(s);
            helper.assertTrue(!Guhwinter.nepDatum(s)
                            && Math.abs(Guhwinter.nuMs(s) - System.currentTimeMillis()) < 5_000L,
                    "echt: the real clock again");

            // leesDatum returns null both for text that is not a date and for an impossible month
            // such as 13.
            helper.assertTrue(Guhwinter.leesDatum("vahoeg") == null
                            && Guhwinter.leesDatum("2026-13-01 10:00") == null,
                    "not a date");
        } finally {
            // Runs even when an assertion above throws. setDirty makes sure the restored value is
            // saved again.
            d.verschuiving = oud;
            d.setDirty();
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = B)
    public static void momenten(GameTestHelper helper) {
        MinecraftServer s = helper.getLevel().getServer();
        // t1 opens building, t2 starts pakjesavond and t3 starts AFGELOPEN. They serve as three
        // distinct firing times.
        ZonedDateTime t1 = t("2026-12-01 00:00");
        ZonedDateTime t2 = t("2026-12-05 19:00");
        ZonedDateTime t3 = t("2027-01-03 00:00");

        // Callbacks append to log, so the order in which they actually ran can be compared with
        // the list vuur returns.
        List<String> log = new ArrayList<>();
        Momenten m = nieuw(log, t1, t2, t3);

        // Een id mag maar één keer gebruikt worden.
        boolean dubbel = false;
        // "a" is already registered by nieuw, so adding it again must throw
        // IllegalArgumentException.
        try {
            m.voegToe("a", t1, d -> {});
        } catch (IllegalArgumentException e) {
            dubbel = true;
        }
        helper.assertTrue(dubbel, "an id can be used once");

        // A fresh instance that is not attached to the server, so the fired ids stay out of world
        // state.
        GuhwinterData d = new GuhwinterData();
        // The one-element array lets the save callback lambda raise the counter.
        final int[] opgeslagen = {0};

        // One millisecond before t1 nothing is due. vuur then returns an empty list and never
        // calls the save callback.
        helper.assertTrue(m.vuur(s, t1.toInstant().toEpochMilli() - 1L, d.gevuurd, () -> opgeslagen[0]++).isEmpty()
                        && opgeslagen[0] == 0,
                "nothing before its time");

        // Gelijke tijden vuren in volgorde van aanmelding; b gooit, maar telt als gevuurd.
        List<String> uit = m.vuur(s, t2.toInstant().toEpochMilli(), d.gevuurd, () -> opgeslagen[0]++);
        // At t2, a and a2 (both due at t1) fire before b. c is not due yet because t3 is later.
        helper.assertTrue(uit.equals(List.of("a", "a2", "b")) && log.equals(uit),
                "a, a2 (same time: registration order), b: " + uit + " / " + log);
        // The fired-set entry for b survives its exception, and the save callback ran at least
        // once.
        helper.assertTrue(d.gevuurd("b") && opgeslagen[0] > 0, "b counts as fired although it threw");

        // Een moment vuurt maar één keer.
        helper.assertTrue(m.vuur(s, t2.toInstant().toEpochMilli() + 60_000L, d.gevuurd, () -> {}).isEmpty(),
                "once only");

        // Na een herstart met de opgeslagen toestand wordt alleen ingehaald wat nog niet gevuurd is.
        GuhwinterData na = GuhwinterData.load(GuhwinterData.save(d));
        // m2 registers the same four moments again, as after a restart. na holds a, a2 and b from
        // the save and load round trip.
        List<String> log2 = new ArrayList<>();
        Momenten m2 = nieuw(log2, t1, t2, t3);
        // The time is one day (86,400,000 ms) past t3, standing in for downtime. Only c has not
        // been fired yet.
        List<String> inhalen = m2.vuur(s, t3.toInstant().toEpochMilli() + 86_400_000L, na.gevuurd, () -> {});
        helper.assertTrue(inhalen.equals(List.of("c")) && log2.equals(List.of("c")),
                "catch-up after downtime: only c: " + inhalen);

        // Een onbekend benoemd moment wordt geweigerd.
        boolean onbekend = false;
        try {
            // A named moment id that Guhwinter does not know is refused with
            // IllegalArgumentException.
            Guhwinter.opMoment("bestaatniet:test", d2 -> {});
        } catch (IllegalArgumentException e) {
            onbekend = true;
        }
        helper.assertTrue(onbekend, "an unknown named moment is refused");

        // Het eindmoment van de kern is geregistreerd.
        helper.assertTrue(Guhwinter.momenten().stream().anyMatch(l -> l.id().equals("afgelopen:kern")),
                "kern's end moment is registered");
        helper.succeed();
    }

    /**
     * Registers the moments out of time order (c first), so the firing order proves they are
     * sorted by time. b throws so the test can check that a failing callback still counts as
     * fired.
     */
    private static Momenten nieuw(List<String> log, ZonedDateTime t1, ZonedDateTime t2, ZonedDateTime t3) {
        Momenten m = new Momenten();
        m.voegToe("c", t3, d -> log.add("c"));
        m.voegToe("a", t1, d -> log.add("a"));
        m.voegToe("b", t2, d -> {
            log.add("b");
            throw new IllegalStateException("boem (expected in this test)");
        });
        m.voegToe("a2", t1, d -> log.add("a2"));  // zelfde tijd als "a"
        return m;
    }
}
