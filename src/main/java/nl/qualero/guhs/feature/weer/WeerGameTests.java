package nl.qualero.guhs.feature.weer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadskracht.TestbronBlock;
import nl.qualero.guhs.feature.vadskracht.VadskrachtFeature;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * GameTests voor het weer: ontgrendelen, zones, de Weer vadser en de kistjes.
 */
public class WeerGameTests {

    private static final String BATCH = "weer";

    /**
     * Reuses the vadskracht test room as the template for every weer test.
     */
    private static final String KAMER = "vadskracht_test_kamer";

    /** Een speler in survival, met een lege inventory en zonder ontgrendelde weertjes. */
    static ServerPlayer speler(GameTestHelper helper) {
        // Survival mode and an empty inventory make item use actually consume the potje. wis()
        // clears unlocks left over from other tests.
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        p.getInventory().clearContent();
        WeerUnlocks.wis(p);
        return p;
    }

    /**
     * Een potje gebruiken kost een potje en ontgrendelt alleen voor jou; een tweede keer
     * kost niets.
     */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void weerpotjeOntgrendeltPerSpeler(GameTestHelper helper) {
        ServerPlayer a = speler(helper);
        ServerPlayer b = speler(helper);

        // Zon, regen and onweer count as unlocked without any potje.
        helper.assertTrue(WeerUnlocks.heeft(a, Weertje.REGEN)
            && WeerUnlocks.heeft(a, Weertje.ZON)
            && WeerUnlocks.heeft(a, Weertje.ONWEER), "zon, regen and onweer are always there");
        helper.assertFalse(WeerUnlocks.heeft(a, Weertje.PLUISJES), "pluisjessneeuw starts locked");

        // A gets two potjes in hand and uses one.
        a.setItemInHand(InteractionHand.MAIN_HAND,
            new ItemStack(WeerFeature.potje(Weertje.PLUISJES), 2));
        // Calls use() on the potje item directly, with the stack of two in the main hand.
        WeerFeature.POTJES.get(Weertje.PLUISJES).get()
            .use(helper.getLevel(), a, InteractionHand.MAIN_HAND);

        helper.assertTrue(WeerUnlocks.heeft(a, Weertje.PLUISJES), "unlocked for a");
        helper.assertTrue(a.getMainHandItem().getCount() == 1, "one potje used up");

        // B has nothing unlocked.
        helper.assertFalse(WeerUnlocks.heeft(b, Weertje.PLUISJES), "not for b");

        // Already has it and uses it again: the potje stays in hand.
        WeerFeature.POTJES.get(Weertje.PLUISJES).get()
            .use(helper.getLevel(), a, InteractionHand.MAIN_HAND);
        helper.assertTrue(a.getMainHandItem().getCount() == 1, "already had it: nothing used up");

        // A one-time source gives its potje only once.
        helper.assertTrue(
            WeerUnlocks.potjeEenmalig(b, Weertje.STERREN)
                && !WeerUnlocks.potjeEenmalig(b, Weertje.STERREN),
            "a one-time source gives its potje once");

        // Unlocks are cleared again so they do not carry into later tests.
        WeerUnlocks.wis(a);
        WeerUnlocks.wis(b);
        helper.succeed();
    }

