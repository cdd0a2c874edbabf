package nl.qualero.guhs.feature.einde2.geestwezens;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.quest.GuhQuests;

/**
 * Het basiswezen voor alle geest-guhs. Eén klasse speelt elk geestwezen:
 * GeckoLib tekent het model, en {@link GeestWezens} vertelt welke animaties
 * dat wezen heeft, hoe het beweegt en hoeveel textuur-soorten het kent.
 *
 * Gedrag van een geest-guh:
 *  - praat met je als je rechts-klikt;
 *  - loopt alleen rond als het een loper is, niet stil staat en in 'idle' is;
 *  - is onkwetsbaar, behalve voor schade die onkwetsbaarheid omzeilt.
 */
public class GeestWezen extends PathfinderMob implements GeoEntity {

    /**
     * Reacties op een klik. Geeft {@code true} als de klik hiermee is
     * opgelost — dan blijft het praatje weg.
     */
    public static final List<BiFunction<GeestWezen, ServerPlayer, Boolean>> BIJ_KLIK = new CopyOnWriteArrayList<>();

    /** Sleutelvoorvoegsel van de praatjes per wezen. */
    public static final String PRAATJE = "quest.guhs.einde2_geestmodellen.praatje.";

    /** De blijvende houding die nu speelt ("idle" = standaard). */
    private static final EntityDataAccessor<String> DATA_HOUDING =
            SynchedEntityData.defineId(GeestWezen.class, EntityDataSerializers.STRING);
    /** Welke soort-textuur dit wezen draagt (-1 = nog te rollen). */
    private static final EntityDataAccessor<Integer> DATA_SOORT =
            SynchedEntityData.defineId(GeestWezen.class, EntityDataSerializers.INT);
    /** Of dit wezen stil staat / op de plek blijft. */
    private static final EntityDataAccessor<Boolean> DATA_STIL =
            SynchedEntityData.defineId(GeestWezen.class, EntityDataSerializers.BOOLEAN);
    /** Of dit wezen weg is. */
    private static final EntityDataAccessor<Boolean> DATA_WEG =
            SynchedEntityData.defineId(GeestWezen.class, EntityDataSerializers.BOOLEAN);
    /** Tijdelijk onzichtbaar (verscholen). */
    private static final EntityDataAccessor<Boolean> DATA_VERSCHOLEN =
            SynchedEntityData.defineId(GeestWezen.class, EntityDataSerializers.BOOLEAN);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** Welk geest-wezen dit is. */
    protected final GeestWezens wezen;

    private int honk;
    private boolean honkGezet;

    /** Eenmalige animatie die nu speelt (leeg = geen). */
    private String eenmalig = "";
    private long eenmaligTot;
    /**
     * Set far in the past so the first click always passes the 5-tick wait. It is 2^62 rather than
     * Long.MIN_VALUE so that gameTime - laatsteKlik cannot overflow.
     */
    private long laatsteKlik = -(1L << 62);

    public GeestWezen(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        GeestWezens w = GeestWezens.van(type);
        // An entity type that matches no GeestWezens entry plays as LANTAARNGEEST.
        this.wezen = w != null ? w : GeestWezens.LANTAARNGEEST;
        // It never despawns.
        this.setPersistenceRequired();
        if (zweeft()) {
            this.setNoGravity(true);
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20)
                .add(Attributes.MOVEMENT_SPEED, 0.2)
                .add(Attributes.FLYING_SPEED, 0.3)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    public GeestWezens wezens() {
        return wezen;
    }

    /** De korte naam voor quests ('koh', 'fang', ...). */
    public String wie() {
        return wezen.id();
    }

    /** Of dit wezen zweeft (zonder zwaartekracht). */
    public boolean zweeft() {
        return switch (wezen) {
            case LIBELKONIJNGUH, LANTAARNGEEST, GEESTREUS, FANG, GEEST_KOI,
                 KIJKMASKER, OUDE_REIGERGUH, WAN_GUH, MISTREIGER -> true;
            default -> false;
        };
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_HOUDING, "idle");
        // -1 means not rolled yet, and soortGezet() checks for 0 or higher.
        builder.define(DATA_SOORT, -1);
        builder.define(DATA_STIL, false);
        builder.define(DATA_WEG, false);
        builder.define(DATA_VERSCHOLEN, false);
    }

    @Override
    public void addAdditionalSaveData(ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Houding", houding());
        tag.putBoolean("Stil", stil());
        tag.putInt("Honk", honk);
        tag.putBoolean("HonkGezet", honkGezet);
        tag.putBoolean("Weg", isWeg());
        // soort() maps an unrolled -1 to 0, so the saved value is always 0 or higher and loads as
        // a fixed soort.
        if (wezen.soorten > 0) {
            tag.putInt("Soort", soort());
        }
    }

