/*
 * Provides the shared base for GeckoLib-animated mobs built on VadsrijkMob. Two synced values
 * drive both looks and stats: KLEIN marks a small split-off that has reduced health, damage, xp
 * and pitch and drops no loot, and HOUDING picks a looping stance animation. On the server, tick
 * keeps each mob leashed to its spawner, lets the first player target rally nearby group members,
 * and shows elite particles and tips. The Aggro goal picks the nearest visible player within a
 * per-class range. beloon hands out xp and loot, and opPlof can spawn small copies through splits.
 */
package nl.qualero.guhs.feature.vadsrijk.wezens.mob;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;

public abstract class RijkWezen extends VadsrijkMob implements GeoEntity {

   /**
    * KLEIN is also saved as "vr_klein". For HOUDING, 0 means no stance; any other value is passed
    * to houdingAnim.
    */
   private static final EntityDataAccessor<Boolean> KLEIN = SynchedEntityData.defineId(RijkWezen.class, EntityDataSerializers.BOOLEAN);
   private static final EntityDataAccessor<Integer> HOUDING = SynchedEntityData.defineId(RijkWezen.class, EntityDataSerializers.INT);

   /**
    * These static caches are shared by every instance, so each animation name builds its
    * RawAnimation only once; loop and eenmaal fill them on demand.
    */
   private static final Map<String, RawAnimation> LOOP = new HashMap<>();
   private static final Map<String, RawAnimation> EENMAAL = new HashMap<>();

   /**
    * Each name is registered as a one-shot triggerable animation on the "actie" controller, and
    * speel passes these names through.
    */
   public static final String[] ACTIES = {
      "aanval", "spuug", "stuiter", "speciaal", "ram", "puf", "klap",
      "uithaal", "spreuk", "glim", "ontwijk"
   };

   private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

   /**
    * tick lowers this by one on every server tick; subclasses set it after an attack, as
    * Slijmwezen does with 24.
    */
   protected int aanvalPauze;

   public static final int LEIBAND = 30;

   protected RijkWezen(EntityType<? extends Monster> type, Level level) {
      super(type, level);

      // Raises the follow range to at least 34 and never lowers it; the step is skipped when the
      // type has no such attribute.
      var volg = this.getAttribute(Attributes.FOLLOW_RANGE);
      if (volg != null) {
         volg.setBaseValue(Math.max(volg.getBaseValue(), 34));
      }
   }


   protected static RawAnimation loop(String naam) {
      return LOOP.computeIfAbsent(naam, n -> RawAnimation.begin().thenLoop(n));
   }

   protected static RawAnimation eenmaal(String naam) {
      return EENMAAL.computeIfAbsent(naam, n -> RawAnimation.begin().thenPlay(n));
   }

   protected String loopAnim() {
      return "loop";
   }

   /**
    * Returning null makes the main controller ignore the stance and fall back to the walk or idle
    * animation.
    */
   @Nullable
   protected String houdingAnim(int houding) {
      return null;
   }

   @Nullable
   protected String tip() {
      return null;
   }

   protected SoundEvent piepGeluid() {
      return SoundEvents.SLIME_SQUISH_SMALL;
   }


   @Override
   protected void defineSynchedData(SynchedEntityData.Builder b) {
      super.defineSynchedData(b);
      b.define(KLEIN, false);
      b.define(HOUDING, 0);
   }

   /**
    * A small mob gets 40% of its max vads and is healed to full, so 50 becomes 20. zetKlein has to
    * run before stelIn for this to apply, which is the order splits uses.
    */
   @Override
   public void stelIn(int level, @Nullable Element element, boolean elite, Set<Affix> affixen) {
      super.stelIn(level, element, elite, affixen);
      if (klein()) {
         zetMaxVads(maxVads() * 0.4, false);
         heal(maxVads());
      }
   }

   public boolean eliteZichtbaar() {
      return elite();
   }

   public boolean klein() {
      return this.entityData.get(KLEIN);
   }

   public void zetKlein(boolean k) {
      this.entityData.set(KLEIN, k);
   }

   public int houding() {
      return this.entityData.get(HOUDING);
   }

   public void zetHouding(int h) {
      this.entityData.set(HOUDING, h);
   }

   /**
    * This triggers only on the server, on the "actie" controller.
    */
   public void speel(String actie) {
      if (!this.level().isClientSide()) this.triggerAnim("actie", actie);
   }


