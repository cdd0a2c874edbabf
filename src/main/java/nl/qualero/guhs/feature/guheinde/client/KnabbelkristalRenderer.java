/*
 * Draws the nibble crystal with the game's own end crystal renderer, unchanged; the constructor
 * only passes the context on, so it looks exactly like an end crystal.
 */
package nl.qualero.guhs.feature.guheinde.client;

import net.minecraft.client.renderer.entity.EndCrystalRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

/** Tekent het knabbelkristal: een eindkristal, zoals het spel dat tekent. */
public class KnabbelkristalRenderer extends EndCrystalRenderer {
    public KnabbelkristalRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
