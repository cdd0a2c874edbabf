package nl.qualero.guhs.feature.einde2.castschurk;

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
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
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
 * Een wezen uit de cast van einde2 — met per wezen eigen GeckoLib-animaties. Onkwetsbaar; alleen een
 * creative-speler met shift haalt hem weg.
 */
public class CastWezen extends PathfinderMob implements GeoEntity {

    private static final EntityDataAccessor<String> DATA_HOUDING =
            SynchedEntityData.defineId(CastWezen.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> DATA_SOORT =
            SynchedEntityData.defineId(CastWezen.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_STIL =
            SynchedEntityData.defineId(CastWezen.class, EntityDataSerializers.BOOLEAN);

    /** Hoe lang (ticks) de praat-houding blijft staan na een praatje. */
    static final int PRAAT_HOUDING = 60;

    /** Klik-afhandelaars; geeft er één true, dan volgt geen praatje. */
    public static final List<BiFunction<CastWezen, ServerPlayer, Boolean>> BIJ_KLIK
            = new CopyOnWriteArrayList<>();

    /** Schaal per soort van de luchtbizon. */
    public static final float[] BIZON_SCHAAL = {1f, 0.9f, 1.1f, 0.8f, 0.55f};
    /** Schaal per soort van de Leeuwschildpad. */
    public static final float[] SCHILDPAD_SCHAAL = {1f, 0.48f};
    /** Zichtafstand van de schildpad in blokken (bij schaal 1). */
    static final double SCHILDPAD_ZICHT = 192;

    protected final Wezens wezen;
    /** Eénmalige animatie die nu speelt (of '' — {@link #houding} speelt dan). */
    private String eenmalig = "";
    /** Wanneer {@link #eenmalig} uitgespeeld is. */
    private long eenmaligTot;
    /** Wanneer de praat-houding afloopt, -1 = niet — zie {@link #tick}. */
    private long praatTot = -1;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public CastWezen(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        Wezens w = Wezens.van(type);
        // An entity type Wezens doesn't map falls back to BOSCO, so wezen is never null.
        wezen = w == null ? Wezens.BOSCO : w;
        // The goals need wezen, so they are added here rather than from the superclass constructor.
        if (!level.isClientSide()) {
            registreerDoelen();
        }
        setPersistenceRequired();
        // The turtle's no-collision and no-gravity flags are set here, again after loading and
        // again at the start of every tick.
        if (wezen == Wezens.LEEUWSCHILDPAD_GUH) {
            noPhysics = true;
            setNoGravity(true);
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20)
                .add(Attributes.MOVEMENT_SPEED, 0.2)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    public Wezens wezens() {
        return wezen;
    }

    public String wie() {
        return wezen.id();
    }

    // --------------------------------------------------------------------------------------------
    // Houding + soort (server → gezien door iedereen)
    // --------------------------------------------------------------------------------------------

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_HOUDING, "idle");
        // -1 = nog niet gekozen
        builder.define(DATA_SOORT, -1);
        builder.define(DATA_STIL, false);
    }

    @Override
    public void addAdditionalSaveData(ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Houding", houding());
        tag.putBoolean("Stil", stil());
        tag.putInt("Honk", honk);
        tag.putBoolean("HonkGezet", honkGezet);
        if (wezen.soorten > 0) {
            tag.putInt("Soort", soort());
        }
    }

    @Override
    public void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        // De schildpad zweeft, zonder botsingen
        if (wezen == Wezens.LEEUWSCHILDPAD_GUH) {
            noPhysics = true;
            setNoGravity(true);
        }
        // Houdingen die dit wezen niet kan aanhouden vallen terug op idle
        String houding = tag.getStringOr("Houding", "idle");
        // A saved pose this creature can't hold loads as "idle" rather than getting stuck in a
        // one-shot name.
        entityData.set(DATA_HOUDING, wezen.blijft(houding) ? houding : "idle");
        entityData.set(DATA_STIL, tag.getBooleanOr("Stil", false));
        // Negative radii are clamped to 0, which means no home.
        honk = Math.max(0, tag.getIntOr("Honk", 0));
        honkGezet = tag.getBooleanOr("HonkGezet", false);
        // Soort is only written when variants exist. A missing or negative value leaves DATA_SOORT
        // at -1 so tick can pick one later.
        if (wezen.soorten > 0) {
            int soort = tag.getIntOr("Soort", -1);
            if (soort >= 0) {
                zetSoort(soort);
            }
        }
    }

