/*
 * Drives the Piep paradise's client-side atmosphere: a rainbow whose strength eases toward a
 * target, and ambient particles around the player. Each unpaused client tick, `tik` samples the
 * weather once a second, tracks a post-rain afterglow, computes the target through
 * PiepSfeer.regenboog (or uses the fixed value set by `dev`), and moves `kracht` a little toward
 * it. After translucent blocks, `teken` draws a half-ring mesh, built and uploaded on first use,
 * at the rainbow anchor. Its opacity combines strength, a fade near the edge of view and a damping
 * when the camera looks along the arc's plane. All state is static, and most of it is reset when
 * the client level changes.
 */
package nl.qualero.guhs.feature.vadsrijk.piep.sfeer.client;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.client.SkyDraw;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.piep.sfeer.PiepGebied;
import nl.qualero.guhs.feature.vadsrijk.piep.sfeer.PiepSfeer;
import nl.qualero.guhs.world.GuhTime;

import org.joml.Matrix4f;

/**
 * Piep Paradijs aan de client: de regenboog en de sfeerdeeltjes rond de speler.
 */
public final class PiepSfeerClient {

    /**
     * Number of angular segments in the half circle; STRAAL is the arc's middle radius, BREED the
     * band width, and ZAK how far below the anchor the arc's base sits.
     */
    static final int STUKKEN = 48;
    static final int ZICHT = 380;
    static final float STRAAL = 48.0F;
    static final float BREED = 7.5F;
    static final float ZAK = 6.0F;
    /**
     * Eight colour rings bound seven bands. The outer entries have zero coverage in DEKKING, so
     * the band's inner and outer edges fade out.
     */
    private static final int[] KLEUREN = {
            12160255, 9346303, 8178687, 8842150, 16773260, 16760956, 16748448, 16748496};
    private static final float[] DEKKING = {0.0F, 0.75F, 0.95f, 1.0F, 1.0F, 1.0f, 0.85F, 0.0F};

    private static final RandomSource R = RandomSource.create();
    /**
     * Uploaded mesh, null until the first frame that draws the rainbow.
     */
    @Nullable private static GpuBuffer boog;
    private static int indices;
    @Nullable private static ClientLevel vorig;
    /**
     * kracht is the smoothed strength drawn each frame and doel the target it eases toward.
     * naRegen counts the remaining afterglow ticks, and klok counts only ticks spent unpaused in a
     * level.
     */
    private static float kracht;
    private static float doel;
    private static float regenLaatst;
    private static int naRegen;
    private static int klok;
    private static boolean binnen;
    /**
     * Any negative value means automatic; 0..1 is a fixed strength set through dev.
     */
    private static float vast = -1;

    private PiepSfeerClient() {}

