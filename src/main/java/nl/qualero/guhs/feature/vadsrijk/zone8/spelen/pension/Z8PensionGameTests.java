/*
 * Game tests for the pension game. `gasten` checks guest choice per day, that every translation
 * key exists, and which chores each match draws. `echtePlekken` checks the configured spots
 * against the game's middle and radius. `klusjes` and `nietsDoen` need their helpers in a fixed
 * order: `plek(helper, true)` forces chunks, then `zetPlekken` registers test spots, then `speler`
 * places the player. `klusjes` drives matches step by step with `robot`, while `nietsDoen` steps
 * them with no input. The `finally` blocks undo the shared state with `SpelPlekken.testWeg` and
 * `plek(helper, false)`.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.pension;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.Z8SpelenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Deelnemer;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.LeenItem;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Lintjes;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Stopreden;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Gametests voor het pension-spel: gasten, teksten, plekken en klussen.
 */
public class Z8PensionGameTests {

    /**
     * All four tests share this batch name.
     */
    private static final String BATCH_NAME = "z8_spelen_pension";

    @GuhTest(template = "empty", batch = BATCH_NAME)
    public static void gasten(GameTestHelper helper) {
        var taal = Language.getInstance();

        // Acht opeenvolgende dagen geven acht verschillende gasten.
        Set<Integer> acht = new HashSet<>();
        // A fixed start date keeps the check repeatable. If two of the eight days gave the same
        // guest id, the set would hold fewer than 8 entries.
        LocalDate d = LocalDate.of(2026, 12, 1);
        for (int i = 0; i < 8; i++) acht.add(GastenBoek.vanDag(d.plusDays(i)));
        helper.assertTrue(acht.size() == 8, "all eight in eight days");

        // Alle teksten voor gasten, klussen, verhalen en eten moeten bestaan.
        List<String> fout = new ArrayList<>();
        // Each guest needs five keys, formed as prefix plus id, for example
        // "vadsrijk.z8spelen.pension.gast." followed by the id.
        for (GastenBoek.Gast g : GastenBoek.GASTEN) {
            for (String s : List.of("gast.", "rook.", "dank.", "thuis.", "aai.")) {
                if (!taal.has("vadsrijk.z8spelen.pension." + s + g.id())) fout.add(s + g.id());
            }
        }
        for (PensionPotje.Klus k : PensionPotje.Klus.values()) {
            for (String s : List.of("klus.", "hud.", "gelukt.", "mislukt.")) {
                // Keys use the lower-case enum name, so ETEN needs "...pension.klus.eten". The
                // failure entry keeps the enum name as it is.
                if (!taal.has("vadsrijk.z8spelen.pension." + s + k.name().toLowerCase())) fout.add(s + k);
            }
        }
        // Stories are numbered 0 to 2, and each needs a question key and three answer keys, ".0"
        // to ".2".
        for (int i = 0; i < 3; i++) {
            for (String s : List.of(".vraag", ".0", ".1", ".2")) {
                if (!taal.has("vadsrijk.z8spelen.pension.verhaal." + i + s)) fout.add("verhaal " + i + s);
            }
        }
        GastenBoek.ETEN.forEach(e -> {
            if (!taal.has("vadsrijk.z8spelen.pension.eten." + e)) fout.add("eten " + e);
        });
        // Missing keys are gathered first, so one failure lists all of them.
        helper.assertTrue(fout.isEmpty(), "texts: " + fout);

        // Elk potje krijgt drie verschillende klussen; samen komen alle zes voor.
        EnumSet<PensionPotje.Klus> alle = EnumSet.noneOf(PensionPotje.Klus.class);
        // Sixty seeds are used, namely 0, 7919, 15838 and so on, each with 0 as the last
        // constructor argument.
        for (long s = 0; s < 60; s++) {
            PensionPotje w = new PensionPotje(Z8SpelKern.soort("pension"), helper.getLevel(), s * 7919, 0);
            // The size check alone misses repeats. A list such as [ETEN, ETEN, POETSEN] passes the
            // first test, but its set has size 2.
            helper.assertTrue(w.klussen.size() == 3 && new HashSet<>(w.klussen).size() == 3,
                    "three different ones");
            alle.addAll(w.klussen);
        }
        // Across all sixty matches, the chores drawn must cover all six.
        helper.assertTrue(alle.size() == 6, "all six");
        helper.succeed();
    }

