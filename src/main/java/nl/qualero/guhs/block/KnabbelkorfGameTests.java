/*
 * A game test for the knabbelkorf block: it places a hive with honey level 3, puts one spawned bee
 * into its block entity, then computes drops with a silk-touch pickaxe and with a plain axe. The
 * silk-touch drop must be one korf item carrying the bee and the honey level in its components,
 * while the axe drop must carry no bees. That same silk-touch item is then applied to a second
 * placed korf, which must end up holding the bee again.
 */
package nl.qualero.guhs.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Bees;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.entity.GuhBeeEntity;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModBlocks;
import nl.qualero.guhs.registry.ModEntities;

/**
 * Tests voor de knabbelkorf: bijen en honing blijven met silk touch bewaard in het item.
 */
public class KnabbelkorfGameTests {

    /**
     * Structure template used by the test; all blocks are set at positions relative to it.
     */
    private static final String EMPTY = "empty";

    @GuhTest(template = EMPTY)
    public static void knabbelkorfHoudtBijenMetSilkTouch(GameTestHelper helper) {
        // Een korf met honingniveau 3.
        BlockPos pos = new BlockPos(2, 1, 2);
        // Honey level 3 is the value read back from the dropped item's block-state component
        // further down.
        helper.setBlock(pos, ModBlocks.KNABBELKORF.get().defaultBlockState()
                .setValue(BeehiveBlock.HONEY_LEVEL, 3));
        BeehiveBlockEntity korf = helper.getBlockEntity(pos, BeehiveBlockEntity.class);

        GuhBeeEntity bij = helper.spawn(ModEntities.GUH_BEE.get(), new BlockPos(2, 2, 2));
        korf.addOccupant(bij);
        // Checking the count here separates a failed insertion from a drop that lost its bee.
        helper.assertTrue(korf.getOccupantCount() == 1, "the guh bee went in");

        // Met silk touch: de korf komt terug als één item, met bij en honing.
        ItemStack pikhouweel = new ItemStack(Items.DIAMOND_PICKAXE);
        // Silk touch is looked up as a holder in the level's enchantment registry, so the registry
        // must be available at test time.
        pikhouweel.enchant(helper.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.SILK_TOUCH), 1);
        BlockState staat = helper.getBlockState(pos);
        // getDrops needs the absolute world position, and it gets the block entity so the drop can
        // include its occupants; no breaking entity is passed.
        List<ItemStack> buit = Block.getDrops(staat, helper.getLevel(), helper.absolutePos(pos), korf, null, pikhouweel);
        helper.assertTrue(buit.size() == 1 && buit.get(0).is(ModBlocks.KNABBELKORF.get().asItem()),
                "one knabbelkorf: " + buit);
        ItemStack item = buit.get(0);
        Bees bijen = item.get(DataComponents.BEES);
        helper.assertTrue(bijen != null && bijen.bees().size() == 1, "the item knows its bee: " + bijen);
        BlockItemStateProperties honing = item.get(DataComponents.BLOCK_STATE);
        // Starting from Integer.valueOf(3) keeps the check free of a null dereference when the
        // honey property is missing.
        helper.assertTrue(honing != null && Integer.valueOf(3).equals(honing.get(BeehiveBlock.HONEY_LEVEL)),
                "and its honey: " + honing);

        // Zonder silk touch: alleen de korf, zonder bijen.
        List<ItemStack> kaal = Block.getDrops(staat, helper.getLevel(), helper.absolutePos(pos), korf, null,
                new ItemStack(Items.DIAMOND_AXE));
        // Bees.EMPTY as default lets an item with no bees component pass as well.
        helper.assertTrue(kaal.size() == 1
                && kaal.get(0).getOrDefault(DataComponents.BEES, Bees.EMPTY).bees().isEmpty(),
                "no bees without silk touch");

        // Een vers korf-item heeft al een bijencomponent, zoals de echte bijenkorf.
        helper.assertTrue(new ItemStack(ModBlocks.KNABBELKORF.get()).has(DataComponents.BEES),
                "a fresh korf item shows 'Bijen: 0' like a beehive");

        // De bij uit het item komt terug in een geplaatste korf.
        BlockPos plek = new BlockPos(4, 1, 2);
        helper.setBlock(plek, ModBlocks.KNABBELKORF.get().defaultBlockState());
        BeehiveBlockEntity nieuw = helper.getBlockEntity(plek, BeehiveBlockEntity.class);
        // Uses the silk-touch drop from above, so this check also fails if that item lost its bee.
        nieuw.applyComponentsFromItemStack(item);
        helper.assertTrue(nieuw.getOccupantCount() == 1, "the bee is back in the placed korf");
        helper.succeed();
    }
}
