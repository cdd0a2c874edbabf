package nl.qualero.guhs.feature.einde2;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.world.GegarandeerdPlacement;

/**
 * De keten van het eindverhaal: elke schakel ligt in een ring om de vorige,
 * tussen MIN en MAX blokken van de vorige.
 */
public class E2KetenGameTests {

    private static final String EMPTY = "empty";
    private static final String BATCH = "einde2_keten";
    private static final List<String> KETEN = Einde2Ids.VERHAAL_STRUCTUREN;
    /** Afstand tussen twee schakels, in blokken. */
    private static final int MIN = 1500;
    private static final int MAX = 5000;
    /** Diagonaal van 136 bij 136. */
    private static final double SPEL = Math.hypot(136, 136);

    /**
     * Per schakel: de ring om de vorige, en per seed de echte afstand tussen
     * de aankomsten van twee schakels.
     */
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 2400)
    public static void einde2KetenAfstanden(GameTestHelper helper) {
        Registry<StructureSet> sets = helper.getLevel().registryAccess()
                .lookupOrThrow(Registries.STRUCTURE_SET);

        // The loop starts at 1 because the first link has no previous one to ring around.
        for (int i = 1; i < KETEN.size(); i++) {
            String vorige = KETEN.get(i - 1);
            String naam = KETEN.get(i);
            StructureSet set = sets.getValue(Guhs.id(naam + "_gegarandeerd"));
            helper.assertTrue(set != null && set.placement() instanceof GegarandeerdPlacement,
                    naam + ": a guaranteed set");
            GegarandeerdPlacement g = (GegarandeerdPlacement) set.placement();

            // Elke schakel legt een ring om de vorige heen.
            helper.assertTrue(g.rond().isPresent()
                            && g.rond().get().equals(Guhs.id(vorige + "_gegarandeerd")),
                    naam + ": its ring lies around " + vorige);
            // alleen_nieuw is allowed only when maxVer sets a positive ceiling.
            helper.assertTrue(!g.alleenNieuw() || g.maxVer() > 0,
                    naam + ": alleen_nieuw with a ceiling");

            // Ook met twee keer de speling blijven de ringen binnen MIN en MAX.
            for (int[] ring : g.ringenOoit()) {
                // Each ring must stay 2 × SPEL ≈ 384.7 blocks inside MIN..MAX. The inner radius is
                // then at least about 1885 and the outer at most about 4615.
                helper.assertTrue(ring[0] - 2 * SPEL >= MIN
                                        && ring[1] + 2 * SPEL <= MAX,
                        vorige + " -> " + naam + ": a ring of " + ring[0] + ".." + ring[1]);
            }
        }

        // For each seed, the actual arrival points of consecutive links must lie MIN..MAX apart.
        for (long seed : Einde2Test.SEEDS) {
            Einde2Test.Wereld w = Einde2Test.wereld(helper, seed);
            Vec3 vorig = null;
            for (String naam : KETEN) {
                ChunkPos chunk = Einde2Test.gegarandeerd(w, naam);
                helper.assertTrue(chunk != null, naam + " (seed " + seed + "): a spot");
                LeegteBouwStructure bouw = Plekken.leegteBouw(helper.getLevel().registryAccess(), naam);
                Plekken.Plek a = Plekken.plek(naam, "aankomst");
                helper.assertTrue(bouw != null && a != null, naam + ": a build with an aankomst");
                BlockPos o = bouw.oorsprong(chunk);
                // The arrival is one spot or an area; with no tot the area is just pos.
                BlockPos tot = a.tot() == null ? a.pos() : a.tot();
                // This is the midpoint of pos and tot, offset by the build's origin. y is 0, so
                // only horizontal distance counts. Origin x 1000, pos x 10 and tot x 20 give x
                // 1015.
                Vec3 hier = new Vec3(o.getX() + (a.pos().getX() + tot.getX()) / 2.0, 0,
                        o.getZ() + (a.pos().getZ() + tot.getZ()) / 2.0);
                if (vorig != null) {
                    double d = hier.distanceTo(vorig);
                    helper.assertTrue(d >= MIN && d <= MAX, naam + " (seed " + seed + "): "
                            + (int) d + " blocks from the stop before");
                }
                // The first link only sets vorig; it is never checked against anything.
                vorig = hier;
            }
        }
        helper.succeed();
    }
}
