package nl.qualero.guhs.feature.guhvillagers.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.VillagerRenderer;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import nl.qualero.guhs.registry.ModVillagers;

/**
 * Villager-renderer die villagers van het guh-type via {@link GuhVillagerRenderer} tekent
 * en alle andere villagers op de gewone manier.
 */
public class GuhsVillagerRenderer extends VillagerRenderer {

    private final GuhVillagerRenderer guh;

    public GuhsVillagerRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A second, full renderer built from the same context, used only for guh-type villagers.
        this.guh = new GuhVillagerRenderer(context);
    }

    /** Guh of villager? De enige vraag die hier iets uitmaakt. */
    public static boolean isGuh(VillagerRenderState state) {
        // Without villager data a villager is drawn the normal way.
        return state.villagerData != null
                && state.villagerData.type().is(ModVillagers.GUH.getKey());
    }

    @Override
    public void submit(VillagerRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        if (isGuh(state)) {
            guh.submit(state, poseStack, collector, camera);
            // Return, so the normal villager is not drawn over the guh as well.
            return;
        }
        super.submit(state, poseStack, collector, camera);
    }
}
