package nl.qualero.guhs.feature.vadsrijk.zone9.decor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.contra.client.Z9Vox;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Ids;
import nl.qualero.guhs.feature.vadsrijk.zone9.decor.Z9DecorBlok;
import nl.qualero.guhs.feature.vadsrijk.zone9.decor.Z9DecorStand;
import nl.qualero.guhs.feature.vadsrijk.zone9.decor.Z9Vorm;
import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9WereldPlekken;

import org.joml.AxisAngle4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Tekent de ankers van het zone-9-decor: de voxelwerken uit [Z9Vox], het
 * slotbord waarvan de letters één voor één verschijnen naarmate de
 * [Z9DecorStand] ze onthult, de draaiende spiegel met de dubbelganger van
 * de speler, en het ezelsoor.
 */
public class Z9DecorRenderer implements BlockEntityRenderer<Z9DecorBlok.Anker, Z9DecorRenderer.State> {

    /** De zichtafstand van decor en ezelsoor. */
    static final double ZICHT = 160.0;
    /** Slotborden en spiegels hebben een eigen, kortere grens. */
    static final double BORD = 48.0;
    /**
     * The mirror's own view limit, used by shouldRender.
     */
    static final double POEL = 32.0;

    /** Goud voor de tekst op het slotbord. */
    private static final int GOUD = 0xFFF0C23C;

    /** De donkere rand om de gouden tekst. */
    private static final int GOUD_RAND = 0xFF6B4408;

    // schaal van de bordtekst in wereldmaat.
    private static final float TEKST = 0.0175f;
    // de breedte waarop de regels omslaan (vóór de schaling).
    private static final int BREED = 128;

    /**
     * Filled in extractRenderState and read only in submit.
     */
    public static class State extends BlockEntityRenderState {
        Z9DecorBlok.Anker be;
        Z9DecorBlok.Soort soort;
        int nr;
        float pt;
        float afstand;
        double tijd;
        final Vector3f kijk = new Vector3f();
        int licht;
        EntityRenderState dubbel;
        Vec3 dubbelOp = Vec3.ZERO;
        float dubbelYaw;
    }

    public Z9DecorRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    /**
     * The anchor's drawing reaches far past its block, so the camera-distance checks in
     * shouldRender decide visibility.
     */
    public boolean shouldRenderOffScreen() {
        return true;
    }

    public int getViewDistance() {
        return 256;
    }

    @Override
    public boolean shouldRender(Z9DecorBlok.Anker be, Vec3 camera) {
        Z9DecorBlok.Soort s = be.soort();
        // An anchor without a kind draws nothing.
        if (s == null) {
            return false;
        }
        // bij decor telt de afstand vanuit het midden van het werk, niet
        // vanuit het blok zelf.
        return Vec3.atCenterOf(s == Z9DecorBlok.Soort.DECOR ? midden(be) : be.getBlockPos())
                .closerThan(camera, s == Z9DecorBlok.Soort.SLOTBORD ? BORD
                        : s == Z9DecorBlok.Soort.SPIEGEL ? POEL : ZICHT);
    }

    /**
     * Het midden van het sprookje bij dit anker. Zonder nummer, of als dat
     * midden niet binnen 96 blokken van het anker ligt, het anker zelf.
     */
    private static BlockPos midden(Z9DecorBlok.Anker be) {
        int nr = be.nr();
        BlockPos p = be.getBlockPos();
        // nr is 1-based. Zero or below means no fairy tale, so the anchor itself is used.
        if (nr < 1) {
            return p;
        }
        Z9WereldPlekken.Sprookje s = Z9WereldPlekken.SPROOKJES.get(nr - 1);
        BlockPos m = new BlockPos(s.x(), s.y(), s.z());
        // An anchor more than 96 blocks from its fairy tale falls back to its own position.
        return p.closerThan(m, 96.0) ? m : p;
    }

    @Override
    public AABB getRenderBoundingBox(Z9DecorBlok.Anker be) {
        BlockPos p = be.getBlockPos();
        Z9DecorBlok.Soort s = be.soort();
        if (s == null) {
            return new AABB(p);
        }
        // een marge voor draaiende delen en tekst.
        return switch (s) {
            case SLOTBORD -> new AABB(p).inflate(1, 1, 1);
            case SPIEGEL -> new AABB(p).inflate(7, 4, 7);
            // A box of 61 × 93 × 61 blocks around the anchor.
            case EZELSOOR -> new AABB(p).inflate(30, 46, 30);
            case DECOR -> doos(be);
        };
    }

