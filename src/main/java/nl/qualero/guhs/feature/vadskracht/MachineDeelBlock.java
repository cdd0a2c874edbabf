/*
 * Defines the filler block for the extra positions of a multi-block machine, storing the way back
 * to its core in three block-state numbers rather than a block entity. MachineBlock creates these
 * states through stand when it places the core, and finds the core again through kern when it
 * removes the parts. Breaking any part destroys the core, and the core's removal then clears the
 * other parts.
 */
package nl.qualero.guhs.feature.vadskracht;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Een deel van een machine van meer blokken. Het onthoudt waar de kern staat: {@link #DX} en
 * {@link #DZ} tellen vanaf 4 (4 = zelfde x of z), {@link #DY} hoeveel blokken de kern lager staat.
 */
public class MachineDeelBlock extends Block {
    public static final MapCodec<MachineDeelBlock> CODEC = simpleCodec(MachineDeelBlock::new);
    /**
     * The range 0 to 8 bounds where a part can sit: at most 4 blocks from the core along x or z,
     * and 0 to 8 blocks above it; any other offset fails in setValue.
     */
    public static final IntegerProperty DX = IntegerProperty.create("dx", 0, 8);
    public static final IntegerProperty DY = IntegerProperty.create("dy", 0, 8);
    public static final IntegerProperty DZ = IntegerProperty.create("dz", 0, 8);

    public MachineDeelBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(DX, 4).setValue(DY, 0).setValue(DZ, 4));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(DX, DY, DZ);
    }

    /** De plek van de kern van het deel {@code staat} op {@code pos}. */
    public static BlockPos kern(BlockState staat, BlockPos pos) {
        if (!staat.hasProperty(DX)) return pos;
        // Undoes stand: with DX 5, DY 2 and DZ 4 the core lies at x+1, y-2, same z. A state
        // without DX returns pos itself.
        return pos.offset(staat.getValue(DX) - 4, -staat.getValue(DY), staat.getValue(DZ) - 4);
    }

    /** Het deel op {@code pos} bij de kern {@code kern}; {dwars, hoog, diep} = zijn plek in de machine. */
    public BlockState stand(BlockPos kern, BlockPos pos, int dwars, int hoog, int diep) {
        // Stores core minus part plus 4 for x and z, and part minus core for y; a part at x 10 for
        // a core at x 11 gets DX 5.
        return defaultBlockState()
                .setValue(DX, kern.getX() - pos.getX() + 4)
                .setValue(DY, pos.getY() - kern.getY())
                .setValue(DZ, kern.getZ() - pos.getZ() + 4);
    }

    /** Gaat een deel weg, dan gaat de hele machine weg. */
    @Override
    protected void affectNeighborsAfterRemoval(BlockState staat, ServerLevel level, BlockPos pos, boolean moved) {
        BlockPos k = kern(staat, pos);
        // destroyBlock with drops removes the core, and the core's removal hook then clears the
        // remaining parts; if the core is already gone, nothing more happens.
        if (level.getBlockState(k).getBlock() instanceof MachineBlock) level.destroyBlock(k, true);
    }
}
