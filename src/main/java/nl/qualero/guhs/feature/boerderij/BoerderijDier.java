/*
 * Holds a spawn-placement check for farm animals.
 */
package nl.qualero.guhs.feature.boerderij;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.LevelAccessor;

/** Boerderijdieren: waar ze vanzelf mogen verschijnen. */
public final class BoerderijDier {

    private BoerderijDier() {}

    /** Zoals een gewoon boerderijdier: op grond waar dieren op staan, en licht genoeg. */
    public static boolean checkDierSpawnRules(LevelAccessor level, EntitySpawnReason reason, BlockPos pos) {
        // Requires the block below to carry the animal-spawnable tag and, unless the spawn reason
        // skips the light rule, raw light above 8. So light level 9 passes and 8 fails.
        return level.getBlockState(pos.below()).is(BlockTags.ANIMALS_SPAWNABLE_ON)
                && (EntitySpawnReason.ignoresLightRequirements(reason) || level.getRawBrightness(pos, 0) > 8);
    }
}
