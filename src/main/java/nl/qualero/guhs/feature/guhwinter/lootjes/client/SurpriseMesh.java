/*
 * Bakes the 343 cells of an Inhoud (7x7x7, indexed through Inhoud.x, y and z) into flat per-layer
 * vertex arrays once, so they can be replayed every frame. bouw runs ModelBlockRenderer over a
 * SurpriseWereld view and routes every quad into one of three Bouwer collectors by render layer.
 * It also loads stored block entity tags into Extra records, and the constructor freezes all of
 * this into arrays. lichtSom gives a fingerprint of the surrounding light so a caller can tell
 * when the baked light is stale. teken writes one layer to a VertexConsumer under a pose, and type
 * picks the matching moving-block RenderType.
 */
package nl.qualero.guhs.feature.guhwinter.lootjes.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.guhwinter.lootjes.Inhoud;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * De Surprise als gebakken mesh: alle quads van de structuur per renderlaag
 * in eigen arrays, met de echte block entities apart.
 */
final class SurpriseMesh {
    /**
     * Cached once so teken does not copy the array from values() on every call; it is indexed by
     * the stored direction byte.
     */
    private static final Direction[] RICHTINGEN = Direction.values();

    /** Een echte block entity uit de inhoud, met zijn plek ten opzichte van de kern. */
    record Extra(net.minecraft.world.level.block.entity.BlockEntity be, float dx, float dy, float dz) {}

    /**
     * Per layer, indexed by ChunkSectionLayer ordinal 0 to 2, with three position floats per
     * vertex and four vertices per quad, so quad q starts at index q * 12.
     */
    private final float[][] pos = new float[3][];
    /**
     * Two floats (u, v) per vertex, so quad q starts at index q * 8.
     */
    private final float[][] uv = new float[3][];
    /**
     * One ARGB colour per vertex, already multiplied with the quad's baked colour.
     */
    private final int[][] kleur = new int[3][];
    /**
     * One packed light value per vertex, with the quad's light emission applied.
     */
    private final int[][] licht = new int[3][];
    /**
     * One Direction ordinal per quad, which teken uses to pick the face normal.
     */
    private final byte[][] richting = new byte[3][];
    /**
     * Quad count per layer, equal to the direction array length; zero makes heeft false and makes
     * teken return at once.
     */
    private final int[] quads = new int[3];
    final List<Extra> extra;
    /**
     * The block entity version this mesh was baked for; SurpriseRenderer.mesh drops the mesh once
     * it no longer matches.
     */
    final int versie;
    final Inhoud inhoud;
    /**
     * The lichtSom value at bake time, compared with a fresh sum to detect light changes.
     */
    final long lichtSom;
    /**
     * Game time of the last light check, starting at the bake time and advanced by
     * SurpriseRenderer.
     */
    long gecontroleerd;

    /**
     * Copies each Bouwer's growable lists into exact-size arrays so teken can index them directly;
     * Direction ordinals stay below six, so they fit in a byte.
     */
    private SurpriseMesh(Bouwer[] b, List<Extra> extra, int versie, Inhoud inhoud,
                         long lichtSom, long gebouwd) {
        for (int l = 0; l < 3; l++) {
            this.pos[l] = b[l].pos.toFloatArray();
            this.uv[l] = b[l].uv.toFloatArray();
            this.kleur[l] = b[l].kleur.toIntArray();
            this.licht[l] = b[l].licht.toIntArray();
            this.richting[l] = new byte[b[l].richting.size()];
            for (int i = 0; i < this.richting[l].length; i++) {
                this.richting[l][i] = (byte) b[l].richting.getInt(i);
            }
            this.quads[l] = this.richting[l].length;
        }
        this.extra = extra;
        this.versie = versie;
        this.inhoud = inhoud;
        this.lichtSom = lichtSom;
        this.gecontroleerd = gebouwd;
    }

