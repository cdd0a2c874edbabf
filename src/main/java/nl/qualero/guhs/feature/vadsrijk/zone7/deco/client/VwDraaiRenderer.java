/*
 * Draws the moving parts of deco blocks as separate standalone part models on top of the block's
 * own model. extractRenderState copies the block state, a bounded game time, the time of day, rain
 * and light into a State. submit then turns the parts with the block's horizontal facing and picks
 * an animation by the block's def id. Each animation works out angles from time and a per-position
 * phase and passes them to draai, which rotates a part about a pivot in pixels, and to model,
 * which looks up the part's key in DELEN and submits it.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.deco.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.standalone.SimpleUnbakedStandaloneModel;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.zone7.deco.VwAnim;
import nl.qualero.guhs.feature.vadsrijk.zone7.deco.VwBlok;
import nl.qualero.guhs.feature.vadsrijk.zone7.deco.VwDefs;
import nl.qualero.guhs.feature.vadsrijk.zone7.deco.VwDraaiBlok;
import nl.qualero.guhs.world.GuhTime;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Tekent de bewegende delen van de deco-blokken als losse standalone
 * `BlockStateModelPart`s bovenop het blokmodel, elk gedraaid via de
 * `pushPose`-draai-truc rond een eigen scharnierpunt.
 */
public class VwDraaiRenderer implements BlockEntityRenderer<VwDraaiBlok.Leeg, VwDraaiRenderer.State> {

    /** Standalone-model-key per deelnaam. */
    private static final Map<String, StandaloneModelKey<BlockStateModelPart>> DELEN = new HashMap<>();
    /**
     * Cycle length in units of game time times BUIS_SNEL: 9 / 0.3 gives one capsule every 30
     * ticks, each visible for about 3.3 ticks.
     */
    public static final int BUIS_PERIODE = 9;
    private static final double BUIS_SNEL = 0.3;

    static {
        // One key per part name; the same names feed registerModels and the lookups in model.
        for (String n : VwDefs.DELEN) {
            DELEN.put(n, new StandaloneModelKey<>(() -> "guhs:block/vadswatt/" + n));
        }
    }

    /** Render state: de invoer (blok + tijd) per ding. */
    public static class State extends BlockEntityRenderState {
        /**
         * An empty id means the block is no VwBlok, and submit then draws nothing.
         */
        String id = "";
        BlockState bs;
        BlockPos pos = BlockPos.ZERO;
        double t;
        long dag;
        boolean regen;
        int licht;
    }

    public VwDraaiRenderer(BlockEntityRendererProvider.Context ctx) {}

