package nl.qualero.guhs.feature.vadsrijk.tmodels;

import com.geckolib.animatable.GeoReplacedEntity;
import com.geckolib.animatable.SingletonGeoAnimatable;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.world.entity.Entity;

import nl.qualero.guhs.feature.vadsrijk.vfx.BaasAnims;

/**
 * De .geo-animatables voor de klodders: één voor de reus en één voor de
 * kleine klodders. De animatiestand komt binnen via de dataticks hieronder.
 */
public final class KlodderGeo implements GeoReplacedEntity {

    /**
     * Two shared instances. The reus flag decides which controllers registerControllers adds:
     * giant poses plus actions, or only the small-klodder poses.
     */
    public static final KlodderGeo REUS = new KlodderGeo(true);
    public static final KlodderGeo KLEIN = new KlodderGeo(false);

    public static final DataTicket<Boolean> GEPLOFD = DataTicket.create("guhs_tm_geplofd", Boolean.class);
    public static final DataTicket<Boolean> LUCHT = DataTicket.create("guhs_tm_lucht", Boolean.class);
    public static final DataTicket<Boolean> LAND = DataTicket.create("guhs_tm_land", Boolean.class);
    public static final DataTicket<Boolean> ROLT = DataTicket.create("guhs_tm_rolt", Boolean.class);

    /** Alle acties die de reus kan spelen (ook via /models anim); acties met
     * het voorvoegsel "vfx_" lopen via de vfx-controller. */
    public static final String[] ACTIES = {
            "spuug", "brul", "aanloop",
            "vfx_windup", "vfx_treffer", "vfx_geraakt", "vfx_fase", "vfx_woede", "vfx_juich"
    };

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation SPRONG = RawAnimation.begin().thenLoop("sprong");
    private static final RawAnimation LANDT = RawAnimation.begin().thenPlayAndHold("land");
    private static final RawAnimation ROL = RawAnimation.begin().thenLoop("rol");
    private static final RawAnimation BLIJ = RawAnimation.begin().thenLoop("blij");
    private static final RawAnimation HOP = RawAnimation.begin().thenLoop("hop");

    private final boolean reus;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private KlodderGeo(boolean reus) {
        this.reus = reus;
    }

    /** Registreert de reus als gesynchroniseerde animatable, zodat triggers vanaf de server aankomen. */
    public static void init() {
        // Only REUS is registered as synced. That is why speel always triggers through REUS,
        // whatever entity it is given.
        SingletonGeoAnimatable.registerSyncedAnimatable(REUS);
    }

    /** Speel een van de reusacties af op de cliënten (synced animatable). */
    public static void speel(Entity reus, String actie) {
        // Triggers are sent from the server. On the client this call does nothing.
        if (reus.level().isClientSide()) {
            return;
        }
        // Names starting with "vfx_" go to the "vfx" controller added by BaasAnims; all others go
        // to "actie". The trigger name is the action name itself.
        REUS.triggerAnim(reus, actie.startsWith("vfx_") ? "vfx" : "actie", actie);
    }

    public boolean reus() {
        return reus;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The order of the checks sets the priority. A popped klodder always shows BLIJ, before
        // any movement pose. The 3 is the transition length in ticks.
        controllers.add(new AnimationController<>("main", 3, test -> {
            if (test.getDataOrDefault(GEPLOFD, false)) {
                return test.setAndContinue(BLIJ);
            }
            boolean lucht = test.getDataOrDefault(LUCHT, false);
            if (!reus) {
                // Small klodders have only two movement poses: IDLE when on the ground and
                // standing still, HOP otherwise.
                return test.setAndContinue(!lucht && !test.isMoving() ? IDLE : HOP);
            }
            // For the giant, being in the air wins over landing, and landing wins over rolling.
            if (lucht) {
                return test.setAndContinue(SPRONG);
            }
            if (test.getDataOrDefault(LAND, false)) {
                return test.setAndContinue(LANDT);
            }
            return test.setAndContinue(test.getDataOrDefault(ROLT, false) ? ROL : IDLE);
        }));
        // De reuskant speelt zijn acties en baas-vfx af bovenop de hoofdpose;
        // de aanloop wordt drie keer achter elkaar gespeeld.
        if (reus) {
            AnimationController<KlodderGeo> actie = new AnimationController<>("actie",
                    0, test -> PlayState.STOP);
            for (String naam : ACTIES) {
                if (!naam.startsWith("vfx_")) {
                    // "aanloop" is chained three times in a row; every other action plays once.
                    actie.triggerableAnim(naam, "aanloop".equals(naam)
                            ? RawAnimation.begin().thenPlay(naam).thenPlay(naam).thenPlay(naam)
                            : RawAnimation.begin().thenPlay(naam));
                }
            }
            controllers.add(actie);
            BaasAnims.controllers(controllers);
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
