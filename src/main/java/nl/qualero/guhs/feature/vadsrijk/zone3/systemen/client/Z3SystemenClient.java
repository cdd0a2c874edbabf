/*
 * Zone 3 client logic. init() installs a receiver that opens or refreshes the bounty screen and
 * registers two post-tick listeners, one for the mount handling below and one for Z3Avondlicht.
 * The mount tick acts only while the local player steers a RijdierEntity in the realm. A wind
 * column under the mount takes precedence and ends the tick early. Otherwise a falling PLUIMGUH
 * with jump held is set to a fixed glide by rewriting its delta movement.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.systemen.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Premiebord;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Wind;

/**
 * Client: pluimguh-zweven (springtoets ingedrukt houden in de val), het premiescherm,
 * windkolom-trek op het rijdier, en de Z3-avondlaag.
 */
public final class Z3SystemenClient {
    private Z3SystemenClient() {
    }

    /** Vaste daalsnelheid en minimale voorwaartse snelheid bij het zweven. */
    public static final double ZWEEF_VAL = -0.12;
    public static final double ZWEEF_VOORUIT = 0.45;

    /**
     * Each call adds another receiver and another pair of tick listeners, so calling it twice
     * would run every tick effect twice.
     */
    public static void init(IEventBus modBus) {
        Premiebord.ontvanger = s -> {
            Minecraft mc = Minecraft.getInstance();
            Screen huidig = mc.screen;
            // An open bounty screen is updated in place rather than replaced, so it is not rebuilt
            // when new data arrives.
            if (huidig instanceof PremieScherm scherm) {
                scherm.update(s.data(), s.items());
            } else {
                mc.setScreen(new PremieScherm(s.data(), s.items()));
            }
        };
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> Z3Avondlicht.tick());
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null || !Vadsrijk.in(mc.level)
                || !(p.getVehicle() instanceof RijdierEntity r)
                || r.getControllingPassenger() != p) {
            return;
        }
        Vec3 dm = r.getDeltaMovement();
        Z3Wind.Kolom k = Z3Wind.kolom(r.getX(), r.getY(), r.getZ());
        if (k != null) {
            // When boven is false, the mount is lifted at 0.55 per tick and its horizontal speed
            // is cut to 70%. Otherwise it is steered toward the column centre at 0.4 with a slight
            // 0.08 rise.
            if (!k.boven(r.getY())) {
                r.setDeltaMovement(dm.x * 0.7, 0.55, dm.z * 0.7);
            } else {
                Vec3 naar = new Vec3(k.lx() + 0.5 - r.getX(), 0,
                        k.lz() + 0.5 - r.getZ());
                // The squared distance 0.25 means more than half a block off centre. Closer than
                // that, the motion is left unchanged and the near-zero vector is never normalised.
                if (naar.lengthSqr() > 0.25) {
                    Vec3 v = naar.normalize().scale(0.4);
                    r.setDeltaMovement(v.x, 0.08, v.z);
                }
            }
            deeltjes(r);
            return;
        }
        // Springtoets ingedrukt in de val: zweven op een vaste daalsnelheid; vooruit volgt de
        // eigen beweging, en bij te weinig vaart de kijkrichting.
        if (r.soort() == RijdierSoort.PLUIMGUH && !r.onGround()
                && mc.options.keyJump.isDown() && dm.y < ZWEEF_VAL) {
            Vec3 kijk = Vec3.directionFromRotation(0, r.getYRot());
            double h = Math.sqrt(dm.x * dm.x + dm.z * dm.z);
            // For example, a horizontal speed of 0.3 is below 0.45 and is replaced by the facing
            // direction at 0.45, while 0.6 keeps its own direction and speed.
            Vec3 hor = h < ZWEEF_VOORUIT ? new Vec3(kijk.x * ZWEEF_VOORUIT, 0, kijk.z * ZWEEF_VOORUIT)
                    : new Vec3(dm.x, 0, dm.z);
            r.setDeltaMovement(hor.x, ZWEEF_VAL, hor.z);
            // Resets the accumulated fall distance on every gliding tick, so only the drop after
            // the glide ends counts.
            r.fallDistance = 0;
            if (r.tickCount % 3 == 0) {
                mc.level.addParticle(ParticleTypes.CHERRY_LEAVES, r.getX(), r.getY() + 0.5,
                        r.getZ(), 0, -0.05, 0);
            }
        }
    }

    /**
     * Every second tick of the entity, a leaf rises at 0.2 from a random spot within one block of
     * the mount on X and Z.
     */
    private static void deeltjes(Entity r) {
        Minecraft mc = Minecraft.getInstance();
        if (r.tickCount % 2 == 0 && mc.level != null) {
            mc.level.addParticle(ParticleTypes.CHERRY_LEAVES,
                    r.getX() + (r.getRandom().nextDouble() - 0.5) * 2, r.getY(),
                    r.getZ() + (r.getRandom().nextDouble() - 0.5) * 2, 0, 0.2, 0);
        }
    }
}