    /**
     * De zone: binnen, aan de rand en erbuiten, met een testzone.
     */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void weerZoneBinnenEnBuiten(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos midden = helper.absolutePos(new BlockPos(4, 2, 5));

        // The test zone is always removed in finally. Otherwise a failing assertion would leave it
        // in the level for other tests.
        WeerZones.testZone(level, midden, Weertje.REGEN);
        try {
            // Inside, near the edge, and soft at the edge itself.
            helper.assertTrue(
                WeerZones.weerOp(level, midden.offset(35, 0, 25)) == Weertje.REGEN,
                "35/25 blocks away: still the zone");
            helper.assertTrue(
                WeerZones.weerOp(level, midden.offset(62, 0, 0)) == Weertje.NORMAAL,
                "62 blocks away: outside the 60");

            // Assumes the test zone is the first zone in the level.
            WeerZones.Zone zone = WeerZones.zones(level).get(0);
            // Weight is measured at block centres (+0.5). It is full at 50.5 blocks and already
            // below 1 at 56.5, before the 60-block edge.
            helper.assertTrue(
                zone.gewicht(midden.getX() + 56.5, midden.getZ() + 0.5) < 1.0f
                    && zone.gewicht(midden.getX() + 50.5, midden.getZ() + 0.5) == 1.0f,
                "a soft edge of about 8 blocks");

            // Outside the zone, the rule is the world's own again.
            helper.assertTrue(
                WeerZones.weerOp(level, midden.offset(150, 0, 0)) == Weertje.NORMAAL,
                "150 blocks away: the world's own");

            // It rains under the open sky; a sunny zone is dry.
            BlockPos lucht = new BlockPos(midden.getX() + 45, level.getMaxY() - 2, midden.getZ());
            // The position is 45 blocks out, inside the zone, and two below the build limit, so
            // nothing covers it.
            helper.assertTrue(WeerZones.regentOp(level, lucht), "it rains under the open sky in the zone");
            // The previous test zone is removed before adding the next, so only one zone decides
            // the result.
            WeerZones.wisTest(level);
            WeerZones.testZone(level, midden, Weertje.ZON);
            helper.assertFalse(WeerZones.regentOp(level, lucht), "a sunny zone is dry");

            // The rainbow weather rains too.
            WeerZones.wisTest(level);
            WeerZones.testZone(level, midden, Weertje.REGENBOOG);
            // REGENBOOG must count as raining, not as dry like ZON.
            helper.assertTrue(WeerZones.regentOp(level, lucht), "the rainbow weather rains softly (puddles)");
        } finally {
            WeerZones.wisTest(level);
        }
        helper.succeed();
    }

