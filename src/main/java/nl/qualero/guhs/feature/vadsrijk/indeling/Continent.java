package nl.qualero.guhs.feature.vadsrijk.indeling;

import net.minecraft.world.entity.Entity;

import nl.qualero.guhs.feature.vadsrijk.zone8.raid.Z8RaidPlekken;

/**
 * Bepaalt of een plek op het continent ligt: zone 6 en verder, of buiten de
 * zones op het vasteland of een Z8-raidplek.
 */
public final class Continent {

    private Continent() {}

    public static final double RIJDIER_BONUS = 0.10;

    public static final int SPRONG_LADINGEN = 2;

    /**
     * Ligt deze plek op het continent? Binnen een zone telt zone 6 en hoger;
     * buiten de zones beslist het vasteland of een Z8-raidplek.
     */
    public static boolean op(double x, double y, double z) {
        VadsrijkZones.Zone zo = VadsrijkZones.zoneVan(x, y, z);
        if (zo != null) {
            // This relies on enum declaration order: every zone declared from Z6 onward counts.
            return zo.ordinal() >= VadsrijkZones.Zone.Z6.ordinal();
        }
        // This is reached only for points in no zone.
        return VastelandVorm.inGebied(x, z) || Z8RaidPlekken.in(x, y, z);
    }

    /** Zie {@link #op(double, double, double)}. */
    public static boolean op(Entity e) {
        return op(e.getX(), e.getY(), e.getZ());
    }
}
