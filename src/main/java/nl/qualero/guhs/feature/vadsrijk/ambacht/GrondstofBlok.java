/*
 * Block state of a gathering node: a tier from 1 to 7, whether the node is full, and whether it
 * sits in water. The block only stores and shows these values. The NodeSoort passed to the
 * constructor is fixed for each registered block and is read through soort().
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Het blok van een verzamel-knoop ({@link Grondstoffen}). Toont de tier van de plek en of hij vol is;
 * vis- en duikknopen staan in het water. Oogsten gaat via de plek, niet via het blok.
 */
public class GrondstofBlok extends Block implements SimpleWaterloggedBlock {

    public static final IntegerProperty TIER = IntegerProperty.create("tier", 1, 7);
    public static final BooleanProperty VOL = BooleanProperty.create("vol");
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    /** Welke soort knoop dit blok toont. */
    final NodeSoort soort;

    public GrondstofBlok(BlockBehaviour.Properties properties, NodeSoort soort) {
        super(properties);
        this.soort = soort;
        // New blocks start at tier 1, full and dry until another state is set.
        registerDefaultState(stateDefinition.any().setValue(TIER, 1).setValue(VOL, true).setValue(WATERLOGGED, false));
    }

    public NodeSoort soort() {
        return soort;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All three properties must be added here, or the setValue calls in the constructor would
        // fail on an unknown property.
        builder.add(TIER, VOL, WATERLOGGED);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // A waterlogged node reports a still water source, so it renders and behaves as if it were
        // under water. Otherwise the block's default fluid state applies.
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }
}
