/*
 * Answers whether a block position is protected because a living, hidden guh (getHiddenBy not
 * null) is within STRAAL blocks of it.
 */
package nl.qualero.guhs.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.entity.GuhEntity;

/** Waar een guh verstopt zit, kan niemand hem uitgraven: de blokken om hem heen zijn beschermd. */
public final class VerstopProtection {

    /** Zo ver om een verstopte guh zijn de blokken beschermd. */
    public static final int STRAAL = 1;

    private VerstopProtection() {}

    /** Zit er binnen {@link #STRAAL} blokken van deze plek een verstopte guh? */
    public static boolean protectedAt(Level level, BlockPos pos) {
        // new AABB(pos) is the one-block cube; inflated by 1 it spans 3 by 3 by 3 blocks, and any
        // guh whose box intersects it counts.
        return !level.getEntitiesOfClass(GuhEntity.class, new AABB(pos).inflate(STRAAL),
                g -> g.isAlive() && g.getHiddenBy() != null).isEmpty();
    }
}
