/*
 * A clickable block whose klik hook opens the Lootjes book for the player, using the codec-based
 * block setup of its facing parent.
 */
package nl.qualero.guhs.feature.guhwinter.lootjes;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

import nl.qualero.guhs.block.NaarPlaatserKlikBlock;

/** Het Grote Boek van de lootjes: een klik slaat het open (zie {@link Lootjes#openBoek}). */
public class GroteBoekBlok extends NaarPlaatserKlikBlock {
    /**
     * Built from the properties alone; the block has no extra fields to encode.
     */
    public static final MapCodec<GroteBoekBlok> CODEC = simpleCodec(GroteBoekBlok::new);

    public GroteBoekBlok(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void klik(ServerPlayer p, BlockPos pos) {
        // The position is not used, so the result depends only on the player.
        Lootjes.openBoek(p);
    }
}
