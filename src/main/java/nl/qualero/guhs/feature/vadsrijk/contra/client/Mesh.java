/*
 * Holds baked quad geometry for three render layers in flat arrays and streams one layer at a time
 * into a VertexConsumer. A Bouwer collects the data in growable lists. It does this either by
 * running the vanilla block renderer over a Voxels set inside a minimal NepWereld, or by
 * generating ellipsoids, bars and rings itself through quad. klaar copies those lists into a Mesh.
 * The layout is four vertices per quad, with position and uv stored per vertex and a colour per
 * vertex, while the normal and the glow are stored once per quad. teken transforms positions and
 * normals by the given matrices and raises the light of quads that glow.
 */
package nl.qualero.guhs.feature.vadsrijk.contra.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

import nl.qualero.guhs.feature.vadsrijk.contra.Voxels;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Vaste geometrie (pos/uv/kleur/normaal/gloed) per laag, eenmaal gebouwd en daarna bij elke
 * teken-aanroep als quads met vier vertices naar een {@link VertexConsumer} gestuurd.
 */
final class Mesh {
  // Aantal renderlagen.
  static final int LAGEN = 3;
  // Per laag pos/uv/kleur/normaal/gloed; normaal en gloed hebben één waarde per quad.
  private final float[][] pos;
  /**
   * Per layer: uv holds 8 floats per quad, normaal 3, kleur 4 ints and gloed 1 byte; quads holds
   * the quad count of each layer.
   */
  private final float[][] uv;
  private final float[][] normaal;
  private final int[][] kleur;
  private final byte[][] gloed;
  private final int[] quads;

  /**
   * The quad count is taken from the length of the glow list, so every path that adds a quad must
   * add exactly one glow value, or the other arrays fall out of step.
   */
  private Mesh(Bouwer b) {
    pos = new float[LAGEN][];
    uv = new float[LAGEN][];
    normaal = new float[LAGEN][];
    kleur = new int[LAGEN][];
    gloed = new byte[LAGEN][];
    quads = new int[LAGEN];
    for (int l = 0; l < LAGEN; l++) {
      pos[l] = b.pos[l].toFloatArray();
      uv[l] = b.uv[l].toFloatArray();
      normaal[l] = b.normaal[l].toFloatArray();
      kleur[l] = b.kleur[l].toIntArray();
      int[] g = b.gloed[l].toIntArray();
      gloed[l] = new byte[g.length];
      for (int i = 0; i < g.length; i++) {
        // Block light emission runs from 0 to 15, so the narrowing to byte keeps the value.
        gloed[l][i] = (byte) g[i];
      }
      quads[l] = g.length; // één gloedwaarde per quad
    }
  }

  boolean heeft(int laag) {
    // laag must lie between 0 and LAGEN - 1; any other value throws an index exception.
    return quads[laag] > 0;
  }

  int quads() {
    // Sums the three layers by hand, so it has to change if LAGEN changes.
    return quads[0] + quads[1] + quads[2];
  }

  /**
   * Tekent {@code laag}. {@code licht} is gepakt licht (blok- en luchtlicht). {@code tint} wordt
   * met de kleuren vermenigvuldigd; {@code -1} laat ze ongemoeid.
   */
  void teken(Matrix4f m, Matrix3f n, VertexConsumer vc, int laag, int licht, int tint) {
    int q = quads[laag];
    if (q == 0) return;
    float[] p = pos[laag];
    float[] t = uv[laag];
    float[] nr = normaal[laag];
    int[] k = kleur[laag];
    byte[] g = gloed[laag];
    // Packed light keeps block light in bits 4 to 7 and sky light in bits 20 to 23; 0xF000F0 gives
    // 15 and 15.
    int blok = (licht >> 4) & 0xF;
    int lucht = (licht >> 20) & 0xF;
    Vector3f v = new Vector3f();
    Vector3f nv = new Vector3f();
    for (int i = 0; i < q; i++) {
      n.transform(nr[i * 3], nr[i * 3 + 1], nr[i * 3 + 2], nv);
      // Gloeit de quad feller dan het bloklicht, dan geldt zijn eigen gloed als bloklicht.
      int e = g[i];
      // Example: glow 12, block light 3, sky light 10 gives (12 << 4) | (10 << 20) = 0xA000C0.
      // When the glow does not exceed the block light, the packed light passes through unchanged.
      int li = e > blok ? (e << 4) | (lucht << 20) : licht;
      for (int j = 0; j < 4; j++) {
        // w indexes the per-vertex data: position at w·3, uv at w·2 and colour at w, while the
        // normal sits at i·3.
        int w = i * 4 + j;
        m.transformPosition(p[w * 3], p[w * 3 + 1], p[w * 3 + 2], v);
        int c = tint == -1 ? k[w] : ARGB.multiply(k[w], tint);
        vc.addVertex(
            v.x,
            v.y,
            v.z,
            c,
            t[w * 2],
            t[w * 2 + 1],
            OverlayTexture.NO_OVERLAY,
            li,
            nv.x,
            nv.y,
            nv.z);
      }
    }
  }