    /** Registreert alle standalone-onderdeel-modellen (client-mod op modbus). */
    public static void registerModels(ModelEvent.RegisterStandalone event) {
        // Every key in DELEN gets a model, so a part name used in submit must appear in
        // VwDefs.DELEN or model skips it.
        for (var e : DELEN.entrySet())
            event.register(e.getValue(), SimpleUnbakedStandaloneModel.simpleModelWrapper(
                    Guhs.id("block/vadswatt/" + e.getKey())));
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    /** Leest de invoer uit het blok en de wereld. */
    @Override
    public void extractRenderState(VwDraaiBlok.Leeg be, State s, float pt, Vec3 cam,
                                   @Nullable ModelFeatureRenderer.CrumblingOverlay cb) {
        // The base extraction fills lightCoords, which licht copies below, so it has to run first.
        BlockEntityRenderer.super.extractRenderState(be, s, pt, cam, cb);
        BlockState bs = be.getBlockState();
        s.bs = bs;
        s.id = bs.getBlock() instanceof VwBlok b ? b.def.id() : "";
        s.pos = be.getBlockPos();
        Level level = be.getLevel();
        // Game time wraps every 2,400,000 ticks, keeping t bounded for the sine and angle maths;
        // pt adds the partial tick for smooth motion, and a missing level gives 0.
        s.t = level == null ? 0 : (double) (level.getGameTime() % 2_400_000L) + pt;
        // Without a level the time of day defaults to 6000, which the clock shows as 12:00 and the
        // sunflower as a sun straight overhead.
        s.dag = level == null ? 6000L : GuhTime.timeOfDay(level);
        s.regen = level != null && level.getRainLevel(pt) > 0.2f;
        s.licht = s.lightCoords;
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState cam) {
        if (s.bs == null || s.id.isEmpty()) return;
        // Switched-off blocks get t = 0, so each part freezes at its phase-only pose.
        boolean aan = VwBlok.aan(s.bs);
        double t = aan ? s.t : 0;
        float fase = VwAnim.fase(s.pos);

        pose.pushPose();
        if (s.bs.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            // Delen meedraaien met de richting van het blok.
            pose.translate(0.5, 0.5, 0.5);
            // yRot maps EAST to 90, so an east-facing block turns its parts -90 degrees about the
            // block centre.
            pose.mulPose(Axis.YP.rotationDegrees(-yRot(s.bs.getValue(BlockStateProperties.HORIZONTAL_FACING))));
            pose.translate(-0.5, -0.5, -0.5);
        }

        switch (s.id) {
            // Most cases spin one part at t times a speed in degrees per tick, plus fase * 57 so
            // that neighbouring blocks are out of step, reduced by % 360.
            case "vw_dakventilator" ->
                draai(pose, collector, s, "vw_dakventilator_schoepen", 8, 11, 8, Axis.YP, (float) ((t * 14 + fase * 57) % 360));
            case "vw_dakwindroos" -> {
                // Steady turning plus a slow swing of up to 120 degrees either way; the three
                // blades sit 120 degrees apart.
                float a = (float) ((t * 7 + 120 * Math.sin(t * 0.01 + fase)) % 360);
                for (int k = 0; k < 3; k++)
                    draai(pose, collector, s, "vw_dakwindroos_blad", 8, 9, 3, Axis.ZP, a + k * 120);
            }
            case "vw_propellerbloem" -> {
                float a = (float) ((t * 9 + fase * 57) % 360);
                // Three a-blades at 0, 120 and 240 and three b-blades offset by 60 give six
                // alternating blades.
                for (int k = 0; k < 3; k++) {
                    draai(pose, collector, s, "vw_propellerbloem_blad_a", 8, 11, 4.7, Axis.ZP, a + k * 120);
                    draai(pose, collector, s, "vw_propellerbloem_blad_b", 8, 11, 4.7, Axis.ZP, a + k * 120 + 60);
                }
            }
            case "vw_schoorsteenkap" -> draai(pose, collector, s, "vw_schoorsteenkap_kap", 8, 8, 8, Axis.YP, (float) ((t * 5 + fase * 57) % 360));
            case "vw_windwijzer" -> draai(pose, collector, s, "vw_windwijzer_vaan", 8, 8, 8, Axis.YP, aan ? VwAnim.windHoek(s.t, s.pos) : 0f);
            // Rain raises the rotor from 3 to 24 degrees per tick.
            case "vw_regenpijpturbine" -> draai(pose, collector, s, "vw_regenpijpturbine_rotor", 8, 8, 8, Axis.YP, (float) ((t * (s.regen ? 24 : 3) + fase * 57) % 360));
            case "vw_regenton" -> draai(pose, collector, s, "vw_regenton_rad", 8, 8, 0, Axis.ZP, (float) ((-t * 3 - fase * 57) % 360));
            case "vw_waslijnkatrol" -> draai(pose, collector, s, "vw_waslijnkatrol_wiel", 8, 8, 9, Axis.ZP, (float) ((t * 2.5 + fase * 57) % 360));

            case "vw_vadsklok" -> klok(pose, collector, s, aan);
            case "vw_automaatvogeltje" -> vogel(pose, collector, s, t, fase);
            case "vw_sproeibloembak" -> {
                // Twee armen, elk om het eigen scharnier.
                for (int arm = 0; arm < 2; arm++) {
                    pose.pushPose();
                    // Each arm is shifted 4.5 pixels left or right inside its own push/pop, so the
                    // pivot at x = 8 lands on that arm's own hinge; when off they rest at 180 and
                    // 0 degrees.
                    pose.translate((arm == 0 ? -4.5 : 4.5) / 16.0, 0, 0);
                    draai(pose, collector, s, "vw_sproeibloembak_arm", 8, 11, 8, Axis.YP, aan ? VwAnim.sproeiHoek(arm, s.t, s.pos) : (arm == 0 ? 180 : 0));
                    pose.popPose();
                }
            }
            case "vw_zonnebloempaneel" -> zonnebloem(pose, collector, s, aan);
            case "vw_buizenpost" -> { if (aan) buizenpost(pose, collector, s); }
            default -> {}
        }
        pose.popPose();
    }

    /** Yaw in graden per horizontale FACING. */
    private static int yRot(Direction f) {
        return switch (f) { case EAST -> 90; case SOUTH -> 180; case WEST -> 270; default -> 0; };
    }

    private static void model(PoseStack pose, SubmitNodeCollector collector, String deel, int licht) {
        StandaloneModelKey<BlockStateModelPart> k = DELEN.get(deel);
        // Unknown part names draw nothing instead of failing.
        if (k == null) return;
        collector.submitBlockModel(pose, Sheets.cutoutBlockSheet(),
                List.of(Minecraft.getInstance().getModelManager().getStandaloneModel(k)),
                BlockModelRenderState.EMPTY_TINTS, licht, OverlayTexture.NO_OVERLAY, 0);
    }

    /** Roteert rond (px,py,pz), in pixels, op een 'as' over 'hoekDeg'. */
    private static void draai(PoseStack pose, SubmitNodeCollector collector, State s, String deel,
                              double px, double py, double pz, Axis as, float hoekDeg) {
        pose.pushPose();
        // Pixels are sixteenths of a block: pivot (8, 11, 8) becomes (0.5, 0.6875, 0.5). Moving
        // there, rotating and moving back turns the part about that point.
        pose.translate(px / 16, py / 16, pz / 16);
        pose.mulPose(as.rotationDegrees(hoekDeg));
        pose.translate(-px / 16, -py / 16, -pz / 16);
        model(pose, collector, deel, s.licht);
        pose.popPose();
    }

    /** Vogel-deco: de kop kijkt wisselend rond en pikt af en toe
     * (eigen fase per vogeltje). */
    private static void vogel(PoseStack pose, SubmitNodeCollector collector, State s, double t, float fase) {
        // The head sways up to 38 degrees; while a slower sine is above 0.7, a fast twitch of up
        // to 25 degrees is added.
        float yaw = (float) (38 * Math.sin(t * 0.035 + fase)
                + (Math.sin(t * 0.011 + fase) > 0.7 ? 25 * Math.sin(t * 0.4) : 0));
        // Pecks only while another slow sine exceeds 0.85, tipping the head down by up to 28
        // degrees; the absolute sine keeps it from tipping back.
        float pik = Math.sin(t * 0.013 + fase * 2) > 0.85 ? (float) (28 * Math.abs(Math.sin(t * 0.45))) : 0;
        pose.pushPose();
        pose.translate(0.5, 0.4375, 0.375); // scharnierpunt van de kop
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        pose.mulPose(Axis.XP.rotationDegrees(-pik));
        pose.translate(-0.5, -0.4375, -0.375);
        model(pose, collector, "vw_automaatvogeltje_kop", s.licht);
        pose.popPose();
    }

    /** Vaderlandsklok: de wijzers volgen de dagtijd; stil staat hij op 10:10.
     *  De plaat schaalt mee met MAAT. */
    private static void klok(PoseStack pose, SubmitNodeCollector collector, State s, boolean loopt) {
        int maat = s.bs.hasProperty(VwBlok.MAAT) ? s.bs.getValue(VwBlok.MAAT) : 2;
        // MAAT 1, 2, 3 gives scale 1, 3, 5; without MAAT the plate uses 2, so it is drawn 3 times
        // as large.
        float schaal = maat * 2 - 1;
        double uren, minuten;
        if (loopt) {
            // Dagtijd 0..24000: 0 = 06:00.
            double tod = s.dag + (s.t - Math.floor(s.t));
            // Time 0 is 06:00, hence the +6: time 0 gives 6.0 and the hour hand at 180 degrees,
            // and time 6000 gives 0 (12 o'clock); time 6500 gives 30 minutes, the minute hand at
            // 180 degrees.
            uren = ((tod / 1000.0 + 6) % 12); // uursberekening in decimale uren
            minuten = (tod % 1000.0) * 60.0 / 1000.0;
        } else { uren = 10 + 10.0 / 60; minuten = 10; } // stil: 10:10
        pose.pushPose();
        pose.translate(0.5, 0.5, 1.0);
        // Scales X and Y only, about (0.5, 0.5, 1.0), so depth stays the same and the hands drawn
        // after it grow along with the plate.
        pose.scale(schaal, schaal, 1);
        pose.translate(-0.5, -0.5, -1.0);
        model(pose, collector, "vw_vadsklok_plaat", s.licht);
        draai(pose, collector, s, "vw_vadsklok_uur", 8, 8, 14.5, Axis.ZP, (float) (uren / 12 * 360));
        draai(pose, collector, s, "vw_vadsklok_minuut", 8, 8, 14.2, Axis.ZP, (float) (minuten / 60 * 360));
        pose.popPose();
    }

    /** Zonnebloempaneel: volgt overdag de zon en gaat open; bij een lage zon
     *  of 's nachts is de kop dicht en buigt hij voorover. */
    private static void zonnebloem(PoseStack pose, SubmitNodeCollector collector, State s, boolean loopt) {
        // Zon-boog uit de dagtijd: een dag is 24000.
        double hoek = ((s.dag + (s.t - Math.floor(s.t))) / 24000.0) * Math.PI * 2;
        double hoogte = Math.sin(hoek); // +1 zenith, 0 horizon, -1 nadir (nacht)
        // Opening ramps from 0 at a sun height of -0.05 to 1 at 0.2. At time 0 the height is 0 and
        // open is 0.2, below the 0.35 threshold, so the head stays shut until the height passes
        // about 0.04.
        float open = loopt ? (float) Math.max(0.0, Math.min(1.0, (hoogte + 0.05) / 0.25)) : 0f;
        Vector3f naar;
        // Open heads aim along the sun's arc with an upward component of at least 0.2; at time
        // 6000 the vector is (0, 1, 0), straight up.
        if (open >= 0.35f) naar = new Vector3f((float) Math.cos(hoek), (float) Math.max(0.2, hoogte), 0);
        else if (loopt) naar = new Vector3f(1, -0.25f, 0); // dicht: voorover gebogen
        else naar = new Vector3f(0, -0.3f, -1);            // uit: naar voren, iets omlaag
        naar.normalize();
        // Lichte wiegbeweging zolang hij aan staat.
        float wieg = loopt ? (float) (2.5 * Math.sin(s.t * 0.05 + VwAnim.fase(s.pos))) : 0f;
        // Rotates the part's forward -Z onto the target direction, then adds the wiggle of up to
        // 2.5 degrees about Z.
        Quaternionf q = new Quaternionf().rotationTo(new Vector3f(0, 0, -1), naar)
                .rotateZ((float) Math.toRadians(wieg));
        pose.pushPose();
        pose.translate(0.5, 19.0 / 16, 0.5);
        pose.mulPose(q);
        if (open >= 0.35f) { // open — pas bij hoog genoeg zon, voorkomt hart-knipperen bij de horizon
            // open 0.35 gives 0.7075 and full open gives 1.0, in X and Y only, about the pivot.
            float sch = 0.55f + 0.45f * open;
            pose.scale(sch, sch, 1); // ontluiken naarmate de zon hoger staat
        }
        pose.translate(-0.5, -19.0 / 16, -0.5);
        if (open >= 0.35f) { // open: kop, dan hart
            model(pose, collector, "vw_zonnebloempaneel_kop_open", s.licht);
            model(pose, collector, "vw_zonnebloempaneel_hart", 15728880); // volle helderheid
        } else model(pose, collector, "vw_zonnebloempaneel_kop_dicht", s.licht); // dicht: alleen de gesloten kop
        pose.popPose();
    }

    /** Buizenpost: een capsule schuift door de aangesloten buizen, binnen via
     *  de ene kant en weer naar buiten via de andere, eens per periode. */
    private static void buizenpost(PoseStack pose, SubmitNodeCollector collector, State s) {
        Direction van = null, naar = null;
        // Sides with a negative step (DOWN, NORTH, WEST) fill van first and positive ones fill
        // naar; extra sides fill whichever slot is still empty. NORTH and SOUTH give van NORTH and
        // naar SOUTH, while two positive sides give naar to the first in RICHTING order and van to
        // the second.
        for (int i = 0; i < 6; i++) {
            if (!s.bs.getValue(VwBlok.KANT[i])) continue;
            Direction d = VwBlok.RICHTING[i];
            int stap = d.getStepX() + d.getStepY() + d.getStepZ();
            if (stap < 0 && van == null) van = d;
            else if (stap > 0 && naar == null) naar = d;
            else if (van == null) van = d;
            else if (naar == null) naar = d;
        }
        if (van == null && naar == null) return; // geen aansluitingen: er rijdt niets
        // Fase uit de positie, zodat naburige blokken na elkaar aan de beurt zijn.
        double g = s.t * BUIS_SNEL - (s.pos.getX() + s.pos.getY() + s.pos.getZ());
        // The floor-based modulo keeps u in [0, 9) even for a negative g. Each step of 1 in x + y
        // + z delays a block by 1 / 0.3, about 3.3 ticks, which is exactly how long a capsule is
        // visible, so a neighbour starts as the previous one leaves.
        double u = g - Math.floor(g / BUIS_PERIODE) * BUIS_PERIODE;
        if (u >= 1) return; // tussen de vertrekken in
        Direction kant;
        double r; // 0 = in het midden, 0.5 = tegen de rand
        // The first half slides from the van edge (r 0.5) to the centre, the second half from the
        // centre out to naar; a missing side skips its half.
        if (u < 0.5) { if (van == null) return; kant = van;  r = 0.5 - u; }
        else {         if (naar == null) return; kant = naar; r = u - 0.5; }
        pose.pushPose();
        pose.translate(0.5 + kant.getStepX() * r, 0.5 + kant.getStepY() * r, 0.5 + kant.getStepZ() * r);
        // Z-axis sides get no turn; X and Y sides rotate 90 degrees so the capsule's length lies
        // along the tube.
        if (kant.getAxis() == Direction.Axis.X) pose.mulPose(Axis.YP.rotationDegrees(90)); // lengte langs de koker
        else if (kant.getAxis() == Direction.Axis.Y) pose.mulPose(Axis.XP.rotationDegrees(90));
        pose.translate(-0.5, -0.5, -0.5);
        model(pose, collector, "vw_buizenpost_capsule", 15728880); // lichtgevende capsule
        pose.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(VwDraaiBlok.Leeg be) {
        BlockState bs = be.getBlockState();
        double groot = bs.hasProperty(VwBlok.MAAT) ? (double) bs.getValue(VwBlok.MAAT) : 1;
        // Inflates the block box by MAAT blocks on every side (1 without MAAT) so the enlarged
        // clock plate is not culled; MAAT 3 gives a cube 7 blocks wide.
        return new AABB(be.getBlockPos()).inflate(groot);
    }
}
