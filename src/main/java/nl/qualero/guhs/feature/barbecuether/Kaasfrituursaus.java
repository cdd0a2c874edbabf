/*
 * Recognises the sauce by comparing identity with the registered source and flowing instances, so
 * it can only be called once the fluid registry has been filled.
 */
package nl.qualero.guhs.feature.barbecuether;

import net.minecraft.world.level.material.Fluid;

/** De kaasfrituursaus als vloeistof: bron en stroom. */
public final class Kaasfrituursaus {

    private Kaasfrituursaus() {}

    /** Is dit de saus, stilstaand of stromend? */
    public static boolean isSauce(Fluid fluid) {
        return fluid == BarbecuetherFeature.KAASFRITUURSAUS.get() || fluid == BarbecuetherFeature.KAASFRITUURSAUS_STROOM.get();
    }
}
