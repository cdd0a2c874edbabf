/*
 * Implements a boss helper mob that is tied to a Z2Baas by UUID through koppel, which also derives
 * its level and element from that boss. On the server, each tick it re-resolves the boss. After a
 * 20-tick grace period it disappears with effects if the boss is gone; otherwise it copies the
 * boss's target every 10 ticks. rijWeg switches it into a flee mode that drives its vehicle and
 * removes both after 70 ticks. Damage is filtered against the boss's participants, and the mob is
 * never saved with the world.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.bazen;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;

/**
 * Hulpje van een zone 2-baas: de mijnwerker (vuur) of een waterhulpje. Neemt het doelwit
 * van de baas over en verdwijnt zodra de baas er niet meer is.
 */
public class Z2Hulpje extends VadsrijkMob implements GeoEntity {

  private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
  /**
   * Stored as a UUID and resolved again on every baas() call, so removal of the boss is noticed.
   */
  @Nullable
  private UUID baas;
  /** Rijdt weg op zijn voertuig, laat rook achter en verdwijnt na 70 ticks. */
  public boolean vluchter;
  /**
   * Per-tick offset set by rijWeg; only its x and z are used.
   */
  private Vec3 vluchtRichting = Vec3.ZERO;

  public Z2Hulpje(EntityType<? extends Monster> type, Level level) {
    super(type, level);
  }

  public boolean mika() {
    return getType() == Z2BazenRegistry.MIJNWERKER.get();
  }

  public void koppel(Z2Baas nieuweBaas) {
    this.baas = nieuweBaas.getUUID();
    // Level is four below the boss, at least 1: boss level 3 gives 1, and level 10 gives 6.
    stelIn(Math.max(1, nieuweBaas.mobLevel() - 4), mika() ? Element.VUUR : Element.WATER, false, Set.of());
    zetOntvadst(false);
  }

  @Override
  protected void registerGoals() {
    this.goalSelector.addGoal(0, new FloatGoal(this));
    this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15, true));
  }

  @Override
  protected double basisVads(int level) {
    // At level 6, the miner gets 400 and the water helper 304.
    return mika() ? (double) (220 + 30 * level) : 160 + 24 * level;
  }

  @Override
  protected double basisSchade(int level) {
    return mika() ? 6 + 1.3 * level : 5 + 1.2 * level;
  }

  @Override
  public int xp() {
    // Level 6 gives 32.
    return 20 + mobLevel() * 2;
  }

  @Override
  @Nullable
  public String lootTabel() {
    return null;
  }

  @Nullable
  private Z2Baas baas() {
    // Returns null when unlinked, on the client, when the entity is not found or is not a Z2Baas,
    // or when the boss has geplofd.
    if (baas == null || !(level() instanceof ServerLevel sl)) {
      return null;
    }
    return sl.getEntity(baas) instanceof Z2Baas z && !z.geplofd() ? z : null;
  }

  @Override
  public void tick() {
    super.tick();
    if (level().isClientSide() || !(level() instanceof ServerLevel sl) || geplofd()) {
      return;
    }
    if (vluchter) {
      Entity zit = getVehicle();
      if (zit != null) {
        // The vehicle is moved directly by x and z each tick; zeroing its motion keeps its own
        // velocity from adding to the drift.
        zit.setPos(zit.getX() + vluchtRichting.x, zit.getY(), zit.getZ() + vluchtRichting.z);
        zit.setDeltaMovement(Vec3.ZERO);
        if (tickCount % 2 == 0) {
          sl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, zit.getX(), zit.getY() + 0.6, zit.getZ(),
              1, 0.1, 0.1, 0.1, 0.01);
        }
      }
      // tickCount is reset by rijWeg, so this fires 70 ticks after that call and removes the
      // vehicle and then the helper.
      if (tickCount > 70) {
        sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 1.0, getZ(), 30, 0.6, 0.6, 0.6, 0.03);
        if (getVehicle() != null) {
          getVehicle().discard();
        }
        discard();
      }
      // Returning here skips the boss checks, so a fleeing helper stays until its timer ends, even
      // without a boss.
      return;
    }
    Z2Baas baas = baas();
    // The first 20 ticks are tolerated; after that, a helper without a resolvable boss, including
    // one never linked by koppel, vanishes.
    if (tickCount > 20 && baas == null) {
      if (mika()) {
        sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.6, getZ(), 15, 0.3, 0.4, 0.3, 0.02);
      } else {
        Z2Baas.scherven(sl, position().add(0, 0.4, 0), 0.8, 0.7);
      }
      discard();
      return;
    }
    // neem het doelwit van de baas over
    if (baas != null && tickCount % 10 == 0) {
      var doel = baas.zDoel();
      if (doel != null && getTarget() != doel) {
        // A creative player is never set as target, so getTarget stays unequal to it and the
        // helper is re-sent walking toward that player every 10 ticks.
        setTarget(doel.isCreative() ? null : doel);
        if (doel.isCreative()) {
          getNavigation().moveTo(doel, 1.15);
        }
      }
    }
  }

  @Override
  public void krijgSchade(double bedrag, @Nullable LivingEntity bron) {
    Z2Baas baas = baas();
    // Damage passes when there is no boss or the source is not a player.
    if (vluchter || (baas != null && bron instanceof ServerPlayer sp && !baas.zDoetMee(sp))) {
      return; // vluchters en spelers die niet aan het gevecht meedoen doen geen schade
    }
    super.krijgSchade(bedrag, bron);
  }

  @Override
  protected void beloon(ServerLevel sl, Set<ServerPlayer> schadedoen) {
    // XP goes to the whole group of players who dealt damage.
    Spelers.geefXpGroep(schadedoen, xp(), "mob", mobLevel());
  }

  @Override
  protected void opPlof() {
    if (!(level() instanceof ServerLevel sl)) {
      return;
    }
    if (mika()) {
      sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.6, getZ(), 25, 0.4, 0.5, 0.4, 0.04);
      sl.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.6, getZ(), 12, 0.3, 0.3, 0.3, 0.05);
      sl.playSound(null, blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 0.8f, 1.6f);
      discard();
    } else {
      Z2Baas.scherven(sl, position().add(0, 0.4, 0), 0.8, 0.7);
      discard();
    }
  }

  /** Laat het hulpje met zijn voertuig wegrijden, met deze verplaatsing per tick. */
  public void rijWeg(Vec3 perTick) {
    vluchter = true;
    vluchtRichting = perTick;
    // Restarting tickCount restarts the 70-tick timer in tick.
    tickCount = 0;
  }

  @Override
  public boolean shouldBeSaved() {
    // Returning false keeps helpers out of chunk saves, so they do not return after unloading.
    return false;
  }

  @Override
  public boolean causeFallDamage(double afstand, float modificatie, DamageSource bron) {
    return false; // geen valschade
  }

  // ── GeckoLib ──
  @Override
  public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    boolean mijnwerker = mika();
    RawAnimation idle = RawAnimation.begin().thenLoop(mijnwerker ? "animation.guh.idle" : "idle");
    RawAnimation walk = RawAnimation.begin().thenLoop(mijnwerker ? "animation.guh.walk" : "walk");
    // Uses a 3-tick transition, looping walk while moving and idle otherwise.
    controllers.add(new AnimationController<>("beweeg", 3, test ->
        test.setAndContinue(test.isMoving() ? walk : idle)));
  }

  @Override
  public AnimatableInstanceCache getAnimatableInstanceCache() {
    return cache;
  }
}
