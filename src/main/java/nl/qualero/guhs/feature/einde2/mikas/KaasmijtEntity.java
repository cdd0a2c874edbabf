/*
 * A small GeckoLib creature that walks to the nearest player and tickles them, which gives that
 * player the hik effect and starts a cooldown. Each server tick in aiStep keeps it inside its Honk
 * area, counts down the cooldown and, unless it is persistent, ages it until it vanishes in a
 * puff. KietelGoal drives the approach and calls kietel. The shared pauze field both blocks the
 * goal and stops it once a tickle succeeds. Only the age and the Honk data are saved.
 */
package nl.qualero.guhs.feature.einde2.mikas;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * De Kaasmijt: een klein wezen dat spelers in de buurt kietelt, waarna ze de hik krijgen.
 * Verdwijnt na een tijd vanzelf, tenzij hij blijvend is.
 */
public class KaasmijtEntity extends PathfinderMob implements GeoEntity {

    /**
     * Lifetime of 2400 ticks, which is two minutes at 20 ticks per second.
     */
    public static final int LEVEN = 4 * 600;
    public static final double ZIET = 8.0;
    public static final double KIETEL_AFSTAND = 1.3;
    public static final int HIK_TIJD = 160;
    public static final int KIETEL_PAUZE = 200;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation KIETEL = RawAnimation.begin().thenPlay("kietel");

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    private final Honk honk = new Honk();

    /**
     * Counts up only on the server and only while persistence is not required. It is saved, so a
     * reloaded mite keeps its remaining lifetime.
     */
    private int leeftijd;
    /**
     * Cooldown ticks left before the next tickle. It is not saved, so it restarts at 0 after a
     * reload.
     */
    private int pauze;

