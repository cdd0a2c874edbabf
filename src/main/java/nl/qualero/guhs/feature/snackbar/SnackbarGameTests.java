/*
 * Game tests in the "snackbar" batch, all run on the shared test garden template, each checking
 * one piece against a real server level. They cover the template's sign tiles, the eight shop
 * offers, paid recipe learning, and the compass, Superkompas, protection and structure hookups. A
 * failed assertTrue ends the test, so succeed is reached only when every check in that test has
 * held.
 */
package nl.qualero.guhs.feature.snackbar;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.frituur.FrituurFeature;
import nl.qualero.guhs.feature.frituur.SnackRecepten;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.item.GuhCompassItem;
import nl.qualero.guhs.item.SuperkompasItem;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;

/** Het knus-gebouw in een echte wereld: klopt de template, is de winkel goed, werkt leren en zit alles op zijn plaats. */
public class SnackbarGameTests {

    private static final String TUIN = "landdiertjes_test_tuin";
    private static final String BATCH = "snackbar";

    /** De Snackbar-template bestaat en bevat elk van de 132 bordtegels precies één keer. */
    @GuhTest(template = TUIN, batch = BATCH)
    public static void templateKlopt(GameTestHelper helper) {
        // orElseThrow fails the test outright when the structure manager has no "snackbar"
        // template.
        StructureTemplate t = helper.getLevel().getStructureManager()
                .get(Guhs.id("snackbar")).orElseThrow();
        int tegels = 0;
        // Indexed by the TEGEL value, so the array size of 132 also means every tile value must
        // lie in 0 to 131.
        boolean[] gezien = new boolean[132];
        // Origin zero with default place settings yields the sign blocks in template coordinates,
        // with no rotation or mirroring applied.
        var infos = t.filterBlocks(BlockPos.ZERO, new StructurePlaceSettings(), SnackbarFeature.BORD.get());
        for (var info : infos) {
            BlockState s = info.state();
            int tegel = s.getValue(SnackbarBordBlock.TEGEL);
            // A duplicate is caught on its second occurrence, because the first one has already
            // set its slot.
            helper.assertTrue(!gezien[tegel], "tile " + tegel + " twice");
            gezien[tegel] = true;
            tegels++;
        }
        // With no duplicates found, 132 hits spread over 132 slots means each tile 0 to 131
        // appears exactly once.
        helper.assertTrue(tegels == 132, "every tile of every sign is in the template: " + tegels);
        helper.succeed();
    }

    /** De winkel verkoopt acht snacks, alle voor kaas knabbels. */
    @GuhTest(template = TUIN, batch = BATCH)
    public static void winkelVerkooptInKnabbels(GameTestHelper helper) {
        GuhNpcEntity npc = helper.spawn(ModEntities.GUH_NPC.get(), new BlockPos(2, 2, 2));
        npc.setKind(GuhNpcEntity.Kind.SNACKBARGUH);
        // Asks the role directly for its offers, so no trading screen has to be opened.
        MerchantOffers offers = SnackbarGuh.ROL.offers(npc);
        helper.assertTrue(offers.size() == 8, "eight snacks: " + offers.size());
        // Each cost must be kaas knabbels; this checks the item only, not the amount.
        offers.forEach(o -> helper.assertTrue(o.getCostA().is(ModItems.KAAS_KNABBELS.get()),
                "paid in kaas knabbels"));
        // de Vetste Hap staat niet in de winkel
        helper.assertTrue(offers.stream().noneMatch(o -> o.getResult().is(FrituurFeature.VETSTE_HAP.get())),
                "De Vetste Hap you make yourself");
        helper.succeed();
    }

    /** Leren kost knabbels: betalen, kunnen, nooit meer hoeven. */
    @GuhTest(template = TUIN, batch = BATCH)
    public static void receptLerenKost(GameTestHelper helper) {
        // The mock player is put in survival so that leer really checks and takes knabbels instead
        // of treating the player as having infinite materials.
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        helper.assertTrue(SnackRecepten.ALLE.stream().allMatch(SnackbarGuh.PRIJZEN::containsKey),
                "every recipe has a price");
        helper.assertTrue(SnackbarGuh.nogTeLeren(p).size() == SnackRecepten.ALLE.size(),
                "knows nothing yet");

        // With an empty inventory the 32 knabbel price cannot be paid, so leer must refuse.
        helper.assertTrue(!SnackbarGuh.leer(p, "kaaskroket"), "no knabbels, no recipe");
        // 64 knabbels minus the kaaskroket price of 32 should leave 32, which the next checks
        // confirm.
        p.getInventory().add(new ItemStack(ModItems.KAAS_KNABBELS.get(), 64));
        helper.assertTrue(SnackbarGuh.leer(p, "kaaskroket")
                && SnackRecepten.kent(p, "kaaskroket"), "paid and learned");
        helper.assertTrue(p.getInventory().countItem(ModItems.KAAS_KNABBELS.get()) == 32,
                "32 knabbels gone");
        // Once learned, leer returns false before paying, so the count stays at 32.
        helper.assertTrue(!SnackbarGuh.leer(p, "kaaskroket"), "learned for good: no paying twice");
        helper.assertTrue(p.getInventory().countItem(ModItems.KAAS_KNABBELS.get()) == 32,
                "nothing taken twice");
        helper.assertTrue(!SnackbarGuh.nogTeLeren(p).contains("kaaskroket"), "not offered again");
        // vetste_hap has the highest price, 256, and nogTeLeren sorts cheapest first, so it must
        // be the final entry.
        helper.assertTrue("vetste_hap".equals(SnackbarGuh.nogTeLeren(p).getLast()),
                "the summit comes last");
        helper.succeed();
    }

    /** Kompas, superkompas en bescherming hangen aan de echte structuur. */
    @GuhTest(template = TUIN, batch = BATCH)
    public static void kompasEnBescherming(GameTestHelper helper) {
        helper.assertTrue(SnackbarFeature.KOMPAS.get() instanceof GuhCompassItem, "a guh compass");
        helper.assertTrue(SuperkompasItem.categoryOf("snackbar") >= 0, "in the Superkompas too");
        var speler = GuhMockPlayer.of(helper);
        // The mock player at the test garden is expected not to be denied by the protection check.
        helper.assertTrue(!SnackbarBescherming.denied(speler, false), "outside: fine");
        // lookupOrThrow fails if the registry itself is absent; getValue gives null when the key
        // has no entry.
        helper.assertTrue(helper.getLevel().registryAccess()
                .lookupOrThrow(Registries.STRUCTURE).getValue(SnackbarFeature.STRUCTUUR) != null,
                "the structure exists");
        helper.assertTrue(SnackbarFeature.BORD.get() != null, "the sign block exists");
        helper.succeed();
    }
}
