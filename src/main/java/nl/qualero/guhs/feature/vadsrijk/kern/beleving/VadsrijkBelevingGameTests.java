/*
 * Game tests that check the Beleving layer in two parts: the cheer-up streak in Reeks (counting,
 * breaking, milestones, expiry and pitch), and the damage feedback (Getalstijl number styles,
 * Beleving hit-stop, Kistceremonie tones, and live TextDisplay numbers spawned by Schade.doe). The
 * streak test shares one random player UUID across all its steps, so each assertion depends on the
 * time values of the calls before it.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.beleving;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.ProefKlodder;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Logica-tests voor de Beleving-laag (De Vrolijke Reeks, de schade-feedback).
 */
public class VadsrijkBelevingGameTests {
    /**
     * Both tests use this batch name, so they are grouped together.
     */
    private static final String BATCH = "vadsrijk_beleving";

    /**
     * Time values here are in ticks: a gap of 100 is the 5-second limit. A gap of exactly 100
     * keeps the streak, and a gap of 101 breaks it.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void vrolijkeReeks(GameTestHelper helper) {
        var speler = UUID.randomUUID();
        long t = 1_000;
        // De reeks: op tijd bijtellen (exact 5 s telt nog), en na een breuk begint hij weer op 1
        helper.assertTrue(Reeks.tel(speler, t) == 1
                        && Reeks.tel(speler, t + 40) == 2
                        && Reeks.tel(speler, t + 40 + 100) == 3,
                "cheer-ups within 5 s count up (also exactly at 5 s)");
        // The last count was at 1140, so a read at 1241 is 101 ticks later, just past the limit,
        // and gives 0.
        helper.assertTrue(Reeks.stand(speler, t + 40 + 100) == 3
                        && Reeks.stand(speler, t + 41 + 200) == 0,
                "the count, then broken");
        // The tel at 1241 starts a new streak at 1; it does not continue from 3.
        helper.assertTrue(Reeks.tel(speler, t + 41 + 200) == 1,
                "after a break it starts at 1");

        // De mijlpalen: x10 geeft +10%, lager nul, de hogere mijlpalen
        for (int i = 0; i < 10; i++) Reeks.tel(speler, t + 500);
        // The previous count was at 1241 and these ten calls come at 1500, 259 ticks later. So the
        // first call restarts at 1, and the ten calls together reach exactly 10.
        helper.assertTrue(Reeks.stand(speler, t + 500) == 10
                        && Reeks.xpFactor(10) == 1.10 && Reeks.xpFactor(9) == 1.0,
                "x10 gives +10 % xp, x9 nothing");
        helper.assertTrue(Reeks.xpFactor(25) == 1.15 && Reeks.xpFactor(50) == 1.20,
                "the higher milestones");
        helper.assertTrue(Reeks.mijlpaal(10) && Reeks.mijlpaal(25) && Reeks.mijlpaal(50)
                        && Reeks.mijlpaal(75) && !Reeks.mijlpaal(11) && !Reeks.mijlpaal(60),
                "milestones 10/25/50/75");

        // De verloop-taak rapporteert de bereikte stand, en wist die
        helper.assertTrue(!Reeks.verlopen(t + 500 + 100).containsKey(speler),
                "not broken at exactly 5 s");
        // Checked at 1600, 100 ticks after 1500, verlopen does not report the player. At 1601 it
        // reports the streak of 10 and resets it to 0.
        var verloren = Reeks.verlopen(t + 501 + 100);
        helper.assertTrue(verloren.get(speler) == 10 && Reeks.stand(speler, t + 501 + 100) == 0,
                "the break reports the count it reached");

        // De plof-toon: klimt, binnen 0.5-2.0
        float vorige = 0;
        // The first note is compared with 0, so for n=1 only the 0.5 to 2.0 range is really
        // checked. The loop allows equal notes, and the check below then demands a strict rise at
        // two sample steps.
        for (int n = 1; n <= 30; n++) {
            float toon = Reeks.toon(n);
            helper.assertTrue(toon >= vorige && toon <= 2.0F && toon >= 0.5F,
                    "the plof note climbs (n=" + n + ": " + toon + ")");
            vorige = toon;
        }
        helper.assertTrue(Reeks.toon(2) > Reeks.toon(1) && Reeks.toon(8) > Reeks.toon(7),
                "every step is a higher note (scale)");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void schadegetallen(GameTestHelper helper) {
        // De stijl: groter met de zwaarte, crits krijgen ★ en goud, de element-kleur, Zwak!/Taai
        Getalstijl.Stijl klein = Getalstijl.van(3, false, Element.GEEN, 1.0, false, false);
        // The arguments are damage, crit, element, multiplier, DoT and on-a-player. A hit of 3 and
        // a hit of 300 must land within the 0.75 to 2.4 scale limits.
        Getalstijl.Stijl groot = Getalstijl.van(300, false, Element.GEEN, 1.0, false, false);
        helper.assertTrue(groot.schaal() > klein.schaal()
                        && klein.schaal() >= 0.75F && groot.schaal() <= 2.4F,
                "the size grows with the damage");
        Getalstijl.Stijl krit = Getalstijl.van(50, true, Element.VUUR, 1.0, false, false);
        helper.assertTrue(krit.kleur() == 0xFFC93C && krit.getal().startsWith("★")
                        && krit.getal().endsWith("50") && krit.vet()
                        && krit.schaal() > Getalstijl.van(50, false, Element.VUUR, 1.0, false, false).schaal(),
                "crit = gold, a star, bigger");
        // A plain hit takes the colour of its element, and a hit with no element is white.
        helper.assertTrue(Getalstijl.van(10, false, Element.WATER, 1.0, false, false).kleur() == Element.WATER.rgb
                        && Getalstijl.van(10, false, Element.GEEN, 1.0, false, false).kleur() == 0xFFFFFF,
                "the element colour (white without one)");
        // The label depends only on the multiplier: 1.5 gives zwak, 0.7 gives taai, and 1.0 gives
        // no label.
        helper.assertTrue("zwak".equals(Getalstijl.van(10, false, Element.VUUR, 1.5, false, false).label())
                        && "taai".equals(Getalstijl.van(10, false, Element.VUUR, 0.7, false, false).label())
                        && "".equals(Getalstijl.van(10, false, Element.VUUR, 1.0, false, false).label()),
                "Zwak! at x1.5, Taai at x0.7");
        // The language entry is looked up with the same fallback, so the comparison holds whether
        // or not a translation is loaded.
        String tekst = Getalstijl.tekst(Getalstijl.van(10, false, Element.VUUR, 1.5, false, false)).getString();
        helper.assertTrue(tekst.equals("10 " + Language.getInstance()
                        .getOrDefault("vadsrijk.kern.beleving.zwak", "Zwak!")),
                "the text: " + tekst);

        // De DoT-stijl blijft klein en woordloos
        Getalstijl.Stijl dot = Getalstijl.van(400, false, Element.VUUR, 1.5, true, false);
        // With the DoT flag set, even 400 damage at x1.5 stays at scale 1.0 or below and gets no
        // label.
        helper.assertTrue("".equals(dot.label()) && dot.schaal() <= 1.0F,
                "DoT ticks stay small and never say Zwak!");

        // Schade aan de speler is rood
        helper.assertTrue(Getalstijl.van(10, false, Element.VUUR, 1.0, false, true).kleur() == 0xFF5555,
                "damage on a player is red");

        // De hit-pauze: alleen op de zware hits en de krits, 2-4 ticks
        helper.assertTrue(Beleving.hitStop(true, true) == 4 && Beleving.hitStop(true, false) == 3
                        && Beleving.hitStop(false, true) == 2 && Beleving.hitStop(false, false) == 0,
                "hit-stop 2-4 ticks on heavy hits and crits only");

        // De kist-ceremonie: de toon klimt per zeldzaamheid
        helper.assertTrue(Kistceremonie.noten(Zeldzaamheid.GEWOON) < Kistceremonie.noten(Zeldzaamheid.EPISCH)
                        && Kistceremonie.noten(Zeldzaamheid.EPISCH) < Kistceremonie.noten(Zeldzaamheid.GUHDDELIJK),
                "the chest tone climbs further per rarity");
        // With no items at all, the best rarity falls back to GEWOON.
        helper.assertTrue(Kistceremonie.beste(List.of()) == Zeldzaamheid.GEWOON,
                "an empty chest counts as Gewoon");

        // Een klap toont de schade als getal; DoT-ticks worden samengevoegd
        ServerPlayer p = GuhMockPlayer.of(helper);
        // create may return null, so the assertion stops the test before k is used.
        ProefKlodder k = KernRegistry.PROEFKLODDER.get().create(helper.getLevel(), EntitySpawnReason.EVENT);
        helper.assertTrue(k != null, "a test klodder");
        var bp = helper.absolutePos(new BlockPos(2, 1, 2));
        // The klodder is placed in the middle of block (2,1,2) of the test structure, converted to
        // a world position.
        k.snapTo(bp.getX() + 0.5, bp.getY(), bp.getZ() + 0.5, 0, 0);
        helper.getLevel().addFreshEntity(k);
        // Vier DoT-ticks kort na elkaar = één getal
        for (int i = 0; i < 4; i++) {
            // These four hits use the source "status". The test expects them to merge into a
            // single number, while the hit below with source "test" gets its own.
            Schade.doe(new Schade.Klap(p, k, 0.2, Element.VUUR, Schade.Soort.WAAR, false, "status"));
        }
        // Daarna één normale klap: die krijgt zijn eigen getal
        Schade.doe(new Schade.Klap(p, k, 0.2, Element.VUUR, Schade.Soort.WAAR, false, "test"));
        // Only displays tagged guhs_vr_getal within 4 blocks of the klodder are counted, so other
        // text displays are not included.
        var getallen = helper.getLevel().getEntitiesOfClass(Display.TextDisplay.class,
                new AABB(k.blockPosition()).inflate(4.0),
                d -> d.entityTags().contains("guhs_vr_getal"));
        helper.assertTrue(getallen.size() == 2,
                "4 DoT ticks = 1 number, plus 1 normal hit (got " + getallen.size() + ")");
        // The numbers and the klodder are removed so that no entities are left in the level after
        // the test.
        getallen.forEach(Entity::discard);
        k.discard();
        helper.succeed();
    }
}
