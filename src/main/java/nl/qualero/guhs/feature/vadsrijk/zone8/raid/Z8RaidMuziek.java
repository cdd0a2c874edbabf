package nl.qualero.guhs.feature.vadsrijk.zone8.raid;

import java.util.Map;

import net.minecraft.resources.Identifier;

import nl.qualero.guhs.Guhs;

/**
 * De muziek van de raidbazen, per fase.
 */
public final class Z8RaidMuziek {
    /** Baas → geleende trackbasis; nu leeg. */
    static final Map<String, String> GELEEND = Map.of();

    private Z8RaidMuziek() {
    }

    /** De track voor een baas op een fase — brie en streng hebben drie fasen, de rest twee. */
    public static Identifier id(String baas, int fase) {
        // The phase is clamped to 1..max. Phase 1 has no suffix, so brie at phase 5 gives
        // vr.z8raid.muziek.brie_3, and phase 0 gives the plain id.
        int max = ("brie".equals(baas) || "streng".equals(baas)) ? 3 : 2;
        fase = Math.max(1, Math.min(max, fase));
        return Guhs.id((GELEEND.getOrDefault(baas, "vr.z8raid.muziek." + baas))
                + (fase > 1 ? "_" + fase : ""));
    }
}
