/*
 * Adds a shorter duration and cold effects on top of the zone-2 frozen status, which the systemen
 * class of the same name applies and Statussen stores. geef halves the duration for a player
 * wearing two or more "kristal" pieces and hands the call on to that class. If the status then
 * holds, geef records the entity in a weak map and shows server players a tip. tick should run
 * regularly: it drops entries whose entity is gone, dead or thawed, keeps a player's frozen ticks
 * topped up and sends snowflakes. wis clears the status and the map entry together.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.wezens;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.loot.Z2Sets;

/**
 * Bevroren: de status van zone 2, met kou-effecten voor wie hem draagt.
 */
public final class Bevroren {

    public static final double EXTRA = 0.30;

    /**
     * Entities whose cold effects tick keeps up; weak keys let an unloaded or collected entity
     * drop out without a wis call, and the value is only ever true.
     */
    private static final Map<LivingEntity, Boolean> GEZIEN = new WeakHashMap<>();

    private Bevroren() {}

    /** Bevriest het wezen voor het gegeven aantal ticks (alleen op de server, alleen levend). */
    public static void geef(LivingEntity e, int ticks, @Nullable LivingEntity bron) {
        // Client copies and dead entities are ignored, so neither reaches the status system nor
        // the map.
        if (e.level().isClientSide() || !e.isAlive()) return;
        // Twee of meer kristal-stukken halveren de duur.
        if (e instanceof Player p && Z2Sets.stukken(p, "kristal") >= 2) ticks /= 2;
        nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Bevroren.geef(e, ticks, bron);
        // The entity is only tracked once the status really took hold, so tick never walks
        // entities the systemen class refused.
        if (heeft(e)) {
            GEZIEN.put(e, true);
            if (e instanceof ServerPlayer sp)
                Tips.toon(sp, "vadsrijk.z2wezens.tip.bevroren");
        }
    }

    public static boolean heeft(LivingEntity e) {
        return Statussen.heeft(e, Status.BEVROREN);
    }

    public static int ticks(LivingEntity e) {
        return Statussen.ticks(e, Status.BEVROREN);
    }

    /**
     * The status and the map entry are cleared together; clearing only the status would leave the
     * entry until the next tick notices zero ticks.
     */
    public static void wis(LivingEntity e) {
        Statussen.wis(e, Status.BEVROREN);
        GEZIEN.remove(e);
    }

    public static Stats stats(ServerPlayer p) {
        return new Stats();
    }

    /**
     * Returns the damage unchanged whatever the hit is.
     */
    public static double klap(Schade.Klap k, double schade) {
        return schade;
    }

    /** Houdt de kou-effecten bij van bevroren wezens; wie ontdooid, dood of weg is valt af. */
    public static void tick() {
        Iterator<Map.Entry<LivingEntity, Boolean>> it = GEZIEN.entrySet().iterator();
        while (it.hasNext()) {
            LivingEntity e = it.next().getKey();
            // Remaining frozen ticks, with a missing key treated as thawed so the removal branch
            // below catches it.
            int t = e == null ? 0 : ticks(e);
            if (e == null || e.isRemoved() || !e.isAlive() || t <= 0) {
                it.remove();
                continue;
            }
            if (e instanceof Player p)
                p.setTicksFrozen(Math.max(p.getTicksFrozen(), Math.min(110, 60 + t)));
            // Snowflakes only fall when the remaining tick count is a multiple of 10, spawned at
            // 60% of the body height and spread over half its width.
            if (t % 10 == 0 && e.level() instanceof ServerLevel sl)
                sl.sendParticles(ParticleTypes.SNOWFLAKE, e.getX(),
                        e.getY() + e.getBbHeight() * 0.6, e.getZ(), 3,
                        e.getBbWidth() * 0.5, 0.4, e.getBbWidth() * 0.5, 0.0);
        }
    }
}
