/*
 * Lets a guh variant add per-tick behaviour or take over movement; both methods default to doing
 * nothing, so an implementation overrides only what it needs, and travel's false keeps ordinary
 * movement.
 */
package nl.qualero.guhs.feature.verhaal;

import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;

/** Eigen gedrag van een guh-variant (zie {@link VariantGedragen}). Elk deel mag weggelaten worden. */
public interface VariantGedrag {

    /** Elke tik van een guh van deze variant, op server en client. */
    default void tick(GuhEntity guh) {
    }

    /**
     * Beweegt de guh zelf in plaats van de gewone beweging; true als dat gebeurde, false laat het
     * aan de gewone beweging.
     */
    default boolean travel(GuhEntity guh, Vec3 input) {
        return false;
    }
}
