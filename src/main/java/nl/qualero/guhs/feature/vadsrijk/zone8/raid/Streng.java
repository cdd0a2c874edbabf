/*
 * Runs a raid boss that switches between a roar attack and a row of knight entities, some of which
 * are flagged fake. The roar sends out expanding ground rings that hit players who stay on the
 * ground. During a row the boss takes a quarter of normal damage. vecht runs every tick and
 * advances the rings and the row timer. It also pauses the boss's attack cooldowns while dizzy and
 * starts a roar or a row when its cooldown runs out. Row state lives in the ridders UUID list and
 * in nepLijst, which is looked up by each knight's nummer. If every fake knight is destroyed
 * before rijT runs out, the boss turns dizzy; on timeout, the fakes left over roll at players
 * instead.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.raid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasVfx;
import nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;

/**
 * Vijfde raid-baas: brult ringgolven waar je overheen moet springen en stelt
 * rijen ridders op, waarvan sommige nep zijn en ontmaskerd moeten worden.
 */
public class Streng extends Z8RaidBaas {

  /** Golf-snelheid in blokken/tick en maximale straal. */
  public static final double GOLF_V = 0.5;

  /**
   * golfTick removes a ring on the tick its radius first exceeds this. At speed 0.5 from radius
   * 1.5 that takes 42 ticks; at 0.35 it takes 59.
   */
  public static final double GOLF_MAX = 22.0;

  public static final double SPRING = 0.45;

  public Streng(EntityType<? extends Monster> type, Level level) {
    super(type, level);
  }

  @Override
  public String baasId() {
    return "streng";
  }

  @Override
  public int halte() {
    return 5;
  }

  @Override
  protected double basisHp() {
    return 40000;
  }

  @Override
  protected double basisKlap() {
    return 260;
  }

  @Override
  protected double[] fases() {
    return new double[] {0.60, 0.25};
  }

  @Override
  protected String[] actieAnimaties() {
    return new String[] {"adem", "brul", "fluit", "scheur", "zacht"};
  }

  @Override
  protected double jaagSnelheid() {
    return 0.80;
  }

  /** Meer schade als ze duizelig is, veel minder zolang er een rij loopt. */
  @Override
  protected double schadeFactor(@Nullable LivingEntity bron) {
    // Dizziness is checked first, so it wins over the row reduction.
    if (dizzy > 0) {
      return 1.6;
    }
    if (rijBezig()) {
      return 0.25;
    }
    return 1.0;
  }

  /**
   * A rijT of 0 still counts as running; rijTick only sets -1 on the next decrement.
   */
  public boolean rijBezig() {
    return rijT >= 0;
  }

  public boolean duizelig() {
    return dizzy > 0;
  }

  /** De ridders van de huidige rij die nog in de wereld bestaan. */
  public List<RaidDoel> ridders() {
    // UUIDs whose entity is gone stay in the field list and are just skipped here. On a non-server
    // level the result is always empty.
    List<RaidDoel> l = new ArrayList<>();
    if (level() instanceof ServerLevel sl) {
      for (UUID u : ridders) {
        if (sl.getEntity(u) instanceof RaidDoel d) {
          l.add(d);
        }
      }
    }
    return l;
  }

  @Override
  protected void opFase(int fase) {
    // Phase 2 brings the next row forward to at most 60 ticks away. Phase 3 removes the current
    // row, and vecht never starts a new one once fase() is 3.
    if (fase == 2) {
      kaartAlle("vadsrijk.z8raid.streng.fase2", 0xA040FF);
      zegGroep("vadsrijk.z8raid.streng.zeg.fase2");
      rijCd = Math.min(rijCd, 60);
    } else if (fase == 3) {
      kaartAlle("vadsrijk.z8raid.streng.fase3", 0xFFD62A);
      anim("scheur");
      zegGroep("vadsrijk.z8raid.streng.zeg.fase3");
      if (level() instanceof ServerLevel sl) {
        ridderWeg(sl);
        Vfx.deeltjes(sl, Deeltje.VEER, position().add(0, 2, 0), 30, 0xFFFFFF, 1.0, 0.06);
      }
      rijT = -1;
    }
  }

  // ---------- Aanval 1: brul ----------

  /** Cooldown tussen brullen. */
  private int brulCd = 80;

  /** Cooldown tot de volgende rij. */
  private int rijCd = 240;

