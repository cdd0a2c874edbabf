/*
 * Registers the Zingende Weide client hooks on the mod event bus: a provider that spawns
 * Trillertje particles, the sky renderer, the still and flowing sprites of the bubble fluid, and
 * its time-varying fog colour. The NPC model entry for the lifeguard guh goes straight into
 * SittingGuhRenderers when init runs, not in a listener. Trillertje is the drifting, twinkling
 * particle that the provider creates.
 */
package nl.qualero.guhs.feature.zingendeweide.client;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterCustomEnvironmentEffectRendererEvent;
import net.neoforged.neoforge.client.event.RegisterFluidModelsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.SittingGuhRenderers;
import nl.qualero.guhs.feature.zingendeweide.ZingendeWeideFeature;

import org.joml.Vector4f;

/** Client-only hooks for Zingende Weide: particles, sky, the bubble fluid and NPC models. */
public final class WeideClient {

    private WeideClient() {}

    public static void init(IEventBus modBus) {
        // The provider ignores the requested velocity: each particle picks a random sprite from
        // the set and sets its own drift in its constructor.
        modBus.addListener((RegisterParticleProvidersEvent evt) -> evt.registerSpriteSet(
                ZingendeWeideFeature.TRILLERTJE.get(),
                sprites -> (type, level, x, y, z, dx, dy, dz, random) -> new Trillertje(
                        level, x, y, z, sprites.get(random))));
        modBus.addListener((RegisterCustomEnvironmentEffectRendererEvent evt) ->
                evt.registerSkyboxRenderer(Guhs.id("zingende_weide"), new WeideLucht()));
        // The bubble fluid renders with its own still/flow sprites.
        modBus.addListener((RegisterFluidModelsEvent evt) -> evt.register(
                new FluidModel.Unbaked(
                        new Material(Guhs.id("block/bubbelsap_still")),
                        new Material(Guhs.id("block/bubbelsap_flow")),
                        null, null),
                ZingendeWeideFeature.BUBBELSAP,
                ZingendeWeideFeature.BUBBELSAP_STROOM));
        // The lifeguard guh sits with its own NPC model.
        SittingGuhRenderers.NPC_MODELEN.put(ZingendeWeideFeature.BADGUH,
                Guhs.id("entity/guh_npc_badmeesterguh"));
        // Custom fog colour while inside the bubble fluid.
        modBus.addListener((RegisterClientExtensionsEvent evt) -> evt.registerFluidType(
                new IClientFluidTypeExtensions() {
                    @Override
                    public void modifyFogColor(Camera camera, float partialTick,
                            ClientLevel level, int renderDistance, float darkenWorldAmount, Vector4f fog) {
                        // A gentle colour drift over time.
                        float t = (level.getGameTime() + partialTick) * 0.01F;
                        // Red swings between 0.55 and 0.95 and green between 0.65 and 0.95, 2.1
                        // radians out of phase, while blue stays at 0.95 and the incoming alpha is
                        // kept.
                        fog.set(0.75F + 0.2F * Mth.sin(t),
                                0.8F + 0.15F * Mth.sin(t + 2.1F), 0.95F, fog.w);
                    }
                },
                ZingendeWeideFeature.BUBBELSAP_TYPE.get()));
    }

    /** Tiny floating jewel — soft, drifting. */
    static final class Trillertje extends SingleQuadParticle {

        /**
         * One of these RGB tints is picked at random per particle.
         */
        private static final float[][] KLEUREN = {
                {0.55F, 0.75F, 1.00F}, {1.00F, 0.92F, 0.45F}, {0.78F, 0.60F, 1.00F},
                {1.00F, 0.60F, 0.82F}
        };

        /**
         * Random phase in 0..2π, so particles spawned together do not flutter or twinkle in step.
         */
        private final float fase;

        Trillertje(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
            super(level, x, y, z, 0.0D, 0.0D, 0.0D, sprite);
            // Lives 100 to 219 ticks.
            this.lifetime = 100 + this.random.nextInt(120);
            this.quadSize = 0.035F + this.random.nextFloat() * 0.035F;
            this.fase = this.random.nextFloat() * 6.283F;
            this.gravity = 0.0F;
            // With friction 1.0 the velocity is not damped, so it changes only through the flutter
            // added in tick.
            this.friction = 1.0F;
            this.hasPhysics = false;
            // Slow random drift.
            this.xd = (this.random.nextDouble() - 0.5D) * 0.02D;
            // Offset by 0.3 rather than 0.5, so vertical speed runs from -0.0024 to 0.0056 and
            // most particles rise.
            this.yd = (this.random.nextDouble() - 0.3D) * 0.008D;
            this.zd = (this.random.nextDouble() - 0.5D) * 0.02D;
            var k = KLEUREN[this.random.nextInt(KLEUREN.length)];
            this.setColor(k[0], k[1], k[2]);
            // Starts invisible so nothing shows before the first tick sets the fade.
            this.alpha = 0.0F;
        }

        @Override
        public void tick() {
            super.tick();
            // Life fraction from 0 to just under 1, which drives the fade.
            float t = (float) this.age / (float) this.lifetime;
            // A slow flutter in every axis.
            this.xd += Mth.cos(this.age * 0.11F + this.fase) * 0.0012D;
            this.zd += Mth.sin(this.age * 0.09F + this.fase) * 0.0012D;
            this.yd += Mth.sin(this.age * 0.05F + this.fase) * 0.0004D;
            // Soft fade in at the start, twinkle in the middle, fade out at
            // end of life.
            this.alpha = Math.min(1.0F, Math.min(t * 5.0F, (1.0F - t) * 4.0F))
                    * (0.75F + 0.25F * Mth.sin(this.age * 0.4F + this.fase));
        }

        @Override
        public Layer getLayer() {
            // Translucent so the changing alpha is blended.
            return Layer.TRANSLUCENT;
        }

        @Override
        protected int getLightCoords(float partialTick) {
            // Packs full block and sky light, so the particle looks equally bright in darkness.
            return 0xF000F0;
        }
    }
}
