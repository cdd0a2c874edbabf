/*
 * Provides the base for slime mobs that move by hopping, using velocity impulses instead of the
 * navigator. On each server tick, after RijkWezen.tick, the mob drops a target that is dead or
 * more than 32 blocks away. It then lets the slijmTick hook take over the turn, hops whenever it
 * is on the ground and hopPauze has run out, and does contact damage with a 24-tick pause. hop
 * moves the mob toward the target, toward thuisDoel, or in a random direction, in that order of
 * preference.
 */
package nl.qualero.guhs.feature.vadsrijk.wezens.mob;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;

public abstract class Slijmwezen extends RijkWezen {

   /**
    * These are ticks left until the next hop, counted down in tick and reset by each branch of
    * hop.
    */
   protected int hopPauze;

   protected Slijmwezen(EntityType<? extends Monster> type, Level level) {
      super(type, level);
   }

   @Override
   protected void registerGoals() {
      this.goalSelector.addGoal(0, new FloatGoal(this));
      this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
      // Being hurt takes priority over Aggro, and setAlertOthers spreads that target to others.
      this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
      this.targetSelector.addGoal(2, new Aggro(this));
   }

   @Override
   protected boolean gebruiktNavigatie() {
      return false;
   }

   @Override
   protected String loopAnim() {
      return "hop";
   }

   @Override
   public Element standaardElement() {
      return Element.WATER;
   }

   @Override
   protected SoundEvent piepGeluid() {
      return this.klein() ? SoundEvents.SLIME_SQUISH_SMALL : SoundEvents.SLIME_SQUISH;
   }

   protected double hopKracht() {
      return 0.32;
   }

   protected int hopTijd() {
      return 16;
   }

   /**
    * A positive value makes the slime hop away from a target that is closer than this distance.
    */
   protected double afstandHouden() {
      return 0.0;
   }

   /**
    * Returning true skips hopping and contact damage for that tick.
    */
   protected boolean slijmTick(LivingEntity doel) {
      return false;
   }

   @Override
   public void tick() {
      super.tick();
      if (this.level().isClientSide() || this.geplofd() || this.stil()) return;

      LivingEntity doel = this.getTarget();
      if (doel != null && (!doel.isAlive() || doel.distanceTo(this) > 32)) {
         this.setTarget(null);
         doel = null;
      }

      if (doel != null && this.slijmTick(doel)) return;

      if (this.hopPauze > 0) this.hopPauze--;

      if (this.onGround() && this.hopPauze <= 0) this.hop(doel);

      // The reach is half the width plus 1.1, so a slime 2 wide hits within 2.1 blocks.
      if (doel != null && this.aanvalPauze <= 0 && this.distanceTo(doel) < this.getBbWidth() * 0.5 + 1.1) {
         this.doHurtTarget((ServerLevel) this.level(), doel);
         this.aanvalPauze = 24;
      }
   }

   protected void hop(LivingEntity doel) {
      // For example, a sticky SNEL slime gets 0.32 × 0.5 × 1.35 = 0.216.
      double kracht = hopKracht() * (Statussen.heeft(this, Status.PLAKKERIG) ? 0.5 : 1.0)
         * (this.affixen.contains(Affix.SNEL) ? 1.35 : 1.0);

      if (doel != null) {
         Vec3 naar = doel.position().subtract(this.position()).multiply(1, 0, 1);
         double d = naar.length();
         // Ranged slimes hop away when the target gets too close
         if (afstandHouden() > 0 && d < afstandHouden()) naar = naar.scale(-1);
         // Very small distances give zero horizontal push, so the code does not normalize a
         // near-zero vector.
         naar = d < 0.01 ? Vec3.ZERO : naar.normalize().scale(kracht);
         this.setDeltaMovement(naar.x, 0.42, naar.z);
         this.lookAt(doel, 30, 30);
         this.hopPauze = hopTijd();
         this.playSound(piepGeluid(), 0.4F, 1.0F + this.getRandom().nextFloat() * 0.4f);
      } else if (this.thuisDoel() != null) {
         // Heading home is faster while returning (0.30 instead of 0.22), and the yaw is turned to
         // face the hop direction.
         Vec3 naar = this.thuisDoel().subtract(this.position()).multiply(1, 0, 1);
         double a = Math.atan2(naar.z, naar.x);
         double k = this.opWegTerug() ? 0.30 : 0.22;
         this.setDeltaMovement(Math.cos(a) * k, 0.38, Math.sin(a) * k);
         this.setYRot((float) Math.toDegrees(Math.atan2(-Math.cos(a), Math.sin(a))));
         this.setYBodyRot(this.getYRot());
         this.hopPauze = hopTijd() + 4;
      } else if (this.getRandom().nextInt(5) == 0) {
         double a = this.getRandom().nextDouble() * Math.PI * 2.0;
         this.setDeltaMovement(Math.cos(a) * 0.18, 0.36, Math.sin(a) * 0.18);
         this.setYRot((float) Math.toDegrees(Math.atan2(-Math.cos(a), Math.sin(a))));
         this.setYBodyRot(this.getYRot());
         this.hopPauze = hopTijd() * 2;
      } else {
         this.hopPauze = 10;
      }
   }
}
