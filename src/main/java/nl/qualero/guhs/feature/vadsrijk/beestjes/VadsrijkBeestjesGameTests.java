package nl.qualero.guhs.feature.vadsrijk.beestjes;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.huisdieren.AltijdBonus;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Beestjes-tests. WAAR we mogen spawnen, de VIJVER (water-soorten in het water, kikkers aan de oever,
 * de rest op de wei; ze blijven in de buurt van hun thuis), de DESPAWN, en de altijd-bonussen van de huisdieren.
 */
public class VadsrijkBeestjesGameTests {

    private static final String BATCH = "vadsrijk_beestjes";

    /**
     * All checks run at once and succeed on the same tick, so the short 20-tick timeout is enough.
     */
    @GuhTest(template = "empty", batch = BATCH + "_waar", timeoutTicks = 20)
    public static void waarNiemandsland(GameTestHelper helper) {
        // De bloemen-weide = mag.
        helper.assertTrue(NlBeestjes.niemandsland(3760.0, 66.0, -1505.0),
                "the flower meadow between zone 6 and 7");
        // De steiger aan de Vadsstroom = mag.
        helper.assertTrue(NlBeestjes.niemandsland(4000.0, 64.0, -1428.0),
                "the fishing jetty at De Vadsstroom");
        // In Vadswatt = niet.
        helper.assertFalse(NlBeestjes.niemandsland(3840.0, 64.0, -1920.0),
                "not in Vadswatt (zone 7)");
        // In HET ZIJDELAND = niet.
        helper.assertFalse(NlBeestjes.niemandsland(3800.0, 64.0, -800.0),
                "not in Het Zijdeland (zone 6)");
        // In zone 1 = niet.
        helper.assertFalse(NlBeestjes.niemandsland(0.0, 64.0, 0.0), "not in zone 1");
        // Het Keizerrijk = niet.
        helper.assertFalse(NlBeestjes.niemandsland(6250.0, 64.0, -3150.0),
                "not in the Keizerrijk");
        // At least 8 fixed spots must be defined.
        helper.assertTrue(NlPlekken.ALLE.size() >= 8, "the fixed spots");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH + "_vijver", timeoutTicks = 120)
    public static void vijver(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        // groepen() is shared by the whole world, so groups left over from earlier runs are
        // cleared here; the count check below only holds for groups made in this test.
        NlBeestjes.alleWeg();

        // The field is built around c. Dirt at y-2, then two layers of water or dirt and grass,
        // with the water surface level with c and air up to y+6.
        BlockPos c = helper.absolutePos(new BlockPos(1, 1, 1));
        // Plat veld met een kleine vijver in het midden (-2..2).
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                // This makes a 5x5 pond in the middle of a 13x13 field.
                boolean vijver = Math.abs(x) <= 2 && Math.abs(z) <= 2;
                // Flag 2 sends the change to clients but triggers no neighbour updates.
                sl.setBlock(c.offset(x, -2, z), Blocks.DIRT.defaultBlockState(), 2);
                sl.setBlock(c.offset(x, -1, z), vijver ? Blocks.WATER.defaultBlockState() : Blocks.DIRT.defaultBlockState(), 2);
                sl.setBlock(c.offset(x, 0, z), vijver ? Blocks.WATER.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState(), 2);
                for (int y = 1; y <= 6; y++) sl.setBlock(c.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
            }
        }

        Vec3 water = Vec3.atBottomCenterOf(c);                  // midden in de vijver
        Vec3 wei = Vec3.atBottomCenterOf(c.offset(4, 0, 4));    // vaste grond naast de vijver
        // x=3 is the first grass column beside the water edge at x=2, so it is a direct
        // land-to-water transition.
        Vec3 oever = Vec3.atBottomCenterOf(c.offset(3, 0, 0));  // directe grond-naar-water overgang
        helper.assertTrue(NlBeestjes.oever(sl, c.getX() + 3, c.getZ()) && !Double.isNaN(NlBeestjes.land(sl, c.getX() + 3, c.getZ())),
                "the bank is land next to water");

