// Stand-in for GeckoLib's GeoRenderer: only the members that the mod calls.
package com.geckolib.renderer.base;

import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.model.GeoModel;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;


/** What every GeckoLib renderer does; the console host draws nothing, so the drawing steps are empty. */
public interface GeoRenderer<T extends GeoAnimatable, O, R extends GeoRenderState> {
    GeoModel<T> getGeoModel();

    /** Copies what the state-based steps need from the animatable into the state. */
    default void addRenderData(T animatable, @Nullable O relatedObject, R renderState, float partialTick) {
    }

    /** The ARGB tint of the model. */
    default int getRenderColor(T animatable, @Nullable O relatedObject, float partialTick) {
        return 0xFFFFFFFF;
    }

    @Nullable
    default RenderType getRenderType(R renderState, Identifier texture) {
        return RenderTypes.entityCutout(texture);
    }

    default void scaleModelForRender(RenderPassInfo<R> renderPassInfo, float widthScale, float heightScale) {
        if (widthScale != 1 || heightScale != 1) renderPassInfo.poseStack().scale(widthScale, heightScale, widthScale);
    }

    default void adjustModelBonesForRender(RenderPassInfo<R> renderPassInfo, BoneSnapshots snapshots) {
    }

    default void addPerBoneRender(RenderPassInfo<R> renderPassInfo, BiConsumer<GeoBone, PerBoneRender<R>> consumer) {
    }

    /** Submits the model with this render type. */
    default void submitRenderTasks(RenderPassInfo<R> renderPassInfo, SubmitNodeCollector renderTasks,
            @Nullable RenderType renderType) {
    }
}