  static Bouwer bouwer() {
    return new Bouwer();
  }

  /** Het deeltjes-sprite van het model van een blokstaat. */
  static TextureAtlasSprite sprite(BlockState s) {
    // Looks up the particle texture of the block state's model; the shape builders map their 0 to
    // 1 uv into this sprite.
    return Minecraft.getInstance()
        .getModelManager()
        .getBlockStateModelSet()
        .get(s)
        .particleMaterial()
        .sprite();
  }

  /** Opsteller van een {@link Mesh}. */
  static final class Bouwer {
    /**
     * Three lists per array, one per layer, which matches LAGEN = 3.
     */
    final FloatArrayList[] pos = lijsten();
    final FloatArrayList[] uv = lijsten();
    final FloatArrayList[] normaal = lijsten();
    final IntArrayList[] kleur = {new IntArrayList(), new IntArrayList(), new IntArrayList()};
    final IntArrayList[] gloed = {new IntArrayList(), new IntArrayList(), new IntArrayList()};
    /**
     * Indexed by Direction ordinal, so when set it needs one builder for each of the six face
     * directions.
     */
    Bouwer[] kanten; // per richting een eigen bouwer; null schrijft alles in deze.
    Block vulling; // blokken van dit type worden overgeslagen.

    private static FloatArrayList[] lijsten() {
      return new FloatArrayList[] {new FloatArrayList(), new FloatArrayList(), new FloatArrayList()};
    }

    /**
     * fastutil's toFloatArray and toIntArray copy the data, so a Mesh is not affected by later
     * additions to this builder.
     */
    Mesh klaar() {
      return new Mesh(this);
    }

    /**
     * Tesselleert alle blokken uit {@code v} met de blokrenderer, geschaald rond de spil en
     * verschoven met {@code dx/dy/dz}.
     */
    Bouwer voxels(Voxels v, float schaal, float spilX, float spilY, float spilZ, float dx, float dy, float dz, boolean eigenGloed) {
      Minecraft mc = Minecraft.getInstance();
      ModelBlockRenderer r = new ModelBlockRenderer(true, true, mc.getBlockColors());
      boolean cutoutBladeren = mc.options.cutoutLeaves().get();
      BlockStateModelSet modellen = mc.getModelManager().getBlockStateModelSet();
      // Lets the block renderer look up neighbouring blocks in the same voxel set; empty positions
      // read as air.
      NepWereld w = new NepWereld(v);
      v.elk(
          (p, s) -> {
            // Blocks with no model shape and blocks of the filler type add nothing.
            if (s.getRenderShape() != RenderShape.MODEL
                || (vulling != null && s.is(vulling))) return;
            boolean opaak = ModelBlockRenderer.forceOpaque(cutoutBladeren, s);
            // With eigenGloed, every quad glows at 15; otherwise the block state's own emission is
            // used.
            int eigen = eigenGloed ? 15 : s.getLightEmission();
            try {
              r.tesselateBlock(
                  (x, y, z, q, in) -> {
                    // The face direction of the quad picks a side builder when kanten is set.
                    Bouwer d = kanten == null ? this : kanten[q.direction().ordinal()];
                    // Ondoorzichtig geforceerde blokken komen altijd in laag 0.
                    int l = opaak ? 0 : q.materialInfo().layer().ordinal();
                    for (int j = 0; j < 4; j++) {
                      Vector3fc qp = q.position(j);
                      // Corner plus block position, minus the pivot, times the scale, plus the
                      // offset. For example, corner x 1 of the voxel at 0 with pivot 0.5 and scale
                      // 0.25 gives 0.125.
                      d.pos[l].add((qp.x() + x - spilX) * schaal + dx);
                      d.pos[l].add((qp.y() + y - spilY) * schaal + dy);
                      d.pos[l].add((qp.z() + z - spilZ) * schaal + dz);
                      long packed = q.packedUV(j);
                      d.uv[l].add(UVPair.unpackU(packed));
                      d.uv[l].add(UVPair.unpackV(packed));
                      // Vertex colour is the renderer's per-vertex colour multiplied by the quad's
                      // baked colour.
                      d.kleur[l].add(ARGB.multiply(in.getColor(j), q.bakedColors().color(j)));
                    }
                    // The normal comes from the face direction, not from the quad's actual
                    // corners.
                    Vector3fc nn = q.direction().getUnitVec3f();
                    d.normaal[l].add(nn.x());
                    d.normaal[l].add(nn.y());
                    d.normaal[l].add(nn.z());
                    // Glow is the larger of the forced or own emission and the emission of the
                    // quad's material.
                    d.gloed[l].add(Math.max(eigen, q.materialInfo().lightEmission()));
                  },
                  p.getX(),
                  p.getY(),
                  p.getZ(),
                  w,
                  p,
                  s,
                  modellen.get(s),
                  42);
            } catch (RuntimeException ignored) {
              // Blokken die niet te tesselleren zijn worden overgeslagen.
            }
          });
      return this;
    }

