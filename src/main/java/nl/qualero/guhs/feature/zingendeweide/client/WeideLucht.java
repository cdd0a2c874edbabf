/*
 * Draws the night-sky light pillars of Zingende Weide on top of the base GuhmensionSky. The first
 * frame with enough night brightness builds a fixed-seed mesh of 14 pillars, uploads it once and
 * keeps the GPU buffer and index count in fields. Each later frame redraws that buffer, turned a
 * quarter around the vertical axis and scaled by a brightness from star brightness, rain and a
 * slow pulse.
 */
package nl.qualero.guhs.feature.zingendeweide.client;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import nl.qualero.guhs.client.GuhmensionSky;
import nl.qualero.guhs.client.SkyDraw;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;

/** The Zingende Weide sky: a ring of pastel light pillars around the horizon,
 * each fading out towards its top, shown at night. */
public class WeideLucht extends GuhmensionSky {

    /**
     * ZUILEN is the number of pillars and STUKKEN the number of vertical segments in each band.
     */
    private static final int ZUILEN = 14;
    private static final int STUKKEN = 12;
    /** Pastel rainbow palette. */
    private static final float[][] KLEUREN = {
            {1.00F, 0.45F, 0.70F}, {1.00F, 0.70F, 0.35F}, {1.00F, 0.95F, 0.45F},
            {0.45F, 1.00F, 0.70F}, {0.40F, 0.75F, 1.00F}, {0.70F, 0.50F, 1.00F}
    };

    @Nullable
    private GpuBuffer zuilen;
    private int indices;

    @Override
    public boolean renderSky(LevelRenderState level, SkyRenderState sky,
                             Matrix4fc modelView, Runnable setupFog) {
        // The base sky is drawn first so the pillars land over it. Its result is returned
        // unchanged.
        boolean r = super.renderSky(level, sky, modelView, setupFog);
        // The pillars follow star brightness and fade out with rain.
        float nacht = sky.starBrightness * sky.rainBrightness;
        // Below 0.01 nothing is drawn and the mesh is not built.
        if (nacht > 0.01F) {
            if (this.zuilen == null) {
                bouw();
            }
            // The beams breathe: a gentle shared pulse so the sky seems alive,
            // not a painted backdrop.
            float adem = 0.75F + 0.25F * Mth.sin(level.gameTime * 0.013F);
            // Boosted so the pillars reach full strength before full night: nacht 0.5 gives 0.9 ×
            // adem.
            float b = Math.min(1.0F, nacht * 1.8F) * adem;
            PoseStack pose = new PoseStack();
            // Turn the ring a quarter around the vertical axis.
            pose.mulPose(Axis.YP.rotationDegrees(-90.0F));
            SkyDraw.draw("Zingende Weide light pillars", SkyDraw.COLOURED_STARS,
                    this.zuilen, VertexFormat.Mode.QUADS, this.indices, null,
                    new Vector4f(b, b, b, b), new Matrix4f(modelView).mul(pose.last().pose()));
        }
        return r;
    }

    private void bouw() {
        // The fixed seed gives the same pillar layout every time the mesh is built.
        RandomSource random = RandomSource.create(20181028L);
        // Each pillar is three side-by-side bands of STUKKEN vertical segments.
        try (ByteBufferBuilder bytes = new ByteBufferBuilder(
                ZUILEN * STUKKEN * 4 * 3 * DefaultVertexFormat.POSITION_COLOR.getVertexSize())) {
            BufferBuilder b = new BufferBuilder(bytes, VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_COLOR);
            for (int i = 0; i < ZUILEN; i++) {
                // Pillars are spaced evenly at 2π/14, and each is pushed forward by up to 0.3
                // radians.
                float hoek = (float) (i * Math.PI * 2.0D / ZUILEN + random.nextFloat() * 0.3F);
                float breed = 0.025F + random.nextFloat() * 0.03F;
                // Each pillar climbs between 30 and 64 degrees.
                float hoog = (float) Math.toRadians(30 + random.nextInt(35));
                float[] k = KLEUREN[random.nextInt(KLEUREN.length)];
                float kracht = 0.35F + random.nextFloat() * 0.3F;
                // A bright centre band flanked by two dimmer ones.
                for (int band = -1; band <= 1; band++) {
                    // The centre band spans hoek ± breed/2. Each side band is shifted by 0.9 ×
                    // breed, so it overlaps the centre by 0.1 × breed.
                    float a0 = hoek + band * breed * 0.9F - breed * 0.5F;
                    float a1 = a0 + breed;
                    float rand = band == 0 ? 1.0F : 0.35F;
                    // Vertical segments so the colour fades towards the top.
                    for (int s = 0; s < STUKKEN; s++) {
                        // Starts 0.03 radians below the horizon so the base of each pillar has no
                        // visible gap.
                        float e0 = hoog * s / STUKKEN - 0.03F;
                        float e1 = hoog * (s + 1) / STUKKEN - 0.03F;
                        // Brightness falls off linearly up the pillar. For a centre band with
                        // kracht 0.5, the bottom is 0.5 and the top edge of segment 11 reaches 0.
                        int c0 = kleur(k, kracht * rand * (1.0F - (float) s / STUKKEN));
                        int c1 = kleur(k, kracht * rand * (1.0F - (float) (s + 1) / STUKKEN));
                        // The four corners go bottom-left, bottom-right, top-right, top-left to
                        // form one quad.
                        punt(b, a0, e0, c0);
                        punt(b, a1, e0, c0);
                        punt(b, a1, e1, c1);
                        punt(b, a0, e1, c1);
                    }
                }
            }
            // The upload stays inside the try block because the mesh data lives in bytes, which is
            // freed when the block closes.
            MeshData mesh = b.buildOrThrow();
            this.indices = mesh.drawState().indexCount();
            this.zuilen = SkyDraw.upload("Zingende Weide light pillars", mesh);
        }
    }

    private static int kleur(float[] k, float sterkte) {
        // The clamp keeps each channel within 0..1. Alpha stays at 1, so the fade works by
        // darkening the colour.
        float s = Mth.clamp(sterkte, 0.0F, 1.0F);
        return ARGB.colorFromFloat(1.0F, k[0] * s, k[1] * s, k[2] * s);
    }

    private static void punt(BufferBuilder b, float azimut, float elevatie, int kleur) {
        float r = 100.0F;
        // Converts azimuth and elevation to a point on a sphere of radius 100 centred on the
        // viewer.
        float x = Mth.cos(elevatie) * Mth.cos(azimut) * r;
        float y = Mth.sin(elevatie) * r;
        float z = Mth.cos(elevatie) * Mth.sin(azimut) * r;
        b.addVertex(x, y, z).setColor(kleur);
    }
}