    public static void init(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tik());
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent.AfterTranslucentBlocks e) -> teken(e));
    }

    public static float kracht() { return kracht; }

    // --------------------------------------------------------------- het weer en de deeltjes

    private static void tik() {
        var mc = Minecraft.getInstance();
        var level = mc.level;
        var speler = mc.player;
        // A new or null level resets the weather tracking so afterglow and strength do not carry
        // over between worlds; klok and vast are kept.
        if (level != vorig) {
            vorig = level;
            regenLaatst = 0;
            doel = 0;
            kracht = 0;
            naRegen = 0;
            binnen = false;
        }
        if (level == null || speler == null || mc.isPaused()) return;
        klok++;

        // Weather and area checks run once per 20 ticks, so `binnen` may lag the player's position
        // by up to a second.
        if (klok % 20 == 0) {
            boolean inRijk = Vadsrijk.in(level);
            binnen = inRijk && PiepGebied.in(speler.getX(), speler.getY(), speler.getZ());
            if (inRijk) {
                float regen = level.getRainLevel(1);
                // De naglans: neemt de regen na een bui af, dan begint de naglans opnieuw;
                // daarna loopt hij elke seconde verder af.
                if (regen < regenLaatst && regenLaatst > 0.2F) {
                    // While rain keeps fading, each sample resets the afterglow to full, so the
                    // countdown effectively starts once the rain has stopped falling.
                    naRegen = PiepSfeer.NAGLANS;
                } else if (naRegen > 0) {
                    // Decrements by 20 because this runs once per 20 ticks, so 3600 ticks last 180
                    // samples and land on exactly 0.
                    naRegen -= 20;
                }
                regenLaatst = regen;
                doel = vast >= 0 ? vast : PiepSfeer.regenboog(
                        GuhTime.timeOfDay(level), regen, level.getThunderLevel(1),
                        Math.max(0, naRegen) / (float) PiepSfeer.NAGLANS);
            } else {
                doel = 0;
            }
        }
        // Laat de regenboog soepel naar zijn doelsterkte lopen.
        kracht += (doel - kracht) * 0.04f;

        if (binnen) deeltjes(level, speler);
    }

    /// Kersenbladeren, overdag wasfonkels en 's nachts vuurvliegjes rond de speler, en
    /// regenboog-fonkels bij het anker van de boog.
    private static void deeltjes(ClientLevel level, LocalPlayer speler) {
        long dagtijd = GuhTime.timeOfDay(level);
        // Fireflies count as night between 12800 and 23200; outside that window the day particles
        // apply.
        boolean nacht = dagtijd > 12800 && dagtijd < 23200;

        if (klok % 4 == 0) {
            double x = speler.getX() + R.nextGaussian() * 11.0;
            double z = speler.getZ() + R.nextGaussian() * 11.0;
            double y = speler.getY() + 4.0 + R.nextDouble() * 7.0;
            // Only spawns a leaf if the column's top blocking block is at or below the chosen
            // height, so leaves do not appear inside trees or under roofs.
            if (level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z)) <= y) {
                level.addParticle(ParticleTypes.CHERRY_LEAVES, x, y, z, 0.0, 0.0, 0.0);
            }
        }
        if (klok % (nacht ? 5 : 16) == 0) {
            double x = speler.getX() + R.nextGaussian() * 10.0;
            double z = speler.getZ() + R.nextGaussian() * 10.0;
            int grond = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
            // Skips columns whose ground is 8 or more blocks from the player's height, so nothing
            // floats far above or below them.
            if (Math.abs(grond - speler.getY()) < 8.0) {
                double y = grond + 0.4 + R.nextDouble() * 2.4;
                if (nacht) {
                    // At night one particle in three is an END_ROD and the others are fireflies.
                    level.addParticle(R.nextInt(3) == 0 ? ParticleTypes.END_ROD : ParticleTypes.FIREFLY,
                            x, y, z, 0.0, 0.004, 0.0);
                } else {
                    level.addParticle(ParticleTypes.WAX_OFF, x, y, z, 0.0, 0.01, 0.0);
                }
            }
        }
        // Regenboog-fonkels bij het anker, als er een boog te zien is.
        if (klok % 3 == 0 && kracht > 0.15F) {
            BlockPos bron = PiepGebied.plek("pp_anker_regenboog");
            if (bron != null && speler.distanceToSqr(Vec3.atCenterOf(bron)) < 56.0 * 56.0) {
                // Picks indices 1 to 6, skipping the transparent edge rings.
                int kleur = KLEUREN[1 + R.nextInt(6)];
                level.addParticle(new DustParticleOptions(kleur, 0.9F),
                        bron.getX() + R.nextGaussian() * 7.0,
                        bron.getY() + 1 + R.nextDouble() * 9.0,
                        bron.getZ() + R.nextGaussian() * 4.0,
                        0.0, 0.01, 0.0);
            }
        }
    }

    // -------------------------------------------------------- de regenboog zelf

    private static void teken(RenderLevelStageEvent.AfterTranslucentBlocks e) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || kracht < 0.01F) return;
        if (!Vadsrijk.in(mc.level)) return;

        // Verder dan 700 blokken van (4950, -1380): geen boog.
        var cam = e.getLevelRenderState().cameraRenderState.pos;
        double mx = cam.x - 4950.0;
        double mz = cam.z - -1380.0;
        // 490000 is 700 squared, the horizontal radius around (4950, -1380) inside which the
        // rainbow may be drawn.
        if (mx * mx + mz * mz > 490000.0) return;

        BlockPos bron = PiepGebied.plek("pp_anker_regenboog");
        if (bron == null) return;

        double dx = bron.getX() + 0.5 - cam.x;
        // Offsets run from the camera to the anchor's centre, with the arc's base lowered by ZAK
        // blocks.
        double dy = bron.getY() - ZAK - cam.y;
        double dz = bron.getZ() + 0.5 - cam.z;
        double afstand = Math.sqrt(dx * dx + dz * dz);
        // Only horizontal distance counts. The fade below gives 1 within 300 blocks and falls
        // linearly to 0 at 380; at 340 it is 0.5.
        if (afstand > 380.0) return;
        // Vervagen naar de rand van het zicht.
        float niet = Mth.clamp((float) ((380.0 - afstand) / 80.0), 0f, 1f);
        // Demping als de camera dicht bij het vlak van de boog staat.
        double lang = Math.max(0.0, Math.abs(dx) - STRAAL - 4.0);
        // The arc lies in the XY plane, so |dz| is the distance from its plane; lang adds how far
        // the camera is past the arc's ends along x. With the camera in the plane near the centre
        // the result clamps to 0.15, and it reaches 1 at about 25 blocks off the plane.
        float zijwaarts = Mth.clamp((float) ((Math.abs(dz) + lang - 3.0) / 22.0), 0.15F, 1f);

        if (boog == null) maak();

        Matrix4f modelView = new Matrix4f(e.getModelViewMatrix())
                .mul(e.getPoseStack().last().pose())
                .translate((float) dx, (float) dy, (float) dz);
        SkyDraw.draw("Piep Paradijs rainbow", RenderPipelines.DEBUG_QUADS, boog,
                VertexFormat.Mode.QUADS, indices, null,
                SkyDraw.white(Math.min(1f, kracht) * 0.46F * niet * zijwaarts), modelView);
    }

    private static void maak() {
        BufferBuilder bb = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // Angles run from 0 to π, giving the upper half circle. Each segment gets one quad per
        // pair of neighbouring rings, 7 in all, so 336 quads in total.
        for (int s = 0; s < STUKKEN; s++) {
            double h0 = Math.PI * s / STUKKEN;
            double h1 = Math.PI * (s + 1) / STUKKEN;
            for (int k = 0; k + 1 < KLEUREN.length; k++) {
                punt(bb, h0, k);
                punt(bb, h1, k);
                punt(bb, h1, k + 1);
                punt(bb, h0, k + 1);
            }
        }
        MeshData mesh = bb.buildOrThrow();
        indices = mesh.drawState().indexCount();
        boog = SkyDraw.upload("Piep Paradijs rainbow", mesh);
    }

    private static void punt(BufferBuilder bb, double hoek, int kleurIx) {
        // Spreads the rings evenly across the band: ring 0 sits at radius 44.25, ring 7 at 51.75
        // and ring 3 at about 47.46.
        float straal = (STRAAL - BREED / 2) + BREED * kleurIx / (KLEUREN.length - 1);
        // De voeten van de boog vervagen naar de grond.
        float poot = Mth.clamp((float) (Math.sin(hoek) / 0.3), 0f, 1f);
        int kleur = KLEUREN[kleurIx];
        // Alpha is the ring's coverage times the ground fade; the RGB channels are split from the
        // packed colour int.
        bb.addVertex((float) Math.cos(hoek) * straal, (float) Math.sin(hoek) * straal, 0)
                .setColor(ARGB.color(Math.round(255 * DEKKING[kleurIx] * poot),
                        kleur >> 16 & 0xFF, kleur >> 8 & 0xFF, kleur & 0xFF));
    }

    // ----------------------------------------------------------------- dev

    public static void dev(String wat) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // Any instruction without the "regenboog:" prefix, such as "info", only prints the status
        // line.
        if (wat.startsWith("regenboog:")) {
            String waarde = wat.substring("regenboog:".length());
            try {
                // "auto" restores automatic mode and "uit" pins the strength at 0. A number is
                // clamped to 0..100 and scaled, so "50" gives 0.5 and "250" gives 1.0; anything
                // else falls back to automatic.
                vast = waarde.equals("auto") ? -1
                        : waarde.equals("uit") ? 0 : Mth.clamp(Integer.parseInt(waarde), 0, 100) / 100.0F;
            } catch (NumberFormatException ignored) {
                vast = -1;
            }
        }
        mc.player.sendSystemMessage(Component.literal(
                "Regenboog: " + (vast >= 0 ? "vast op " + Math.round(vast * 100) + "%" : "auto, nu " + Math.round(doel * 100) + "%")
                        + "  |  naglans " + Math.max(0, naRegen) / 20 + " s"
                        + "  |  plek " + PiepGebied.plek("pp_anker_regenboog")
                        + (PiepGebied.wereldPlek("pp_muisjesplein") == null
                        ? "  |  (PpPlekken niet gevonden: plekken uit de indeling)" : ""))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }
}
