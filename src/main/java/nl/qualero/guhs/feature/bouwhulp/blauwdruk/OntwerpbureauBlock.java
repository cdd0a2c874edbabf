package nl.qualero.guhs.feature.bouwhulp.blauwdruk;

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

/** Het ontwerpbureau: een tekentafel die de lijst met blauwdrukken van de speler opent. */
public class OntwerpbureauBlock extends NaarPlaatserBlock {

    public static final MapCodec<OntwerpbureauBlock> CODEC = simpleCodec(OntwerpbureauBlock::new);

    public OntwerpbureauBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // The desk works without a keet: it shows and edits the player's blueprints.
        if (player instanceof ServerPlayer sp) Blauwdrukken.openBureau(sp, true);
        return InteractionResult.SUCCESS;
    }
}
