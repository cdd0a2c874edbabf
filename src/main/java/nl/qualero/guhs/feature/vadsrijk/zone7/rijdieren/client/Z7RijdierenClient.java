/*
 * Registers client-side look data for four rijdier kinds and spawns their ambient particles. init
 * fills UiterlijkLaag.ANKERS with one KOP/NEK/RUG anchor map per kind. It also points
 * EconomieClient.GLOED at a glowmask texture per kind and adds puf to RijdierEntity.CLIENT_TIK.
 * puf throttles by tick count and skips some entities, then converts model-space pixel offsets to
 * world positions with punt before adding particles.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.rijdieren.client;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.client.EconomieClient;
import nl.qualero.guhs.feature.vadsrijk.rijdier.client.UiterlijkLaag;

/**
 * Zone 7 — rijdier-deel van de client: ankers, gloedmaskers en deeltjes.
 */
public final class Z7RijdierenClient {

    /**
     * Dust options shared by every puf call: an RGB colour, then a scale, so ROZE is drawn larger
     * than ROZE_KLEIN.
     */
    private static final DustParticleOptions ROZE = new DustParticleOptions(0xFFB0D8, 1.3f);
    private static final DustParticleOptions ROZE_KLEIN = new DustParticleOptions(0xFF8CC8, 0.8f);
    private static final DustParticleOptions KOPER = new DustParticleOptions(0xE08A60, 0.7f);

    private Z7RijdierenClient() {
    }

    public static void init(IEventBus modBus) {
        ankers(RijdierSoort.VADSFIETS,
                new UiterlijkLaag.Anker("lamp", 0f, 4.8f, -1.2f, 0.6f),
                new UiterlijkLaag.Anker("stuur", 0f, 10f, -0.5f, 0.7f),
                new UiterlijkLaag.Anker("zadel", 0f, 1.6f, 0f, 0.7f));

        ankers(RijdierSoort.STOOMSTAPPER,
                new UiterlijkLaag.Anker("cabine", 0f, 11f, -5f, 1.0f),
                new UiterlijkLaag.Anker("cabine", 0f, 0.5f, -7.2f, 1.0f),
                new UiterlijkLaag.Anker("cabine", 0f, 12.1f, 0f, 1.1f));

        ankers(RijdierSoort.STOOMPONY,
                new UiterlijkLaag.Anker("hoofd", 0f, 4.4f, -2.3f, 0.85f),
                new UiterlijkLaag.Anker("nek", 0f, 2f, -4.6f, 0.8f),
                new UiterlijkLaag.Anker("zadel", 0f, 1.4f, 0f, 1.0f));

        ankers(RijdierSoort.TANDWIELSPIN,
                new UiterlijkLaag.Anker("kop", 0f, 3.2f, -2.7f, 0.8f),
                new UiterlijkLaag.Anker("kop", 0f, -2f, -5.8f, 0.7f),
                new UiterlijkLaag.Anker("lijf", 0f, 4.8f, 0f, 0.95f));

        // Only these four kinds get a glowmask; the path embeds s.id(), so each id needs a
        // matching texture file.
        for (RijdierSoort s : new RijdierSoort[]{
                RijdierSoort.VADSFIETS, RijdierSoort.STOOMSTAPPER,
                RijdierSoort.STOOMPONY, RijdierSoort.TANDWIELSPIN}) {
            EconomieClient.GLOED.put(s, Guhs.id("textures/entity/vr_eco_" + s.id() + "_glowmask.png"));
        }

        // The cast fixes the method reference's target type as Consumer<RijdierEntity>.
        RijdierEntity.CLIENT_TIK.add((Consumer<RijdierEntity>) Z7RijdierenClient::puf);
    }

    /**
     * Builds a fresh EnumMap per kind and replaces any earlier map in ANKERS for that kind, so a
     * second call for the same kind drops the old anchors; argument order decides which anchor
     * lands on KOP, NEK and RUG.
     */
    private static void ankers(RijdierSoort s, UiterlijkLaag.Anker kop, UiterlijkLaag.Anker nek,
                               UiterlijkLaag.Anker rug) {
        Map<UiterlijkLaag.Plek, UiterlijkLaag.Anker> m = new EnumMap<>(UiterlijkLaag.Plek.class);
        m.put(UiterlijkLaag.Plek.KOP, kop);
        m.put(UiterlijkLaag.Plek.NEK, nek);
        m.put(UiterlijkLaag.Plek.RUG, rug);
        UiterlijkLaag.ANKERS.put(s, m);
    }

