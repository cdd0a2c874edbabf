// Stand-in for Minecraft's RenderTypes: only the members that the mod calls.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;


public class RenderTypes {
    public static RenderType entityCutout(Identifier texture) {
        return new RenderType("entityCutout", texture);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return new RenderType("entityTranslucent", texture);
    }

    public static RenderType entitySolid(Identifier texture) {
        return new RenderType("entitySolid", texture);
    }

    public static RenderType entitySolidZOffsetForward(Identifier texture) {
        return new RenderType("entitySolidZOffsetForward", texture);
    }

    public static RenderType entityCutoutZOffset(Identifier texture) {
        return new RenderType("entityCutoutZOffset", texture);
    }

    public static RenderType eyes(Identifier texture) {
        return new RenderType("eyes", texture);
    }

    public static RenderType entityTranslucentEmissive(Identifier texture, boolean outline) {
        // The outline flag is ignored here, while in Minecraft it decides whether the type can
        // draw an outline.
        return new RenderType("entityTranslucentEmissive", texture);
    }

    public static RenderType debugQuads() {
        return new RenderType("debugQuads", null);
    }

    public static RenderType translucentMovingBlock() {
        return new RenderType("translucentMovingBlock", null);
    }

    public static RenderType solidMovingBlock() {
        return new RenderType("solidMovingBlock", null);
    }

    public static RenderType cutoutMovingBlock() {
        return new RenderType("cutoutMovingBlock", null);
    }
}
