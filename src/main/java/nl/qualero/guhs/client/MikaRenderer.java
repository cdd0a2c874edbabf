package nl.qualero.guhs.client;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import nl.qualero.guhs.entity.MikaEntity;

/** Tekent een mika (en wat een mika-lijf deelt, zoals het larfje). */
public class MikaRenderer extends EntityRenderer<MikaEntity, LivingEntityRenderState> {
    public MikaRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.5f;
    }

    @Override
    public LivingEntityRenderState createRenderState() {
        return new LivingEntityRenderState();
    }

    @Override
    public void extractRenderState(MikaEntity mika, LivingEntityRenderState state, float partialTick) {
        super.extractRenderState(mika, state, partialTick);
        state.bodyRot = mika.yBodyRot;
        state.yRot = mika.getYRot();
        state.xRot = mika.getXRot();
        state.isBaby = mika.isBaby();
    }
}
