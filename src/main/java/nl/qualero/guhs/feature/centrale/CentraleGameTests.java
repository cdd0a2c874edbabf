/*
 * GameTests that build a centrale in the shared test room and check its part layout, its output at
 * each level of care, and the daily export trades of a mod villager. The care test calls verzorg
 * directly instead of waiting for ticks, so each stage is checked right after feeding or adding
 * wool.
 */
package nl.qualero.guhs.feature.centrale;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;

import nl.qualero.guhs.feature.guhvillagers.GuhVillagerHandel;
import nl.qualero.guhs.feature.guhvillagers.GuhVillagersFeature;
import nl.qualero.guhs.feature.vadskracht.BronSoort;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.registry.ModVillagers;

/**
 * GameTests voor de Megaknuffelcentrale: de opbouw, de opbrengst met en zonder
 * zorg, en de exportruilen.
 */
public class CentraleGameTests {

    private static final String BATCH = "centrale";
    private static final String KAMER = "techbron_test_kamer";

    /**
     * Every test position lies at height 2 in the room; only x and z vary.
     */
    private static BlockPos p(int x, int z) {
        return new BlockPos(x, 2, z);
    }

    /**
     * Uses equals on boxed values, so types must match: an Integer never equals a Long, which is
     * why stream counts are compared with PER_DAG cast to long.
     */
    private static void gelijk(GameTestHelper helper, Object verwacht, Object echt, String wat) {
        helper.assertTrue(verwacht.equals(echt), wat + ": expected " + verwacht + ", got " + echt);
    }

    /** Plaatst een centrale en geeft haar blokentiteit terug. */
    private static MegaKnuffelcentraleBlockEntity zet(GameTestHelper helper, BlockPos kern) {
        helper.setBlock(kern, CentraleFeature.CENTRALE.get());
        // kern is relative to the test structure, so it is made absolute before the block entity
        // is looked up.
        return (MegaKnuffelcentraleBlockEntity) helper.getLevel().getBlockEntity(
                helper.absolutePos(kern));
    }

    /** De centrale zet 14 deelblokken om de kern en geeft met voer en dekens de volle opbrengst van 16 guhs. */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void centraleGeeftVeelMetZorg(GameTestHelper helper) {
        BlockPos kern = p(4, 4);
        MegaKnuffelcentraleBlockEntity c = zet(helper, kern);
        int delen = 0;
        // Scans an 11 by 11 square reaching 5 blocks each way, on the core's layer only.
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -5; dz <= 5; dz++) {
                if (helper.getBlockState(kern.offset(dx, 0, dz)).is(CentraleFeature.DEEL.get())) {
                    delen++;
                }
            }
        }
        gelijk(helper, 14, delen, "the parts of the 5 x 3 cushion");
        gelijk(helper, 16, c.plekken().size(), "sixteen spots");
        gelijk(helper, 1, BronSoort.MEGA_KNUFFELCENTRALE.max, "one per net");

        // With 16 guhs at PER_GUH 22 the full output is 352.
        c.zetGuhs(CentraleGetallen.MAX_GUHS);
        c.verzorg(helper.getLevel());
        gelijk(helper, false, c.gevoerd(), "no food yet");
        // Hungry: 352 at 25% gives 88.
        gelijk(helper, Math.round(16f * 22f * CentraleGetallen.HONGER_PROCENT / 100f),
                c.vadsAanbod(), "hungry guhs give little");

        // Voeren: knabbels stoppen.
        gelijk(helper, 4, c.stop(new ItemStack(ModItems.KAAS_KNABBELS.get(), 4), false), "knabbels go in");
        // The test expects stop to return how many items it took; all 4 knabbels are accepted, and
        // this round marks the centrale fed.
        c.verzorg(helper.getLevel());
        gelijk(helper, true, c.gevoerd(), "fed");
        // Fed with stale blankets: 352 at 75% gives 264.
        gelijk(helper, Math.round(16f * 22f * CentraleGetallen.GEEN_DEKENS_PROCENT / 100f),
                c.vadsAanbod(), "fed, stale blankets");

        // Dekens verversen: roze wol.
        gelijk(helper, 1, c.stop(new ItemStack(Items.PINK_WOOL), false), "wool goes in");
        c.verzorg(helper.getLevel());
        gelijk(helper, true, c.dekensVers(), "fresh blankets");
        gelijk(helper, 16 * 22, c.vadsAanbod(), "sixteen cared-for guhs");

        // Na genoeg verzorgrondes is het voer op en zijn de guhs weer hongerig.
        for (int s = 0; s < 40; s++) {
            // Forty rounds are expected to use up the 4 knabbels; hunger alone then sets the 25%
            // rate again, whatever the blankets.
            c.verzorg(helper.getLevel());
        }
        gelijk(helper, false, c.gevoerd(), "the food ran out");
        gelijk(helper, Math.round(16f * 22f * CentraleGetallen.HONGER_PROCENT / 100f),
                c.vadsAanbod(), "hungry again");

        // Wat geen voer of wol is, hoort er niet in.
        gelijk(helper, 0, c.stop(new ItemStack(Items.DIRT), false), "dirt does not go in");
        helper.succeed();
    }

    /** Een vadsmonteur krijgt per dag twee exportruilen; een nieuwe dag vervangt ze. */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void centraleExportHandel(GameTestHelper helper) {
        // Given the GUH type and the vadsmonteur profession so that Export.beroep recognises the
        // villager.
        Villager v = helper.spawn(EntityType.VILLAGER, p(7, 7));
        v.setVillagerData(v.getVillagerData()
                .withType(ModVillagers.GUH)
                .withProfession(GuhVillagersFeature.VADSMONTEUR));

        // Days are passed directly instead of derived from game time, so the test decides when a
        // new day starts.
        helper.assertTrue(Export.ververs(v, 5), "a new day: export trades");
        long export = v.getOffers().stream().filter(Export::isExport).count();
        gelijk(helper, (long) Export.PER_DAG, export, "export trades");
        for (MerchantOffer o : v.getOffers()) {
            if (Export.isExport(o)) {
                // The vadsmonteur pool's first costs run from 48 to 64, so every export offer here
                // passes.
                helper.assertTrue(o.getBaseCostA().getCount() >= 32,
                        "bulk: " + o.getBaseCostA());
                gelijk(helper, Export.KEER, o.getMaxUses(), "uses per day");
            }
        }
        // The stored day is now 5, so a second call on day 5 changes nothing.
        helper.assertFalse(Export.ververs(v, 5), "the same day: no new ones");
        helper.assertTrue(Export.ververs(v, 6), "the next day: new ones");
        // Day 6 removes the two day-5 offers before adding, so the count stays at PER_DAG instead
        // of growing to 4.
        gelijk(helper, (long) Export.PER_DAG, v.getOffers().stream().filter(Export::isExport).count(),
                "still two, the old ones are gone");

        // Per beroep moeten er genoeg ruilen met bestaande items in de pool zitten.
        for (List<GuhVillagerHandel.Ruil> lijst : Export.POOL.values()) {
            // Per profession, at least PER_DAG entries must name a want and a give item that exist
            // in the item registry, since ververs counts only offers that GuhVillagerHandel.offer
            // actually builds.
            long bestaand = lijst.stream()
                    .filter(r -> BuiltInRegistries.ITEM.containsKey(Identifier.parse(r.wants()))
                            && BuiltInRegistries.ITEM.containsKey(Identifier.parse(r.gives())))
                    .count();
            helper.assertTrue(bestaand >= Export.PER_DAG, "pool with too few existing trades: " + lijst);
        }
        helper.succeed();
    }
}
