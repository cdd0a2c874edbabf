/*
 * Draws race ghosts with the shared guh renderer, but always with the ghost variant texture in a
 * translucent render type. Each ghost is tinted pale blue, or gold when isGoud() is true.
 */
package nl.qualero.guhs.feature.race.client;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.race.RaceGhostEntity;

/** Doorschijnende spookguh; een gouden spook krijgt een goudgele tint.*/
public class RaceGhostRenderer extends GuhRenderer {
    private static final Identifier TEXTURE = GuhVariant.GHOST.texture();

    public RaceGhostRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    @Nullable
    public RenderType getRenderType(LivingEntityRenderState state, Identifier texture) {
        // The texture argument is ignored, so every entity drawn here uses the ghost texture
        // whatever its own variant.
        return RenderTypes.entityTranslucent(TEXTURE);
    }

    @Override
    public int getRenderColor(GuhEntity guh, @Nullable Void related, float partialTick) {
        if(guh instanceof RaceGhostEntity ghost && ghost.isGoud()) {
            // Alpha comes first: 0.6 opacity with red 1, green 0.82 and blue 0.25 gives the gold
            // tint. The default below is fainter, at alpha 0.45, and pale blue.
            return ARGB.colorFromFloat(0.6f, 1f, 0.82f, 0.25f);
        }
        return ARGB.colorFromFloat(0.45f, 0.8f, 0.9f, 1f);
    }

    @Override
    public float getMotionAnimThreshold(GuhEntity guh) {
        return 0f;
    }
}