    /** Modelpunt in pixels (1/16 blok), gedraaid mee met de kijkrichting van het rijdier. */
    private static Vec3 punt(RijdierEntity r, double x, double y, double z) {
        // Yaw only, with pitch 0: the entity's horizontal facing as a unit vector.
        Vec3 voor = Vec3.directionFromRotation(0f, r.getYRot());
        // Forward rotated a quarter turn in the horizontal plane, giving the model's sideways
        // axis.
        Vec3 modelX = new Vec3(voor.z, 0, -voor.x);
        // Positive model z moves backwards (scaled by -1/16), x moves sideways and y straight up;
        // for example (0, 21.5, 7) lands 0.4375 blocks behind and about 1.34 blocks above the
        // entity's position.
        return r.position()
                .add(voor.scale(-z / 16.0))
                .add(modelX.scale(x / 16.0))
                .add(0, y / 16.0, 0);
    }

    // ----- deeltjes van het rijdier, vaker zolang het beweegt -----

    private static void puf(RijdierEntity r) {
        if (r.voorbeeld || r.silhouet) {
            return;
        }
        RijdierSoort s = r.soort();
        Level l = r.level();
        double dx = r.getX() - r.xo;
        double dz = r.getZ() - r.zo;
        // Squared horizontal movement since the previous tick; 0.002 is about 0.045 blocks per
        // tick, and vertical motion alone never counts as riding.
        boolean rijdt = dx * dx + dz * dz > 0.002;
        // While moving, particles appear on ticks divisible by 3; at rest, on every 12th tick.
        // Tick 24 emits either way, tick 9 only while moving.
        int elke = rijdt ? 3 : 12;
        if (r.tickCount % elke != 0) {
            return;
        }

        // Each case spawns on an emitting tick only; kinds not listed still pass the rate check
        // but spawn nothing.
        switch (s) {
            case VADSFIETS -> {
                Vec3 p = punt(r, 0.0, 21.5, 7.0);
                l.addParticle(ROZE, p.x, p.y, p.z, 0, 0.04, 0);
            }
            case STOOMSTAPPER -> {
                // Twee pluimen; stilstaand alleen soms.
                for (int kant = -1; kant <= 1; kant += 2) {
                    // kant -1 and 1 mirror the plume at x = -3.2 and 3.2 pixels; at rest each side
                    // has an even chance to puff.
                    if (rijdt || r.getRandom().nextBoolean()) {
                        Vec3 p = punt(r, kant * 3.2, 38.5, 8.0);
                        // One in three puffs is pink dust, the rest are clouds.
                        l.addParticle(r.getRandom().nextInt(3) == 0 ? ROZE : ParticleTypes.CLOUD,
                                p.x, p.y, p.z, 0, 0.03, 0);
                    }
                }
            }
            case STOOMPONY -> {
                // A wind-up count of 60 or more wins over movement and shows even at rest;
                // otherwise small pink dust appears only while moving.
                if (r.opwindTicks() >= 60) {
                    Vec3 p = punt(r, 0.0, 24.0, 6.0);
                    l.addParticle(ParticleTypes.WAX_ON, p.x, p.y, p.z, 0, 0.02, 0);
                } else if (rijdt) {
                    Vec3 p = punt(r, 0.0, 23.0, 6.0);
                    l.addParticle(ROZE_KLEIN, p.x, p.y, p.z, 0, 0.02, 0);
                }
            }
            case TANDWIELSPIN -> {
                // Stoomwolkje; tijdens het klimmen ook koperspetters.
                Vec3 p = punt(r, 3.1, 20.0, 6.9);
                l.addParticle(ParticleTypes.CLOUD, p.x, p.y, p.z, 0, 0.02, 0);
                // Climbing means on a climbable block and not on the ground.
                if (r.onClimbable() && !r.onGround()) {
                    // z = -10 puts this point 10 pixels in front of the entity.
                    Vec3 q = punt(r, 0.0, 4.0, -10.0);
                    for (int i = 0; i < 3; i++) {
                        // Jitter of up to 0.6 blocks each way on the world x and z axes, not the
                        // model axes; the dust gets no velocity.
                        l.addParticle(KOPER, q.x + (r.getRandom().nextDouble() - 0.5) * 1.2,
                                q.y, q.z + (r.getRandom().nextDouble() - 0.5) * 1.2, 0, 0, 0);
                    }
                }
            }
            default -> {
            }
        }
    }
}