    /** Zet een houding of speelt een éénmalige animatie — puur cosmetica, ziet iedereen. */
    public void zetAnimatie(String naam) {
        // Runs on the server only, and names the creature doesn't have are ignored. Clients follow
        // through the synced pose and triggerAnim.
        if (level().isClientSide() || !wezen.heeft(naam)) {
            return;
        }
        // Elke nieuwe animatie overschrijft een lopende praat-houding
        praatTot = -1;
        if (wezen.blijft(naam)) {
            entityData.set(DATA_HOUDING, naam);
            eenmalig = "";
            // houdingVliegt reads the pose just set, so entering "vlieg" stops any path at once.
            if (naam.equals("vlieg") || houdingVliegt()) {
                getNavigation().stop();
            }
        } else {
            eenmalig = naam;
            // For example, duur 40 at game time 1000 makes the one-shot last until 1040. After
            // that animatie() falls back to the pose without clearing eenmalig.
            eenmaligTot = level().getGameTime() + wezen.duur(naam);
            triggerAnim("actie", naam);
        }
    }

    /** Wat er nu qua animatie speelt — de éénmalige animatie als die nog loopt, anders de houding. */
    public String animatie() {
        return eenmalig.isEmpty() || level().getGameTime() >= eenmaligTot ? houding() : eenmalig;
    }

    public String houding() {
        return entityData.get(DATA_HOUDING);
    }

    /** Stil = blijft staan; een lopend pad wordt meteen gestopt. */
    public void zetStil(boolean stil) {
        entityData.set(DATA_STIL, stil);
        if (stil) {
            getNavigation().stop();
        }
    }

    public boolean stil() {
        return entityData.get(DATA_STIL);
    }

    /** Welke variant dit wezen is; 0 bij wezens zonder soorten. */
    public int soort() {
        // The stored -1 ("not chosen") reads as 0, and out-of-range values wrap. With 5 variants,
        // 7 gives 2.
        return wezen.soorten <= 0 ? 0
                : Math.floorMod(Math.max(0, entityData.get(DATA_SOORT)), wezen.soorten);
    }

    /** Zet de soort; bij bizon en schildpad ook meteen de schaal. */
    public void zetSoort(int soort) {
        if (wezen.soorten <= 0) {
            return;
        }
        // Negative input wraps too: -1 with 5 variants gives 4. The scale arrays need at least
        // soorten entries or schalen[s] is out of range.
        int s = Math.floorMod(soort, wezen.soorten);
        entityData.set(DATA_SOORT, s);
        float[] schalen = wezen == Wezens.LUCHTBIZON_GUH ? BIZON_SCHAAL
                : wezen == Wezens.LEEUWSCHILDPAD_GUH ? SCHILDPAD_SCHAAL : null;
        if (schalen != null) {
            AttributeInstance schaal = getAttribute(Attributes.SCALE);
            if (schaal != null) {
                schaal.setBaseValue(schalen[s]);
                // Refreshes the hitbox so it follows the new scale.
                refreshDimensions();
            }
        }
    }

    /** De schildpad is groot en blijft van ver te zien, mee met zijn schaal. */
    @Override
    public boolean shouldRenderAtSqrDistance(double afstand) {
        if (wezen != Wezens.LEEUWSCHILDPAD_GUH) {
            return super.shouldRenderAtSqrDistance(afstand);
        }
        // The argument is a squared distance, hence zicht * zicht. At scale 1 the range is 192
        // blocks. At 0.48 the 0.5 floor applies and gives 96, both times the view scale.
        double zicht = SCHILDPAD_ZICHT * Math.max(0.5, getScale()) * getViewScale();
        return afstand < zicht * zicht;
    }

