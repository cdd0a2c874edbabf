/*
 * Four zone-6 monster types, each extending Z6Wezen and driven from its server-side tick, most of
 * them with the same pattern: a cooldown counts down while a valid target is near, then a wind-up
 * counter starts and Z6Vfx draws a warning shape, and when the wind-up reaches zero the hit lands
 * on the players inside that shape. Zoutslang instead dives: a synced flag makes it ignore damage,
 * it moves to a lane through its chosen player and erupts along that lane. Spiegelslang spawns
 * short-lived copies that deal and take no damage; the original keeps their UUIDs and removes them
 * in opPlof. All timers live in instance fields and only change on the server.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.wezens.mob;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import nl.qualero.guhs.feature.vadsrijk.kern.Getallen;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.Z2Baas;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx;

/** Zone 6: de zoutwezens.*/
public final class Zout {
  /**
   * Only a holder for the nested types, so it is never instantiated.
   */
  private Zout() {}

  /** Houding 1 = ondergedoken (onaantastbaar, in het zand). Houding 0 = bovengronds. */
  public static final int ONDER = 1;

  public static class Zoutkreeft extends Z6Wezen {
    /**
     * laden is -1 before the first wind-up and stays 0 after a hit fires; either way the wind-up
     * branch is skipped.
     */
    private int pauze = 60, laden = -1;
    /**
     * Only counts ticks that have a valid target, because the increment sits after geldig(d) in a
     * short-circuit condition.
     */
    private int zijT;
    /**
     * Fixed when the wind-up starts, so the pinch lands on the drawn circle even if the crab moves
     * meanwhile.
     */
    private Vec3 plek;

    public Zoutkreeft(EntityType<? extends Monster> type, Level lvl) { super(type, lvl); }

    @Override public String naam() { return "zoutkreeft"; }
    @Override public Element standaardElement() { return Element.WATER; }
    @Override protected double hpBasis() { return 40; }
    @Override protected double klapBasis() { return 6.6; }
    @Override public double aggroBereik() { return 8; }

    /** De zoutschild: van voren sterk gepantserd, van achteren kwetsbaar. */
    public double schildFactor(@Nullable LivingEntity bron) {
      if (bron == null) return 1;
      Vec3 d = bron.position().subtract(position()).multiply(1, 0, 1);
      if (d.lengthSqr() < 0.01) return 1;
      return d.normalize().dot(voor()) < -0.35 ? 1.5 : 0.35;
    }

