/*
 * Runs a bank screen whose only real slots are the player's 36 inventory slots, while the bank's
 * contents travel as a snapshot. On the client a packet handler stores each snapshot with
 * zetInhoud and the screen reads it through inhoud. Clicks come back as actions that handleAction
 * performs on the server against the block entity's storage. broadcastChanges compares the storage
 * version with the last one sent and sends a new snapshot only when they differ, so each change
 * made here ends with a broadcast.
 */
package nl.qualero.guhs.menu;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import nl.qualero.guhs.block.entity.BankGuhBlockEntity;
import nl.qualero.guhs.network.BankGuhPayloads;
import nl.qualero.guhs.registry.ModMenus;
import nl.qualero.guhs.storage.BankContents;

/**
 * Het scherm van een bank-guh: onderin de eigen inventaris, bovenin de soorten uit de buik. Het
 * scherm vraagt om een soort met een {@link Action}; de server doet het.
 */
public class BankGuhMenu extends AbstractContainerMenu {

    /** Wat de speler met een soort wil. */
    public enum Action {
        /** Een soort uit de buik halen. */
        TAKE,
        /** Wat de speler vasthoudt in de buik leggen. */
        INSERT
    }

    /**
     * Null on the client; every server path checks it first and does nothing without it.
     */
    @Nullable
    private final BankGuhBlockEntity bank;
    /** De versie van de bank die het scherm het laatst kreeg; -1: nog niets. */
    private int verzonden = -1;
    /** Aan de kant van het scherm: wat de server het laatst stuurde. */
    private BankContents inhoud = BankContents.EMPTY;

    /** Aan de kant van het scherm, zonder bank. */
    public BankGuhMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null);
    }

    public BankGuhMenu(int containerId, Inventory inventory, @Nullable BankGuhBlockEntity bank) {
        super(ModMenus.BANK_GUH.get(), containerId);
        this.bank = bank;
        // Slots 0 to 26 hold inventory indices 9 to 35; e.g. rij 1, kol 2 is index 20, drawn at x
        // 44, y 158.
        for (int rij = 0; rij < 3; rij++) {
            for (int kol = 0; kol < 9; kol++) {
                addSlot(new Slot(inventory, kol + rij * 9 + 9, 8 + kol * 18, 140 + rij * 18));
            }
        }
        for (int kol = 0; kol < 9; kol++) {
            // The hotbar becomes slots 27 to 35, drawn at y 198 below the rows that end at y 176.
            addSlot(new Slot(inventory, kol, 8 + kol * 18, 198));
        }
    }

    /**
     * Voert een actie uit. {@code knop} 0 = een hele stapel, anders een enkele; met {@code naarInventaris}
     * gaat wat eruit komt de inventaris in in plaats van op de cursor.
     */
    public void handleAction(Action action, ItemStack soort, int knop, boolean naarInventaris) {
        if (bank == null) return;
        Player speler = inventory().player;
        switch (action) {
            case TAKE -> {
                ItemStack cursor = getCarried();
                // Taking onto the cursor is refused when the cursor holds a different item,
                // because the two could not merge.
                if (!naarInventaris && !cursor.isEmpty() && !ItemStack.isSameItemSameComponents(cursor, soort)) return;
                // Room left: a full stack when the items go to the inventory, otherwise what still
                // fits on the cursor; e.g. a maximum of 64 with 60 on the cursor leaves 4.
                int max = soort.getMaxStackSize() - (naarInventaris ? 0 : cursor.getCount());
                // Button 0 takes all the room and any other button takes one item; zero room ends
                // here before anything is extracted.
                int n = knop == 0 ? max : Math.min(1, max);
                if (n <= 0) return;
                ItemStack uit = bank.getStorage().extract(soort, n);
                if (uit.isEmpty()) return;
                if (naarInventaris) {
                    if (!speler.getInventory().add(uit)) {
                        // What does not fit goes back into the bank.
                        bank.getStorage().insert(uit);
                    }
                } else if (cursor.isEmpty()) {
                    setCarried(uit);
                } else {
                    // The check above means the cursor holds the same item, and max kept the total
                    // within its stack size.
                    cursor.grow(uit.getCount());
                }
            }
            case INSERT -> {
                ItemStack cursor = getCarried();
                if (cursor.isEmpty()) return;
                // Button 0 offers the whole cursor stack, otherwise a one-item copy; the storage
                // gets a copy, so the cursor changes only through shrink.
                ItemStack deel = knop == 0 ? cursor : cursor.copyWithCount(1);
                ItemStack rest = bank.getStorage().insert(deel.copy());
                // Shrinks the cursor by what the bank took; e.g. offering 64 with a rest of 10
                // removes 54.
                cursor.shrink(deel.getCount() - rest.getCount());
            }
        }
        // Sends the inventory changes and, through the override below, a new snapshot if the
        // storage version moved.
        broadcastChanges();
    }

    /** Wat er in de bank zit, zoals het scherm het van de server kreeg. */
    public BankContents inhoud() {
        return inhoud;
    }

    public void zetInhoud(BankContents inhoud) {
        this.inhoud = inhoud;
    }

    /** Stuurt het scherm de inhoud van de bank zodra die veranderd is. */
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Runs only on the server with a bank; a snapshot goes out once per new version, and the
        // -1 start makes the first call send unless the storage reports that same version.
        if (bank != null && inventory().player instanceof ServerPlayer speler && bank.getStorage().versie() != verzonden) {
            verzonden = bank.getStorage().versie();
            PacketDistributor.sendToPlayer(speler, new BankGuhPayloads.Inhoud(containerId, bank.getStorage().snapshot()));
        }
    }

    private Inventory inventory() {
        // The constructor adds only inventory slots, so slot 0's container is always the player's
        // inventory.
        return (Inventory) slots.get(0).container;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicking an inventory stack puts it into the bank.
        Slot slot = slots.get(index);
        // The bank has no menu slots, so every index here is an inventory slot, and whatever the
        // bank refuses stays in it.
        if (bank == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack rest = bank.getStorage().insert(slot.getItem().copy());
        slot.set(rest);
        // Returning empty stops the caller from repeating the move.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // 64 is eight blocks squared, measured to the block's centre; without a bank this is
        // always false.
        return bank != null && !bank.isRemoved()
                && player.distanceToSqr(bank.getBlockPos().getX() + 0.5, bank.getBlockPos().getY() + 0.5,
                        bank.getBlockPos().getZ() + 0.5) <= 64.0;
    }
}
