package nl.qualero.guhs.feature.vadsrijk.kern.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.monster.slime.SlimeModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.SlimeRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.klodderreus.Klodderreus;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.ProefKlodder;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.vfx.client.VfxPose;

/**
 * De klodder-renderer: het slijm-model, met grootte en indrukken per soort, en roze en doorzichtig
 * zodra de klodder geplofd is.
 */
public class KlodderRenderer extends MobRenderer<VadsrijkMob, KlodderRenderer.Staat, SlimeModel> {
    public static final Identifier GRIJS =
            Guhs.id("textures/vadsrijk/kern/grauwe_klodder.png");
    /** De roze textuur voor een geplofde klodder. */
    public static final Identifier ROZE = Guhs.id("textures/entity/guh_slime.png");

    /** De slijm-staat, plus of de klodder geplofd is. */
    public static class Staat extends SlimeRenderState {
        /** Zie VadsrijkMob#geplofd. */
        public boolean geplofd;
    }

    public KlodderRenderer(EntityRendererProvider.Context context) {
        super(context, new SlimeModel(context.bakeLayer(ModelLayers.SLIME)), 0.25F);
    }

    @Override
    public Staat createRenderState() {
        return new Staat();
    }

    @Override
    public void extractRenderState(VadsrijkMob e, Staat s, float pt) {
        super.extractRenderState(e, s, pt);
        // De grootte per soort; de rest is 2.
        s.size = e instanceof Klodderreus k ? k.grootte()
                : e instanceof ProefKlodder p ? p.grootte() : 2;
        // Indrukken uit de verticale snelheid; bij de reus komt de VfxPose-squish erbij.
        s.squish = (float) Mth.clamp(-e.getDeltaMovement().y * 1.5, -0.6, 0.6);
        if (e instanceof Klodderreus) {
            // Only the boss adds the VfxPose squish, with a wider limit of ±0.8.
            s.squish = Mth.clamp(
                    s.squish + VfxPose.squish(e.getId(), pt),
                    -0.8F, 0.8F);
        }
        s.geplofd = e.geplofd();
    }

    @Override
    protected float getShadowRadius(Staat s) {
        // The shadow grows with the size: size 2 gives a radius of 0.5.
        return s.size * 0.25F;
    }

    @Override
    protected void scale(Staat state, PoseStack poses) {
        // Zoals bij slime: indrukken maakt 'm breder en lager, uitrekken smaller en hoger.
        poses.scale(0.999F, 0.999F, 0.999F);
        poses.translate(0.0F, 0.001F, 0.0F);
        // Bigger sizes deform relatively less. At size 2 and squish 0.6: ss = 0.6 / 2 = 0.3 and w
        // ≈ 0.77, so width ≈ 1.54 and height ≈ 2.6. Because |squish| ≤ 0.8 and the divisor is at
        // least 1 for non-negative sizes, ss + 1 stays above zero.
        float ss = state.squish / (state.size * 0.5F + 1.0F);
        float w = 1.0F / (ss + 1.0F);
        poses.scale(w * state.size, 1.0F / w * state.size, w * state.size);
    }

    /** Geplofd: half doorzichtig. */
    @Override
    protected int getModelTint(Staat state) {
        // Alpha 0x8C is 140 of 255, about 55% opaque. It only shows because getRenderType switches
        // to a translucent type for a popped klodder.
        return state.geplofd ? 0x8CFFFFFF : super.getModelTint(state);
    }

    /** Geplofd en zichtbaar: doorzichtig renderen. */
    @Override
    protected RenderType getRenderType(
            Staat s, boolean zichtbaar, boolean doorzichtig, boolean gloeit) {
        // An invisible klodder keeps the normal path. Only a visible popped one forces the
        // translucent type.
        return super.getRenderType(s, zichtbaar, doorzichtig || s.geplofd && zichtbaar, gloeit);
    }

    @Override
    public Identifier getTextureLocation(Staat state) {
        return state.geplofd ? ROZE : GRIJS;
    }
}
