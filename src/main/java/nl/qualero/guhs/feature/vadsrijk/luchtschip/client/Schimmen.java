package nl.qualero.guhs.feature.vadsrijk.luchtschip.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.SkyDraw;
import nl.qualero.guhs.world.GuhTime;

import org.joml.Vector4f;

/**
 * Verre schimmen aan de hemel van het Vadsrijk: platte silhouetten die na de hemel worden
 * getekend zolang je er ver genoeg vandaan bent.
 */
public final class Schimmen {
    private Schimmen() {}

    /** Een schim: plek, hoogte, afmetingen, draaiing van de lengteas en de twee aanzichten. */
    record Schim(String id, double x, double z, double y0, double y1, double lang, double breed, float as, Identifier zij, Identifier voor) {}

    private static Identifier tex(String naam) {
        return Guhs.id("textures/vadsrijk/luchtschip/schim_" + naam + ".png");
    }

    static final List<Schim> ALLE = List.<Schim>of(
            new Schim("boom", 1404, -576, 30, 335, 250, 250, 0, tex("boom"), tex("boom")),
            new Schim("pieken", 704, -1121, 55, 240, 280, 260, 0, tex("pieken"), tex("pieken")),
            new Schim("werf", 1655, -827, 140, 235, 75, 75, 0, tex("werf"), tex("werf")),
            new Schim("hoogvads", 2790, -520, 160, 335, 360, 130, 0, tex("hoogvads_zij"), tex("hoogvads_voor")));

    /**
     * 0 = uit, 1 = aan, 2 = altijd (volle kracht).
     */
    static int stand = 1;

    /**
     * Of de schimmen actief zijn; geldt voor elke id.
     */
    public static boolean vervangt(String id) {
        // The id is not looked at; the answer depends only on stand.
        return stand != 0;
    }

    // --- tekenen ---