    /**
     * Als {@link #voxels(Voxels, float, float, float, float, float, float, float, boolean)} zonder
     * verschuiving en eigen gloed.
     */
    Bouwer voxels(Voxels v, float schaal, float spilX, float spilY, float spilZ) {
      return voxels(v, schaal, spilX, spilY, spilZ, 0, 0, 0, false);
    }

    /** Voegt een quad toe aan laag 0, met eenvoudige richtingsschaduw tenzij hij gloeit. */
    void quad(
        float[] a,
        float[] b,
        float[] c,
        float[] d,
        float[] na,
        float[] nb,
        float[] nc,
        float[] nd,
        int argb,
        TextureAtlasSprite sp,
        float u0,
        float v0,
        float u1,
        float v1,
        int glow) {
      // Corners a, b, c, d receive uv (u0,v0), (u0,v1), (u1,v1) and (u1,v0) in that order.
      float[][] h = {a, b, c, d};
      float[][] nn = {na, nb, nc, nd};
      float[][] uvs = {{u0, v0}, {u0, v1}, {u1, v1}, {u1, v0}};
      float sx = 0;
      float sy = 0;
      float sz = 0;
      for (int j = 0; j < 4; j++) {
        pos[0].add(h[j][0]);
        pos[0].add(h[j][1]);
        pos[0].add(h[j][2]);
        uv[0].add(sp.getU(uvs[j][0]));
        uv[0].add(sp.getV(uvs[j][1]));
        // Bovenkanten lichter dan onderkanten, zijkanten langs x iets donkerder.
        float schaduw = glow > 0 ? 1 : 0.72F + 0.28F * nn[j][1] - 0.06F * Math.abs(nn[j][0]);
        kleur[0].add(ARGB.scaleRGB(argb, Math.min(1F, schaduw)));
        sx += nn[j][0];
        sy += nn[j][1];
        sz += nn[j][2];
      }
      // The quad normal is the normalised sum of the corner normals; if they cancel out (length
      // below 1e-5), it falls back to straight up.
      float len = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
      normaal[0].add(len < 1e-5 ? 0 : sx / len);
      normaal[0].add(len < 1e-5 ? 1 : sy / len);
      normaal[0].add(len < 1e-5 ? 0 : sz / len);
      gloed[0].add(glow);
    }

