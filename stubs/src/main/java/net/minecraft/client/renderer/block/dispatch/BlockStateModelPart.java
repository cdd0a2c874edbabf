// Stand-in for Minecraft's BlockStateModelPart: only the members that the mod calls.
package net.minecraft.client.renderer.block.dispatch;

public class BlockStateModelPart {
    private final java.util.Map<net.minecraft.core.Direction, java.util.List<net.minecraft.client.resources.model.geometry.BakedQuad>> culled = new java.util.EnumMap<>(net.minecraft.core.Direction.class);
    private final java.util.List<net.minecraft.client.resources.model.geometry.BakedQuad> unculled = new java.util.ArrayList<>();

    /** The quads facing {@code side} (culled with that side), or those never culled for null. */
    public java.util.List<net.minecraft.client.resources.model.geometry.BakedQuad> getQuads(@javax.annotation.Nullable net.minecraft.core.Direction side) {
        // Both collections are never filled here, so every side gives no quads.
        return side == null ? unculled : culled.getOrDefault(side, java.util.List.of());
    }
}
