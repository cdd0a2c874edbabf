package nl.qualero.guhs.feature.droomsfeer.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.CustomSkyboxRenderer;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.SkyDraw;

import org.joml.Vector3f;

/**
 * De droomhemel: een getextureerde lucht, ademende sterren, een maan met halo en af en toe een
 * vallende ster.
 */
public class DroomLucht implements CustomSkyboxRenderer {
    private static final Identifier LUCHT = Guhs.id("textures/environment/droom_lucht.png");
    private static final Identifier MAAN = Guhs.id("textures/environment/droom_maan.png");

    /** Afstand van de hemelbol waarop maan en sterren staan. */
    private static final float VER = 90.0F;

    /** Waar de maan staat (azimut en hoogte in graden) en zijn halve breedte. */
    private static final float MAAN_AZ = 205.0F;
    private static final float MAAN_HOOG = 34.0F;
    private static final float MAAN_HALF = 15.0F;

    /** Elke zoveel ticks kan er een vallende ster komen, die zo lang duurt. */
    private static final int VAL_ELKE = 160;
    private static final int VAL_DUUR = 26;

    /** De vaste sterrenlucht op de GPU; bij het eerste tekenen gebouwd. */
    @Nullable private static com.mojang.blaze3d.buffers.GpuBuffer sterren;
    private static int sterIndices;

    @Override
    public boolean renderSky(LevelRenderState level, SkyRenderState sky, org.joml.Matrix4fc modelView, Runnable setupFog) {
        // The partial tick keeps moving parts smooth between game ticks.
        float t = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        teken(level.gameTime + t, modelView, 1.0F);
        // Returning true tells NeoForge the sky was drawn here, so the vanilla sky is skipped.
        return true;
    }

    /** Tekent de hele droomhemel op tijd {@code t} met de gegeven doorzichtigheid. */
    public static void teken(float t, org.joml.Matrix4fc modelView, float alpha) {
        // Nearly invisible, so nothing is drawn.
        if (alpha <= 0.001F) return;

        kleur(modelView, alpha);

        if (sterren == null) bouwSterren();
        if (sterren != null) {
            // Stars breathe between 0.70 and 1.00 of alpha, one cycle about every 524 ticks.
            float adem = (0.85F + 0.15F * Mth.sin(t * 0.012F)) * alpha;
            SkyDraw.draw("Droom stars", SkyDraw.COLOURED_STARS, sterren, VertexFormat.Mode.QUADS,
                sterIndices, null, new org.joml.Vector4f(adem, adem, adem, alpha), modelView);
        }

        maan(t, modelView, alpha);
        vallendeSter(t, modelView, alpha);
    }

    /** De lucht zelf: een kubus om de camera met het luchtplaatje erop. */
    private static void kleur(org.joml.Matrix4fc modelView, float alpha) {
        // The cube's half-size of 100 puts it outside the radius of 90 where moon and stars sit.
        // It is drawn first so the other parts are laid over it.
        BufferBuilder b = Tesselator.getInstance().begin(
            VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);

        /* De vier zijvlakken, elk een kwart van het plaatje in de breedte. */
        float r = 100.0F;
        float[][] hoeken = { {-r, -r}, {r, -r}, {r, r}, {-r, r} };
        for (int i = 0; i < 4; i++) {
            float[] a = hoeken[i], c = hoeken[(i + 1) % 4];
            // Four sides of 0.25 each wrap the texture once around; the third side uses u 0.5 to
            // 0.75.
            float u0 = i * 0.25F, u1 = u0 + 0.25F;
            dubbel(b, new float[][] {
                { a[0], r, a[1], u0, 0.0F }, { c[0], r, c[1], u1, 0.0F },
                { c[0], -r, c[1], u1, 1.0F }, { a[0], -r, a[1], u0, 1.0F } });
        }

        /* Boven- en ondervlak: een smalle strook vlak bij de boven- en onderrand van het plaatje. */
        dubbel(b, new float[][] {
            { -r, r, -r, 0.0F, 0.002F }, { r, r, -r, 1.0F, 0.002F },
            { r, r, r, 1.0F, 0.004F }, { -r, r, r, 0.0F, 0.004F } });
        dubbel(b, new float[][] {
            { -r, -r, -r, 0.0F, 0.996F }, { r, -r, -r, 1.0F, 0.996F },
            { r, -r, r, 1.0F, 0.998F }, { -r, -r, r, 0.0F, 0.998F } });

        SkyDraw.drawNow("Droom sky colour", RenderPipelines.END_SKY,
            b.buildOrThrow(), SkyDraw.texture(LUCHT), SkyDraw.white(alpha), modelView);
    }

