/*
 * These are game tests for the six wild biome guhs of the outer islands and what each one can do
 * once tamed. The static helpers place a survival mock player at block centres and spawn adult
 * guhs of full scale at positions relative to the test structure. Each test then checks the static
 * helpers of the biome-guh feature, either directly or through a timed sequence that waits for
 * behaviour to show up over ticks. Every test that creates a player removes it before it succeeds.
 */
package nl.qualero.guhs.feature.einde2.biomeguhs;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.biomes.E2BiomesFeature;
import nl.qualero.guhs.feature.knus.GuhHooks;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModEntities;

/**
 * <p>Game tests voor de wilde biome-Guhs van de buitenbiomes en wat elk van hen
 * kan als hij tam is.</p>
 */
public class E2BiomeguhsGameTests {

    /**
     * Every test in this class shares this batch name.
     */
    private static final String BATCH = "einde2_biomeguhs";
    /**
     * Template names used by the tests below. The tests rely on their layout: KAMER is a room with
     * a floor at y 1, ZAND has kruimelzand and kaaskorst, and HEUVEL has a one-block hole at (4,
     * 2, 4).
     */
    private static final String KAMER = "einde2_biomeguhs_test_kamer";
    private static final String ZAND = "einde2_biomeguhs_test_zand";
    private static final String HEUVEL = "einde2_biomeguhs_test_heuvel";

    /**
     * Builds the mock player in survival mode. The Kristalneus test shows that switching this
     * player to spectator makes it stop counting as an owner nearby.
     */
    private static ServerPlayer speler(GameTestHelper helper, int x, int y, int z) {
        ServerPlayer player = GuhMockPlayer.of(helper);
        player.setGameMode(GameType.SURVIVAL);
        zetNeer(helper, player, x, y, z);
        return player;
    }

    /**
     * Turns the relative position into an absolute one and snaps the entity to the horizontal
     * centre of that block, with its feet on the block's bottom. For example, relative (4, 2, 4)
     * with the structure origin at (100, 60, 200) becomes (104.5, 62, 204.5).
     */
    private static void zetNeer(GameTestHelper helper, Entity e, int x, int y, int z) {
        BlockPos at = helper.absolutePos(new BlockPos(x, y, z));
        e.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
    }

    /**
     * Removes the mock player at once with DISCARDED, so it does not stay in the level after the
     * test.
     */
    private static void weg(GameTestHelper helper, ServerPlayer player) {
        helper.getLevel().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
    }

    /**
     * helper.spawn takes a structure-relative position, so no absolutePos is needed here. Fixing
     * the scale at 1 and the baby flag at false means every spawned guh is an adult of the same
     * size.
     */
    private static GuhEntity guh(GameTestHelper helper, GuhVariant variant, int x, int y, int z) {
        GuhEntity guh = helper.spawn(ModEntities.GUH.get(), new BlockPos(x, y, z));
        guh.setVariant(variant);
        guh.setGuhScale(1.0F);
        guh.setBaby(false);
        return guh;
    }

    /**
     * The guh is tamed only after guh() has set its variant. Taming is what records the variant on
     * the owner's page, as the WildEnTam test checks.
     */
    private static GuhEntity tam(GameTestHelper helper, GuhVariant variant, int x, int y, int z, ServerPlayer baas) {
        GuhEntity guh = guh(helper, variant, x, y, z);
        guh.tame(baas);
        return guh;
    }

