package nl.qualero.guhs.feature.vadsrijk.vfx;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;

import java.util.List;

import net.minecraft.world.entity.Entity;

import nl.qualero.guhs.feature.vadsrijk.bazen.mika.MikaSpion;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.klodderreus.Klodderreus;
import nl.qualero.guhs.feature.vadsrijk.tmodels.KlodderGeo;

/**
 * De VFX-animaties van een baas: zes standaard-clips als triggerbare animaties op een eigen
 * GeckoLib-controller.
 */
public final class BaasAnims {

    /** De controller voor baas-VFX. */
    public static final String CONTROLLER = "vfx";

    /** De standaard-clips, elk een {@code triggerableAnim} op de {@link #CONTROLLER}. */
    public static final List<String> STANDAARD = List.of(
        "vfx_windup", "vfx_treffer", "vfx_geraakt", "vfx_fase", "vfx_woede", "vfx_juich");

    private BaasAnims() {
    }

    /** Registreert de VFX-controller; die speelt niets uit zichzelf, de clips worden alleen getriggerd. */
    public static <T extends GeoAnimatable> void controllers(AnimatableManager.ControllerRegistrar controllers) {
        // Transition time is 2 ticks. The state handler always returns STOP, so only triggered
        // clips ever play on this controller.
        AnimationController<T> ctrl = new AnimationController<>(CONTROLLER, 2, state -> PlayState.STOP);
        // The windup is registered on its own with thenPlayAndHold, so it holds its last frame.
        // The loop below would register it as a play-once clip.
        ctrl.triggerableAnim("vfx_windup", RawAnimation.begin().thenPlayAndHold("vfx_windup"));
        for (String anim : STANDAARD) {
            // vfx_windup staat hierboven al en blijft op zijn laatste frame staan.
            if (!anim.equals("vfx_windup")) {
                ctrl.triggerableAnim(anim, RawAnimation.begin().thenPlay(anim));
            }
        }
        controllers.add(ctrl);
    }

    /** Speelt clip {@code anim} op {@code e}: {@code vfx_…} op de {@link #CONTROLLER}, andere op
     *  {@code "actie"}. De spion krijgt niets; de klodderreus speelt vfx-clips via {@link KlodderGeo}. */
    public static void speel(Entity e, String anim) {
        // A null or empty clip name, a non-GeoEntity or a MikaSpion ends here. Nothing is
        // triggered on the GeckoLib controllers.
        if (!(e instanceof GeoEntity g) || anim == null || anim.isEmpty() || e instanceof MikaSpion) {
            // In that case, a Klodderreus still gets its vfx clips through KlodderGeo. Every other
            // clip is dropped.
            if (e instanceof Klodderreus && anim != null && anim.startsWith("vfx_")) {
                KlodderGeo.speel(e, anim);
            }
            return;
        }
        // Clips without the "vfx_" prefix go to the "actie" controller, which this class does not
        // register.
        g.triggerAnim(anim.startsWith("vfx_") ? CONTROLLER : "actie", anim);
    }
}