    /** Zet een vlak in beide windingsrichtingen neer, zodat het van beide kanten zichtbaar is. */
    private static void dubbel(BufferBuilder b, float[][] v) {
        for (int[] volgorde : new int[][] { {0, 1, 2, 3}, {3, 2, 1, 0} }) {
            // Colour -1 is opaque white, so the texture is not tinted.
            for (int i : volgorde) b.addVertex(v[i][0], v[i][1], v[i][2]).setUv(v[i][3], v[i][4]).setColor(-1);
        }
    }

    /**
     * Een plek op de hemel uit azimut en hoogte (graden): het middelpunt op afstand {@link #VER} en
     * twee assen loodrecht op de kijkrichting.
     */
    private record Plek(Vector3f mid, Vector3f rechts, Vector3f op) {
        /**
         * Azimut 0 points toward -z and 90 toward +x. At azimut 0 and height 0 the direction is
         * (0, 0, -1), rechts is +x and op is +y. Height must stay below 90 degrees: straight up,
         * the cross with the up axis is zero and normalising it gives NaN.
         */
        static Plek van(float az, float hoog) {
            double a = Math.toRadians(az);
            double h = Math.toRadians(hoog);
            Vector3f dir = new Vector3f(
                (float) (Math.sin(a) * Math.cos(h)),
                (float) Math.sin(h),
                (float) (-Math.cos(a) * Math.cos(h)));
            Vector3f rechts = new Vector3f(dir).cross(0.0F, 1.0F, 0.0F).normalize();
            Vector3f op = new Vector3f(rechts).cross(dir).normalize();
            // mul changes dir in place, so it must stay after rechts and op, which are built from
            // copies.
            return new Plek(dir.mul(VER), rechts, op);
        }

        Vector3f punt(float u, float v) {
            return new Vector3f(mid).add(new Vector3f(rechts).mul(u)).add(new Vector3f(op).mul(v));
        }
    }

    /** Een vierhoek met kleur per hoek, in beide windingsrichtingen. */
    private static void quad(BufferBuilder b, Vector3f p0, Vector3f p1, Vector3f p2, Vector3f p3,
                             int c0, int c1, int c2, int c3) {
        b.addVertex(p0.x, p0.y, p0.z).setColor(c0);
        b.addVertex(p1.x, p1.y, p1.z).setColor(c1);
        b.addVertex(p2.x, p2.y, p2.z).setColor(c2);
        b.addVertex(p3.x, p3.y, p3.z).setColor(c3);
        b.addVertex(p3.x, p3.y, p3.z).setColor(c3);
        b.addVertex(p2.x, p2.y, p2.z).setColor(c2);
        b.addVertex(p1.x, p1.y, p1.z).setColor(c1);
        b.addVertex(p0.x, p0.y, p0.z).setColor(c0);
    }

    /** Een ruitvormige ster rond (u, v) op de plek, in de gegeven kleur. */
    private static void ster(BufferBuilder b, Plek plek, float u, float v, float grootte, int kleur) {
        quad(b, plek.punt(u, v - grootte), plek.punt(u + grootte, v),
            plek.punt(u, v + grootte), plek.punt(u - grootte, v), kleur, kleur, kleur, kleur);
    }

    private static final int[] STER_KLEUR = {
        0xFFFFFFFF, 0xFFFFE3F4, 0xFFE6DAFF, 0xFFFFF4C8, 0xFFD8F4FF,
    };

