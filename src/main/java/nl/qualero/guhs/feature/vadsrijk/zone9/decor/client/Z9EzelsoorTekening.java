package nl.qualero.guhs.feature.vadsrijk.zone9.decor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.contra.client.Z9Vox;
import nl.qualero.guhs.feature.vadsrijk.zone9.decor.Z9DecorBlok;
import nl.qualero.guhs.feature.vadsrijk.zone9.decor.Z9Vorm;
import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9Blokken;

import org.joml.Vector3f;

/**
 * De ezelsoor-tekening: zolang het omslaan loopt, klapt een blad over de grond open; daarna ligt het papier als
 * voxel-blad op de grond en verschijnen de letters strip voor strip.
 */
final class Z9EzelsoorTekening {
  /**
   * Row depths from the fold (0) to the tip (DIEP), dense up to 3.6 where lift curves fastest.
   */
  private Z9EzelsoorTekening() {}

  /** De maat van de hele tekening in blokken. */
  static final int MAAT = 58;

  private static final Identifier TEX = Guhs.id("textures/entity/vr_z9_ezelsoor.png");

  /** Diepte van het blad langs de diagonaal. */
  private static final float DIEP = MAAT / (float) Math.sqrt(2);
  /** 1/√2: diagonaal ↔ vlak (x, z). */
  private static final float W = (float) Math.sqrt(0.5);
  /** Kolommen over de lengte; rijen liggen op afstand langs de diepte. */
  private static final int KOL = 20;
  private static final float[] RIJ = rijen();

  private static float[] rijen() {
    List<Float> r = new ArrayList<>(List.of(0f, 0.25f, 0.7f, 1.3f, 2f, 2.8f, 3.6f));
    // Steps of 2 stop more than one block short of DIEP, so the last gap is always over 1: with
    // DIEP ≈ 41.01 the list ends 39.5, 41.01, 26 rows in all.
    for (float d = 5.5f; d < DIEP - 1; d += 2f) r.add(d);
    r.add(DIEP);
    float[] a = new float[r.size()];
    for (int i = 0; i < a.length; i++) a[i] = r.get(i);
    return a;
  }

  // de grond onder het papier, gemeten uit de wereld en gecachet
  private static BlockPos plek;
  private static Z9DecorBlok.Anker van;
  private static long gemeten = Long.MIN_VALUE;
  private static float[][] dicht;
  private static float[][] open;

  // het papierblad en de letters als voxel-cellen, per meting en versie
  private static @Nullable Z9Vox.Cellen vel;
  private static @Nullable Z9Vox.Cellen[] woord;
  private static Object versie;

  /** Het midden van de vastgezette plek. */
  static @Nullable Vec3 plek() { return plek == null ? null : Vec3.atCenterOf(plek); }

  /** Vergeet de vastgezette plek en alle caches. */
  static void vergeet() { plek = null; van = null; dicht = open = null; vel = null; woord = null; gemeten = Long.MIN_VALUE; }

  /** De grondhoogte op een kolom, tot de bovenkant van de botsvorm. */
  private static float grond(Level level, int x, int z, float anders) {
    // Columns in unloaded chunks take the fallback height.
    if (!level.hasChunk(x >> 4, z >> 4)) return anders;
    int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
    BlockPos p = new BlockPos(x, y - 1, z);
    VoxelShape v = level.getBlockState(p).getCollisionShape(level, p);
    // The heightmap gives the first free y; the collision top below refines it, e.g. a bottom slab
    // gives y - 0.5. An empty shape counts as the free y.
    return v.isEmpty() ? y : (y - 1) + (float) v.max(Direction.Axis.Y);
  }

  /** Optilling van het dichte blad over afstand d. */
  static float lift(float d) {
    // Quarter ellipse from 0 at the fold to 5.1 at d = 3.6, then decays toward 3.4 with no jump:
    // lift(3.6) = 5.1, lift(11.6) ≈ 3.4 + 1.7/e ≈ 4.03.
    return d < 3.6f ? 5.1f * (float) Math.sqrt(Math.max(0f, 1 - (1 - d / 3.6f) * (1 - d / 3.6f))) : 3.4f + 1.7f * (float) Math.exp(-(d - 3.6f) / 8);
  }

  /**
   * Turns (depth d, side s) by 45° onto x, z so the fold lies on the diagonal; d = 1, s = 0 gives
   * (0.707, 0.707).
   */
  private static float gridX(float d, float s) { return W * (s + d); }
  private static float gridZ(float d, float s) { return W * (-s + d); }
  /**
   * Columns span ±(DIEP - depth), so the sheet narrows to one point on the tip row.
   */
  private static float lateralOffset(int rij, int kol) { return (kol * 2f / KOL - 1f) * (DIEP - RIJ[rij]); }

