/*
 * Defines three hostile creatures that use the same attack cycle. A countdown that runs only while
 * a valid target exists picks when an attack starts. A telegraph then marks the area for about 20
 * ticks while a second counter runs down. The effect lands when that counter reaches zero, and the
 * cycle restarts with a randomized pause. The two flyers run this cycle inside stuur, which
 * Z5Vliegwezen.tick calls on each active server tick and whose returned point it steers toward.
 * The harpoonist runs the same cycle in its own tick and moves through the navigator.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.wezens.mob;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.Effecten;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.RijkWezen;

/** Rand-wezens: Grauwe Wolkduivel, Mistslier en Mika-harpoenier. */
public final class Rand {
  private Rand() {}

  // ---------------------------------------------------------------------------
  // Grauwe Wolkduivel — cirkelt rond het doel en duikt er met tussenpozen op af.
  // ---------------------------------------------------------------------------
  public static class GrauweWolkduivel extends Z5Vliegwezen {
    /**
     * duik is -1 when no dive is running. Otherwise it counts down from 32: the calls at 32 down
     * to 12 (21 ticks) hover under the telegraph, and the calls at 11 down to 0 sweep along the
     * line. duikPauze only counts down while a target exists and no dive runs.
     */
    private int duik = -1;                       private int duikPauze = 60;
    /**
     * Cooldown between trident jabs. It is only decremented on ticks where the target is within
     * 2.6 blocks, because the distance check is evaluated first and short-circuits.
     */
    private int prik = 20;
    private Vec3 duikVan = Vec3.ZERO, duikNaar = Vec3.ZERO;
    /**
     * UUIDs of players already hit by the current dive. The set is cleared when each dive starts,
     * so a player takes the dive hit at most once per dive.
     */
    private final Set<UUID> geraakt = new HashSet<>();

    public GrauweWolkduivel(EntityType<? extends Monster> type, Level level) { super(type, level); }

    @Override public String naam() { return "grauwe_wolkduivel"; }
    @Override public Z5Wezen.Soort soort() { return Z5Wezen.Soort.GRAUW; }
    @Override public Element standaardElement() { return Element.WATER; }
    @Override protected double basisVads(int level) { return vads5(34, level); }
    @Override protected double basisSchade(int level) { return schade5(9, level); }
    @Override public double aggroBereik() { return 14; }
    @Override protected SoundEvent piepGeluid() { return SoundEvents.VEX_HURT; }
    @Override protected String houdingAnim(int h) { return h == 1 ? "duik" : null; }
    /**
     * Speed is read after stuur has already decremented duik. So 0.9 applies from the last hover
     * tick through the sweep, and 0.20 applies otherwise.
     */
    @Override protected double snelheid() { return duik >= 0 && duik < 12 ? 0.9 : 0.20; }

    @Override
    @Nullable protected Vec3 stuur(ServerLevel sl, @Nullable LivingEntity doel) {
      if (duik >= 0) {
        if (duik >= 12) { duik--; return position(); }
        // Example: duik 11 gives f≈0.083, duik 6 gives f=0.5, and duik 0 gives f=1.0. The last
        // sweep tick therefore reaches duikNaar, and every point is raised 1 block.
        double f = 1.0 - duik / 12.0;
        Vec3 v = duikVan.lerp(duikNaar, f).add(0, 1.0, 0);
        for (Player p : spelersRond(v, 1.6)) if (geraakt.add(p.getUUID())) klap(p, 1.5, Schade.Soort.MELEE, "wolkduik");
        // Post-decrement: the call that sees 0 leaves duik at -1, which ends the dive and restores
        // the pose.
        if (duik-- == 0) zetHouding(0);
        return v;
      }
      // A null result hands control to the wander logic in Z5Vliegwezen.tick.
      if (doel == null) return null;
      if (--duikPauze <= 0) {
        // The next dive starts 90 to 119 ticks later.
        duikPauze = 90 + getRandom().nextInt(30);
        Vec3 r = richting(position(), doel.position());
        // The dive starts at the grond height below the creature and ends 3 units of r past the
        // target's position, so it overshoots the target.
        duikVan = new Vec3(getX(), grond(position()), getZ());
        duikNaar = doel.position().add(r.scale(3.0));
        duik = 32; geraakt.clear();
        zetHouding(1);
        Telegraaf.lijn(sl, duikVan, duikNaar, 1.8, 20, 0xFF2A2A);
        sl.playSound(null, blockPosition(), SoundEvents.PHANTOM_SWOOP, SoundSource.HOSTILE, 1f, 1.4f);
        return position();
      }
      if (distanceTo(doel) < 2.6 && --prik <= 0) {
        prik = 30; speel("aanval");
        klap(doel, 1.0, Schade.Soort.MELEE, "drietand");
      }
      // Orbit of 0.04 radians per tick, so one lap takes about 157 ticks, at radius 4.5 and 3.2
      // blocks above the target.
      hoek += 0.04;
      return doel.position().add(Math.cos(hoek) * 4.5, 3.2, Math.sin(hoek) * 4.5);
    }
  }

