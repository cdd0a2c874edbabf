/*
 * Puts a filled and an empty Bank Guh item into the storage of a Bank Guh block, then takes them
 * out through the menu, once onto the cursor and once into the inventory. Lookups use copies that
 * went through the network codec, so a match cannot rest on sharing the same stack object. It then
 * checks that the full one keeps its contents, that full copies stack as one kind, and that a
 * saved-and-loaded copy of the block entity still finds and gives up the full one.
 */
package nl.qualero.guhs.feature.bank;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

import nl.qualero.guhs.block.entity.BankGuhBlockEntity;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.menu.BankGuhMenu;
import nl.qualero.guhs.registry.ModBlocks;
import nl.qualero.guhs.registry.ModDataComponents;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.storage.BankContents;
import nl.qualero.guhs.storage.Nbt;

/** Een Bank Guh in een Bank Guh: erin, eruit, en na opslaan en laden. */
public class BankInBankGameTests {

    private static final String KAMER = "bank_test_kamer";

    /**
     * Encodes the stack into a fresh buffer bound to the level's registries and decodes it again.
     * The result is a separate stack in the same shape a client would send.
     */
    private static ItemStack overHetNet(ServerLevel level, ItemStack stack) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, stack);
        return ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
    }

    @GuhTest(template = KAMER, batch = "bank_in_bank")
    public static void bankInBankEruit(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Een Bank Guh als blok.
        helper.setBlock(new BlockPos(2, 2, 2), ModBlocks.BANK_GUH.get());
        BankGuhBlockEntity bank =
                (BankGuhBlockEntity) level.getBlockEntity(helper.absolutePos(new BlockPos(2, 2, 2)));

        // Een Bank Guh gevuld met dingen, en een lege.
        ItemStack vol = new ItemStack(ModItems.BANK_GUH.get());
        // The full one holds 200 cobblestone and 3 diamonds, so 203 items in all; the cursor check
        // below expects exactly that total.
        vol.set(
                ModDataComponents.BANK_CONTENTS.get(),
                new BankContents(List.of(
                        new BankContents.Entry(new ItemStack(Items.COBBLESTONE), 200L),
                        new BankContents.Entry(new ItemStack(Items.DIAMOND), 3L))));
        ItemStack leeg = new ItemStack(ModItems.BANK_GUH.get());

        // An empty return from insert means the storage took the whole stack, so both must be
        // fully accepted.
        helper.assertTrue(
                bank.getStorage().insert(vol.copy()).isEmpty()
                        && bank.getStorage().insert(leeg.copy()).isEmpty(),
                "both go in");
        helper.assertTrue(
                bank.getStorage().count(overHetNet(level, vol)) == 1L,
                "the stomach knows the full Bank Guh in a copy that went over the network");

        // Een tweede volle: stapelt op de eerste.
        ItemStack tweede = overHetNet(level, vol);
        // The second full stack arrives as a network copy, yet the count for vol rises to 2, so
        // equal contents count as the same kind.
        helper.assertTrue(
                bank.getStorage().insert(tweede).isEmpty() && bank.getStorage().count(vol) == 2L,
                "a second one stacks on the first");
        helper.assertTrue(
                bank.getStorage().snapshot().entries().size() == 2,
                "two kinds: the full and the empty Bank Guh");

        // Via het menu eruit: de volle, met zijn eigen buik.
        ServerPlayer speler = GuhMockPlayer.of(helper);
        speler.setGameMode(GameType.SURVIVAL);
        speler.getInventory().clearContent();
        BankGuhMenu menu = new BankGuhMenu(1, speler.getInventory(), bank);
        // Entry 0 of the snapshot is taken as the full one; the 203 check below confirms that.
        // With the last argument false the item ends up on the cursor, while with true it goes to
        // the inventory.
        menu.handleAction(
                BankGuhMenu.Action.TAKE,
                overHetNet(
                        level,
                        bank.getStorage().snapshot().entries().get(0).item()),
                0,
                false);
        ItemStack hand = menu.getCarried();
        helper.assertTrue(
                hand.is(ModItems.BANK_GUH.get()) && hand.getCount() == 1, "a full Bank Guh is on the cursor: " + hand);
        BankContents mee = hand.get(ModDataComponents.BANK_CONTENTS.get());
        helper.assertTrue(mee != null && mee.totalItems() == 203L, "with its stomach: " + mee);
        helper.assertTrue(bank.getStorage().count(vol) == 1L, "one left in the bank");

        // De rest naar de inventaris.
        menu.setCarried(ItemStack.EMPTY);
        // The cursor is cleared first, but hand still refers to the taken stack, which goes back
        // into the bank before saving.
        menu.handleAction(BankGuhMenu.Action.TAKE, overHetNet(level, vol), 0, true);
        menu.handleAction(BankGuhMenu.Action.TAKE, overHetNet(level, leeg), 0, true);
        helper.assertTrue(
                speler.getInventory().countItem(ModItems.BANK_GUH.get()) == 2
                        && bank.getStorage().snapshot().entries().isEmpty(),
                "both went to the inventory, the bank is empty");

        // Terug erin, dan opslaan en laden.
        bank.getStorage().insert(hand);
        // A new block entity at the same position and state loads the saved tag, so only the
        // stored data carries the single full Bank Guh across.
        BankGuhBlockEntity kopie = new BankGuhBlockEntity(bank.getBlockPos(), bank.getBlockState());
        kopie.loadWithComponents(Nbt.input(level.registryAccess(), bank.saveWithoutMetadata(level.registryAccess())));
        helper.assertTrue(
                kopie.getStorage().count(overHetNet(level, vol)) == 1L,
                "after saving and loading it is still found");
        helper.assertTrue(
                kopie.getStorage().extract(overHetNet(level, vol), 1).getCount() == 1, "and taken out");

        // Removes the mock player so it does not stay in the level after the test.
        level.removePlayerImmediately(speler, Entity.RemovalReason.DISCARDED);
        helper.succeed();
    }
}
