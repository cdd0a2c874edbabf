package nl.qualero.guhs.feature.droomplein;

import com.mojang.serialization.MapCodec;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.feature.dromen.DroomReis;

/**
 * Het brievenbusje. Elk busje hoort bij een eiland: post erin en je zweeft erheen, mits je er al
 * eens was. Het busje van het plein laat zien welke eilanden je al bezocht hebt.
 */
public class DroomBrievenbusBlock extends HorizontalDirectionalBlock {
    /** Paal met een bus erop. */
    static final VoxelShape VORM = Shapes.or(
        Block.box(7, 0, 7, 9, 8, 9),
        Block.box(4, 8, 3, 12, 15, 13));

    /**
     * A block decoded through this codec is always the plein bus, because the island id is not
     * part of the codec.
     */
    public static final MapCodec<DroomBrievenbusBlock> CODEC = simpleCodec(p -> new DroomBrievenbusBlock(p, "plein"));
    static final String T = "gui.guhs.droomplein.";

    private final String eiland;

    public DroomBrievenbusBlock(BlockBehaviour.Properties properties, String eiland) {
        super(properties);
        this.eiland = eiland;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /** Naar welk eiland deze bus stuurt. */
    public String eiland() { return eiland; }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the placing player, the opposite of the direction they look.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return VORM;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server side posts. The client returns SUCCESS so the hand swings. The server
        // reports SUCCESS_SERVER even when post refuses.
        if (player instanceof ServerPlayer p) {
            post(p, eiland);
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.SUCCESS;
    }

    /** Post op een brievenbusje: stuurt je naar het eiland, of — op het plein — de lijst. */
    static boolean post(ServerPlayer p, String eiland) {
        if (!DroomReis.inDroom(p)) {
            // buiten een droom doet de bus niets
            p.sendOverlayMessage(Component.translatable("gui.guhs.droomplein.bus.wakker")
                .withStyle(ChatFormatting.GRAY));
            return false;
        }
        if (eiland.equals("plein")) {
            // op het plein is er niets te reizen — wel te zien waar je al was
            p.sendSystemMessage(Component.translatable("gui.guhs.droomplein.bus.plein", DroomBezocht.lijst(p))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
            return false;
        }
        if (!DroomBezocht.bezocht(p, eiland)) {
            // nog nooit ter plaatse geweest: het adres is onbekend
            p.sendOverlayMessage(Component.translatable("gui.guhs.droomplein.bus.onbekend",
                Component.translatable("gui.guhs.dromen.eiland." + eiland)).withStyle(ChatFormatting.GOLD));
            return false;
        }
        // Picks one of three texts, bus.post0 to bus.post2.
        p.sendSystemMessage(Component.translatable("gui.guhs.droomplein.bus.post" + p.getRandom().nextInt(3))
            .withStyle(ChatFormatting.LIGHT_PURPLE));
        // The message is sent before the player is moved.
        DroomReis.zweef(p, eiland);
        return true;
    }

    /** Decoratief blok zonder bestemming, gebruikt voor de droomwekker. */
    public static class Deco extends HorizontalDirectionalBlock {
        /**
         * Deco has no island id, so the plain constructor is enough for its codec.
         */
        public static final MapCodec<Deco> CODEC = simpleCodec(Deco::new);

        public Deco(BlockBehaviour.Properties properties) {
            super(properties);
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // A fixed thin panel, 12 wide, 4 deep and full height. It is the same for every
            // facing.
            return Block.box(2, 0, 6, 14, 16, 10);
        }
    }
}
