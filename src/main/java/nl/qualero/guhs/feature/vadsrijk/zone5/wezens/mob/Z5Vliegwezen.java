/*
 * Base for flying creatures that skip the path navigator. On each server tick, the subclass's
 * stuur picks a point to fly toward. When stuur returns null, the point comes from thuisDoel or a
 * short random wander. The point is kept above the grond height, and velocity is eased toward it.
 * hoek is shared: subclasses advance it for orbits, and the wander code randomizes it every 60
 * ticks.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.wezens.mob;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.RijkWezen;

/** Basis voor vliegende Zone 5-wezens. */
public abstract class Z5Vliegwezen extends Z5Wezen {
  /**
   * Angle in radians, used both as an orbit phase by subclasses and as a wander heading here.
   */
  protected double hoek;

  protected Z5Vliegwezen(EntityType<? extends Monster> type, Level level) {
    super(type, level);
    setNoGravity(true);
  }

  @Override
  protected void registerGoals() {
    goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12));
    targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
    targetSelector.addGoal(2, new RijkWezen.Aggro(this));
  }

  /**
   * Gravity comes back once geplofd is true; the constructor's setNoGravity only sets the initial
   * flag.
   */
  @Override public boolean isNoGravity() { return !geplofd(); }
  @Override protected void checkFallDamage(double y, boolean og, BlockState s, BlockPos p) {}
  @Override protected String loopAnim() { return "vlieg"; }

  /** Minimale hoogte boven de grond waarop dit wezen vliegt. */
  protected double minHoogte() { return 1.6; }
  protected double snelheid() { return 0.14; }
  /**
   * Returning false here is why all movement is done by setDeltaMovement in tick.
   */
  @Override protected boolean gebruiktNavigatie() { return false; }

  /** Geef het volgende vliegdoel, of null om rond te zwerven. */
  @Nullable protected abstract Vec3 stuur(ServerLevel sl, @Nullable LivingEntity doel);

  @Override
  public void tick() {
    super.tick();
    if (level().isClientSide() || geplofd() || isNoAi()) return;
    if (!(level() instanceof ServerLevel sl)) return;
    // While stil, velocity halves every tick and stuur is not called, so attack counters pause.
    if (stil()) { setDeltaMovement(getDeltaMovement().scale(0.5)); return; }

    LivingEntity doel = geldig(getTarget()) ? getTarget() : null;
    // An invalid target is cleared so targeting goals can pick a new one.
    if (doel == null && getTarget() != null) setTarget(null);

    Vec3 wil = stuur(sl, doel);
    if (wil == null) {
      Vec3 thuis = thuisDoel();
      // Without a home point, the creature drifts 2 blocks along hoek for the first 40 ticks of
      // each 60, then holds still for 20.
      if (tickCount % 60 == 0) hoek = getRandom().nextDouble() * Math.PI * 2;
      wil = thuis != null ? thuis
          : (tickCount % 60 < 40
              ? position().add(Math.cos(hoek) * 2.0, 0, Math.sin(hoek) * 2.0)
              : position());
      // Blijf op een veilige hoogte boven de grond.
      double g = grond(position());
      // Clamps the wander height. Example: minHoogte 1.6 over ground at 64 keeps y between 66.1
      // and 68.6.
      wil = new Vec3(wil.x, Math.max(g + minHoogte() + 0.5, Math.min(wil.y, g + minHoogte() + 3)), wil.z);
    }

    // Verticale veiligheid: nooit lager dan de minimum hoogte boven de grond.
    double g = grond(wil);
    // This floor applies to every target, including stuur's, and is measured at the target point
    // rather than below the creature.
    Vec3 naar = new Vec3(wil.x - getX(), Math.max(wil.y, g + minHoogte()) - getY(), wil.z - getZ());
    // Example: the base 0.14 with SNEL and BEVROREN gives 0.14·1.4·0.7 ≈ 0.137.
    double snel = snelheid() * (affixen.contains(Affix.SNEL) ? 1.4 : 1.0) * (Statussen.heeft(this, Status.BEVROREN) ? 0.7 : 1.0);
    // The step toward the target is capped at length snel, so short distances are covered exactly.
    Vec3 v = naar.lengthSqr() > snel * snel ? naar.normalize().scale(snel) : naar;
    // Velocity keeps 60% of the old value and adds half the step. Steady state is 0.5/(1−0.6) =
    // 1.25 times the step, for example 0.25 per tick at snel 0.2.
    setDeltaMovement(getDeltaMovement().scale(0.6).add(v.scale(0.5)));
    if (doel != null) lookAt(doel, 30f, 30f);
    else if (naar.horizontalDistanceSqr() > 0.01) setYRot((float) Math.toDegrees(Math.atan2(-naar.x, naar.z)));
    // The body yaw follows the head yaw so the model faces the flight direction.
    setYBodyRot(getYRot());
  }
}