    /** Bouwt de sterrenlucht met een vaste seed, zodat hij altijd gelijk is, en zet hem op de GPU. */
    private static void bouwSterren() {
        // Changing the seed, or the number or order of the r calls below, changes the whole sky.
        RandomSource r = RandomSource.create(20261028L);
        int aantal = 460;

        // Each star is one quad in both windings, which is 8 vertices, so 460 stars need 3680
        // vertices.
        try (ByteBufferBuilder bytes = new ByteBufferBuilder(aantal * 8 * DefaultVertexFormat.POSITION_COLOR.getVertexSize())) {
            BufferBuilder b = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            for (int i = 0; i < aantal; i++) {
                float az = r.nextFloat() * 360.0F;
                // Taking asin of a uniform number spreads stars evenly over the dome instead of
                // crowding them near the top. After scaling and shifting, heights run from 4 to
                // 89.5 degrees and never reach 90.
                float hoog = 4.0F + (float) Math.toDegrees(Math.asin(r.nextFloat())) * 0.95F;

                float helder = 0.35F + r.nextFloat() * 0.65F;
                int basis = STER_KLEUR[r.nextInt(STER_KLEUR.length)];
                // Brightness becomes the alpha: 0.35 to 1.0 gives 89 to 255.
                int kleur = ARGB.color(Math.round(helder * 255),
                    ARGB.red(basis), ARGB.green(basis), ARGB.blue(basis));

                /* Een paar grote sterren, de rest klein. */
                float grootte = r.nextFloat() < 0.06F ? 0.42F : 0.14F + r.nextFloat() * 0.14F;
                ster(b, Plek.van(az, hoog), 0.0F, 0.0F, grootte, kleur);
            }
            com.mojang.blaze3d.vertex.MeshData mesh = b.buildOrThrow();
            // The index count is kept because the uploaded buffer is drawn later by that count.
            sterIndices = mesh.drawState().indexCount();
            sterren = SkyDraw.upload("Droom stars", mesh);
        }
    }

    /* --------------------------------------------------------------- de maan + halo */
    private static void maan(float t, org.joml.Matrix4fc modelView, float alpha) {
        Plek plek = Plek.van(MAAN_AZ, MAAN_HOOG);
        // adem runs from 0.8 to 1.0, so the halo's inner alpha ranges from 0.256 to 0.32.
        float adem = 0.9F + 0.1F * Mth.sin(t * 0.008F);

        /* Halo: een ring die van binnen naar buiten vervaagt. */
        BufferBuilder h = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        int binnen = ARGB.colorFromFloat(0.32F * adem, 1.0F, 0.86F, 0.90F);
        int weg = ARGB.colorFromFloat(0.0F, 1.0F, 0.80F, 0.90F);
        int stukken = 48;
        for (int i = 0; i < stukken; i++) {
            double a0 = 2 * Math.PI * i / stukken;
            double a1 = 2 * Math.PI * (i + 1) / stukken;
            // The ring runs from 12 to 31.5 units from the centre. It starts inside the moon's
            // half-width of 15, so no gap shows at the moon's edge. Each of the 48 pieces spans
            // 7.5 degrees.
            float r0 = MAAN_HALF * 0.80F;
            float r1 = MAAN_HALF * 2.10F;
            Vector3f p0 = plek.punt((float) Math.cos(a0) * r0, (float) Math.sin(a0) * r0);
            Vector3f p1 = plek.punt((float) Math.cos(a1) * r0, (float) Math.sin(a1) * r0);
            Vector3f q0 = plek.punt((float) Math.cos(a0) * r1, (float) Math.sin(a0) * r1);
            Vector3f q1 = plek.punt((float) Math.cos(a1) * r1, (float) Math.sin(a1) * r1);
            quad(h, p0, q0, q1, p1, binnen, weg, weg, binnen);
        }
        // The halo goes first so the moon is drawn over it.
        SkyDraw.drawNow("Droom moon halo", SkyDraw.COLOURED_STARS,
            h.buildOrThrow(), null, new org.joml.Vector4f(alpha), modelView);

        /* De maan zelf, die zacht op en neer deint. */
        float bob = Mth.sin(t * 0.010F) * 0.40F;
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        Vector3f[] p = {
            plek.punt(-MAAN_HALF, -MAAN_HALF + bob),
            plek.punt(MAAN_HALF, -MAAN_HALF + bob),
            plek.punt(MAAN_HALF, MAAN_HALF + bob),
            plek.punt(-MAAN_HALF, MAAN_HALF + bob),
        };
        /* v=0 is de bovenkant van de textuur. */
        float[][] uv = { {0, 1}, {1, 1}, {1, 0}, {0, 0} };
        for (int[] volgorde : new int[][] { {0, 1, 2, 3}, {3, 2, 1, 0} }) {
            for (int i : volgorde) b.addVertex(p[i].x, p[i].y, p[i].z).setUv(uv[i][0], uv[i][1]);
        }
        SkyDraw.drawNow("Droom moon", SkyDraw.CELESTIAL_TRANSLUCENT, b.buildOrThrow(),
            SkyDraw.texture(MAAN), SkyDraw.white(alpha), modelView);
    }

