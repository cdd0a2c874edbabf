/*
 * Renders the pumpkin carriage through the inherited rider renderer and adds two mice that move
 * separately from it. The work happens in two steps. First, addRenderData takes this carriage's
 * mice from Z9RijdierenClient, interpolates them by the partial tick and stores one row per mouse
 * in the render state. Then adjustModelBonesForRender reads those rows and moves, scales or hides
 * bones muis_l and muis_r.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.rijdieren.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.client.EconomieClient;
import nl.qualero.guhs.feature.vadsrijk.zone9.rijdieren.Muizen;

/**
 * De Pompoenkoets: de gewone rijdierrenderer, plus de twee muizen, die los van de koets bewegen
 * en op hun eigen bot worden gelegd.
 */
public class KoetsRenderer extends EconomieClient.RijdierRenderer {
    /**
     * Each row holds x, y and z, a yaw from Muizen.inModel, and a fifth value: the interpolated
     * visibility, used as scale.
     */
    private static final DataTicket<float[][]> MUIZEN = DataTicket.create("guhs_vr_z9_koets_muizen", float[][].class);
    /**
     * Index i matches row i of MUIZEN and m.muizen[i].
     */
    private static final String[] BOT = {"muis_l", "muis_r"};
    /** Gekwadrateerde afstand tot de camera waarboven de muizen niet meer getekend worden. */
    private static final double VER_SQ = 48 * 48;

    public KoetsRenderer(EntityRendererProvider.Context context) {
        super(context, RijdierSoort.POMPOENKOETS);
        this.shadowRadius = 1.0f;
    }

    @Override
    public void addRenderData(RijdierEntity r, @Nullable Void related, LivingEntityRenderState state, float pt) {
        super.addRenderData(r, related, state, pt);
        // Compared squared, so 48 * 48 = 2304 means 48 blocks. Preview, silhouette or farther
        // carriages store no data.
        Muizen m = r.voorbeeld || r.silhouet || state.distanceToCameraSq > VER_SQ
                ? null : Z9RijdierenClient.muizen(r);
        if (m == null) return;

        float[][] uit = new float[2][];
        // The body yaw is interpolated once and shared by both mice as the reference for inModel.
        float yaw = Mth.rotLerp(pt, r.yBodyRotO, r.yBodyRot);
        for (int i = 0; i < 2; i++) {
            Muizen.Muis x = m.muizen[i];
            float[] p = Muizen.inModel(x.op(pt), Mth.rotLerp(pt, x.yawO, x.yaw), r.getPosition(pt), yaw);
            uit[i] = new float[] {p[0], p[1], p[2], p[3], Mth.lerp(pt, x.zichtO, x.zicht)};
        }
        state.addGeckolibData(MUIZEN, uit);
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots bones) {
        super.adjustModelBonesForRender(info, bones);
        // Null when addRenderData stored nothing; then both bones are hidden.
        float[][] m = info.getOrDefaultGeckolibData(MUIZEN, null);
        for (int i = 0; i < 2; i++) {
            // Zonder muisdata, of met een bijna onzichtbare muis, wordt het bot niet getekend.
            float[] p = m == null ? null : m[i];
            final float[] q = p;
            bones.ifPresent(BOT[i], b -> {
                // Example: a visibility of 0.01 skips the bone and all its children.
                if (q == null || q[4] <= 0.02f) {
                    b.skipRender(true).skipChildrenRender(true);
                    return;
                }
                // Blokken naar modelpixels (x16), met x en z gespiegeld.
                b.setTranslateX(-q[0] * 16f).setTranslateY(q[1] * 16f).setTranslateZ(-q[2] * 16f)
                 .setRotY(q[3]).setScale(q[4], q[4], q[4]);
            });
        }
    }

    @Override
    protected AABB getBoundingBoxForCulling(RijdierEntity r) {
        // Widens culling by 2.5 blocks on each horizontal side and 1.5 blocks vertically.
        return super.getBoundingBoxForCulling(r).inflate(2.5, 1.5, 2.5);
    }
}
