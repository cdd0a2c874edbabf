/*
 * A power-network door block in three looks, sluisdeur, poort and ophaalbrug, that asks
 * VkGetallen.DEUR from the net. The net drives its AAN property through VkKnoopBlock.stroom: with
 * power it is open and walkable, without power it is solid. Its block entity is a VkKern.Verbruik,
 * so it takes part in the net as a consumer.
 */
package nl.qualero.guhs.feature.vksurvival;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Een stroomdeur: een stuk sluisdeur, poort of ophaalbrug dat {@link VkGetallen#DEUR} vadskracht
 * vraagt en openstaat ({@link #AAN}) zolang het net stroom heeft.
 */
public class StroomDeurBlock extends VkKnoopBlock {
    /** De soorten stroomdeur; ze werken gelijk, alleen hun uiterlijk verschilt. */
    public enum Soort { SLUISDEUR, POORT, OPHAALBRUG }

    private final Soort soort;
    private final MapCodec<StroomDeurBlock> codec;

    public StroomDeurBlock(BlockBehaviour.Properties properties, Soort soort) {
        super(properties);
        this.soort = soort;
        // The codec rebuilds the block with this instance's Soort, because simpleCodec's factory
        // gets only the properties.
        this.codec = simpleCodec(p -> new StroomDeurBlock(p, soort));
        // Starts unpowered, so a freshly placed door is closed until the net turns it on.
        registerDefaultState(stateDefinition.any().setValue(AAN, false));
    }

    public Soort soort() {
        return soort;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Adds AAN to the state, as VkKnoopBlock requires of each subclass; without it stroom
        // never changes anything.
        builder.add(AAN);
    }

    @Override
    public boolean verbindt(BlockState staat, Direction kant) {
        // Connects on all six sides, whatever the state.
        return true;
    }

    @Override
    public int vraag(BlockState staat) {
        return VkGetallen.DEUR;
    }

    /** Open (met stroom) loop je erdoor; dicht is hij een muur. */
    @Override
    protected VoxelShape getCollisionShape(BlockState staat, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only collision changes. The shape for outline and rendering comes from the parent.
        return staat.getValue(AAN) ? Shapes.empty() : Shapes.block();
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState staat) {
        // The consumer block entity from VkKern, which links this block into the net.
        return new VkKern.Verbruik(pos, staat);
    }
}
