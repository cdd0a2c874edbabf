package nl.qualero.guhs.feature.vadsrijk.kern.baas;

import net.minecraft.resources.Identifier;

import nl.qualero.guhs.Guhs;

/** Muziek van de kern. */
public final class KernMuziek {

    /** De gevechtstune voor de kern-bazen. */
    public static final Identifier BAAS = Guhs.id("vr.kern.muziek.baas");

    /**
     * Constants only; no instances.
     */
    private KernMuziek() {}
}
