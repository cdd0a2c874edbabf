/*
 * Lamp block that reuses the machine block's ticking and adds a lamp step on the server. licht
 * maps the inherited SNOET face to a light level.
 */
package nl.qualero.guhs.feature.techbeurs;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.vadskracht.MachineBlock;
import nl.qualero.guhs.feature.vadskracht.Snoet;

/** De Vadslamp: brandt zolang hij vadskracht heeft (zie {@link VadslampBlockEntity}). */
public class VadslampBlock extends MachineBlock {
    public static final MapCodec<VadslampBlock> CODEC = simpleCodec(VadslampBlock::new);

    public VadslampBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /** Het licht van de lamp zelf: vol als hij werkt, uit als hij slaapt. */
    public static int licht(BlockState staat) {
        // Returns 15 for any face except SLAAPT, and 0 when asleep or when the state has no SNOET
        // property, for example after the block has been replaced.
        return staat.hasProperty(SNOET) && staat.getValue(SNOET) != Snoet.SLAAPT ? 15 : 0;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new VadslampBlockEntity(pos, state);
    }

    /** Op de server tikt de lamp na de machine ook zijn lichten ({@link VadslampBlockEntity#lampTick}). */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        BlockEntityTicker<T> machine = super.getTicker(level, state, type);
        // The client, or a machine without a ticker, gets the parent result unchanged, so lampTick
        // then never runs.
        if (level.isClientSide() || machine == null) return machine;
        return (l, p, s, be) -> {
            // The machine ticks first, so lampTick sees this tick's updated machine state.
            machine.tick(l, p, s, be);
            if (be instanceof VadslampBlockEntity lamp) lamp.lampTick();
        };
    }
}
