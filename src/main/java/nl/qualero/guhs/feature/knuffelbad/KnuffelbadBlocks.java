/*
 * Holds the knuffelbad foam block. Each time the game reports an entity inside the block, the foam
 * damps its motion, unless the entity is moving upward.
 */
package nl.qualero.guhs.feature.knuffelbad;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** De blokken van het knuffelbad. */
public final class KnuffelbadBlocks {

    private KnuffelbadBlocks() {}

    /** Zacht schuim: wie erin zakt wordt afgeremd, een sprong omhoog gaat vrij. */
    public static class Schuim extends Block {

        public Schuim(Properties properties) {
            super(properties);
        }

        /** Gaat dit wezen omhoog, zodat het schuim het niet afremt? */
        public static boolean vrijOmhoog(Entity e) {
            // Any positive vertical speed counts as going up, so a jump out is never damped. An
            // entity standing still (y equal to 0) or falling is damped.
            return e.getDeltaMovement().y > 0;
        }

        @Override
        protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
                InsideBlockEffectApplier effects, boolean past) {
            if (!vrijOmhoog(entity)) {
                Vec3 v = entity.getDeltaMovement();
                // Each call keeps 60% of the horizontal speed and 30% of the vertical speed. For
                // example, a fall at -1.0 becomes -0.3 and then -0.09. Resetting the fall distance
                // means a landing inside the foam causes no fall damage.
                entity.setDeltaMovement(v.x * 0.6, v.y * 0.3, v.z * 0.6);
                entity.resetFallDistance();
            }
        }
    }
}