    // --------------------------------------------------------------------------------------------
    // Honk
    // --------------------------------------------------------------------------------------------

    /** Straal van het honk in blokken; 0 = geen honk. */
    private int honk;
    private boolean honkGezet;

    /** 0 = vrij rondzwerven, zonder honk. */
    public void zetHonk(int blokken) {
        honk = Math.max(0, blokken);
        honkGezet = true;
        if (honk > 0) {
            // The home is centred on the current position, not on any earlier spot.
            setHomeTo(blockPosition(), honk);
        } else {
            clearHome();
        }
    }

    public int honk() {
        return honk;
    }

    /** Het midden van het honk, of null zonder honk. */
    @Nullable
    public BlockPos thuisplek() {
        return hasHome() ? getHomePosition() : null;
    }

    /** Draakguh heet naar zijn soort. */
    @Override
    protected Component getTypeName() {
        if (wezen == Wezens.DRAAKGUH) {
            // One translation key per variant, ending in the variant number.
            return Component.translatable("entity.guhs.draakguh." + soort());
        }
        return super.getTypeName();
    }

    // --------------------------------------------------------------------------------------------
    // Leven (server)
    // --------------------------------------------------------------------------------------------

    /** Wezens die rondlopen. */
    protected boolean loopt() {
        return wezen == Wezens.BOSCO || wezen == Wezens.VOSGUH || wezen == Wezens.FLOPSIE
                || wezen == Wezens.LUCHTBIZON_GUH;
    }

    /** De luchtbizon vliegt in de houding "vlieg". */
    private boolean houdingVliegt() {
        return wezen == Wezens.LUCHTBIZON_GUH && houding().equals("vlieg");
    }

    protected boolean magLopen() {
        // Alleen lopen als hij niet stil staat, nergens op zit en in idle of zijn loophouding is
        String houding = houding();
        return !stil() && !isPassenger() && (houding.equals("idle") || houding.equals(wezen.beweegLoop()));
    }

    @Override
    protected void registerGoals() {
        // Called by the superclass constructor before wezen is set; the constructor adds the goals.
        if (wezen != null) {
            registreerDoelen();
        }
    }