    @Override
    public void tick() {
      super.tick();
      if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) return;
      LivingEntity d = getTarget();
      // Every 40th counted tick, only on the ground and not while winding up, it hops sideways.
      if (geldig(d) && ++zijT % 40 == 0 && onGround() && laden <= 0) {
        // Rotating voor() a quarter turn gives a sideways vector, and the random sign picks left
        // or right at speed 0.35 with a 0.1 upward hop.
        Vec3 zij = voor().yRot(1.5707964f).scale(getRandom().nextBoolean() ? 0.35 : -0.35);
        setDeltaMovement(zij.x, 0.1, zij.z);
      }
      if (laden > 0) {
        if (--laden == 0) {
          speel("aanval");
          // Radius 2.4 matches the drawn circle, so the telegraph shows the real hit area.
          for (Player p : spelersRond(plek, 2.4)) klap(p, 1.3, Schade.Soort.MELEE, "zoutknijp");
          sl.playSound(null, blockPosition(), SoundEvents.ARMADILLO_SCUTE_DROP, SoundSource.HOSTILE, 1, 1.2f);
        }
      } else if (geldig(d) && --pauze <= 0 && distanceTo(d) < 4) {
        // Next cooldown is 110 to 139 ticks.
        pauze = 110 + getRandom().nextInt(30);
        laden = 16;
        plek = position().add(voor().scale(1.8));
        // Snapped to ground height so the circle lies on the terrain.
        plek = new Vec3(plek.x, grond(plek), plek.z);
        // The fourth argument equals the wind-up length, as in every telegraph call here.
        Z6Vfx.cirkel(sl, plek, 2.4, 16, 0xFF2A2A);
        mopper(sl);
      }
    }
  }

  public static class Zandgeestje extends Z6Wezen {
    private int pauze = 50, laden = -1;

    public Zandgeestje(EntityType<? extends Monster> type, Level lvl) { super(type, lvl); }

    @Override public String naam() { return "zandgeestje"; }
    @Override public Afloop afloop() { return Afloop.VERSLAAN; }
    @Override public boolean vliegt() { return true; }
    @Override public Element standaardElement() { return Element.ROZE; }
    @Override protected double hpBasis() { return 26; }
    @Override protected double klapBasis() { return 5.6; }
    @Override public double aggroBereik() { return 10; }
    @Override protected String loopAnim() { return "zweef"; }
    @Override protected double vliegHoogte() { return 0.6; }
    @Override protected double vliegSnelheid() { return 0.12; }

    @Override
    protected Vec3 stuur(ServerLevel sl, @Nullable LivingEntity d) {
      // While winding up it returns its own position so it hovers in place; with no target it
      // returns null, and within 2.5 blocks of the target it also stays put.
      if (laden > 0 || d == null) return laden > 0 ? position() : null;
      return distanceTo(d) < 2.5 ? position() : d.position().add(0, 0.6, 0);
    }

    @Override
    public void tick() {
      super.tick();
      if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) return;
      // Dust every 4th tick marks the ghost's trail.
      if (tickCount % 4 == 0) sl.sendParticles(
          new DustParticleOptions(0xF2B8B0, 1.1f), getX(), getY() + 0.6, getZ(), 3, 0.4, 0.6, 0.4, 0.02);
      // Overdag zonder doelwit verdwijnt een gespawnd geestje in het zand.
      if (getTarget() == null && sl.isBrightOutside() && tickCount % 100 == 0 && !spawner.isEmpty()) {
        Z6Vfx.zand(sl, position(), 1);
        discard();
        return;
      }
      // The ground point below the hovering ghost is the centre of both the warning circle and the
      // pull, so both use the same area.
      Vec3 g = new Vec3(getX(), grond(position()), getZ());
      if (laden > 0) {
        if (--laden == 0) {
          speel("speciaal");
          for (Player p : spelersRond(g, 5.2)) {
            // r points from the player to the ghost, so the push pulls players inward by 0.8 with
            // a 0.2 lift; setting hurtMarked makes the server send the new velocity to that
            // player.
            Vec3 r = position().subtract(p.position()).multiply(1, 0, 1);
            // A player within 0.1 blocks horizontally is not pushed but is still hit and dazed.
            if (r.lengthSqr() > 0.01) {
              p.push(r.normalize().x * 0.8, 0.2, r.normalize().z * 0.8);
              p.hurtMarked = true;
            }
            klap(p, 0.6, Schade.Soort.MAGIE, "wervelzuig");
            Statussen.geef(p, Status.DUIZELIG, 40, 1, this);
          }
          sl.playSound(null, blockPosition(), SoundEvents.BREEZE_INHALE, SoundSource.HOSTILE, 1, 1.5f);
        }
      } else if (geldig(getTarget()) && --pauze <= 0 && distanceTo(getTarget()) < 6) {
        pauze = 110 + getRandom().nextInt(30);
        laden = 20;
        Z6Vfx.cirkel(sl, g, 5.2, 20, 0xA040FF);  // wervelzuig
      }
    }
  }

  public static class Zoutslang extends Z6Wezen {
    /**
     * Synced so clients see the submerged state; onder() reads it on either side.
     */
    private static final EntityDataAccessor<Boolean> DATA_ONDER =
        SynchedEntityData.defineId(Zoutslang.class, EntityDataSerializers.BOOLEAN);

    /**
     * Set to 50 by duik; -1 means surfaced, and the tick only runs the dive logic while it is 0 or
     * more.
     */
    private int onderT = -1;     // ondergedoken-timer
    private int duikPauze = 120;
    private Vec3 uit, naar;      // de spoor van de uitbarsting, bepaald tijdens de duik
    @Nullable private UUID luidste;   // wie laatst aanviel — daar duikt ze naar
    /**
     * Public count of dives, raised once per duik call.
     */
    public int duiken;

    public Zoutslang(EntityType<? extends Monster> type, Level lvl) { super(type, lvl); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
      super.defineSynchedData(b);
      b.define(DATA_ONDER, false);
    }

    public boolean onder() { return entityData.get(DATA_ONDER); }

    @Override public String naam() { return "zoutslang"; }
    @Override public Afloop afloop() { return Afloop.VERSLAAN; }
    @Override public Element standaardElement() { return Element.WATER; }
    @Override protected double hpBasis() { return 76; }
    @Override protected double klapBasis() { return 8.2; }
    @Override protected double xpGewicht() { return 4; }
    @Override public double aggroBereik() { return 7; }

    @Override
    protected String houdingAnim(int h) { return h == ONDER ? "onder" : null; }

    @Override
    public void stelIn(int level, @Nullable Element element, boolean elite, Set<Affix> affixen) {
      // The elite argument is ignored and true is always passed up.
      super.stelIn(level, element, true, affixen);  // altijd elite
    }

    @Override
    public void krijgSchade(double n, @Nullable LivingEntity bron) {
      // While submerged every hit is dropped before the attacker is recorded; a player attacker
      // only gets an overlay message.
      if (onder()) {
        if (bron instanceof ServerPlayer p)
          p.sendOverlayMessage(Component.translatable("vadsrijk.z6wezens.zoutslang.onder")
              .withStyle(ChatFormatting.LIGHT_PURPLE));
        return;  // slaan op zand doet niets
      }
      // Remembers the last player that actually hurt it, for luidste().
      if (bron instanceof ServerPlayer p) luidste = p.getUUID();
      super.krijgSchade(n, bron);
    }

    /** Wie ze na de duik aanvalt: de spurter, anders wie haar laatst raakte, anders haar doelwit. */
    @Nullable
    private Player luidste() {
      Player best = null;
      for (Player p : spelersRond(position(), 20)) {
        if (p.isSprinting()) return p;
        if (p.getUUID().equals(luidste)) best = p;
      }
      return best != null ? best : (getTarget() instanceof Player t ? t : null);
    }

    /**
     * Only starts the dive; tick handles resurfacing. It is public, so a dive can also be forced
     * from outside.
     */
    public void duik(ServerLevel sl) {
      duiken++;
      entityData.set(DATA_ONDER, true);
      zetHouding(ONDER);
      onderT = 50;
      Z6Vfx.zand(sl, position(), 1.6);
      sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 1.5f, 0.6f);
    }

    @Override
    public void tick() {
      super.tick();
      if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) return;

      // wie sprint, valt haar op
      if (getTarget() == null) for (Player p : spelersRond(position(), 20))
        if (p.isSprinting() && geldig(p)) { setTarget(p); break; }

      // ondergedoken: alleen zanddeeltjes verraden haar
      if (onderT >= 0) {
        // Navigation and velocity are cleared on every submerged tick so it stays put until the
        // eruption.
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
        if (onderT % 6 == 0) sl.sendParticles(new DustParticleOptions(0xF4B8D0, 1.2f),
            getX(), getY() + 0.2, getZ(), 6, 0.6, 0.1, 0.6, 0);
        // The post-decrement makes this fire once, when the timer passes 20 (30 ticks into the
        // dive), leaving 20 ticks of warning before eruption.
        if (onderT-- == 20) {
          Player p = luidste();
          Vec3 doel = p != null ? p.position() : position();
          Vec3 r = doel.subtract(position()).multiply(1, 0, 1);
          // Falls back to voor() when the target stands on the snake, avoiding a zero-length
          // normalize.
          r = r.lengthSqr() < 0.01 ? voor() : r.normalize();
          // The lane runs from 4 blocks before the target to 3 blocks past it, 7 blocks in all,
          // and the snake moves unseen to its start.
          uit = doel.subtract(r.scale(4));
          uit = new Vec3(uit.x, grond(uit), uit.z);
          naar = doel.add(r.scale(3));
          Z6Vfx.lijn(sl, uit, naar, 2, 20, 0xFF2A2A);  // de spoor onder het zand: ontwijken
          setPos(uit.x, uit.y, uit.z);
        }
        // Reached on the tick the timer goes from 0 to -1, that is the 51st submerged tick.
        if (onderT < 0) {
          entityData.set(DATA_ONDER, false);
          zetHouding(0);
          speel("speciaal");   // de uitbarsting
          Z6Vfx.zand(sl, position(), 2);
          sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.HOSTILE, 2, 0.7f);
          // Players within 5 blocks of the lane's midpoint are only candidates; Z2Baas.inStrook
          // with width 2, the drawn line's width, decides who is hit.
          for (Player p : spelersRond(uit.lerp(naar, 0.5), 5))
            if (Z2Baas.inStrook(p.position(), uit, naar, 2)) klap(p, 1.6, Schade.Soort.MELEE, "zoutuitbarsting");
          // ze schiet door langs de spoor
          setDeltaMovement(naar.subtract(uit).multiply(1, 0, 1).scale(0.25).add(0, 0.3, 0));
        }
        // Skips the dive cooldown while submerged or erupting.
        return;
      }
      // Counts only with a valid target; the next dive comes after 160 to 199 ticks.
      if (geldig(getTarget()) && --duikPauze <= 0) {
        duikPauze = 160 + getRandom().nextInt(40);
        duik(sl);
      }
    }
  }

  public static class Spiegelslang extends Z6Wezen {
    private boolean kopie;       // een kopie deelt niks uit en breekt bij elke klap
    /**
     * Lifetime in ticks for a copy; unused on the original.
     */
    private int kopieT;
    /**
     * spiegelPauze starts at 0, so the first tick with a valid target and no copies mirrors at
     * once.
     */
    private int pauze = 50, laden = -1, spiegelPauze;
    /**
     * UUIDs of the copies this original spawned, pruned every tick.
     */
    private final List<UUID> kopieen = new ArrayList<>();
    private Vec3 naar;

    public Spiegelslang(EntityType<? extends Monster> type, Level lvl) { super(type, lvl); }

    @Override public String naam() { return "spiegelslang"; }
    @Override public Afloop afloop() { return Afloop.VERSLAAN; }
    @Override public Element standaardElement() { return Element.WATER; }
    @Override protected double hpBasis() { return 30; }
    @Override protected double klapBasis() { return 6.2; }
    @Override public double aggroBereik() { return 10; }

    public boolean kopie() { return kopie; }
    public int kopieen() { return kopieen.size(); }
    /**
     * Copies are never saved with the world, so they do not come back after a reload.
     */
    @Override public boolean shouldBeSaved() { return !kopie && super.shouldBeSaved(); }

    @Override
    public void krijgSchade(double n, @Nullable LivingEntity bron) {
      if (kopie) {  // een kopie kan niet verwond worden, maar wel breken
        if (level() instanceof ServerLevel sl) {
          Z6Vfx.glinster(sl, position().add(0, 0.4, 0), 1);
          Getallen.tekst(sl, getX(), getY() + 1.2, getZ(),
              Component.translatable("vadsrijk.z6wezens.spiegelslang.kopie"), 0.8f);
          sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.HOSTILE, 1, 1.6f);
        }
        // Any hit, however small, removes a copy.
        discard();
        return;
      }
      super.krijgSchade(n, bron);
    }

    @Override
    public Schade.Uitkomst klap(LivingEntity doel, double factor, Schade.Soort soort, String skill) {
      // Copies return null instead of a damage result.
      return kopie ? null : super.klap(doel, factor, soort, skill);  // mist
    }

    @Override
    public void aanval(LivingEntity doel) {
      if (kopie) { speel("aanval"); return; }  // speelt alleen de animatie, telt niet
      super.aanval(doel);
    }

    @Override
    protected void opPlof() {
      // Copies still found by UUID are removed with a sparkle and the list is emptied.
      super.opPlof();
      if (level() instanceof ServerLevel sl) {
        for (UUID u : kopieen)
          if (sl.getEntity(u) instanceof Spiegelslang k) {
            Z6Vfx.glinster(sl, k.position(), 1);
            k.discard();
          }
        kopieen.clear();
      }
    }

    public void spiegel(ServerLevel sl) {
      // Two attempts; if create yields no Spiegelslang that copy is skipped.
      for (int i = 0; i < 2; i++) {
        if (getType().create(sl, EntitySpawnReason.MOB_SUMMONED) instanceof Spiegelslang k) {
          // Each copy lands 2.5 blocks away at a random angle, at the original's height and
          // facing.
          double a = getRandom().nextDouble() * Math.PI * 2;
          k.kopie = true;
          k.kopieT = 300;   // 15 seconden
          k.snapTo(getX() + Math.cos(a) * 2.5, getY(), getZ() + Math.sin(a) * 2.5, getYRot(), 0);
          // Copies share level, element, elite flag, affixes and target; the UUID is recorded
          // after the copy is added to the world.
          k.stelIn(mobLevel(), element(), elite(), Set.copyOf(affixen()));
          k.zetMaxVads(1.0, false);
          k.setTarget(getTarget());
          sl.addFreshEntity(k);
          kopieen.add(k.getUUID());
        }
      }
      Z6Vfx.glinster(sl, position().add(0, 0.5, 0), 2);
      sl.playSound(null, blockPosition(), SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.HOSTILE, 1, 1.3f);
      // The original then jumps up to 1.5 blocks in x and z, snapped to the ground, so it no
      // longer stands at its old spot.
      Vec3 a = position().add(getRandom().nextDouble() * 3 - 1.5, 0, getRandom().nextDouble() * 3 - 1.5);
      setPos(a.x, grond(a), a.z);
    }

    @Override
    public void tick() {
      super.tick();
      if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) return;
      // Copies run only their lifetime countdown and never attack or mirror.
      if (kopie) {
        if (--kopieT <= 0) { Z6Vfx.glinster(sl, position(), 0.8); discard(); }
        return;
      }
      LivingEntity d = getTarget();
      // Drops UUIDs whose entity is gone or dead; a new mirror needs the list empty and 300 ticks
      // since the last one.
      kopieen.removeIf(u -> !(sl.getEntity(u) instanceof Spiegelslang k) || !k.isAlive());
      if (geldig(d) && kopieen.isEmpty() && --spiegelPauze <= 0) {
        spiegelPauze = 300;
        spiegel(sl);
      }
      // de beet
      if (laden > 0) {
        if (--laden == 0) {
          speel("speciaal");
          Vec3 van = position();
          // Dashes from its current spot toward naar at 0.35 times the horizontal distance, with
          // 0.2 lift.
          setDeltaMovement(naar.subtract(van).multiply(1, 0, 1).scale(0.35).add(0, 0.2, 0));
          // Candidates within 3.2 of the midpoint are filtered by a 1.8-wide lane, the width of
          // the drawn line.
          for (Player p : spelersRond(van.lerp(naar, 0.5), 3.2))
            if (Z2Baas.inStrook(p.position(), van, naar, 1.8))
              klap(p, 1.25, Schade.Soort.MELEE, "spiegelbeet");
        }
      } else if (laden <= 0 && geldig(d) && --pauze <= 0 && distanceTo(d) < 7) {
        pauze = 110 + getRandom().nextInt(30);
        laden = 16;
        // naar lies past the target: a target 4 blocks away gives a 5-block bite, one 6.5 blocks
        // away is capped at 6, and a target on top gives one voor() step.
        Vec3 r = d.position().subtract(position()).multiply(1, 0, 1);
        naar = position().add(r.lengthSqr() < 0.01 ? voor()
            : r.normalize().scale(Math.min(6, r.length() + 1)));
        Z6Vfx.lijn(sl, position(), naar, 1.8, 16, 0xFF2A2A);
      }
    }
  }
}
