/*
 * Game tests that use a mock survival player to check an anvil merging two enchanted Vads helmets,
 * and a guhbrouwketel standing in a protected area. The anvil test fills the menu's input slots
 * directly and reads its result slot after each change. It checks the enchantment merge,
 * unbreakability, repair cost, renaming, that taking the result uses up both inputs, and the level
 * ceiling. The ketel test registers a bounding box in BibliotheekProtection.TEST_AREAS, builds a
 * floor and a ketel, then simulates right-clicks through klik and checks the ketel's state after
 * each one. The box is removed in a finally block, so a failing assertion does not leave it
 * registered.
 */
package nl.qualero.guhs.gametest;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.Protected;
import nl.qualero.guhs.feature.bibliotheek.BibliotheekProtection;
import nl.qualero.guhs.feature.spiesburcht.Brouwsel;
import nl.qualero.guhs.feature.spiesburcht.GuhbrouwketelBlockEntity;
import nl.qualero.guhs.feature.spiesburcht.SpiesburchtFeature;
import nl.qualero.guhs.registry.ModItems;

/** Gametests voor het aambeeld met Vads helmen en de guhbrouwketel in een beschermd gebouw. */
public class E2FixesGameTests {

    private static final String EMPTY = "empty";

    /** Twee Vads helmen op een aambeeld worden samengevoegd, met en zonder nieuwe naam. */
    @GuhTest(template = EMPTY)
    public static void tweeVadsHelmenWordenSamengevoegd(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        var lookup = helper.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        var bescherming = lookup.getOrThrow(Enchantments.PROTECTION);

        // Protection III + III moet IV geven
        ItemStack linker = new ItemStack(ModItems.VADS_HELMET.get());
        ItemStack rechter = new ItemStack(ModItems.VADS_HELMET.get());
        linker.enchant(bescherming, 3);
        rechter.enchant(bescherming, 3);

        // The menu is built from the player's inventory only, with no anvil block, and the test
        // reads slot 2 right after filling slots 0 and 1, so it relies on the menu recomputing its
        // result whenever an input slot changes.
        AnvilMenu menu = new AnvilMenu(0, p.getInventory());
        menu.getSlot(0).set(linker);
        menu.getSlot(1).set(rechter);

        ItemStack uitslag = menu.getSlot(2).getItem();
        helper.assertTrue(uitslag.is(ModItems.VADS_HELMET.get()), "a Vads helmet comes out, not nothing");
        helper.assertTrue(EnchantmentHelper.getItemEnchantmentLevel(bescherming, uitslag) == 4,
                "Protection III + III = IV");
        helper.assertTrue(uitslag.has(DataComponents.UNBREAKABLE), "still unbreakable");
        // A repair cost of 1 follows the vanilla rule 2 × max(left cost, right cost) + 1 with both
        // inputs at 0.
        helper.assertTrue(uitslag.getOrDefault(DataComponents.REPAIR_COST, 0) == 1,
                "the vanilla repair cost penalty");

        // Forty levels or more would count as too expensive for a survival player, so the cost
        // must stay between 1 and 39.
        helper.assertTrue(menu.getCost() > 0 && menu.getCost() < 40, "an XP cost: " + menu.getCost());

        // hernoemen kan, maar een naam is niet nodig
        menu.setItemName("Vadspet");
        helper.assertTrue("Vadspet".equals(menu.getSlot(2).getItem().getHoverName().getString()),
                "renamed too");
        // An empty name clears the rename, and the merged result must survive that recompute.
        menu.setItemName("");
        helper.assertTrue(EnchantmentHelper.getItemEnchantmentLevel(bescherming, menu.getSlot(2).getItem()) == 4,
                "still IV without a name");

        // de uitslag pakken verbruikt beide helmen
        p.giveExperienceLevels(30);
        ItemStack dief = menu.getSlot(2).getItem().copy();
        // onTake is given a copy of the result and is what clears both input slots.
        menu.getSlot(2).onTake(p, dief);
        helper.assertTrue(menu.getSlot(0).getItem().isEmpty() && menu.getSlot(1).getItem().isEmpty(),
                "both helmets are used up");

        // Protection IV is het plafond: twee IV's geven geen Protection V
        ItemStack a = new ItemStack(ModItems.VADS_HELMET.get());
        ItemStack b = new ItemStack(ModItems.VADS_HELMET.get());
        a.enchant(bescherming, 4);
        b.enchant(bescherming, 4);
        // The same menu is reused, and replacing both inputs recomputes slot 2; with two level IV
        // helmets nothing would change, so the slot must be empty.
        menu.getSlot(0).set(a);
        menu.getSlot(1).set(b);
        helper.assertTrue(menu.getSlot(2).getItem().isEmpty(), "IV + IV changes nothing: no result");

        helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        helper.succeed();
    }