    // De doos omvat alle getoonde delen van het werk, elk met zijn straal.
    private static AABB doos(Z9DecorBlok.Anker be) {
        Vec3 m = Vec3.atLowerCornerOf(midden(be));
        Z9Vox v = Z9Vox.van(naam(be.nr()));
        AABB b = new AABB(m, m.add(1, 1, 1));
        if (v == null) {
            return b;
        }
        for (Z9Vox.Deel d : v.delen) {
            // Only parts visible under the current stand widen the box, so it grows as parts
            // appear.
            if (getoond(d.d, be.nr() - 1, 0.0f)) {
                double r = straal(d);
                Vec3 h = m.add(d.d.px(), d.d.py(), d.d.pz());
                b = b.minmax(new AABB(h, h).inflate(r));
            }
        }
        return b;
    }

    // de straal van een deel wordt één keer berekend.
    private static final Map<Z9Vox.Deel, Float> STRAAL = new WeakHashMap<>();
    private static final float SPIEGELVLAK = -0.12f;

    private static float straal(Z9Vox.Deel d) {
        return STRAAL.computeIfAbsent(d, q -> q.d.straal());
    }

    // de naam van het voxelmodel van werk [nr].
    private static String naam(int nr) {
        // For example, 7 becomes "decor_07" and 12 becomes "decor_12".
        return nr < 10 ? "decor_0" + nr : "decor_" + nr;
    }

    /**
     * De open-waarde van een deel op dit moment, per groep uit de stand;
     * overige groepen staan altijd open.
     */
    private static float open(Z9Vorm.Deel d, int i, float pt) {
        Z9DecorStand s = Z9DecorClient.STAND;
        // Group 0 follows the wings of work i with the part's wait. Group 1 is the waaier, shared
        // by all works. Group 2 is beschuit.
        return switch (d.groep()) {
            case 0 -> s.vleugel(i, d.wacht(), pt);
            case 1 -> s.waaier(d.wacht(), pt);
            case 2 -> s.beschuit(pt);
            default -> 1.0f;
        };
    }

    /**
     * Blijft dit deel in beeld? Groep 3 altijd, groep 2 alleen als hij open
     * is, de lagere groepen als ze altijd getoond worden of open zijn.
     */
    private static boolean getoond(Z9Vorm.Deel d, int i, float pt) {
        // Because && binds tighter than ||, these are three alternatives. Groups above 3 never
        // show.
        return d.groep() == 3
                || d.groep() == 2
                        && Z9DecorRenderer.open(d, i, pt) > 0.0f
                || d.groep() < 2
                        && (d.toon() || Z9DecorRenderer.open(d, i, pt) > 0.0f);
    }

