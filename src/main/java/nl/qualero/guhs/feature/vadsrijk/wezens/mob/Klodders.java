/*
 * Six slime monster variants share the Slijmwezen base. Each one sets its base health (vads) and
 * damage with the linear groei curve, and also sets its xp, loot table and, for some, hop tuning.
 * The variants with special moves run them as small countdown state machines inside the slijmTick
 * hook. That hook returns true while a charge, leap, fall or ceiling hang is in progress and false
 * otherwise. Druipslijm also hooks tick and krijgSchade to hang from and drop off the ceiling. The
 * static maak creates, configures and adds any RijkWezen type to a server level.
 */
package nl.qualero.guhs.feature.vadsrijk.wezens.mob;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.wezens.WezensRegistry;

/**
 * De slijmwezens: klodder, bubbelklodder, stuiterklodder, moederklodder, druipslijm en kristalklodder.
 */
public final class Klodders {

  private Klodders() {
  }

  /** Lineaire groei per level, vanaf level 1. */
  static double groei(double basis, int level, double perLevel) {
    // Level 1 returns the basis unchanged. For example, basis 36, level 5 and perLevel 0.3 give 36
    // * (1 + 0.3 * 4) = 79.2. Level 0 would give less than the basis.
    return basis * (1 + perLevel * (level - 1));
  }

  public static class Klodder extends Slijmwezen {

    public Klodder(EntityType<? extends Monster> type, Level level) {
      super(type, level);
    }

    /** Of dit de kleine variant is. */
    public boolean kloddertje() {
      // One class serves two entity types, so every tuning method branches on which registered
      // type this instance was created as.
      return getType() == WezensRegistry.KLODDERTJE.get();
    }

    @Override
    protected double basisVads(int level) {
      // At level 3 the large variant gets 36 * 1.6 = 57.6 and the small one 16 * 1.6 = 25.6.
      return groei(kloddertje() ? 16.0 : 36.0, level, 0.3);
    }

    @Override
    protected double basisSchade(int level) {
      return groei(kloddertje() ? 3.5 : 6.0, level, 0.22);
    }

    @Override
    public int xp() {
      // At level 4 the small variant gives 9 xp and the large one 24.
      return kloddertje() ? 5 + mobLevel() : 12 + 3 * mobLevel();
    }

    @Nullable
    @Override
    public String lootTabel() {
      // The small variant has no loot table, so the method is marked nullable.
      return kloddertje() ? null : "wezens:klodder";
    }

    @Override
    protected double hopKracht() {
      return kloddertje() ? 0.36 : 0.32;
    }

    @Override
    protected int hopTijd() {
      return kloddertje() ? 11 : 16;
    }
  }

  /**
   * Bubbelklodder: spuugt van afstand een bubbel die plakkerig maakt.
   */
  public static class Bubbelklodder extends Slijmwezen {

    /**
     * Countdown between spits, in calls to slijmTick. It may go below zero while the target is out
     * of range or out of sight.
     */
    private int spuugPauze = 40;
    /** Ticks tot de bubbel vertrekt; bij 0 vliegt hij. */
    private int spuugOver = -1;

    public Bubbelklodder(EntityType<? extends Monster> type, Level level) {
      super(type, level);
    }

    @Override
    protected double basisVads(int level) {
      return groei(32.0, level, 0.3);
    }

    @Override
    protected double basisSchade(int level) {
      return groei(5.0, level, 0.22);
    }

    @Override
    public int xp() {
      return 14 + 3 * mobLevel();
    }

    @Override
    public String lootTabel() {
      return "wezens:bubbelklodder";
    }

    @Override
    protected double afstandHouden() {
      return 4.5;
    }

    @Override
    protected boolean slijmTick(LivingEntity doel) {
      // The decrement only runs while a spit is pending, so the idle value -1 never fires. The
      // bubble therefore leaves 8 calls after the windup starts.
      if (spuugOver > 0 && --spuugOver == 0
          && level() instanceof ServerLevel sl) {
        Vec3 van = position().add(0, getBbHeight() * 0.6, 0);
        // The bubble starts at 60% of body height and aims slightly below the target's eyes. The
        // callback runs on the player it hits.
        Effecten.schiet(sl, van, doel.getEyePosition().subtract(0, 0.3, 0), 0.55,
            new DustParticleOptions(0x9AD8FF, 1.4f), p -> {
              klap(p, 1.1, Schade.Soort.AFSTAND, "bubbel");
              Statussen.geef(p, Status.PLAKKERIG, 40, 1.0, this);
              p.level().playSound(null, p.blockPosition(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP,
                  SoundSource.HOSTILE, 1f, 1.2f);
            });
        playSound(SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, 1f, 1.6f);
        return false;
      }
      // The pause keeps counting down during the 8-call windup. Since it was reset to at least 50,
      // a new spit cannot start before the old one fires.
      if (--spuugPauze <= 0 && distanceTo(doel) < 12 && hasLineOfSight(doel)) {
        spuugPauze = 50 + getRandom().nextInt(20);
        spuugOver = 8;
        speel("spuug");
        lookAt(doel, 60, 60);
      }
      return false;
    }
  }