  /** Meet de grond onder de tekening opnieuw bij een ander anker, na 200 tikken of bij een nieuwe versie. */
  private static void meet(Z9DecorBlok.Anker be) {
    Level level = be.getLevel();
    if (level == null) return;
    long t = level.getGameTime();
    // Reuse only for the same anchor, within 200 ticks, with game time not running backwards and
    // the same Z9Vox version. t - Long.MIN_VALUE wraps negative, so the dicht check is what forces
    // the first measurement.
    if (be == van && dicht != null && t - gemeten < 200 && t >= gemeten && versie == Z9Vox.versie()) return;
    van = be; plek = be.getBlockPos(); gemeten = t;
    versie = Z9Vox.versie();
    // The cells were built on the old ground, so they are dropped and rebuilt.
    vel = null; woord = null;
    dicht = new float[RIJ.length][KOL + 1];
    open = new float[RIJ.length][KOL + 1];
    for (int r = 0; r < RIJ.length; r++) {
      for (int k = 0; k <= KOL; k++) {
        float s = lateralOffset(r, k);
        float d = Math.min(RIJ[r], DIEP - 0.8f);
        // The closed side is sampled behind the fold (-d), the open side in front (+d), both
        // relative to the anchor's y; samples stop 0.8 short of the tip.
        dicht[r][k] = bij(level, gridX(-d, s), gridZ(-d, s));
        open[r][k] = bij(level, gridX(d, s), gridZ(d, s));
      }
    }
    // Smoothed before lift is added, so only the ground is blurred, not the lift curve.
    glad(dicht); glad(open);
    for (int r = 0; r < RIJ.length; r++) {
      for (int k = 0; k <= KOL; k++) {
        float naad = (dicht[0][k] + open[0][k]) / 2; // de vouw (r=0) ligt voor beide kanten op één lijn
        // The closed sheet rides lift above the ground; the open sheet sits 0.06 above it.
        dicht[r][k] = (r == 0 ? naad : dicht[r][k]) + lift(RIJ[r]);
        open[r][k] = (r == 0 ? naad : open[r][k]) + 0.06f;
      }
    }
  }

  private static float bij(Level level, float x, float z) {
    // Offsets are clamped to ±28.5 around the anchor; unloaded columns come out as 0.
    return grond(level, Mth.floor(plek.getX() + Math.clamp(x, -28.5f, 28.5f)), Mth.floor(plek.getZ() + Math.clamp(z, -28.5f, 28.5f)),
        plek.getY()) - plek.getY();
  }

  private static void glad(float[][] h) {
    // Two passes of a 3×3 mean; edges average only the neighbours that exist. Each pass writes a
    // fresh array so it reads only the previous pass.
    for (int keer = 0; keer < 2; keer++) {
      float[][] n = new float[h.length][h[0].length];
      for (int r = 0; r < h.length; r++)
        for (int k = 0; k < h[0].length; k++) {
          float som = 0; int aantal = 0;
          for (int a = Math.max(0, r - 1); a <= Math.min(h.length - 1, r + 1); a++)
            for (int b = Math.max(0, k - 1); b <= Math.min(h[0].length - 1, k + 1); b++) { som += h[a][b]; aantal++; }
          n[r][k] = som / aantal;
        }
      // Rows go back into the caller's array, so dicht and open change in place.
      for (int r = 0; r < h.length; r++) h[r] = n[r];
    }
  }

  /** Tekent de ezelsoor vanuit de worldspace-pose. */
  static void teken(Z9DecorBlok.Anker be, Z9DecorRenderer.State st, PoseStack pose, SubmitNodeCollector collector) {
    meet(be);
    // Nothing measured yet, e.g. the anchor has no level.
    if (dicht == null) return;
    float t = Z9DecorClient.STAND.ezelsoor(st.pt);
    float wo = Z9DecorClient.STAND.woord(st.pt);

    if (t < 1) {
      // Quadratic ease-in-out: u(0.25) = 0.125, u(0.5) = 0.5, u(0.75) = 0.875.
      float u = t < 0.5f ? 2 * t * t : 1 - (float) Math.pow(-2 * t + 2, 2) / 2;
      // Locals keep this frame's arrays if meet or vergeet replaces the fields before the callback
      // runs.
      float[][] c = dicht, o = open;
      int licht = st.licht;
      collector.submitCustomGeometry(pose, RenderTypes.entityCutout(TEX),
          (p, vc) -> blad(p, vc, c, o, u, licht));
      return;
    }

    Z9Vox.Vel v = new Z9Vox.Vel(st.licht, st.afstand);
    Level level = be.getLevel();
    // het papieren blad zelf op de grond
    if (vel == null && level != null) {
      vel = new Z9Vox.Cellen();
      BlockState papier = Z9Blokken.PAPIER.get().defaultBlockState();
      // Only cells with a + b ≥ MAAT: the triangle on the open side of the fold, 1653 cells, none
      // for a = 0.
      for (int a = 0; a < MAAT; a++)
        for (int b = MAAT - a; b < MAAT; b++)
          vel.cel(a, hoogte(level, a, b) + 0.02f, b, papier, 0);
    }
    // Cells count from the sheet corner, so -MAAT/2 centres them on the anchor.
    v.cellen(vel, -MAAT / 2f, 0, -MAAT / 2f);
    if (wo > 0) {
      letters(level);
      for (int k = 0; woord != null && k < woord.length; k++)
        if (wo >= (k + 1) / (float) woord.length) v.cellen(woord[k], -MAAT / 2f, 0, -MAAT / 2f);
    }
    v.verstuur(pose, collector);
  }

