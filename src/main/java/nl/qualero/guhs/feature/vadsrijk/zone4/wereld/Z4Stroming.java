package nl.qualero.guhs.feature.vadsrijk.zone4.wereld;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;

/**
 * Haak om voertuigen die zelf hun stroming afhandelen uit te zonderen van de
 * duw van de kringstroom. Standaard krijgt elk voertuig de duw.
 */
public final class Z4Stroming {

    /**
     * Other code can replace this; returning true for a vehicle means the current never pushes
     * that vehicle.
     */
    public static Predicate<Entity> EIGEN = e -> false;

    private Z4Stroming() {
    }

    static boolean eigenStroming(Entity e) {
        return EIGEN.test(e);
    }
}
