/*
 * Keeps the client's short-lived visual effects: camera-facing particle quads and timed meshes
 * (ground rings, beams, flashes, columns and trails). Server data arrives as CompoundTag fields
 * through burst and mesh, which cull by camera distance and by whether cosmetics are on, then
 * append to the shared DEELTJES_LIJST and MESHES collections. tick runs once per game tick against
 * a shared clock. It moves particles, ages meshes, drops expired entries, samples entity positions
 * for trails and lets columns emit stars. teken then draws everything relative to the camera in up
 * to three batches, one per texture, and interpolates with the partial tick.
 */
package nl.qualero.guhs.feature.vadsrijk.vfx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Deeltjes, golven, straalbundels, flitsen, zuilen en spoor. */
final class Effecten {
    private Effecten() {}

    /**
     * Particle atlas, which teken reads as an 8-by-4 grid of cells, each 0.125 wide and 0.25 high
     * in UV.
     */
    static final Identifier DEELTJES = Guhs.id("textures/vadsrijk/vfx/deeltjes.png");
    /**
     * Texture shared by every mesh kind except flashes, all drawn in one batch.
     */
    static final Identifier GLOED = Guhs.id("textures/vadsrijk/vfx/gloed.png");
    /**
     * Texture for meshes whose kind matches no case in teken's switch, such as flits.
     */
    static final Identifier FLITS = Guhs.id("textures/vadsrijk/vfx/flits.png");

    /** Meshes verder dan dit (plus hun straal) van de camera worden niet getoond. */
    static final double LOD_MESH = 64.0;
    /** Deeltjesbursts verder dan dit van de camera worden niet getoond. */
    static final double LOD_DEELTJES = 48.0;

    /**
     * Fixed packed light value given to every vertex, so brightness does not depend on where the
     * effect is.
     */
    private static final int LICHT = 0x00F000F0;
    /**
     * One shared generator for every random spread, lifetime, size, spin, frame and palette pick.
     */
    private static final Random RND = new Random();

    /**
     * Position and per-tick velocity are in world units; leven counts ticks lived up to max, rol
     * is the quad's spin in radians, and beeld is the random starting animation frame.
     */
    static final class Particle2 {
        double x, y, z;
        double vx, vy, vz;
        float grootte;
        float rol, rolSnel;
        int leven, max;
        int kleur;
        int beeld;
        Deeltje soort;
    }

    /**
     * from and to are equal when only one point is sent; start is the clock tick of creation, and
     * spoor holds the sampled entity positions of a trail, oldest first.
     */
    static final class Mesh {
        String soort;
        Vec3 from, to;
        double r;            // straal, grootte of hoogte, afhankelijk van de soort
        double breedte;
        int kleur;
        int ticks;
        long start;
        int id;              // bron-entiteit, voor spoor
        final ArrayDeque<Vec3> spoor = new ArrayDeque<>();
    }

    /**
     * Oldest particles sit at the front, where deeltje evicts when the budget is full; tick
     * removes expired ones in place.
     */
    static final ArrayDeque<Particle2> DEELTJES_LIJST = new ArrayDeque<>();
    /**
     * Held to at most 81 entries by mesh, which drops the oldest first; tick and teken walk it in
     * insertion order.
     */
    static final List<Mesh> MESHES = new ArrayList<>();

    // ---- toevoegen ----------------------------------------------------------------------------

    static void burst(CompoundTag d, Vec3 cam) {
        // Missing coordinates default to 0, so an incomplete message is placed at the world
        // origin.
        Vec3 v = new Vec3(d.getDoubleOr("x", 0), d.getDoubleOr("y", 0), d.getDoubleOr("z", 0));
        // Compares squared distances, so the 48-block limit becomes 2304; a burst beyond it spawns
        // nothing, not fewer particles.
        if (!VfxConfig.cosmetisch() || v.distanceToSqr(cam) > LOD_DEELTJES * LOD_DEELTJES) return;
        // The count scales with the density setting and is rounded: n=10 at density 0.25 gives
        // round(2.5)=3, and a result of 0 spawns nothing.
        int n = Math.round(d.getIntOr("n", 10) * VfxConfig.dichtheid());
        Deeltje s = Deeltje.van(d.getStringOr("soort", "STER"));
        int kleur = d.getIntOr("kleur", 0xFFFFFF);
        // spreid is the half-width of the spawn box (halved vertically), and snel bounds the
        // speed.
        double sp = d.getDoubleOr("spreid", 0.5), snel = d.getDoubleOr("snel", 0.1);
        for (int i = 0; i < n; i++) {
            // Horizontal velocity lies in [-snel, snel]; vertical velocity is between 0.02 and
            // 1.2*snel+0.02, so every particle starts moving upward.
            deeltje(s, v.x + (RND.nextDouble() * 2 - 1) * sp,
                    v.y + (RND.nextDouble() * 2 - 1) * sp * 0.5,
                    v.z + (RND.nextDouble() * 2 - 1) * sp,
                    (RND.nextDouble() * 2 - 1) * snel,
                    RND.nextDouble() * snel * 1.2 + 0.02,
                    (RND.nextDouble() * 2 - 1) * snel, kleur(s, kleur));
        }
    }

