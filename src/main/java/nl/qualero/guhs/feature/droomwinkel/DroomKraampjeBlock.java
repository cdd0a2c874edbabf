package nl.qualero.guhs.feature.droomwinkel;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.block.NaarPlaatserBlock;

/** Het droomkraampje: een klik opent de droomwinkel (zie {@link DroomWinkel#open}). */
public class DroomKraampjeBlock extends NaarPlaatserBlock {
    public static final MapCodec<DroomKraampjeBlock> CODEC = simpleCodec(DroomKraampjeBlock::new);

    public DroomKraampjeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (player instanceof ServerPlayer p) {
            DroomWinkel.open(p);
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.SUCCESS;
    }
}