  /**
   * Stuiterklodder: laadt op en springt naar de plek waar het doel stond, en raakt iedereen rond de landing.
   */
  public static class Stuiterklodder extends Slijmwezen {

    /**
     * Countdown between leaps. It only decreases while on the ground and is reset to 90–119 when a
     * leap starts.
     */
    private int sprongPauze = 60;
    /**
     * Charge countdown before the jump. The value -1 means no charge is in progress.
     */
    private int laden = -1;
    private boolean inDeLucht;
    /**
     * Where the target stood when the charge began. The jump aims here, not at the target's
     * current spot.
     */
    private Vec3 landing;

    public Stuiterklodder(EntityType<? extends Monster> type, Level level) {
      super(type, level);
    }

    @Override
    protected double basisVads(int level) {
      return groei(40.0, level, 0.3);
    }

    @Override
    protected double basisSchade(int level) {
      return groei(6.5, level, 0.22);
    }

    @Override
    public int xp() {
      return 16 + 3 * mobLevel();
    }

    @Override
    public String lootTabel() {
      return "wezens:stuiterklodder";
    }

    @Override
    protected boolean slijmTick(LivingEntity doel) {
      // On the client every call returns false, so the whole leap cycle runs only on the server.
      if (!(level() instanceof ServerLevel sl)) {
        return false;
      }
      if (inDeLucht) {
        // The vertical speed check stops a landing from being counted on the jump tick itself,
        // when the entity may still touch the ground with upward speed 1.05.
        if (onGround() && (tickCount % 1 == 0) && getDeltaMovement().y <= 0.01) {
          inDeLucht = false;
          Vec3 m = position();
          // The 2.6 radius matches the circle telegraphed when the charge began.
          for (Player p : spelersRond(m, 2.6)) {
            klap(p, 1.6, Schade.Soort.MELEE, "stuiter");
            Statussen.geef(p, Status.PLAKKERIG, 30, 1.0, this);
          }
          sl.sendParticles(ParticleTypes.ITEM_SLIME, m.x, m.y + 0.2, m.z, 30, 1.2, 0.2, 1.2, 0.1);
          sl.playSound(null, blockPosition(), SoundEvents.SLIME_SQUISH, SoundSource.HOSTILE, 1.4f,
              0.6f);
          hopPauze = 20;
        }
        return true;
      }
      if (laden > 0) {
        if (--laden == 0) {
          Vec3 naar = landing.subtract(position());
          // Only horizontal distance is used. Below 0.01 the direction would divide by nearly
          // zero, so the jump goes straight up.
          double d = Math.sqrt(naar.x * naar.x + naar.z * naar.z);
          Vec3 h = d < 0.01 ? Vec3.ZERO
              : new Vec3(naar.x / d, 0, naar.z / d).scale(Math.min(0.9, d / 22));
          setDeltaMovement(h.x, 1.05, h.z);
          inDeLucht = true;
          playSound(SoundEvents.SLIME_JUMP, 1.2f, 0.8f);
        }
        return true;
      }
      double d = distanceTo(doel);
      // The pause is decremented even when the target is out of the 3–14 range. A negative pause
      // then starts a leap as soon as the target comes into range.
      if (onGround() && --sprongPauze <= 0 && d > 3 && d < 14) {
        sprongPauze = 90 + getRandom().nextInt(30);
        laden = 12;
        landing = doel.position();
        speel("stuiter");
        // The warning circle is drawn at the captured landing spot at the start of the 12-call
        // charge.
        Telegraaf.cirkel(sl, landing, 2.6, 40, 0xFF5FC8);
        return true;
      }
      return false;
    }
  }

  /**
   * Moederklodder: altijd elite; splitst kloddertjes af onder 66% en 33% vads en bij het ploffen.
   */
  public static class Moederklodder extends Slijmwezen {

    /**
     * Number of split waves already done, compared against the number the current health fraction
     * requires.
     */
    private int gespuugd;

    public Moederklodder(EntityType<? extends Monster> type, Level level) {
      super(type, level);
    }

