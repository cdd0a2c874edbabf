/*
 * Stall block that opens the dream shop when a server player clicks it, by passing the player to
 * DroomWinkel.open. The clicked position is not handed on.
 */
package nl.qualero.guhs.feature.droomwinkel;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

import nl.qualero.guhs.block.NaarPlaatserKlikBlock;

/** Het droomkraampje: een klik opent de droomwinkel (zie {@link DroomWinkel#open}). */
public class DroomKraampjeBlock extends NaarPlaatserKlikBlock {
    /**
     * One shared static codec, since the block carries no data beyond its properties.
     */
    public static final MapCodec<DroomKraampjeBlock> CODEC = simpleCodec(DroomKraampjeBlock::new);

    public DroomKraampjeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void klik(ServerPlayer p, BlockPos pos) {
        DroomWinkel.open(p);
    }
}