  /** Resterende ticks van de lopende rij; -1 als er geen loopt. */
  private int rijT = -1;

  /** Ticks dat ze nog duizelig is. */
  private int dizzy;

  /** Aftellen tot een gedwongen exercitie. */
  private int charge = 180;

  /**
   * Brul: na een aanloop rollen er een of meer ringgolven uit; wie niet springt
   * wordt geraakt. In fase 3 is de golf zachter en trager.
   */
  public void brul(ServerLevel sl, int ringen) {
    brullen++;
    boolean zacht = fase() >= 3;
    // The soft phase-3 version gets the longer base windup, 50 ticks against 44, before tg adjusts
    // it.
    int w = tg(zacht ? 50 : 44);
    BaasVfx.windup(this, w);
    anim(zacht ? "zacht" : "adem");
    zegGroep(zacht ? "vadsrijk.z8raid.streng.zeg.zacht" : "vadsrijk.z8raid.streng.zeg.aan");
    Vfx.golf(sl, position(), 3.0, 0xFFFFFF, w);
    for (ServerPlayer p : strijders()) {
      meld(p, "vadsrijk.z8raid.streng.spring", ChatFormatting.GOLD);
    }
    // Each ring takes the boss position at the moment it is created, 22 ticks apart. Later rings
    // therefore follow the boss if it moves in between.
    later(w, () -> {
      if (!zacht) {
        zegGroep("vadsrijk.z8raid.streng.zeg.getreden");
        anim("brul");
        Vfx.schud(sl, zMidden(), 24.0, 0.5F, 10);
      }
      sl.playSound(null, blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE,
          zacht ? 0.4F : 2.0F, zacht ? 1.8F : 1.2F);
      for (int i = 0; i < ringen; i++) {
        later(i * 22, () -> golven.add(new Golf(
            new Vec3(getX(), zMidden().y, getZ()), zacht ? 0.10 : 0.22, zacht ? 0.35 : 0.5)));
      }
    });
    // The rest covers the windup, 30 extra ticks and every ring spawn. For example, w=44 with 2
    // rings gives 44+30+44 = 118.
    rustT = w + 30 + ringen * 22;
  }

  /** Een lopende ringgolf met groeiende straal. */
  private static final class Golf {

    /**
     * Fixed at spawn; the ring never moves with the boss afterwards.
     */
    final net.minecraft.world.phys.Vec3 centre;

    /**
     * Passed to mech as the hit strength: 0.22 normally, 0.10 for the soft roar.
     */
    final double fractie;

    final double speed; // blokken/tick uitwaaieren
    double radius = 1.5;

    /**
     * Each player is checked at most once per ring. Players who jumped are also recorded, so
     * clearing the ring once is enough.
     */
    final List<UUID> geraakt = new ArrayList<>();

    Golf(net.minecraft.world.phys.Vec3 centre, double fractie, double speed) {
      this.centre = centre;
      this.fractie = fractie;
      this.speed = speed;
    }
  }

  private final List<Golf> golven = new ArrayList<>();

  private void golfTick(ServerLevel sl) {
    // Iterating backwards lets remove(i) drop a ring without skipping the next one.
    for (int i = golven.size() - 1; i >= 0; i--) {
      Golf g = golven.get(i);
      g.radius += g.speed;
      if (g.radius > GOLF_MAX) {
        golven.remove(i);
        continue;
      }
      // The particle count grows with the circumference, with a minimum of 14. For example, radius
      // 10 gives 40 particles.
      int n = (int) Math.max(14, g.radius * 4);
      for (int k = 0; k < n; k++) {
        // On odd ticks the points shift half a step, filling the gaps of the previous tick.
        double a = 2 * Math.PI * (k + (tickCount % 2) * 0.5) / n;
        sl.sendParticles(ParticleTypes.CLOUD,
            g.centre.x + Math.cos(a) * g.radius, g.centre.y + 0.25,
            g.centre.z + Math.sin(a) * g.radius, 1, 0.05, 0.05, 0.05, 0);
      }
      for (ServerPlayer p : strijders()) {
        // Only the horizontal distance counts; height is judged separately below.
        double d = Math.sqrt((p.getX() - g.centre.x) * (p.getX() - g.centre.x)
            + (p.getZ() - g.centre.z) * (p.getZ() - g.centre.z));
        // The band is at least 0.55 on each side, wider than a 0.5 step, so a ring cannot jump
        // past a standing player between two ticks.
        if (Math.abs(d - g.radius) <= Math.max(0.55, g.speed)
            && !g.geraakt.contains(p.getUUID())) {
          g.geraakt.add(p.getUUID());
          // Only players less than 0.45 above the ring's height are hit; a jump lifts them clear.
          if (p.getY() - g.centre.y < 0.45) {
            golfGeraakt++;
            mech(p, g.fractie, "brul");
            // Duwtje van de hete lucht.
            duw(p, g.centre, 0.8);
          }
        }
      }
    }
  }