    /* --------------------------------------------------------------- vallende ster */
    private static void vallendeSter(float t, org.joml.Matrix4fc modelView, float alpha) {
        // A slot lasts 160 ticks and the star shows only in its first 26. A t of 170 gives slot 1
        // and in 10.
        long slot = (long) Math.floor(t / VAL_ELKE);
        float in = t - slot * VAL_ELKE;
        if (in > VAL_DUUR) return;

        /* Elk tijdvak heeft een eigen seed; in een kwart van de tijdvakken valt er niets. */
        RandomSource r = RandomSource.create(slot * 2654435761L + 1808);
        if (r.nextFloat() > 0.75F) return;

        // These come from the per-slot seed, so every frame of one slot rebuilds the same star and
        // its path stays steady.
        float az = r.nextFloat() * 360.0F;
        float hoog = 30.0F + r.nextFloat() * 45.0F;
        float richting = (r.nextBoolean() ? 1 : -1) * (20.0F + r.nextFloat() * 25.0F);

        float f = in / VAL_DUUR;
        float kopAz = az + richting * f;
        float kopHoog = hoog - 14.0F * f;
        // Fades in over the first 15% and out over the rest: f 0.15 gives 1, f 0.575 gives 0.5 and
        // f 1 gives 0.
        float vervaag = f < 0.15F ? f / 0.15F : 1.0F - (f - 0.15F) / 0.85F;

        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        /* De staart in stukken langs de baan, naar achteren smaller en vager. */
        int stukken = 14;
        for (int i = 0; i < stukken; i++) {
            float s0 = (float) i / stukken;
            float s1 = (float) (i + 1) / stukken;

            float staart = 0.22F;
            // The tail reaches back 22% of the path: up to richting times 0.22 in azimut, and 3.08
            // degrees upward.
            Vector3f a = Plek.van(kopAz - richting * staart * s0, kopHoog + 14.0F * staart * s0).mid();
            Vector3f c = Plek.van(kopAz - richting * staart * s1, kopHoog + 14.0F * staart * s1).mid();

            // Crossing the segment with its own position gives a vector across the tail that faces
            // the viewer. The half-width runs from 0.40 at the head to 0.075 at the last piece.
            Vector3f dwars = new Vector3f(c).sub(a).cross(a).normalize().mul(0.35F * (1.0F - s0) + 0.05F);
            int k0 = ARGB.colorFromFloat(vervaag * (1.0F - s0), 1.0F, 0.92F, 0.97F);
            int k1 = ARGB.colorFromFloat(vervaag * (1.0F - s1), 1.0F, 0.85F, 0.95F);

            quad(b, new Vector3f(a).add(dwars), new Vector3f(c).add(dwars),
                new Vector3f(c).sub(dwars), new Vector3f(a).sub(dwars), k0, k1, k1, k0);
        }

        Plek kop = Plek.van(kopAz, kopHoog);
        ster(b, kop, 0.0F, 0.0F, 0.60F, ARGB.colorFromFloat(vervaag, 1.0F, 1.0F, 0.92F));
        SkyDraw.drawNow("Droom falling star", SkyDraw.COLOURED_STARS, b.buildOrThrow(),
            null, new org.joml.Vector4f(alpha, alpha, alpha, alpha), modelView);
    }
}