    static void teken(RenderLevelStageEvent.AfterSky e) {
        if (stand == 0) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        Vec3 cam = mc.gameRenderer.getMainCamera().position();
        double rd = mc.options.getEffectiveRenderDistance() * 16.0;
        long dag = GuhTime.timeOfDay(mc.level);
        // Nachtfactor met 1000 ticks schemer: 12000→13000 en 23000→24000.
        float gelding = dag >= 13000 && dag <= 23000 ? 1F
                : dag > 12000 && dag < 13000 ? (dag - 12000) / 1000F
                : dag > 23000 ? 1F - (dag - 23000) / 1000F : 0F;
        // Brightness goes from 0.92 by day to 0.32 at full night.
        float licht = Mth.lerp(gelding, 0.92F, 0.32F);
        for (Schim s : ALLE) {
            double dx = s.x() - cam.x, dz = s.z() - cam.z;
            double dichterbij = Math.sqrt(dx * dx + dz * dz);
            // Alleen zichtbaar voorbij de kijkafstand, en weg tussen 2000 en 2600 blokken.
            double rand = Math.max(1, dichterbij - s.lang() * 0.6);
            float a;
            if (stand == 2) {
                a = 1;
            } else {
                // Fading in starts at 0.82 × rd from the edge and takes rd × 0.35 + 24 more
                // blocks. With rd 192 it runs from 157.4 to 248.6. The second factor falls from 1
                // at 2000 to 0 at 2600, and the last dims night from 0.78 to 0.55.
                a = (float) (Mth.clamp((rand - rd * 0.82) / (rd * 0.35 + 24), 0, 1)
                        * Mth.clamp((2600 - dichterbij) / 600, 0, 1)) * Mth.lerp(gelding, 0.78F, 0.55F);
            }
            // Closer than 24 blocks horizontally nothing is drawn, even in stand 2.
            if (a < 0.02F || dichterbij < 24) {
                continue;
            }
            double ymid = (s.y0() + s.y1()) / 2;
            double schuin = Math.sqrt(dichterbij * dichterbij + (ymid - cam.y) * (ymid - cam.y));
            // Scaling everything toward the camera keeps the apparent size while moving the plane
            // to about 90 blocks away. At 900 blocks, k = 0.1.
            float k = (float) (90.0 / Math.max(schuin, 1)); // schaal naar ~90 blokken afstand
            Vector4f kleur = new Vector4f(licht, licht * 0.97F, licht * 1.04F, a);
            double as = Math.toRadians(s.as());
            Vec3 langs = new Vec3(Math.cos(as), 0, Math.sin(as));      // langs de lengteas
            Vec3 dwars = new Vec3(-Math.sin(as), 0, Math.cos(as));    // dwars erop
            if (s.zij().equals(s.voor())) {
                // Één aanzicht overal (symmetrisch): altijd op de kijker gedraaid, als een bord,
                // niet als een blad er plat in.
                Vec3 naarCam = new Vec3(-dx, 0, -dz).normalize();
                Vec3 rechts = new Vec3(-naarCam.z, 0, naarCam.x);
                // half is a half-width, so the board is 2 × lang wide.
                SkyDraw.drawNow("Vadsrijk schim " + s.id(), SkyDraw.CELESTIAL_TRANSLUCENT,
                        kwad(s, cam, k, rechts.scale(s.lang())), SkyDraw.texture(s.zij()), kleur, e.getModelViewMatrix());
                continue;
            }
            // Zij- en vooraanzicht mengen naar de kijkhoek.
            Vec3 kijk = new Vec3(dx, 0, dz).normalize();
            // The weight is how squarely the view meets each face. With the 1.4 factor, at 45°
            // both dots are 0.707, giving 0.99, so both faces show almost fully.
            float zijA = (float) Mth.clamp(Math.abs(kijk.dot(dwars)) * 1.4, 0, 1);
            float voorA = (float) Mth.clamp(Math.abs(kijk.dot(langs)) * 1.4, 0, 1);
            if (zijA > 0.02F) {
                SkyDraw.drawNow("Vadsrijk schim " + s.id(), SkyDraw.CELESTIAL_TRANSLUCENT,
                        kwad(s, cam, k, langs.scale(s.lang())), SkyDraw.texture(s.zij()),
                        new Vector4f(kleur.x, kleur.y, kleur.z, a * zijA), e.getModelViewMatrix());
            }
            if (voorA > 0.02F) {
                SkyDraw.drawNow("Vadsrijk schim " + s.id() + " voor", SkyDraw.CELESTIAL_TRANSLUCENT,
                        kwad(s, cam, k, dwars.scale(s.breed())), SkyDraw.texture(s.voor()),
                        new Vector4f(kleur.x, kleur.y, kleur.z, a * voorA), e.getModelViewMatrix());
            }
        }
    }

    /**
     * Verticaal vlak voor een schim, relatief aan de camera en met {@code k} verkleind.
     */
    private static MeshData kwad(Schim s, Vec3 cam, float k, Vec3 half) {
        // Corners are built relative to the camera, so scaling by k shrinks toward the viewer.
        Vec3 mid = new Vec3(s.x() - cam.x, 0, s.z() - cam.z);
        double lo = s.y0() - cam.y, hi = s.y1() - cam.y;
        Vec3[] p = {
                mid.subtract(half).add(0, lo, 0), mid.add(half).add(0, lo, 0), // linksonder, rechtsonder
                mid.add(half).add(0, hi, 0), mid.subtract(half).add(0, hi, 0)  // rechtsboven, linksboven
        };
        // v = 1 on the bottom corners keeps the texture upright.
        float[][] uv = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};
        var buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // Beide windingen, dan is het vlak van beide kanten zichtbaar.
        for (var o : new int[][]{ {0, 1, 2, 3}, {3, 2, 1, 0} }) {
            for (int i : o) {
                buf.addVertex((float) (p[i].x * k), (float) (p[i].y * k), (float) (p[i].z * k))
                        .setUv(uv[i][0], uv[i][1]);
            }
        }
        return buf.buildOrThrow();
    }
}