    @Override
    protected double basisVads(int level) {
      return groei(70.0, level, 0.3);
    }

    @Override
    protected double basisSchade(int level) {
      return groei(7.0, level, 0.22);
    }

    @Override
    public int xp() {
      return 30 + 4 * mobLevel();
    }

    @Override
    public String lootTabel() {
      return "wezens:moederklodder";
    }

    @Override
    protected double hopKracht() {
      return 0.26;
    }

    @Override
    protected int hopTijd() {
      return 26;
    }

    @Override
    public void stelIn(int level, @Nullable Element element, boolean elite, Set<Affix> affixen) {
      // The elite argument is ignored, so this variant is always set up as elite.
      super.stelIn(level, element, true, affixen);
    }

    @Override
    protected boolean slijmTick(LivingEntity doel) {
      // Using Math.max keeps the division defined if maxVads is 0.
      double r = vads() / Math.max(1.0, maxVads());
      // For example, 50 of 100 vads gives r = 0.5 and one wave, while 20 of 100 gives two. If one
      // hit drops health from full to below 33%, both waves run on two consecutive calls, because
      // gespuugd rises by one per call.
      int moet = r < 0.33 ? 2 : r < 0.66 ? 1 : 0;
      if (gespuugd < moet && level() instanceof ServerLevel sl) {
        gespuugd++;
        speel("speciaal");
        for (int i = 0; i < 2; i++) {
          // Each wave makes two non-elite kloddertjes one level lower, but never below level 1.
          // They are aimed at the current target when splits returns one.
          RijkWezen k = splits(sl, WezensRegistry.KLODDERTJE.get(),
              Math.max(1, mobLevel() - 1), false, i);
          if (k != null) {
            k.setTarget(doel);
          }
        }
        sl.playSound(null, blockPosition(), SoundEvents.SLIME_SQUISH, SoundSource.HOSTILE, 1.4f,
            0.7f);
      }
      return false;
    }

    @Override
    protected void opPlof() {
      super.opPlof();
      if (level() instanceof ServerLevel sl) {
        for (int i = 0; i < 3; i++) {
          // The three kloddertjes split off when this slime pops get no target here, unlike the
          // ones from the health waves.
          splits(sl, WezensRegistry.KLODDERTJE.get(), Math.max(1, mobLevel() - 1), false, i);
        }
      }
    }
  }

  /**
   * Druipslijm: hangt aan het plafond en laat zich vallen op een speler eronder.
   */
  public static class Druipslijm extends Slijmwezen {

    /** Houding aan het plafond. */
    public static final int PLAFOND = 1;
    /**
     * Set once on the first server tick, so the search for a ceiling runs only once per instance.
     */
    private boolean gekeken;
    /**
     * True from the moment of release until the first ground contact, when the landing splash is
     * applied.
     */
    private boolean valt;

    public Druipslijm(EntityType<? extends Monster> type, Level level) {
      super(type, level);
    }

    @Override
    protected double basisVads(int level) {
      return groei(44.0, level, 0.3);
    }

    @Override
    protected double basisSchade(int level) {
      return groei(7.0, level, 0.22);
    }

    @Override
    public int xp() {
      return 18 + 3 * mobLevel();
    }

    @Override
    public String lootTabel() {
      return "wezens:druipslijm";
    }

    @Override
    protected String houdingAnim(int h) {
      return h == PLAFOND ? "plafond" : null;
    }

    public boolean aanPlafond() {
      return houding() == PLAFOND;
    }

    @Override
    public void tick() {
      // This check runs before super.tick, so the first server tick already places the slime on
      // the ceiling when a block is found.
      if (!level().isClientSide() && !gekeken && !geplofd()) {
        gekeken = true;
        naarPlafond();
      }
      if (!level().isClientSide() && aanPlafond() && !geplofd()) {
        // Motion is cleared every server tick while hanging, so nothing drags it off the ceiling.
        setDeltaMovement(Vec3.ZERO);
        if (tickCount % 10 == 0) {
          // Every 10 ticks it scans 2.5 blocks sideways and 14 blocks vertically for a
          // non-creative, non-spectator player below it. It drops on the first one found.
          for (Player p : level().getEntitiesOfClass(Player.class,
              getBoundingBox().inflate(2.5, 14, 2.5),
              p -> !p.isCreative() && !p.isSpectator() && p.getY() < getY())) {
            laatVallen(p);
            break;
          }
          // On one in three of these scans a single drip particle shows below it.
          if (level() instanceof ServerLevel sl && getRandom().nextInt(3) == 0) {
            sl.sendParticles(ParticleTypes.DRIPPING_WATER, getX(), getY() - 0.1, getZ(), 1, 0.3,
                0, 0.3, 0);
          }
        }
      }
      super.tick();
    }

