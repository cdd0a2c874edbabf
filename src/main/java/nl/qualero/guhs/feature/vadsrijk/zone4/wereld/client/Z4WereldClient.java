/*
 * Keeps a smoothed mist strength on the client and uses it to spawn drifting cloud particles and
 * to pull fog colour and fog distance toward thick grey mist. Each client tick moves the shared
 * `mist` value toward the target that Z4WereldPlekken gives for the player's X/Z. The two viewport
 * listeners only read that value, so the fog follows the same eased curve as the particles.
 * Outside the realm the value drops straight to zero.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.wereld.client;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.zone4.wereld.Z4WereldPlekken;

/** Clientkant van de wereldmist: bij dikke mist waait er mistwaas rond de speler, mist kleurt
 *  de lucht grijs en trekt het zicht in. */
public final class Z4WereldClient {
    private Z4WereldClient() {}

    /**
     * Written only by tick() and read by the fog listeners and mist(); it ranges from 0 upward
     * toward whatever target Z4WereldPlekken returns.
     */
    private static float mist;

    public static void init(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
        NeoForge.EVENT_BUS.addListener(Z4WereldClient::kleur);
        NeoForge.EVENT_BUS.addListener(Z4WereldClient::afstand);
    }

    public static float mist() {
        return mist;
    }

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || !Vadsrijk.in(mc.level)) {
            // Resetting to zero means re-entering the realm fades the mist in again from nothing
            // instead of jumping to the old value.
            mist = 0f;
            return;
        }
        float doel = (float) Z4WereldPlekken.mist(mc.player.getX(), mc.player.getZ());
        // Each tick closes 5% of the remaining gap; from 0 toward a target of 1 it reaches 0.05,
        // then 0.0975, so changes take a few seconds to settle.
        mist += (doel - mist) * 0.05f;
        // Particles appear only above 0.2, with a per-tick chance of mist × 0.8; at mist 0.5 that
        // is a 40% chance.
        if (mist > 0.2f && mc.level.getRandom().nextFloat() < mist * 0.8f) {
            double a = mc.level.getRandom().nextDouble() * Math.PI * 2;
            // Random angle and a radius of 4 to 18 blocks place the puff in a ring around the
            // player, from 1 below to 3 above their feet.
            double r = 4 + mc.level.getRandom().nextDouble() * 14;
            mc.level.addParticle(ParticleTypes.CLOUD, mc.player.getX() + Math.cos(a) * r,
                mc.player.getY() + mc.level.getRandom().nextDouble() * 4 - 1,
                mc.player.getZ() + Math.sin(a) * r, 0.02, 0, 0.01);
        }
    }

    static void kleur(ViewportEvent.ComputeFogColor e) {
        if (mist <= 0.01f) return;
        // Capped at 1 and scaled by 0.85, so even full mist blends the fog colour 85% of the way
        // and never replaces it entirely.
        float m = Math.min(1f, mist) * 0.85f;
        e.setRed(Mth.lerp(m, e.getRed(), 0.62f));
        e.setGreen(Mth.lerp(m, e.getGreen(), 0.63f));
        e.setBlue(Mth.lerp(m, e.getBlue(), 0.66f));
    }

    static void afstand(ViewportEvent.RenderFog e) {
        // Only atmospheric fog is changed, so underwater or other fog types keep their own
        // distances.
        if (mist <= 0.01f || e.getType() != FogType.ATMOSPHERIC) return;
        // At mist 0.5 and a far plane of 200 this gives 107; at full mist it reaches 14 blocks.
        float ver = Mth.lerp(Math.min(1f, mist), e.getFarPlaneDistance(), 14f);
        // Taking the minimum ensures the mist only shortens the view and never extends fog set by
        // something else.
        e.setFarPlaneDistance(Math.min(e.getFarPlaneDistance(), ver));
        e.setNearPlaneDistance(Math.min(e.getNearPlaneDistance(), ver * 0.1f));
    }
}
