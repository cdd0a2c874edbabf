/*
 * Block for a coat-of-arms banner whose state holds a rotation of 0 to 15, a kind, and a number of
 * 0 to 11. It draws nothing itself, has no collision, and takes its outline shape from the kind.
 * On the server, a click either cycles the kind (creative and sneaking) or passes the position,
 * kind and number to Z8Wapens.klik. A click with an item goes through the same path. Every placed
 * block gets an empty Leeg block entity.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.wapen;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Een wapenvaandel. De soort bepaalt de vorm:
 *
 *  - poort en zaal: hangend;
 *  - eer: staand, met een nummer (0..NUMMERS-1);
 *  - mol: klein.
 *
 *  Het blok zelf is onzichtbaar. Een klik gaat met soort en nummer naar
 *  Z8Wapens; in creative met sluipen wisselt de klik de soort. */
public class WapenVaandelBlok extends Block implements EntityBlock {

    /**
     * Serialized in lower case, for example POORT becomes "poort" in the block state.
     */
    public enum Soort implements StringRepresentable {
        POORT, ZAAL, EER, MOL;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /**
     * Sixteen steps of 22.5 degrees each, numbered 0 to 15.
     */
    public static final IntegerProperty ROTATIE = BlockStateProperties.ROTATION_16;
    public static final EnumProperty<Soort> SOORT =
            EnumProperty.create("soort", Soort.class);
    /** Welk nummer op het eerveld (0..NUMMERS-1). */
    public static final int NUMMERS = 12;
    /**
     * The allowed range follows NUMMERS, so with 12 the valid numbers are 0 to 11.
     */
    public static final IntegerProperty NUMMER = IntegerProperty.create("nummer", 0, NUMMERS - 1);

    /**
     * Sizes are in sixteenths of a block: hanging is 14 wide and full height, standing is 8 wide,
     * and small is 6 wide and 9 high.
     */
    private static final VoxelShape HANGEND = Block.box(1, 0, 1, 15, 16, 15);
    private static final VoxelShape STAAND = Block.box(4, 0, 4, 12, 16, 12);
    private static final VoxelShape KLEIN = Block.box(5, 0, 5, 11, 9, 11);

    public WapenVaandelBlok(Properties eigenschappen) {
        super(eigenschappen);
        // Placement only sets the rotation, so a new block starts as ZAAL with number 0.
        registerDefaultState(stateDefinition.any()
                .setValue(ROTATIE, 0).setValue(SOORT, Soort.ZAAL).setValue(NUMMER, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Each property must be added here, otherwise setting it on a state fails.
        builder.add(ROTATIE, SOORT, NUMMER);
    }

    @Override
    protected BlockState rotate(BlockState staat, Rotation draai) {
        // Works in 16 steps, so a quarter turn moves the value by 4 and wraps around, for example
        // 14 becomes 2.
        return staat.setValue(ROTATIE, draai.rotate(staat.getValue(ROTATIE), 16));
    }

    @Override
    protected BlockState mirror(BlockState staat, Mirror spiegel) {
        return staat.setValue(ROTATIE, spiegel.mirror(staat.getValue(ROTATIE), 16));
    }

    @Override
    protected RenderShape getRenderShape(BlockState staat) {
        // The block model is never drawn, but the outline shape below still applies.
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Adding 180 to the player's yaw turns the front toward the player, multiplying by 16/360
        // converts to steps, adding 0.5 and flooring rounds, and & 15 wraps. For example, yaw 0
        // gives 8, and yaw 175 gives 16.28, which becomes 0.
        return defaultBlockState().setValue(ROTATIE,
                net.minecraft.util.Mth.floor((180.0f + ctx.getRotation()) * 16.0f / 360.0f + 0.5) & 15);
    }

    @Override
    protected VoxelShape getShape(BlockState staat, BlockGetter lezer, BlockPos pos, CollisionContext context) {
        // The switch covers all four kinds, and POORT and ZAAL share the hanging shape.
        return switch (staat.getValue(SOORT)) {
            case POORT, ZAAL -> HANGEND;
            case EER -> STAAND;
            case MOL -> KLEIN;
        };
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState staat, BlockGetter lezer, BlockPos pos,
                                           CollisionContext context) {
        // The outline from getShape still allows clicking and targeting the block.
        return Shapes.empty(); // doorloopbaar
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState staat, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // On the client nothing happens, but SUCCESS is still returned.
        if (player instanceof ServerPlayer speler) {
            if (speler.isCreative() && speler.isShiftKeyDown()) {
                // Cycling goes POORT, ZAAL, EER, MOL and then back to POORT, while the rotation
                // and number are kept.
                level.setBlock(pos, staat.cycle(SOORT), Block.UPDATE_ALL); // soort wisselen
            } else {
                // Z8Wapens receives the stored kind and number, so one handler serves every
                // banner.
                Z8Wapens.klik(speler, pos, staat.getValue(SOORT), staat.getValue(NUMMER));
            }
        }
        // SUCCESS is returned on both sides, whichever branch ran.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, BlockState staat,
                                          Level level, BlockPos pos, Player player,
                                          net.minecraft.world.InteractionHand hand, BlockHitResult hit) {
        // Met een voorwerp in de hand werkt het net als met een lege hand.
        return useWithoutItem(staat, level, pos, player, hit);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState staat) {
        // Every placed banner gets a block entity, even though it holds no data.
        return new Leeg(pos, staat);
    }

    /** Een blok-object zonder eigen gegevens. */
    public static class Leeg extends BlockEntity {

        public Leeg(BlockPos pos, BlockState staat) {
            // VAANDEL_BE must be registered before any banner block entity is created.
            super(Z8WapenRegistry.VAANDEL_BE.get(), pos, staat);
        }
    }
}
