/*
 * Holds the client's ground decals, created from tags and expired after their ticks plus NA fade
 * ticks, and draws them in world space. teken first draws the fill layer of every nearby decal in
 * one batch, then the rims in two batches, plain rims then VEILIG rims. vlak and rand pick, by
 * Vorm.Soort, the pieces wig, strook, boog, rechtRand and rechthoek, which all emit quads through
 * Ctx. Each vertex height comes from grond, which probes blocks near the anchor and caches the
 * result per column in the decal itself.
 */
package nl.qualero.guhs.feature.vadsrijk.vfx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vorm;

/**
 * Client-state van de decals: Rijk-vormen die als grond-projecties getekend worden.
 */
final class Decals {
    /**
     * Fill texture; RAND is the rim of ordinary shapes and VEILIG the rim of VEILIG shapes.
     */
    static final Identifier VLAK = Guhs.id("textures/vadsrijk/vfx/decal_vlak.png");
    static final Identifier RAND = Guhs.id("textures/vadsrijk/vfx/decal_rand.png");
    static final Identifier VEILIG = Guhs.id("textures/vadsrijk/vfx/decal_veilig.png");

    /** Klemt het aantal gelijktijdig actieve decals (oudste eerst eruit). */
    static final int MAX = 64;
    /**
     * Fade-out ticks after a decal ends; tick and teken use the same value, so a decal is removed
     * just after it has fully faded.
     */
    static final int NA = 5;
    /** Volle lichtsterkte (blok- en hemellicht op maximaal). */
    private static final int LICHT = 15728880;

    private Decals() {}

    static final class Decal {
        final Vorm vorm;
        final Vec3 anker;
        final double richting;
        final int ticks, kleur, groep;
        final long start;
        /** Gecachete grondhoogte per blok-kolom voor deze decal. */
        final Map<Long, Float> hoogte = new HashMap<>();

        Decal(Vorm vorm, Vec3 anker, double richting,
              int ticks, int kleur, int groep, long start) {
            this.vorm = vorm;
            this.anker = anker;
            this.richting = richting;
            this.ticks = ticks;
            this.kleur = kleur;
            this.groep = groep;
            this.start = start;
        }
    }

    /**
     * Kept in arrival order, so index 0 is the oldest and is the one the cap drops.
     */
    static final List<Decal> ALLE = new ArrayList<>();

    static void nieuw(CompoundTag d, long klok) {
        // Vorm.Soort.valueOf throws IllegalArgumentException on a name it does not know; absent
        // fields fall back to a CIRKEL of radius 2.
        Vorm v = new Vorm(Vorm.Soort.valueOf(d.getStringOr("vorm", "CIRKEL")),
            d.getDoubleOr("r", 2.0), d.getDoubleOr("r2", 0.0), d.getDoubleOr("hoek", 60.0),
            d.getDoubleOr("lengte", 0.0), d.getDoubleOr("breedte", 2.0));
        // Harde cap: oudste weg.
        if (ALLE.size() >= MAX) ALLE.remove(0);
        ALLE.add(new Decal(v,
            new Vec3(d.getDoubleOr("x", 0.0), d.getDoubleOr("y", 0.0), d.getDoubleOr("z", 0.0)),
            d.getDoubleOr("richting", 0.0), d.getIntOr("ticks", 20),
            d.getIntOr("kleur", 0xFF2A2A), d.getIntOr("groep", 0), klok));
    }

    static void weg(int groep) {
        // Removes every decal of that group at once; decals sent without a group all share group
        // 0.
        ALLE.removeIf(x -> x.groep == groep);
    }

    static void tick(long klok) {
        // Example: start 100 with 20 ticks is removed at klok 126, since 26 exceeds 20 + 5.
        ALLE.removeIf(x -> klok - x.start > (long) x.ticks + NA);
    }

    // --- grondhoogte -------------------------------------------------------------------