    @Override
    public void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        // The saved gravity flag is read before this, so floaters get no gravity whatever was
        // stored.
        if (zweeft()) {
            this.setNoGravity(true);
        }
        String houding = tag.getStringOr("Houding", "idle");
        // A saved one-shot or unknown name falls back to idle, since only blijvende animaties may
        // be a houding.
        entityData.set(DATA_HOUDING, wezen.blijft(houding) ? houding : "idle");
        entityData.set(DATA_STIL, tag.getBooleanOr("Stil", false));
        honk = Math.max(0, tag.getIntOr("Honk", 0));
        honkGezet = tag.getBooleanOr("HonkGezet", false);
        entityData.set(DATA_WEG, tag.getBooleanOr("Weg", false));
        if (wezen.soorten > 0) {
            // A missing tag gives -1 and leaves the soort for tick() to roll.
            int soort = tag.getIntOr("Soort", -1);
            if (soort >= 0) {
                zetSoort(soort);
            }
        }
    }

    /**
     * Speel een animatie. Blijf-animaties worden de houding
     * waar hij in blijft; eenmalige gebaren (groeten, knipogen, ...)
     * spelen één keer en vallen dan terug naar de houding.
     */
    public void zetAnimatie(String naam) {
        // Only the server sets animations, and unknown names are ignored without error.
        if (level().isClientSide() || !wezen.heeft(naam)) {
            return;
        }
        if (wezen.blijft(naam)) {
            entityData.set(DATA_HOUDING, naam);
            this.eenmalig = "";
            // A houding other than idle blocks walking (see magLopen), so any running path is
            // dropped.
            this.getNavigation().stop();
        } else {
            this.eenmalig = naam;
            // For example, "praat" (24 ticks) started at game time 1000 plays until 1024.
            this.eenmaligTot = level().getGameTime() + wezen.duur(naam);
            // Only non-blijvende names are registered on "actie" in registerControllers, so this
            // matches that list.
            triggerAnim("actie", naam);
        }
    }

    /** De animatie die nu op het model speelt (gebaar vóór houding). */
    public String animatie() {
        // eenmalig is a plain field set only on the server, so on the client this always returns
        // the houding.
        if (!eenmalig.isEmpty() && level().getGameTime() < eenmaligTot) {
            return eenmalig;
        }
        return houding();
    }

    /** De blijvende houding die nu speelt. */
    public String houding() {
        return entityData.get(DATA_HOUDING);
    }

    /** Stil staan: geen lopen. */
    public void zetStil(boolean stil) {
        entityData.set(DATA_STIL, stil);
        if (stil) {
            // Also clears velocity so it stops at once.
            this.getNavigation().stop();
            this.setDeltaMovement(Vec3.ZERO);
        }
    }

    public boolean stil() {
        return entityData.get(DATA_STIL);
    }

    /** Weggaan / terugkomen. */
    public void zetWeg(boolean weg) {
        entityData.set(DATA_WEG, weg);
    }

    public boolean isWeg() {
        return entityData.get(DATA_WEG);
    }

    /** Tijdelijk onzichtbaar (zelfde uitwerking als weg). */
    protected void zetVerscholen(boolean ja) {
        entityData.set(DATA_VERSCHOLEN, ja);
    }

    public boolean isVerscholen() {
        return entityData.get(DATA_VERSCHOLEN);
    }

    /** Verdwenen of verscholen — is er gewoon niet. */
    public boolean onzichtbaar() {
        return isWeg() || isVerscholen();
    }

    /** De soort-textuur die dit wezen draagt (0 bij soortloos wezen). */
    public int soort() {
        if (wezen.soorten <= 0) {
            return 0;
        }
        // max(0, ...) turns an unrolled -1 into 0, and floorMod keeps the result in 0..soorten-1.
        // For example, a stored 7 with 6 soorten reads as 1.
        return Math.floorMod(Math.max(0, entityData.get(DATA_SOORT)), wezen.soorten);
    }

    /** Zet welke soort-textuur dit wezen draagt. */
    public void zetSoort(int soort) {
        if (wezen.soorten <= 0) {
            return;
        }
        // Negative input wraps too (-1 with 4 soorten stores 3), so this can never reset the soort
        // to unrolled.
        entityData.set(DATA_SOORT, Math.floorMod(soort, wezen.soorten));
    }

    /** Is de soort al vast gezet? */
    protected boolean soortGezet() {
        return entityData.get(DATA_SOORT) >= 0;
    }

    /** Is dit de soort-data? */
    protected boolean isSoortData(EntityDataAccessor<?> key) {
        return DATA_SOORT.equals(key);
    }

    /**
     * Stel de honk in (straal in blokken rond de huidige plek; 0 = los rondlopen).
     */
    public void zetHonk(int blokken) {
        // honkGezet is set so tick() won't set the home a second time.
        this.honk = Math.max(0, blokken);
        this.honkGezet = true;
        if (honk > 0) {
            this.setHomeTo(blockPosition(), honk);
        } else {
            this.clearHome();
        }
    }

    /** De honk-straal (0 = geen). */
    public int honk() {
        return honk;
    }

    /** De vastgezette huis-plek, of null. */
    @Nullable
    public BlockPos thuisplek() {
        return hasHome() ? getHomePosition() : null;
    }

    /** Loopt dit wezen over de grond (naar zijn thuisplek / rond de honk)? */
    protected boolean loopt() {
        // Only these three get the walking goals in registerGoals().
        return wezen == GeestWezens.SCHADUWGEEST
                || wezen == GeestWezens.HEI_BAI_GUH
                || wezen == GeestWezens.KENNISVOSJE;
    }

    /** Kijkt dit wezen een omstander aan? Subclasses kunnen dit uitzetten. */
    protected boolean kijktNaarSpelers() {
        return true;
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        if (loopt()) {
            goalSelector.addGoal(5, new MoveTowardsRestrictionGoal(this, 0.9) {
                @Override
                public boolean canUse() {
                    return magLopen() && super.canUse();
                }
            });
            goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.7, 0.002F) {
                @Override
                public boolean canUse() {
                    return magLopen() && super.canUse();
                }

                @Override
                public boolean canContinueToUse() {
                    return magLopen() && super.canContinueToUse();
                }
            });
        }
        // De koh kijkt van verder; de rest van korte afstand.
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class,
                this.wezen == GeestWezens.KOH ? 16.0F : 10.0F) {
            @Override
            public boolean canUse() {
                return kijktNaarSpelers() && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return kijktNaarSpelers() && super.canContinueToUse();
            }
        });
        goalSelector.addGoal(8, new RandomLookAroundGoal(this) {
            @Override
            public boolean canUse() {
                return kijktNaarSpelers() && super.canUse();
            }
        });
    }

    /** Mag dit wezen nu lopen? (niet stil, geen passagier en in 'idle'). */
    protected boolean magLopen() {
        // Riding or holding a houding other than idle keeps it in place.
        return !stil() && !isPassenger() && houding().equals("idle");
    }

    @Override
    public void tick() {
        // Re-applied every tick so nothing can leave a floater with gravity.
        if (zweeft() && !this.isNoGravity()) {
            this.setNoGravity(true);
        }
        super.tick();
        if (level().isClientSide()) {
            return;
        }
        // Soort eenmalig rollen.
        if (wezen.textuurPerSoort && !soortGezet()) {
            zetSoort(random.nextInt(wezen.soorten));
        }
        // Het honk eenmalig instellen.
        if (honk > 0 && !honkGezet) {
            this.honkGezet = true;
            this.setHomeTo(blockPosition(), honk);
        }
        // Stil betekent stil: raakt hij toch in beweging, dwing de rust af.
        if (!magLopen() && !this.getNavigation().isDone()) {
            this.getNavigation().stop();
        }
        // Zwevers remmen zacht af.
        if (zweeft() && !this.isVehicle()) {
            // Velocity shrinks to 60% per tick (1.0, 0.6, 0.36, ...). This is skipped while
            // carrying a passenger.
            this.setDeltaMovement(this.getDeltaMovement().scale(0.6));
        }
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Ignores the off-hand call so one right-click is handled once.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (onzichtbaar()) {
            return InteractionResult.PASS;
        }
        if (level().isClientSide()) {
            // De server handelt de klik af.
            return InteractionResult.SUCCESS;
        }
        ServerPlayer sp = (ServerPlayer) player;
        // Clicks within 5 ticks of the last one are swallowed but still report SUCCESS.
        if (level().getGameTime() - laatsteKlik < 5) {
            return InteractionResult.SUCCESS;
        }
        // Stamped before the handlers run, so the wait holds even if one of them fails.
        this.laatsteKlik = level().getGameTime();
        // Reacties van buitenaf eerst: speelt die, dan
        // blijft het gewone praatje weg.
        for (BiFunction<GeestWezen, ServerPlayer, Boolean> klik : BIJ_KLIK) {
            if (Boolean.TRUE.equals(klik.apply(this, sp))) {
                return InteractionResult.SUCCESS;
            }
        }
        praatje(sp);
        return InteractionResult.SUCCESS;
    }

    /** Het standaard-praatje (overschrijfbaar voor wezens die anders reageren). */
    protected void praatje(ServerPlayer sp) {
        getLookControl().setLookAt(sp);
        zetAnimatie("praat");
        // The key ends in 0 or 1 at random, e.g. "...praatje.koh.1".
        GuhQuests.say(sp, this, PRAATJE + wie() + "." + random.nextInt(2));
    }

    @Nullable
    @Override
    protected SoundEvent getAmbientSound() {
        // Geen omgevingsgeluid.
        return null;
    }

    // Onkwetsbaar, behalve voor schade die onkwetsbaarheid omzeilt.
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Only damage in this tag reaches the normal hurt logic.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurtServer(level, source, amount);
        }
        // Creative + sneaken ruimt het wezen op.
        if (source.getEntity() instanceof Player player
                && player.getAbilities().instabuild && player.isShiftKeyDown()) {
            level.sendParticles(ParticleTypes.POOF, getX(), getY() + getBbHeight() / 2.0F, getZ(),
                    8, 0.3, 0.3, 0.3, 0.02);
            // Removed outright, with no death and no drops, and it still reports no damage.
            this.discard();
        }
        return false;
    }

    @Override
    public boolean causeFallDamage(double distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isPickable() {
        // Onzichtbare (verscholen/weg) wezens en de geestreus zijn niet aan te klikken.
        return !onzichtbaar() && wezen != GeestWezens.GEESTREUS
                && super.isPickable();
    }

    /**
     * Left empty: it never pushes other entities.
     */
    @Override
    protected void doPush(Entity other) {
    }

    /** Geen meedrijven met vloeistof. */
    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    protected int getBaseExperienceReward(ServerLevel level) {
        return 0;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double afstand) {
        // De grote wezens zijn groot: tot ver in de verte.
        double f = switch (wezen) {
            case KOH, OUDE_REIGERGUH, FANG, WAN_GUH, GEEST_KOI -> 160.0;
            case HEI_BAI_GUH -> 96.0;
            case GEESTREUS -> 512.0;
            default -> 64.0;
        };
        // The distance is compared squared. KOH at scale 1 renders within 160 blocks (25600), and
        // at scale 2 within 320.
        f *= this.getScale();
        return afstand < f * f;
    }

    /** Welke beweeg-animatie nu past (subclasses per wezen; default = wezens-loop). */
    protected String beweging(boolean beweegt) {
        String houding = houding();
        // A houding beats the movement loop, even while moving.
        if (!houding.equals("idle")) {
            return houding;
        }
        String loop = wezen.beweegLoop();
        // Without a loop animation the creature idles even when moving.
        return loop != null && beweegt ? loop : "idle";
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 4 ticks. isBezig counts as moving, so a gesture keeps the loop going.
        controllers.add(new AnimationController<>("beweeg", 4, state ->
                state.setAndContinue(RawAnimation.begin().thenLoop(beweging(state.isMoving() || isBezig())))));
        // Eenmalige gebaren (groeten, knipogen, ...).
        AnimationController<GeestWezen> actie = new AnimationController<>("actie", 2,
                state -> PlayState.STOP);
        for (String naam : wezen.animaties()) {
            // Blijvende animaties are played by "beweeg" through houding() and are never
            // triggered.
            if (!wezen.blijft(naam)) {
                actie.triggerableAnim(naam, RawAnimation.begin().thenPlay(naam));
            }
        }
        controllers.add(actie);
    }

    /** Bezig met een gebaar (subclasses kunnen dit zetten). */
    protected boolean isBezig() {
        return false;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    static float hoek(double dx, double dz) {
        // 57.295776 turns radians into degrees, and minus 90 gives Minecraft yaw. A step along +Z
        // (dx 0, dz 1) gives 0, and a step along +X (dx 1, dz 0) gives -90.
        return Mth.wrapDegrees((float) (Mth.atan2(dz, dx) * 57.295776F) - 90.0f);
    }

    /** Laat het wezen langs de stap-richting kijken. */
    protected void kijkLangs(Vec3 stap) {
        // For steps under 0.001 blocks the direction is unstable, so the current rotation is kept.
        if (stap.horizontalDistanceSqr() < 1.0E-6) {
            return;
        }
        float yaw = hoek(stap.x, stap.z);
        this.setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
    }
}
