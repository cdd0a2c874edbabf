/*
 * A beneficial status effect that defines only its category and particle colour, with no behaviour
 * of its own.
 */
package nl.qualero.guhs.feature.blub.klus;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Fris en blij: een Guh die net in het blub-badje heeft gebadderd. Zolang het effect loopt, komt
 * hij niet opnieuw badderen (zie {@link BlubBadjeBlock}).
 */
public class FrisEnBlijEffect extends MobEffect {

    public FrisEnBlijEffect() {
        // 0x9FE3FF: badwater-blauw.
        super(MobEffectCategory.BENEFICIAL, 0x9FE3FF);
    }
}
