/*
 * A beneficial mob effect with the colour 0xCDB892, plus a static helper that reports whether an
 * entity currently has the STIL effect registered in GatenkaasFeature.
 */
package nl.qualero.guhs.feature.gatenkaas;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class StilEffect extends MobEffect {

    public StilEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xCDB892);
    }

    public static boolean isStil(LivingEntity entity) {
        return entity.hasEffect(GatenkaasFeature.STIL);
    }
}
