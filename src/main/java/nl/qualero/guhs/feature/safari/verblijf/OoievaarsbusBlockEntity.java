/*
 * Holds a stork box's nine-slot inventory together with its owner's UUID and name, and saves all
 * three with the block. A change to the inventory also marks the block entity as changed, so
 * deliveries from Ooievaar.aangekomen, which calls addItem on inhoud, get saved. When the block is
 * removed on the server, the box's items are dropped. The owner's entry in Ooievaar.Bussen is also
 * removed if it still points at this position.
 */
package nl.qualero.guhs.feature.safari.verblijf;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Ooievaarsbus — een kist met negen vakken waarin ooievaars hun pakketten bezorgen.
 * Houdt bij wie de eigenaar is.
 */
public class OoievaarsbusBlockEntity extends BlockEntity {

    /**
     * Nine slots, matching the at most nine stacks a stork carries.
     */
    private final SimpleContainer inhoud = new SimpleContainer(9) {
        @Override
        public void setChanged() {
            super.setChanged();
            // Forwards to the block entity so that container edits mark the block for saving.
            OoievaarsbusBlockEntity.this.setChanged();
        }
    };
    @Nullable
    private UUID eigenaar;
    private String eigenaarNaam = "";

    public OoievaarsbusBlockEntity(BlockPos pos, BlockState state) {
        super(VerblijfFeature.BUS_BE.get(), pos, state);
    }

    public SimpleContainer inhoud() {
        return inhoud;
    }

    @Nullable
    public UUID eigenaar() {
        return eigenaar;
    }

    public String eigenaarNaam() {
        return eigenaarNaam;
    }

    /**
     * Stores the owner here only; this method does not touch Ooievaar.Bussen.
     */
    public void zetEigenaar(UUID id, String naam) {
        this.eigenaar = id;
        this.eigenaarNaam = naam;
        setChanged();
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // The client side returns early, so only the server drops the items.
        if (level == null || level.isClientSide()) return;
        Containers.dropContents(level, pos, inhoud);
        // Afgebroken: uit de bussenlijst halen, zodat er niets meer naartoe gestuurd wordt.
        if (eigenaar != null && level.getServer() != null) {
            // weg compares dimension and position, so a newer box belonging to the same owner
            // stays registered.
            Ooievaar.Bussen.get(level.getServer()).weg(eigenaar, level.dimension(), pos);
        }
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        eigenaar = in.read("Eigenaar", UUIDUtil.CODEC).orElse(null);
        eigenaarNaam = in.getStringOr("EigenaarNaam", "");
        // Reads into a temporary list and copies it slot by slot into the container. Slots absent
        // from the tag become empty.
        var lijst = NonNullList.withSize(inhoud.getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(in.childOrEmpty("Inhoud"), lijst);
        for (int i = 0; i < inhoud.getContainerSize(); i++) inhoud.setItem(i, lijst.get(i));
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // A null owner writes nothing, and loadAdditional turns the missing key back into null.
        out.storeNullable("Eigenaar", UUIDUtil.CODEC, eigenaar);
        out.putString("EigenaarNaam", eigenaarNaam);
        var lijst = NonNullList.withSize(inhoud.getContainerSize(), ItemStack.EMPTY);
        for (int i = 0; i < inhoud.getContainerSize(); i++) lijst.set(i, inhoud.getItem(i));
        ContainerHelper.saveAllItems(out.child("Inhoud"), lijst);
    }
}