    @Override
    protected boolean slijmTick(LivingEntity doel) {
      // While hanging it drops only when the target is closer than 4 blocks, and it returns true
      // either way.
      if (aanPlafond()) {
        if (distanceTo(doel) < 4f) {
          laatVallen(doel);
        }
        return true;
      }
      if (valt) {
        // No speed check is needed here because the slime was hanging mid-air, so ground contact
        // only happens after the fall.
        if (onGround() && level() instanceof ServerLevel sl) {
          valt = false;
          for (Player p : spelersRond(position(), 2.2)) {
            klap(p, 1.4, Schade.Soort.MELEE, "druip");
            Statussen.geef(p, Status.PLAKKERIG, 40, 1.0, this);
          }
          sl.sendParticles(ParticleTypes.ITEM_SLIME, getX(), getY() + 0.2, getZ(), 24, 1.0, 0.2,
              1.0, 0.1);
          sl.playSound(null, blockPosition(), SoundEvents.SLIME_SQUISH, SoundSource.HOSTILE, 1.2f,
              0.5f);
          hopPauze = 20;
        }
        return true;
      }
      return false;
    }

    @Override
    public void krijgSchade(double n, @Nullable LivingEntity bron) {
      super.krijgSchade(n, bron);
      // Een klap maakt hem ook los van het plafond.
      if (aanPlafond() && !geplofd()) {
        // The source may be null. laatVallen then releases the slime without changing its target.
        laatVallen(bron);
      }
    }

    /** Zoekt een vast blok 2 tot 12 blokken hoger en hangt er vlak onder. */
    private void naarPlafond() {
      // Example: standing at y 64 with the first solid block at y 70, the slime is placed at 70
      // minus its height minus 0.01, so its top sits just under that block. If no solid block lies
      // between 2 and 12 above, nothing changes and it stays on the ground.
      BlockPos b = blockPosition();
      for (int dy = 2; dy <= 12; dy++) {
        BlockPos boven = b.above(dy);
        if (!level().getBlockState(boven).getCollisionShape(level(), boven).isEmpty()) {
          setPos(getX(), boven.getY() - getBbHeight() - 0.01, getZ());
          setNoGravity(true);
          zetHouding(PLAFOND);
          return;
        }
      }
    }

    private void laatVallen(@Nullable LivingEntity doel) {
      setNoGravity(false);
      // Posture 0 is the normal posture. It ends aanPlafond, so the isNoGravity override and the
      // tick hold stop applying.
      zetHouding(0);
      valt = true;
      if (doel != null) {
        setTarget(doel);
      }
      playSound(SoundEvents.SLIME_SQUISH, 1f, 0.6f);
    }

    @Override
    public boolean isNoGravity() {
      // Returns true while hanging regardless of the entity's own no-gravity flag.
      return aanPlafond() || super.isNoGravity();
    }
  }

  /**
   * Kristalklodder.
   */
  public static class Kristalklodder extends Slijmwezen {

    public static final double WEERKAATS = 0.35;

    public Kristalklodder(EntityType<? extends Monster> type, Level level) {
      super(type, level);
    }

    @Override
    protected double basisVads(int level) {
      return groei(50.0, level, 0.3);
    }

    @Override
    protected double basisSchade(int level) {
      return groei(7.5, level, 0.22);
    }

    @Override
    public int xp() {
      return 20 + 3 * mobLevel();
    }

    @Override
    public String lootTabel() {
      return "wezens:kristalklodder";
    }

    @Override
    protected String tip() {
      return "kristalklodder";
    }

    @Override
    protected SoundEvent piepGeluid() {
      return SoundEvents.AMETHYST_BLOCK_HIT;
    }

  }

  /** Maakt een wezen op pos, stelt het in zonder element of affixen en voegt het aan de wereld toe. */
  @Nullable
  public static RijkWezen maak(ServerLevel sl, EntityType<?> type, Vec3 pos, int level,
      boolean elite) {
    // When the created entity is not a RijkWezen, or creation returns null, nothing is added and
    // the result is null. stelIn runs before addFreshEntity, so the stats are set before the
    // entity enters the world.
    if (type.create(sl, EntitySpawnReason.COMMAND) instanceof RijkWezen w) {
      w.snapTo(pos.x, pos.y, pos.z, 0, 0);
      w.stelIn(level, null, elite, EnumSet.noneOf(Affix.class));
      sl.addFreshEntity(w);
      return w;
    }
    return null;
  }
}