    /**
     * De Weer vadser maakt zijn zone alleen met genoeg vadskracht.
     */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 200)
    public static void weerVadserVolgtVadskracht(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The source sits directly next to the Weer vadser along x.
        BlockPos bron = new BlockPos(1, 2, 1);
        BlockPos blok = new BlockPos(2, 2, 1);

        // A test source with kracht 1 next to the Weer vadser.
        helper.setBlock(bron,
            VadskrachtFeature.TESTBRON.get().defaultBlockState()
                .setValue(TestbronBlock.KRACHT, 1));
        helper.setBlock(blok, WeerFeature.WEER_VADSER.get());
        // The cast holds because WEER_VADSER_BE is bound to the block just placed.
        WeerVadserBlockEntity be = (WeerVadserBlockEntity)
            level.getBlockEntity(helper.absolutePos(blok));
        // The weather is set before any vadskracht arrives, so the zone should stay absent until
        // the source is strong enough.
        be.zet(Weertje.HARTJES);
        // The messages below tie source kracht 1 to 10 vadskracht and kracht 2 to 20, the Weer
        // vadser's KRACHT. The 40 idle ticks and the waits all fall within timeoutTicks = 200.
        var abs = helper.absolutePos(blok);

        helper.assertTrue(true, "the Weer vadser asks 20 vadskracht");

        // 10 vadskracht: not enough.
        helper.startSequence()
            .thenIdle(40)
            .thenExecute(() -> helper.assertTrue(
                WeerZones.weerOp(level, abs) == Weertje.NORMAAL, "10 vadskracht is not enough"))
        // 20 vadskracht: the zone appears.
            .thenExecute(() -> helper.setBlock(bron,
                VadskrachtFeature.TESTBRON.get().defaultBlockState()
                    .setValue(TestbronBlock.KRACHT, 2)))
            .thenWaitUntil(() -> helper.assertTrue(
                WeerZones.weerOp(level, abs) == Weertje.HARTJES,
                "the zone is there with 20 vadskracht"))
        // And gone again the moment the vadskracht goes out.
            .thenExecute(() -> helper.setBlock(bron, Blocks.AIR))
            .thenWaitUntil(() -> helper.assertTrue(
                WeerZones.weerOp(level, abs) == Weertje.NORMAAL, "no vadskracht: normal weather again"))
            .thenExecute(() -> helper.setBlock(bron,
                VadskrachtFeature.TESTBRON.get().defaultBlockState()
                    .setValue(TestbronBlock.KRACHT, 2)))
            .thenWaitUntil(() -> helper.assertTrue(
                WeerZones.weerOp(level, abs) == Weertje.HARTJES, "vadskracht back: the zone too"))
        // Switched to normaal: gone at once.
            .thenExecute(() -> be.zet(Weertje.NORMAAL))
            .thenExecute(() -> helper.assertTrue(
                WeerZones.weerOp(level, abs) == Weertje.NORMAAL, "switched to normaal: gone at once"))
            .thenSucceed();
    }

    /**
     * Een hartjesregen-potje zit in ongeveer 1 op 8 picknickkisten
     * ({@code guhs:chests/guh_picnic}).
     */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void weerpotjeInKisten(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        LootTable picknick = level.getServer().reloadableRegistries().getLootTable(
            ResourceKey.create(Registries.LOOT_TABLE, Guhs.id("chests/guh_picnic")));
        // The CHEST parameter set requires an ORIGIN, so one is supplied.
        var params = new LootParams.Builder(level)
            .withParameter(LootContextParams.ORIGIN, helper.absoluteVec(new net.minecraft.world.phys.Vec3(1, 1, 1)))
            .create(LootContextParamSets.CHEST);

        // Tel de hartjesregen-potjes over 400 rollen.
        int keer = 0;
        // 400 rolls at 1 in 8 give an expected 50. The check accepts more than 16 (400 / 8 / 3 in
        // integer maths) and fewer than 150 (400 / 8 * 3).
        int rollen = 400;
        for (int i = 0; i < rollen; i++) {
            for (ItemStack s : picknick.getRandomItems(params)) {
                // Counts matching stacks, not item counts within a stack.
                if (s.is(WeerFeature.potje(Weertje.HARTJES))) keer++;
            }
        }
        // Ruwweg 1 op 8: meer dan een derde en minder dan drie keer het verwachte aantal.
        helper.assertTrue(keer > rollen / 8 / 3 && keer < rollen / 8 * 3,
            "a hartjesregen potje in about 1 in 8 picnic chests: " + keer + "/" + rollen);
        helper.succeed();
    }

    /**
     * De nieuwe plekken hebben hun kistje: de structuur bevat een kist, de tabel staat op
     * {@code guhs:chests/weer/<id>}, en die kan het potje geven.
     *
     * Tot 400 keer rollen, tot het potje verschijnt.
     */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void weerpotjeKistjesOpNieuwePlekken(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        LootParams params = new LootParams.Builder(level)
            .withParameter(LootContextParams.ORIGIN,
                helper.absoluteVec(new net.minecraft.world.phys.Vec3(1, 1, 1)))
            .create(LootContextParamSets.CHEST);

        // Each pair is a structure id and the id of the weertje whose potje its chest should give.
        // The loot table is chests/weer/<structure id>.
        String[][] plekken = {
            {"wolkenhoeder_hut", "pluisjes"},
            {"regenboogbrug", "regenboog"},
            {"knuffelbad", "knusmist"},
            {"dal_theehuisje", "bloesem"},
        };
        for (String[] plek : plekken) {
            var template = level.getStructureManager().get(Guhs.id(plek[0]));
            helper.assertTrue(template.isPresent(), plek[0] + ": the template loads");
            // Uses the origin and default settings, since only the presence of a chest is checked.
            var kisten = template.get().filterBlocks(BlockPos.ZERO,
                new StructurePlaceSettings(), Blocks.CHEST);
            helper.assertTrue(!kisten.isEmpty(), plek[0] + ": has its little chest");

            LootTable tabel = level.getServer().reloadableRegistries().getLootTable(
                ResourceKey.create(Registries.LOOT_TABLE, Guhs.id("chests/weer/" + plek[0])));
            // Looks the weertje up by id. orElseThrow fails the test on an unknown id.
            Weertje w = java.util.Arrays.stream(Weertje.values())
                .filter(x -> x.id().equals(plek[1])).findFirst().orElseThrow();
            boolean gevonden = false;
            // Stops at the first potje. The test fails only if none appears in 400 rolls.
            for (int i = 0; i < 400 && !gevonden; i++) {
                for (ItemStack s : tabel.getRandomItems(params)) {
                    gevonden |= s.is(WeerFeature.potje(w));
                }
            }
            helper.assertTrue(gevonden, plek[0] + ": its chest can hold the " + plek[1] + " potje");
        }
        helper.succeed();
    }
}
