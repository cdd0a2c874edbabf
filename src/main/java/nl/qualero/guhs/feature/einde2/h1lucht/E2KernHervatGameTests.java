package nl.qualero.guhs.feature.einde2.h1lucht;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.appa.Appa;
import nl.qualero.guhs.feature.einde2.appa.AppaGuhEntity;
import nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld;
import nl.qualero.guhs.feature.einde2.verhaal.E2Hervat;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.einde2.verhaal.E2VerhaalDev;
import nl.qualero.guhs.feature.einde2.verhaal.Richting;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Tests voor de kern van de tweede helft: de Kaasbol houdt de stap maar
 * opent niet meer, en de hint-regels die de speler terugleiden.
 */
public class E2KernHervatGameTests {

    private static final String BATCH = "einde2_kern";
    private static final String EMPTY = "empty";

    /** De spelers-set-up: survival, beide hoofdstukken gewist, de Guheinde gewonnen. */
    private static ServerPlayer speler(GameTestHelper helper) {
        // Every test starts from the same state: both chapters wiped and one Guheinde win stored.
        // The step-0 checks below depend on the wipe.
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        E2VerhaalDev.wis(p, "guhvatar_lucht");
        E2VerhaalDev.wis(p, "guhvatar_water");
        GuhQuests.saved(p).putInt("guhs_guheinde_wins", 1);
        return p;
    }

