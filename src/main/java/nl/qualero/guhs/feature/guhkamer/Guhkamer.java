/*
 * Reads and writes a boolean guest flag in an entity's persistent data; an entity without the key
 * counts as not being a guest.
 */
package nl.qualero.guhs.feature.guhkamer;

import net.minecraft.world.entity.Entity;

/** Of een guh als gast in een guhkamer logeert; dat staat als merkje in zijn persistente data. */
public final class Guhkamer {

    public static final String GAST = "guhs_guhkamer_gast";

    private Guhkamer() {}

    public static boolean isGast(Entity guh) {
        return guh.getPersistentData().getBooleanOr(GAST, false);
    }

    /** Zet of wist het gastmerkje. */
    public static void markeer(Entity guh, boolean gast) {
        // Clearing removes the key rather than storing false, and isGast reads both cases as
        // false.
        if (gast) guh.getPersistentData().putBoolean(GAST, true);
        else guh.getPersistentData().remove(GAST);
    }
}