    @Override
    public void extractRenderState(Z9DecorBlok.Anker be, State s, float partialTick, Vec3 camera,
            @Nullable ModelFeatureRenderer.CrumblingOverlay breaking) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, camera, breaking);
        s.be = be;
        s.soort = be.soort();
        s.nr = be.nr();
        s.pt = partialTick;
        // This is cleared every frame, so the double vanishes once the player walks away.
        s.dubbel = null;
        Level level = be.getLevel();
        BlockPos p = be.getBlockPos();
        // 240000 is a multiple of 100, so wijzer's 100-tick cycle does not jump when game time
        // wraps. The modulo also keeps the value small for float maths.
        s.tijd = level == null ? 0.0 : (double) (level.getGameTime() % 240000L) + partialTick;
        // Camera offset from the block's lower corner; its length is the distance handed to the
        // voxel drawing.
        s.kijk.set((float) (camera.x - p.getX()), (float) (camera.y - p.getY()), (float) (camera.z - p.getZ()));
        s.afstand = s.kijk.length();
        if (level == null || s.soort == null) {
            return;
        }
        // het licht van groot werk komt van boven het werk, niet van het anker.
        s.licht = switch (s.soort) {
            case EZELSOOR -> LevelRenderer.getLightCoords(level, p.above(8));
            case DECOR -> LevelRenderer.getLightCoords(level, midden(be).above(34));
            default -> s.lightCoords;
        };
        if (s.soort == Z9DecorBlok.Soort.SPIEGEL) {
            dubbelganger(be, s, partialTick);
        }
    }

    // Legt de dubbelganger vast als de speler dicht genoeg bij de spiegel staat.
    private static void dubbelganger(Z9DecorBlok.Anker be, State s, float pt) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.player.isSpectator() || mc.player.isInWater()) {
            return;
        }
        Vec3 o = mc.player.getPosition(pt);
        Vec3 d = o.subtract(Vec3.atLowerCornerOf(be.getBlockPos())).subtract(0.5, 0.0, 0.5);
        // 72.25 is 8.5 squared: within 8.5 blocks of the block centre horizontally and 5 blocks
        // vertically.
        if (d.x * d.x + d.z * d.z > 72.25 || Math.abs(d.y) > 5.0) {
            return;
        }
        s.dubbel = mc.getEntityRenderDispatcher().extractEntity(mc.player, pt);
        // The double has no shadow and no name tag.
        s.dubbel.shadowPieces.clear();
        s.dubbel.nameTag = null;
        // The y value mirrors the player below the surface. A player standing 2 blocks above the
        // block base appears at -2.24.
        s.dubbelOp = new Vec3(d.x + 0.5, -0.24f - d.y, d.z + 0.5);
        s.dubbelYaw = Mth.rotLerp(pt, mc.player.yBodyRotO, mc.player.yBodyRot);
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (s.soort == null || s.be == null) {
            return;
        }
        switch (s.soort) {
            case SLOTBORD -> bord(s, pose, collector);
            case SPIEGEL -> spiegel(s, pose, collector, camera);
            case EZELSOOR -> Z9EzelsoorTekening.teken(s.be, s, pose, collector);
            case DECOR -> decor(s, pose, collector);
            default -> {
            }
        }
    }

    // zacht in en uit over [0, 1].
    private static float zacht(float t) {
        // Cubic ease in and out: 0 → 0, 0.25 → 0.0625, 0.5 → 0.5, 1 → 1.
        return t < 0.5f ? 4.0f * t * t * t : 1.0f - (float) Math.pow(-2.0f * t + 2.0f, 3.0) / 2.0f;
    }

    private static void decor(State s, PoseStack pose, SubmitNodeCollector collector) {
        Z9Vox v = Z9Vox.van(naam(s.nr));
        if (v == null) {
            return;
        }
        BlockPos m = midden(s.be);
        BlockPos p = s.be.getBlockPos();
        float mx = m.getX() - p.getX();
        float my = m.getY() - p.getY();
        float mz = m.getZ() - p.getZ();
        int i = s.nr - 1;
        Z9Vox.Vel vel = new Z9Vox.Vel(s.licht, s.afstand);
        for (Z9Vox.Deel d : v.delen) {
            if (!getoond(d.d, i, s.pt)) {
                continue;
            }
            float o = open(d.d, i, s.pt);
            float schaal = 1.0f;
            float hoek;
            switch (d.d.groep()) {
                case 2 -> {
                    // groep 2 draait niet maar groeit.
                    hoek = 0.0f;
                    // Scale runs with the open value; getoond has already dropped parts at 0.
                    schaal = o;
                }
                case 3 -> hoek = wijzer(d.d, i, s);
                default -> {
                    hoek = d.d.dicht() + (d.d.open() - d.d.dicht()) * zacht(o);
                    if (o >= 1.0f) {
                        // eenmaal open: een uitdempende tril en een zacht wiegen.
                        float na = Z9DecorClient.STAND.sinds(i, s.pt) - d.d.wacht() - 40.0f;
                        // The shake applies only to group 0 and lasts 60 ticks. Its amplitude of
                        // 2.2 decays by e^-0.08 per tick, to about a tenth after 30 ticks.
                        float tril = d.d.groep() == 0 && na >= 0.0f && na < 60.0f
                                ? 2.2f * (float) Math.exp(-na * 0.08) * Mth.sin(na * 0.9f) : 0.0f;
                        // The phase from px keeps parts from swaying in step.
                        hoek += 0.35f * Mth.sin((float) (s.tijd * 0.035 + d.d.px())) + tril - 0.4f;
                    }
                }
            }
            vel.deel(d, mx, my, mz, hoek, schaal, s.kijk);
        }
        vel.verstuur(pose, collector);
    }

    /**
     * De hoek van een wijzer: een korte zwaai aan het eind van elke 100
     * tikken, en na een nieuw bevel eerst zacht terug naar nul en daarna weer
     * naar zijn stand.
     */
    private static float wijzer(Z9Vorm.Deel d, int i, State s) {
        float t = (float) (s.tijd % 100.0);
        float h = d.dicht();
        if (t > 90.0f) {
            // In the last 10 ticks of each 100 the hand swings out and back, by up to 3.5 at t =
            // 95.
            h -= 3.5f * Mth.sin((t - 90.0f) / 10.0f * Mth.PI);
        }
        float na = Z9DecorClient.STAND.sinds(i, s.pt);
        if (na >= 0.0f && na < 140.0f) {
            // The factor is 1 at na = 0, 0 from 40 to 110 and 1 again from 140, so the hand rests
            // at zero in between.
            h *= 1.0f - Z9DecorRenderer.zacht(Math.clamp(na / 40.0f, 0.0f, 1.0f))
                    + Z9DecorRenderer.zacht(Math.clamp((na - 110.0f) / 30.0f, 0.0f, 1.0f));
        }
        return h;
    }

    // de omgeslagen regels per werk, opnieuw gesplitst zodra de vertaalde
    // tekst verandert.
    private static final Map<Integer, List<FormattedCharSequence>> REGELS = new HashMap<>();
    private static final Map<Integer, String> TEKSTEN = new HashMap<>();

    private static List<FormattedCharSequence> regels(int i, Font font) {
        String t = Component
                .translatable("vadsrijk.z9decor.slot." + Z9Ids.SPROOKJES.get(i)).getString();
        // Lines are re-split only when the translated string changes, for example after a language
        // switch.
        if (!t.equals(TEKSTEN.get(i))) {
            TEKSTEN.put(i, t);
            REGELS.put(i, font.split(Component.literal(t), BREED));
        }
        return REGELS.get(i);
    }

    /**
     * De eerste [n] tekens van de regel, met hun opmaak.
     */
    private static FormattedCharSequence begin(FormattedCharSequence f, int n) {
        // The counter is made per accept call, so the sequence can be drawn again each frame.
        return sink -> {
            int[] k = {0};
            // The first n characters are passed on. Later ones are skipped by returning true,
            // which keeps the walk going without drawing.
            return f.accept((pos, style, c) -> k[0]++ >= n || sink.accept(pos, style, c));
        };
    }

    private static int lengte(FormattedCharSequence f) {
        int[] k = {0};
        f.accept((pos, style, c) -> {
            k[0]++;
            return true;
        });
        return k[0];
    }

    /** De tekst van het slotbord, zo ver als de stand de letters al onthult. */
    private static void bord(State s, PoseStack pose, SubmitNodeCollector collector) {
        int i = s.nr - 1;
        int n = Z9DecorClient.STAND.letters(i, 999);
        if (n <= 0) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        List<FormattedCharSequence> r = regels(i, font);

        pose.pushPose();
        // 0.875 + 0.3125 = 1.1875 blocks above the block base.
        pose.translate(0.5f, 0.875f + 0.3125f, 0.5f);
        pose.mulPose(Axis.YP.rotationDegrees(-s.be.getBlockState().getValue(Z9DecorBlok.FACING).toYRot()));
        // net voor het bordvlak
        pose.translate(0.0f, 0.0f, 0.043250002f);
        // The negative y scale turns the font's downward y into downward in the world.
        pose.scale(TEKST, -TEKST, TEKST);
        // Lines are 10 units apart and centred as a block; 3 lines start at y = -14.5.
        float y = -r.size() * 5.0f + 0.5f;
        for (FormattedCharSequence f : r) {
            int l = lengte(f);
            // n counts down over the lines. With 12 letters and lines of 8 and 10, the first line
            // is full, the second shows 4 letters and later lines are empty.
            if (n > 0) {
                // een regel die nog niet helemaal onthuld is, toont alleen zijn begin.
                collector.submitText(pose, -font.width(f) / 2.0f, y,
                        n >= l ? f : begin(f, n), false,
                        Font.DisplayMode.POLYGON_OFFSET, 0xF000F0, GOUD, 0, GOUD_RAND);
            }
            n -= l;
            y += 10.0f;
        }
        pose.popPose();
    }

    /**
     * Het spiegelmodel draait langzaam in een cirkel om het anker; daaronder
     * staat de dubbelganger van de speler.
     */
    private static void spiegel(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        Z9Vox v = Z9Vox.van("spiegel");
        if (v != null) {
            double a = s.tijd * 0.012;
            // A circle of radius 3 around the block centre, one turn per about 524 ticks (2π /
            // 0.012).
            float x = 0.5f + 3.0f * (float) Math.cos(a);
            float z = 0.5f + 3.0f * (float) Math.sin(a);
            Z9Vox.Vel vel = new Z9Vox.Vel(s.licht, s.afstand);
            vel.los(v.delen.get(0), x, -0.17999999f, z, -(float) Math.toDegrees(a), 180.0f);
            vel.verstuur(pose, collector);
        }

        if (s.dubbel != null) {
            // de dubbelganger staat gespiegeld onder het vlak.
            float y = (float) Math.toRadians(s.dubbelYaw);
            pose.pushPose();
            pose.translate(s.dubbelOp.x, s.dubbelOp.y, s.dubbelOp.z);
            // A half turn about the direction the body faces (-sin, 0, cos of the body yaw) turns
            // the double upside down while it keeps its heading.
            pose.mulPose(new Quaternionf(
                    new AxisAngle4f(Mth.PI, -Mth.sin(y), 0.0f, Mth.cos(y))));
            Minecraft.getInstance().getEntityRenderDispatcher()
                    .submit(s.dubbel, camera, 0, 0, 0, pose, collector);
            pose.popPose();
        }
    }
}
