/*
 * A plain block with one helper that tells whether a player stands in or on one.
 */
package nl.qualero.guhs.feature.einde2.bouwzij1;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;

/**
 * De postgoot: de glijbaan van Omashguh's race (zie {@code zij.Omashguh}). Wie erop staat, staat
 * "op de goot" en laat de klok van de race lopen.
 */
public class PostgootBlock extends Block {

    public PostgootBlock(Properties properties) {
        super(properties);
    }

    /** Staat de speler op de goot: het blok onder zijn voeten, of waar hij in staat, is een postgoot. */
    public static boolean opGoot(Player p) {
        BlockPos voeten = p.blockPosition();
        // On a full block the floored feet position is the cell above it, which the below() test
        // covers; the first test covers a player standing within a lower block's own cell.
        return p.level().getBlockState(voeten).getBlock() instanceof PostgootBlock
                || p.level().getBlockState(voeten.below()).getBlock() instanceof PostgootBlock;
    }
}
