/*
 * Defines the generic puzzle block. Each instance carries its kind as a string, and every block
 * state stores a position from 0 to 7 and an on/off flag. The kind picks the shape: plates are a
 * thin slab, everything else a full cube. A server-side click goes to `Puzzels.klik` with the
 * level, position and player, which decides the effect from the element there.
 */
package nl.qualero.guhs.feature.vadsrijk.puzzels;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Een blok van een puzzel (registerId {@code vr_pz_<soort>}). De stand (0–7) en aan/uit leven in de
 * blokstaat; wat een klik doet volgt uit het element ({@link Puzzels#klik}).
 */
public class PuzzelBlok extends Block {

    /**
     * Eight positions, 0 to 7. Any value outside that range is rejected by the property.
     */
    public static final IntegerProperty STAND = IntegerProperty.create("stand", 0, 7);
    /**
     * The on/off flag lives in the block state, so it is saved with the world.
     */
    public static final BooleanProperty AAN = BooleanProperty.create("aan");

    /** Platen liggen plat op de grond, zodat je erop kunt staan. */
    private static final VoxelShape PLAAT = Block.box(0, 0, 0, 16, 1, 16);

    /** De soort, bv. "drukplaat" of "spiegel". */
    public final String soort;

    public PuzzelBlok(BlockBehaviour.Properties properties, String soort) {
        super(properties);
        this.soort = soort;
        // Every puzzle block starts at position 0 and off, whatever its kind.
        registerDefaultState(stateDefinition.any().setValue(STAND, 0).setValue(AAN, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here before `registerDefaultState` in the constructor
        // can set them.
        builder.add(STAND, AAN);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // "drukplaat" and "eindplaat" get a 1-pixel-high floor slab so a player stands on them;
        // every other kind is a full block.
        return soort.equals("drukplaat") || soort.equals("eindplaat") ? PLAAT : Shapes.block();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Only server level and server player reach the puzzle logic; the click reports success on
        // both sides regardless.
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) Puzzels.klik(sl, pos, sp);
        return InteractionResult.SUCCESS;
    }
}