    private void registreerDoelen() {
        // Schildpad en vissen krijgen geen doelen
        if (wezen == Wezens.LEEUWSCHILDPAD_GUH || wezen == Wezens.MAANVIS || wezen == Wezens.OCEAANVIS) {
            return;
        }
        goalSelector.addGoal(0, new FloatGoal(this));
        if (loopt()) {
            goalSelector.addGoal(5, new MoveTowardsRestrictionGoal(this, 0.9) {
                @Override
                public boolean canUse() {
                    // This goal checks only on start. Paths already under way are stopped in tick.
                    return magLopen() && super.canUse();
                }
            });
            goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8, 0.002f) {
                @Override
                public boolean canUse() {
                    return magLopen() && super.canUse();
                }

                @Override
                public boolean canContinueToUse() {
                    // Stops a stroll in progress as soon as walking is no longer allowed.
                    return magLopen() && super.canContinueToUse();
                }
            });
        }
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 10f));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    @Override
    public void tick() {
        if (wezen == Wezens.LEEUWSCHILDPAD_GUH) {
            noPhysics = true;
            setNoGravity(true);
        }
        super.tick();
        // Alles hieronder is server-only
        if (level().isClientSide()) {
            return;
        }
        // Nog geen soort gekozen: kies er willekeurig één
        if (wezen.textuurPerSoort() && entityData.get(DATA_SOORT) < 0) {
            // Only creatures with a texture per variant get a random pick. Others stay at -1,
            // which soort() reads as 0.
            zetSoort(random.nextInt(wezen.soorten));
        }
        // A saved radius that hasn't been applied yet is applied once, around the current
        // position.
        if (honk > 0 && !honkGezet) {
            honkGezet = true;
            setHomeTo(blockPosition(), honk);
        }
        // Mag hij niet lopen, dan ook geen pad meer volgen
        if (!magLopen() && !getNavigation().isDone()) {
            getNavigation().stop();
        }
        // De luchtbizon zweeft zolang hij in de vlieg-houding staat, zonder verticale beweging
        if (wezen == Wezens.LUCHTBIZON_GUH) {
            boolean vliegt = houdingVliegt();
            if (isNoGravity() != vliegt) {
                setNoGravity(vliegt);
            }
            if (vliegt) {
                // Halves horizontal speed each tick and drops vertical speed, so the bison hovers
                // in place. For example, 0.4 becomes 0.2 and then 0.1.
                setDeltaMovement(getDeltaMovement().multiply(0.5, 0, 0.5));
            }
        }
        // Na een praatje terug naar idle
        if (praatTot >= 0 && level().getGameTime() >= praatTot) {
            praatTot = -1;
            // Only the talk pose is undone; a pose set in the meantime stays.
            if (houding().equals("praat")) {
                entityData.set(DATA_HOUDING, "idle");
            }
        }
        if (wezen == Wezens.DRAAKGUH && "vuur".equals(eenmalig) && level().getGameTime() < eenmaligTot
                && tickCount % 2 == 0) {
            vuurAdem((ServerLevel) level());
        }
    }

    /** Vuurdeeltjes voor de kop van de draak, in zijn kijkrichting. */
    private void vuurAdem(ServerLevel level) {
        // Pitch 0 keeps the offset horizontal: 2.5 blocks ahead of the head's yaw. The height of
        // 3.4 is fixed and doesn't follow scale.
        Vec3 kijk = Vec3.directionFromRotation(0f, getYHeadRot()).scale(2.5);
        double x = getX() + kijk.x;
        double y = getY() + 3.4;
        double z = getZ() + kijk.z;
        level.sendParticles(ParticleTypes.FLAME, x, y, z, 6, 0.5, 0.3, 0.5, 0.05);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, x, y, z, 4, 0.5, 0.3, 0.5, 0.05);
        level.sendParticles(ParticleTypes.WAX_ON, x, y, z, 4, 0.6, 0.4, 0.6, 0.2);
        level.sendParticles(ParticleTypes.GLOW, x, y, z, 3, 0.6, 0.4, 0.6, 0.1);
    }

    // --------------------------------------------------------------------------------------------
    // Rechtsklik
    // --------------------------------------------------------------------------------------------

    /** Rechtsklik — eerst de {@link #BIJ_KLIK}-afhandelaars, anders een praatje. */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The off hand passes, so a click is handled once, for the main hand.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        ServerPlayer sp = (ServerPlayer) player;
        // Kliks binnen 5 ticks na de vorige tellen niet
        if (level().getGameTime() - laatsteKlik < 5) {
            return InteractionResult.SUCCESS;
        }
        laatsteKlik = level().getGameTime();
        for (BiFunction<CastWezen, ServerPlayer, Boolean> klik : BIJ_KLIK) {
            // The first handler returning TRUE ends the click. A null result counts as false, and
            // the loop runs over a snapshot even if handlers are added meanwhile.
            if (Boolean.TRUE.equals(klik.apply(this, sp))) {
                return InteractionResult.SUCCESS;
            }
        }
        praatje(sp);
        return InteractionResult.SUCCESS;
    }

    /**
     * Half of MIN_VALUE keeps gameTime - laatsteKlik from overflowing on the first click.
     */
    private long laatsteKlik = Long.MIN_VALUE / 2;

    /** Kijkt de speler aan, speelt "praat" en zegt een willekeurige regel. */
    protected void praatje(ServerPlayer player) {
        // The creatures without goals also don't turn to the player.
        if (wezen != Wezens.LEEUWSCHILDPAD_GUH && wezen != Wezens.MAANVIS && wezen != Wezens.OCEAANVIS) {
            getLookControl().setLookAt(player);
        }
        // Als houding alleen vanuit idle, en dan tijdelijk; anders als éénmalige animatie
        if (wezen.blijft("praat")) {
            // A non-idle pose is left as it is, with no talk pose.
            if (houding().equals("idle")) {
                zetAnimatie("praat");
                praatTot = level().getGameTime() + PRAAT_HOUDING;
            }
        } else {
            zetAnimatie("praat");
        }
        GuhQuests.say(player, this,
                "quest.guhs.einde2_cast_schurk.praatje." + wie() + "." + random.nextInt(2));
    }

    @Nullable
    @Override
    protected SoundEvent getAmbientSound() {
        return null;
    }

    // --------------------------------------------------------------------------------------------
    // Onkwetsbaar — alleen een creative-speler met shift haalt hem weg
    // --------------------------------------------------------------------------------------------

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage tagged as bypassing invulnerability goes through normally.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurtServer(level, source, amount);
        }
        if (source.getEntity() instanceof Player player
                && player.getAbilities().instabuild && player.isShiftKeyDown()) {
            level.sendParticles(ParticleTypes.POOF,
                    getX(), getY() + getBbHeight() / 2, getZ(), 8, 0.3, 0.3, 0.3, 0.02);
            // Removed with discard, so there is no death, no drops and no experience.
            discard();
        }
        // All other damage is ignored.
        return false;
    }

    // --------------------------------------------------------------------------------------------
    // Onverplaatsbaar
    // --------------------------------------------------------------------------------------------

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity other) {
        // duwt niemand weg
    }

    // --------------------------------------------------------------------------------------------
    // Niet mee te slepen, verdwijnt niet op afstand
    // --------------------------------------------------------------------------------------------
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

    // --------------------------------------------------------------------------------------------
    // Animaties
    // --------------------------------------------------------------------------------------------

    /** De loop-animatie: de houding als die niet idle is, anders lopen of idle. */
    protected String beweging(boolean beweegt) {
        String houding = houding();
        if (!houding.equals("idle")) {
            return houding;
        }
        String loop = wezen.beweegLoop();
        return loop == null || !beweegt ? "idle" : loop;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("beweeg", 4,
                state -> state.setAndContinue(RawAnimation.begin().thenLoop(
                        beweging(state.isMoving() || isBezig())))));
        // Soorten zonder eigen textuur krijgen hun eigen variantloop
        if (wezen.soorten > 0 && !wezen.textuurPerSoort()) {
            controllers.add(new AnimationController<>("soort", 0,
                    state -> state.setAndContinue(RawAnimation.begin().thenLoop("soort_" + soort()))));
        }
        // Eénmalige animaties, alleen via triggerAnim
        AnimationController<CastWezen> actie = new AnimationController<>("actie",
                2,
                state -> PlayState.STOP);
        for (String naam : wezen.animaties()) {
            // De houdingen spelen niet via de trigger — die vullen de beweegloop
            if (!wezen.blijft(naam)) {
                // Matches zetAnimatie, which triggers only names that aren't held poses.
                actie.triggerableAnim(naam, RawAnimation.begin().thenPlay(naam));
            }
        }
        controllers.add(actie);
    }

    /** Telt voor {@link #beweging} als bewegen, ook bij stilstand. */
    protected boolean isBezig() {
        return false;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    static float hoek(double dx, double dz) {
        // 57.29... converts radians to degrees, and -90 turns atan2 into Minecraft yaw. dx 0, dz 1
        // gives 0 (facing +Z); dx 1, dz 0 gives -90 (facing +X).
        return Mth.wrapDegrees((float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90);
    }
}
