/*
 * Registers the renderers for the caravan snail and the trader, and links the client to the wave
 * show. The wave network receivers hand their payload to GolfClient on the client thread, each
 * client tick is forwarded to GolfClient.tick, and logging out stops the wave. SlakRenderer draws
 * the snail with a GeckoLib model and one fixed texture.
 */
package nl.qualero.guhs.feature.vadsrijk.momenten.client;

import com.geckolib.constant.DataTickets;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.feature.vadsrijk.momenten.KaravaanSlak;
import nl.qualero.guhs.feature.vadsrijk.momenten.MomentenPayloads;
import nl.qualero.guhs.feature.vadsrijk.momenten.MomentenRegistry;

/** Client-kant van de momenten: renderers en ontvangers voor de netwerkberichten. */
public final class MomentenClient {
    private MomentenClient() {}

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerEntityRenderer(MomentenRegistry.KARAVAAN.get(), SlakRenderer::new);
            // De handelaar gebruikt de gewone GuhRenderer.
            e.registerEntityRenderer(MomentenRegistry.HANDELAAR.get(), GuhRenderer::new);
        });

        // Ontvangers voor de guhengolf, uitgevoerd op de client-thread.
        MomentenPayloads.komtOntvanger = g -> Minecraft.getInstance().execute(() -> GolfClient.wacht(g.ticks()));
        // If a warning arrives while a wave is already running, GolfClient.wacht ignores it; a
        // start message always replaces the current state.
        MomentenPayloads.startOntvanger = g -> Minecraft.getInstance().execute(() -> GolfClient.start(g.baan()));
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> GolfClient.tick());
        // Passing false skips the world-wide mesh rebuild while the connection is closing.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> GolfClient.stop(false));
    }

    static class SlakRenderer extends GeoEntityRenderer<KaravaanSlak, EntityRenderState> {
        private static final Identifier TEX = Guhs.id("textures/vadsrijk/momenten/karavaan.png");

        SlakRenderer(EntityRendererProvider.Context context) {
            // The model is found by its id, but the texture is overridden so every render state
            // uses TEX.
            super(context, new DefaultedEntityGeoModel<KaravaanSlak>(Guhs.id("vadsrijk/momenten/karavaan")) {
                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    return TEX;
                }
            });
            this.shadowRadius = 1.1f;
        }

        @Override
        protected AABB getBoundingBoxForCulling(KaravaanSlak s) {
            // Culling uses the box the snail entity reports itself, not the renderer's default
            // box.
            return s.getBoundingBoxForCulling();
        }

        @Override
        public void addRenderData(KaravaanSlak s, @Nullable Void related, EntityRenderState state, float partialTick) {
            // partialTick blends last tick's yaw into the current one so the body turns smoothly
            // between ticks; rotLerp wraps, so 170 to -170 passes through 180 instead of 0.
            state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, Mth.rotLerp(partialTick, s.yRotO, s.getYRot()));
        }
    }
}
