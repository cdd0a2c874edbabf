/*
 * Implements the invisible shell of a placed gift, which takes its outline and collision from a
 * block state held by its block entity and falls back to a full cube when there is none. A level
 * property from 0 to 15 sits on every state. Right-clicking on the server hands the position to
 * SurprisePlaatsen.toon. The two concrete variants share all behaviour and differ only in which
 * block entity they create.
 */
package nl.qualero.guhs.feature.guhwinter.lootjes;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * De onzichtbare schil van een geplaatst cadeau. De inhoud zit in de blokentiteit; vorm en
 * botsing worden daarvan overgenomen. Kern en Deel verschillen alleen in hun blokentiteit.
 */
public abstract class SurpriseBlok extends Block implements EntityBlock {

    /** Lichtsterkte van de schil, 0 tot 15. */
    public static final IntegerProperty LICHT = IntegerProperty.create("licht", 0, 15);

    protected SurpriseBlok(BlockBehaviour.Properties properties) {
        super(properties);
        // The light property must first be declared in createBlockStateDefinition, which the Block
        // constructor runs, before the default state can set it to 0.
        registerDefaultState(stateDefinition.any().setValue(LICHT, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LICHT);
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        // Letting skylight through and returning full shade brightness keep the invisible shell
        // from darkening its surroundings or the content drawn in its place.
        return true;
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0F;
    }

    @Nullable
    public static BlockState inhoud(BlockGetter level, BlockPos pos) {
        // The block entity lookup is wrapped because some getters throw instead of returning null;
        // any such failure means no content.
        BlockEntity be;
        try {
            // Niet elke BlockGetter kan hier een blokentiteit geven; dan is er geen inhoud.
            be = level.getBlockEntity(pos);
        } catch (RuntimeException e) {
            return null;
        }
        // A null return covers three cases: no block entity, one of another type, and a gift block
        // entity whose content field is null.
        return be instanceof SurpriseBlokEntity s ? s.inhoud : null;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    /** De vorm volgt de inhoud; zonder inhoud is het een vol blok. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        BlockState in = inhoud(level, pos);
        // Content that is itself a gift shell would call this same method at the same position
        // forever, so it is treated like no content.
        if (in == null || in.getBlock() instanceof SurpriseBlok) {
            return Shapes.block();
        }
        VoxelShape s = in.getShape(level, pos, context);
        // Een inhoud zonder vorm krijgt een klein blokje, zodat hij aan te wijzen blijft.
        return s.isEmpty() ? Shapes.box(0.25, 0.0, 0.25, 0.75, 0.5, 0.75) : s;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        BlockState in = inhoud(level, pos);
        if (in == null || in.getBlock() instanceof SurpriseBlok) {
            return Shapes.block();
        }
        // There is no fallback here, so content without collision, such as a flower, can be walked
        // through.
        return in.getCollisionShape(level, pos, context);
    }

    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The visual shape is empty, matching the invisible render shape.
        return Shapes.empty();
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        // Pick-block yields nothing, so the shell cannot be copied as an item.
        return ItemStack.EMPTY;
    }

    /** Rechtsklikken toont de speler het cadeau. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Only the server side opens the view; SUCCESS is returned on both sides so the click
        // counts as handled on the client too.
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            SurprisePlaatsen.toon(sp, pos);
        }
        return InteractionResult.SUCCESS;
    }

    public static final class Kern extends SurpriseBlok {
        /**
         * The codec only rebuilds the block from its properties, since Kern has no other settings.
         */
        public static final MapCodec<Kern> CODEC = simpleCodec(Kern::new);

        public Kern(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends Block> codec() {
            return CODEC;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            // The core variant gets its block entity from SurpriseBlokEntity.kern, which is the
            // only way it differs from Deel.
            return SurpriseBlokEntity.kern(pos, state);
        }
    }

    public static final class Deel extends SurpriseBlok {
        public static final MapCodec<Deel> CODEC = simpleCodec(Deel::new);

        public Deel(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends Block> codec() {
            return CODEC;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            // The part variant gets its block entity from SurpriseBlokEntity.deel instead.
            return SurpriseBlokEntity.deel(pos, state);
        }
    }
}
