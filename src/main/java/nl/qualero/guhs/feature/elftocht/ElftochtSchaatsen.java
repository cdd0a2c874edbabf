/*
 * A single stateless ice check on a player.
 */
package nl.qualero.guhs.feature.elftocht;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;

/** Schaatsen op de Elftocht: wie op ijs staat, schaatst. */
public final class ElftochtSchaatsen {

    private ElftochtSchaatsen() {}

    /** Staat de speler op ijs? */
    public static boolean opIJs(Player speler) {
        // A player in the air never counts. The block checked is the one below that affects
        // movement, and any block in the ice tag qualifies.
        return speler.onGround() && speler.level().getBlockState(speler.getBlockPosBelowThatAffectsMyMovement()).is(BlockTags.ICE);
    }
}
