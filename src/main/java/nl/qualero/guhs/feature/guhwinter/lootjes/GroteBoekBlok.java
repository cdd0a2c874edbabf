package nl.qualero.guhs.feature.guhwinter.lootjes;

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

/** Het Grote Boek van de lootjes: een klik slaat het open (zie {@link Lootjes#openBoek}). */
public class GroteBoekBlok extends NaarPlaatserBlock {
    public static final MapCodec<GroteBoekBlok> CODEC = simpleCodec(GroteBoekBlok::new);

    public GroteBoekBlok(BlockBehaviour.Properties properties) {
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
            Lootjes.openBoek(p);
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.SUCCESS;
    }
}
