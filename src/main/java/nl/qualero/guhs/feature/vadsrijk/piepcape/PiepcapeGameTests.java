/*
 * Game tests for the Piepcape reward and for PiepBoos. The first test drives the Piepvel moment,
 * geefItem, the stats of maakItem and the catch-up through the fallback flag. The second spawns a
 * wild and a tame guh, puts the look on, runs PiepBoos.scan and checks anger, click blocking and
 * the running goals after 30 ticks. It then takes the look off and scans again. Both tests start
 * from speler, which clears the wardrobe data and the GEKREGEN flag so each check begins with no
 * look and no item given.
 */
package nl.qualero.guhs.feature.vadsrijk.piepcape;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kleding.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.kleding.KledingData;
import nl.qualero.guhs.feature.vadsrijk.kleding.Kledingkast;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenApi;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModEntities;

/** Gametests voor de Piepcape en de boze piepdieren. */
public class PiepcapeGameTests {
    /**
     * Both tests share this batch.
     */
    private static final String BATCH = "vr_piepcape";

    /** Een speler met schone lei: geen kleding en geen gekregen-vlag. */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        KledingData.wis(p);
        // Only the GEKREGEN key is removed; other entries in the DATA compound stay.
        Spelers.data(p).extra(Piepcape.DATA).remove(Piepcape.GEKREGEN);
        return p;
    }

    /**
     * Sums stack counts over every inventory slot holding a Piepcape, so two slots of one each
     * give 2.
     */
    private static int stukken(ServerPlayer p) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            var s = p.getInventory().getItem(i);
            if (Piepcape.isPiepcape(s)) n += s.getCount();
        }
        return n;
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void piepvelGeeftDeCapeEenmaal(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // The mock player is expected to be outside the Vadsrijk here: the moment unlocks the look
        // but hands out no item.
        Z3BazenApi.moment(p, "baas:piepvel");
        helper.assertTrue(Kledingkast.heeft(p, Piepcape.KAAP.id()), "beating Piepvel unlocks the Piepcape look");
        helper.assertTrue(stukken(p) == 0, "no Vadsrijk piece handed out at home");
        // binnen: precies één, ook bij twee keer
        helper.assertTrue(Piepcape.geefItem(p, true), "the first time in the Vadsrijk: the piece");
        helper.assertTrue(!Piepcape.geefItem(p, true), "never a second one");
        // A repeated boss moment goes through beloon again, but it gives nothing more, so the
        // count stays at exactly 1.
        Z3BazenApi.moment(p, "baas:piepvel");
        helper.assertTrue(stukken(p) == 1, "exactly one Piepcape, got " + stukken(p));
        // geen stats, ook niet met sterren
        var s = Piepcape.maakItem();
        helper.assertTrue(Rollen.stats(Rollen.van(s)).alles().values().stream().allMatch(v -> v.doubleValue() == 0),
                "the Piepcape gives no stats");
        // metSterren(5) is checked separately, because stars must not add stats either.
        helper.assertTrue(Rollen.stats(Rollen.van(s).metSterren(5)).alles().values().stream().allMatch(v -> v.doubleValue() == 0),
                "not even with stars");

        // catch-up voor wie Piepvel al eerder versloeg
        ServerPlayer oud = speler(helper);
        // Sets only the fallback flag that piepvelVerslagen reads, and removes it at the end so
        // the same key does not carry over.
        Spelers.data(oud).extra("z3bazen").putBoolean("eerste_piepvel", true);
        Piepcape.inhalen(oud);
        helper.assertTrue(Kledingkast.heeft(oud, Piepcape.KAAP.id()), "catch-up: the look for an old Piepvel winner");
        Spelers.data(oud).extra("z3bazen").remove("eerste_piepvel");
        helper.succeed();
    }

    /** Piepdieren worden boos op wie de cape draagt en kalmeren weer als hij af is. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void boosMetCapeKalmZonder(GameTestHelper helper) {
        PiepBoos.kalmeerAlles(); // geen boosheid uit een vorige test over
        ServerPlayer p = speler(helper);
        // draagt is false in spectator mode, so the game mode is set explicitly.
        p.setGameMode(GameType.SURVIVAL);
        BlockPos op = helper.absolutePos(new BlockPos(0, 1, 0));
        // The player stands at relative (0, 1, 0): the wild guh at (4, 1, 4) is about 5.66 blocks
        // away horizontally, and the tame one at (0, 1, 4) is 4 blocks away.
        p.snapTo(op.getX() + 0.5, op.getY(), op.getZ() + 0.5);

        GuhEntity wild = helper.spawn(ModEntities.GUH.get(), new BlockPos(4, 1, 4));
        GuhEntity tam = helper.spawn(ModEntities.GUH.get(), new BlockPos(0, 1, 4));
        tam.tame(p);
        var s = helper.getLevel().getServer();
        // This first scan runs before the look is chosen, so neither animal may turn angry.
        PiepBoos.scan(s, s.getTickCount());
        helper.assertTrue(!PiepBoos.boosOp(wild, p) && !PiepBoos.blokkeer(tam, p), "no cape: no anger");

        // de cape aan als look
        Kledingkast.ontgrendel(p, Piepcape.KAAP.id(), false);
        helper.assertTrue(Kledingkast.kies(p, Cosmetica.Soort.KAAP, Piepcape.KAAP.id()), "the Piepcape look goes on");
        helper.assertTrue(Piepcape.draagt(p), "worn");
        PiepBoos.scan(s, s.getTickCount());
        helper.assertTrue(PiepBoos.boosOp(wild, p), "the wild guh is angry at the wearer (sees him: "
                + wild.hasLineOfSight(p) + ", piepdier: " + PiepBoos.isPiepdier(wild) + ", " + wild.distanceTo(p) + " blocks)");
        helper.assertTrue(PiepBoos.boosOp(tam, p), "the tame guh too");
        helper.assertTrue(PiepBoos.blokkeer(tam, p) && PiepBoos.zegBoos(tam, p), "a click on the tame guh only gets the BOOS line");
        // The 30-tick delay gives the goal selectors time to start the Kopstoot and Kijk goals
        // before they are inspected.
        helper.runAfterDelay(30L, () -> {
            // de wilde guh jaagt met een Kopstoot op de drager
            boolean jaagt = false;
            for (var w : wild.goalSelector.getAvailableGoals())
                jaagt |= w.isRunning() && w.getGoal() instanceof PiepBoos.Kopstoot ks && ks.doel() == p;
            helper.assertTrue(jaagt, "the wild guh goes after the wearer");
            // de tamme guh kijkt alleen boos
            boolean kijkt = false;
            for (var w : tam.goalSelector.getAvailableGoals())
                kijkt |= w.isRunning() && w.getGoal() instanceof PiepBoos.Kijk;
            helper.assertTrue(kijkt, "the tame guh glares (and does not chase)");
            // cape af en later opnieuw scannen: weer kalm
            Kledingkast.kies(p, Cosmetica.Soort.KAAP, "");
            helper.assertTrue(!Piepcape.draagt(p), "taken off");
            // The scan is given a tick 61 past the current count instead of waiting that long in
            // real ticks.
            PiepBoos.scan(s, s.getTickCount() + 60 + 1);
            helper.assertTrue(!PiepBoos.boosOp(wild, p) && !PiepBoos.boosOp(tam, p), "calm again without the cape");
            helper.assertTrue(!PiepBoos.blokkeer(tam, p), "the tame guh can be clicked normally again");
            helper.succeed();
        });
    }
}
