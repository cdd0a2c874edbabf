/*
 * Draws a drawing entity as a thin box. Each frame, extractRenderState copies the entity's facing
 * and the texture id for its drawing into a State, and submit reads only that State. submit turns
 * the pose to the facing and emits six quads around the origin. The front maps the whole texture,
 * while the back and the four edges all sample one fixed texture point, so they show a single
 * colour from the same drawing. One helper writes every vertex with opaque white colour, no
 * overlay and the entity's light.
 */
package nl.qualero.guhs.feature.guhwinter.tekenen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

import nl.qualero.guhs.feature.guhwinter.tekenen.TekeningEntity;

/**
 * Tekent een {@link TekeningEntity} als een dun plaatje. De voorkant toont de hele textuur uit
 * {@link TekeningCache}; de achterkant en de randen nemen één vast punt uit dezelfde textuur.
 */
public class TekeningRenderer extends EntityRenderer<TekeningEntity, TekeningRenderer.State> {

    /** Halve dikte van het plaatje. */
    private static final float HALF_DEPTH = 1f / 32f;

    /** Vaste uv voor achterkant en randen. */
    private static final float EDGE_UV = 0.034722224F;

    public TekeningRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    /**
     * Fills the State that submit reads; submit never touches the entity itself, only richting,
     * tex and the light set by the base class.
     */
    @Override
    public void extractRenderState(TekeningEntity entity, State state, float t) {
        // The base class fills the shared fields, including lightCoords, which every vertex below
        // uses.
        super.extractRenderState(entity, state, t);
        state.richting = entity.getDirection();
        // The texture id is looked up again on every extraction, by the drawing's id, through the
        // client cache.
        state.tex = TekeningCache.tex(entity.tekeningId());
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector submit, CameraRenderState camera) {
        // Push and pop keep the turn local, and super.submit runs after popPose so whatever the
        // base class draws is not rotated with the plate.
        poseStack.pushPose();
        // draai het plaatje naar de kijkrichting van de entity
        poseStack.mulPose(Axis.YP.rotationDegrees(180 - state.richting.get2DDataValue() * 90));
        // 2D data values are SOUTH 0, WEST 1, NORTH 2, EAST 3, so the turn above is 180, 90, 0 and
        // -90 degrees; facing NORTH leaves the front on -z unturned.
        int licht = state.lightCoords;
        // Half the width and height: the plate spans -1 to 1 on x and y, two units each way, and 2
        // × 1/32 = 1/16 deep.
        float h = 1.0F;

        // Each run of four v calls below is one quad of the box, given to the consumer corner by
        // corner.
        submit.submitCustomGeometry(
                poseStack, RenderTypes.entitySolidZOffsetForward(state.tex), (p, vc) -> {
                    float b = TekeningRenderer.HALF_DEPTH;
                    float wit = 0f;
                    // Back and edges all use this one uv, so all twenty of those vertices sample
                    // the same texel colour.
                    float zijde = TekeningRenderer.EDGE_UV;

                    // voorkant: de hele tekening
                    v(vc, p, h, -h, -b, wit, 1, 0, 0, -1, licht);
                    // u runs from 0 at x = h to 1 at x = -h, and v from 0 at the top to 1 at the
                    // bottom, so seen from -z the drawing is upright and not mirrored.
                    v(vc, p, -h, -h, -b, 1, 1, 0, 0, -1, licht);
                    v(vc, p, -h, h, -b, 1, wit, 0, 0, -1, licht);
                    v(vc, p, h, h, -b, wit, wit, 0, 0, -1, licht);

                    // achterkant
                    v(vc, p, h, h, b, zijde, zijde, 0, 0, 1, licht);
                    v(vc, p, -h, h, b, zijde, zijde, 0, 0, 1, licht);
                    v(vc, p, -h, -h, b, zijde, zijde, 0, 0, 1, licht);
                    v(vc, p, h, -h, b, zijde, zijde, 0, 0, 1, licht);

                    // bovenkant
                    v(vc, p, h, h, -b, zijde, zijde, 0, 1, 0, licht);
                    v(vc, p, -h, h, -b, zijde, zijde, 0, 1, 0, licht);
                    v(vc, p, -h, h, b, zijde, zijde, 0, 1, 0, licht);
                    v(vc, p, h, h, b, zijde, zijde, 0, 1, 0, licht);

                    // onderkant
                    v(vc, p, h, -h, b, zijde, zijde, 0, -1, 0, licht);
                    v(vc, p, -h, -h, b, zijde, zijde, 0, -1, 0, licht);
                    v(vc, p, -h, -h, -b, zijde, zijde, 0, -1, 0, licht);
                    v(vc, p, h, -h, -b, zijde, zijde, 0, -1, 0, licht);

                    // zijkant bij x = h
                    v(vc, p, h, h, b, zijde, zijde, -1, 0, 0, licht);
                    v(vc, p, h, -h, b, zijde, zijde, -1, 0, 0, licht);
                    v(vc, p, h, -h, -b, zijde, zijde, -1, 0, 0, licht);
                    v(vc, p, h, h, -b, zijde, zijde, -1, 0, 0, licht);

                    // zijkant bij x = -h
                    v(vc, p, -h, h, -b, zijde, zijde, 1, 0, 0, licht);
                    v(vc, p, -h, -h, -b, zijde, zijde, 1, 0, 0, licht);
                    v(vc, p, -h, -h, b, zijde, zijde, 1, 0, 0, licht);
                    v(vc, p, -h, h, b, zijde, zijde, 1, 0, 0, licht);
                });

        poseStack.popPose();
        super.submit(state, poseStack, submit, camera);
    }

    // één hoekpunt: volle kleur, geen overlay
    static void v(
            VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z,
            float u, float vv, int nx, int ny, int nz, int licht) {
        // Colour -1 is opaque white, leaving texture colours unchanged; the normal is passed with
        // the pose so the turn made in submit also turns the lighting normals.
        vc.addVertex(pose, x, y, z)
                .setColor(-1)
                .setUv(u, vv)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(licht)
                .setNormal(pose, nx, ny, nz);
    }

    /**
     * The defaults, SOUTH and the empty texture, let a State that was never filled still be drawn.
     */
    public static class State extends EntityRenderState {
        Direction richting = Direction.SOUTH;
        Identifier tex = TekeningCache.LEEG;
    }
}
