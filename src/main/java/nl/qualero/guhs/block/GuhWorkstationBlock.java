/*
 * Villager workstation block with no behaviour beyond NaarPlaatserBlock's facing toward the player
 * who places it.
 */
package nl.qualero.guhs.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Een werkplek voor een guh-villager: een blok dat naar de plaatser kijkt. */
public class GuhWorkstationBlock extends NaarPlaatserBlock {

    public static final MapCodec<GuhWorkstationBlock> CODEC = simpleCodec(GuhWorkstationBlock::new);

    public GuhWorkstationBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }
}