    /** Witte confetti krijgt per deeltje een willekeurige kleur uit een vast palet. */
    private static int kleur(Deeltje s, int kleur) {
        // Only confetti requested in exactly 0xFFFFFF gets the palette; any other colour or kind
        // passes through unchanged.
        if (s != Deeltje.CONFETTI || kleur != 0xFFFFFF) {
            return kleur;
        }
        int[] k = {0xFF7AC8, 0xFFD62A, 0x8AD0FF, 0x9AF08A, 0xC8A0FF, 0xFFFFFF};
        // Each call picks on its own, so one burst mixes colours.
        return k[RND.nextInt(k.length)];
    }

    static void deeltje(Deeltje s, double x, double y, double z, double vx, double vy, double vz,
                        int kleur) {
        int budget = VfxConfig.budget();
        // A non-positive budget drops the particle; otherwise the oldest are evicted until a slot
        // is free, so a full list trades old particles for new ones rather than refusing them.
        if (budget <= 0) return;
        while (DEELTJES_LIJST.size() >= budget) DEELTJES_LIJST.pollFirst();
        Particle2 d = new Particle2();
        d.soort = s;
        d.x = x;
        d.y = y;
        d.z = z;
        d.vx = vx;
        d.vy = vy;
        d.vz = vz;
        // Lifetime is the kind's leven times a random 0.75–1.25, times 0.7 on ZACHT, then
        // truncated: leven 20 with factor 1.1 gives 22 ticks, or 15 on ZACHT (20*1.1*0.7=15.4).
        d.max = (int) (s.leven * (0.75 + RND.nextDouble() * 0.5)
                * (VfxConfig.niveau() == VfxConfig.Niveau.ZACHT ? 0.7 : 1));
        // Base half-size is 0.18–0.34; smoke, trail and fluff are 1.8 times larger and glow is 2.2
        // times, so a GLOED particle spans 0.396–0.748.
        d.grootte = (float) (0.18 + RND.nextDouble() * 0.16)
                * (s == Deeltje.ROOK || s == Deeltje.SPOOR || s == Deeltje.PLUIS ? 1.8f
                : s == Deeltje.GLOED ? 2.2f : 1f);
        d.rol = RND.nextFloat() * 6.28f;
        // Spin speed in radians per tick is within ±0.25 for confetti, feathers and leaves, and
        // within ±0.06 for the rest.
        d.rolSnel = (RND.nextFloat() - 0.5f) *
                (s == Deeltje.CONFETTI || s == Deeltje.VEER || s == Deeltje.BLAD ? 0.5f : 0.12f);
        d.kleur = kleur;
        // Math.max covers kinds with zero frames, since nextInt rejects a bound of 0.
        d.beeld = RND.nextInt(Math.max(1, s.beelden));
        DEELTJES_LIJST.addLast(d);
    }