  // ---------- Aanval 2: rij ----------

  /** De actieve rij-ridders. */
  private final List<UUID> ridders = new ArrayList<>();

  /** Per ridder: of hij nep is. */
  private final List<Boolean> nepLijst = new ArrayList<>();

  /**
   * The old row is removed first, so the ridders list only ever holds one row.
   */
  public void rij(ServerLevel sl) {
    ridderWeg(sl);
    rijen++;
    int n = Z8Schaal.ridders(n());
    int nep = Z8Schaal.nep(n());
    nepLijst.clear();
    // The first nep slots are flagged fake and then shuffled. nep() reads the flag at the knight's
    // nummer, so the fake slots land at random.
    for (int i = 0; i < n; i++) {
      nepLijst.add(i < nep);
    }
    Collections.shuffle(nepLijst, new Random(getRandom().nextLong()));
    for (int i = 0; i < n; i++) {
      // If creation fails the slot is skipped. nepLijst keeps its full length, so that slot's flag
      // simply matches no knight.
      if (!(Z8RaidRegistry.RIDDER.get().create(sl,
              EntitySpawnReason.MOB_SUMMONED) instanceof RaidDoel d)) {
        continue;
      }
      // Knights stand 12 blocks in -x from the arena centre, spread 3.6 apart along z around it.
      // For example, n=5 gives z offsets -7.2, -3.6, 0, 3.6 and 7.2.
      net.minecraft.world.phys.Vec3 v = zMidden().add(-12, 0, (i - (n - 1) / 2.0) * 3.6);
      d.bind(this, i, 5200, v);
      d.zetRaakbaar(true);
      // The start stand is 0 to 2. Stand 3 marks an exposed fake, and stands 4 and up mark a
      // knight that was fed or wrongly hit.
      d.zetStand(getRandom().nextInt(3));
      d.kijk(-90);
      sl.addFreshEntity(d);
      ridders.add(d.getUUID());
      sl.sendParticles(ParticleTypes.POOF, v.x, v.y + 1, v.z, 10, 0.4, 0.5, 0.4, 0.02);
    }
    // hudExtra divides by the same 520 ticks to show the bar.
    rijT = 20 * 26; // ~26 sec om de neppe ridders te ontmaskeren.
    anim("fluit");
    zegGroep("vadsrijk.z8raid.streng.zeg.rij");
    zeg("vadsrijk.z8raid.streng.rij", ChatFormatting.GOLD, nep);
    sl.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_FLUTE.value(),
        SoundSource.HOSTILE, 2.0F, 2.0F);
  }

  public boolean nep(Z3Doel d) {
    // A nummer outside the list counts as real.
    return d.nummer >= 0 && d.nummer < nepLijst.size() && nepLijst.get(d.nummer);
  }

  /**
   * Een neppe ridder raken ontmaskert hem; een echte ridder raken kost de
   * speler een klap.
   */
  @Override
  public void doelGeraakt(Z3Doel d, double schade, @Nullable LivingEntity bron) {
    // Targets that are not part of the current row are ignored.
    if (!ridders.contains(d.getUUID())) {
      return;
    }
    if (!(level() instanceof ServerLevel sl)) {
      return;
    }
    if (nep(d)) {
      ontmasker(sl, d);
      return;
    }
    // Only hits by a player punish. The real knight becomes unhittable, is healed to full and
    // moves to stand 4 to 7. For example, stand 2 becomes 6 and speaks line au.2.
    if (bron instanceof ServerPlayer p) {
      verkeerd++;
      d.zetRaakbaar(false);
      d.zetVads(d.maxVads());
      d.zetStand(d.stand() % 4 + 4);
      spreek("vadsrijk.z8raid.streng.au." + (d.stand() - 4));
      mech(p, 0.16, "verkeerde_ridder");
    }
  }

  public int verkeerd;

  /**
   * Een echte ridder gebruiken voedt hem; een neppe weigert en wordt ontmaskerd.
   */
  @Override
  public void doelGebruikt(Z3Doel d, ServerPlayer p) {
    // Stand 3 or higher means the knight is already exposed, fed or struck, so a knight reacts
    // only once.
    if (!ridders.contains(d.getUUID()) || d.stand() >= 3) {
      return;
    }
    if (!(level() instanceof ServerLevel sl)) {
      return;
    }
    if (nep(d)) {
      ontmasker(sl, d);
      meld(p, "vadsrijk.z8raid.streng.geweigerd", ChatFormatting.RED);
    } else {
      gehapt++;
      d.zetStand(d.stand() + 4); // naar stand 4-6.
      d.zetRaakbaar(false);
      d.speel("klop");
      meld(p, "vadsrijk.z8raid.streng.njam", ChatFormatting.GREEN);
      sl.sendParticles(ParticleTypes.HEART, d.getX(), d.getY() + 1.8, d.getZ(),
          3, 0.3, 0.2, 0.3, 0);
      sl.playSound(null, d.blockPosition(), SoundEvents.GENERIC_EAT.value(),
          SoundSource.NEUTRAL, 1.0F, 1.1F);
    }
  }

  /** Markeert een neppe ridder als ontmaskerd (stand 3), met rook. */
  private void ontmasker(ServerLevel sl, Z3Doel d) {
    // Exposing is done once; repeat hits neither count nor smoke again.
    if (d.stand() == 3) {
      return;
    }
    ontmaskerd++;
    d.zetStand(3);
    spreek("vadsrijk.z8raid.streng.nep." + getRandom().nextInt(3));
    Vfx.deeltjes(sl, Deeltje.ROOK,
        d.position().add(0, 1.4, 0), 8, 0x303038, 0.4, 0.04);
  }

  @Override
  public void doelKapot(Z3Doel d, @Nullable LivingEntity bron) {
    // remove returns false for targets not in the row, which also keeps a knight from being
    // processed twice.
    if (!ridders.remove(d.getUUID())) {
      return;
    }
    if (!(level() instanceof ServerLevel sl)) {
      return;
    }
    rook(sl, d.position(), 1.0);
    d.discard();
    kijkRij(sl);
  }

  /**
   * Exposed fakes at stand 3 still count here. The row is only won once each fake has actually
   * been destroyed.
   */
  private boolean nepOver() {
    for (RaidDoel d : ridders()) {
      if (nep(d)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only doelKapot calls this, so the row can only be won when a knight is destroyed.
   */
  private void kijkRij(ServerLevel sl) {
    if (rijT < 0) {
      return;
    }
    if (nepOver()) {
      return; // er staan nog neppe ridders.
    }
    // Alle neppe ridders weg: de rij is gehaald en Streng wordt duizelig.
    rijT = -1;
    rijenGehaald++;
    // The 140 ticks of dizziness match the 140-tick VERDOOFD status given on the next line.
    dizzy = 7 * 20;
    Statussen.geef(this, Status.VERDOOFD, 140, 1.0, null);
    kaartAlle("vadsrijk.z8raid.streng.duizelig", 0xFFD62A);
    zegGroep("vadsrijk.z8raid.streng.zeg.nietoplijst");
    ridderWeg(sl);
  }

  private void rijTick(ServerLevel sl) {
    if (rijT < 0) {
      return;
    }
    rijT--;
    // Fires on the decrement that takes rijT below 0, which is 521 ticks after a row starts at
    // 520.
    if (rijT < 0) {
      rijT = -1;
      zeg("vadsrijk.z8raid.streng.telaat", ChatFormatting.RED);
      for (RaidDoel d : ridders()) {
        if (nep(d)) {
          // Overgebleven neppe ridders stormen op een willekeurige speler af.
          ServerPlayer p = strijders().isEmpty() ? null : strijders().get(
              getRandom().nextInt(strijders().size()));
          if (p != null) {
            rol(d.position(),
                voetVan(d.position().add(p.position().subtract(d.position()).normalize()
                    .scale(26))),
                3.0, 26, 20, 0.22, "schijnridder", ParticleTypes.POOF, null);
          }
        }
      }
      // The knights stay for 30 more ticks before they disappear.
      later(30, () -> ridderWeg(sl));
    }
  }

  private void ridderWeg(ServerLevel sl) {
    for (RaidDoel d : ridders()) {
      sl.sendParticles(ParticleTypes.POOF, d.getX(), d.getY() + 1, d.getZ(), 6, 0.3, 0.4, 0.3, 0.02);
      d.discard();
    }
    // The list is cleared in full, including UUIDs whose entity no longer exists.
    ridders.clear();
  }

  @Override
  protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
    // While there are no players or the boss is dizzy, the next choice is retried after 10 ticks.
    if (l.isEmpty() || dizzy > 0) {
      rustT = 10;
      return;
    }
    charge--;
    // charge starts at 180 and drops on every choice. After an exercise it is reset to 3, so the
    // next exercise comes within 3 choices or earlier by the one-in-three roll.
    if (charge <= 0 || getRandom().nextInt(3) == 0) {
      charge = 3;
      // For example, m()=4 in phase 2 gives 1+2+1 = 4 rolls.
      int n = 1 + m() / 2 + (fase() >= 2 ? 1 : 0);
      anim("fluit");
      zegGroep("vadsrijk.z8raid.streng.zeg.exercitie");
      for (int i = 0; i < n; i++) {
        // With more rolls than players, targets wrap around in order.
        ServerPlayer p = l.get(i % l.size());
        double a = getRandom().nextDouble() * Math.PI * 2;
        net.minecraft.world.phys.Vec3 van = zMidden().add(Math.cos(a) * 16, 0, Math.sin(a) * 16);
        // Rol vanaf de rand door de huidige plek van de speler heen.
        net.minecraft.world.phys.Vec3 naar = zMidden().add(p.position().subtract(zMidden())
            .multiply(1, 0, 1)).subtract(van).normalize().scale(32).add(van);
        // Rolls start 12 ticks apart.
        later(i * 12, () -> rol(van, naar, 2.6, 34, 22, 0.17, "exercitie",
            ParticleTypes.CRIT, null));
      }
      laatsteAanval = "exercitie";
      rustT = 70;
      return;
    }
    brul(sl, fase() == 2 ? 2 : 1);
    laatsteAanval = "brul";
  }

  @Override
  protected void bijt(ServerLevel sl, ServerPlayer d) {
    anim("fluit");
    zRaak(d, 1.0, "exerceerstok");
  }

  @Override
  protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
    // Rings and the row timer keep running during dizziness and the intro; only new attacks stop.
    golfTick(sl);
    rijTick(sl);
    if (dizzy > 0) {
      dizzy--;
      return;
    }
    if (inIntro() || l.isEmpty()) {
      return;
    }
    if (--brulCd <= 0) {
      // Phase 3 roars every 120 ticks, earlier phases every 220.
      brulCd = fase() >= 3 ? 6 * 20 : 11 * 20;
      brul(sl, fase() == 2 ? 2 : 1);
    }
    // rijCd only counts down while no row is running and the phase is below 3.
    if (fase() < 3 && rijT < 0 && --rijCd <= 0) {
      rijCd = 34 * 20;
      rij(sl);
    }
  }

  public int brullen;

  public int golfGeraakt;

  public int rijen;

  public int gehapt;

  public int ontmaskerd;

  public int rijenGehaald;

  @Override
  public List<Object[]> hudExtra() {
    if (rijT < 0) {
      return List.of();
    }
    // The fraction falls from 1 to 0 over the row. For example, rijT 260 gives 0.5.
    return List.of(new Object[][] {{"vadsrijk.z8raid.hud.rij", (float) (rijT / (20.0 * 26)), false}});
  }

  @Override
  public void remove(Entity.RemovalReason reason) {
    // Knights are discarded together with the boss so they do not outlive it.
    if (level() instanceof ServerLevel sl) {
      ridderWeg(sl);
    }
    super.remove(reason);
  }

  @Override
  public void verslagen(@Nullable LivingEntity laatste) {
    // Cleanup only runs on the call where super.verslagen changes geplofd from false to true;
    // repeat calls do nothing.
    boolean was = geplofd();
    super.verslagen(laatste);
    if (was || !geplofd()) {
      return;
    }
    golven.clear();
    rijT = -1;
    if (level() instanceof ServerLevel sl) {
      ridderWeg(sl);
    }
    anim("zacht");
    zegGroep("vadsrijk.z8raid.streng.zeg.einde1");
    zegGroep("vadsrijk.z8raid.streng.zeg.einde2");
  }
}
