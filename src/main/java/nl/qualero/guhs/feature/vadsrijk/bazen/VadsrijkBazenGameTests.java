/*
 * Game tests that drive the boss rules directly instead of waiting for real play. SplitRegel is
 * checked on bare tick numbers, while a spawned KoningKlodder and Opperzwam are hit with direct
 * krijgSchade calls and given explicit ticks through splitControle. The Opperzwam test uses
 * scheduled callbacks, so the boss exists before it is hit and fase 3 has ticks to break the
 * ceiling. The last test checks the chest-per-contribution rule and rolls chest loot with seeded
 * randomness. Changing a threshold, window or percentage in the boss code shows up here as a
 * failed assert.
 */
package nl.qualero.guhs.feature.vadsrijk.bazen;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import nl.qualero.guhs.feature.vadsrijk.bazen.koning.ElementKlodder;
import nl.qualero.guhs.feature.vadsrijk.bazen.koning.KoningKlodder;
import nl.qualero.guhs.feature.vadsrijk.bazen.koning.SplitRegel;
import nl.qualero.guhs.feature.vadsrijk.bazen.opperzwam.LichtzwamBlok;
import nl.qualero.guhs.feature.vadsrijk.bazen.opperzwam.Opperzwam;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * De afgedwongen spelregels van de bazen: de splits-regel, de duisternis,
 * en de loot die een kist bij de baas echt brengt.
 */
public class VadsrijkBazenGameTests {

    private static final String BATCH = "vadsrijk_bazen";

    @GuhTest(template = "empty", batch = BATCH)
    public static void splitRegel(GameTestHelper helper) {
        // Niemand op tijd verslagen → allemaal terug.
        SplitRegel r = new SplitRegel(100);
        // With the rule started at tick 100 and nobody beaten, 1299 is still running and 1301 has
        // failed, so the no-kill deadline lies between them; on that failure all three count as
        // survivors.
        helper.assertTrue(r.uitslag(1299) == SplitRegel.Uitslag.BEZIG, "nothing beaten yet: still going");
        helper.assertTrue(r.uitslag(1301) == SplitRegel.Uitslag.MISLUKT && r.overlevers() == 3,
                "nobody beaten in time: all 3 melt back");
        // Twee op tijd, een te laat → mislukt.
        r = new SplitRegel(0);
        // From here the asserts imply a window of 240 ticks from the first defeat: the first kill
        // at 50 closes it at 290, so a kill at 290 is inside and one at 295 is too late.
        r.verslagen(0, 50);
        r.verslagen(1, 280);
        helper.assertTrue(r.uitslag(290) == SplitRegel.Uitslag.BEZIG, "inside the window");
        // The late kill is not marked as gone (weg(2) stays false), which leaves exactly one
        // survivor and a failed split.
        r.verslagen(2, 295);
        helper.assertTrue(!r.weg(2) && r.uitslag(295) == SplitRegel.Uitslag.MISLUKT
                && r.overlevers() == 1, "too late for the third: it survives, the split failed");
        // Alle drie op tijd (één ervan dubbel verslagen) → gelukt.
        r = new SplitRegel(0);
        // The window opens at 10, and 10 + 240 = 250 still counts as inside, so the end is
        // inclusive; the repeated defeat of index 2 at 11 must not count as a second kill.
        r.verslagen(2, 10);
        r.verslagen(2, 11); // telt niet dubbel
        r.verslagen(0, 100);
        r.verslagen(1, 250);
        helper.assertTrue(r.uitslag(250) == SplitRegel.Uitslag.GELUKT,
                "all three inside the window (exactly at its end)");
        helper.succeed();
    }

