// Stand-in for Minecraft's EntityRendererProvider: only the members that the mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;


@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What renderers are made with; the console host draws nothing, so it carries nothing. */
    class Context {
        public net.minecraft.client.renderer.entity.EntityRenderDispatcher getEntityRenderDispatcher() {
            return net.minecraft.client.Minecraft.getInstance().getEntityRenderDispatcher();
        }

        public net.minecraft.client.gui.Font font() {
            return net.minecraft.client.Minecraft.getInstance().font;
        }

        /** The baked part of a model layer; the console host loads no model files, so the part is empty. */
        public net.minecraft.client.model.geom.ModelPart bakeLayer(net.minecraft.client.model.geom.ModelLayerLocation layer) {
            return net.minecraft.client.model.geom.ModelPart.unloaded();
        }
    }
}
