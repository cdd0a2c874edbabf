/*
 * Game tests that drive three zone-2 bosses, the mirror puzzles, the zone-2 boss loot and one
 * quest-gated door. Each of the three boss tests follows the same pattern. It lays a stone floor
 * with vloer, creates the boss from Z2BazenRegistry and configures it with stelIn. It places a
 * full-vads survival mock player from speler within range, then waits a number of ticks before the
 * first checks run. After that, the test calls the boss's methods directly and asserts its
 * counters, phase and world changes. Failed assertions inside the delayed callbacks fail the test,
 * and each test ends with helper.succeed().
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.bazen;

import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldDeuren;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.boor.Boorkop;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.boor.Boormeester;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.galmwolf.Galmwolf;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.galmwolf.IJspilaarBlok;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.spiegel.KristalBlokken;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.spiegel.Lichtstraal;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.spiegel.SpiegelBlok;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.spiegel.Spiegelbeeld;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.spiegel.Spiegelzucht;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** Integratietests voor de zone-2-bazen. */
public class VadsrijkZ2BazenGameTests {

    /**
     * Batch name shared by tests that do not set their own batch string; only the door test uses
     * it.
     */
    private static final String BATCH = "vadsrijk_z2_bazen";

    /**
     * Builds a mock player in SURVIVAL at the given position with vads set to Spelers.maxVads, so
     * later damage checks can compare against a known full value.
     */
    private static ServerPlayer speler(GameTestHelper helper, Vec3 waar) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        p.snapTo(waar.x, waar.y, waar.z);
        Spelers.data(p).vads = Spelers.maxVads(p);
        return p;
    }

    /**
     * Lays a (2r+1)×(2r+1) stone square one block below c; for example, r = 24 gives 49×49. Flag 2
     * sends the change to clients without neighbour updates.
     */
    private static void vloer(ServerLevel sl, BlockPos c, int r) {
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                sl.setBlock(c.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 2);
            }
        }
    }

    @GuhTest(template = "empty", batch = "vadsrijk_z2_bazen_galmwolfvechtenpilaren",
            timeoutTicks = 200)
    public static void galmwolfVechtEnPilaren(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        // Relative (1,1,1) in the empty template becomes the arena centre c; the boss stands on
        // its block centre.
        BlockPos c = helper.absolutePos(new BlockPos(1, 1, 1));
        vloer(sl, c, 24);
        Galmwolf w = Z2BazenRegistry.GALMWOLF.get().create(sl, EntitySpawnReason.COMMAND);
        w.snapTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5, 0, 0);
        // The arguments 24, WATER, false and an empty set configure the wolf before it is added to
        // the level; the test relies on this setup existing by the first tick.
        w.stelIn(24, Element.WATER, false, Set.of());
        sl.addFreshEntity(w);
        // The player stands 17 blocks west of the wolf, which the first check expects to be close
        // enough to join his fight.
        ServerPlayer ver = speler(helper, Vec3.atBottomCenterOf(c).add(-17, 0, 0));

        // At tick 32 the wolf should have engaged the player and made at least one attack.
        helper.runAfterDelay(32L, () -> {
            helper.assertTrue(w.strijders().contains(ver) && w.zDoel() != null,
                    "the player at range is in his fight, he has a target");
            helper.assertTrue(w.aanvallenGedaan >= 1,
                    "he started his rotation (" + w.laatsteAanval + ")");
            // Puts VERDOOFD on the wolf before the scripted steps. It is cleared again before the
            // interrupt check, which then expects VERDOOFD to return.
            Statussen.geef(w, Status.VERDOOFD, 400, 1.0, null);
            // Allows up to two pillars to be missing, because the rotation may already have hit
            // some by tick 32.
            helper.assertTrue(w.intact(sl) >= Galmwolf.pilaren() - 2,
                    "the pillars stand (" + w.intact(sl) + ")");
            // Rebuilds pillar 0 so the shielding and cracking checks start from an intact pillar.
            w.zetPilaar(sl, 0);
            helper.assertTrue(w.intact(sl, 0), "pillar 0 stands");
            // speler achter pilaar 0, op de lijn wolf→pilaar
            Vec3 m = Vec3.atBottomCenterOf(w.pilaarBasis(0));
            // r is the horizontal unit direction from the arena centre to pillar 0.
            // multiply(1,0,1) zeroes y before normalising, so the placements below stay at floor
            // height.
            Vec3 r = m.subtract(Vec3.atBottomCenterOf(c)).multiply(1, 0, 1).normalize();
            // Wolf, pillar and player end up on one line: the wolf is 6 blocks before the pillar
            // base and the player is 3.5 blocks past it.
            Vec3 wp = m.subtract(r.scale(6)); // 6 voor de pilaar
            w.snapTo(wp.x, wp.y, wp.z, 0, 0);
            Vec3 achter = m.add(r.scale(3.5));
            ver.snapTo(achter.x, achter.y, achter.z);
            Spelers.data(ver).vads = Spelers.maxVads(ver);
            // The ray runs from 70% of the wolf's height to the player's eyes, ignores fluids and
            // skips the wolf itself. Its result is only used in the assertion message below, to
            // show what the line of sight hit.
            BlockHitResult hit = sl.clip(new ClipContext(
                    w.position().add(0, w.getBbHeight() * 0.7, 0), ver.getEyePosition(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, w));
            // afgeschermd returning 0 is taken to mean the player is shielded from the wolf.
            helper.assertTrue(w.afgeschermd(sl, ver) == 0, "pillar 0 shields the player ("
                    + w.afgeschermd(sl, ver) + ", wolf " + w.position() + ", player "
                    + ver.position() + ", pillar " + w.pilaarBasis(0)
                    + " " + sl.getBlockState(w.pilaarBasis(0).above(2))
                    + ", hit " + hit.getType() + " " + hit.getBlockPos()
                    + " " + sl.getBlockState(hit.getBlockPos()) + ")");
            // The first howl against a shielded player must leave vads at max (0.01 tolerance) and
            // raise the pillar's BARST to 1 while it still stands.
            w.galm(sl);
            helper.assertTrue(Spelers.vads(ver) >= Spelers.maxVads(ver) - 0.01,
                    "no damage behind the pillar");
            helper.assertTrue(w.intact(sl, 0)
                    && sl.getBlockState(w.pilaarBasis(0).above())
                    .getValue(IJspilaarBlok.BARST) == 1, "the pillar cracked");
            // A second howl on the cracked pillar must break it.
            w.galm(sl);
            helper.assertTrue(!w.intact(sl, 0), "the second howl shattered it");
            // Puts the player back at the same spot behind the broken pillar and refills vads, so
            // the next howl is measured from full.
            ver.snapTo(achter.x, achter.y, achter.z);
            double max = Spelers.maxVads(ver);
            Spelers.data(ver).vads = max;
            w.galm(sl);
            // With max = 100 the player may keep at most 40.5, so the unshielded howl must remove
            // about 60%; the 0.5 absorbs rounding.
            helper.assertTrue(Spelers.vads(ver) <= max * 0.40 + 0.5,
                    "a careless howl takes 60 % (" + Spelers.vads(ver) + "/" + max + ")");

            // onderbreken: 3 % schade terwijl hij de galm opbouwt
            Statussen.wis(w, Status.VERDOOFD);
            // The player stands 5 blocks west of the centre, inside the fight, for the interrupt
            // check.
            ver.snapTo(c.getX() - 5, c.getY(), c.getZ());
            w.startGalm(sl);
            helper.assertTrue(w.actie() == Galmwolf.Actie.GALM, "a howl charges");
            // 3.5% of maxVads, just above the 3% named in the message, arrives while the howl is
            // charging. The wolf must drop to Actie.GEEN, count one interruption and be VERDOOFD
            // again.
            w.krijgSchade(w.maxVads() * 0.035, ver);
            helper.assertTrue(w.onderbroken == 1 && w.actie() == Galmwolf.Actie.GEEN
                            && Statussen.heeft(w, Status.VERDOOFD),
                    "3 % interrupts it");

            // schade van buiten het gevecht telt niet
            ServerPlayer buiten = speler(helper, Vec3.atBottomCenterOf(c).add(40, 0, 0));
            double v = w.vads();
            w.krijgSchade(500, buiten);
            helper.assertTrue(w.vads() == v, "a hit from outside the fight does nothing");

            // The damage is sized so that, if applied in full, vads lands at 59% of max. For max
            // 1000 and vads 900 the hit is 310, leaving 590, below the 60% phase-2 line.
            w.krijgSchade(w.vads() - w.maxVads() * 0.59, ver);
            helper.assertTrue(w.fase() == 2, "fase 2 at 60 %");
            // The same trick drops vads to 29% of max for phase 3, which must also turn on the
            // blizzard.
            w.krijgSchade(w.vads() - w.maxVads() * 0.29, ver);
            helper.assertTrue(w.fase() == 3 && w.blizzard(), "fase 3: the blizzard");

            // Removing the wolf must take the pillars down; pillar 1 is the sample checked.
            w.discard();
            helper.assertTrue(!w.intact(sl, 1), "a reset takes the pillars away (restored)");
            helper.succeed();
        });
    }

    @GuhTest(template = "empty", batch = "vadsrijk_z2_bazen_spiegelzuchtschaduwenstraal",
            timeoutTicks = 200)
    public static void spiegelzuchtSchaduwEnStraal(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos c = helper.absolutePos(new BlockPos(1, 1, 1));
        vloer(sl, c, 23);
        // Same setup as the wolf test: Spiegelzucht at the block centre of c with 30, NATUUR,
        // false and an empty set, and the player 15 blocks south.
        Spiegelzucht s = Z2BazenRegistry.SPIEGELZUCHT.get().create(sl, EntitySpawnReason.COMMAND);
        s.snapTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5, 0, 0);
        s.stelIn(30, Element.NATUUR, false, Set.of());
        sl.addFreshEntity(s);
        ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(c).add(0, 0, 15));

        // At tick 45 she should be fighting, and the hall should already have eye blocks
        // (KristalBlokken.Lichtbron) and SpiegelBlok mirrors at index 1.
        helper.runAfterDelay(45L, () -> {
            helper.assertTrue(s.strijders().contains(p) && s.zDoel() != null,
                    "the player at range is in her fight, she has a target");
            helper.assertTrue(s.aanvallenGedaan >= 1,
                    "she started her rotation (" + s.laatsteAanval + ")");
            helper.assertTrue(sl.getBlockState(s.oog(1)).getBlock()
                            instanceof KristalBlokken.Lichtbron
                            && sl.getBlockState(s.spiegel(1)).getBlock() instanceof SpiegelBlok,
                    "the hall has its eyes and mirrors");
            // The beam path from an eye must pass through more than three cells, so it is actually
            // crossing the hall.
            helper.assertTrue(s.straalPad(sl).cellen().size() > 3,
                    "an eye's beam runs into the hall");

            // fase 1: drie beelden
            s.splits(sl);
            List<Spiegelbeeld> beelden = s.beelden(sl);
            helper.assertTrue(s.gesplitst() && beelden.size() == 3,
                    "fase 1: three images (" + beelden.size() + ")");
            helper.assertTrue(beelden.stream().allMatch(b -> s.verlicht(b.position())),
                    "fase 1: the light falls on every image (all have a shadow)");
            double hp = s.vads();
            double max = Spelers.maxVads(p);
            Spelers.data(p).vads = max;
            Spiegelbeeld fout = beelden.get(0);
            // Hitting the first image for 80 must remove it, raise beeldenGebroken to 1 and hit
            // the player back. Keeping at most 81% of max means losing at least 19%, while the
            // boss's vads stays at hp.
            fout.krijgSchade(80, p);
            helper.assertTrue(fout.isRemoved() && s.beeldenGebroken == 1, "the image shattered");
            helper.assertTrue(Spelers.vads(p) <= max * 0.81,
                    "and struck back at the hitter (" + Spelers.vads(p) + "/" + max + ")");
            helper.assertTrue(s.vads() == hp, "she lost nothing");

            // de schaduwloze is d'r
            s.krijgSchade(100, p);
            helper.assertTrue(Math.abs((hp - 100) - s.vads()) < 0.01,
                    "the shadowless one is her: hit");
            // 6% of maxVads, above the 5% threshold in the message, must end the split and remove
            // every remaining image.
            s.krijgSchade(s.maxVads() * 0.06, p);
            helper.assertTrue(!s.gesplitst() && s.beelden(sl).isEmpty(),
                    "5 % on her while split: found, the images break");

            // The damage is sized to leave 69% of max, which must put her in phase 2.
            s.krijgSchade(s.vads() - s.maxVads() * 0.69, p);
            helper.assertTrue(s.fase() == 2, "fase 2");
            // Points 8 blocks along the first light direction from zMidden must be lit, and the
            // point 8 blocks the other way must not.
            Vec3 licht = s.lichten().get(0);
            helper.assertTrue(s.verlicht(s.zMidden().add(licht.scale(8))),
                    "in the light cone: a shadow");
            helper.assertTrue(!s.verlicht(s.zMidden().subtract(licht.scale(8))),
                    "on the dark side: no shadow (can't tell)");

            // puzzelstraal
            Statussen.wis(s, Status.VERDOOFD);
            // Opens gate 0 and moves her to its beam spot, then sets mirror 0 to STAND 0
            // (diagonal). That setting must turn the beam away, counting straalMis = 1 and
            // straalRaak = 0.
            s.zetPoort(0);
            Vec3 plek = s.straalPlek(0);
            s.snapTo(plek.x, plek.y, plek.z, 0, 0);
            sl.setBlock(s.spiegel(0), Z2BazenRegistry.SPIEGEL.get().defaultBlockState()
                    .setValue(SpiegelBlok.STAND, 0), 3);
            s.vuurStraal(sl);
            helper.assertTrue(s.straalMis == 1 && s.straalRaak == 0,
                    "diagonal mirror: the beam turns away");
            // gevouwen: de straal kaatst terug naar d'r
            sl.setBlock(s.spiegel(0), Z2BazenRegistry.SPIEGEL.get().defaultBlockState()
                    .setValue(SpiegelBlok.STAND, 2), 3);
            double voor = s.vads();
            s.vuurStraal(sl);
            helper.assertTrue(s.straalRaak == 1 && Statussen.heeft(s, Status.VERDOOFD),
                    "folded mirror: the beam blinds her");
            helper.assertTrue(voor - s.vads() >= s.maxVads() * 0.079, "and costs her 8 %");

            // fase 3
            s.krijgSchade(s.vads() - s.maxVads() * 0.34, p);
            helper.assertTrue(s.fase() == 3 && s.lichten().size() == 2, "fase 3: two lights");

            // en de hal wordt weer wat hij was
            s.discard();
            helper.assertTrue(sl.getBlockState(s.oog(1)).isAir(),
                    "a reset restores the hall");
            helper.succeed();
        });
    }

    @GuhTest(template = "empty", batch = "vadsrijk_z2_bazen_spiegelpuzzels")
    public static void spiegelPuzzels(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos o = helper.absolutePos(new BlockPos(1, 1, 1));
        // kaatsen-tabel
        helper.assertTrue(Lichtstraal.kaats(1, 0) == 0 && Lichtstraal.kaats(0, 0) == 1
                        && Lichtstraal.kaats(3, 0) == 2 && Lichtstraal.kaats(2, 0) == 3,
                "\"/\": east<->north, west<->south");
        helper.assertTrue(Lichtstraal.kaats(1, 1) == 2 && Lichtstraal.kaats(3, 1) == 0
                        && Lichtstraal.kaats(0, 1) == 3, "\"\\\": east->south, west->north");
        helper.assertTrue(Lichtstraal.kaats(1, 2) == 1, "flat: straight on");

        // élke puzzel moet beide kanten op: de start raakt nog niet alles, de oplossing wel alles
        for (Z2BazenPlekken.Puzzel pz : Z2BazenPlekken.PUZZELS) {
            for (int poging = 0; poging < 2; poging++) {
                boolean oplossing = poging == 1;
                // hier moves puzzle coordinates into the test structure relative to ref. x is
                // shifted so that ref.x lands 16 blocks east of o, z1 lands at o.z − 1, and y is
                // always o's y because b's y is ignored.
                BlockPos ref = new BlockPos(854, 176, pz.z1());
                Function<BlockPos, BlockPos> hier = b -> o.offset(
                        b.getX() - ref.getX() + 16, 0, b.getZ() - ref.getZ() - 1);
                // Clears the puzzle rectangle and walls it in: cells where |x| = pz.x()+1, z =
                // z0−1 or z = z1+1 become POLISHED_TUFF, and everything inside becomes air. With
                // pz.x() = 2, x runs −3..3 and x = ±3 is wall.
                for (int x = -pz.x() - 1; x <= pz.x() + 1; x++) {
                    for (int z = pz.z0() - 1; z <= pz.z1() + 1; z++) {
                        sl.setBlock(hier.apply(new BlockPos(ref.getX() + x, ref.getY(), z)),
                                Math.abs(x) != pz.x() + 1 && z != pz.z0() - 1 && z != pz.z1() + 1
                                        ? Blocks.AIR.defaultBlockState()
                                        : Blocks.POLISHED_TUFF.defaultBlockState(), 2);
                    }
                }
                for (int i = 0; i < pz.spiegels().size(); i++) {
                    // A negative entry in oplossing means that mirror keeps its start position in
                    // the solution pass; for example, oplossing [1, −1] with start [0, 2] gives
                    // stands 1 and 2.
                    int st = oplossing && pz.oplossing().get(i) >= 0
                            ? pz.oplossing().get(i) : pz.startStanden().get(i);
                    sl.setBlock(hier.apply(pz.spiegels().get(i)),
                            Z2BazenRegistry.SPIEGEL.get().defaultBlockState()
                                    .setValue(SpiegelBlok.STAND, st), 2);
                }
                for (BlockPos s : pz.sloten()) {
                    sl.setBlock(hier.apply(s), Z2BazenRegistry.KRISTALSLOT.get().defaultBlockState(), 2);
                }
                int geraakt = 0;
                for (int i = 0; i < pz.bronnen().size(); i++) {
                    // Traces one beam per source, in that source's direction. Each path that ends
                    // on a lock adds 1, so geraakt counts beams that reach a lock, not distinct
                    // locks.
                    Lichtstraal.Pad pad = Lichtstraal.volg(sl, hier.apply(pz.bronnen().get(i)), pz.richtingen().get(i));
                    if (pad.slot()) geraakt++;
                }
                if (oplossing) {
                    helper.assertTrue(geraakt == pz.sloten().size(),
                            pz.id() + ": the solution lights every lock (" + geraakt + ")");
                } else {
                    helper.assertTrue(geraakt < pz.sloten().size(),
                            pz.id() + ": the start is not already solved (" + geraakt + ")");
                }
            }
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = "vadsrijk_z2_bazen_boormeestervolgorde",
            timeoutTicks = 260)
    public static void boormeesterVolgorde(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos c = helper.absolutePos(new BlockPos(1, 1, 1));
        vloer(sl, c, 20);
        // Boormeester is set up with 28, VUUR, false and an empty set, with zetOntvadst(false)
        // applied before spawning, and the player 16 blocks east.
        Boormeester m = Z2BazenRegistry.BOORMEESTER.get().create(sl, EntitySpawnReason.COMMAND);
        m.snapTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5, 0, 0);
        m.stelIn(28, Element.VUUR, false, Set.of());
        m.zetOntvadst(false);
        sl.addFreshEntity(m);
        ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(c).add(16, 0, 0));

        // At tick 2 he is expected to be asleep: 100 damage changes nothing, and MAG_STARTEN
        // rejects this player. start then wakes him (toestand 1) with drill heads at indexes 0 and
        // 2.
        helper.runAfterDelay(2L, () -> {
            double v0 = m.vads();
            m.krijgSchade(100, p);
            helper.assertTrue(m.vads() == v0, "asleep: nothing happens");
            helper.assertTrue(!Boormeester.MAG_STARTEN.test(p),
                    "not unlocked for this player yet");
            m.start(sl, p);
            helper.assertTrue(m.toestand() == 1 && m.kop(0) != null && m.kop(2) != null,
                    "awake, 3 drill heads");
        });

        // na de intro: volgorde blauw-rood-geel (index 2,0,1)
        helper.runAfterDelay(130L, () -> {
            helper.assertTrue(m.strijders().contains(p) && m.zDoel() != null,
                    "after the intro the player at range is in his fight, he has a target");
            helper.assertTrue(m.aanvallenGedaan >= 1,
                    "and starts his rotation (" + m.laatsteAanval + ")");
            double v = m.vads();
            m.krijgSchade(100, p);
            // A 100-point hit must cost exactly 25, the armour factor checked here.
            helper.assertTrue(Math.abs((v - m.vads()) - 25) < 0.01,
                    "thick armour: 25 %");
            // Sets the heat order to heads 2, 0, 1, refills the player and moves them 3 blocks
            // from the boss before the order checks.
            m.zetVolgorde(2, 0, 1);
            Spelers.data(p).vads = Spelers.maxVads(p);
            p.snapTo(m.getX() + 3, m.getY(), m.getZ());

            Boorkop rood = m.kop(0);
            Boorkop geel = m.kop(1);
            Boorkop blauw = m.kop(2);
            // vol is 4% of maxVads; each head hit below is 1.01 × vol, just past that amount. For
            // maxVads 1000, vol is 40 and each hit is 40.4.
            double vol = m.maxVads() * 0.04;

            // verkeerde volgorde: stoom, de hitte is weg
            rood.krijgSchade(vol * 1.01, p);
            helper.assertTrue(m.stoom == 1 && rood.hitte() == 0 && !rood.oververhit(),
                    "wrong order: steam, the heads cool down");

            // blauw eerst
            double voor = m.vads();
            blauw.krijgSchade(vol * 1.01, p);
            helper.assertTrue(blauw.oververhit() && m.stap() == 1,
                    "blue first: overheated");

            // dan rood en geel
            rood.krijgSchade(vol * 1.01, p);
            geel.krijgSchade(vol * 1.01, p);
            // The full order 2, 0, 1 must reach goedeHitte 3, start melting and cost him at least
            // 29% of maxVads, with tolerance for the 3 × 10% in the message.
            helper.assertTrue(m.goedeHitte == 3 && m.smelt() && m.smeltingen == 1,
                    "all three in order: meltdown");
            helper.assertTrue(voor - m.vads() >= m.maxVads() * 0.29,
                    "3 x 10 % (" + (voor - m.vads()) / m.maxVads() + ")");
            // smelten: dubbele schade
            double s = m.vads();
            m.krijgSchade(100, p);
            // While melting, 100 damage must cost exactly 200.
            helper.assertTrue(Math.abs((s - m.vads()) - 200) < 0.01, "melting: double damage");

            // Ten times his current vads is enough to finish him even after the armour factor. He
            // must be removed, leave at least one chest in kisten, and leave a minecart within 6
            // blocks of his box whose first passenger is a Z2Hulpje with vluchter set.
            m.krijgSchade(m.vads() * 10.0, p);
            helper.assertTrue(m.isRemoved(), "he is gone (fled)");
            helper.assertTrue(!m.kisten.isEmpty(), "a personal chest for the fighter");
            List<AbstractMinecart> karren = sl.getEntitiesOfClass(AbstractMinecart.class,
                    m.getBoundingBox().inflate(6),
                    k -> !k.getPassengers().isEmpty());
            boolean gevlucht = !karren.isEmpty()
                    && karren.get(0).getPassengers().get(0) instanceof Z2Hulpje h && h.vluchter;
            helper.assertTrue(gevlucht, "the Mika flees on a mine cart");
        });

        // Succeeds at tick 250, after both delayed checks and inside the 260-tick timeout.
        helper.runAfterDelay(250L, helper::succeed);
    }

    @GuhTest(template = "empty", batch = "vadsrijk_z2_bazen_z2loot")
    public static void z2Loot(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);

        // elke baas: een benoemde Legendary + de trofee, gebonden
        for (String baas : new String[] {"galmwolf", "spiegelzucht", "boormeester"}) {
            // Each boss's chest is rolled with a RandomSource seeded from the boss name's
            // hashCode, so every run of the test rolls the same items.
            LootTabel.Resultaat r = Z2BazenLoot.kist(baas, p, 30, RandomSource.create(baas.hashCode()));
            boolean legendarisch = false;
            boolean trofee = false;
            for (ItemStack s : r.items()) {
                // Stacks that Rollen.van recognises must be gebonden, and one of them must be a
                // LEGENDARISCH piece whose type starts with "z2baas_". Any other stack is checked
                // against that boss's trophy.
                Uitrusting u = Rollen.van(s);
                if (u != null) {
                    helper.assertTrue(u.gebonden(), "boss loot is gebonden: " + s);
                    legendarisch |= u.type().startsWith("z2baas_") && u.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH;
                } else {
                    trofee |= s.is(Z2BazenLoot.trofee(baas).getItem());
                }
            }
            helper.assertTrue(legendarisch && trofee, baas + " first kill: a named Legendary + the trophy");
        }

        // zes benoemde Legendary- en twee Guhddelijk-delen
        long guhddelijk = Z2BazenLoot.BENOEMD.stream()
                .filter(b -> b.zeldzaamheid() == Zeldzaamheid.GUHDDELIJK).count();
        long leg = Z2BazenLoot.BENOEMD.stream()
                .filter(b -> b.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH).count();
        helper.assertTrue(guhddelijk == 2 && leg == 6, "6 Legendary + 2 Guhddelijk");

        // en de Guhddelijk-kroon rolt en is gebonden
        net.minecraft.world.item.ItemStack kroon = Z2BazenLoot.maak(Z2BazenLoot.benoemd("z2baas_spiegelkroon"), 30,
                net.minecraft.util.RandomSource.create(1));
        helper.assertTrue(Rollen.van(kroon) != null && Rollen.van(kroon).gebonden(),
                "the Guhddelijk crown rolls and is gebonden");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void burchtDeurSleutel(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Clears the quest log and the "deur_spiegelburcht" world entry, so the door starts shut
        // no matter what earlier state the mock player holds.
        Questlog.wisAlles(p);
        Spelers.data(p).extra("wereld").remove("deur_spiegelburcht");
        // zonder z2_hq11 blijft de deur dicht
        helper.assertFalse(WereldDeuren.ontgrendeld("spiegelburcht", p), "no quest yet: shut");
        // Accepting z2_hq11_spiegelzucht alone must unlock "spiegelburcht"; the quest log is
        // cleared again before succeeding.
        Questlog.neemAan(p, Quests.van("z2_hq11_spiegelzucht"));
        helper.assertTrue(WereldDeuren.ontgrendeld("spiegelburcht", p),
                "z2_hq11 taken: the door opens for you");
        Questlog.wisAlles(p);
        helper.succeed();
    }
}
