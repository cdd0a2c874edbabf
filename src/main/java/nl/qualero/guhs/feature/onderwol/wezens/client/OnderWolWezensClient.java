/*
 * Registers client rendering for the cave glow-worm entity and gives cave guhs a glowing mask.
 * init needs the mod event bus: it adds a RegisterRenderers listener that builds a GeckoLib
 * renderer for GROTGLIMWORM, and it registers a GuhRenderer hook that adds the glow mask to a
 * frame whose variant is GROTGUH.
 */
package nl.qualero.guhs.feature.onderwol.wezens.client;

import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.onderwol.wezens.GrotGlimwormEntity;
import nl.qualero.guhs.feature.onderwol.wezens.OnderWolWezens;

/**
 * Client-kant van {@code wezens}: registreert de renderer van de grotglimworm
 * en laat grotguhs oplichten.
 */
public final class OnderWolWezensClient {

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) -> {
            // De grotglimworm gebruikt de baby-geometrie met de glimworm-animaties;
            // auto-glowing laat het glowmasker oplichten en hij werpt geen schaduw.
            event.registerEntityRenderer(OnderWolWezens.GROTGLIMWORM.get(),
                    context -> {
                        // The instance initializer in the anonymous renderer subclass sets
                        // shadowRadius to zero after the base constructor has run. The anonymous
                        // model overrides only the animation path, so geometry and texture still
                        // come from the baby id.
                        var r = new GeoEntityRenderer<GrotGlimwormEntity, LivingEntityRenderState>(context,
                                new DefaultedEntityGeoModel<GrotGlimwormEntity>(
                                        Guhs.id("safari/glimworm_baby")) {
                                    @Override
                                    public Identifier getAnimationResource(GrotGlimwormEntity worm) {
                                        // The method ignores the worm argument, so every instance
                                        // uses the same animation file whatever its state.
                                        return buildFormattedAnimationPath(
                                                Guhs.id("safari/glimworm"));
                                    }
                                }) {
                            { this.shadowRadius = 0F; }
                        };
                        // The glow layer takes the renderer itself as its argument, so it can only
                        // be added after the renderer has been constructed.
                        r.withRenderLayer(new AutoGlowingGeoLayer<>(r));
                        return r;
                    });
        });
        // Grotguhs krijgen een oplichtend glowmasker.
        Identifier specks = Guhs.id(
                "textures/entity/guh_grotguh_glowmask.png");
        // The mask identifier is built once outside the lambda and reused on each call. Frames of
        // any other variant pass through the hook unchanged.
        GuhRenderer.hook((guh, pt, frame) -> {
            if (frame.variant == GuhVariant.GROTGUH) {
                frame.glow(specks);
            }
        });
    }

    private OnderWolWezensClient() {}
}
