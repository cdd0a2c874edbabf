/*
 * Draws the Opper-Mika with MikaRenderer, scaled up by withScale(2.0f) and given a larger shadow
 * radius of 1.0 block.
 */
package nl.qualero.guhs.feature.guheinde.client;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import nl.qualero.guhs.client.MikaRenderer;

/** Tekent de Opper-Mika: het mika-model, twee keer zo groot als een gewone mika (2,4 tegen 1,2 hoog). */
public class OpperMikaRenderer extends MikaRenderer {
    public OpperMikaRenderer(EntityRendererProvider.Context context) {
        super(context);
        withScale(2.0f);
        this.shadowRadius = 1.0f;
    }
}
