/*
 * A plain block type for mooring posts, with a static query that finds the boats belonging to a
 * mooring spot.
 */
package nl.qualero.guhs.feature.bio.bouwmeer;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

/** Een meerpaal: de plek waar roeibootjes aanleggen. */
public class MeerpaalBlock extends Block {

    /** Zo ver (in blokken) van de ligplaats telt een bootje nog als daar liggend. */
    public static final double STRAAL = 8.0;

    public MeerpaalBlock(Properties properties) {
        super(properties);
    }

    /**
     * De bootjes bij deze ligplaats: die hem als thuis hebben of geen thuis hebben, binnen
     * {@link #STRAAL}; het dichtste eerst.
     */
    public static List<RoeibootjeEntity> liggend(ServerLevel level, BlockPos ligplaats) {
        // The search box is the block's cube grown by STRAAL on every side, so boats up to 8
        // blocks away along each axis, corners included, are found. Dead boats and boats homed at
        // another spot are dropped, and the rest are sorted by squared distance to the block
        // centre, nearest first.
        return level.getEntitiesOfClass(RoeibootjeEntity.class, new AABB(ligplaats).inflate(STRAAL),
                        b -> b.isAlive() && (b.thuis() == null || b.thuis().equals(ligplaats)))
                .stream()
                .sorted(Comparator.comparingDouble(b -> b.distanceToSqr(ligplaats.getCenter())))
                .toList();
    }
}
