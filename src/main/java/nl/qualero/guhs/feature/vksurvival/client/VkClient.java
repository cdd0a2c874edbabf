/*
 * A key table is built once from DELEN, mapping each part name to the model id
 * "guhs:block/vk/<name>". init adds two mod-bus listeners: one binds the block-entity and entity
 * renderers, the other registers every key with a plain model wrapper at that same path. model()
 * looks up a part by name and submits its baked model, so init must have run and models must be
 * loaded before the renderers draw.
 */
package nl.qualero.guhs.feature.vksurvival.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.standalone.SimpleUnbakedStandaloneModel;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vksurvival.VkFeature;

/**
 * Registreert de renderers van de vk-blokken en de liftkooi, en de losse modellen die ze
 * tekenen. De renderers draaien en kantelen die modellen; {@link #model} tekent er één.
 */
public final class VkClient {

    /**
     * Each name serves both as the lookup key for model() and as the model file name; a part not
     * listed here is silently not drawn.
     */
    static final String[] DELEN =
            {"tandwiel", "tandwiel_aan", "as", "as_aan", "naald", "liftkooi", "liftkooi_lamp"};

    private static final Map<String, StandaloneModelKey<BlockStateModelPart>> KEYS = new HashMap<>();

    static {
        for (String n : DELEN) {
            // The supplier captures n, so each key reports its own path.
            KEYS.put(n, new StandaloneModelKey<>(() -> "guhs:block/vk/" + n));
        }
    }

    private VkClient() {
    }

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) -> {
            event.registerBlockEntityRenderer(VkFeature.DRAAI_BE.get(), DraaiRenderer::new);
            event.registerBlockEntityRenderer(VkFeature.METER_BE.get(), MeterRenderer::new);
            event.registerBlockEntityRenderer(VkFeature.MAST_BE.get(), MastRenderer::new);
            event.registerEntityRenderer(VkFeature.LIFTKOOI.get(), LiftkooiRenderer::new);
        });

        modBus.addListener((ModelEvent.RegisterStandalone event) -> {
            // Each key is paired with a model id built from the same name as its own path.
            for (var e : KEYS.entrySet()) {
                event.register(e.getValue(),
                        SimpleUnbakedStandaloneModel.simpleModelWrapper(Guhs.id("block/vk/" + e.getKey())));
            }
        });
    }

    static void model(PoseStack pose, SubmitNodeCollector c, String deel, int licht) {
        StandaloneModelKey<BlockStateModelPart> k = KEYS.get(deel);
        // An unknown part name, such as a typo, draws nothing rather than failing.
        if (k == null) {
            return;
        }
        BlockStateModelPart m = Minecraft.getInstance().getModelManager().getStandaloneModel(k);
        // Drawn from the cutout block atlas with no tints and no overlay, at the light given by
        // the caller.
        c.submitBlockModel(pose, Sheets.cutoutBlockSheet(), List.of(m), BlockModelRenderState.EMPTY_TINTS,
                licht, OverlayTexture.NO_OVERLAY, 0);
    }
}
