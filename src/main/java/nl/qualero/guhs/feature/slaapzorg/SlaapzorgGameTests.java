/*
 * Game tests for the sleep-care feature, all run in the "slaapzorg" batch on an empty template.
 * Guhs are spawned persistent through guh(), and players are mock survival players placed by
 * speler(). Time of day is forced per guh by putting its UUID into Dagritme.TEST_DAGDEEL, and some
 * tests also use goal test sets. The AI tests poll with succeedWhen until their timeout and clear
 * these overrides only once their checks pass. The synchronous tests clear them in finally blocks
 * and end with helper.succeed().
 */
package nl.qualero.guhs.feature.slaapzorg;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredBlock;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.huisje.HuisjeFeature;
import nl.qualero.guhs.feature.kamperen.KamperenFeature;
import nl.qualero.guhs.feature.knus.Dagdeel;
import nl.qualero.guhs.feature.knus.GuhHooks;
import nl.qualero.guhs.feature.wereldleven.Dagritme;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;

/**
 * Gametests voor slaapzorg: slaapplekjes, het muziekdoosje, ontbijt op bed, de lampjes,
 * de recepten en de krabpaal.
 */
public class SlaapzorgGameTests {
    /**
     * Template name shared by every test here.
     */
    private static final String EMPTY = "empty";
    /**
     * Groups these tests into one batch so they run together.
     */
    private static final String BATCH = "slaapzorg";

    /**
     * setPersistenceRequired stops the guh from despawning while a long polling test is still
     * waiting.
     */
    private static GuhEntity guh(GameTestHelper helper, BlockPos at) {
        GuhEntity guh = helper.spawn(ModEntities.GUH.get(), at);
        guh.setPersistenceRequired();
        return guh;
    }

    /** Een speler in survival op de gegeven plek. */
    private static ServerPlayer speler(GameTestHelper helper, BlockPos at) {
        // Survival mode makes item use shrink the held stack; the breakfast test counts the stack
        // going from 3 to 2.
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        BlockPos abs = helper.absolutePos(at);
        // The +0.5 on x and z centres the player in the block; y is the block's floor.
        p.snapTo(abs.getX() + 0.5, abs.getY(), abs.getZ() + 0.5);
        return p;
    }

