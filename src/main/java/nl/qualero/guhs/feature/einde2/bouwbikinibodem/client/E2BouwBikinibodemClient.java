/*
 * Turns the client's mist flag from Leegtemist into a fading fog, a purple tint and drifting
 * particles. Each client tick saves the old strength in mistO and then steps mist towards 1 or 0.
 * The fog-distance handler blends mistO and mist by the partial tick so the distances move
 * smoothly between ticks, while the colour handler reads mist directly. On logout the shared flag
 * and both strengths are cleared, so a new world starts without fog.
 */
package nl.qualero.guhs.feature.einde2.bouwbikinibodem.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.material.FogType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.einde2.bouwbikinibodem.Leegtemist;

/**
 * De leegtemist op het scherm: mistafstand, mistkleur en deeltjes rond de
 * speler. De bron is {@link Leegtemist} (wie in de mist is).
 */
public final class E2BouwBikinibodemClient {
    /** Verste mistafstand in de mist. */
    public static final float VER = 120.0F;
    /** Nabije mistafstand in de mist. */
    public static final float NABIJ = 28.0F;

    /** Mistkleur (paars). */
    private static final float ROOD = 0.36F;
    private static final float GROEN = 0.17F;
    private static final float BLAUW = 0.55F;

    /** De mist-sterkte (0..1). */
    private static float mist;
    /** De mist van vorige tick (voor de vloeiende opbouw). */
    private static float mistO;

    public static void init(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(E2BouwBikinibodemClient::onTick);
        NeoForge.EVENT_BUS.addListener(E2BouwBikinibodemClient::onFog);
        NeoForge.EVENT_BUS.addListener(E2BouwBikinibodemClient::onFogColour);
        // The strengths are reset together with the flag; otherwise the next world would start
        // with fog and fade it out over up to 50 ticks.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            Leegtemist.wisClient();
            mistO = 0.0F;
            mist = 0.0F;
        });
    }

    private static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // mistO must be copied before mist changes, so that onFog interpolates across exactly this
        // tick's step.
        mistO = mist;
        // The world and player are checked first because inMist dereferences the player; with no
        // world loaded the target is 0 and the fog fades out.
        boolean in = mc.level != null && mc.player != null && Leegtemist.inMist(mc.player);
        // Zacht open en dicht: in 50 ticks.
        mist = Mth.approach(mist, in ? 1.0F : 0.0F, 0.02F);
        // Only the particles depend on the pause state; the strength above keeps stepping during a
        // pause.
        if (in && !mc.isPaused()) {
            // Deeltjes rondom de speler.
            RandomSource random = mc.level.getRandom();
            // Two particles per tick, placed up to 12 blocks away on x and z and from 3.3 below to
            // 8.7 above the feet, since (r - 0.4) * 12 ranges from -4.8 to 7.2 and 1.5 is added;
            // they drift at most 0.005 sideways and 0.004 upward.
            for (int i = 0; i < 2; i++) {
                mc.level.addParticle(ParticleTypes.REVERSE_PORTAL,
                        mc.player.getX() + (random.nextDouble() - 0.5) * 24.0,
                        mc.player.getY() + 1.5 + (random.nextDouble() - 0.4) * 12.0,
                        mc.player.getZ() + (random.nextDouble() - 0.5) * 24.0,
                        (random.nextDouble() - 0.5) * 0.01, 0.004,
                        (random.nextDouble() - 0.5) * 0.01);
            }
        }
    }

    private static void onFog(ViewportEvent.RenderFog event) {
        // Trekt de atmosferische mist naar VER en NABIJ, naar de mist-sterkte.
        float p = (float) event.getPartialTick();
        // For example, mistO 0.40, mist 0.42 and a partial tick of 0.5 give m 0.41.
        float m = Mth.lerp(p, mistO, mist);
        // Strengths of 0.001 or less count as no mist, and only atmospheric fog is changed, so
        // other fog types keep their own distances.
        if (m <= 0.001F || !(event.getEnvironment() instanceof AtmosphericFogEnvironment)
                || event.getType() != FogType.ATMOSPHERIC) {
            return;
        }
        float far = event.getFarPlaneDistance();
        // The target is min(far, VER), so the far plane never grows: with far 192 and m 0.5 it
        // becomes 156, and a far already under 120 stays unchanged.
        float newFar = Mth.lerp(m, far, Math.min(far, VER));
        event.setFarPlaneDistance(newFar);
        // The near target is the smaller of NABIJ and 40% of the new far distance, so near stays
        // inside far: a newFar of 50 gives a target of 20.
        event.setNearPlaneDistance(Mth.lerp(m, event.getNearPlaneDistance(),
                Math.min(NABIJ, newFar * 0.4F)));
    }

    private static void onFogColour(ViewportEvent.ComputeFogColor event) {
        // The colour uses the tick value without partial-tick blending, with the same 0.001
        // threshold as the distances.
        float m = mist;
        if (m <= 0.001F) {
            return;
        }
        // At full strength each channel becomes exactly the purple constant; at m 0.5 it lies
        // halfway between the computed colour and that constant.
        event.setRed(Mth.lerp(m, event.getRed(), ROOD));
        event.setGreen(Mth.lerp(m, event.getGreen(), GROEN));
        event.setBlue(Mth.lerp(m, event.getBlue(), BLAUW));
    }

    private E2BouwBikinibodemClient() {
    }
}