    // ---- Echte plekken en een ronde klussen ---------------------------------------------------------------

    private static ServerPlayer speler(GameTestHelper helper, Vec3 m) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Survival mode and an empty inventory mean that the later `LeenItem.heeft` check only
        // sees items the game handed out.
        p.setGameMode(GameType.SURVIVAL);
        p.getInventory().clearContent();
        // Begin zonder lintjes.
        for (String k : List.copyOf(Lintjes.tag(p).keySet())) Lintjes.tag(p).remove(k);
        // The player starts 10 blocks toward positive z from the middle.
        p.snapTo(m.x, m.y, m.z + 10);
        return p;
    }

    /** Zet de chunks rond een vaste plek ver van de test vast (of laat ze los) en geeft het midden. */
    private static Vec3 plek(GameTestHelper helper, boolean laad) {
        BlockPos o = helper.absolutePos(BlockPos.ZERO);
        // The added .5 puts the middle at a block centre. The point lies 3200 and 3000 blocks from
        // the test origin.
        Vec3 m = new Vec3(o.getX() + 3200.5, 150, o.getZ() + 3000.5);
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 4; z++) {
                // The shift by 4 turns a block coordinate into a chunk coordinate. For m.x =
                // 3200.5 that is chunk 200, so chunks 197 to 203 are forced. The z range runs one
                // chunk further, from -3 to 4. With `laad` false, the same chunks are released.
                helper.getLevel().setChunkForced(((int) m.x >> 4) + x, ((int) m.z >> 4) + z, laad);
                // Ook echt laden, niet alleen vastzetten.
                if (laad) helper.getLevel().getChunk(((int) m.x >> 4) + x, ((int) m.z >> 4) + z);
            }
        }
        return m;
    }

    private static void zetPlekken(Vec3 m) {
        // The erf offset (2, 0, 18) matches the one `echtePlekken` passes to `Pension.plek`.
        SpelPlekken.test("z8_pension", m.add(0, 0, 8));
        SpelPlekken.test("z8_pension_erf", m.add(2, 0, 18));
        SpelPlekken.test("z8_schubje", m.add(0, 0, -3));
        // De vier snuffelplekken.
        int[][] s = {{-23, 33}, {-2, 34}, {23, 35}, {25, 8}};
        for (int k = 0; k < s.length; k++) {
            SpelPlekken.test("z8_snuffel_" + (k + 1), m.add(s[k][0], 0, s[k][1]));
        }
    }

    @GuhTest(template = "empty", batch = BATCH_NAME)
    public static void echtePlekken(GameTestHelper helper) {
        Vec3 m = Z8SpelKern.soort("pension").midden().get();
        // Erf, veilige plek en snuffelplekken liggen binnen de straal en op
        // ongeveer dezelfde hoogte als het midden.
        List<Vec3> l = new ArrayList<>();
        l.add(Pension.plek("z8_pension_erf", 2, 0, 18));
        l.add(Z8SpelKern.soort("pension").veilig().get());
        for (int k = 0; k < 4; k++) l.add(Pension.snuffel(k));
        for (Vec3 v : l) {
            // Only horizontal distance counts, and the spot must keep a 12-block margin inside the
            // radius. With a radius of 40, a spot must lie closer than 28. The height must differ
            // by less than 3.
            helper.assertTrue(v.subtract(m).horizontalDistance() < Z8SpelKern.soort("pension").straal() - 12
                && Math.abs(v.y - m.y) < 3, "spot " + v + " / " + m);
        }
        helper.succeed();
    }

    /** Speelt rondes met de robot tot alle zes klussen voorkwamen, en daarna een andere gast. */
    @GuhTest(template = "empty", batch = BATCH_NAME, timeoutTicks = 600)
    public static void klusjes(GameTestHelper helper) {
        Vec3 m = plek(helper, true);
        zetPlekken(m);
        EnumSet<PensionPotje.Klus> gedaan = EnumSet.noneOf(PensionPotje.Klus.class);
        List<String> fout = new ArrayList<>();
        // This is a one-element array, because the lambda can only change state through a captured
        // reference.
        int[] meld = {0};
        ServerPlayer p = speler(helper, m);
        NpcApi.MeldHaak h = (x, soort, waarde) -> {
            // The player is compared by identity, and only the joined string "z8spel:pension:gast"
            // counts.
            meld[0] += (x == p && (soort + ":" + waarde).equals("z8spel:pension:gast")) ? 1 : 0;
        };
        // The hook is removed in `finally`, so it cannot keep counting in later tests.
        NpcApi.MELD.add(h);
        try {
            // Dezelfde dag opnieuw spelen tot alle zes klussen voorkwamen, hoogstens 12 rondes.
            int rondes = 0, vandaag = GastenBoek.vandaag();
            for (; gedaan.size() < 6 && rondes < 12; rondes++) {
                // The position is reset each round, because the UITLATEN branch of `robot` moves
                // the player.
                p.snapTo(m.x, m.y, m.z + 12);
                helper.assertTrue(Pension.begin(p, vandaag, false), "starts");
                PensionPotje w = (PensionPotje) Z8SpelKern.potje(p);
                Deelnemer d = w.deelnemer(p);
                // The chores are recorded before stepping, so even a failed round adds to
                // coverage.
                w.meteen(); gedaan.addAll(w.klussen);

                // A round gets at most 8000 steps, with the robot acting after each one.
                for (int t = 0; t < 8000 && Z8SpelKern.bezig(p); t++) {
                    w.stapVoorTest();
                    robot(w, d, p);
                }
                // A round that is still running, or scored other than 3, is logged and stopped, so
                // that the next `begin` can start.
                if (Z8SpelKern.bezig(p) || d.score != 3 || w.goed != 3) {
                    fout.add("round " + rondes + " " + w.klussen + ": " + w.goed + "/" + d.score + " at " + w.nu + " stap " + w.stap + " raak " + w.raak);
                    Z8SpelKern.stop(p, Stopreden.ZELF);
                }
                // Na afloop mag er niets blijven liggen en geen stok bij de speler.
                if (w.dingen() != 0 || LeenItem.heeft(p, Z8SpelenRegistry.STOK.get())) {
                    fout.add("things left");
                }
            }
            helper.assertTrue(fout.isEmpty(), String.join("; ", fout));
            helper.assertTrue(gedaan.size() == 6, "all six chores: " + gedaan);
            // The expected count is 11 whatever the number of rounds played, since all rounds use
            // the same day.
            helper.assertTrue(Lintjes.aantal(p) == 11, "ribbons for one round a day: " + Lintjes.aantal(p));
            // There should be one meld per round, plus 3 stars for today, first-guest set and not
            // all guests.
            helper.assertTrue(meld[0] == rondes && GastenBoek.sterren(p, vandaag) == 3 && GastenBoek.eersteGast(p) && !GastenBoek.alleGasten(p),
                "guest book and meld");

            // Een andere gast geeft geen nieuwe lintjes.
            p.snapTo(m.x, m.y, m.z + 12);
            // The index wraps at 8, so today 7 gives guest 0.
            int ander = (vandaag + 1) % 8;
            Pension.begin(p, ander, false);
            PensionPotje w = (PensionPotje) Z8SpelKern.potje(p);
            Deelnemer d = w.deelnemer(p);
            w.meteen();
            for (int t = 0; t < 8000 && Z8SpelKern.bezig(p); t++) { w.stapVoorTest(); robot(w, d, p); }
            // This guest ends with 2 stars, and the ribbon count must stay at 11.
            helper.assertTrue(GastenBoek.sterren(p, ander) == 2 && Lintjes.aantal(p) == 11, "another guest: " + GastenBoek.sterren(p, ander));

            // Lintjes weg, zoals bij een ander karakter. Het boek blijft.
            for (String k : List.copyOf(Lintjes.tag(p).keySet())) Lintjes.tag(p).remove(k);
            // Two guests were played, so the book holds 2 entries even with the ribbons cleared.
            helper.assertTrue(GastenBoek.aantal(p) == 2, "stays over a character switch");
        } finally {
            NpcApi.MELD.remove(h);
            SpelPlekken.testWeg();
            plek(helper, false);
        }
        helper.succeed();
    }

    /**
     * Begonnen en er niets mee doen: het spel stopt vanzelf, zonder lintjes en
     * zonder achtergebleven dingen.
     */
    @GuhTest(template = "empty", batch = BATCH_NAME, timeoutTicks = 600)
    public static void nietsDoen(GameTestHelper helper) {
        Vec3 m = plek(helper, true);
        zetPlekken(m);
        try {
            ServerPlayer p = speler(helper, m);
            p.snapTo(m.x, m.y, m.z + 12);
            Pension.begin(p, 0, false);
            PensionPotje w = (PensionPotje) Z8SpelKern.potje(p);
            w.meteen();
            // Geen robot.
            int t = 0;
            // The loop stops at `duur()` + 10 steps or when the game ends. Requiring t > 400 means
            // the game must have lasted more than 400 steps.
            for (; t < w.duur() + 10 && Z8SpelKern.bezig(p); t++) w.stapVoorTest();
            helper.assertTrue(t > 400 && !Z8SpelKern.bezig(p) && Lintjes.aantal(p) == 0 && w.dingen() == 0,
                "over by itself after " + t);
        } finally {
            SpelPlekken.testWeg();
            plek(helper, false);
        }
        helper.succeed();
    }

    /**
     * Speelt de huidige klus goed, zoals een speler dat zou doen.
     */
    private static void robot(PensionPotje w, Deelnemer d, ServerPlayer p) {
        // The robot acts only while `nu` indexes a chore and there is no pause.
        if (w.nu < 0 || w.nu >= w.klussen.size() || w.pauze > 0) return;
        switch (w.klus()) {
            case ETEN -> {
                // This fires on tick 20 of every 30. If `lekker()` is not among the options,
                // `indexOf` passes -1.
                if (w.tijd % 30 == 20) w.antwoord(p, w.opties.indexOf(w.gast().lekker()));
            }
            case VERHAALTJE -> {
                if (w.tijd % 30 == 20) {
                    // It answers with the first option whose `volgorde` equals 2.
                    for (int k = 0; k < 3; k++) {
                        if (w.volgorde(k) == 2) { w.antwoord(p, k); break; }
                    }
                }
            }
            case POETSEN -> {
                if (w.tijd % 15 == 0) w.vlekVoorTest(d, p);
            }
            case MARSHMALLOW -> {
                // This fires on tick 59 of every 60, passing 50 as the last argument.
                if (w.tijd % 60 == 59) w.losgelaten(d, p, Z8SpelenRegistry.STOK.get(), 50);
            }
            case BOERTJE -> {
                if (w.ritme != null && w.ritme.beat() >= 0) w.klik(d, p, 0);
            }
            case UITLATEN -> {
                // Loop in kleine stappen naar de volgende snuffelplek.
                Vec3 doel = Pension.snuffel(Math.min(3, w.stap));
                Vec3 r = doel.subtract(p.position());
                if (r.length() > 1) {
                    // The player moves at most 0.22 blocks per call and stops once within 1 block
                    // of the target.
                    Vec3 n = p.position().add(r.normalize().scale(Math.min(0.22, r.length())));
                    p.snapTo(n.x, n.y, n.z);
                }
            }
        }
    }
}