    /** Een guh zoekt 's nachts een slaapplekje op. */
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 400)
    public static void guhZoektEenSlaapplekje(GameTestHelper helper) {
        BlockPos bed = new BlockPos(3, 1, 3);
        helper.setBlock(bed, HuisjeFeature.BEDJE.get());
        // Checks the tag before any AI runs, so a missing tag entry fails here with a clear
        // message instead of a timeout.
        helper.assertTrue(
                Slapen.isSlaapplek(helper.getBlockState(bed)),
                "the guh bed is a sleeping spot (#guhs:guh_slaapplekken)");
        GuhEntity guh = guh(helper, new BlockPos(1, 1, 1));
        // Laat de guh denken dat het nacht is.
        SlaapplekGoal.TEST_NACHT.add(guh.getUUID());
        // Both overrides are keyed by UUID, so only this guh sees night; other guhs in the batch
        // are unaffected.
        Dagritme.TEST_DAGDEEL.put(guh.getUUID(), Dagdeel.NACHT);
        // succeedWhen re-runs the lambda each tick until no assertion throws, failing after the
        // 400 timeout ticks.
        helper.succeedWhen(() -> {
            helper.assertTrue(SlaapplekGoal.slaaptInPlek(guh), "asleep in its spot");
            helper.assertTrue(GuhHooks.heeft(guh, 4096), "eyes shut");
            // The guh's block position must equal the bed's absolute position, because helper
            // positions are relative to the test structure.
            helper.assertTrue(guh.blockPosition().equals(helper.absolutePos(bed)), "lying in the bed");
            // Cleanup sits after the assertions, so it runs only on the passing attempt and is not
            // repeated on failed retries.
            SlaapplekGoal.TEST_NACHT.remove(guh.getUUID());
            Dagritme.TEST_DAGDEEL.remove(guh.getUUID());
        });
    }

    /** De hele keten: muziekdoosje → luisteren → in slaap gezongen. */
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 300)
    public static void muziekdoosjeZingtGuhsInSlaap(GameTestHelper helper) {
        BlockPos doos = new BlockPos(2, 1, 2);
        helper.setBlock(doos, SlaapzorgFeature.MUZIEKDOOSJE.get());
        GuhEntity guh = guh(helper, new BlockPos(1, 1, 3));
        // Laat de guh denken dat het avond is.
        Dagritme.TEST_DAGDEEL.put(guh.getUUID(), Dagdeel.AVOND);

        BlockState s = helper.getBlockState(doos);
        // speel returns how many guhs were reached; exactly 1 is expected because this is the only
        // guh spawned.
        int luisteraars = SlaapzorgFeature.MUZIEKDOOSJE.get()
                .speel(helper.getLevel(), helper.absolutePos(doos), s);
        helper.assertTrue(luisteraars == 1, "one guh listens, got " + luisteraars);
        // Right after speel, the SPEELT property must read 12.
        helper.assertTrue(helper.getBlockState(doos).getValue(SlaapBlokken.Speeldoos.SPEELT) == 12, "it plays");
        // The key stores the game time at which the guh will fall asleep; its presence shows that
        // the listening step was reached.
        helper.assertTrue(guh.getPersistentData().contains("guhs_slaapzorg_inslaap_om"),
                "it will fall asleep in a moment");

        // het inslapen naar over een paar ticks halen
        guh.getPersistentData().putLong(
                "guhs_slaapzorg_inslaap_om", helper.getLevel().getGameTime() + 5);

        // With the sleep time set to now + 5, the check should pass within a few ticks rather than
        // waiting for the natural delay.
        helper.succeedWhen(() -> {
            helper.assertTrue(Slapen.isIngezongen(guh) && guh.isInSittingPose()
                            && GuhHooks.heeft(guh, 4096),
                    "sung asleep: curled up, eyes shut");
            // Slapen.slaapt must also count a sung-asleep guh as sleeping, not only a guh in a
            // bed.
            helper.assertTrue(Slapen.slaapt(guh), "counts as asleep");
            Dagritme.TEST_DAGDEEL.remove(guh.getUUID());
        });
    }

    /** Ontbijt op bed: 's nachts nog te vroeg; 's ochtends wekt het de guh. */
    @GuhTest(template = EMPTY, batch = BATCH)
    public static void ontbijtOpBedWektInDeOchtend(GameTestHelper helper) {
        GuhEntity guh = guh(helper, new BlockPos(2, 1, 2));
        ServerPlayer p = speler(helper, new BlockPos(1, 1, 1));
        // finally clears the time override and removes the mock player even when an assertion
        // throws partway through.
        try {
            Dagritme.TEST_DAGDEEL.put(guh.getUUID(), Dagdeel.NACHT);
            // slaapIn puts the guh to sleep directly and returns whether that worked, skipping the
            // music box chain.
            helper.assertTrue(Slapen.slaapIn(guh), "sung asleep");
            // Three knabbels, so one eaten breakfast shows as 3 → 2.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.KAAS_KNABBELS.get(), 3));

            InteractionResult nacht = OntbijtOpBed.klik(guh, p, InteractionHand.MAIN_HAND);
            // At night the click still returns SUCCESS, so the interaction is consumed, but the
            // stack stays at 3 and the guh stays asleep.
            helper.assertTrue(nacht == InteractionResult.SUCCESS, "handled");
            helper.assertTrue(Slapen.slaapt(guh) && p.getMainHandItem().getCount() == 3,
                    "at night: too early, nothing eaten, still asleep");

            // Switching to morning on the same guh makes the same click wake it, eat one knabbel,
            // grant UITGERUST and schedule the munching.
            Dagritme.TEST_DAGDEEL.put(guh.getUUID(), Dagdeel.OCHTEND);
            OntbijtOpBed.klik(guh, p, InteractionHand.MAIN_HAND);
            helper.assertFalse(Slapen.slaapt(guh), "awake for breakfast");
            helper.assertTrue(p.getMainHandItem().getCount() == 2, "one knabbel eaten");
            helper.assertTrue(guh.hasEffect(KamperenFeature.UITGERUST), "uitgerust");
            helper.assertTrue(guh.getPersistentData().contains("guhs_slaapzorg_smakken_om"),
                    "it munches after its yawn");

            InteractionResult wakker = OntbijtOpBed.klik(guh, p, InteractionHand.MAIN_HAND);
            // Once the guh is awake, PASS lets the click fall through to normal interaction.
            helper.assertTrue(wakker == InteractionResult.PASS, "awake: no breakfast in bed any more");
        } finally {
            Dagritme.TEST_DAGDEEL.remove(guh.getUUID());
            helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        }
        helper.succeed();
    }

    /** Aan/uit flipt, verlicht pas als ie aan is — en alle recepten bestaan. */
    @GuhTest(template = EMPTY, batch = BATCH)
    public static void lampjesEnRecepten(GameTestHelper helper) {
        ServerPlayer p = speler(helper, new BlockPos(1, 1, 1));
        try {
            BlockPos lamp = new BlockPos(3, 1, 3);
            helper.setBlock(lamp, SlaapzorgFeature.MAANLAMPJE_GUH.get());
            // The freshly placed default state must already have LIT true and emit light.
            helper.assertTrue(helper.getBlockState(lamp).getValue(SlaapBlokken.Lampje.LIT)
                            && helper.getBlockState(lamp).getLightEmission() > 0,
                    "on: light");
            BlockPos abs = helper.absolutePos(lamp);
            // Simulates an empty-hand click aimed at the block's centre; one click must turn LIT
            // off and drop light emission to 0.
            helper.getBlockState(lamp).useWithoutItem(helper.getLevel(), p,
                    new BlockHitResult(Vec3.atCenterOf(abs), Direction.NORTH, abs, false));
            helper.assertFalse(helper.getBlockState(lamp).getValue(SlaapBlokken.Lampje.LIT), "a click: off");
            helper.assertTrue(helper.getBlockState(lamp).getLightEmission() == 0, "off: dark");

            // elk blok uit SlaapzorgFeature moet een recept hebben
            RecipeManager recipes = helper.getLevel().getServer().getRecipeManager();
            // Each block in ALLE needs a recipe whose key is built by Guhs.id from the block's
            // path, so adding a block without a recipe fails here.
            for (DeferredBlock<? extends Block> b : SlaapzorgFeature.ALLE) {
                String id = b.getId().getPath();
                helper.assertTrue(recipes.byKey(ResourceKey.create(Registries.RECIPE, Guhs.id(id))).isPresent(),
                        "a recipe for " + id);
            }
            // Checks the tag directly against the bed's default state.
            helper.assertTrue(HuisjeFeature.BEDJE.get().defaultBlockState().is(Slapen.SLAAPPLEKKEN),
                    "the tag holds the guh bed");
        } finally {
            helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        }
        helper.succeed();
    }

    /** Een tamme guh huppelt zélf op een krabpaal en gaat erop zitten. */
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 400)
    public static void tammeGuhHuptOpDeKrabpaal(GameTestHelper helper) {
        BlockPos paal = new BlockPos(3, 1, 3);
        helper.setBlock(paal, SlaapzorgFeature.KRABPAAL.get());
        ServerPlayer p = speler(helper, new BlockPos(1, 1, 1));
        GuhEntity guh = guh(helper, new BlockPos(1, 1, 3));
        // Taming to the mock player makes this a tame guh; TEST_ALTIJD forces KrabpaalGoal for
        // this UUID only.
        guh.tame(p);
        KrabpaalGoal.TEST_ALTIJD.add(guh.getUUID());
        // Laat de guh denken dat het dag is.
        Dagritme.TEST_DAGDEEL.put(guh.getUUID(), Dagdeel.DAG);

        helper.succeedWhen(() -> {
            // The guh must stand in the block above the post, since it sits on the top platform.
            BlockPos top = helper.absolutePos(paal).above();
            helper.assertTrue(guh.blockPosition().equals(top) && guh.isInSittingPose(),
                    "sitting on top of the krabpaal");
            KrabpaalGoal.TEST_ALTIJD.remove(guh.getUUID());
            Dagritme.TEST_DAGDEEL.remove(guh.getUUID());
            // The mock player is only removed on the passing attempt, so it stays in the level for
            // the whole wait.
            helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        });
    }
}
