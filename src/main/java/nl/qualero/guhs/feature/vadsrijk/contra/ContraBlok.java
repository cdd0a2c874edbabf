/*
 * Defines the single block behind every contraption. Its state holds a horizontal facing and a
 * ContraSoort, it renders nothing itself, and each placed block gets a ContraBlokEntity. Rotating
 * and mirroring change only the facing, through Draaien. Only the VADSSCHIP kind ticks, on the
 * server, and each tick goes to Schepen.ankerTik.
 */
package nl.qualero.guhs.feature.vadsrijk.contra;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import nl.qualero.guhs.block.Draaien;
import nl.qualero.guhs.feature.vadsrijk.contra.schip.Schepen;

/**
 * De Contraptisch-machines: één blok met een {@link ContraSoort}-eigenschap
 * en een facing; het blok zelf is onzichtbaar.
 */
public class ContraBlok extends BaseEntityBlock {
    public static final MapCodec<ContraBlok> CODEC = simpleCodec(ContraBlok::new);
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<ContraSoort> SOORT =
            EnumProperty.create("soort", ContraSoort.class);

    public ContraBlok(BlockBehaviour.Properties p) {
        super(p);
        // New blocks start facing south, the facing draai leaves unrotated, and as the RADERKADE
        // kind.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.SOUTH)
                .setValue(SOORT, ContraSoort.RADERKADE));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // Called from the super constructor, so both properties exist by the time the constructor
        // sets the default state.
        b.add(FACING, SOORT);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return Draaien.facing(state, FACING, rotation);
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return Draaien.facing(state, FACING, mirror);
    }

    /** Het blok zelf wordt niet getekend. */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every kind gets a block entity; the battery frame reads its fill levels from it.
        return new ContraBlokEntity(pos, state);
    }

    /** Alleen het vadsschip tikt, en alleen op de server. */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // On the client and for all other kinds no ticker is returned, so those block entities
        // never tick. createTickerHelper also yields null when type isn't the Contrapties.BE type.
        if (!level.isClientSide() && state.getValue(SOORT) == ContraSoort.VADSSCHIP) {
            return createTickerHelper(type, Contrapties.BE.get(),
                    (lvl, pos, st, entity) -> Schepen.ankerTik(lvl, pos, st, entity));
        }
        return null;
    }
}
