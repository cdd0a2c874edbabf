/*
 * Renders the hungry enderguh entirely through GuhRenderer and adds nothing of its own, so its
 * look follows how that renderer handles the guh's variant.
 */
package nl.qualero.guhs.feature.guheinde.client;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import nl.qualero.guhs.client.GuhRenderer;

/** Tekent de hongerige enderguh: een guh, met de textuur van zijn variant. */
public class HongerigeEnderguhRenderer extends GuhRenderer {
    public HongerigeEnderguhRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
