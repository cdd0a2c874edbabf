// Stand-in for Minecraft's BlockEntityRendererProvider: only the members that the mod calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;


@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity, S extends BlockEntityRenderState> {
    BlockEntityRenderer<T, S> create(Context context);

    /** What renderers are made with; the console host draws nothing, so it carries nothing. */
    class Context {
        public net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderer() {
            return net.minecraft.client.Minecraft.getInstance().getEntityRenderDispatcher();
        }

        /** The baked part of a model layer; the console host loads no model files, so the part is empty. */
        public net.minecraft.client.model.geom.ModelPart bakeLayer(net.minecraft.client.model.geom.ModelLayerLocation layer) {
            return net.minecraft.client.model.geom.ModelPart.unloaded();
        }

        private static final net.minecraft.client.renderer.PlayerSkinRenderCache SKINS = new net.minecraft.client.renderer.PlayerSkinRenderCache();

        public net.minecraft.client.renderer.PlayerSkinRenderCache playerSkinRenderCache() {
            return SKINS;
        }

        public net.minecraft.client.gui.Font font() {
            return net.minecraft.client.Minecraft.getInstance().font;
        }

        public net.minecraft.client.renderer.block.BlockModelResolver blockModelResolver() {
            return net.minecraft.client.Minecraft.getInstance().getBlockModelResolver();
        }
    }
}