    /** Elke buitenbiome heeft zijn guh, en er zijn er zes die allemaal verschillen. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 40)
    public static void einde2BiomeguhsVariantVoor(GameTestHelper helper) {
        // Each outer biome id has to map to its own variant.
        helper.assertTrue(Biomeguhs.variantVoor(Einde2Ids.GATENKAASHEUVELS) == GuhVariant.KORSTGUH,
                "Gatenkaasheuvels: Korstguh");
        helper.assertTrue(Biomeguhs.variantVoor(Einde2Ids.KORSTWOESTIJN) == GuhVariant.DUINGUH,
                "Korstwoestijn: Duinguh");
        helper.assertTrue(Biomeguhs.variantVoor(Einde2Ids.KRUIMELWOLKEN) == GuhVariant.KRUIMELGUH,
                "Kruimelwolken: Kruimelguh");
        helper.assertTrue(Biomeguhs.variantVoor(Einde2Ids.SCHIMMELKAASVLAKTE) == GuhVariant.SCHIMMELGUH,
                "Schimmelkaasvlakte: Schimmelguh");
        helper.assertTrue(Biomeguhs.variantVoor(Einde2Ids.KRISTALKAASKLIPPEN) == GuhVariant.KRISTALGUH,
                "Kristalkaasklippen: Kristalguh");
        helper.assertTrue(Biomeguhs.variantVoor(Einde2Ids.KNABBELKOORBOS) == GuhVariant.KOORGUH,
                "Knabbelkoorbos: Koorguh");
        // The main island biome maps to null, so no biome guh belongs there.
        helper.assertTrue(Biomeguhs.variantVoor(Einde2Ids.GUHEINDE) == null, "the main island and old chunks: none");
        // Each biome in BUITEN is mapped and the distinct results are counted. A variant shared by
        // two biomes lowers the count, and a null from an unmapped biome counts as one extra
        // distinct value.
        helper.assertTrue(Einde2Ids.BUITEN.stream().map(Biomeguhs::variantVoor).distinct().count() == 6,
                "six biomes, six different guhs");
        // En de zes passen in de boekerij: een echte variant, nooit gerold in de
        // Guhmensie, telt en heeft z'n blad.
        for (GuhVariant v : E2BiomeguhsFeature.GUHS) {
            // A weight of 0 keeps the variant out of the random roll, while isBuitenGuh marks it
            // as a biome guh and not a character.
            helper.assertTrue(v.isBuitenGuh() && !v.isCharacter() && v.weight == 0,
                    v + " is a real variant that is never rolled in the Guhmensie");
            // The variant must be in both GuhDex sets: the tameable one and the one that counts
            // toward the total.
            helper.assertTrue(nl.qualero.guhs.quest.GuhDex.TAMEABLE.contains(v)
                            && nl.qualero.guhs.quest.GuhDex.TELLEND.contains(v),
                    v + " has a page that counts and can get a star");
            // Kristalguh, Schimmelguh and Koorguh are exempt from the VariantGedragen lookup;
            // their behaviour is checked by their own tests below. Every other biome guh needs a
            // non-null entry.
            helper.assertTrue(v == GuhVariant.KRISTALGUH || v == GuhVariant.SCHIMMELGUH || v == GuhVariant.KOORGUH
                            || nl.qualero.guhs.feature.verhaal.VariantGedragen.van(v) != null,
                    v + " has its behaviour");
        }
        // All the checks above run synchronously, so the test can succeed straight away.
        helper.succeed();
    }

    /** Geen biome of te veel: er komt er geen bij. Niet op grond waar hij niet hoort. */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 200)
    public static void einde2BiomeguhsWildEnTam(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer p = speler(helper, 4, 2, 4);
        // The level's own random source is handed to op and aanvullen.
        RandomSource random = level.getRandom();

        // When the variant is null, op spawns nothing.
        helper.assertTrue(Biomeguhs.op(level, helper.absolutePos(new BlockPos(2, 2, 2)), null, random) == null,
                "no biome of the outer islands: nothing comes");
        // A variant outside the six biome guhs, such as MINT, is refused.
        helper.assertTrue(Biomeguhs.op(level, helper.absolutePos(new BlockPos(2, 2, 2)), GuhVariant.MINT, random) == null,
                "only the six biome guhs");

        // Puts stone under (6, 2, 6), so a Duinguh asked for there stands on plain stone and not
        // on island ground.
        helper.setBlock(new BlockPos(6, 1, 6), Blocks.STONE);
        helper.assertTrue(Biomeguhs.op(level, helper.absolutePos(new BlockPos(6, 2, 6)), GuhVariant.DUINGUH, random) == null,
                "not on island ground: nothing comes");

        // Een wilde Korstguh op kaaskorst.
        GuhEntity a = Biomeguhs.op(level, helper.absolutePos(new BlockPos(2, 2, 2)), GuhVariant.KORSTGUH, random);
        // op returns the spawned guh. It must have the asked variant and count as wild.
        helper.assertTrue(a != null && a.getVariant() == GuhVariant.KORSTGUH && Biomeguhs.isWild(a),
                "a wild Korstguh on kaaskorst");
        // A wild biome guh is never saved and may be despawned at any distance, here 999.
        helper.assertTrue(a.isKomEnGaGuh() && !a.shouldBeSaved() && a.removeWhenFarAway(999),
                "it comes and goes: never saved");
        // A single wild guh does not yet reach the cap.
        helper.assertTrue(!Biomeguhs.vol(level, p), "one is not full");

        // A Koorguh at (6, 2, 2) joins the Korstguh at (2, 2, 2). Both are within 64 blocks of the
        // player at (4, 2, 4), and two wild guhs of different kinds are enough to make vol true.
        GuhEntity b = Biomeguhs.op(level, helper.absolutePos(new BlockPos(6, 2, 2)), GuhVariant.KOORGUH, random);
        helper.assertTrue(b != null && Biomeguhs.vol(level, p), "two within 64 blocks: full (all kinds count together)");
        // While the cap is full, aanvullen returns null and the variant chooser passed to it does
        // not matter.
        helper.assertTrue(Biomeguhs.aanvullen(level, p, random, pos -> GuhVariant.KRISTALGUH) == null,
                "full: the top-up brings nothing");
        // Removing the second guh drops the wild count back to one.
        b.discard();

        helper.assertTrue(!Biomeguhs.vol(level, p), "one left: room again");

        // Tam is hij niet meer wild: telt niet meer mee en blijft bewaard.
        // En de speler krijgt zijn blad en zijn ster.
        a.tame(p);
        // The seen and tamed sets live in the server-wide world data, keyed by the player's UUID.
        nl.qualero.guhs.world.GuhWorldData.PlayerData data =
                nl.qualero.guhs.world.GuhWorldData.get(level.getServer()).player(p.getUUID());
        // Taming a biome guh marks its variant as both seen and tamed for the owner.
        helper.assertTrue(data.seen.contains(GuhVariant.KORSTGUH) && data.tamed.contains(GuhVariant.KORSTGUH),
                "the page and its star");

        // After tame, the same guh is no longer wild or come-and-go, and it is saved.
        helper.assertTrue(!Biomeguhs.isWild(a) && !a.isKomEnGaGuh() && a.shouldBeSaved(), "a tamed one stays");
        // The only wild guh left has been tamed, so nothing counts toward the cap any more.
        helper.assertTrue(!Biomeguhs.vol(level, p), "and does not count for the caps");
        // succeedWhen runs the lambda every tick until it no longer throws. Because the welcome
        // flag is set some time after taming, the cleanup below runs only once the flag is seen.
        helper.succeedWhen(() -> {
            // Zijn baas hoort wat hij kan.
            helper.assertTrue(a.getPersistentData().getBooleanOr("guhs_einde2_biomeguhs_welkom", false),
                    "its owner heard what it can do");
            a.discard();
            weg(helper, p);
        });
    }

    /** Sluipt zijn baas ernaast, dan rolt een tamme Korstguh op tot een bal die je kunt wegduwen. */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 500)
    public static void einde2BiomeguhsKorstbal(GameTestHelper helper) {
        // The owner stands two blocks from the tamed Korstguh, and a wild one sits at (2, 2, 6) to
        // show that only a tamed one reacts.
        ServerPlayer p = speler(helper, 4, 2, 2);
        GuhEntity guh = tam(helper, GuhVariant.KORSTGUH, 4, 2, 4, p);
        GuhEntity wild = guh(helper, GuhVariant.KORSTGUH, 2, 2, 6);
        // Health is recorded before any rolling, so the test can later check that the push did no
        // harm.
        float gezond = guh.getHealth();

        // Nog niet gerold: een duw doet niets.
        double[] x0 = new double[1];
        // Before rolling up, duw returns false and does not move the guh.
        helper.assertTrue(!Korstbal.opgerold(guh) && !Korstbal.duw(guh, new Vec3(1, 0, 0), 0.5, p),
                "not rolled up: a push does nothing");

        helper.startSequence()
                .thenIdle(20)
                .thenExecute(() -> {
                    // After 20 ticks of standing next to it, the guh is still unrolled: being
                    // close is not enough without sneaking.
                    helper.assertTrue(!Korstbal.opgerold(guh), "its owner stands next to it: nothing yet");
                    // Sneaking next to its owner is what makes the guh roll up.
                    p.setShiftKeyDown(true);
                })
                // Zijn baas sluipt ernaast: hij rolt op
                .thenWaitUntil(() -> helper.assertTrue(Korstbal.opgerold(guh),
                        "its owner sneaks next to it: it rolls up"))
                .thenExecute(() -> {
                    // Sneaking is released at once; the later checks show the ball stays rolled
                    // without it.
                    p.setShiftKeyDown(false);
                    // The wild one never rolls, even while the player sneaks nearby.
                    helper.assertTrue(!Korstbal.opgerold(wild), "a wild one does no tricks");
                    // The starting x is stored in the one-element array, because the lambdas
                    // cannot assign a local variable.
                    x0[0] = guh.getX();
                    // A push of strength 0.5 along +x is accepted only because the guh is rolled
                    // up now.
                    helper.assertTrue(Korstbal.duw(guh, new Vec3(1, 0, 0), 0.5, p), "a push");

                })
                .thenWaitUntil(() -> helper.assertTrue(Math.abs(guh.getX() - x0[0]) > 1.0,
                        "the ball rolls: " + (guh.getX() - x0[0])))
                .thenExecute(() -> helper.assertTrue(guh.getHealth() == gezond && Korstbal.opgerold(guh),
                        "unhurt, still a ball"))
                // En hij blijft niet rollen: na zijn tijd ontvouwt hij zich.
                .thenWaitUntil(() -> helper.assertTrue(!Korstbal.opgerold(guh),
                        "left alone it unrolls"))
                .thenExecute(() -> {
                    // The room box is one block at the structure origin, inflated and then moved
                    // by 4 in x and z. In x it spans origin - 5 to origin + 14 (the same in z),
                    // and in y it spans origin - 4 to origin + 5.
                    BlockPos kamer = helper.absolutePos(BlockPos.ZERO);
                    helper.assertTrue(new net.minecraft.world.phys.AABB(kamer).inflate(9, 4, 9)
                                    .move(4, 0, 4).contains(guh.position()),
                            "it stayed in the room");
                    // The player is removed after the ball has unrolled and is checked to be
                    // inside the room.
                    weg(helper, p);
                })
                .thenSucceed();
    }

    /** Een kaasgat heeft vier wanden en een bodem en is precies één blok diep. */
    @GuhTest(template = HEUVEL, batch = BATCH, timeoutTicks = 300)
    public static void einde2BiomeguhsKaasgat(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        // The hole in the HEUVEL template sits at relative (4, 2, 4).
        BlockPos gat = helper.absolutePos(new BlockPos(4, 2, 4));
        // A block one deep with walls on all four sides counts as a kaasgat.
        helper.assertTrue(KaasgatDutje.isGat(level, gat), "one block deep, walls all round: a kaasgat");
        // An open floor position without walls is not a hole.
        helper.assertTrue(!KaasgatDutje.isGat(level, helper.absolutePos(new BlockPos(2, 3, 2))),
                "the open floor is no hole");
        // Searching from (6, 3, 6) with range 8 finds exactly that hole, two blocks away in x and
        // z and one block lower.
        helper.assertTrue(gat.equals(KaasgatDutje.zoekGat(level,
                        helper.absolutePos(new BlockPos(6, 3, 6)), 8)),
                "found from the hill");
        // With range 1 the same hole, two blocks off horizontally, is out of reach.
        helper.assertTrue(KaasgatDutje.zoekGat(level, helper.absolutePos(new BlockPos(6, 3, 6)), 1) == null,
                "not that close");

        ServerPlayer p = speler(helper, 6, 3, 6);
        GuhEntity guh = tam(helper, GuhVariant.KORSTGUH, 4, 2, 4, p);
        // The tamed Korstguh is placed straight into the hole and put to sleep. The test checks it
        // is still asleep after 20 ticks and then waits for it to wake.
        KaasgatDutje.slaap(guh, 40);
        // While it sleeps, three things hold at once: it is rolled up, it carries GuhHooks flag
        // 4096, and GuhHooks reports it busy.
        helper.assertTrue(Korstbal.opgerold(guh) && GuhHooks.heeft(guh, 4096)
                        && GuhHooks.isBezig(guh),
                "asleep in its hole: a ball, eyes shut");

        helper.startSequence()
                .thenIdle(20)
                .thenExecute(() -> helper.assertTrue(Korstbal.opgerold(guh), "still asleep"))
                .thenWaitUntil(() -> helper.assertTrue(!Korstbal.opgerold(guh)
                                && !GuhHooks.heeft(guh, 4096), "awake again"))
                .thenExecute(() -> weg(helper, p))
                .thenSucceed();
    }

    /** Een Duinguh die stilstaat op kruimelzand graaft zich in. */
    @GuhTest(template = ZAND, batch = BATCH, timeoutTicks = 500)
    public static void einde2BiomeguhsDuingraver(GameTestHelper helper) {
        // The owner stands next to the Duinguh at (2, 2, 2), which the assertions treat as
        // kruimelzand. A second Duinguh is placed on kaaskorst, and a plain guh is added for the
        // sinking check.
        ServerPlayer p = speler(helper, 3, 2, 3);
        GuhEntity guh = tam(helper, GuhVariant.DUINGUH, 2, 2, 2, p);
        GuhEntity opKorst = tam(helper, GuhVariant.DUINGUH, 7, 2, 2, p);
        GuhEntity gewoon = guh(helper, GuhVariant.NORMAL, 7, 2, 7);
        // Both Duinguhs are ordered to sit so they stay still, which digging in needs.
        guh.setOrderedToSit(true);
        opKorst.setOrderedToSit(true);

        // Kruimelzand is recognised as the mod's block, and vanilla sand does not count.
        helper.assertTrue(Biomeguhs.isKruimelzand(E2BiomesFeature.KRUIMELZAND.get().defaultBlockState())
                        && !Biomeguhs.isKruimelzand(net.minecraft.world.level.block.Blocks.SAND.defaultBlockState()),
                "kruimelzand is known by its id");
        // Only the Duinguh variant is marked as never sinking; the plain guh is not.
        helper.assertTrue(Biomeguhs.zaktNiet(guh) && !Biomeguhs.zaktNiet(gewoon),
                "only the Duinguh never sinks");

        helper.startSequence()
                .thenIdle(5)
                .thenExecute(() -> helper.assertTrue(Duingraver.opZand(guh)
                                && !Duingraver.opZand(opKorst) && !Duingraver.ingegraven(guh),
                        "on the sand, not dug in yet"))
                // Hij staat stil en graaft zich in.
                .thenWaitUntil(() -> helper.assertTrue(Duingraver.ingegraven(guh),
                        "standing still on kruimelzand: it digs in"))
                .thenIdle(20)
                .thenExecute(() -> {
                    helper.assertTrue(Duingraver.ingegraven(guh) && !Duingraver.ingegraven(opKorst),
                            "it stays dug in; the one on kaaskorst never digs");
                    // Zijn baas loopt door: eruit en achteraan.
                    guh.setOrderedToSit(false);
                    // Once the guh no longer sits and the owner moves to (7, 2, 7), the guh has to
                    // come out of the sand to follow.
                    zetNeer(helper, p, 7, 2, 7);
                })
                .thenWaitUntil(() -> helper.assertTrue(!Duingraver.ingegraven(guh),
                        "its owner walked off: it pops up to follow"))
                .thenExecute(() -> weg(helper, p))
                .thenSucceed();
    }

    /** Een Kruimelguh zweeft langzaam naar beneden, een gewone guh valt. */
    @GuhTest(template = HEUVEL, batch = BATCH, timeoutTicks = 400)
    public static void einde2BiomeguhsKruimelzweef(GameTestHelper helper) {
        // Both guhs start at y 8 of the hill template, high enough to fall for a while.
        GuhEntity kruimel = guh(helper, GuhVariant.KRUIMELGUH, 2, 8, 2);
        GuhEntity gewoon = guh(helper, GuhVariant.NORMAL, 6, 8, 6);
        // The kruimelwolken carry only the Kruimelguh variant.
        helper.assertTrue(nl.qualero.guhs.feature.einde2.biomes.Wolken.draagt(kruimel)
                        && !nl.qualero.guhs.feature.einde2.biomes.Wolken.draagt(gewoon),
                "the kruimelwolken carry a Kruimelguh and nobody else");

        helper.startSequence()
                .thenIdle(14)
                .thenExecute(() -> {
                    // After 14 ticks the Kruimelguh still floats and has not landed.
                    helper.assertTrue(Kruimelzweef.zweeft(kruimel) && !kruimel.onGround(),
                            "it floats");
                    // Its downward speed stays at or above -0.11 blocks per tick.
                    helper.assertTrue(kruimel.getDeltaMovement().y >= -0.11,
                            "never faster than a crumb: " + kruimel.getDeltaMovement().y);
                    // Een gewone guh valt gewoon: hij zweeft niet mee.
                    helper.assertTrue(gewoon.getY() < kruimel.getY() - 1.0,
                            "a plain guh is far below it by now: " + gewoon.getY() + " / " + kruimel.getY());
                })
                .thenWaitUntil(() -> helper.assertTrue(kruimel.onGround() && !Kruimelzweef.zweeft(kruimel),
                        "landed: the flag is off"))
                .thenSucceed();
    }

    /** Een tamme Schimmelguh is een lamp, een wilde niet. En het licht verdwijnt met hem. */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 300)
    public static void einde2BiomeguhsSchimmellamp(GameTestHelper helper) {
        // The tamed Schimmelguh sits so its light stays in one place. The wild one gets no AI, so
        // it cannot wander.
        ServerLevel level = helper.getLevel();
        ServerPlayer p = speler(helper, 3, 2, 3);
        GuhEntity lamp = tam(helper, GuhVariant.SCHIMMELGUH, 2, 2, 6, p);
        GuhEntity wild = guh(helper, GuhVariant.SCHIMMELGUH, 6, 2, 6);
        lamp.setOrderedToSit(true);
        wild.setNoAi(true);

        // This array holds the light position so the later lambda in the sequence can read it.
        final BlockPos[] plek = new BlockPos[1];
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(Schimmellamp.gloeit(lamp)
                                && Schimmellamp.lichtVan(lamp) != null,
                        "tamed: it glows, with a real light"))
                .thenIdle(15)
                .thenExecute(() -> {
                    // lichtVan returns the light block the guh has placed, which may be off the
                    // spot lichtPlek reports.
                    plek[0] = Schimmellamp.lichtVan(lamp);
                    // The light may be up to two blocks (Manhattan distance) from the spot
                    // lichtPlek reports, and it must be the Schimmelguh light block.
                    helper.assertTrue(plek[0] != null && plek[0].distManhattan(Schimmellamp.lichtPlek(lamp)) <= 2
                                    && level.getBlockState(plek[0]).is(E2BiomeguhsFeature.SCHIMMELGUH_LICHT.get()),
                            "the light stays while the guh is there");
                    // The block light level at that spot must be exactly 12.
                    helper.assertTrue(level.getBrightness(LightLayer.BLOCK, plek[0]) == 12,
                            "as bright as a lamp: " + level.getBrightness(LightLayer.BLOCK, plek[0]));
                    // Een wilde gloeit niet.
                    helper.assertTrue(!Schimmellamp.gloeit(wild)
                                    && !level.getBlockState(Schimmellamp.lichtPlek(wild))
                                    .is(E2BiomeguhsFeature.SCHIMMELGUH_LICHT.get()),
                            "a wild one is no lamp");
                    // Discarding the lamp is what should make its light block turn back into air.
                    lamp.discard();
                })
                .thenWaitUntil(() -> helper.assertTrue(level.getBlockState(plek[0]).isAir(),
                        "the guh is gone: so is its light"))
                .thenExecute(() -> weg(helper, p))
                .thenSucceed();
    }

    /**
     * A tamed Kristalguh with its owner nearby finds one kristalkaas brokje per day; a wild one
     * finds nothing.
     */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 200)
    public static void einde2BiomeguhsKristalneus(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer p = speler(helper, 3, 2, 3);
        GuhEntity guh = tam(helper, GuhVariant.KRISTALGUH, 5, 2, 5, p);
        GuhEntity wild = guh(helper, GuhVariant.KRISTALGUH, 2, 2, 6);
        // Only the tamed guh is ordered to sit; the wild one keeps its AI.
        guh.setOrderedToSit(true);

        helper.startSequence()
                // Wacht tot ze staan.
                .thenWaitUntil(() -> helper.assertTrue(guh.onGround() && wild.onGround(), "they stand"))
                .thenExecute(() -> {
                    // Een wilde vindt niets.
                    helper.assertTrue(!Kristalneus.magVinden(wild) && !Kristalneus.vind(wild),
                            "a wild one finds nothing for anybody");
                    // vind both reports success and drops the brokje.
                    helper.assertTrue(Kristalneus.magVinden(guh) && Kristalneus.vind(guh),
                            "the tamed one finds a brokje");

                    // This is the same room box as in the Korstbal test: one block at the origin,
                    // inflated by 9, 4, 9 and moved by 4 in x and z.
                    var kamer = new net.minecraft.world.phys.AABB(helper.absolutePos(BlockPos.ZERO))
                            .inflate(9, 4, 9).move(4, 0, 4);
                    // Item counts are summed, not entities counted, so a stack of two would be
                    // caught as well.
                    long brokjes = level.getEntitiesOfClass(ItemEntity.class, kamer,
                                    i -> i.getItem().is(E2BiomesFeature.KRISTALKAAS_BROKJE.get()))
                            .stream().mapToInt(i -> i.getItem().getCount()).sum();
                    helper.assertTrue(brokjes == 1,
                            "exactly one kristalkaasbrokje: " + brokjes);

                    // Vandaag al gevonden: niet nog eens.
                    helper.assertTrue(!Kristalneus.magVinden(guh) && !Kristalneus.vind(guh),
                            "not again today");

                    // The test writes the value of vandaag into the stored day key directly, after
                    // which magVinden reports true again.
                    guh.getPersistentData().putLong("guhs_einde2_biomeguhs_brokdag", Kristalneus.vandaag(guh));
                    helper.assertTrue(Kristalneus.magVinden(guh), "a new day, a new chance");

                    // En niet zonder baas in de buurt.
                    zetNeer(helper, p, 7, 2, 7);
                    // Moving the owner to (7, 2, 7) and switching to spectator mode makes
                    // magVinden false.
                    p.setGameMode(GameType.SPECTATOR);
                    helper.assertTrue(!Kristalneus.magVinden(guh), "not without its owner around");

                    weg(helper, p);
                })
                .thenSucceed();
    }

    /** Een Koorguh zingt mee zolang er een plaat speelt. */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 400)
    public static void einde2BiomeguhsKoorzang(GameTestHelper helper) {
        ServerPlayer p = speler(helper, 3, 2, 3);
        GuhEntity guh = tam(helper, GuhVariant.KOORGUH, 4, 2, 4, p);
        GuhEntity gewoon = guh(helper, GuhVariant.NORMAL, 6, 2, 6);
        guh.setOrderedToSit(true);

        // The jukebox is loaded with a disc without playing it, and stop is called so that nothing
        // plays at the start.
        BlockPos pos = new BlockPos(1, 2, 1);
        helper.setBlock(pos, Blocks.JUKEBOX);
        JukeboxBlockEntity jukebox = helper.getBlockEntity(pos, JukeboxBlockEntity.class);
        jukebox.setSongItemWithoutPlaying(new ItemStack(Items.MUSIC_DISC_CAT));
        jukebox.getSongPlayer().stop(helper.getLevel(), jukebox.getBlockState());

        // Het koor telt dubbel op de Disco-dynamo.
        helper.assertTrue(Biomeguhs.discoFactor(guh) == 2 && Biomeguhs.discoFactor(gewoon) == 1,
                "a Koorguh counts double on the Disco-dynamo");

        // Nothing plays for the first 45 ticks, so the Koorguh must not be singing.
        helper.startSequence()
                .thenIdle(45)
                .thenExecute(() -> {
                    helper.assertTrue(!Koorzang.zingt(guh), "no music: no song");
                    // The disc is forced to play, which should start the Koorguh singing.
                    jukebox.tryForcePlaySong();
                })
                .thenWaitUntil(() -> helper.assertTrue(Koorzang.zingt(guh),
                        "the record plays: it sings along"))
                .thenExecute(() -> {
                    // Een gewone Guh doet geen truc.
                    helper.assertTrue(!Trucs.doet(gewoon), "a plain guh only dances");
                    // Stopping the song player should make the Koorguh stop singing.
                    jukebox.getSongPlayer().stop(helper.getLevel(), jukebox.getBlockState());
                })
                .thenWaitUntil(() -> helper.assertTrue(!Koorzang.zingt(guh),
                        "the music stopped, so does the Koorguh"))
                .thenExecute(() -> weg(helper, p))
                .thenSucceed();
    }
}