  /** De grond onder het papier op cel (a, b). */
  private static float hoogte(Level level, int a, int b) {
    // Cell (0, 0) is the column MAAT/2 west and north of the anchor.
    return grond(level, plek.getX() - MAAT / 2 + a, plek.getZ() - MAAT / 2 + b, plek.getY()) - plek.getY();
  }

  /** De letters uit de vorm, per strip van vier kolommen; het nummer apart als laatste strip. */
  private static void letters(@Nullable Level level) {
    // Without a level nothing is cached and the next frame tries again.
    if (woord != null || level == null) return;
    Z9Vorm vorm;
    // A failed read leaves an empty array, so it is not retried every frame.
    try { vorm = new Z9Vorm("ezelsoor"); } catch (IOException e) { woord = new Z9Vox.Cellen[0]; return; }
    TreeMap<Integer, Z9Vox.Cellen> strip = new TreeMap<>();
    for (Z9Vorm.Deel d : vorm.delen) {
      boolean gaaf = d.naam().equals("nummer");
      for (int i = 0; i < d.vox().length; i += 4) {
        // Entries come in fours: a, a coordinate that is not read, b, palette index; the height
        // comes from the ground.
        int a = d.vox()[i], b = d.vox()[i + 2];
        BlockState s = Z9Vorm.staat(vorm.palet.get(d.vox()[i + 3]));
        // Key 99 puts the nummer part after every column strip while a stays below 396.
        strip.computeIfAbsent(gaaf ? 99 : a / 4, k -> new Z9Vox.Cellen())
            .cel(a, hoogte(level, a, b) + 0.045f, b, s, s.is(Blocks.GOLD_BLOCK) ? 9 : 0);
      }
    }
    // TreeMap values follow ascending keys: column strips in order of a, nummer last.
    woord = strip.values().toArray(new Z9Vox.Cellen[0]);
  }

  /** Het klappende blad als rooster van dubbelzijdige vlakken. */
  private static void blad(PoseStack.Pose p, VertexConsumer vc, float[][] dicht, float[][] open, float t, int licht) {
    // fi runs from π at t = 0 (sheet on the closed side) to 0 at t = 1 (flat on the open side);
    // d·sin fi raises it mid-turn.
    float fi = Mth.PI * (1 - t);
    float co = Mth.cos(fi), si = Mth.sin(fi);
    int nr = RIJ.length;
    float[][][] v = new float[nr][KOL + 1][3];
    for (int r = 0; r < nr; r++)
      for (int k = 0; k <= KOL; k++) {
        float s = lateralOffset(r, k);
        float d = RIJ[r];
        v[r][k][0] = gridX(d * co, s);
        v[r][k][1] = Mth.lerp(t, dicht[r][k], open[r][k]) + d * si;
        v[r][k][2] = gridZ(d * co, s);
      }

    Vector3f a = new Vector3f(), b = new Vector3f();
    for (int r = 0; r + 1 < nr; r++)
      for (int k = 0; k < KOL; k++) {
        float[] q0 = v[r][k], q1 = v[r + 1][k], q2 = v[r + 1][k + 1], q3 = v[r][k + 1];
        a.set(q2[0] - q0[0], q2[1] - q0[1], q2[2] - q0[2]);
        b.set(q3[0] - q1[0], q3[1] - q1[1], q3[2] - q1[2]);
        // The normal comes from the two diagonals, which still cross when the tip quad has two
        // corners together.
        a.cross(b);
        if (a.lengthSquared() < 1.0E-9f) continue; // samengevallen vlak — niets te tekenen
        a.normalize();
        // Each quad goes out twice, the second in reverse order with a flipped normal, so both
        // faces show; each quad maps the whole texture.
        punt(p, vc, q0, 0, 0, a, 1, licht); punt(p, vc, q1, 0, 1, a, 1, licht); punt(p, vc, q2, 1, 1, a, 1, licht); punt(p, vc, q3, 1, 0, a, 1, licht);
        punt(p, vc, q3, 1, 0, a, -1, licht); punt(p, vc, q2, 1, 1, a, -1, licht); punt(p, vc, q1, 0, 1, a, -1, licht); punt(p, vc, q0, 0, 0, a, -1, licht);
      }
  }

  private static void punt(PoseStack.Pose p, VertexConsumer vc, float[] q, float u, float v, Vector3f n, int kant, int licht) {
    vc.addVertex(p, q[0], q[1], q[2]).setColor(0xFFFFFFFF).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(licht).setNormal(p, n.x * kant, n.y * kant, n.z * kant);
  }
}
