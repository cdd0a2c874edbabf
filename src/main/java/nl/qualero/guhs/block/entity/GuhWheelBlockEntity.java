/*
 * Keeps the data of the guh inside a wheel as a CompoundTag plus a vast flag, and acts as a
 * VadsBron. It supplies AANBOD while a guh is inside and the block receives no redstone signal.
 * insert copies the data and asks VadsKracht to rebuild on the server; takeOut empties the wheel
 * and clears vast; serverTick mirrors the current supply into the block's RUNNING property. Both
 * fields are saved and loaded with the block.
 */
package nl.qualero.guhs.block.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import nl.qualero.guhs.block.GuhWheelBlock;
import nl.qualero.guhs.feature.vadskracht.BronSoort;
import nl.qualero.guhs.feature.vadskracht.VadsBron;
import nl.qualero.guhs.feature.vadskracht.VadsKracht;
import nl.qualero.guhs.registry.ModBlockEntities;

/**
 * Het guhrad met de guh die erin rent. Zolang hij rent geeft het rad vadskracht; staat er
 * redstone-stroom op het rad, dan neemt de guh pauze.
 */
public class GuhWheelBlockEntity extends BlockEntity implements VadsBron {

    /** Zoveel vadskracht geeft een rennende guh. */
    public static final int AANBOD = 40;

    /** De gegevens van de guh in het rad, of null als het leeg is. */
    @Nullable
    private CompoundTag guh;
    /** Een vaste guh (van een dorp) hoort bij het rad en gaat er niet uit. */
    private boolean vast;

    public GuhWheelBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GUH_WHEEL.get(), pos, state);
    }

    public boolean hasGuh() {
        return guh != null;
    }

    public boolean isVast() {
        return vast;
    }

    public void setVast(boolean vast) {
        this.vast = vast;
        setChanged();
    }

    /** De gegevens van de guh in het rad (niet eruit gehaald), of null. */
    @Nullable
    public CompoundTag guhData() {
        return guh;
    }

    /** De eigenaar van de guh in het rad; null voor een guh zonder eigenaar. */
    @Nullable
    public UUID getGuhOwner() {
        // Reads an Owner UUID from the stored tag, and a tag without one gives null.
        return guh == null ? null : guh.read("Owner", UUIDUtil.CODEC).orElse(null);
    }

    /** Zet een guh in het rad. */
    public void insert(CompoundTag data) {
        // Copying keeps later changes to the caller's tag out of the wheel.
        guh = data.copy();
        setChanged();
        // The rebuild runs only on the server, and only once the block entity has a level.
        if (level != null && !level.isClientSide()) VadsKracht.herbouw(level, worldPosition);
    }

    /** Haalt de guh eruit en geeft zijn gegevens, of null als het rad leeg was. */
    @Nullable
    public CompoundTag takeOut() {
        // Returns the stored tag itself, not a copy, or null when the wheel was empty.
        CompoundTag uit = guh;
        guh = null;
        // Removing the guh also clears vast, so the next guh inserted starts out not vast.
        vast = false;
        setChanged();
        return uit;
    }

    /** Neemt de guh pauze? Dat doet hij zolang er redstone-stroom op het rad staat. */
    public boolean rust() {
        // Any redstone signal into the block counts; without a level, the guh never rests.
        return level != null && level.hasNeighborSignal(worldPosition);
    }

    @Override
    public BlockPos vadsPlek() {
        return worldPosition;
    }

    @Override
    public int vadsAanbod() {
        return hasGuh() && !rust() ? AANBOD : 0;
    }

    @Override
    public BronSoort vadsSoort() {
        return BronSoort.GUHRAD;
    }

    /** Houdt de stand van het blok gelijk met de guh: het rad draait als de guh rent. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, GuhWheelBlockEntity be) {
        // RUNNING is written only when it differs, so a steady wheel causes no block updates. For
        // example, a guh inside with a signal present gives supply 0, so RUNNING becomes false.
        boolean rent = be.vadsAanbod() > 0;
        if (state.getValue(GuhWheelBlock.RUNNING) != rent) {
            level.setBlock(pos, state.setValue(GuhWheelBlock.RUNNING, rent), 3);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.storeNullable("Guh", CompoundTag.CODEC, guh);
        out.putBoolean("Vast", vast);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        guh = in.read("Guh", CompoundTag.CODEC).orElse(null);
        vast = in.getBooleanOr("Vast", false);
    }
}
