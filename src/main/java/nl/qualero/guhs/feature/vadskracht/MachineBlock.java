/*
 * Base block for a powered machine core that faces its placer, shows a Snoet face state and, for
 * multi-block sizes, fills its other positions with part blocks that point back to it. Placing it
 * on the server lays out the parts from the Meerblok offsets and rebuilds the net. Removing it
 * clears the parts that belong to this core and rebuilds again. Ticking is handed to
 * MachineBlockEntity, separately on client and server.
 */
package nl.qualero.guhs.feature.vadskracht;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import nl.qualero.guhs.block.NaarPlaatserEntityBlock;

/**
 * Een machine op vadskracht: de kern met zijn {@link MachineBlockEntity}. Kijkt naar de speler die
 * hem neerzet, toont zijn {@link Snoet}, en is hij groter dan één blok, dan zet hij zijn delen
 * ({@link #deel()}) erbij.
 */
public abstract class MachineBlock extends NaarPlaatserEntityBlock implements Meerblok {
    public static final EnumProperty<Snoet> SNOET = EnumProperty.create("snoet", Snoet.class);

    protected MachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New machines start facing north and sleeping; the entity's server tick changes the face
        // state later.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(SNOET, Snoet.SLAAPT));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(SNOET);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /**
     * Each size defaults to one block; subclasses override these to span more positions.
     */
    @Override public int breed() { return 1; }
    @Override public int hoog() { return 1; }
    @Override public int diep() { return 1; }

    /** Het blok voor de andere plekken van een machine van meer blokken. */
    protected Block deel() {
        return VadskrachtFeature.MACHINE_DEEL.get();
    }

    /** Zet de delen neer zodra de kern staat. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oud, boolean moved) {
        super.onPlace(state, level, pos, oud, moved);
        // This is skipped on the client, and when the old state is this same block, as happens
        // when serverTick rewrites SNOET, so a face change neither re-places the parts nor
        // rebuilds the net. If deel() is not a MachineDeelBlock, nothing happens at all, not even
        // the rebuild.
        if (level.isClientSide() || oud.is(this) || !(deel() instanceof MachineDeelBlock d)) return;
        Direction voor = state.getValue(FACING);
        for (int[] o : Meerblok.offsets(this)) {
            // Offset 0,0,0 is the core itself, which is already placed.
            if (o[0] == 0 && o[1] == 0 && o[2] == 0) continue;
            // Offsets are turned into positions relative to the machine's facing, and each part
            // stores its way back to the core through stand.
            BlockPos p = Meerblok.plek(pos, voor, o[0], o[1], o[2]);
            level.setBlock(p, d.stand(pos, p, o[0], o[1], o[2]), Block.UPDATE_ALL);
        }
        VadsKracht.herbouw(level, pos);
    }

    /** Gaat de kern weg, dan gaan zijn delen mee. */
    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        super.affectNeighborsAfterRemoval(state, level, pos, moved);
        for (BlockPos p : Meerblok.delen(pos, state)) {
            BlockState s = level.getBlockState(p);
            // Only parts whose stored core is this position are cleared, so the parts of a
            // neighbouring machine stay. The core is already gone by then, so each part's own
            // removal hook finds no MachineBlock to destroy.
            if (s.getBlock() instanceof MachineDeelBlock && MachineDeelBlock.kern(s, p).equals(pos)) {
                level.setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        VadsKracht.herbouw(level, pos);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Every block entity type gets a ticker, and it calls clientTick or serverTick only when
        // the entity is a MachineBlockEntity.
        return level.isClientSide()
                ? (l, p, s, be) -> { if (be instanceof MachineBlockEntity m) m.clientTick(); }
                : (l, p, s, be) -> { if (be instanceof MachineBlockEntity m) m.serverTick(); };
    }
}
