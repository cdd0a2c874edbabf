// Stand-in for Minecraft's FluidModel: only the members that the mod calls.
package net.minecraft.client.renderer.block;

import javax.annotation.Nullable;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.resources.model.sprite.Material;

/** How a fluid is drawn: its still, flowing and overlay sprites and its tint. */
public class FluidModel {
    /** The sprites of a fluid model before they are looked up in the atlas. */
    public record Unbaked(Material stillMaterial, Material flowingMaterial, @Nullable Material overlayMaterial,
            @Nullable BlockTintSource tintSource) {
    }
}