    /** Ellipsoïde rond {@code (cx, cy, cz)} uit {@code lat} x {@code lon} quads. */
    Bouwer bol(
        float cx,
        float cy,
        float cz,
        float rx,
        float ry,
        float rz,
        int lat,
        int lon,
        BlockState textuur,
        KleurOp kleur,
        int glow) {
      TextureAtlasSprite sp = Mesh.sprite(textuur);
      for (int i = 0; i < lat; i++) {
        // Theta runs from the top (y = 1) at 0 to the bottom at π, and phi runs once around, so
        // lat = 2 and lon = 4 give 8 quads.
        double t0 = Math.PI * i / lat;
        double t1 = Math.PI * (i + 1) / lat;
        for (int j = 0; j < lon; j++) {
          double phi0 = 2 * Math.PI * j / lon;
          double phi1 = 2 * Math.PI * (j + 1) / lon;
          float[] na = eenheid(t0, phi0);
          float[] nb = eenheid(t1, phi0);
          float[] nc = eenheid(t1, phi1);
          float[] nd = eenheid(t0, phi1);
          // Colour is chosen from the mean of the four corner directions, so each quad is one flat
          // colour.
          float mx = (na[0] + nb[0] + nc[0] + nd[0]) / 4;
          float my = (na[1] + nb[1] + nc[1] + nd[1]) / 4;
          float mz = (na[2] + nb[2] + nc[2] + nd[2]) / 4;
          int c = kleur.kleur(mx, my, mz);
          // Corners run na, nd, nc, nb, which sets the winding; each quad takes its own slice of
          // the sprite, so the texture spans the whole ellipsoid once.
          quad(
              op(cx, cy, cz, rx, ry, rz, na),
              op(cx, cy, cz, rx, ry, rz, nd),
              op(cx, cy, cz, rx, ry, rz, nc),
              op(cx, cy, cz, rx, ry, rz, nb),
              na,
              nd,
              nc,
              nb,
              c,
              sp,
              j / (float) lon,
              i / (float) lat,
              (j + 1) / (float) lon,
              (i + 1) / (float) lat,
              glow);
        }
      }
      return this;
    }

    private static float[] eenheid(double theta, double phi) {
      return new float[] {
        (float) (Math.sin(theta) * Math.cos(phi)),
        (float) Math.cos(theta),
        (float) (Math.sin(theta) * Math.sin(phi))
      };
    }

    private static float[] op(
        float cx, float cy, float cz, float rx, float ry, float rz, float[] n) {
      // Stretches a unit direction by the radii per axis; the normals given to quad stay the
      // unit-sphere directions.
      return new float[] {cx + n[0] * rx, cy + n[1] * ry, cz + n[2] * rz};
    }

    /** Vierkante staaf van dikte {@code dik} van punt a naar punt b, met dichte uiteinden. */
    Bouwer staaf(
        float ax,
        float ay,
        float az,
        float bx,
        float by,
        float bz,
        float dik,
        BlockState textuur,
        int argb,
        int glow) {
      TextureAtlasSprite sp = Mesh.sprite(textuur);
      Vector3f as = new Vector3f(bx - ax, by - ay, bz - az);
      float len = as.length();
      if (len < 1e-4) return this; // a en b vallen samen: niets te tekenen.
      as.div(len);
      // The helper axis avoids a cross product with an almost parallel vector; a bar close to
      // vertical uses x instead of y.
      Vector3f hulp = Math.abs(as.y) < 0.9F ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
      // u and w are perpendicular to the bar and to each other, each of length dik/2, so the
      // corners at ±u±w form a square with side dik.
      Vector3f u = new Vector3f(as).cross(hulp).normalize().mul(dik / 2);
      Vector3f w = new Vector3f(as).cross(u).normalize().mul(dik / 2);
      // De vier hoeken van de doorsnede.
      Vector3f[] r = {
        new Vector3f(u).add(w),
        new Vector3f(u).sub(w),
        new Vector3f(u).negate().sub(w),
        new Vector3f(u).negate().add(w)
      };
      for (int i = 0; i < 4; i++) {
        Vector3f p = r[i];
        Vector3f q = r[(i + 1) % 4];
        // A side's normal points from the bar axis through the middle of its edge.
        Vector3f nn = new Vector3f(p).add(q).normalize();
        float[] nf = {nn.x, nn.y, nn.z};
        quad(
            new float[] {ax + p.x, ay + p.y, az + p.z},
            new float[] {bx + p.x, by + p.y, bz + p.z},
            new float[] {bx + q.x, by + q.y, bz + q.z},
            new float[] {ax + q.x, ay + q.y, az + q.z},
            nf,
            nf,
            nf,
            nf,
            argb,
            sp,
            0,
            0,
            1,
            1,
            glow);
      }
      // Uiteinden.
      float[] eind = {as.x, as.y, as.z};
      float[] begin = {-as.x, -as.y, -as.z};
      quad(
          new float[] {bx + r[3].x, by + r[3].y, bz + r[3].z},
          new float[] {bx + r[2].x, by + r[2].y, bz + r[2].z},
          new float[] {bx + r[1].x, by + r[1].y, bz + r[1].z},
          new float[] {bx + r[0].x, by + r[0].y, bz + r[0].z},
          eind,
          eind,
          eind,
          eind,
          argb,
          sp,
          0,
          0,
          1,
          1,
          glow);
      quad(
          new float[] {ax + r[0].x, ay + r[0].y, az + r[0].z},
          new float[] {ax + r[1].x, ay + r[1].y, az + r[1].z},
          new float[] {ax + r[2].x, ay + r[2].y, az + r[2].z},
          new float[] {ax + r[3].x, ay + r[3].y, az + r[3].z},
          begin,
          begin,
          begin,
          begin,
          argb,
          sp,
          0,
          0,
          1,
          1,
          glow);
      return this;
    }