  // ---------------------------------------------------------------------------
  // Mistslier — wolk die blindt en plakkerig maakt.
  // ---------------------------------------------------------------------------
  public static class Mistslier extends Z5Vliegwezen {
    /**
     * mist is -1 when idle. It counts 20 down to 0 while the cloud builds, and the cloud is
     * released on the call that sees 0, which is the 21st tick.
     */
    private int mist = -1;                       private int mistPauze = 100;
    /**
     * Because --schot is evaluated first, the cooldown runs every tick even out of range or sight.
     * A shot fires on the first tick the target qualifies after it has expired.
     */
    private int schot = 40;

    public Mistslier(EntityType<? extends Monster> type, Level level) { super(type, level); }

    @Override public String naam() { return "mistslier"; }
    @Override public Z5Wezen.Soort soort() { return Z5Wezen.Soort.GRAUW; }
    @Override public Element standaardElement() { return Element.WATER; }
    @Override protected double basisVads(int level) { return vads5(40, level); }
    @Override protected double basisSchade(int level) { return schade5(8, level); }
    @Override public int xp() { return xp5(1.1); }
    @Override public double aggroBereik() { return 13; }
    @Override protected SoundEvent piepGeluid() { return SoundEvents.SOUL_ESCAPE.value(); }
    @Override protected String houdingAnim(int h) { return h == 1 ? "blaas" : null; }
    @Override protected double minHoogte() { return 1.2; }
    @Override protected double snelheid() { return 0.12; }

