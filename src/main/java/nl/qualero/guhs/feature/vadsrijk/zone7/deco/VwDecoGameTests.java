/*
 * Exercises the Vadswatt deco through the game-test framework, in the shared "vadswatt_deco"
 * batch. One test walks every definition in VwDefs.ALLE and every possible state of its block: it
 * checks the registry size, the translation keys and the item, places each state, compares the
 * presence of a block entity with the definition, and computes the shape. The other test places
 * tube posts, vats and the doorbell side by side and checks how their states react to neighbours
 * and to a scheduled tick.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.deco;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import nl.qualero.guhs.gametest.GuhTest;

/**
 * Gametests voor de Vadswatt-deco: registratie, namen, staten en een paar
 * blokgedragingen.
 */
public class VwDecoGameTests {
    private static final String BATCH = "vadswatt_deco";

    /**
     * Alles is geregistreerd en heeft een naam en een item; elke staat laat
     * zich plaatsen, heeft een blok-entiteit als de def dat zegt, en geeft
     * een vorm.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void allesStaatEnHeeftNaam(GameTestHelper helper) {
        // PER_ID is filled from the keys of VwDefs.ALLE, so a size mismatch means a definition got
        // no block.
        helper.assertTrue(VwDecoRegistry.PER_ID.size() == VwDefs.ALLE.size(),
                "registered " + VwDecoRegistry.PER_ID.size() + " of " + VwDefs.ALLE.size());
        helper.assertTrue(Language.getInstance().has("itemGroup.guhs.vadswatt"), "name of the Vadswatt tab");

        BlockPos p = new BlockPos(1, 1, 1);
        int staten = 0;
        for (VwDefs.Def d : VwDefs.ALLE.values()) {
            Block b = VwDecoRegistry.blok(d.id());
            helper.assertTrue(Language.getInstance().has(b.getDescriptionId()), "name of " + d.id());
            helper.assertTrue(b.asItem() != Items.AIR, "item of " + d.id());
            for (BlockState s : b.getStateDefinition().getPossibleStates()) {
                helper.setBlock(p, s);
                helper.assertTrue(helper.getBlockState(p) == s, "placed " + s);
                BlockEntity be = helper.getLevel().getBlockEntity(helper.absolutePos(p));
                // The block entity must exist exactly when the definition's be() flag is set; a
                // block entity on a non-be block fails as surely as a missing one.
                helper.assertTrue((be != null) == d.be(), "block entity of " + d.id() + ": " + be);
                // de vorm moet zich zonder fout laten berekenen
                s.getShape(helper.getLevel(), helper.absolutePos(p));
                staten++;
            }
            // Resets the spot to air before the next definition, so its first state is placed on
            // an empty position.
            helper.setBlock(p, Blocks.AIR.defaultBlockState());
        }
        // A floor on the number of states tried; it fails if the definitions or their properties
        // shrink to 500 combinations or fewer.
        helper.assertTrue(staten > 500, "states tried: " + staten);
        helper.succeed();
    }

    /**
     * Buizenposten verbinden met buizen en postzuilen maar niet met steen;
     * vaten stapelen tot voet/midden/kap; de deurbel speelt zijn deuntje uit.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 120)
    public static void buizenVatenEnDeurbel(GameTestHelper helper) {
        BlockPos a = new BlockPos(1, 1, 1);
        BlockPos b = a.east();
        BlockPos c = a.above();
        Block post = VwDecoRegistry.blok("vw_buizenpost");
        helper.setBlock(a, post.defaultBlockState());
        helper.setBlock(b, post.defaultBlockState());
        helper.setBlock(c, VwDecoRegistry.blok("vw_postzuil").defaultBlockState());
        BlockState sa = helper.getBlockState(a);
        // Position a is read only after b and c are placed, so the EAST and UP connections come
        // from neighbour updates on a.
        helper.assertTrue(sa.getValue(BlockStateProperties.EAST)
                && sa.getValue(BlockStateProperties.UP), "tube joins tube and mail pillar: " + sa);
        // Swapping the pillar for stone must update a again and clear UP.
        helper.setBlock(c, Blocks.STONE.defaultBlockState());
        helper.assertTrue(!helper.getBlockState(a).getValue(BlockStateProperties.UP), "tube does not join stone");

        Block vat = VwDecoRegistry.blok("vw_vadsvat");
        BlockPos v = new BlockPos(0, 1, 0);
        helper.setBlock(v, vat.defaultBlockState());
        helper.setBlock(v.above(), vat.defaultBlockState());
        // Only the top vat is given KAP explicitly; the lower two are placed with their default
        // state and must end up VOET and MIDDEN.
        helper.setBlock(v.above(2), vat.defaultBlockState().setValue(VwBlok.VAT, VwBlok.VatDeel.KAP));
        helper.assertTrue(helper.getBlockState(v).getValue(VwBlok.VAT) == VwBlok.VatDeel.VOET
                && helper.getBlockState(v.above()).getValue(VwBlok.VAT) == VwBlok.VatDeel.MIDDEN
                && helper.getBlockState(v.above(2)).getValue(VwBlok.VAT) == VwBlok.VatDeel.KAP, "vat stack voet/midden/kap");

        BlockPos d = new BlockPos(2, 1, 2);
        Block bel = VwDecoRegistry.blok("vw_deurbelorgeltje");
        // The tune starts at NOOT 1 and is driven by a scheduled tick one tick later, not by a
        // click.
        helper.setBlock(d, bel.defaultBlockState().setValue(VwBlok.NOOT, 1));
        helper.getLevel().scheduleTick(helper.absolutePos(d), bel, 1);
        // Waits four ticks per note plus twelve spare ticks; with 8 notes that is 4 × 11 = 44
        // ticks. It stays below the 120-tick timeout only while NOTEN has at most 26 entries.
        helper.runAfterDelay(4 * (VwKlikBlok.NOTEN.length + 3), () -> {
            helper.assertTrue(helper.getBlockState(d).getValue(VwBlok.NOOT) == 0,
                    "the tune is over: " + helper.getBlockState(d));
            helper.succeed();
        });
    }
}
