/*
 * A Z3Doel raid target whose GeckoLib looping animation depends on its entity type and state:
 * wheels roll by facing, runners idle or sit, and knights wobble in state 3. A second controller
 * plays nothing by itself and only runs one-shot animations triggered by name. bind calls koppel
 * twice, first with the boss and then with a null holder and the value 80.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.raid;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;

/**
 * A raid target built on Z3Doel, with its own animations per entity type.
 */
public class RaidDoel extends Z3Doel {

    public RaidDoel(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    RaidDoel bind(Z8RaidBaas baas, int nr, double vads, Vec3 kans) {
        koppel(baas, nr, vads, kans);
        koppel((Z3Doel.Doelhouder) null, nr, 80, vads, kans);
        return this;
    }

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation ROL_L = RawAnimation.begin().thenLoop("rol_l");
    private static final RawAnimation ROL_R = RawAnimation.begin().thenLoop("rol_r");
    private static final RawAnimation ZIT = RawAnimation.begin().thenLoop("zit");
    private static final RawAnimation WIEBEL = RawAnimation.begin().thenLoop("wiebel");

    /** The looping animation for this type and state. */
    private RawAnimation lus() {
        EntityType<?> t = getType();
        // wrapDegrees maps the body yaw into [-180, 180); a yaw of -45 gives ROL_L and 120 gives
        // ROL_R.
        if (t == Z8RaidRegistry.WIEL.get()) return Math.abs(Mth.wrapDegrees(yBodyRot)) < 90 ? ROL_L : ROL_R;
        if (t == Z8RaidRegistry.LOPER.get()) return stand() == 0 ? IDLE : ZIT;
        if (t == Z8RaidRegistry.RIDDER.get()) return stand() == 3 ? WIEBEL : IDLE;
        return IDLE;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("idle", 3, state -> state.setAndContinue(lus())));
        // action layer: only triggered animations
        AnimationController<RaidDoel> actie = new AnimationController<>("actie", 2, state -> PlayState.STOP);
        // Each name is registered as a one-shot animation of the same name in the model.
        for (String a : new String[]{"open", "klop", "schiet", "pomp", "grijp"})
            actie.triggerableAnim(a, RawAnimation.begin().thenPlay(a));
        controllers.add(actie);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double d) {
        // Rendered up to 192 blocks away.
        return d < 192 * 192.0;
    }
}
