package nl.qualero.guhs.feature.vadsrijk.contra.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.ARGB;

import nl.qualero.guhs.Guhs;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Canvas met een PoseStack-achtige API ({@code push}/{@code pop}/{@code zet}/
 * {@code draaiX:Y:Z}/{@code schaal}). Cubes via {@link #deel(Mesh)}; dunne
 * linten via {@link #balk}. {@link #verstuur} stuurt de meshes per laag uit,
 * plus de linten als lightning-geometrie.
 */
final class Tekenaar {
    /**
     * Saved copies of the matrix. Calling pop without a matching push throws, because
     * ArrayDeque.pop fails on an empty deque.
     */
    private final ArrayDeque<Matrix4f> stapel = new ArrayDeque<>();
    private Matrix4f nu;

    /**
     * Each part keeps its own copy of the matrix, so later zet/draai calls do not move parts that
     * were already added.
     */
    private record Deel(Mesh mesh, Matrix4f matrix, int licht, int tint) {}

    private final List<Deel> delen = new ArrayList<>();
    // linten: simpele verts (x,y,z + ARGB) voor de lightning-pijplijn
    private final FloatArrayList gloedPos = new FloatArrayList();
    private final IntArrayList gloedKleur = new IntArrayList();

    final int licht;
    /**
     * Only the glow quads are switched off; meshes added with deel are still drawn.
     */
    boolean gloed = true; // uit → kwad en alles wat erop bouwt tekent niets
    final float afstand; // camera-afstand, voor LOD

    Tekenaar(float yaw, int licht, float afstand) {
        this(yaw, licht, afstand, true);
    }

    /** Met {@code blokMidden} begint de matrix in het midden van het blok (0.5, 0, 0.5). */
    Tekenaar(float yaw, int licht, float afstand, boolean blokMidden) {
        // The rotation is applied before the translation, so with blokMidden the yaw pivots around
        // (0.5, 0, 0.5) and not around the block corner.
        this.nu = (blokMidden ? new Matrix4f().translate(0.5f, 0, 0.5f) : new Matrix4f())
                .rotateY((float) Math.toRadians(yaw));
        this.licht = licht;
        this.afstand = afstand;
    }

    /** Kopie van de huidige matrix. */
    Matrix4f matrix() { return new Matrix4f(nu); }

    /** Of de camera dichterbij is dan {@code grens}. */
    boolean dichtbij(float grens) { return afstand < grens; }

    Tekenaar push() { stapel.push(new Matrix4f(nu)); return this; }
    /**
     * Throws away every transform made since the matching push.
     */
    Tekenaar pop() { nu = stapel.pop(); return this; }
    Tekenaar zet(float x, float y, float z) { nu.translate(x, y, z); return this; }
    Tekenaar draaiX(float graden) { nu.rotateX((float) Math.toRadians(graden)); return this; }
    Tekenaar draaiY(float graden) { nu.rotateY((float) Math.toRadians(graden)); return this; }
    Tekenaar draaiZ(float graden) { nu.rotateZ((float) Math.toRadians(graden)); return this; }
    Tekenaar schaal(float x, float y, float z) { nu.scale(x, y, z); return this; }

    /**
     * Kantelt de +y-as naar (dx,dy,dz). Bij een (bijna) nulvector gebeurt er niets.
     */
    Tekenaar richt(float dx, float dy, float dz) {
        Vector3f doel = new Vector3f(dx, dy, dz);
        // A squared length below 1e-8 means a length below 1e-4.
        if (doel.lengthSquared() < 1.0e-8f) return this;
        doel.normalize();
        nu.rotate(new Quaternionf().rotationTo(0, 1, 0, doel.x, doel.y, doel.z));
        return this;
    }

    /** Cube-mesh op de huidige matrix. */
    Tekenaar deel(Mesh mesh) { return deel(mesh, licht, 0xFF_FFFFFF); }

    /**
     * Cube-mesh op de huidige matrix, met eigen licht en vertex-tint.
     */
    Tekenaar deel(Mesh mesh, int licht, int tint) {
        // A null mesh is skipped without any error.
        if (mesh != null) delen.add(new Deel(mesh, new Matrix4f(nu), licht, tint));
        return this;
    }

    /**
     * Scratch vector reused by every punt call; only its components are copied out.
     */
    private final Vector3f tussen = new Vector3f();

    private void punt(float x, float y, float z, int kleur) {
        // The position is baked with the matrix as it is now, so later push/zet calls do not move
        // it; verstuur applies only the pose.
        nu.transformPosition(x, y, z, tussen);
        gloedPos.add(tussen.x);
        gloedPos.add(tussen.y);
        gloedPos.add(tussen.z);
        gloedKleur.add(kleur);
    }

    /**
     * Één vierhoek op de huidige matrix, met eigen kleur per hoek. Wordt
     * tweezijdig getekend door de lightning-pijplijn (cull off).
     */
    void kwad(float[] pA, float[] pB, float[] pC, float[] pD,
              int kA, int kB, int kC, int kD) {
        // Adds exactly four vertices or none, which keeps the QUADS stream aligned.
        if (!gloed) return;
        punt(pA[0], pA[1], pA[2], kA);
        punt(pB[0], pB[1], pB[2], kB);
        punt(pC[0], pC[1], pC[2], kC);
        punt(pD[0], pD[1], pD[2], kD);
    }

    /**
     * Een balk van (ax,ay,az) naar (bx,by,bz) als twee loodrechte vierhoeken van
     * {@code breed} breed. Kleur loopt van {@code ka} (begin) naar {@code kb} (eind).
     */
    void balk(float ax, float ay, float az, float bx, float by, float bz,
              float breed, int ka, int kb) {
        Vector3f rand = new Vector3f(bx - ax, by - ay, bz - az);
        if (rand.lengthSquared() < 1.0e-8f) return;
        rand.normalize();
        // If the direction is nearly parallel to y, its cross product with y tends to zero; the x
        // axis is used as the helper instead.
        Vector3f hulp = Math.abs(rand.y) < 0.9f ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
        // Both offsets are perpendicular to the direction and are half the width, so breed 0.2
        // gives corners at ±0.1.
        Vector3f links = new Vector3f(rand).cross(hulp).normalize().mul(breed / 2);
        Vector3f omhoog = new Vector3f(rand).cross(links).normalize().mul(breed / 2);
        // twee loodrechte vlakken → de balk leest van ELKE kant
        for (Vector3f zij : new Vector3f[] {links, omhoog}) {
            kwad(new float[] {ax - zij.x, ay - zij.y, az - zij.z},
                    new float[] {ax + zij.x, ay + zij.y, az + zij.z},
                    new float[] {bx + zij.x, by + zij.y, bz + zij.z},
                    new float[] {bx - zij.x, by - zij.y, bz - zij.z},
                    ka, ka, kb, kb);
        }
    }

    /**
     * Een kubus van {@code r} naar alle kanten — de 6 vlakken als vierhoeken,
     * alles in één kleur.
     */
    void blokje(float x, float y, float z, float r, int kleur) {
        // Each side is 2r long; r = 0.5 gives a cube one block wide.
        float lo = x - r, hi = x + r;
        float lb = y - r, ho = y + r;
        float bc = z - r, vo = z + r;
        // onder, boven
        kwad(new float[] {lo, lb, bc}, new float[] {hi, lb, bc}, new float[] {hi, lb, vo}, new float[] {lo, lb, vo}, kleur, kleur, kleur, kleur);
        kwad(new float[] {lo, ho, bc}, new float[] {lo, ho, vo}, new float[] {hi, ho, vo}, new float[] {hi, ho, bc}, kleur, kleur, kleur, kleur);
        // -z, +z
        kwad(new float[] {lo, lb, bc}, new float[] {lo, ho, bc}, new float[] {hi, ho, bc}, new float[] {hi, lb, bc}, kleur, kleur, kleur, kleur);
        kwad(new float[] {lo, lb, vo}, new float[] {hi, lb, vo}, new float[] {hi, ho, vo}, new float[] {lo, ho, vo}, kleur, kleur, kleur, kleur);
        // -x, +x
        kwad(new float[] {lo, lb, bc}, new float[] {lo, lb, vo}, new float[] {lo, ho, vo}, new float[] {lo, ho, bc}, kleur, kleur, kleur, kleur);
        kwad(new float[] {hi, lb, bc}, new float[] {hi, ho, bc}, new float[] {hi, ho, vo}, new float[] {hi, lb, vo}, kleur, kleur, kleur, kleur);
    }

    /**
     * Een gloed om (x,y,z) met straal {@code r}: de kleur loopt van het midden
     * naar volledig transparant aan de rand.
     */
    void halo(float x, float y, float z, float r, int kleur) {
        // The same RGB with alpha 0, so interpolation fades only the opacity and not the hue.
        int rand = ARGB.color(0, ARGB.red(kleur), ARGB.green(kleur), ARGB.blue(kleur));
        float[] hart = {x, y, z};
        // drie loodrechte schijven: de gloed leest vanuit elke hoek
        float[][][] ringen = {
                {{x + r, y, z}, {x, y + r, z}, {x - r, y, z}, {x, y - r, z}}, // xy-vlak
                {{x, y, z + r}, {x, y + r, z}, {x, y, z - r}, {x, y - r, z}}, // yz-vlak
                {{x + r, y, z}, {x, y, z + r}, {x - r, y, z}, {x, y, z - r}} // xz-vlak
        };
        for (float[][] ring : ringen) {
            for (int i = 0; i < 4; i++) {
                // Each quad repeats hart and so draws a triangle; (i + 1) % 4 closes the ring.
                // Three rings × 4 gives 12 quads, or 48 vertices.
                kwad(hart, ring[i], ring[(i + 1) % 4], hart, kleur, rand, rand, kleur);
            }
        }
    }

    /**
     * Een verticale zuil van y0 naar y1: {@code n} vlakke zij-vierhoeken op straal
     * {@code r}, met kleur {@code onder} onderaan en {@code boven} bovenaan.
     */
    void zuil(float x, float z, float y0, float y1, float r, int n, int onder, int boven) {
        // An n of 0 or less draws nothing. Each side is a flat chord between the angles 2πi/n and
        // 2π(i+1)/n; n = 6 gives 60° steps.
        for (int i = 0; i < n; i++) {
            double a0 = 2 * Math.PI * i / n;
            double a1 = 2 * Math.PI * (i + 1) / n;
            float ax = x + r * (float) Math.cos(a0);
            float az = z + r * (float) Math.sin(a0);
            float bx = x + r * (float) Math.cos(a1);
            float bz = z + r * (float) Math.sin(a1);
            kwad(new float[] {ax, y0, az}, new float[] {bx, y0, bz}, new float[] {bx, y1, bz},
                    new float[] {ax, y1, az}, onder, onder, boven, boven);
        }
    }

    /** Bliksem: balken langs een polyline ({@code xyz×N}). */
    void bliksem(float[] pad, float breed, int kleur) {
        // Every segment needs a complete next point, so N points give N − 1 beams. One or two
        // leftover floats are ignored, and fewer than two points draw nothing.
        for (int i = 0; i + 5 < pad.length; i += 3) {
            balk(pad[i], pad[i + 1], pad[i + 2], pad[i + 3], pad[i + 4], pad[i + 5], breed, kleur, kleur);
        }
    }

    /** Het MC-rendertype dat bij een mesh-laag hoort. */
    private static RenderType type(int laag) {
        // Layer 0 is solid and layer 1 is cutout; any other value is drawn translucent.
        return switch (laag) {
            case 0 -> RenderTypes.solidMovingBlock();
            case 1 -> RenderTypes.cutoutMovingBlock();
            default -> RenderTypes.translucentMovingBlock();
        };
    }

    void verstuur(PoseStack pose, SubmitNodeCollector collector) {
        for (int laag = 0; laag < 3; laag++) {
            final int laagVast = laag;
            // The callback captures the list itself, not a snapshot of it.
            final List<Deel> lijst = delen;
            boolean iets = false;
            for (Deel deel : lijst) if (deel.mesh.heeft(laag)) {
                iets = true;
                break;
            }
            // Layers that no part has are not submitted at all.
            if (!iets) continue;
            collector.submitCustomGeometry(pose, type(laag), (p, vc) -> {
                Matrix4f d = new Matrix4f();
                Matrix3f n = new Matrix3f();
                for (Deel deel : lijst) {
                    if (!deel.mesh.heeft(laagVast)) continue;
                    // d = pose × part matrix, so the part's own transform is applied first.
                    p.pose().mul(deel.matrix, d);
                    deel.matrix.normal(n);
                    // The combined normal matrix overwrites n, and p.normal() itself is not
                    // changed.
                    new Matrix3f(p.normal()).mul(n, n);
                    deel.mesh.teken(d, n, vc, laagVast, deel.licht, deel.tint);
                }
            });
        }
        if (!gloedKleur.isEmpty()) {
            // Copied into arrays here, so the callback draws the glow exactly as it stood at
            // submit time.
            float[] pos = gloedPos.toFloatArray();
            int[] kleuren = gloedKleur.toIntArray();
            collector.submitCustomGeometry(pose, GLOED,
                    (p, vc) -> {
                Matrix4fc mat = p.pose();
                Vector3f w = new Vector3f();
                for (int i = 0; i < kleuren.length; i++) {
                    // Only the pose is applied; POSITION_COLOR carries no normal or light.
                    mat.transformPosition(pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2], w);
                    vc.addVertex(w.x, w.y, w.z).setColor(kleuren[i]);
                }
            });
        }
    }

    /**
     * Gloed via de lightning-shaders: POSITION_COLOR, LIGHTNING-blend, zonder
     * cull en zonder diepte te schrijven.
     */
    static final RenderPipeline GLOED_PIJP =
            RenderPipeline.builder(
                            RenderPipelines.MATRICES_FOG_SNIPPET)
                    .withLocation(Guhs.id("pipeline/vw_contra_gloed"))
                    .withVertexShader("core/rendertype_lightning")
                    .withFragmentShader("core/rendertype_lightning")
                    .withColorTargetState(new ColorTargetState(
                            BlendFunction.LIGHTNING))
                    .withDepthStencilState(new DepthStencilState(
                            CompareOp.LESS_THAN_OR_EQUAL, false))
                    .withCull(false)
                    .withVertexFormat(DefaultVertexFormat.POSITION_COLOR,
                            VertexFormat.Mode.QUADS)
                    .build();

    /**
     * Sorted on upload because the blend is on and the depth is not written, so the draw order
     * decides the look.
     */
    static final RenderType GLOED =
            RenderType.create("guhs_vw_contra_gloed",
                    RenderSetup.builder(GLOED_PIJP)
                            .sortOnUpload().createRenderSetup());
}