        int n = 0;
        for (NlBeestjes.Soort s : NlBeestjes.Soort.values()) {
            // Water kinds start in the pond and KIKKERS on the bank. Every other kind starts at
            // (4,4), two blocks clear of the water.
            Vec3 bij = s.water ? water : (s == NlBeestjes.Soort.KIKKERS ? oever : wei);
            NlBeestjes.Groep g = NlBeestjes.maak(sl, s, bij, null, sl.getRandom(), 2);
            helper.assertTrue(g != null && g.aantal() >= 1, s + ": a group with animals");
            // This is reached only when the assert above passed, because a failing assertTrue
            // throws, so g is non-null here.
            n += g.aantal();
        }
        // This is a final copy so the delayed lambda can capture it.
        final int totaal = n;

        // Na een stap: ze struinen rond, maar blijven in de BUURT van hun thuis.
        helper.runAfterDelay(20, () -> {
            for (NlBeestjes.Groep g : NlBeestjes.groepen()) {
                for (NlBeestjes.Lid l : g.leden) {
                    // Every member must still exist and stay within 24 blocks of its group's home
                    // after 20 ticks.
                    helper.assertTrue(!l.beest.isRemoved()
                                    && l.beest.position().distanceTo(g.thuis()) < 24.0,
                            g.soort + ": still near home");
                }
            }
            // There is exactly one group per kind, and at least 16 animals in total.
            helper.assertTrue(NlBeestjes.groepen().size() == NlBeestjes.Soort.values().length && totaal >= 16,
                    "every kind there (" + totaal + " animals)");
            // Clear everything again so later tests in the batch start with no groups.
            NlBeestjes.alleWeg();
            helper.assertTrue(NlBeestjes.groepen().isEmpty(), "all gone again");
            helper.succeed();
        });
    }

    @GuhTest(template = "empty", batch = BATCH + "_huisdieren", timeoutTicks = 20)
    public static void altijdBonus(GameTestHelper helper) {
        // Elk huisdier heeft een altijd-bonus.
        int n = 0;
        for (Huisdier h : Huisdieren.alle()) {
            helper.assertTrue(AltijdBonus.van(h.id()) != null, "pet " + h.id() + " has an always-on bonus");
            n++;
        }
        // At least 36 pets must be registered, and each needs a bonus.
        helper.assertTrue(n >= 36, "all pets of zones 1-7: " + n);

        // Een stat-huisdier (klodderreus +40 Vads) en een val-huisdier (dakduif).
        helper.assertTrue(AltijdBonus.stats(AltijdBonus.van("klodderreus")).get(Stat.VADS) == 40,
                "klodderreus: Vads +40");
        // 0.75 is exact in a double, so == is used. It means fall damage is multiplied by 0.75.
        helper.assertTrue(AltijdBonus.valFactor(AltijdBonus.van("dakduif")) == 0.75, "dakduif: 25 % less fall damage");
        helper.assertTrue(AltijdBonus.valFactor(AltijdBonus.van("klodderreus")) == 1.0, "a stat pet: no fall change");

        // Bijzondere bonussen: zwemmen, kans op drop, nachtzicht.
        helper.assertTrue(AltijdBonus.van("kanaaleend").soort() == AltijdBonus.Soort.ZWEM, "kanaaleend swims");
        helper.assertTrue(AltijdBonus.van("roetkatje").soort() == AltijdBonus.Soort.DROP
                && AltijdBonus.van("roetkatje").waarde() <= 0.03, "roetkatje: small drop chance");
        helper.assertTrue(AltijdBonus.van("koperen_uiltje").soort() == AltijdBonus.Soort.NACHT, "koperen uiltje: night vision underground");
        // Geen enkele bonus is te groot.
        for (AltijdBonus.Bonus b : AltijdBonus.TABEL.values()) {
            // STAT values are flat points, capped at 50.
            helper.assertTrue(b.soort() != AltijdBonus.Soort.STAT || b.waarde() <= 50, "small: " + b);
            // Other kinds except NACHT are fractions, capped at 0.25. NACHT values are not
            // limited.
            helper.assertTrue(b.soort() == AltijdBonus.Soort.STAT || b.soort() == AltijdBonus.Soort.NACHT
                    || b.waarde() <= 0.25, "small: " + b);
        }
        helper.succeed();
    }

}