    /** Platte ring op hoogte {@code y} uit {@code n} segmenten, zichtbaar van boven en onder. */
    Bouwer ring(
        float y, float binnen, float buiten, int n, BlockState textuur, KleurOp kleur, int glow) {
      TextureAtlasSprite sp = Mesh.sprite(textuur);
      float[] op = {0, 1, 0};
      float[] neer = {0, -1, 0};
      for (int i = 0; i < n; i++) {
        double a0 = 2 * Math.PI * i / n;
        double a1 = 2 * Math.PI * (i + 1) / n;
        float c0 = (float) Math.cos(a0);
        float s0 = (float) Math.sin(a0);
        float c1 = (float) Math.cos(a1);
        float s1 = (float) Math.sin(a1);
        // Each segment takes the colour for the direction of its start angle.
        int c = kleur.kleur(c0, 0, s0);
        float[] a = {binnen * c0, y, binnen * s0};
        float[] b = {buiten * c0, y, buiten * s0};
        float[] cc = {buiten * c1, y, buiten * s1};
        float[] d = {binnen * c1, y, binnen * s1};
        // Each segment is added twice with opposite winding and normals, so n = 4 gives 8 quads.
        quad(a, d, cc, b, op, op, op, op, c, sp, 0, 0, 1, 1, glow);
        quad(a, b, cc, d, neer, neer, neer, neer, c, sp, 0, 0, 1, 1, glow);
      }
      return this;
    }
  }

  /** Kleur voor een richting, gebruikt door de vormen van een {@link Bouwer}. */
  @FunctionalInterface
  interface KleurOp {
    int kleur(float x, float y, float z);
  }

  /** Minimale wereld rond de {@link Voxels} waarin de blokrenderer kan tesselleren. */
  private static final class NepWereld implements BlockAndTintGetter {
    /**
     * Returned wherever the voxel set has no block.
     */
    private static final BlockState LUCHT = Blocks.AIR.defaultBlockState();
    private final Voxels v;

    NepWereld(Voxels v) {
      this.v = v;
    }

    @Override
    public BlockState getBlockState(BlockPos p) {
      BlockState s = v.get(p.getX(), p.getY(), p.getZ());
      return s == null ? LUCHT : s;
    }

    @Override
    public FluidState getFluidState(BlockPos p) {
      return getBlockState(p).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos p) {
      return null;
    }

    @Override
    public int getHeight() {
      // Together with getMinY this gives the y range -2048 to 2047.
      return 4096;
    }

    @Override
    public int getMinY() {
      return -2048;
    }

    @Override
    public CardinalLighting cardinalLighting() {
      return CardinalLighting.DEFAULT;
    }

    @Override
    public LevelLightEngine getLightEngine() {
      return LevelLightEngine.EMPTY;
    }

    @Override
    public int getBrightness(LightLayer l, BlockPos p) {
      // Every position reports full sky light and no block light.
      return l == LightLayer.SKY ? 15 : 0;
    }

    @Override
    public int getRawBrightness(BlockPos p, int skyDampening) {
      return 15 - skyDampening;
    }

    @Override
    public int getBlockTint(BlockPos p, ColorResolver c) {
      return 0xFF7BB54F; // vaste tint, los van het biotoop
    }
  }
}
