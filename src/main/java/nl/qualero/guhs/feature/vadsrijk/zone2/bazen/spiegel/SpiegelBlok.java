/*
 * A mirror tile block whose integer property cycles through three positions when a player
 * right-clicks it. Positions 0 and 1 use a near-full-height shape, and position 2 uses a low flat
 * shape. `Lichtstraal.volg` reads the same property through `kaats` to bend the beam or let it
 * pass.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.bazen.spiegel;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.feature.vadsrijk.kern.Tips;

/**
 * Eén spiegeltegel. Rechtsklik draait hem: `\` → `/` → `—`.
 * Stand 0/1 kaatsen het licht; stand 2 ligt plat en laat door.
 */
public class SpiegelBlok extends Block {

    public static final MapCodec<SpiegelBlok> CODEC = simpleCodec(SpiegelBlok::new);

    /**
     * Valid values are 0 to 2. `kaats` reflects only on 0 and 1, and every other value lets the
     * light pass straight through.
     */
    public static final IntegerProperty STAND = IntegerProperty.create("stand", 0, 2);

    /**
     * Box coordinates are in sixteenths of a block, so this upright tile is 14 wide, 15 high and
     * 14 deep.
     */
    private static final VoxelShape VORM = Block.box(1, 0, 1, 15, 15, 15);
    /**
     * The flat tile is only 5 sixteenths high, so it matches the pass-through position 2.
     */
    private static final VoxelShape PLAT = Block.box(1, 0, 1, 15, 5, 15);

    public SpiegelBlok(Properties p) {
        super(p);
        // New tiles start in position 0.
        registerDefaultState(stateDefinition.any().setValue(STAND, 0));
    }

    @Override
    protected MapCodec<? extends Block> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(STAND);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return state.getValue(STAND) == 2 ? PLAT : VORM;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The turn, the sound and the tip run only on the server, while the client still gets
        // SUCCESS.
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer p) {
            // The position wraps around, for example 2 becomes (2 + 1) % 3 = 0.
            int volgend = (state.getValue(STAND) + 1) % 3;
            sl.setBlock(pos, state.setValue(STAND, volgend), Block.UPDATE_ALL);
            // The pitch rises with the new position: 0.8, 1.1 and 1.4.
            sl.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS,
                    1f, 0.8f + volgend * 0.3f);
            Tips.toon(p, "vadsrijk.z2bazen.tip.spiegel");
        }
        return InteractionResult.SUCCESS;
    }

    /** Stand van deze tegel (of -1 als het geen spiegel-blok is). */
    public static int stand(BlockGetter level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        // The value -1 marks any block that is not a mirror tile.
        return s.getBlock() instanceof SpiegelBlok ? s.getValue(STAND) : -1;
    }
}
