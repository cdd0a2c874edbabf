/*
 * Models one to three glasses of a drink standing on a table, kept entirely in block state:
 * FACING, GLAZEN (the glass count, 1 to 3) and DRANKJE (the drink). Tapping the block runs slokje
 * on the server, which only plays a sound and never changes the state. The nested GlasItem works
 * alongside normal placement: clicking an existing block of this type that is not yet full adds a
 * glass in place, and any other click falls back to ordinary BlockItem placement.
 */
package nl.qualero.guhs.feature.droomwezens;

import java.util.Locale;

import javax.annotation.Nullable;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Het glas restje: een tot drie glazen met een drankje op tafel. Een slokje eruit maakt een
 * geluidje, maar het restje raakt nooit op. Met nog een glas in de hand zet je er een glas bij.
 */
public class GlasRestjeBlock extends HorizontalDirectionalBlock {

    public static final MapCodec<GlasRestjeBlock> CODEC = simpleCodec(GlasRestjeBlock::new);
    public static final int MAX_GLAZEN = 3;
    /**
     * GlasItem checks the count against MAX_GLAZEN before adding one, so the value never leaves
     * this 1 to 3 range.
     */
    public static final IntegerProperty GLAZEN = IntegerProperty.create("glazen", 1, MAX_GLAZEN);
    /**
     * The state values are the lowercased enum names from getSerializedName, so LIMONADE is stored
     * as "limonade".
     */
    public static final EnumProperty<Drankje> DRANKJE = EnumProperty.create("drankje", Drankje.class);

    /**
     * A centred box 10 pixels wide and deep (3 to 13 on x and z) and 8 pixels high, which is half
     * a block.
     */
    private static final VoxelShape VORM = Block.box(3, 0, 3, 13, 8, 13);

    /** Wat er in de glazen zit. */
    public enum Drankje implements StringRepresentable {
        WATER, MELK, LIMONADE, COLA;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public GlasRestjeBlock(BlockBehaviour.Properties p) {
        super(p);
        // Placement only overrides FACING, so every newly placed block starts with one glass of
        // water.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(GLAZEN, 1).setValue(DRANKJE, Drankje.WATER));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, GLAZEN, DRANKJE);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces the opposite of the player's look direction so the front points at the placer: a
        // player looking north gets a block facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return VORM;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server plays the sound. A null player in playSound sends it to everyone nearby,
        // including the player who tapped.
        if (!level.isClientSide()) {
            slokje(level, pos, state, player);
        }
        return InteractionResult.SUCCESS;
    }

    /** Een slokje: alleen het geluidje; de glazen blijven staan (nooit op). */
    public static void slokje(Level level, BlockPos pos, BlockState state, Player player) {
        // The volume is 0.8 and the pitch varies randomly between 0.9 and 1.1, so repeated sips do
        // not sound identical.
        level.playSound(null, pos, DroomwezensFeature.SLOKJE.get(), SoundSource.BLOCKS, 0.8f,
                0.9f + level.getRandom().nextFloat() * 0.2f);
    }

    /** Het item: zet een glas neer, of zet er een glas bij op een restje dat nog niet vol is. */
    public static class GlasItem extends BlockItem {
        public GlasItem(Block block, Item.Properties p) {
            super(block, p);
        }

        @Override
        public InteractionResult useOn(UseOnContext context) {
            Level level = context.getLevel();
            BlockPos pos = context.getClickedPos();
            BlockState s = level.getBlockState(pos);
            // Only a block of this type that holds fewer than three glasses takes the shortcut.
            // Clicking a full block goes to super.useOn, which places a new glass against the
            // clicked face.
            if (s.getBlock() instanceof GlasRestjeBlock && s.getValue(GLAZEN) < MAX_GLAZEN) {
                if (!level.isClientSide()) {
                    // Only the count changes, so facing and drink stay as they were; UPDATE_ALL
                    // notifies both neighbours and clients.
                    level.setBlock(pos, s.setValue(GLAZEN, s.getValue(GLAZEN) + 1), Block.UPDATE_ALL);
                    Player p = context.getPlayer();
                    // Players with infinite materials keep the item, while a use with no player
                    // consumes one.
                    if (p == null || !p.hasInfiniteMaterials()) {
                        context.getItemInHand().shrink(1);
                    }
                }
                // Returning SUCCESS on the client as well stops the click from falling through to
                // normal placement.
                return InteractionResult.SUCCESS;
            }
            return super.useOn(context);
        }
    }
}