    public KaasmijtEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FOLLOW_RANGE, 12.0);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Priority 2 beats the stroll at 5. With MOVE and LOOK flags, it suspends strolling and
        // looking around while active.
        this.goalSelector.addGoal(2, new KietelGoal());
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 6.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    // ─────────────────────────────────── leven en kietelen ───────────────────────────────────

    public int leeftijd() {
        return leeftijd;
    }

    public void zetLeeftijd(int ticks) {
        this.leeftijd = ticks;
    }

    public int pauze() {
        return pauze;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Clients still run the vanilla aiStep above, but all of this state changes only on the
        // server.
        if (!(level() instanceof ServerLevel server)) {
            return;
        }
        honk.tick(this);
        if (pauze > 0) {
            pauze--;
        }
        // Short-circuit: a persistent mite never ages. At LEVEN the mite is discarded, not killed,
        // so no death sound plays and there is no loot.
        if (!this.isPersistenceRequired() && ++leeftijd >= LEVEN) {
            poef(server);
        }
    }

    /** De Kaasmijt lost op in een wolkje deeltjes. */
    public void poef(ServerLevel level) {
        level.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.15, getZ(), 6, 0.1, 0.05, 0.1, 0.01);
        level.sendParticles(E2MikasFeature.FLITS.get(), getX(), getY() + 0.15, getZ(), 4, 0.1, 0.05, 0.1, 0.01);
        discard();
    }

    /** Kietelt de speler en geeft hem de hik; geeft false als de mijt nog pauzeert of niet kan kietelen. */
    public boolean kietel(Player player) {
        if (pauze > 0 || !(level() instanceof ServerLevel server) || player.isSpectator()) {
            return false;
        }
        // Setting the cooldown makes KietelGoal fail canContinueToUse on its next check. The goal
        // then stops and cannot start again for 200 ticks.
        pauze = KIETEL_PAUZE;
        triggerAnim("action", "kietel");
        playSound(E2MikasFeature.MIJT_KIETEL.get(), 0.8F, 1.3F + random.nextFloat() * 0.3F);
        // 160 ticks at amplifier 0, with visible particles and an icon. The effect then adds its
        // own timed hiccups after the immediate one below.
        player.addEffect(new MobEffectInstance(E2MikasFeature.HIK, HIK_TIJD, 0, false, true, true));
        HikEffect.hik(server, player); // meteen een eerste hik
        if (player instanceof ServerPlayer sp) {
            sp.sendOverlayMessage(Component.translatable("gui.guhs.einde2_mikas.gekieteld")
                    .withStyle(ChatFormatting.YELLOW));
        }
        return true;
    }

    /**
     * Loopt naar de dichtstbijzijnde speler binnen het honk en kietelt hem zodra hij dichtbij genoeg is.
     */
    private class KietelGoal extends Goal {

        @Nullable
        private Player doel;
        private int herpad;

        KietelGoal() {
            // MOVE and LOCK block other goals with those flags while this goal runs.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            if (pauze > 0) {
                return false;
            }
            // Picks only the nearest player within 8 blocks. If that player is a spectator or
            // outside the home, the goal does not start, even if another player would qualify.
            Player p = level().getNearestPlayer(KaasmijtEntity.this, ZIET);
            if (p == null || p.isSpectator() || !isWithinHome(p.blockPosition())) {
                return false;
            }
            doel = p;
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            // Starting needs 8 blocks, but the chase goes on up to 12. The gap keeps the goal from
            // toggling at the edge. When no home is set, the vanilla home check lets every
            // position pass.
            return pauze <= 0 && doel != null && doel.isAlive() && !doel.isSpectator()
                    && distanceToSqr(doel) < 12.0 * 12.0 && isWithinHome(doel.blockPosition());
        }

        @Override
        public void start() {
            // Zero makes the first tick repath at once, because the decrement takes it to -1.
            herpad = 0;
        }

        @Override
        public void stop() {
            doel = null;
            getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Without this, the goal's tick would run only every other game tick, slowing the
            // repath countdown and the reach check.
            return true;
        }

        @Override
        public void tick() {
            if (doel == null) {
                return;
            }
            getLookControl().setLookAt(doel, 30.0F, 30.0F);
            // Recomputes the path every 8 ticks at 1.25 times speed, so the path follows a moving
            // player without repathing every tick.
            if (--herpad <= 0) {
                herpad = 8;
                getNavigation().moveTo(doel, 1.25);
            }
            // Compares squared distances: 1.3 squared is 1.69. kietel returns false while pauze is
            // set, so the check can repeat safely.
            if (distanceToSqr(doel) <= KIETEL_AFSTAND * KIETEL_AFSTAND) {
                kietel(doel);
            }
        }
    }

    // ─────────────────────────────────── gedrag ───────────────────────────────────

    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource damageSource) {
        return false;
    }

    @Override
    protected boolean shouldDropLoot(ServerLevel level) {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    @Nullable
    protected SoundEvent getAmbientSound() {
        return E2MikasFeature.MIJT_PIEP.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 100;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return E2MikasFeature.MIJT_PIEP.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return E2MikasFeature.MIJT_PLOP.get();
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState block) {
        // Borrows the endermite step sound, quiet and high-pitched.
        playSound(SoundEvents.ENDERMITE_STEP, 0.1F, 1.6F);
    }

    // ─────────────────────────────────── bewaard ───────────────────────────────────

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Leeftijd", leeftijd);
        honk.bewaar(output);
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        leeftijd = input.getIntOr("Leeftijd", 0);
        honk.lees(input);
    }

    // ─────────────────────────────────── GeckoLib ───────────────────────────────────

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The main controller blends between walk and idle over 2 ticks, depending on movement.
        controllers.add(new AnimationController<>("main", 2, state ->
                state.setAndContinue(state.isMoving() ? WALK : IDLE)));
        // The action controller plays nothing on its own. It runs only the "kietel" animation
        // fired by triggerAnim in kietel, so the controller and animation names there must match
        // these.
        controllers.add(new AnimationController<>("action", 0, state -> PlayState.STOP)
                .triggerableAnim("kietel", KIETEL));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