    /** Hoogte van het eerste vaste oppervlak met vrije ruimte erboven rond de anker-hoogte, met cache. */
    private static float grond(ClientLevel level, Decal d, double x, double z) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        // The key ignores height, so each x/z column gets one cached entry per decal.
        long k = BlockPos.asLong(bx, 0, bz);
        Float h = d.hoogte.get(k);
        if (h != null) return h;
        float y = (float) d.anker.y;
        // The 0.01 nudge keeps an anchor that sits on a block top, but rounds just below it, in
        // the right block.
        int y0 = (int) Math.floor(d.anker.y + 0.01);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Probes blocks from y0+1 down to y0-5 and takes the first solid one with no collision
        // above; a slab at y 63 gives 63.5. With no hit the anchor height is kept.
        for (int dy = 2; dy >= -4; dy--) {
            m.set(bx, y0 + dy - 1, bz);
            BlockState st = level.getBlockState(m);
            VoxelShape s = st.getCollisionShape(level, m);
            if (!s.isEmpty()) {
                BlockState boven = level.getBlockState(m.above());
                if (boven.getCollisionShape(level, m.above()).isEmpty()) {
                    y = (float) (m.getY() + s.max(Direction.Axis.Y));
                    break;
                }
            }
        }
        // The fallback is cached too, so a column is probed only once per decal.
        d.hoogte.put(k, y);
        return y;
    }

    // --- vertex-context (worldmatrix + kamer-offset) -------------------------------------

    private record Ctx(PoseStack.Pose pose, VertexConsumer vc,
                       Vec3 cam, ClientLevel level, Decal d,
                       float lift) {
        void addVertex(double x, double z, float u, float v, int argb) {
            // The lift keeps layers off the ground and apart: base fill 0.030, progress 0.036,
            // rims 0.042.
            float y = grond(level, d, x, z) + lift;
            // Positions are made relative to the camera before the pose is applied.
            vc.addVertex(pose, (float) (x - cam.x), (float) (y - cam.y), (float) (z - cam.z))
                .setColor(argb)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LICHT)
                .setNormal(pose, 0f, 1f, 0f);
        }
    }

    static int argb(float a, int rgb) {
        // Alpha is clamped to 0..255, e.g. a=0.5 gives 127 and a=1.2 gives 255.
        int al = Math.max(0, Math.min(255, (int) (a * 255)));
        return (al << 24) | (rgb & 0xFFFFFF);
    }

    static int mengWit(int rgb, float f) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // Each channel moves toward 255 by f: red 64 with f=0.25 becomes 64 + 47 = 111.
        r += (int) ((255 - r) * f);
        g += (int) ((255 - g) * f);
        b += (int) ((255 - b) * f);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Tekent alle decals: vul-laag (voortgang, licht ademend) en rand-laag
     * (flits vanaf 85%, fade-out na afloop). Bij {@code VEILIG} loopt de voortgang terug.
     */
    static void teken(PoseStack pose, MultiBufferSource.BufferSource buffers,
                      Vec3 cam, float tijd, ClientLevel level) {
        if (ALLE.isEmpty()) return;
        // The cosmetic setting turns on the pulsing of fill and rim alpha and a non-zero schuif.
        boolean zacht = VfxConfig.cosmetisch();
        // Vul-laag.
        RenderType vlakType = RenderTypes.entityTranslucentEmissive(VLAK, false);
        VertexConsumer vlak = buffers.getBuffer(vlakType);
        PoseStack.Pose p = pose.last();
        List<Decal> zichtbaar = new ArrayList<>();
        for (Decal d : ALLE) {
            // Culls decals whose anchor is more than 96 blocks plus the shape's reach from the
            // camera.
            if (d.anker.distanceToSqr(cam) < Math.pow(96 + d.vorm.bereik(), 2)) zichtbaar.add(d);
        }
        for (Decal d : zichtbaar) {
            float f = Math.min(1f, (tijd - d.start) / d.ticks);
            float puls = zacht ? 0.5f + 0.5f * (float) Math.sin(tijd * 0.35f) : 0.5f;
            boolean veilig = d.vorm.soort() == Vorm.Soort.VEILIG;
            // Fade-out in NA ticks na afloop.
            float na = Math.max(0f, (tijd - d.start - d.ticks) / NA);
            float uit = 1f - Math.min(1f, na);
            float basis = (veilig ? 0.42f : 0.30f + 0.06f * puls) * uit;
            // A finished decal's progress layer gets 1.4 times the alpha as a hit highlight.
            float vol = (veilig ? 0.35f : 0.55f) * uit * (f >= 1f ? 1.4f : 1.0f);
            Ctx c0 = new Ctx(p, vlak, cam, level, d, 0.030f);
            Ctx c1 = new Ctx(p, vlak, cam, level, d, 0.036f);
            // The full shape is drawn first as a faint base, then the progress part over it.
            vlak(c0, d, 1f, argb(basis, d.kleur));
            // Voortgang (bij VEILIG teruglopend).
            vlak(c1, d, veilig ? 1f - f : f, argb(vol, mengWit(d.kleur, 0.15f)));
        }
        // Flushing the fill batch here puts it on screen before any rim is added.
        buffers.endBatch(vlakType);
        // Rand-laag: eerst de gewone randen, dan die van VEILIG.
        for (boolean veiligLaag : new boolean[] {false, true}) {
            RenderType t = RenderTypes.entityTranslucentEmissive(veiligLaag ? VEILIG : RAND, false);
            VertexConsumer vc = buffers.getBuffer(t);
            boolean iets = false;
            for (Decal d : zichtbaar) {
                if ((d.vorm.soort() == Vorm.Soort.VEILIG) != veiligLaag) continue;
                float f = Math.min(1f, (tijd - d.start) / d.ticks);
                float na = Math.max(0f, (tijd - d.start - d.ticks) / NA);
                // Ramps 0 to 1 over the last 15 percent, e.g. f=0.925 gives 0.5, brightening and
                // whitening the rim.
                float flits = f > 0.85f ? (f - 0.85f) / 0.15f : 0f;
                float a = (0.75f + (zacht ? 0.2f * (float) Math.sin(tijd * 0.5f) : 0f) + 0.25f * flits)
                    * (1f - Math.min(1f, na));
                rand(new Ctx(p, vc, cam, level, d, 0.042f), d,
                    argb(Math.min(1f, a), mengWit(d.kleur, 0.25f + 0.5f * flits)),
                    zacht ? tijd * 0.04f : 0f);
                iets = true;
            }
            // A batch is flushed only if this pass added a decal.
            if (iets) buffers.endBatch(t);
        }
    }

    // --- vorm-projecties (grond-Y met lift) ----------------------------------------------

    private static void vlak(Ctx c, Decal d, float f, int kleur) {
        // Nothing is drawn at zero progress, which also keeps wig and strook from getting empty
        // ranges.
        if (f <= 0.001f) return;
        Vorm v = d.vorm;
        switch (v.soort()) {
            // A circle fills outward from the centre; a donut fills from its inner radius r out to
            // r2.
            case CIRKEL, VEILIG -> wig(c, d, 0, v.r() * f, v.r(), -Math.PI, Math.PI, kleur);
            case KEGEL -> {
                double h = Math.toRadians(v.hoek()) / 2;
                wig(c, d, 0, v.r() * f, v.r(), d.richting - h, d.richting + h, kleur);
            }
            case DONUT -> wig(c, d, v.r(), v.r() + (v.r2() - v.r()) * f,
                v.r2(), -Math.PI, Math.PI, kleur);
            case LIJN -> strook(c, d, d.richting, 0, v.lengte() * f, v.breedte() / 2, kleur);
            case KRUIS -> {
                // Arms turn in 90 degree steps; arms 1 and 3 start at half the width so they don't
                // draw over the centre strip a second time.
                for (int i = 0; i < 4; i++) strook(c, d, d.richting + Math.PI / 2 * i,
                    i == 0 || i == 2 ? 0 : v.breedte() / 2, v.lengte() * f, v.breedte() / 2, kleur);
            }
            default -> {}
        }
    }

    /** Ring- of taartsegment, opgedeeld in stukken zodat het de grond volgt. */
    private static void wig(Ctx c, Decal d, double r0, double r1, double rMax,
                            double a0, double a1, int kleur) {
        // Shapes thinner than 0.01 blocks are skipped.
        if (r1 <= r0 + 0.01) return;
        // About one ring per 1.2 blocks of width, from 1 to 10, so the mesh can bend with the
        // ground.
        int ringen = (int) Math.max(1, Math.min(10, Math.ceil((r1 - r0) / 1.2)));
        // About one segment per 1.1 blocks of arc, from 8 to 64; a full circle of radius 3 gets
        // 18.
        int seg = (int) Math.max(8, Math.min(64, Math.ceil((a1 - a0) * r1 / 1.1)));
        for (int i = 0; i < ringen; i++) {
            double ra = r0 + (r1 - r0) * i / ringen, rb = r0 + (r1 - r0) * (i + 1) / ringen;
            // U is the radius over the full radius rMax, so the texture stays put while the fill
            // grows; 0.98 keeps it just off the edge.
            float ua = (float) (ra / rMax), ub = (float) (rb / rMax);
            for (int j = 0; j < seg; j++) {
                double b0 = a0 + (a1 - a0) * j / seg, b1 = a0 + (a1 - a0) * (j + 1) / seg;
                float v0 = (float) j / seg, v1 = (float) (j + 1) / seg;
                double cx = d.anker.x, cz = d.anker.z;
                c.addVertex(cx + Math.cos(b0) * ra, cz + Math.sin(b0) * ra, ua * 0.98f, v0, kleur);
                c.addVertex(cx + Math.cos(b0) * rb, cz + Math.sin(b0) * rb, ub * 0.98f, v0, kleur);
                c.addVertex(cx + Math.cos(b1) * rb, cz + Math.sin(b1) * rb, ub * 0.98f, v1, kleur);
                c.addVertex(cx + Math.cos(b1) * ra, cz + Math.sin(b1) * ra, ua * 0.98f, v1, kleur);
            }
        }
    }

    /** Rechthoek/lijnstrook: van s0 tot s1 langs de richting, halve breedte {@code w}. */
    private static void strook(Ctx c, Decal d, double richting, double s0, double s1,
                               double w, int kleur) {
        if (s1 <= s0 + 0.01) return;
        // A unit vector along the strip and its left-hand normal in the x/z plane.
        double ux = Math.cos(richting), uz = Math.sin(richting);
        double nx = -uz, nz = ux;
        // One slice per block of length, from 1 to 24.
        int n = (int) Math.max(1, Math.min(24, Math.ceil((s1 - s0) / 1.0)));
        for (int i = 0; i < n; i++) {
            double a = s0 + (s1 - s0) * i / n, b = s0 + (s1 - s0) * (i + 1) / n;
            float v0 = (float) i / n, v1 = (float) (i + 1) / n;
            // Two halves either side of the centre line, U 0 in the middle and 0.98 at the outer
            // edge.
            for (int kant = -1; kant <= 1; kant += 2) {
                double ax = d.anker.x + ux * a, az = d.anker.z + uz * a;
                double bx = d.anker.x + ux * b, bz = d.anker.z + uz * b;
                c.addVertex(ax, az, 0f, v0, kleur);
                c.addVertex(ax + nx * w * kant, az + nz * w * kant, 0.98f, v0, kleur);
                c.addVertex(bx + nx * w * kant, bz + nz * w * kant, 0.98f, v1, kleur);
                c.addVertex(bx, bz, 0f, v1, kleur);
            }
        }
    }

    /**
     * Tekent de rand van de vorm.
     */
    private static void rand(Ctx c, Decal d, int kleur, float schuif) {
        Vorm v = d.vorm;
        // Rims are drawn inward from the shape's outline.
        double w = 0.45; // rand-breedte in blokken
        switch (v.soort()) {
            // A binnen of -1 puts the band inside the radius, +1 outside it.
            case CIRKEL, VEILIG -> boog(c, d, v.r(), -1, -Math.PI, Math.PI, w, kleur, schuif);
            case KEGEL -> {
                double h = Math.toRadians(v.hoek()) / 2;
                // A cone gets an arc plus two straight sides; opposite kant values point both side
                // bands into the cone.
                boog(c, d, v.r(), -1, d.richting - h, d.richting + h, w, kleur, schuif);
                // Rechte zijkanten van de kegel.
                rechtRand(c, d, d.anker.x, d.anker.z, d.richting - h, v.r(), 1, w, kleur);
                rechtRand(c, d, d.anker.x, d.anker.z, d.richting + h, v.r(), -1, w, kleur);
            }
            case DONUT -> {
                // The donut's outer rim grows inward and its inner rim outward, so both lie within
                // the ring.
                boog(c, d, v.r2(), -1, -Math.PI, Math.PI, w, kleur, schuif);
                boog(c, d, v.r(), 1, -Math.PI, Math.PI, w, kleur, schuif);
            }
            case LIJN -> rechthoek(c, d, d.richting, 0, v.lengte(), v.breedte() / 2, w, kleur);
            case KRUIS -> {
                // The cross is drawn as two rectangles through the anchor, each running lengte out
                // both ways.
                rechthoek(c, d, d.richting, -v.lengte(), v.lengte(), v.breedte() / 2, w, kleur);
                rechthoek(c, d, d.richting + Math.PI / 2, -v.lengte(), v.lengte(), v.breedte() / 2, w, kleur);
            }
            default -> {}
        }
    }

    private static void boog(Ctx c, Decal d, double r, int binnen, double a0, double a1,
                             double w, int kleur, float schuif) {
        // About one segment per block of arc, from 8 to 72; V runs 0 to 1 in each segment, so the
        // rim texture repeats along the arc.
        int seg = (int) Math.max(8, Math.min(72, Math.ceil((a1 - a0) * r / 1.0)));
        double ri = r + binnen * w;
        for (int j = 0; j < seg; j++) {
            double b0 = a0 + (a1 - a0) * j / seg, b1 = a0 + (a1 - a0) * (j + 1) / seg;
            float v0 = 0, v1 = 1;
            double cx = d.anker.x, cz = d.anker.z;
            c.addVertex(cx + Math.cos(b0) * r, cz + Math.sin(b0) * r, 0f, v0, kleur);
            c.addVertex(cx + Math.cos(b0) * ri, cz + Math.sin(b0) * ri, 0.98f, v0, kleur);
            c.addVertex(cx + Math.cos(b1) * ri, cz + Math.sin(b1) * ri, 0.98f, v1, kleur);
            c.addVertex(cx + Math.cos(b1) * r, cz + Math.sin(b1) * r, 0f, v1, kleur);
        }
    }

    /** Rechte rand-stroken vanaf een punt langs richting a (kant ±1 = links/rechts). */
    private static void rechtRand(Ctx c, Decal d, double x, double z, double a,
                                  double l, int kant, double w, int kleur) {
        // kant flips the normal, picking which side of the line the band lies on.
        double ux = Math.cos(a), uz = Math.sin(a), nx = -uz * kant, nz = ux * kant;
        // One piece per block of length, rounded up, at least one.
        int n = (int) Math.max(1, Math.ceil(l));
        for (int i = 0; i < n; i++) {
            double s0 = l * i / n, s1 = l * (i + 1) / n;
            c.addVertex(x + ux * s0, z + uz * s0, 0f, 0f, kleur);
            c.addVertex(x + ux * s0 + nx * w, z + uz * s0 + nz * w, 0.98f, 0f, kleur);
            c.addVertex(x + ux * s1 + nx * w, z + uz * s1 + nz * w, 0.98f, 1f, kleur);
            c.addVertex(x + ux * s1, z + uz * s1, 0f, 1f, kleur);
        }
    }

    /** Rechthoek-rand (twee lange + twee korte kanten). */
    private static void rechthoek(Ctx c, Decal d, double a, double s0, double s1,
                                  double hw, double w, int kleur) {
        double ux = Math.cos(a), uz = Math.sin(a), nx = -uz, nz = ux;
        double x0 = d.anker.x + ux * s0, z0 = d.anker.z + uz * s0;
        // Both long sides sit at half-width hw from the centre line, each with its band turned
        // inward.
        rechtRand(c, d, x0 + nx * hw, z0 + nz * hw, a, s1 - s0, -1, w, kleur);
        rechtRand(c, d, x0 - nx * hw, z0 - nz * hw, a, s1 - s0, 1, w, kleur);
        double ex = d.anker.x + ux * s1, ez = d.anker.z + uz * s1;
        // The far end runs from the +normal corner toward -normal, the near end from the -normal
        // corner toward +normal.
        rechtRand(c, d, ex + nx * hw, ez + nz * hw, a - Math.PI / 2, hw * 2, -1, w, kleur);
        rechtRand(c, d, x0 - nx * hw, z0 - nz * hw, a + Math.PI / 2, hw * 2, -1, w, kleur);
    }

    static int aantal() { return ALLE.size(); }

    /**
     * The iterator is ArrayList's own, over the live list and not a copy.
     */
    static Iterator<Decal> iterator() { return ALLE.iterator(); }
}
