/*
 * One block class serves every vat size, because the block entity comes from a factory passed in
 * at construction. A right click on the server sends the player an overlay line with the fluid
 * name, the amount and the capacity, read from the block entity's tank.
 */
package nl.qualero.guhs.feature.techsaus;

import java.util.function.BiFunction;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Het blok van een sausvat of -tank; een klik zegt wat erin zit. */
public class SausvatBlock extends BaseEntityBlock {
    /**
     * Creates the block entity for each placed block; it decides the tank capacity.
     */
    private final BiFunction<BlockPos, BlockState, ? extends SausvatBlockEntity> maak;
    private final MapCodec<SausvatBlock> codec;

    public SausvatBlock(BlockBehaviour.Properties properties, BiFunction<BlockPos, BlockState, ? extends SausvatBlockEntity> maak) {
        super(properties);
        this.maak = maak;
        // The codec only carries the properties, so it captures the same factory to rebuild an
        // equal block.
        this.codec = simpleCodec(p -> new SausvatBlock(p, maak));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return codec;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Called for every placed block, so each block instance always gets the block entity type
        // its factory makes.
        return maak.apply(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The message is sent only on the server. The client still returns SUCCESS below, so the
        // click counts as handled on both sides.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof SausvatBlockEntity vat) {
            // The three arguments fill the translation's placeholders in this order: fluid name,
            // contents, capacity.
            player.sendOverlayMessage(Component.translatable("gui.guhs.techsaus.tank",
                    SausTekst.naam(vat.tank().saus()), vat.tank().inhoud(), vat.tank().max())
                    .withStyle(ChatFormatting.AQUA));
        }
        return InteractionResult.SUCCESS;
    }
}