    /**
     * Growable collector for one render layer during bouw; each quad call appends 12 position
     * floats, 8 uv floats, 4 colours, 4 lights and 1 direction.
     */
    private static final class Bouwer {
        final FloatArrayList pos = new FloatArrayList();
        final FloatArrayList uv = new FloatArrayList();
        final IntArrayList kleur = new IntArrayList();
        final IntArrayList licht = new IntArrayList();
        final IntArrayList richting = new IntArrayList();

        /**
         * Appends one quad, adding the offset passed in by the block renderer to every vertex
         * position so that all quads share one coordinate space.
         */
        void quad(float x, float y, float z, BakedQuad q, QuadInstance in) {
            int emissie = q.materialInfo().lightEmission();
            for (int v = 0; v < 4; v++) {
                Vector3fc p = q.position(v);
                this.pos.add(p.x() + x);
                this.pos.add(p.y() + y);
                this.pos.add(p.z() + z);
                long packed = q.packedUV(v);
                this.uv.add(UVPair.unpackU(packed));
                this.uv.add(UVPair.unpackV(packed));
                // Multiplies the per-vertex instance colour with the quad's own baked colour.
                this.kleur.add(ARGB.multiply(in.getColor(v), q.bakedColors().color(v)));
                this.licht.add(in.getLightCoordsWithEmission(v, emissie));
            }
            this.richting.add(q.direction().ordinal());
        }
    }

    /**
     * Builds a fresh mesh with every vertex and Extra offset measured from ref; for example, a
     * block at oorsprong + (1, 2, 3) with ref equal to oorsprong gets dx, dy, dz = 1, 2, 3.
     * Ambient occlusion and the cutout-leaves option are read now, so the mesh reflects the
     * settings at bake time.
     */
    static SurpriseMesh bouw(ClientLevel level, BlockPos oorsprong, Inhoud in,
                             BlockPos ref, int versie) {
        Minecraft mc = Minecraft.getInstance();
        SurpriseWereld wereld = new SurpriseWereld(level, oorsprong, in);
        ModelBlockRenderer r = new ModelBlockRenderer(
            mc.options.ambientOcclusion().get(), true, mc.getBlockColors());
        boolean cutoutBladeren = mc.options.cutoutLeaves().get();
        BlockStateModelSet modellen = mc.getModelManager().getBlockStateModelSet();
        Bouwer[] b = {new Bouwer(), new Bouwer(), new Bouwer()};
        List<Extra> extra = new ArrayList<>();
        BlockPos.MutableBlockPos wp = new BlockPos.MutableBlockPos();

        // There are 343 = 7 * 7 * 7 cells, and air cells produce neither quads nor block entities.
        for (int i = 0; i < 343; i++) {
            BlockState s = in.get(i);
            if (s.isAir()) continue;
            wp.set(oorsprong.getX() + Inhoud.x(i), oorsprong.getY() + Inhoud.y(i),
                oorsprong.getZ() + Inhoud.z(i));
            float dx = wp.getX() - ref.getX();
            float dy = wp.getY() - ref.getY();
            float dz = wp.getZ() - ref.getZ();
            // Only MODEL shapes are tesselated; a cell with another shape can still contribute a
            // block entity below.
            if (s.getRenderShape() == RenderShape.MODEL) {
                boolean opaak = ModelBlockRenderer.forceOpaque(cutoutBladeren, s);
                // Takes an immutable copy because wp is reused for the next cell, while the
                // renderer and the random seed need a fixed position.
                BlockPos vast = wp.immutable();
                // A block whose model throws does not stop the bake of the other cells.
                try {
                    // Opake blokken gaan altijd in de eerste (solid) laag
                    r.tesselateBlock((x, y, z, q, inst) -> b[(opaak
                        ? 0
                        : q.materialInfo().layer().ordinal())].quad(x, y, z, q, inst),
                        dx, dy, dz, wereld, vast, s, modellen.get(s), s.getSeed(vast));
                } catch (RuntimeException ignored) {
                }
            }
            // Block entity data is loaded separately from the model, at its real-level position
            // and with the client level attached, so its normal renderer can draw it later.
            CompoundTag tag = in.be(i);
            if (tag != null) {
                try {
                    var beTag = BlockEntity.loadStatic(wp.immutable(), s, tag,
                        level.registryAccess());
                    if (beTag != null) {
                        beTag.setLevel(level);
                        extra.add(new Extra(beTag, dx, dy, dz));
                    }
                } catch (RuntimeException ignored) {
                }
            }
        }
        // The light fingerprint and the current game time are taken right after baking, which
        // starts the check interval.
        return new SurpriseMesh(b, extra, versie, in, lichtSom(level, oorsprong, in), level.getGameTime());
    }

