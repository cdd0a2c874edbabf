package nl.qualero.guhs.feature.vadsrijk.zone7.kerker.baas;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Z7KerkerRegistry;

/** Tijdelijke dempzones voor Z7-bazen: een ring op de grond; wie erin staat
    wordt gedempt en krijgt mechanische schade. */
public final class Dempzones {

    /**
     * aan and uit are game times; a zone is active from aan up to, not including, uit.
     */
    record Zone(Vec3 c, double r, long aan, long uit) {}

    private final List<Zone> zones = new ArrayList<>();

    /** Legt een dempzone: eerst [waarschuw] ticks waarschuwing, dan [duur] ticks actief. */
    public void leg(ServerLevel sl, Vec3 c, double r, int waarschuw, int duur) {
        long nu = sl.getGameTime();
        // With waarschuw 40 and duur 100 at game time 1000, the zone is active from 1040 through
        // 1139.
        zones.add(new Zone(c, r, nu + waarschuw, nu + waarschuw + duur));
        // The circle stays visible for the whole life of the zone, warning included.
        Z6Vfx.cirkel(sl, c, r, waarschuw + duur, 0x8A8A8A);
    }

    /** Aantal lopende zones. */
    public int aantal() { return zones.size(); }

    /** Wist alle zones. */
    public void wis() { zones.clear(); }

    /** Staat [p] (op grondhoogte) in een actieve gedempte zone? */
    public boolean in(ServerPlayer p, long nu) {
        for (Zone z : zones) {
            // The height must be within 3 blocks; the distance is horizontal because the player's
            // own y is used.
            if (nu >= z.aan() && nu < z.uit()
                    && Math.abs(p.getY() - z.c().y) < 3)
                if (p.position().distanceToSqr(z.c().x, p.getY(), z.c().z) <= z.r() * z.r())
                    return true;
        }
        return false;
    }

    /** Ruimt verlopen zones op, toont de actieve zones en dempt spelers die erin staan. */
    public void tick(ServerLevel sl, Z7Baas b, double fractie) {
        long nu = sl.getGameTime();
        // Expired zones are dropped first, so in() only sees zones that have not yet ended.
        zones.removeIf(z -> nu >= z.uit());
        if (zones.isEmpty()) return;
        if (nu % 8 == 0) {
            for (Zone z : zones) {
                if (nu < z.aan()) continue; // nog in waarschuwing
                sl.sendParticles(new DustParticleOptions(0x8A8894, 1.8f),
                        z.c().x, z.c().y + 0.3, z.c().z, (int) (z.r() * 4), z.r() * 0.6, 0.15, z.r() * 0.6, 0);
                sl.sendParticles(ParticleTypes.WHITE_ASH,
                        z.c().x, z.c().y + 1, z.c().z, 6, z.r() * 0.5, 0.6, z.r() * 0.5, 0);
            }
        }
        for (ServerPlayer p : b.strijders()) {
            if (in(p, nu)) {
                // The 30-tick effect is renewed every tick inside a zone and lapses shortly after
                // leaving; mech damage comes once per 20 ticks, and overlapping zones count only
                // once.
                p.addEffect(new MobEffectInstance(Z7KerkerRegistry.GEDEMPT, 30, 0, false, false, true));
                if (nu % 20 == 0) b.mech(p, fractie, "dempzone");
            }
        }
    }
}