    @Override
    @Nullable protected Vec3 stuur(ServerLevel sl, @Nullable LivingEntity doel) {
      if (mist >= 0) {
        if (mist-- == 0) {
          zetHouding(0); speel("speciaal");
          sl.playSound(null, blockPosition(), SoundEvents.BREEZE_WIND_CHARGE_BURST.value(),
              SoundSource.HOSTILE, 1.2f, 0.6f);
          // The cloud radius is 7 when spawner contains "leider_mistmoeder" and 5 otherwise. The
          // telegraph circle below is always drawn at 5.
          boolean moeder = !spawner.isEmpty() && spawner.contains("leider_mistmoeder");
          Effecten.wolk(sl, new Vec3(getX(), grond(position()), getZ()), moeder ? 7.0 : 5.0, 80,
              new DustParticleOptions(0xB8BCC8, 2f), q -> {
                // Blindness lasts 40 ticks at amplifier 0, with the ambient and visible flags both
                // false. PLAKKERIG is applied with this creature as the source.
                q.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0, false, false));
                status(q, Status.PLAKKERIG, 30, 1.0, this);
              });
        }
        // The creature hovers in place while charging and on the release tick.
        return position();
      }
      if (doel == null) return null;
      if (--mistPauze <= 0) {
        // The next cloud comes 170 to 209 ticks later.
        mistPauze = 170 + getRandom().nextInt(40);
        mist = 20;
        zetHouding(1);
        Telegraaf.cirkel(sl, new Vec3(getX(), grond(position()), getZ()), 5.0, 20, 0x8A8A8A);
        return position();
      }
      if (--schot <= 0 && distanceTo(doel) < 14 && hasLineOfSight(doel)) {
        // The next shot comes 45 to 64 ticks later.
        schot = 45 + getRandom().nextInt(20); speel("spreuk");
        Effecten.schiet(sl, position().add(0, 1.2, 0), doel.getEyePosition(), 0.55,
            new DustParticleOptions(0xC8CCD8, 1.3f),
            p -> klap(p, 1.1, Schade.Soort.MAGIE, "mistschicht"));
      }
      // Wider and slower orbit: radius 6, 1.6 blocks above the target, and 0.03 radians per tick,
      // about 209 ticks per lap.
      hoek += 0.03;
      return doel.position().add(Math.cos(hoek) * 6.0, 1.6, Math.sin(hoek) * 6.0);
    }
  }

  // ---------------------------------------------------------------------------
  // Mika-harpoenier — harpoen in een lijn die spelers naar zich toe trekt.
  // ---------------------------------------------------------------------------
  public static class MikaHarpoenier extends Z5Wezen {
    /**
     * Pose id passed to zetHouding and matched by houdingAnim to play "mik".
     */
    public static final int MIK = 1;
    /**
     * mik is -1 when idle and counts 20 down to 0 while aiming. The shot fires on the call that
     * sees 0, which is the 21st tick. mikPauze is decremented on every tick that reaches the aim
     * check.
     */
    private int mik = -1;                        private int mikPauze = 60;
    /**
     * The direction is fixed when aiming starts. The creature keeps turning to look at the target,
     * but the shot still follows this stored line.
     */
    private Vec3 mikRichting = Vec3.ZERO;

    public MikaHarpoenier(EntityType<? extends Monster> type, Level level) { super(type, level); }

    @Override public String naam() { return "mika_harpoenier"; }
    @Override public Z5Wezen.Soort soort() { return Z5Wezen.Soort.MIKA; }
    @Override public Element standaardElement() { return Element.VUUR; }
    @Override protected double basisVads(int level) { return vads5(40, level); }
    @Override protected double basisSchade(int level) { return schade5(9, level); }
    @Override public double aggroBereik() { return 14; }
    @Override protected SoundEvent piepGeluid() { return SoundEvents.OCELOT_HURT; }
    @Override protected String houdingAnim(int h) { return h == MIK ? "mik" : null; }

    /**
     * Unlike the flyers, this creature walks and uses the navigator. Its targeting goals match
     * Z5Vliegwezen's.
     */
    @Override
    protected void registerGoals() {
      goalSelector.addGoal(0, new FloatGoal(this));
      goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
      goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 16));
      goalSelector.addGoal(7, new RandomLookAroundGoal(this));
      targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
      targetSelector.addGoal(2, new RijkWezen.Aggro(this));
    }

    @Override
    public void tick() {
      super.tick();
      // No AI work runs on the client, when geplofd, without AI, or while stil.
      if (level().isClientSide() || geplofd() || isNoAi() || stil()) return;
      if (!(level() instanceof ServerLevel sl)) return;
      LivingEntity doel = getTarget();
      if (!geldig(doel)) {
        // Losing the target mid-aim cancels the shot without firing and resets the pose.
        if (mik >= 0) { mik = -1; zetHouding(0); }
        return;
      }
      if (mik >= 0) {
        // Mikken — sta stil en vuur daarna een harpoen-lijn af in de vastgelegde richting.
        getNavigation().stop();
        lookAt(doel, 30f, 30f);
        if (mik-- == 0) {
          zetHouding(0);
          speel("spuug");
          sl.playSound(null, blockPosition(), SoundEvents.CROSSBOW_SHOOT, SoundSource.HOSTILE, 1.2f, 0.7f);
          // Particle trail of 14 points, at i = 0 to 13 along mikRichting, 1.2 blocks up.
          for (int i = 0; i < 14; i++) {
            Vec3 v = position().add(mikRichting.scale(i)).add(0, 1.2, 0);
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT, v.x, v.y, v.z, 1, 0, 0, 0, 0);
          }
          // Candidates are taken within 15 blocks, then filtered by inStrook to a strip 14 long
          // and 1.4 wide, matching the telegraph line.
          for (Player p : spelersRond(position(), 15.0)) {
            if (inStrook(position(), mikRichting, 14.0, 1.4, p.position())) {
              klap(p, 1.4, Schade.Soort.AFSTAND, "harpoen");
              // Trek de speler naar de harpoenier toe — harder bij een grotere afstand.
              Vec3 naarMij = richting(p.position(), position());
              // Example: a player 8 blocks away gives afst 6 and a pull of 1.5. At 10 blocks,
              // 0.25·8 = 2.0 is capped at 1.6. At 2 blocks or closer, only the 0.3 upward push
              // remains.
              double afst = Math.max(0f, p.distanceTo(this) - 2.0f);
              duw(p, naarMij.scale(Math.min(1.6, 0.25 * afst)).add(0, 0.3, 0));
            }
          }
        }
        return;
      }
      // Houd afstand — loop weg als de speler te dichtbij komt, loop naar hem toe als hij te ver is.
      double d = distanceTo(doel);
      // The kick uses the shared tickCount, so it lands only on ticks divisible by 25, not 25
      // ticks after approach.
      if (d < 2.6 && tickCount % 25 == 0) { speel("aanval"); klap(doel, 1.0, Schade.Soort.MELEE, "schop"); }
      // Within 6 blocks, the creature retreats every 10 ticks to a point 6 blocks further along
      // the target-to-self direction at its own Y, at speed 1.2. Between 6 and 12 blocks, no new
      // move is issued.
      if (d < 6.0 && tickCount % 10 == 0) {
        Vec3 weg = richting(doel.position(), position());
        getNavigation().moveTo(getX() + weg.x * 6, getY(), getZ() + weg.z * 6, 1.2);
      } else if (d > 12.0 && tickCount % 10 == 0) {
        getNavigation().moveTo(doel, 1.0);
      }
      // mikPauze is decremented first, so it runs out on every tick that reaches this check.
      // Aiming starts once it has run out and the target is within 14 blocks and in sight.
      if (--mikPauze <= 0 && d < 14 && hasLineOfSight(doel)) {
        // The next aim comes 110 to 139 ticks later.
        mikPauze = 110 + getRandom().nextInt(30);
        mik = 20;
        mikRichting = richting(position(), doel.position());
        zetHouding(MIK);
        Telegraaf.lijn(sl, position(), position().add(mikRichting.scale(14.0)), 1.4, 20, 0xFF2A2A);
      }
    }
  }
}