    /**
     * Spawns a king centred on relative block (1,1,1), configured through stelIn with water as
     * element and an empty set, and adds it to the level.
     */
    private static KoningKlodder koning(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        KoningKlodder k = BazenRegistry.KONING_KLODDER.get()
                .create(sl, EntitySpawnReason.COMMAND);
        BlockPos p = helper.absolutePos(new BlockPos(1, 1, 1));
        k.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 0, 0);
        k.stelIn(8, Element.WATER, false, Set.of());
        sl.addFreshEntity(k);
        return k;
    }

    /**
     * Collects the split children within 16 blocks of the king; removed or geplofd ones are
     * filtered out, so killed children no longer count.
     */
    private static List<ElementKlodder> klodders(GameTestHelper helper, KoningKlodder k) {
        return helper.getLevel().getEntitiesOfClass(ElementKlodder.class,
                k.getBoundingBox().inflate(16), x -> !x.isRemoved() && !x.geplofd());
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void koningSplitstEnHeelt(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        ServerPlayer p = GuhMockPlayer.of(helper);
        KoningKlodder k = koning(helper);
        double max = k.maxVads();

        // Onder de 60 % splitst hij in drie Kroonklodders.
        k.krijgSchade(max * 0.41, p);
        // Taking 41 % of max leaves 59 %, just under the 60 % threshold, which must both raise
        // fase to 2 and start the split.
        helper.assertTrue(k.fase() == 2 && k.gesplitst(), "at 59 % he splits (fase 2)");
        List<ElementKlodder> l = klodders(helper, k);
        helper.assertTrue(l.size() == 3, "three Kroonklodders, got " + l.size());
        // In de splitsing is hij onkwetsbaar.
        double voor = k.vads();
        // 1000 is far more than he has left, so any hit that landed would show; vads must stay
        // exactly equal.
        k.krijgSchade(1000, p);
        helper.assertTrue(k.vads() == voor, "while split the king can't be hurt");
        // Eén van de drie verslagen, de andere twee blijven in leven.
        ElementKlodder eerste = l.get(0);
        // One more than the child's own vads makes it die in a single hit.
        eerste.krijgSchade(eerste.vads() + 1, p);
        long nu = sl.getGameTime();
        // Het venster is voorbij: hij neemt z'n twee overlevers weer op en heelt ervan.
        k.splitControle(nu + 240 + 2);
        // splitControle gets the tick directly: game time plus 242 lies past the 240-tick window
        // opened by the kill, so the split must close without waiting real ticks.
        helper.assertTrue(!k.gesplitst(), "the window closed: he re-forms");
        // Two survivors melting back must heal him by more than 15 % of max, measured from his
        // value during the split.
        helper.assertTrue(k.vads() > voor + max * 0.15,
                "2 survivors melt back: he healed 16 % (" + voor + " -> " + k.vads() + ")");
        helper.assertTrue(klodders(helper, k).isEmpty(), "the survivors are gone (melted back)");
        helper.assertTrue(k.fase() == 2, "still fase 2");

        // Opnieuw splitten, nu alle drie op tijd verslaan.
        k.splits(sl);
        // Calling splits directly starts a second attempt without further damage.
        l = klodders(helper, k);
        helper.assertTrue(l.size() == 3, "split again");
        for (ElementKlodder e : l) e.krijgSchade(e.vads() + 1, p); // alle drie
        // Checking at the current game time, right after all three died, must already give
        // success: fase 3, about 35 % of max within a 1 % margin, and VERDOOFD.
        k.splitControle(sl.getGameTime());
        helper.assertTrue(!k.gesplitst() && k.fase() == 3,
                "all three in time: whole again, fase 3");
        helper.assertTrue(Math.abs(k.vads() - max * 0.35) < max * 0.01,
                "he's at 35 % (" + k.vads() / max + ")");
        helper.assertTrue(Statussen.heeft(k, Status.VERDOOFD), "and dizzy for a moment");
        k.discard();
        helper.succeed();
    }

    /**
     * The 200-tick timeout leaves room for the check scheduled at tick 100.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void opperzwamFasen(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        ServerPlayer p = GuhMockPlayer.of(helper);
        Opperzwam o = BazenRegistry.OPPERZWAM.get().create(sl, EntitySpawnReason.COMMAND);
        BlockPos at = helper.absolutePos(new BlockPos(1, 1, 1));
        o.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        o.stelIn(19, Element.NATUUR, false, Set.of());
        sl.addFreshEntity(o);
        BlockPos plafond = at.above(24);

        // The first check waits 2 ticks after the boss is added; the stone placed 24 blocks above
        // him is the ceiling that fase 3 must later break.
        helper.runAfterDelay(2, () -> {
            // Plafond neerzetten en 'm naar fase 2 slaan.
            sl.setBlock(plafond, Blocks.STONE.defaultBlockState(), 3);
            double max = o.maxVads();
            // 36 % damage leaves 64 %, which must switch him to fase 2 and darkness.
            o.krijgSchade(max * 0.36, p); // → fase 2
            helper.assertTrue(o.fase() == 2 && o.donker(), "fase 2: dark");
            List<BlockPos> licht = o.lichtPlekken();
            helper.assertTrue(licht.stream().allMatch(b -> sl.getBlockState(b)
                    .is(BazenRegistry.LICHTZWAM.get()) && !LichtzwamBlok.aan(sl, b)),
                    "4 unlit Lichtzwammen placed");

            // In het donker krijgt hij maar 25 % van de schade.
            double v = o.vads();
            // 400 damage in the dark must cost 100, within 1, which matches the 25 % rule.
            o.krijgSchade(400, p);
            helper.assertTrue(Math.abs((v - o.vads()) - 100) < 1,
                    "in the dark he takes 25 % damage");

            // Steek ze aan — na de vierde is het licht en is 'ie verblind.
            for (int i = 0; i < 4; i++) {
                // Each light is switched on at the block and then reported through aangestoken;
                // after lights 0 to 2 he stays dark, and only the fourth ends the darkness.
                LichtzwamBlok.zet(sl, licht.get(i), true);
                o.aangestoken(sl, licht.get(i));
                helper.assertTrue(o.donker() == (i < 3), "dark until the 4th light (" + i + ")");
            }
            helper.assertTrue(Statussen.heeft(o, Status.VERDOOFD), "blinded by the light");
            Statussen.wis(o, Status.VERDOOFD);

            // Breng 'm terug naar 30 % → fase 3.
            o.krijgSchade(o.vads() - max * 0.3, p);
            // Damage of vads minus 30 % of max lands exactly on 30 %, which must reach fase 3.
            helper.assertTrue(o.fase() == 3, "fase 3");
        });

        // By tick 100 the ceiling block must be air and recorded in Herstel under oz_plafond, and
        // his scale must exceed 1.9.
        helper.runAfterDelay(100, () -> {
            // Het plafond breekt open en 'ie wordt reusachtig.
            helper.assertTrue(sl.getBlockState(plafond).isAir()
                    && Herstel.heeft(sl, "oz_plafond"), "the ceiling broke open (remembered)");
            helper.assertTrue(o.getScale() > 1.9, "he became gigantic (" + o.getScale() + ")");
            // En het herstel zet het plafond terug op z'n plaats.
            Opperzwam.herstel(sl);
            // After Opperzwam.herstel the remembered blocks must be back: stone at the ceiling,
            // and air at the Lichtzwam spots, since that is what stood there before.
            helper.assertTrue(sl.getBlockState(plafond).is(Blocks.STONE),
                    "the ceiling is back");
            helper.assertTrue(o.lichtPlekken().stream().allMatch(b -> sl.getBlockState(b).isAir()),
                    "the Lichtzwammen are gone again (it was air)");
            o.discard();
            helper.succeed();
        });
    }

    /** Alleen wie boven de 5 % bijdroeg krijgt een eigen bazenkist. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void bijdrageGeeftKist(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        ServerPlayer veel = GuhMockPlayer.of(helper);
        ServerPlayer weinig = GuhMockPlayer.of(helper);
        KoningKlodder k = koning(helper);
        // 970 and 30 add up to 1000, so the second player has 3 %, under the 5 % limit, and the
        // first has 97 %.
        k.bijdragen().schade(veel.getUUID(), 970);
        k.bijdragen().schade(weinig.getUUID(), 30);
        k.verslagen(veel);
        // kisten holds chest positions; the single entry must hold a BAASKIST block.
        helper.assertTrue(k.kisten.size() == 1, "one chest (only the player above 5 %), got " + k.kisten.size());
        helper.assertTrue(sl.getBlockState(k.kisten.get(0)).is(KernRegistry.BAASKIST.get()),
                "a boss chest stands there");
        // De kist-loot rolt: echt een baas-item, gebonden.
        LootTabel.Resultaat r = BazenLoot.kist("opperzwam", weinig, 19,
                RandomSource.create(7));
        // Seeds 7 and 8 make the rolls repeatable, so these asserts give the same result every
        // run; kist is called directly, so weinig gets loot here even without a chest.
        boolean legendarisch = false, trofee = false;
        for (ItemStack s : r.items()) {
            // Items that Rollen.van reads as Uitrusting must be gebonden, and one must be
            // LEGENDARISCH with a type starting with baas_; other items are checked for the
            // Opperzwam trophy.
            Uitrusting u = Rollen.van(s);
            if (u != null) {
                helper.assertTrue(u.gebonden(), "boss loot is gebonden: " + s);
                legendarisch |= u.type().startsWith("baas_") && u.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH;
            } else trofee |= s.is(BazenLoot.TROFEE_OPPERZWAM.get());
        }
        helper.assertTrue(legendarisch && trofee, "first kill: a named Legendary and the trophy");

        // The same call for mika_spion, with 15 and seed 8, must include NEPPE_SNOR.
        LootTabel.Resultaat r2 = BazenLoot.kist("mika_spion", weinig, 15,
                RandomSource.create(8));
        helper.assertTrue(r2.items().stream().anyMatch(s -> s.is(BazenLoot.NEPPE_SNOR.get())),
                "the Mika-spion's first kill gives his Guhddelijk snor");
        helper.succeed();
    }
}
