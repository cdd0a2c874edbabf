/*
 * Holds a bank's contents in a BankStorage along with a UUID that identifies the bank, saves both
 * with the block, and opens BankGuhMenu for players. When the block becomes an item, the contents
 * travel as the BANK_CONTENTS data component and are loaded back into the storage when the item is
 * placed. The saved Bank entry is discarded from the item's tag, so the contents are carried only
 * once.
 */
package nl.qualero.guhs.block.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import nl.qualero.guhs.menu.BankGuhMenu;
import nl.qualero.guhs.registry.ModBlockEntities;
import nl.qualero.guhs.registry.ModDataComponents;
import nl.qualero.guhs.storage.BankContents;
import nl.qualero.guhs.storage.BankStorage;

/** De bank-guh: zijn buik ({@link BankStorage}) en zijn vaste bank-id. */
public class BankGuhBlockEntity extends BlockEntity implements MenuProvider {

    /**
     * The storage receives setChanged as its callback, which lets it mark this block entity for
     * saving.
     */
    private final BankStorage storage = new BankStorage(this::setChanged);
    private UUID bankId;

    public BankGuhBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BANK_GUH.get(), pos, state);
    }

    public BankStorage getStorage() {
        return storage;
    }

    /** Het vaste id van deze bank; gemaakt bij de eerste vraag. */
    public UUID bankId() {
        // The id is created lazily, and setChanged ensures the fresh id is saved, so every later
        // call returns the same value. A bank whose id was never asked for keeps null.
        if (bankId == null) {
            bankId = UUID.randomUUID();
            setChanged();
        }
        return bankId;
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.store("Bank", BankContents.CODEC, storage.snapshot());
        out.storeNullable("BankId", UUIDUtil.CODEC, bankId);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Missing data loads as BankContents.EMPTY and a missing id as null, so a save without
        // these keys still loads.
        storage.load(in.read("Bank", BankContents.CODEC).orElse(BankContents.EMPTY));
        bankId = in.read("BankId", UUIDUtil.CODEC).orElse(null);
    }

    /** Als item neemt de bank-guh zijn buik mee. */
    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        BankContents inhoud = storage.snapshot();
        // An empty bank adds no component, so the item carries BANK_CONTENTS only when there is
        // something inside.
        if (!inhoud.entries().isEmpty()) components.set(ModDataComponents.BANK_CONTENTS.get(), inhoud);
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        BankContents inhoud = components.get(ModDataComponents.BANK_CONTENTS.get());
        // Without the component, the storage is left as it was.
        if (inhoud != null) storage.load(inhoud);
    }

    @Override
    public void removeComponentsFromTag(ValueOutput out) {
        // Drops the Bank entry because the component already carries the contents.
        out.discard("Bank");
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.guhs.bank_guh");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new BankGuhMenu(id, inventory, this);
    }
}
