/*
 * Client-side renderer setup for the VADSWAKER entity type. init adds a listener to the mod event
 * bus, so it must be called before the renderer registration event fires. When that event arrives,
 * the entity type is bound to a factory that builds a GeckoLib renderer. The renderer loads its
 * model from the default GeckoLib paths under the vadswaker id, is enlarged by SCALE, and carries
 * a glow layer.
 */
package nl.qualero.guhs.feature.gatenkaas.client;

import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.gatenkaas.GatenkaasFeature;
import nl.qualero.guhs.feature.gatenkaas.VadswakerEntity;

public final class GatenkaasClient {

    /**
     * Render-size multiplier handed to withScale; it is public, so other code may read the same
     * value.
     */
    public static final float SCALE = 2.1F;

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> e.registerEntityRenderer(
                GatenkaasFeature.VADSWAKER.get(),
                ctx -> {
                    GeoEntityRenderer<VadswakerEntity, LivingEntityRenderState> r =
                            new GeoEntityRenderer<VadswakerEntity, LivingEntityRenderState>(ctx,
                                    new DefaultedEntityGeoModel<>(Guhs.id("vadswaker"))) {
                                {
                                    // 0.945 equals 0.45 × SCALE (0.45 × 2.1), so the shadow
                                    // matches the scaled model; changing SCALE does not update
                                    // this literal.
                                    this.shadowRadius = 0.94499993F;
                                }
                            };
                    r.withScale(SCALE);
                    // The layer is given the renderer itself so it can reuse that renderer's model
                    // and draw the glowing parts on top.
                    r.withRenderLayer(new AutoGlowingGeoLayer<>(r));
                    return r;
                }));
    }

    private GatenkaasClient() {
    }
}
