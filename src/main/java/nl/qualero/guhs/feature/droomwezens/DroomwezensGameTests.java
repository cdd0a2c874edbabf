/*
 * Game tests in batch "droomwezens" that run the dream creatures in a real level on an empty
 * garden template. speler and npc turn template-relative positions into absolute ones, so each
 * test places a survival mock player or spawns an NPC itself. The talk test takes the registered
 * stories out with haalWeg, puts in its own test story and hands the originals back in a finally
 * block. The pillow test checks its result in a callback 40 ticks later, and the third test
 * round-trips a Sterrenvisje through its bucket and sips from a glass.
 */
package nl.qualero.guhs.feature.droomwezens;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.Features;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** The dream creatures for real, plus their roles. The test garden holds no creatures:
 *  each test spawns its own. */
public class DroomwezensGameTests {
    /**
     * Template shared by all three tests; it holds no creatures.
     */
    private static final String TUIN = "landdiertjes_test_tuin";

    /**
     * Places the player on the block's centre at floor height; an absolute position of (10, 64,
     * 20) becomes (10.5, 64, 20.5).
     */
    static ServerPlayer speler(GameTestHelper helper, BlockPos at) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        BlockPos abs = helper.absolutePos(at);
        p.snapTo(abs.getX() + 0.5, abs.getY(), abs.getZ() + 0.5);
        return p;
    }

    /**
     * Spawns the NPC at the bottom centre of the block, in absolute coordinates.
     */
    static GuhNpcEntity npc(GameTestHelper helper, BlockPos at, GuhNpcEntity.Kind kind) {
        BlockPos abs = helper.absolutePos(at);
        return DroomNpc.spawn(helper.getLevel(), Vec3.atBottomCenterOf(abs), 0, kind);
    }

    /** <b>De dromers praten:</b> elk wezen komt op beurten met zijn grappen, een
     *  <b>verhaal</b> dat het gesprek afhandelt gaat voor, en elk wezen kent zijn eigen
     *  animatieduren. */
    @GuhTest(template = TUIN, batch = "droomwezens")
    public static void droomNpcsPratenMetGrapjesEnVerhaal(GameTestHelper helper) {
        ServerPlayer p = speler(helper, new BlockPos(2, 1, 2));
        // The stories taken here are restored in the finally block, so later tests see them again
        // even when an assertion fails.
        Map<GuhNpcEntity.Kind, DroomNpc.Praat> verhaal = DroomNpc.haalWeg();
        try {
            // Each kind must count one joke per talk, five talks giving 5. Every NPC is discarded
            // before the next one spawns on the same spot.
            for (GuhNpcEntity.Kind k : DroomNpc.KINDS) {
                GuhNpcEntity n = npc(helper, new BlockPos(3, 1, 3), k);
                helper.assertTrue(Features.role(n.getKind()) != null, k.id() + " has a role");
                for (int i = 0; i < 5; i++) Features.role(n.getKind()).talk(n, p);
                helper.assertTrue(n.roleData.getIntOr("guhs_droom_grap", 0) == 5,
                        k.id() + ": the jokes come in turn");
                helper.assertTrue(DroomNpc.GRAPPEN.containsKey(k), k.id() + " has jokes");
                n.discard();
            }
            // Een verhaal dat het gesprek afhandelt gaat voor de grappen.
            AtomicInteger gepraat = new AtomicInteger();
            // The story handles odd calls (1, 3, ...) and passes on even ones. The first praat
            // should therefore leave the joke counter at 0 and the second should raise it to 1.
            DroomNpc.zet(GuhNpcEntity.Kind.ZANDGUH, (sp, npc) -> {
                gepraat.incrementAndGet();
                return gepraat.get() % 2 == 1;  // om de beurt vertelt hij, dan een grap
            });
            GuhNpcEntity zand = npc(helper, new BlockPos(3, 1, 3), GuhNpcEntity.Kind.ZANDGUH);
            DroomNpc.praat(p, zand);
            helper.assertTrue(gepraat.get() == 1 && zand.roleData.getIntOr("guhs_droom_grap", 0) == 0,
                    "handled by the story: no joke");
            DroomNpc.praat(p, zand);
            helper.assertTrue(gepraat.get() == 2 && zand.roleData.getIntOr("guhs_droom_grap", 0) == 1,
                    "not handled: the joke");
            // Namen en animatieduren.
            helper.assertTrue(DroomNpc.van("wekkerguh") == GuhNpcEntity.Kind.WEKKERGUH
                            && DroomNpc.van("nope") == null, "names");
            // These expectations follow DroomwezensFeature.duur: "happy" is 16 for every kind,
            // while "rinkel" is -1 for the Zandguh and 20 for the Wekkerguh.
            helper.assertTrue(zand.duur("happy") > 0 && zand.duur("rinkel") < 0,
                    "the Zandguh has no rinkel");
            GuhNpcEntity wekker = npc(helper, new BlockPos(1, 1, 1), GuhNpcEntity.Kind.WEKKERGUH);
            helper.assertTrue(wekker.duur("rinkel") == 20, "the Wekkerguh rings");
        } finally {
            DroomNpc.zetTerug(verhaal);
        }
        helper.succeed();
    }

    /** <b>Het kussengevecht:</b> de Kussengevecht-guh gooit een kussen naar een andere
     *  Kussengevecht-guh; het kussen ploft bij de treffer en doet nooit pijn. */
    @GuhTest(template = TUIN, batch = "droomwezens")
    public static void kussengevechtGooitEenKussen(GameTestHelper helper) {
        // The two pillow fighters stand three blocks apart on the x axis.
        GuhNpcEntity a = npc(helper, new BlockPos(1, 1, 2), GuhNpcEntity.Kind.KUSSENGEVECHT_GUH);
        GuhNpcEntity b = npc(helper, new BlockPos(4, 1, 2), GuhNpcEntity.Kind.KUSSENGEVECHT_GUH);
        // gooi must report success, start the "gooi" animation and leave a pillow within 4 blocks
        // of the thrower.
        helper.assertTrue(DroomNpc.DroomNpcRol.gooi(helper.getLevel(), a), "a throws at b");
        helper.assertTrue("gooi".equals(a.speelt()), "the throw animation");
        helper.assertTrue(!helper.getLevel().getEntitiesOfClass(KussenProjectiel.class,
                a.getBoundingBox().inflate(4)).isEmpty(), "a pillow flies");
        // Na 40 ticks: b leeft nog met evenveel leven, het kussen is geplopt.
        float hp = b.getHealth();
        // succeed is called only inside the callback, so the test cannot pass before the delayed
        // checks run.
        helper.runAfterDelay(40L, () -> {
            helper.assertTrue(b.isAlive() && b.getHealth() == hp, "a pillow never hurts");
            helper.assertTrue(helper.getLevel().getEntitiesOfClass(KussenProjectiel.class,
                    a.getBoundingBox().inflate(12)).isEmpty(), "the pillow plopped");
            helper.succeed();
        });
    }

    /** <b>Sterrenvisje in een emmer</b> (zijn kleur gaat mee!) en het <b>glas restje</b>:
     *  een slokje laat het restje staan (<i>nooit op</i>). */
    @GuhTest(template = TUIN, batch = "droomwezens")
    public static void sterrenvisjeEnGlasRestje(GameTestHelper helper) {
        // De kleur gaat mee in de emmer.
        SterrenvisjeEntity v = DroomwezensFeature.STERRENVISJE.get().create(helper.getLevel(),
                EntitySpawnReason.COMMAND);
        // The colour is written into the bucket stack's entity data, then loaded into a fresh
        // entity created for BUCKET spawning, which must read LILA back.
        v.setKleur(SterrenvisjeEntity.Kleur.LILA);
        ItemStack emmer = v.getBucketItemStack();
        v.saveToBucketTag(emmer);
        SterrenvisjeEntity terug = DroomwezensFeature.STERRENVISJE.get().create(helper.getLevel(),
                EntitySpawnReason.BUCKET);
        terug.loadFromBucketTag(emmer.get(DataComponents.BUCKET_ENTITY_DATA).copyTag());
        helper.assertTrue(terug.kleur() == SterrenvisjeEntity.Kleur.LILA, "its colour stays in the bucket");
        helper.assertTrue(emmer.is(DroomwezensFeature.STERRENVISJE_EMMER.get()), "its own bucket");

        BlockPos glas = new BlockPos(2, 1, 2);
        // A freshly placed glass must start with one glass.
        helper.setBlock(glas, DroomwezensFeature.GLAS_RESTJE.get().defaultBlockState()
                .setValue(GlasRestjeBlock.FACING, Direction.NORTH));
        BlockState s = helper.getBlockState(glas);
        helper.assertTrue(s.getValue(GlasRestjeBlock.GLAZEN) == 1, "one glass");
        // Drie glazen cola neerzetten:
        helper.setBlock(glas, s.setValue(GlasRestjeBlock.GLAZEN, 3)
                .setValue(GlasRestjeBlock.DRANKJE, GlasRestjeBlock.Drankje.COLA));
        ServerPlayer p = speler(helper, new BlockPos(1, 1, 1));
        // slokje takes the absolute position and the current state; after the sip the count must
        // still be 3.
        GlasRestjeBlock.slokje(helper.getLevel(), helper.absolutePos(glas),
                helper.getBlockState(glas), p);
        helper.assertTrue(helper.getBlockState(glas).getValue(GlasRestjeBlock.GLAZEN) == 3,
                "a sip: the restje stays (never empty)");
        helper.succeed();
    }
}