    /**
     * soort is the message kind and selects how teken draws the mesh; klok becomes its start tick.
     */
    static void mesh(String soort, CompoundTag d, long klok, Vec3 cam) {
        if (!VfxConfig.cosmetisch()) return;
        Mesh m = new Mesh();
        m.soort = soort;
        // Each start coordinate reads x/y/z and falls back to ax/ay/az, so both single-point and
        // two-point messages fill it.
        m.from = new Vec3(d.getDoubleOr("x", d.getDoubleOr("ax", 0)),
                d.getDoubleOr("y", d.getDoubleOr("ay", 0)),
                d.getDoubleOr("z", d.getDoubleOr("az", 0)));
        // Without bx/by/bz the end equals the start, giving a zero-length segment.
        m.to = new Vec3(d.getDoubleOr("bx", m.from.x), d.getDoubleOr("by", m.from.y),
                d.getDoubleOr("bz", m.from.z));
        // One size value under three possible keys, tried as r, then grootte, then hoogte, then 2.
        m.r = d.getDoubleOr("r", d.getDoubleOr("grootte", d.getDoubleOr("hoogte", 2)));
        m.breedte = d.getDoubleOr("breedte", 0.5);
        m.kleur = d.getIntOr("kleur", 0xFFFFFF);
        // Default lifetime is 7 ticks for flashes and 12 for every other kind.
        m.ticks = d.getIntOr("ticks", soort.equals("flits") ? 7 : 12);
        // -1 when absent; only trails use it, to look up the entity each tick.
        m.id = d.getIntOr("id", -1);
        m.start = klok;
        // Culls on the segment midpoint and widens the 64-block limit by the mesh size, so a ring
        // with r=16 still shows at 79 blocks; trails skip the check.
        if (!soort.equals("spoor") && m.from.lerp(m.to, 0.5).distanceToSqr(cam) > (LOD_MESH + m.r) * (LOD_MESH + m.r)) return;
        // Removal only happens above 80 entries, so the list settles at 81, with each overflow
        // dropping the oldest.
        if (MESHES.size() > 80) MESHES.remove(0);
        MESHES.add(m);
    }

    // ---- tick ---------------------------------------------------------------------------------

    static void tick(long klok, ClientLevel level) {
        // The explicit iterator lets expired entries be removed during the walk without a
        // ConcurrentModificationException.
        Iterator<Particle2> it = DEELTJES_LIJST.iterator();
        while (it.hasNext()) {
            Particle2 d = it.next();
            // Age advances before the check, so a particle with max 10 moves on 9 ticks and is
            // removed on the tenth.
            d.leven++;
            if (d.leven >= d.max) {
                it.remove();
                continue;
            }
            // Position moves by the old velocity first; zwaarte and the damping factor rem change
            // velocity afterwards, so they take effect from the next tick.
            d.x += d.vx;
            d.y += d.vy;
            d.z += d.vz;
            d.vy -= d.soort.zwaarte;
            d.vx *= d.soort.rem;
            d.vy *= d.soort.rem;
            d.vz *= d.soort.rem;
            d.rol += d.rolSnel;
            // veren dwarrelen heen en weer
            if (d.soort == Deeltje.VEER || d.soort == Deeltje.BLAD || d.soort == Deeltje.CONFETTI) {
                // Sine sway whose phase is offset by the frame index times 7, so particles from
                // one burst drift out of step.
                d.vx += Math.sin((d.leven + d.beeld * 7) * 0.3) * 0.004;
            }
        }
        Iterator<Mesh> mi = MESHES.iterator();
        while (mi.hasNext()) {
            Mesh m = mi.next();
            // Ticks since creation. Ordinary meshes expire once this exceeds ticks, while trails
            // get 12 more so their tail can shrink away.
            long t = klok - m.start;
            if (t > m.ticks + (m.soort.equals("spoor") ? 12 : 0)) {
                mi.remove();
                continue;
            }
            if (m.soort.equals("spoor")) {
                Entity e = level.getEntity(m.id);
                // While the entity is loaded and the lifetime lasts, its mid-height position is
                // appended; otherwise one oldest point is dropped per tick, so the trail retracts
                // from its tail.
                if (e != null && t <= m.ticks) {
                    m.spoor.addLast(e.position().add(0, e.getBbHeight() * 0.5, 0));
                } else if (!m.spoor.isEmpty()) {
                    m.spoor.pollFirst();
                }
                // Caps the trail at 14 points and keeps the newest.
                while (m.spoor.size() > 14) {
                    m.spoor.pollFirst();
                }
            } else if (m.soort.equals("zuil") && t % 3 == 0) {
                // Every third tick a column emits one upward star within ±0.4 of its base
                // horizontally and in the lower 30% of its height; these stars count against the
                // particle budget.
                deeltje(Deeltje.STER,
                        m.from.x + (RND.nextDouble() - 0.5) * 0.8,
                        m.from.y + RND.nextDouble() * m.r * 0.3,
                        m.from.z + (RND.nextDouble() - 0.5) * 0.8,
                        0, 0.12, 0, m.kleur);
            }
        }
    }

