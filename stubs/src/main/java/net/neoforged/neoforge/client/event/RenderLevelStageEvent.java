// Stand-in for NeoForge's RenderLevelStageEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.bus.api.Event;

/** A stage of drawing the level, where mods may draw their own; no level is drawn here. */
public abstract class RenderLevelStageEvent extends Event {
    private final LevelRenderer levelRenderer;
    private final LevelRenderState levelRenderState;
    private final PoseStack poseStack;
    private final org.joml.Matrix4f modelViewMatrix;
    private final Camera camera;
    private final float partialTick;

    protected RenderLevelStageEvent(LevelRenderer levelRenderer, LevelRenderState levelRenderState, PoseStack poseStack,
                                    org.joml.Matrix4f modelViewMatrix, Camera camera, float partialTick) {
        this.levelRenderer = levelRenderer;
        this.levelRenderState = levelRenderState;
        this.poseStack = poseStack;
        this.modelViewMatrix = modelViewMatrix;
        this.camera = camera;
        this.partialTick = partialTick;
    }

    public LevelRenderer getLevelRenderer() { return levelRenderer; }

    public LevelRenderState getLevelRenderState() { return levelRenderState; }

    public PoseStack getPoseStack() { return poseStack; }

    public org.joml.Matrix4f getModelViewMatrix() { return modelViewMatrix; }

    public Camera getCamera() { return camera; }

    public float getPartialTick() { return partialTick; }

    /**
     * Only four stages exist in this stub; NeoForge's event has more stage subclasses, such as the
     * one after opaque blocks.
     */
    public static class AfterSky extends RenderLevelStageEvent {
        public AfterSky(LevelRenderer r, LevelRenderState s, PoseStack p, org.joml.Matrix4f m, Camera c, float pt) { super(r, s, p, m, c, pt); }
    }

    public static class AfterTranslucentBlocks extends RenderLevelStageEvent {
        public AfterTranslucentBlocks(LevelRenderer r, LevelRenderState s, PoseStack p, org.joml.Matrix4f m, Camera c, float pt) { super(r, s, p, m, c, pt); }
    }

    public static class AfterTripwireBlocks extends RenderLevelStageEvent {
        public AfterTripwireBlocks(LevelRenderer r, LevelRenderState s, PoseStack p, org.joml.Matrix4f m, Camera c, float pt) { super(r, s, p, m, c, pt); }
    }

    public static class AfterWeather extends RenderLevelStageEvent {
        public AfterWeather(LevelRenderer r, LevelRenderState s, PoseStack p, org.joml.Matrix4f m, Camera c, float pt) { super(r, s, p, m, c, pt); }
    }
}
