package nl.qualero.guhs.feature.vadsrijk.zone7.raid;

import net.minecraft.resources.Identifier;

import nl.qualero.guhs.Guhs;

/** Muziek-ids van de raid. */
public final class Z7RaidMuziek {
    /** Bazen met eigen muziek per fase. */
    public static final String[] MET_FASES = {"posterwand", "omroep", "wijsneus"};

    /** Het lied van {@link Z7RaidMo}. */
    public static final Identifier MO =
            Guhs.id("vr.z7raid.muziek.mo");
    /** Muziek van de wachtzaal. */
    public static final Identifier WACHTZAAL =
            Guhs.id("vr.z7raid.muziek.wachtzaal");

    private Z7RaidMuziek() {
    }

    /** Fasemuziek — `fase` ∈ 1..3 (posterwand: 2, omroep: 2, wijsneus: 3). */
    public static Identifier id(String baas, int fase) {
        // Only wijsneus has a third phase. Every other name, including unknown ones, is capped at
        // 2.
        int max = "wijsneus".equals(baas) ? 3 : 2;
        int f = Math.max(1, Math.min(max, fase));
        // Phase 1 has no suffix. For example, ("omroep", 5) gives "vr.z7raid.muziek.omroep_2", and
        // fase 0 gives "vr.z7raid.muziek.omroep".
        return Guhs.id("vr.z7raid.muziek." + baas + (f > 1 ? "_" + f : ""));
    }
}