    // ---- tekenen ------------------------------------------------------------------------------

    private static void vertex(VertexConsumer vc, PoseStack.Pose p, Vec3 cam,
                               double x, double y, double z, float u, float vv, int argb) {
        // Positions are made camera-relative before the float cast, keeping precision at large
        // world coordinates; every vertex gets the same light and an upward normal.
        vc.addVertex(p, (float) (x - cam.x), (float) (y - cam.y), (float) (z - cam.z))
                .setColor(argb).setUv(u, vv).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LICHT).setNormal(p, 0, 1, 0);
    }

    /**
     * Expects a pose at camera origin and rot as the camera orientation; pt is the partial tick.
     * Each batch is ended before the next texture's buffer is requested.
     */
    static void teken(PoseStack pose, MultiBufferSource.BufferSource buffers, Vec3 cam,
                      Quaternionf rot, float pt, long klok) {
        PoseStack.Pose p = pose.last();
        // Camera right and up axes in world space; quads built from them face the viewer.
        Vector3f rechts = rot.transform(new Vector3f(1, 0, 0));
        Vector3f op = rot.transform(new Vector3f(0, 1, 0));

        // deeltjes
        if (!DEELTJES_LIJST.isEmpty()) {
            RenderType t = RenderTypes.entityTranslucentEmissive(DEELTJES, false);
            VertexConsumer vc = buffers.getBuffer(t);
            for (Particle2 d : DEELTJES_LIJST) {
                // Life fraction including the partial tick, from near 0 at spawn toward 1 at
                // expiry.
                float f = (d.leven + pt) / d.max;
                // Alpha fades in over the first 15% of life and out over the last 40%: at f=0.8 it
                // is (1-0.8)/0.4=0.5.
                float a = f < 0.15f ? f / 0.15f : (f > 0.6f ? (1 - f) / 0.4f : 1);
                // Glow shrinks from 1.2 to 0.7 times its size over its life, while smoke and trail
                // grow from 0.7 to 1.5 times.
                float s = d.grootte * (d.soort == Deeltje.GLOED ? 1.2f - f * 0.5f
                        : d.soort == Deeltje.ROOK || d.soort == Deeltje.SPOOR ? 0.7f + f * 0.8f : 1f);
                // Animated kinds advance one frame every 4 ticks from their random start frame and
                // wrap within the kind's frame count, offset from its first cell.
                int cel = d.soort.cel + (d.soort.beelden <= 1 ? 0 : (d.beeld + (int) (d.leven / 4f)) % d.soort.beelden);
                // Cell 10 maps to column 2, row 1, so u0=0.25 and v0=0.25.
                float u0 = (cel % 8) / 8f;
                float v0 = (cel / 8) / 4f;
                float u1 = u0 + 0.125f, v1 = v0 + 0.25f;
                // Extrapolates along the current velocity so motion is smooth between ticks.
                double x = d.x + d.vx * pt, y = d.y + d.vy * pt, z = d.z + d.vz * pt;
                float cs = (float) Math.cos(d.rol), sn = (float) Math.sin(d.rol);
                // Alpha is clamped to 0..1 before it is combined with the colour.
                int k = Decals.argb(Math.max(0, Math.min(1, a)), d.kleur);
                // Corners and UVs are listed in the same order, so each corner gets its matching
                // texture corner.
                float[][] hoek = {{-1, -1}, {-1, 1}, {1, 1}, {1, -1}};
                float[][] uv = {{u0, v1}, {u0, v0}, {u1, v0}, {u1, v1}};
                for (int i = 0; i < 4; i++) {
                    float cx = hoek[i][0] * s, cy = hoek[i][1] * s;
                    // Rotates the corner by rol in the screen plane, then places it along the
                    // camera axes.
                    float rx = cx * cs - cy * sn, ry = cx * sn + cy * cs;
                    vertex(vc, p, cam, x + rechts.x * rx + op.x * ry,
                            y + rechts.y * rx + op.y * ry, z + rechts.z * rx + op.z * ry,
                            uv[i][0], uv[i][1], k);
                }
            }
            // Flushed here, before the mesh batch with its other texture is requested.
            buffers.endBatch(t);
        }

        if (MESHES.isEmpty()) {
            return;
        }
        RenderType g = RenderTypes.entityTranslucentEmissive(GLOED, false);
        VertexConsumer vc = buffers.getBuffer(g);
        // Flashes are collected and drawn only after the glow batch has ended.
        List<Mesh> flitsen = new ArrayList<>();
        for (Mesh m : MESHES) {
            // Elapsed ticks with the partial tick; f is clamped to 1 and ticks is floored at 1, so
            // a zero lifetime does not divide by zero.
            float t = klok - m.start + pt;
            float f = Math.min(1, t / Math.max(1, m.ticks));
            switch (m.soort) {
                case "golf" -> golf(vc, p, cam, m, f);
                // Beam width pulses ±25% with sin(0.8 t), and alpha uses the same 15%/40% fade
                // curve as particles.
                case "straal" -> straal(vc, p, cam, m.from, m.to,
                        (float) m.breedte * (1 + 0.25f * (float) Math.sin(t * 0.8f)),
                        Decals.argb(f < 0.15f ? f / 0.15f : (f > 0.6f ? (1 - f) / 0.4f : 1), m.kleur));
                case "zuil" -> {
                    // Columns fade in over 20% and out over the last 30%, peaking at alpha 0.8.
                    float a = (f < 0.2f ? f / 0.2f : (f > 0.7f ? (1 - f) / 0.3f : 1)) * 0.8f;
                    zuil(vc, p, cam, m, a);
                }
                case "spoor" -> spoor(vc, p, cam, m, f);
                default -> flitsen.add(m);   // flitsen krijgen hun eigen textuur
            }
        }
        // Ends the glow batch even when every mesh turned out to be a flash.
        buffers.endBatch(g);

        if (!flitsen.isEmpty()) {
            RenderType ft = RenderTypes.entityTranslucentEmissive(FLITS, false);
            VertexConsumer fc = buffers.getBuffer(ft);
            for (Mesh m : flitsen) {
                float f = Math.min(1, (klok - m.start + pt) / Math.max(1, m.ticks));
                // The flash grows from 0.5 to 1.2 times r while its alpha falls from 0.95 to 0,
                // and its colour goes through Decals.mengWit.
                float s = (float) m.r * (0.5f + 0.7f * f);
                int k = Decals.argb((1 - f) * 0.95f, Decals.mengWit(m.kleur, 0.4f));
                double x = m.from.x, y = m.from.y, z = m.from.z;
                // A single unrotated, camera-facing square centred on from.
                vertex(fc, p, cam, x - rechts.x * s - op.x * s, y - rechts.y * s - op.y * s,
                        z - rechts.z * s - op.z * s, 0, 1, k);
                vertex(fc, p, cam, x - rechts.x * s + op.x * s, y - rechts.y * s + op.y * s,
                        z - rechts.z * s + op.z * s, 0, 0, k);
                vertex(fc, p, cam, x + rechts.x * s + op.x * s, y + rechts.y * s + op.y * s,
                        z + rechts.z * s + op.z * s, 1, 0, k);
                vertex(fc, p, cam, x + rechts.x * s - op.x * s, y + rechts.y * s - op.y * s,
                        z + rechts.z * s - op.z * s, 1, 1, k);
            }
            buffers.endBatch(ft);
        }
    }

    /**
     * Een uitdijende ring op de grond, met daarop een lage rand die naarmate het effect vordert
     * lager wordt en vervaagt.
     */
    private static void golf(VertexConsumer vc, PoseStack.Pose p, Vec3 cam, Mesh m, float f) {
        double r = m.r * (0.15 + 0.85 * Math.sqrt(f));       // eerst snel uitdijen, daarna trager
        double w = 0.5 + m.r * 0.09;                          // breedte van de ring
        int k = Decals.argb((1 - f) * 0.95f, m.kleur);
        // Segment count is 4 per block of radius, clamped to 16..64: r=10 gives 40 segments.
        int seg = (int) Math.max(16, Math.min(64, r * 4));
        double y = m.from.y + 0.08;
        for (int j = 0; j < seg; j++) {
            double b0 = Math.PI * 2 * j / seg, b1 = Math.PI * 2 * (j + 1) / seg;
            // de ring zelf: van r - w tot r
            double ri = Math.max(0, r - w);
            vertex(vc, p, cam, m.from.x + Math.cos(b0) * ri, y, m.from.z + Math.sin(b0) * ri, 0, 0, k);
            vertex(vc, p, cam, m.from.x + Math.cos(b0) * r, y, m.from.z + Math.sin(b0) * r, 1, 0, k);
            vertex(vc, p, cam, m.from.x + Math.cos(b1) * r, y, m.from.z + Math.sin(b1) * r, 1, 1, k);
            vertex(vc, p, cam, m.from.x + Math.cos(b1) * ri, y, m.from.z + Math.sin(b1) * ri, 0, 1, k);
            // verticale rand op de buitenkant, die met de tijd lager wordt
            double h = 0.6 * (1 - f);
            vertex(vc, p, cam, m.from.x + Math.cos(b0) * r, y, m.from.z + Math.sin(b0) * r, 1, 0, k);
            vertex(vc, p, cam, m.from.x + Math.cos(b0) * r, y + h, m.from.z + Math.sin(b0) * r, 0, 0, k);
            vertex(vc, p, cam, m.from.x + Math.cos(b1) * r, y + h, m.from.z + Math.sin(b1) * r, 0, 1, k);
            vertex(vc, p, cam, m.from.x + Math.cos(b1) * r, y, m.from.z + Math.sin(b1) * r, 1, 1, k);
        }
    }

    /** Een lijntje met dikte: een vlak dun bandje loodrecht op kijklijn, in beide uiteindes gelijk. */
    private static void straal(VertexConsumer vc, PoseStack.Pose p, Vec3 cam, Vec3 a, Vec3 b,
                               float w, int k) {
        // The side vector is perpendicular to both the beam and the line from the camera to its
        // midpoint, so the band faces the viewer.
        Vec3 d = b.subtract(a);
        Vec3 zij = d.cross(a.lerp(b, 0.5).subtract(cam));
        if (zij.lengthSqr() < 1.0E-6) return;     // langs de kijklijn: geen zijde te maken
        // Scaled to half the width, so the band is w wide at both ends.
        zij = zij.normalize().scale(w / 2);
        vertex(vc, p, cam, a.x - zij.x, a.y - zij.y, a.z - zij.z, 0, 0, k);
        vertex(vc, p, cam, a.x + zij.x, a.y + zij.y, a.z + zij.z, 1, 0, k);
        vertex(vc, p, cam, b.x + zij.x, b.y + zij.y, b.z + zij.z, 1, 1, k);
        vertex(vc, p, cam, b.x - zij.x, b.y - zij.y, b.z - zij.z, 0, 1, k);
    }

    private static void zuil(VertexConsumer vc, PoseStack.Pose p, Vec3 cam, Mesh m, float a) {
        // The column rises r blocks straight up from its base.
        Vec3 onder = m.from, boven = m.from.add(0, m.r, 0);
        straal(vc, p, cam, onder, boven, 1.4f, Decals.argb(a * 0.5f, m.kleur));   // gloed
        // A narrower core at full alpha a, drawn over the wider half-alpha glow.
        straal(vc, p, cam, onder, boven, 0.5f, Decals.argb(a, Decals.mengWit(m.kleur, 0.5f)));
    }

    private static void spoor(VertexConsumer vc, PoseStack.Pose p, Vec3 cam, Mesh m, float f) {
        // A trail needs at least two points to form a segment.
        if (m.spoor.size() < 2) return;
        // Copied oldest first, so consecutive indices form consecutive segments.
        Vec3[] pt = m.spoor.toArray(new Vec3[0]);
        for (int i = 1; i < pt.length; i++) {
            float a = (float) i / pt.length;      // staart vervaagt, de neus is sterk
            // Width runs from 0.3 to 1 times breedte toward the newest point, with alpha up to
            // 0.8; with 14 points the last segment has a=13/14.
            straal(vc, p, cam, pt[i - 1], pt[i], (float) m.breedte * (0.3f + 0.7f * a),
                    Decals.argb(a * 0.8f, m.kleur));
        }
    }

    // ---- overig -------------------------------------------------------------------------------

    static int aantalDeeltjes() {
        return DEELTJES_LIJST.size();
    }

    /**
     * Drops every particle and mesh, and trails lose their sampled points along with their meshes.
     */
    static void wis() {
        DEELTJES_LIJST.clear();
        MESHES.clear();
    }

    static Minecraft mc() {
        return Minecraft.getInstance();
    }
}