    /**
     * This runs from finally even after a failed assertion. It clears Appa and the per-UUID
     * Kaasbol and StapHint state so none of it leaks into the next test of the batch.
     */
    private static void weg(ServerPlayer p) {
        AppaGuhEntity appa = Appa.geladen(p);
        if (appa != null) {
            appa.discard();
        }
        Kaasbol.vergeet(p.getUUID());
        StapHint.vergeet(p.getUUID());
        p.discard();
    }

    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2KernKaasbolHoudtStap(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            // At step 0 the ball itself is the opening, and there is no story yet to resume.
            helper.assertTrue(Kaasbol.mag(p) && !E2Hervat.kanVerder(p)
                    && E2Hervat.huidig(p) == null, "step 0: the ball is the opening");

            // midden in hoofdstuk 1: geen kaasbol-verhaal meer, een kaasbol
            // om terug te komen wel
            E2VerhaalDev.zetTot(p, "guhvatar_lucht", 5);
            helper.assertTrue(!Kaasbol.mag(p) && Kaasbol.zichtbaar(p)
                            && E2Hervat.kanVerder(p)
                            && E2Hervat.huidig(p) == E2H1Lucht.LIJN,
                    "in the middle of chapter 1: the ball stays as the way back, no opening");

            String een = Kaasbol.klik(p, p.blockPosition());
            // A second click must still give "verder". This catches a first click that slipped the
            // player back to the opening.
            String twee = Kaasbol.klik(p, p.blockPosition());
            helper.assertTrue(een.equals("verder") && twee.equals("verder"),
                    "both clicks: back to the story, never the intro (" + een + ", " + twee + ")");
            // A 'ball opened' that arrives after the step was set must not reset step 5 or hand
            // out Appa.
            Kaasbol.geopend(p); // een late 'bol geopend'
            helper.assertTrue(E2H1Lucht.LIJN.stap(p) == 5,
                    "the step is kept (" + E2H1Lucht.LIJN.stap(p) + ")");
            helper.assertTrue(!Appa.heeft(p), "a late 'ball opened' gives no Appa and no "
                            + "flight to the temple");

            // klaar met hoofdstuk 1: hoofdstuk 2 is het verhaal
            E2VerhaalDev.klaar(p, "guhvatar_lucht");
            Verhaallijn water = E2Verhaal.lijn("guhvatar_water");
            helper.assertTrue(water != null && E2Hervat.huidig(p) == water
                    && E2Hervat.kanVerder(p), "after chapter 1: chapter 2 is the story");
            // After chapter 1 is done, a click must leave chapter 2 at step 0 and chapter 1
            // finished.
            helper.assertTrue(Kaasbol.klik(p, p.blockPosition()).equals("verder")
                    && water.stap(p) == 0 && E2H1Lucht.LIJN.klaar(p),
                    "a click keeps both chapters as they are");
            helper.succeed();
        } finally {
            weg(p);
        }
    }

    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2KernHints(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            // stap 2 t/m 9: elke hint heeft een eigen kijk-scène van 3 s met
            // één doorlopende regel en zonder klikwacht
            for (int stap = 2; stap <= 9; stap++) {
                StapHint.Hint h = StapHint.hint("guhvatar_lucht", stap);
                Cutscene s = h == null ? null : h.kijk();
                helper.assertTrue(h != null && h.bijStartAan() && h.tekst() != null
                                && s != null && s != StapHint.KIJK,
                        "hint of step " + stap);
                // s is not null here, because the assertion above throws first.
                helper.assertTrue(s == Cutscene.van(s.id())
                                && s.duur() == 64 && s.pauzes().length == 0
                                && s.zinnen().size() == 1
                                && s.zinnen().get(0).lied(),
                        "look scene " + s.id() + ": 3 s, one run-on caption, no click wait");
            }
            // The caption-less KIJK scene is registered under its own id. Every per-step scene
            // above must differ from it.
            helper.assertTrue(Cutscene.van("einde2_verhaal_kijk") == StapHint.KIJK
                            && StapHint.KIJK.zinnen().isEmpty(),
                    "the caption-less look scene");

            // de hint van de volgende stap wacht
            E2VerhaalDev.zetTot(p, "guhvatar_lucht", 3);
            // Going on from step 3 queues the hint for step 4. Queue keys are "line/step".
            E2H1Lucht.LIJN.verder(p, 3); // start de les
            helper.assertTrue("guhvatar_lucht/4".equals(StapHint.wacht(p.getUUID())),
                    "the scooter hint waits");
            // A false eenmalig is taken as proof that the lesson already ran once.
            helper.assertTrue(!E2H1Lucht.LIJN.eenmalig(p, "les_lucht"),
                    "the airbending lesson started (once)");
            // Step 5's hint takes the single waiting slot. It is not queued next to step 4's.
            E2H1Lucht.LIJN.verder(p, 4);
            helper.assertTrue("guhvatar_lucht/5".equals(StapHint.wacht(p.getUUID())),
                    "the next step's hint replaces it");

            // de richting: acht windstreken, een afstand en boven/onder
            Vec3 o = new Vec3(0, 64, 0);
            check(helper, Richting.keys(o, new Vec3(100, 64, 0)), List.of("o", "ver"));
            check(helper, Richting.keys(o, new Vec3(0, 64, -12)), List.of("n", "dichtbij"));
            check(helper, Richting.keys(o, new Vec3(-50, 40, 50)), List.of("zw", "eindje", "onder"));
            check(helper, Richting.keys(o, new Vec3(30, 90, 30)), List.of("zo", "eindje", "boven"));
            // 16 up with only about 2.2 blocks across gives just "recht_boven": no compass or
            // distance key.
            check(helper, Richting.keys(o, new Vec3(2, 80, 1)), List.of("recht_boven"));
            // 1 up and about 2.2 across counts as "hier" alone.
            check(helper, Richting.keys(o, new Vec3(1, 65, 2)), List.of("hier"));
            check(helper, Richting.keys(o, new Vec3(-400, 64, -390)), List.of("nw", "heel_ver"));
            helper.succeed();
        } finally {
            weg(p);
        }
    }

    /**
     * Geestenwereld-plekken tellen van buitenaf niet als hervat-plek. Bij
     * stap 12 en 13 van hoofdstuk 2 ligt het doel in de Geestenwereld, maar
     * de hervat-plek (de oasevijver) niet.
     */
    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2Fix2HervatGeest(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            // geestDicht is about spots seen from outside the Geestenwereld, so the checks below
            // only mean something if this holds.
            helper.assertTrue(p.level().dimension() != Geestenwereld.DIM,
                    "the test player is outside the Geestenwereld");

            // stap 12/13: het doel ligt in de Geestenwereld, de hervat-plek
            // niet: de hint telt dus niet als dicht
            for (int stap : new int[]{12, 13}) {
                StapHint.Hint h = StapHint.hint("guhvatar_water", stap);
                helper.assertTrue(h != null && h.doel().dim() == Geestenwereld.DIM
                                && !E2Hervat.geestDicht(p, h),
                        "h2 step " + stap + ": the target is in the Geestenwereld, the "
                                + "resume spot (the oasis pond) is not");
            }

            // een regel waarvan de hele hint in de Geestenwereld ligt hoort
            // volledig te vallen
            StapHint.Hint poort = StapHint.hint("geest_witte_lotus", 0);
            helper.assertTrue(poort != null && E2Hervat.geestDicht(p, poort),
                    "a Geestenwereld line's hint is never a resume spot from outside");

            // een hint met alleen Geestenwereld-plekken valt weg
            StapHint.Hint los = StapHint.naar(
                    StapHint.plek(Geestenwereld.DIM, (s, l) -> BlockPos.ZERO));
            // A null hint is not treated as Geestenwereld-only.
            helper.assertTrue(E2Hervat.geestDicht(p, los) && !E2Hervat.geestDicht(p, null),
                    "a hint with only a Geestenwereld spot is passed over");
            helper.succeed();
        } finally {
            weg(p);
        }
    }

    /**
     * De hint-rij: per verhaallijn wacht één hint. Een nieuwere stap van
     * dezelfde lijn vervangt de oude en komt achteraan, en een getoonde
     * hint valt uit de rij.
     */
    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2Fix2HintRij(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            // Start from an empty queue, so nothing left over changes the order compared below.
            StapHint.vergeet(p.getUUID());
            String scooter = "guhvatar_lucht/4";  // de oude wachtende hint
            String zweven = "guhvatar_lucht/5";   // haar opvolger: vervangt
            String pakguh = "guhvatar_water/1";   // een tweede rij-lid

            // hoofdstuk 1 naar stap 4, hoofdstuk 2 naar stap 1
            E2VerhaalDev.zetTot(p, "guhvatar_lucht", 3);
            E2H1Lucht.LIJN.verder(p, 3);
            Verhaallijn water = E2Verhaal.lijn("guhvatar_water");
            helper.assertTrue(water != null && water.verder(p, 0),
                    "chapter 2 steps on (test set-up)");

            // The queue keeps insertion order: lucht/4 was queued before water/1.
            helper.assertTrue(StapHint.wachtAlle(p.getUUID()).equals(List.of(scooter, pakguh)),
                    "two lines wait side by side: " + StapHint.wachtAlle(p.getUUID()));
            // de scooter-hint wordt vervangen door haar opvolger:
            // nooit allebei, en de nieuwste stap van een regel wint
            E2H1Lucht.LIJN.verder(p, 4);
            // lucht/5 drops lucht/4 and goes to the end, behind water/1.
            helper.assertTrue(StapHint.wachtAlle(p.getUUID()).equals(List.of(pakguh, zweven)),
                    "the newest step of a line replaces its own: "
                            + StapHint.wachtAlle(p.getUUID()));
            // een getoonde hint verdwijnt uit de rij
            StapHint.toon(p, "guhvatar_water");
            helper.assertTrue(StapHint.wachtAlle(p.getUUID()).equals(List.of(zweven)),
                    "shown now: no second time later: "
                            + StapHint.wachtAlle(p.getUUID()));
            helper.succeed();
        } finally {
            weg(p);
        }
    }

    private static void check(GameTestHelper helper, List<String> echt, List<String> moet) {
        helper.assertTrue(echt.equals(moet), "direction " + moet + " (got " + echt + ")");
    }
}
