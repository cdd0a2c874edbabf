/*
 * Game tests for the fossil feature, run in the shared vadskracht test room as one batch. One test
 * drives a real broed from insertion to hatching with a test power source, and skips most of the
 * 24000 ticks through zetVoortgang. One checks the Oerguh bonuses on guhs that are created but
 * never added to the level. One rolls a chest loot table many times and checks that the fossil
 * rate lies in a broad window.
 */
package nl.qualero.guhs.feature.fossiel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.band.Band;
import nl.qualero.guhs.feature.vadskracht.Kisten;
import nl.qualero.guhs.feature.vadskracht.TestbronBlock;
import nl.qualero.guhs.feature.vadskracht.VadskrachtFeature;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhDex;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;

/**
 * Tests voor de fossielen: het uitbroeden, de bonussen van de Oerguhs en de
 * kans in de kist.
 */
public class FossielGameTests {

    /**
     * BATCH groups these tests, and KAMER names the structure template each one loads.
     */
    private static final String BATCH = "fossiel";
    private static final String KAMER = "vadskracht_test_kamer";

    /** Fossiel erin, knabbels erbij, vadskracht aan: de juiste variant komt uit. */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 200)
    public static void fossielBroedtJuisteVariant(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // Positions are relative to the test structure, with the source right next to the machine.
        // absolutePos converts them for direct level access.
        BlockPos bron = new BlockPos(1, 2, 1);
        BlockPos magaan = new BlockPos(2, 2, 1);

        h.setBlock(bron, VadskrachtFeature.TESTBRON.get().defaultBlockState()
                .setValue(TestbronBlock.KRACHT, 2));
        h.setBlock(magaan, FossielFeature.BROEDMACHINE.get());
        // The cast holds because setBlock just placed the broedmachine, whose block entity type
        // builds a BroedmachineBlockEntity.
        var be = (BroedmachineBlockEntity) level.getBlockEntity(h.absolutePos(magaan));

        // een T-Guh-fossiel erin; een tweede soort wordt geweigerd
        Kisten.stop(be.handler(null), new ItemStack(FossielFeature.FOSSIELEN.get(OerSoort.TGUH).get()));
        Kisten.stop(be.handler(null), new ItemStack(ModItems.KAAS_KNABBELS.get(), 20));
        // The fossil slot already holds the T-Guh fossil, so the Mammoet fossil comes back whole
        // with count 1, meaning nothing was taken.
        h.assertTrue(Kisten.stop(be.handler(null), new ItemStack(FossielFeature.FOSSIELEN.get(OerSoort.MAMMOET).get())).getCount() == 1,
                "a second kind of fossil does not go in");
        // ei already follows the fossil before any broed starts, since vakkenVeranderd copies it
        // while voortgang is 0.
        h.assertTrue(be.ei() == OerSoort.TGUH, "the T-Guh fossil in the glass");

        // de rest loopt op vadskracht: de knabbels gaan op, de guh komt uit
        h.startSequence()
                .thenWaitUntil(() -> h.assertTrue(be.voortgangTicks() > 0,
                        "it starts brooding with vadskracht"))
                .thenExecute(() -> {
                    // 20 knabbels went in and a broed eats FossielFeature.KNABBELS, 16, on its
                    // first work tick, leaving 4.
                    h.assertTrue(Kisten.tel(be.vakken(), s -> s.is(ModItems.KAAS_KNABBELS.get())) == 4,
                            "16 knabbels eaten at the start");
                    // Jumps to 23998 so only two more work ticks are needed. The first gives
                    // 23999, and the second reaches 24000, which is BROED_TICKS and hatches, well
                    // inside the 200-tick timeout.
                    be.zetVoortgang(24000 - 2);
                })
                .thenWaitUntil(() -> {
                    // Searches a box grown by 3 blocks around the machine, and the baby appears
                    // 1.05 above it. Exactly one guh is expected, so a second hatch would also
                    // fail.
                    List<GuhEntity> babies = level.getEntitiesOfClass(GuhEntity.class,
                            new AABB(h.absolutePos(magaan)).inflate(3));
                    h.assertTrue(babies.size() == 1 && babies.get(0).getVariant() == GuhVariant.TGUH
                            && babies.get(0).isBaby(), "a baby T-Guh hatched");
                })
                .thenExecute(() -> {
                    // Hatching clears ei and voortgang and takes the single fossil, so afterwards
                    // no slot may hold any OerSoort item.
                    h.assertTrue(be.ei() == null && be.voortgangTicks() == 0
                                    && Kisten.tel(be.vakken(), s -> OerSoort.van(s) != null) == 0,
                            "the fossil is used up, the glass is empty");
                    // The baby is a real entity in the level, so it is discarded here rather than
                    // left behind.
                    level.getEntitiesOfClass(GuhEntity.class,
                            new AABB(h.absolutePos(magaan)).inflate(3)).forEach(Entity::discard);
                })
                .thenSucceed();
    }

    /** De Oerguhs: de Mammoet-guh klust twee keer zo snel, de T-Guh waakt verder, en elke soort heeft een bonuspagina in de dex en geen knuffel. */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void oerguhsBonussen(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // The three guhs are only created, never added to the level; the checks read their variant
        // alone.
        GuhEntity mammoet = ModEntities.GUH.get().create(level, EntitySpawnReason.COMMAND);
        GuhEntity gewoon = ModEntities.GUH.get().create(level, EntitySpawnReason.COMMAND);
        GuhEntity tguh = ModEntities.GUH.get().create(level, EntitySpawnReason.COMMAND);
        mammoet.setVariant(GuhVariant.MAMMOETGUH);
        gewoon.setVariant(GuhVariant.NORMAL);
        tguh.setVariant(GuhVariant.TGUH);

        // The comparison is exact, so the Mammoet-guh's chore speed must be precisely double a
        // normal guh's.
        h.assertTrue(Band.klusSnelheid(mammoet) == 2f * Band.klusSnelheid(gewoon),
                "the Mammoet-guh's chores go twice as fast");
        // With the same input 6, the T-Guh gets 22 back, while a normal guh gets its 6 unchanged.
        h.assertTrue(OerGuhs.wakenExtra(tguh, 6) == 22 && OerGuhs.wakenExtra(gewoon, 6) == 6,
                "the T-Guh watches further");
        // elke soort: een bonuspagina in de dex, en geen knuffel
        for (var s : OerSoort.values()) {
            // Every OerSoort variant must be flagged as an Oerguh, appear in both dex lists, and
            // be marked as having no plush.
            h.assertTrue(s.variant.isOerGuh() && GuhDex.ENTRIES.contains(s.variant)
                            && GuhDex.EXTRA.contains(s.variant) && s.variant.geenKnuffel(),
                    s.variant + ": a bonus page, no plush");
        }
        h.succeed();
    }

    /** Het Mammoet-fossiel zit in ongeveer een op de vijf reuzenguh-kisten: trek de tabel 300 keer. */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void fossielInKisten(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // The table is read from the server's reloadable registries under the guhs namespace.
        // LootParams gives it a chest context with an origin inside the test room.
        LootTable table = level.getServer().reloadableRegistries()
                .getLootTable(ResourceKey.create(Registries.LOOT_TABLE, Guhs.id("chests/onderwol/reuzenguh_fossiel")));
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, h.absoluteVec(new Vec3(1, 1, 1)))
                .create(LootContextParamSets.CHEST);
        int keer = 0;
        // At one in five, 300 rolls expect about 60, and the window of 21 to 119 keeps normal
        // random spread from failing the test. Each matching stack counts once, whatever its size.
        for (int i = 0; i < 300; i++) {
            for (var stack : table.getRandomItems(params)) {
                if (stack.is(FossielFeature.FOSSIELEN.get(OerSoort.MAMMOET).get())) {
                    keer++;
                }
            }
        }
        h.assertTrue(keer > 20 && keer < 120, "about 1 in 5 chests: " + keer + " of 300");
        h.succeed();
    }

}