    /** Een guhbrouwketel in een beschermd gebouw is te vullen, te stoken en te laten brouwen. */
    @GuhTest(template = EMPTY)
    public static void pepersoepInEenBeschermdeKas(GameTestHelper helper) {
        // The corners are converted to absolute positions so the box lines up with where the test
        // is placed in the world, and the ketel at relative (2,1,2) falls inside it.
        var kas = BoundingBox.fromCorners(helper.absolutePos(new BlockPos(1, 1, 1)),
                helper.absolutePos(new BlockPos(4, 3, 4)));
        BibliotheekProtection.TEST_AREAS.add(kas);
        try {
            // A 5×5 stone floor at y 0 covers relative x and z 0 through 4, under the whole box.
            for (int x = 0; x < 5; x++) {
                for (int z = 0; z < 5; z++) {
                    helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                }
            }
            BlockPos ketelRel = new BlockPos(2, 1, 2);
            helper.setBlock(ketelRel, SpiesburchtFeature.GUHBROUWKETEL.get());
            BlockPos ketel = helper.absolutePos(ketelRel);
            helper.assertTrue(Protected.at(helper.getLevel(), ketel), "the ketel stands in a protected building");

            ServerPlayer p = GuhMockPlayer.of(helper);
            p.setGameMode(GameType.SURVIVAL);
            // The player stands at the ketel's height, centred on the block two steps along +z,
            // within reach of it.
            p.snapTo(ketel.getX() + 0.5, ketel.getY(), ketel.getZ() + 2.5);
            // The cast relies on the block placed at ketelRel carrying a GuhbrouwketelBlockEntity.
            GuhbrouwketelBlockEntity k = (GuhbrouwketelBlockEntity) helper.getLevel().getBlockEntity(ketel);

            // klik returns what is left in the hand, so the emptied bucket can be checked after
            // the ketel takes the kaassaus as BOUILLON.
            ItemStack handen = klik(helper, p, ketel, new ItemStack(ModItems.KAAS_SAUS_BUCKET.get()));
            helper.assertTrue(k.portions() > 0 && k.contents() == Brouwsel.BOUILLON, "the kaassaus goes into the ketel");
            helper.assertTrue(handen.is(Items.BUCKET), "and the bucket is empty");

            klik(helper, p, ketel, new ItemStack(SpiesburchtFeature.GRILLSPIESPOEDER.get()));
            helper.assertTrue(k.fuel() > 0, "a fire under it");

            // het eerste item uit de eerste ingrediënt-tag die niet leeg is
            Item ingredient = null;
            // Takes the first Brouwsel in declaration order whose ingredient tag is non-null and
            // has at least one item; once ingredient is set, the null check skips every later
            // entry.
            for (Brouwsel b : Brouwsel.values()) {
                if (ingredient == null && b.ingredient() != null) {
                    var it = BuiltInRegistries.ITEM.getTagOrEmpty(b.ingredient()).iterator();
                    if (it.hasNext()) {
                        ingredient = it.next().value();
                    }
                }
            }
            helper.assertTrue(ingredient != null, "an ingredient");
            klik(helper, p, ketel, new ItemStack(ingredient));
            helper.assertTrue(k.isBrewing(), "and it bubbles");

            // een blok ernaast blijft beschermd: de lava blijft in de emmer
            ItemStack vlog = klik(helper, p, helper.absolutePos(new BlockPos(0, 0, 2)), new ItemStack(Items.LAVA_BUCKET));
            helper.assertTrue(vlog.is(Items.LAVA_BUCKET), "no lava next to it");

            helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        } finally {
            BibliotheekProtection.TEST_AREAS.remove(kas);
        }
        helper.succeed();
    }

    /**
     * Puts the stack in the main hand and uses it on the block's top face, at a point half a block
     * above its centre. It then returns the main-hand stack, which reflects any change the use
     * made, such as a filled bucket becoming empty.
     */
    private static ItemStack klik(GameTestHelper helper, ServerPlayer p, BlockPos abs, ItemStack stack) {
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        p.gameMode.useItemOn(p, helper.getLevel(), p.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(abs).add(0, 0.5, 0), Direction.UP, abs, false));
        return p.getMainHandItem();
    }
}
