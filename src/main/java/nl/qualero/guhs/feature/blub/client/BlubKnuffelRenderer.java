package nl.qualero.guhs.feature.blub.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.blub.BlubFeature;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.blub.knuffel.BlubKnuffelBlock;
import nl.qualero.guhs.feature.blub.knuffel.BlubKnuffelBlockEntity;

/**
 * BLUB-KNUFFEL — tekent de echte blubguh op het blok, met dezelfde entity-renderer
 * als de blubs in de wereld.
 * <p>
 * De blubguh wordt niet bij elke frame opnieuw gebouwd: alleen als de gegevens uit
 * {@code blub()} veranderen of de wereld een andere is.
 */
public class BlubKnuffelRenderer implements BlockEntityRenderer<BlubKnuffelBlockEntity, BlubKnuffelRenderer.State> {

    /**
     * De blubguh moet in zijn eentje op het kussentje passen, dus flink gekrompen.
     */
    private static final float KNUFFEL = 0.62F;

    /**
     * Alles wat de renderer per knuffel onthoudt: de fiche waar hij van gebouwd is (zo
     * merken we dat die is veranderd) en de blubguh die eruit ontstond.
     */
    private record Kopie(CompoundTag data, BlubGuhEntity blub) {
    }

    /**
     * Eén blubguh per knuffel, bijgehouden buiten de blockentity. De {@link WeakHashMap}
     * laat hem los zodra de knuffel opgeruimd wordt; bij een andere wereld gaat alles leeg.
     */
    private static final Map<BlubKnuffelBlockEntity, Kopie> KOPIEEN = new WeakHashMap<>();

    /**
     * De wereld waar de blubguhs in {@link #KOPIEEN} bij horen.
     */
    private static WeakReference<Level> wereld = new WeakReference<>(null);

    /** Laat alle blubguhs los, zoals bij het verlaten van een wereld. */
    static void wis() {
        KOPIEEN.clear();
        wereld = new WeakReference<>(null);
    }

    private final EntityRenderDispatcher entityRenderer;

    public BlubKnuffelRenderer(BlockEntityRendererProvider.Context context) {
        this.entityRenderer = context.entityRenderer();
    }

    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        @Nullable
        EntityRenderState blub;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(BlubKnuffelBlockEntity be, State state, float partialTick,
                                   Vec3 cameraPos, @Nullable ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, breakProgress);
        state.facing = be.getBlockState().getValue(BlubKnuffelBlock.FACING);
        // Render states are reused between frames. Clearing this first means submit draws nothing
        // when there is no level or create fails.
        state.blub = null;
        Level level = be.getLevel();
        if (level == null) return;
        if (wereld.get() != level) {
            KOPIEEN.clear();
            wereld = new WeakReference<>(level);
        }

        // Nog geen blubguh, andere gegevens of een andere wereld: maak een nieuwe aan.
        Kopie kopie = KOPIEEN.get(be);
        // A new blubguh is built only when there is none yet, when the block's data no longer
        // equals the stored copy, or when the level is a different object. Otherwise the same
        // entity is reused every frame.
        if (kopie == null || !kopie.data().equals(be.blub()) || kopie.blub().level() != level) {
            BlubGuhEntity blub = BlubFeature.BLUBGUH.get().create(level, EntitySpawnReason.LOAD);
            if (blub == null) return;
            blub.laadKnuffel(be.blub());
            // The stored tag is a copy, so later in-place changes to be.blub() still show up as a
            // difference in the equals check above.
            kopie = new Kopie(be.blub().copy(), blub);
            KOPIEEN.put(be, kopie);
        }

        // Hij kijkt dezelfde kant op als het blok.
        BlubGuhEntity blub = kopie.blub();
        // The previous (...O) angles get the yaw as well. The entity is extracted at partial tick
        // 0, which interpolates to the previous value, so setting only the current angles would
        // not turn it.
        float yaw = state.facing.toYRot();
        blub.setYRot(yaw);
        blub.yRotO = yaw;
        blub.yHeadRotO = yaw;
        blub.yHeadRot = yaw;
        blub.yBodyRotO = yaw;
        blub.yBodyRot = yaw;
        blub.setXRot(0);
        state.blub = entityRenderer.extractEntity(blub, 0F);
        // The block's light is used, not whatever the detached entity would work out for itself.
        state.blub.lightCoords = state.lightCoords;
        // Geen schaduwtje en geen naam uit zo'n knuffel.
        state.blub.shadowPieces.clear();
        state.blub.nameTag = null;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector nodeCollector, CameraRenderState cameraState) {
        if (state.blub == null) return;
        poseStack.pushPose();
        // Midden op het blok.
        poseStack.translate(0.5, 0, 0.5);
        // Scaling comes after the translate, so the offset to the block centre stays in full block
        // units.
        poseStack.scale(KNUFFEL, KNUFFEL, KNUFFEL);
        entityRenderer.submit(state.blub, cameraState, 0.0, 0.0, 0.0, poseStack, nodeCollector);
        poseStack.popPose();
    }
}
