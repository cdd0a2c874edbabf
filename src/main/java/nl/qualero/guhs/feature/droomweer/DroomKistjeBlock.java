/*
 * Chest block that passes a server player's click and the block position to DroomKistje.open,
 * which decides what opening does. The click routing comes from NaarPlaatserKlikBlock.
 */
package nl.qualero.guhs.feature.droomweer;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

import nl.qualero.guhs.block.NaarPlaatserKlikBlock;

/** Het droomkistje: eens per dag open te maken (zie {@link DroomKistje#open}). */
public class DroomKistjeBlock extends NaarPlaatserKlikBlock {
    /**
     * One shared codec is enough because the block carries no data beyond its properties.
     */
    public static final MapCodec<DroomKistjeBlock> CODEC = simpleCodec(DroomKistjeBlock::new);

    public DroomKistjeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void klik(ServerPlayer p, BlockPos pos) {
        DroomKistje.open(p, pos);
    }
}