    /** Een samenvattend getal voor het licht op alle niet-lege plekken:
     *  verandert het licht in de omgeving, dan verandert de som. */
    static long lichtSom(ClientLevel level, BlockPos oorsprong, Inhoud in) {
        long som = 0L;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 343; i++) {
            if (in.get(i).isAir()) continue;
            p.set(oorsprong.getX() + Inhoud.x(i), oorsprong.getY() + Inhoud.y(i),
                oorsprong.getZ() + Inhoud.z(i));
            // Builds a polynomial hash in cell order: for two filled cells with light a then b,
            // the sum is 31 * a + b, and long overflow simply wraps.
            som = som * 31L + LevelRenderer.getLightCoords(level, p);
        }
        return som;
    }

    /**
     * Lets callers skip submitting layers that have no quads.
     */
    boolean heeft(int laag) {
        return quads[laag] > 0;
    }

    /** Het moving-block-rendertype dat bij de renderlaag hoort. */
    static RenderType type(int laag) {
        // laag is a ChunkSectionLayer ordinal, and an index outside 0 to 2 already fails at
        // values()[laag].
        return switch (ChunkSectionLayer.values()[laag]) {
            case SOLID -> RenderTypes.solidMovingBlock();
            case CUTOUT -> RenderTypes.cutoutMovingBlock();
            case TRANSLUCENT -> RenderTypes.translucentMovingBlock();
        };
    }

    /**
     * Tekent deze renderlaag in de huidige pose. Licht: -1 = per vertex het
     * gebakken licht, anders een vast licht.
     * Tint: -1 = geen, anders wordt de kleur ermee vermenigvuldigd.
     */
    void teken(PoseStack.Pose pose, VertexConsumer vc, int laag, int tint, int vastLicht) {
        int n = this.quads[laag];
        if (n == 0) return;
        Matrix4f m = pose.pose();
        // Transforms the face normals once per call for all six directions, then shares them with
        // every quad facing that way.
        Vector3f[] normalen = new Vector3f[RICHTINGEN.length];
        for (Direction d : RICHTINGEN) {
            normalen[d.ordinal()] = pose.transformNormal(d.getUnitVec3f(), new Vector3f());
        }
        float[] p = this.pos[laag];
        float[] t = this.uv[laag];
        int[] k = this.kleur[laag];
        int[] li = this.licht[laag];
        byte[] r = this.richting[laag];
        Vector3f v = new Vector3f();
        for (int q = 0; q < n; q++) {
            Vector3f nr = normalen[r[q]];
            for (int j = 0; j < 4; j++) {
                int i = q * 4 + j;
                // Vertex j of quad q has index i = q * 4 + j, so its position starts at i * 3 and
                // its uv at i * 2.
                m.transformPosition(p[i * 3], p[i * 3 + 1], p[i * 3 + 2], v);
                // With tint -1 the baked colour is used unchanged; any other value is multiplied
                // with it channel by channel.
                int c = tint == -1 ? k[i] : ARGB.multiply(k[i], tint);
                vc.addVertex(v.x, v.y, v.z, c, t[i * 2], t[i * 2 + 1],
                    OverlayTexture.NO_OVERLAY,
                    vastLicht == -1 ? li[i] : vastLicht,
                    nr.x, nr.y, nr.z);
            }
        }
    }
}
