/*
 * GameTests in the raket batch, each run in the same template room. They check that delivering
 * materials builds stages, that three suited guhs board as crew, and that the moon's gravity is
 * lighter. Helpers create a survival mock player with an empty inventory, place a platform and
 * return its block entity, give items in stack-sized pieces, and count one item across all
 * inventory slots. Each test calls succeed after its assertions.
 */
package nl.qualero.guhs.feature.raket;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModEntities;

/**
 * GameTests voor de raket: leveren en bouwen, de bemanning die instapt, en
 * de lichtere zwaartekracht op de maan.
 */
public class RaketGameTests {

    private static final String BATCH = "raket";
    private static final String KAMER = "vadskracht_test_kamer";

    /**
     * The inventory is cleared so that tel counts only what the test itself gives.
     */
    static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        p.getInventory().clearContent();
        return p;
    }

    /**
     * The relative position is turned into an absolute one before the platform is placed, then the
     * block entity is read back from the level.
     */
    static LanceerplatformBlockEntity platform(GameTestHelper helper, BlockPos rel) {
        BlockPos pos = helper.absolutePos(rel);
        helper.getLevel().setBlock(pos, RaketFeature.LANCEERPLATFORM.get().defaultBlockState(), Block.UPDATE_ALL);
        return (LanceerplatformBlockEntity) helper.getLevel().getBlockEntity(pos);
    }

    /**
     * Splits like the spullen command, but nothing is dropped when the inventory is full.
     */
    static void geef(ServerPlayer p, Item item, int n) {
        while (n > 0) {
            ItemStack s = new ItemStack(item, Math.min(n, item.getDefaultMaxStackSize()));
            n -= s.getCount();
            p.getInventory().add(s);
        }
    }

    static int tel(ServerPlayer p, Item item) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            if (p.getInventory().getItem(i).is(item)) n += p.getInventory().getItem(i).getCount();
        }
        return n;
    }

    // --- romp en brandstof: leveren, bouwen ------------------------------------------

    @GuhTest(template = KAMER, batch = BATCH)
    public static void stappenLeverenEnBouwen(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        ServerLevel level = helper.getLevel();
        LanceerplatformBlockEntity be = platform(helper, new BlockPos(2, 1, 2));
        BlockPos pos = be.getBlockPos();

        // de romp: de eerste eis van de eerste stap
        RaketStappen.Stap romp = RaketStappen.STAPPEN.get(0);
        Item steen = romp.eisen().get(0).item().get();
        // 30 stones form only part of the first requirement, so this delivery must leave the stage
        // open.
        geef(p, steen, 30);

        // een portie is geen romp
        Raket.lever(level, pos, be, p, romp);
        // All 30 must be taken and counted under requirement 0, while klaar stays 0.
        helper.assertTrue(be.binnen(0) == 30 && be.klaar() == 0 && tel(p, steen) == 0,
                "a portion goes in, the stage is still open");

        // de rest erbij: nu wordt er gebouwd
        for (RaketStappen.Eis e : romp.eisen()) geef(p, e.item().get(), e.aantal());
        Raket.lever(level, pos, be, p, romp);
        helper.assertTrue(be.klaar() == 1, "the romp is done");
        // Those spare 30 stones remaining proves lever takes only what was still missing.
        helper.assertTrue(tel(p, steen) == 30, "only what was still needed was taken");
        // Part of the body must now stand at offset (2, 2, 0) from the platform.
        helper.assertTrue(level.getBlockState(pos.offset(2, 2, 0)).is(Blocks.WHITE_CONCRETE),
                "the body stands");

        // de brandstof
        be.zetKlaar(2);
        RaketStappen.Stap brandstof = RaketStappen.STAPPEN.get(2);
        for (RaketStappen.Eis e : brandstof.eisen()) geef(p, e.item().get(), e.aantal());
        Raket.lever(level, pos, be, p, brandstof);
        helper.assertTrue(be.klaar() == 3, "the fuel is in");
        // The player must hold as many empty buckets as the fuel stage's second requirement asks
        // for.
        helper.assertTrue(tel(p, Items.BUCKET) == brandstof.eisen().get(1).aantal(),
                "the saus buckets came back empty");

        helper.succeed();
    }

    // --- stap 4: bemanning --------------------------------------------------------

    @GuhTest(template = KAMER, batch = BATCH)
    public static void bemanningStaptIn(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        ServerLevel level = helper.getLevel();
        LanceerplatformBlockEntity be = platform(helper, new BlockPos(2, 1, 2));
        // With three stages done, the crew stage is next.
        be.zetKlaar(3);
        BlockPos pos = be.getBlockPos();

        for (int i = 0; i < 3; i++) {
            GuhEntity g = ModEntities.GUH.get().create(level, EntitySpawnReason.COMMAND);
            // The guhs stand at x + 3.5 + i, y + 1 and z + 4.5 from the platform, well inside the
            // 12-block box used below.
            g.snapTo(pos.getX() + 3.5 + i, pos.getY() + 1, pos.getZ() + 4.5, 0, 0);
            g.tame(p);
            if (i > 0) g.wear(GuhClothes.ASTRONAUTENPAKJE); // de eerste krijgt geen pakje
            level.addFreshEntity(g);
        }
        // Only two of the three guhs wear a suit, so boarding must fail.
        helper.assertFalse(Raket.bemanning(level, pos, be, p), "two astronauts are not a crew");
        for (GuhEntity g : Raket.astronauten(level, pos, p)) {
            helper.assertTrue(g.getClothes(GuhClothes.Slot.BODY) == GuhClothes.ASTRONAUTENPAKJE,
                    "only guhs in a suit count");
        }
        // Suits every guh within 12 blocks of the platform, so all three now count.
        level.getEntitiesOfClass(GuhEntity.class, new AABB(pos).inflate(12)).forEach(g -> g.wear(GuhClothes.ASTRONAUTENPAKJE));
        helper.assertTrue(Raket.bemanning(level, pos, be, p), "three astronauts: in they go");
        helper.assertTrue(be.klaar() == 4 && be.bemanning().size() == 3,
                "all four stages done, the crew is known");
        // bezig() above STAPPEN.size() is the state that lanceer treats as ready to launch.
        helper.assertTrue(be.bezig() > RaketStappen.STAPPEN.size(),
                "ready for the launch");

        helper.succeed();
    }

    // ------------------------------------------------------------------------------

    @GuhTest(template = KAMER, batch = BATCH)
    public static void maanIsLicht(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // Gravity is read after switching moon mode on and then off on the same player. With the
        // normal value of 0.08, the moon value must be below 0.04.
        KaasMaan.zwaarte(p, true);
        double licht = p.getAttributeValue(Attributes.GRAVITY);
        KaasMaan.zwaarte(p, false);
        double gewoon = p.getAttributeValue(Attributes.GRAVITY);
        helper.assertTrue(licht < gewoon * 0.5, "the moon's gravity is less than half");

        helper.succeed();
    }
}