   @Override
   public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
      // The main controller blends over 4 ticks. Its order of precedence is geplofd, which plays
      // "blij", then a non-zero stance that has an animation, then the walk or idle animation.
      controllers.add(new AnimationController<>("main", 4, state -> {
         RijkWezen w = (RijkWezen) state.animatable();

         if (w.geplofd()) return state.setAndContinue(loop("blij"));

         String h = w.houding() != 0 ? w.houdingAnim(w.houding()) : null;
         if (h != null) return state.setAndContinue(loop(h));

         // Hoppers count as moving while airborne
         boolean beweegt = state.isMoving() || ("hop".equals(w.loopAnim()) && !w.onGround());
         return state.setAndContinue(loop(beweegt ? w.loopAnim() : "idle"));
      }));

      // This controller returns STOP on its own, so it shows only animations started with
      // triggerAnim.
      var actie = new AnimationController<RijkWezen>("actie", 0, state -> PlayState.STOP);
      for (String a : ACTIES) actie.triggerableAnim(a, eenmaal(a));
      controllers.add(actie);
   }

   @Override
   public AnimatableInstanceCache getAnimatableInstanceCache() {
      return this.cache;
   }

   @Override
   public void tick() {
      super.tick();
      if (this.level().isClientSide() || !(this.level() instanceof net.minecraft.server.level.ServerLevel sl)) return;

      // The pause counts down before the geplofd check, so it keeps running while the mob is
      // geplofd.
      if (this.aanvalPauze > 0) this.aanvalPauze--;
      if (this.geplofd()) return;

      // The leash is checked every 10 ticks, staggered by entity id so that mobs do not all check
      // on the same tick. If the mob was discarded, the rest of the tick is skipped.
      if ((this.tickCount + this.getId()) % 10 == 0 && this.leiband(sl)) return;

      // A fresh player target alerts the rest of the group
      LivingEntity nuDoel = this.getTarget();
      // vorigDoel is updated on every tick, so roepGroep fires only on the tick where the target
      // changes from none to a player.
      if (nuDoel instanceof net.minecraft.world.entity.player.Player p && this.vorigDoel == null) this.roepGroep(p);
      this.vorigDoel = nuDoel;

      if (this.eliteZichtbaar() && this.tickCount % 10 == 0) this.eliteDeeltjes(sl);

      // Tips are checked once every 20 ticks and only when the target is a server player closer
      // than 12 blocks.
      if (this.tickCount % 20 != 0) return;
      if (!(this.getTarget() instanceof net.minecraft.server.level.ServerPlayer p) || !(this.distanceTo(p) < 12F)) return;
      if (this.tip() != null) Tips.toon(p, "vadsrijk.wezens.tip." + this.tip());
      if (this.eliteZichtbaar()) Tips.toon(p, "vadsrijk.wezens.tip.elite");
   }

   /**
    * Keys are simple class names, so renaming a subclass changes its range to the default of 10. A
    * value of 0, as for Glimzwam, disables the Aggro goal.
    */
   private static final Map<String, Double> AGGRO = Map.ofEntries(
      Map.entry("Klodder", 9.0), Map.entry("Bubbelklodder", 12.0), Map.entry("Stuiterklodder", 10.0),
      Map.entry("Moederklodder", 10.0), Map.entry("Druipslijm", 8.0), Map.entry("Kristalklodder", 9.0),
      Map.entry("Hoedjesbol", 13.0), Map.entry("Sporenpuffer", 9.0), Map.entry("Zwamwachter", 8.0),
      Map.entry("Glimzwam", 0.0), Map.entry("Tempelridder", 12.0), Map.entry("Sporenpriester", 15.0),
      Map.entry("Mosgeest", 14.0), Map.entry("Knaag", 14.0)
   );

   /**
    * This is the tick count until which the mob counts as returning home (see opWegTerug).
    */
   protected int terugTot;

   @Nullable private LivingEntity vorigDoel;

   public double aggroBereik() {
      return AGGRO.getOrDefault(this.getClass().getSimpleName(), 10.0);
   }

   @Override
   protected int plofDuur() {
      return 200;
   }

   public boolean opWegTerug() {
      return this.terugTot > this.tickCount;
   }

   /** Keeps the mob near its spawner; returns true when the mob was discarded. */
   private boolean leiband(net.minecraft.server.level.ServerLevel sl) {
      // Mobs without a spawner id are never leashed. An unknown id discards the mob only for
      // "wezens:" ids other than "wezens:test".
      if (this.spawner.isEmpty()) return false;

      var sp = nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners.van(this.spawner);
      if (sp == null) {
         if (this.spawner.startsWith("wezens:") && !this.spawner.startsWith("wezens:test")) {
            this.discard();
            return true;
         }
         return false;
      }

      double dx = this.getX() - (sp.centrum().getX() + 0.5);
      double dz = this.getZ() - (sp.centrum().getZ() + 0.5);
      // Distance is measured horizontally from the centre of the spawner block.
      double d = Math.sqrt(dx * dx + dz * dz);

      net.minecraft.world.entity.LivingEntity doel = this.getTarget();
      // With straal 8, a mob without a target is discarded beyond 58 blocks, but only once it is
      // over 100 ticks old. A mob with a target instead drops it beyond 38 blocks.
      if (doel == null && d > sp.straal() + 30 + 20 && this.tickCount > 100) {
         this.discard();
         return true;
      }

      if (doel != null && d > sp.straal() + 30) {
         // Dropping the target also clears bijdrage, heals the mob to full and marks it as
         // returning for 160 ticks.
         this.setTarget(null);
         this.bijdrage.clear();
         this.heal(this.maxVads());
         this.terugTot = this.tickCount + 160;
         sl.sendParticles(
            net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER,
            this.getX(), this.getY() + this.getBbHeight(), this.getZ(), 4, 0.3, 0.2, 0.3, 0.0
         );
      }

      // Only mobs without a target walk home, and they move faster (1.25 instead of 0.8) while
      // returning.
      if (this.getTarget() == null) {
         net.minecraft.world.phys.Vec3 thuis = this.thuisDoel();
         if (thuis != null && this.gebruiktNavigatie()) {
            this.getNavigation().moveTo(thuis.x, thuis.y, thuis.z, this.opWegTerug() ? 1.25 : 0.8);
         }
      }
      return false;
   }

   /**
    * Hoppers return false here and move by hop instead of by the navigator.
    */
   protected boolean gebruiktNavigatie() {
      return true;
   }

   @Nullable
   public net.minecraft.world.phys.Vec3 thuisDoel() {
      // Returns null when there is no spawner, or when the mob is already close enough to where it
      // should be.
      var sp = this.spawner.isEmpty() ? null : nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners.van(this.spawner);
      if (sp == null) return null;

      // A route needs at least two points, since the index alternates between 0 and 1.
      net.minecraft.core.BlockPos[] route = nl.qualero.guhs.feature.vadsrijk.wezens.WezensSpawners.route(this.spawner);
      if (route != null) {
         // Patrol between the first two route points, switching every 300 ticks
         net.minecraft.core.BlockPos e = route[(int) ((this.level().getGameTime() / 300L) % 2L)];
         double ex = e.getX() + 0.5 - this.getX();
         double ez = e.getZ() + 0.5 - this.getZ();
         // The point counts as reached within sqrt(6), about 2.45 blocks. The returned target
         // keeps the mob's own Y.
         return ex * ex + ez * ez > 6.0 ? new net.minecraft.world.phys.Vec3(e.getX() + 0.5, this.getY(), e.getZ() + 0.5) : null;
      }

      double dx = this.getX() - (sp.centrum().getX() + 0.5);
      double dz = this.getZ() - (sp.centrum().getZ() + 0.5);
      // Without a route, the mob heads to the centre when it is more than straal + 3 away. While
      // returning, it keeps going until it is within 2 blocks.
      if (dx * dx + dz * dz > (sp.straal() + 3.0) * (sp.straal() + 3.0)
         || (this.opWegTerug() && dx * dx + dz * dz > 4.0)) {
         return new net.minecraft.world.phys.Vec3(sp.centrum().getX() + 0.5, this.getY(), sp.centrum().getZ() + 0.5);
      }
      return null;
   }

   private void roepGroep(net.minecraft.world.entity.player.Player p) {
      if (this.spawner.isEmpty()) return;
      String groep = nl.qualero.guhs.feature.vadsrijk.wezens.WezensSpawners.groep(this.spawner);
      // Only idle members of the same spawner group, within 12 blocks horizontally and 6
      // vertically, are alerted.
      java.util.List<RijkWezen> verwanten = this.level().getEntitiesOfClass(
         RijkWezen.class, this.getBoundingBox().inflate(12.0, 6.0, 12.0),
         o -> o != this && !o.geplofd() && o.getTarget() == null && !o.spawner.isEmpty()
            && groep.equals(nl.qualero.guhs.feature.vadsrijk.wezens.WezensSpawners.groep(o.spawner))
      );
      for (RijkWezen o : verwanten) {
         // Setting vorigDoel on each member keeps their own tick from calling roepGroep again, so
         // the alert does not chain.
         o.vorigDoel = p;
         o.setTarget(p);
      }
   }

   /**
    * Acquires a player target for the mob. The superclass is given false, and canUse does its own
    * line-of-sight check.
    */
   public static class Aggro extends TargetGoal {
      private final RijkWezen w;
      @Nullable private net.minecraft.world.entity.player.Player kandidaat;

      public Aggro(RijkWezen w) {
         super(w, false);
         this.w = w;
         this.setFlags(EnumSet.of(Goal.Flag.TARGET));
      }

      @Override
      public boolean canUse() {
         double r = w.aggroBereik();
         if (r <= 0 || w.opWegTerug() || w.geplofd()) return false;
         // The player search runs on only one call in five.
         if (w.getRandom().nextInt(5) != 0) return false;
         this.kandidaat = null;
         // Distances are compared squared, so with r = 9 a player counts if distanceToSqr is at
         // most 81. The vertical search reach is capped at 8 blocks.
         double best = r * r;

         // Nearest visible player within range
         for (net.minecraft.world.entity.player.Player p : w.level().getEntitiesOfClass(
            net.minecraft.world.entity.player.Player.class,
            w.getBoundingBox().inflate(r, Math.min(r, 8.0), r),
            p -> !p.isCreative() && !p.isSpectator() && p.isAlive()
         )) {
            double d = p.distanceToSqr(w);
            if (d <= best && w.hasLineOfSight(p)) {
               best = d;
               this.kandidaat = p;
            }
         }
         return this.kandidaat != null;
      }

      @Override
      public void start() {
         // The target has to be set before super.start, which reads it.
         w.setTarget(this.kandidaat);
         super.start();
      }
   }

   /**
    * Always shows gold dust, plus one extra effect for each of the four affixes checked below.
    */
   private void eliteDeeltjes(net.minecraft.server.level.ServerLevel sl) {
      double x = this.getX(), y = this.getY() + this.getBbHeight() * 0.6, z = this.getZ();
      double w = this.getBbWidth() * 0.6;
      sl.sendParticles(
         new net.minecraft.core.particles.DustParticleOptions(0xffd24a, 1.2f), x, y, z, 2, w, this.getBbHeight() * 0.4, w, 0.0
      );
      if (this.affixen.contains(Affix.GLOEIEND)) {
         sl.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME, x, y, z, 2, w, 0.3, w, 0.01);
      }
      if (this.affixen.contains(Affix.SNEL)) {
         sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD, x, this.getY() + 0.1, z, 1, w * 0.5, 0.05, w * 0.5, 0.01);
      }
      if (this.affixen.contains(Affix.SCHILDEND)) {
         sl.sendParticles(net.minecraft.core.particles.ParticleTypes.ENCHANT, x, y, z, 3, w, 0.4, w, 0.3);
      }
      if (this.affixen.contains(Affix.SPLITSEND)) {
         sl.sendParticles(
            new net.minecraft.core.particles.DustParticleOptions(0xb98cff, 1.0f), x, y, z, 2, w, 0.4, w, 0.0
         );
      }
   }


   public nl.qualero.guhs.feature.vadsrijk.kern.Schade.Uitkomst klap(
      LivingEntity doel, double factor, nl.qualero.guhs.feature.vadsrijk.kern.Schade.Soort soort, String skill
   ) {
      // For example, basis 10 with factor 1.5 on an elite small mob gives 10 × 1.5 × 1.4 × 0.6 =
      // 12.6.
      double n = basisSchade(this.mobLevel()) * factor * (this.elite() ? 1.4 : 1.0) * (this.klein() ? 0.6 : 1.0);
      return nl.qualero.guhs.feature.vadsrijk.kern.Schade.doe(
         new nl.qualero.guhs.feature.vadsrijk.kern.Schade.Klap(this, doel, n, this.element(), soort, false, skill)
      );
   }

   protected java.util.List<net.minecraft.world.entity.player.Player> spelersIn(net.minecraft.world.phys.AABB box) {
      return this.level().getEntitiesOfClass(
         net.minecraft.world.entity.player.Player.class, box,
         p -> !p.isSpectator() && !p.isCreative() && p.isAlive()
      );
   }

   /**
    * The box is a cube, so the distance filter narrows the result to a sphere of radius r plus 0.4
    * of slack.
    */
   protected java.util.List<net.minecraft.world.entity.player.Player> spelersRond(net.minecraft.world.phys.Vec3 midden, double r) {
      return this.level().getEntitiesOfClass(
         net.minecraft.world.entity.player.Player.class,
         new net.minecraft.world.phys.AABB(midden, midden).inflate(r),
         p -> !p.isSpectator() && !p.isCreative() && p.isAlive()
            && p.position().distanceTo(midden) <= r + 0.4
      );
   }


   @Override
   public void aanval(LivingEntity doel) {
      super.aanval(doel);
      speel("aanval");
      // The pitch varies randomly between 0.9 and 1.2.
      this.playSound(piepGeluid(), 0.8F, 0.9F + this.getRandom().nextFloat() * 0.3F);
   }

   @Override
   public float getVoicePitch() {
      return super.getVoicePitch() * (this.klein() ? 1.4F : 1.0F);
   }


   @Override
   protected void beloon(net.minecraft.server.level.ServerLevel sl, java.util.Set<net.minecraft.server.level.ServerPlayer> helpers) {
      String id = this.lootTabel();
      // Small split-offs drop no loot; elites use the "_elite" table when one exists
      nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel t =
         id == null || this.klein() ? null
            : this.elite() && nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen.van(id + "_elite") != null
               ? nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen.van(id + "_elite")
               : nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen.van(id);
      // For example, xp 25 on an elite small mob gives round(25 × 3 × 0.4) = 30, which is passed
      // to every helper through geefXpGroep.
      int xp = (int) Math.round(this.xp() * (this.elite() ? 3 : 1) * (this.klein() ? 0.4 : 1.0));
      nl.qualero.guhs.feature.vadsrijk.kern.Spelers.geefXpGroep(helpers, xp, "mob", this.mobLevel());
      // Each helper gets its own loot roll and drop, and their opgevrolijkt count goes up by one.
      for (net.minecraft.server.level.ServerPlayer p : helpers) {
         nl.qualero.guhs.feature.vadsrijk.kern.Spelers.data(p).opgevrolijkt++;
         if (t != null) {
            var r = t.rol(this.mobLevel(), this.getRandom());
            nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel.laatVallen(
               p, this.position().add(0, 0.5, 0), r, this.elite() ? 1 : 0
            );
         }
      }
   }


   @Override
   protected void opPlof() {
      super.opPlof();
      if (!(this.level() instanceof net.minecraft.server.level.ServerLevel sl)) return;
      sl.playSound(null, this.blockPosition(), piepGeluid(), net.minecraft.sounds.SoundSource.NEUTRAL, 1.0F, 1.5F);
      sl.sendParticles(new net.minecraft.core.particles.DustParticleOptions(0xff8ad0, 1.6f),
         this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 16, this.getBbWidth() * 0.5, this.getBbHeight() * 0.4, this.getBbWidth() * 0.5, 0.0);
      // Small mobs never split, so split-offs do not split again. Each split creates two copies
      // one level lower, with a minimum of 1.
      if (this.affixen.contains(Affix.SPLITSEND) && !this.klein()) {
         for (int i = 0; i < 2; i++) splits(sl, this.getType(), Math.max(1, this.mobLevel() - 1), true, i);
      }
   }

   @Nullable
   protected RijkWezen splits(net.minecraft.server.level.ServerLevel sl, net.minecraft.world.entity.EntityType<?> type, int level, boolean klein, int i) {
      var baby = type.create(sl, net.minecraft.world.entity.EntitySpawnReason.MOB_SUMMONED);
      // Returns null, and spawns nothing, if the type does not create a RijkWezen.
      if (!(baby instanceof RijkWezen w)) return null;
      // The offset of i × 2.1 radians spreads the two copies apart around the parent, at 0.8
      // blocks out.
      double a = this.getRandom().nextDouble() * Math.PI * 2 + i * 2.1;
      w.snapTo(this.getX() + Math.cos(a) * 0.8, this.getY() + 0.2, this.getZ() + Math.sin(a) * 0.8, this.getRandom().nextFloat() * 360, 0);
      // This must come before stelIn so that the small-mob health cut applies. Copies keep the
      // parent's element but are not elite and have no affixes.
      w.zetKlein(klein);
      w.stelIn(level, this.element(), false, java.util.EnumSet.noneOf(Affix.class));
      w.setDeltaMovement(Math.cos(a) * 0.3, 0.45, Math.sin(a) * 0.3);
      sl.addFreshEntity(w);
      return w;
   }


   @Override
   protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput out) {
      super.addAdditionalSaveData(out);
      out.putBoolean("vr_klein", this.klein());
   }

   @Override
   protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput in) {
      // Saves without the key load as not small.
      this.zetKlein(in.getBooleanOr("vr_klein", false));
      super.readAdditionalSaveData(in);
   }
}
