/*
 * Stores a whole-number charge count for a frying pan block, which setCharges keeps between 0 and
 * MAX and which is saved under Charges.
 */
package nl.qualero.guhs.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import nl.qualero.guhs.registry.ModBlockEntities;

/** Het vet in de frituurpan. */
public class FryingPanBlockEntity extends BlockEntity {

    /** Meer vet past er niet in. */
    public static final int MAX = 64;

    private int charges;

    public FryingPanBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.FRYING_PAN.get(), pos, state);
    }

    public int getCharges() {
        return charges;
    }

    public void setCharges(int charges) {
        // Clamping forces any input into 0..64: -5 becomes 0 and 100 becomes 64.
        this.charges = Math.max(0, Math.min(MAX, charges));
        setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putInt("Charges", charges);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // A missing value reads as 0, and the loaded value is taken as it is stored.
        charges = in.getIntOr("Charges", 0);
    }
}
