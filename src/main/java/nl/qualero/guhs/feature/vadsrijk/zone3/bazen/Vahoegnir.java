/*
 * Runs the nest boss of zone 3 on top of Z3Baas, keeping a splinter count and a flying flag in
 * synced entity data so clients can show them. Each fight tick, vecht counts the cooldowns down
 * and places the nest branches and the egg on its first call. It then handles whichever state is
 * active: the splinter wait, a pending howl, or the circling flight with dives. When no wait,
 * flight or end scene blocks it, kiesAanval picks one attack by phase and cooldown. opFase starts
 * a wait, splinterTerug ends it, land starts the end scene after the third dive, and opgevrolijkt
 * finally lets verslagen go through.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.bazen;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.bazen.Herstel;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasVfx;
import nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Xp;

import org.slf4j.LoggerFactory;

/**
 * De Vahoegnir, baas van het nest in zone 3. Aanvallen: vleugelwind, grauw vuur, zwarte pluis
 * (fase 2) en de grauwe huil (fase 3), waartegen de nesttakken beschutten en dan barsten.
 * Bij elke fasedrempel wacht ze tot een speler in de cirkel voor haar een splinter terugbrengt.
 * In fase 4 vliegt ze en duikt ze naar haar ei; na drie duiken landt ze en begint de eindscène.
 */
public class Vahoegnir extends Z3Baas {

  /**
   * Key under which every placed or removed branch block is recorded with Herstel, so zetTakken
   * and remove can put the nest back.
   */
  public static final String H_TAKKEN = "z3_nest_takken";
  /**
   * Howl delay: kiesAanval sets huilT to this, and vecht counts it down and calls huil on the call
   * that reaches zero.
   */
  public static final int HUIL_TICKS = 60;
  /**
   * Ticks a player must stay in the circle in a row; progress is shown as t * 100 / 60, so 30
   * ticks reads 50.
   */
  public static final int SPLINTER_TICKS = 60;

  /**
   * Splinters returned so far, kept between 0 and 5 by zetSplinters and raised by one in
   * splinterTerug.
   */
  private static final EntityDataAccessor<Integer> SPLINTERS = SynchedEntityData.defineId(
      Vahoegnir.class, EntityDataSerializers.INT);
  /**
   * Synced so the client animation controller can switch to the flying loop; immuun and bijt also
   * read it.
   */
  private static final EntityDataAccessor<Boolean> VLIEGT = SynchedEntityData.defineId(
      Vahoegnir.class, EntityDataSerializers.BOOLEAN);

  public boolean herinnering;

  /**
   * Egg figure made once on the first vecht call; remove discards it unless she has already burst
   * (geplofd).
   */
  @Nullable
  private Z3Figurant ei;
  /**
   * Guards the one-time setup in vecht, so branches and egg are placed only once per entity.
   */
  private boolean opgezet;
  /**
   * True from opFase until splinterTerug; meanwhile she is immune, does not chase, does not bite
   * and picks no attack.
   */
  private boolean wachtOpSplinter;
  /**
   * Set by land and cleared by opgevrolijkt; while set, verslagen, attacks and the guard all do
   * nothing.
   */
  private boolean einde;
  /**
   * Only used to choose the message key, e.g. fase 3 gives the key ending in splinter2.
   */
  private int splinterNodig;
  /**
   * Ticks in a row per player inside the splinter circle; an entry is dropped when the player
   * steps out or lacks splinters, and the map is cleared at each opFase.
   */
  private final Map<UUID, Integer> inCirkel = new HashMap<>();

  /**
   * Cooldowns in fight ticks, lowered by one per vecht call; the start values delay each attack's
   * first use, and each attack resets its own value.
   */
  private int windCd = 100;
  private int vuurCd = 50;
  private int pluisCd = 60;
  private int huilCd = 80;
  private int duikCd = 100;
  private int duiken;
  /**
   * Ticks spent in the current splinter wait; drives the pulse every 10 ticks and the roar every
   * 400.
   */
  private int wachtT;
  /**
   * -1 means no howl pending; any value of 0 or more is a countdown.
   */
  private int huilT = -1;

  /** Tellers van wat er in het gevecht gebeurde. */
  public int eiGrauw;
  public int huilen;
  public int duikenGehouden;
  /**
   * Raised by bewaak each time she is put back in the nest.
   */
  public int teruggezet;

  public Vahoegnir(EntityType<? extends Monster> type, Level level) {
    super(type, level);
  }

  @Override
  protected void defineSynchedData(SynchedEntityData.Builder b) {
    super.defineSynchedData(b);
    b.define(SPLINTERS, 0);
    b.define(VLIEGT, false);
  }

  public int splinters() {
    return this.entityData.get(SPLINTERS);
  }

  public void zetSplinters(int n) {
    // Clamps to 0..5, so 7 is stored as 5 and -1 as 0.
    this.entityData.set(SPLINTERS, Math.max(0, Math.min(5, n)));
  }

  public boolean vliegt() {
    return this.entityData.get(VLIEGT);
  }

  /**
   * Gravity is switched with the flag, so she does not fall while vecht places her in the air each
   * tick.
   */
  private void zetVliegt(boolean v) {
    this.entityData.set(VLIEGT, v);
    this.setNoGravity(v);
  }

  public boolean wachtOpSplinter() {
    return wachtOpSplinter;
  }

  public boolean inEinde() {
    return einde;
  }

  @Override
  public String baasId() {
    return "vahoegnir";
  }

  @Override
  protected String[] actieAnimaties() {
    return new String[] {"brul", "adem", "duik", "land", "buig"};
  }

  @Override
  protected double hp(int level) {
    // Health grows linearly with level, e.g. level 10 gives 11000 + 3800 = 14800.
    return 11000 + 380 * level;
  }

  @Override
  protected double klap(int level) {
    // Level 10 gives 22 + 25 = 47.
    return 22 + 2.5 * level;
  }

  @Override
  public int xp() {
    // Levels above 50 give the same XP as level 50.
    return Z3Xp.baas(Math.min(50, mobLevel()));
  }

  @Override
  public Element standaardElement() {
    return Element.VUUR;
  }

  @Override
  protected double[] fases() {
    // Three health thresholds, at 75, 50 and 25 percent.
    return new double[] {0.75, 0.5, 0.25};
  }

  @Override
  protected int enrageTicks() {
    // 480 seconds at 20 ticks a second, so 9600 ticks.
    return 480 * 20;
  }

  @Override
  protected void enrage(ServerLevel sl) {
    kaart("vadsrijk.z3bazen.vn.enrage", 0x606070);
  }

  @Override
  protected void enragePuls(ServerLevel sl, List<ServerPlayer> l) {
    for (ServerPlayer p : l) {
      mech(p, 0.12, "grauw_nest");
    }
    // Grey dust over half the arena radius in each horizontal direction, as a visual sign of the
    // pulse.
    sl.sendParticles(new DustParticleOptions(0x5A5A66, 3f), zMidden().x, zMidden().y + 1, zMidden().z, 80,
        zStraal() * 0.5, 1, zStraal() * 0.5, 0);
  }

  @Override
  protected boolean immuun() {
    // Immune during the wait, in flight and in the end scene; immuunKey gives the splinter message
    // only during the wait and the too-high message in the other two cases.
    return wachtOpSplinter || vliegt() || einde;
  }

  @Override
  protected String immuunKey() {
    return wachtOpSplinter ? "vadsrijk.z3bazen.vn.splinter_eerst" : "vadsrijk.z3bazen.vn.te_hoog";
  }

  @Override
  protected double jaagSnelheid() {
    // Speed 0 during the splinter wait, so she stays next to her circle.
    return wachtOpSplinter ? 0.0 : 1.0;
  }

  @Override
  protected double bereik() {
    return 4.2;
  }

  @Override
  protected void bijt(ServerLevel sl, ServerPlayer d) {
    // No bite during the wait or in flight; otherwise the breath animation plays and the target
    // takes 1.1 times a hit.
    if (wachtOpSplinter || vliegt()) {
      return;
    }
    speel("adem");
    raak(d, 1.1, "beet");
  }

  // --- plekken ---

  /** Plek van het ei in het nest. */
  public Vec3 eiPlek() {
    return punt(Z3BazenPlekken.NEST_EI);
  }

  @Nullable
  public Z3Figurant ei() {
    return ei;
  }

  /** Midden van de splintercirkel: voor haar, op grondhoogte. */
  public Vec3 splinterPlek() {
    // Horizontal look direction; when she looks almost straight up or down (length squared below
    // 0.01) it falls back to +z, and the circle sits 2.6 blocks ahead at foot level.
    Vec3 r = this.getLookAngle().multiply(1, 0, 1);
    r = r.lengthSqr() < 0.01 ? new Vec3(0, 0, 1) : r.normalize();
    return voetVan(this.position().add(r.scale(2.6)));
  }

  public BlockPos tak(int i) {
    return blok(Z3BazenPlekken.NEST_TAKKEN[i]);
  }

  /**
   * Each branch is a 2 by 2 column five blocks high, so this visits 20 positions, starting at the
   * branch base.
   */
  private void voorTak(int i, Consumer<BlockPos> wat) {
    BlockPos b = tak(i);
    for (int dx = 0; dx <= 1; dx++) {
      for (int dz = 0; dz <= 1; dz++) {
        for (int dy = 0; dy < 5; dy++) {
          wat.accept(b.offset(dx, dy, dz));
        }
      }
    }
  }

  public static boolean isTak(BlockState s) {
    return s.getBlock() instanceof Z3Blokken.Nesttak;
  }

  /**
   * A branch counts as whole while the block one above its base is still a nest branch.
   */
  public boolean takHeel(ServerLevel sl, int i) {
    return isTak(sl.getBlockState(tak(i).above()));
  }

  private void zetTakken(ServerLevel sl) {
    // Anything recorded earlier under H_TAKKEN is put back first; then only air, replaceable or
    // branch blocks are overwritten, so other solid blocks in a column stay.
    Herstel.terug(sl, H_TAKKEN);
    for (int i = 0; i < Z3BazenPlekken.NEST_TAKKEN.length; i++) {
      voorTak(i, p -> {
        var s = sl.getBlockState(p);
        if (s.isAir() || s.canBeReplaced() || isTak(s)) {
          Herstel.zet(sl, H_TAKKEN, p, Z3BazenRegistry.NESTTAK.get().defaultBlockState());
        }
      });
    }
  }

  /**
   * Two stages: the first crack sets BARST to 1 on each branch block with a client update only,
   * and the second crack, seen by BARST > 0 above the base, turns them into air through Herstel. A
   * full break also gets more particles (80 against 25) and the wood-break sound.
   */
  private void barst(ServerLevel sl, int i) {
    if (!takHeel(sl, i)) {
      return;
    }
    boolean al = sl.getBlockState(tak(i).above()).getValue(Z3Blokken.Nesttak.BARST) > 0;
    voorTak(i, p -> {
      var s = sl.getBlockState(p);
      if (!isTak(s)) {
        return;
      }
      if (al) {
        Herstel.zet(sl, H_TAKKEN, p, Blocks.AIR.defaultBlockState());
      } else {
        sl.setBlock(p, s.setValue(Z3Blokken.Nesttak.BARST, 1), Block.UPDATE_CLIENTS);
      }
    });
    // Bottom centre plus (0.5, 2, 0.5) is the middle of the 2 by 2 column, two blocks up.
    Vec3 m = Vec3.atBottomCenterOf(tak(i)).add(0.5, 2.0, 0.5);
    sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.STRIPPED_OAK_WOOD.defaultBlockState()),
        m.x, m.y, m.z, al ? 80 : 25, 0.8, 1.5, 0.8, 0.1);
    sl.playSound(null, BlockPos.containing(m),
        al ? SoundEvents.WOOD_BREAK : SoundEvents.WOOD_HIT, SoundSource.HOSTILE, 2, 0.6f);
  }

  /** Welke tak (index) een speler tegen haar huil beschut, of -1 als er geen tak tussen staat. */
  public int afgeschermd(ServerLevel sl, LivingEntity p) {
    // Casts rays from 70% of her height to the player's eyes and to 0.6 above the feet. The first
    // ray whose first solid hit is a branch block decides, and the branch whose base is nearest to
    // the hit block is returned. A ray stopped by any other block shields nobody.
    Vec3 van = this.position().add(0, this.getBbHeight() * 0.7, 0);
    for (Vec3 naar : new Vec3[] {p.getEyePosition(), p.position().add(0, 0.6, 0)}) {
      BlockHitResult h = sl.clip(new ClipContext(van, naar, ClipContext.Block.COLLIDER,
          ClipContext.Fluid.NONE, this));
      if (h.getType() == HitResult.Type.BLOCK && isTak(sl.getBlockState(h.getBlockPos()))) {
        int best = -1;
        double bd = Double.MAX_VALUE;
        for (int i = 0; i < Z3BazenPlekken.NEST_TAKKEN.length; i++) {
          double d = h.getBlockPos().distSqr(tak(i));
          if (d < bd) {
            bd = d;
            best = i;
          }
        }
        return best;
      }
    }
    return -1;
  }

  // --- drempels ---

  @Override
  protected void opFase(int fase) {
    // Only the server changes the fight state.
    if (!(level() instanceof ServerLevel sl)) {
      return;
    }
    // Cancels a pending howl and brings her down before the wait starts, so nothing from the last
    // phase fires during the wait.
    this.huilT = -1;
    this.zetVliegt(false);
    this.wachtOpSplinter = true;
    this.splinterNodig = fase - 1;
    this.wachtT = 0;
    this.inCirkel.clear();
    this.getNavigation().stop();
    speel("land");
    kaart("vadsrijk.z3bazen.vn.splinter" + splinterNodig, 0xFF5FC8);
    zeg("vadsrijk.z3bazen.vn.splinter_cirkel", ChatFormatting.LIGHT_PURPLE);
    sl.playSound(null, this.blockPosition(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 2, 0.8f);
  }

  /** Een speler heeft de splinter teruggebracht. */
  private void splinterTerug(ServerLevel sl, @Nullable ServerPlayer wie) {
    // The count after raising it names the keys, e.g. the first return uses terug1 and
    // vahoegnir_splinter_1.
    this.wachtOpSplinter = false;
    zetSplinters(splinters() + 1);
    speel("brul");
    Vec3 c = this.position().add(0, this.getBbHeight() * 0.6, 0);
    sl.sendParticles(new DustParticleOptions(0xFF5FC8, 3f), c.x, c.y, c.z, 120, 1.5, 1.2, 1.5, 0.02);
    sl.sendParticles(ParticleTypes.HEART, c.x, c.y + 1.5, c.z, 6, 1, 0.5, 1, 0);
    sl.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 40, 0.4, 0.4, 0.4, 0.15);
    sl.playSound(null, this.blockPosition(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 3, 1.4f);
    sl.playSound(null, this.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 3, 1.2f);
    kaart("vadsrijk.z3bazen.vn.terug" + splinters(), 0xFF5FC8);
    if (wie != null) {
      Z3BazenApi.moment(wie, "vahoegnir_splinter_" + splinters());
    }
    // Only from phase 4 on does a return lead to flight; duikCd 120 delays the first dive.
    if (fase() >= 4) {
      // in fase 4 gaat ze vliegen en duikt ze naar het ei
      this.zetVliegt(true);
      this.duikCd = 120;
    }
    this.rustT = 40;
  }

  @Override
  protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
    // While waiting or in the end scene, she checks again after 10 ticks.
    if (wachtOpSplinter || einde) {
      rustT = 10;
      return;
    }
    if (fase() >= 4) {
      rustT = 10; // in fase 4 vliegt ze; de duiken lopen via vecht
      return;
    }
    // The checks run in order: the howl in phase 3, the pluis in phase 2, then the wing wind (one
    // chance in three once ready), then the grey fire. With none possible, she waits 10 ticks.
    if (fase() == 3 && huilCd <= 0) {
      huilT = HUIL_TICKS;
      Telegraaf.cirkel(sl, zMidden(), zStraal(), tg(HUIL_TICKS), 0xA040FF);
      speel("brul");
      BaasVfx.cast(this, "grauwe_huil", tg(HUIL_TICKS));
      zeg("vadsrijk.z3bazen.vn.huil", ChatFormatting.LIGHT_PURPLE);
      sl.playSound(null, this.blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 3, 0.8f);
      huilCd = 260;
      rustT = 90;
      laatsteAanval = "huil";
      return;
    }
    if (fase() == 2 && pluisCd <= 0) {
      // One impact more than the number of players, at most 4, e.g. two players give three. Only
      // the first lands on a random player; the others fall on random ring points between 4 and
      // zStraal - 2 from the middle.
      int n = Math.min(4, 1 + l.size());
      for (int i = 0; i < n; i++) {
        Vec3 v = i < l.size() && i == 0
            ? voetVan(l.get(getRandom().nextInt(l.size())))
            : ring(zMidden(), 4 + getRandom().nextDouble() * (zStraal() - 6), getRandom().nextDouble() * Math.PI * 2);
        inslag(v, 2.5, 34, 0.2, "zwarte_pluis", null, new DustParticleOptions(0x1A1A22, 2.5f));
        Vec3 w = v;
        // Two ticks after each impact, adds(1) small blobs spawn 0.6 apart along x, each sent
        // toward the egg.
        later(tg(34) + 2, () -> {
          for (int k = 0; k < adds(1); k++) {
            Z3Hulpje h = Z3Hulpje.maak(sl, Z3BazenRegistry.KLODDERTJE.get(), this, w.add(k * 0.6, 0.2, 0));
            if (h != null) {
              h.eiDoel = eiPlek();
            }
          }
        });
      }
      zeg("vadsrijk.z3bazen.vn.pluis", ChatFormatting.GRAY);
      pluisCd = 200;
      rustT = 40;
      laatsteAanval = "pluis";
      return;
    }
    if (windCd <= 0 && getRandom().nextInt(3) == 0) {
      Telegraaf.cirkel(sl, this.position(), 12, tg(30), 0xA040FF);
      BaasVfx.windup(this, tg(30));
      BaasVfx.cast(this, "vleugelwind", tg(30));
      later(tg(30), () -> {
        // Only players within 12 blocks when the telegraph ends are hit and pushed away from her.
        for (ServerPlayer p : inCirkel(this.position(), 12)) {
          mech(p, 0.15, "vleugelwind");
          duw(p, this.position(), 2.2);
        }
        BaasVfx.treffer(this, this.position(), 12, 0xE8E0D0);
        Vfx.deeltjes(sl, Deeltje.VEER, this.position().add(0, 1, 0), 40, 0xE8E0D0, 5, 0.4);
        sl.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + 1, this.getZ(), 80, 6, 0.5, 6, 0.3);
        sl.playSound(null, this.blockPosition(), SoundEvents.ENDER_DRAGON_FLAP, SoundSource.HOSTILE, 3, 0.7f);
      });
      windCd = 240;
      rustT = 40;
      laatsteAanval = "wind";
      return;
    }
    if (vuurCd <= 0) {
      // Anyone at range is always the target; otherwise it is a coin flip between zDoel and
      // afstandsDoel. With no target, vuurCd stays ready and the fallthrough waits 10 ticks.
      ServerPlayer v = (!iemandOpAfstand() && !getRandom().nextBoolean()) ? zDoel() : afstandsDoel();
      if (v != null) {
        Vec3 van = this.position();
        // The line runs 18 blocks along the flat direction to the target, falling back to +x when
        // the target stands right above or below her.
        Vec3 r = voetVan(v).subtract(van).multiply(1, 0, 1);
        r = r.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : r.normalize();
        Vec3 naar = voetVan(van.add(r.scale(18)));
        Telegraaf.lijn(sl, van, naar, 3, tg(28), 0xFF2A2A);
        speel("adem");
        BaasVfx.windup(this, tg(28));
        BaasVfx.cast(this, "grauw_vuur", tg(28));
        later(tg(28), () -> {
          BaasVfx.treffer(this, naar, 2.5, 0x8A8AA0);
          Vfx.straal(sl, van.add(0, 1, 0), naar.add(0, 1, 0), 2.4, 0xA0A0C8, 14);
          // One particle step per block along the line.
          for (double s = 0; s <= van.distanceTo(naar); s += 1) {
            Vec3 p = van.add(naar.subtract(van).normalize().scale(s));
            sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.x, p.y + 0.8, p.z, 4, 0.5, 0.3, 0.5, 0.02);
            sl.sendParticles(new DustParticleOptions(0x5A5A66, 2f), p.x, p.y + 1, p.z, 2, 0.5, 0.3, 0.5, 0);
          }
          // Every fighter inside the 1.6-wide strip takes damage and gets the burning status.
          for (ServerPlayer p : strijders()) {
            if (inStrook(p.position(), van, naar, 1.6)) {
              mech(p, 0.3, "grauw_vuur");
              Statussen.geef(p, Status.BRANDEND, 60, 3, this);
            }
          }
          sl.playSound(null, this.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 2, 0.5f);
        });
        vuurCd = 130;
        rustT = 45;
        laatsteAanval = "vuur";
        return;
      }
    }
    rustT = 10;
  }

  @Override
  protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
    // The cooldowns keep falling during waits and the end scene, so they can go below zero; every
    // check uses <= 0.
    windCd--;
    vuurCd--;
    pluisCd--;
    huilCd--;
    duikCd--;
    if (!opgezet) {
      opgezet = true;
      zetTakken(sl);
      ei = Z3Figurant.maak(sl, eiPlek(), 0, "vr_z3_baas_ei", "textures/vadsrijk/z3bazen/ei.png",
          "vr_z3_baas_ei", "idle", 1.5f);
    }
    if (einde) {
      return;
    }
    // During the wait only players within 2.5 blocks horizontally (6.25 is 2.5 squared) who hold
    // splinters build time. The first to reach 60 returns the splinter, and the return skips the
    // rest of this tick.
    if (wachtOpSplinter) {
      wachtT++;
      this.getNavigation().stop();
      Vec3 c = splinterPlek();
      if (wachtT % 10 == 0) {
        Telegraaf.cirkel(sl, c, 2.5, 10, 0xFF5FC8);
        sl.sendParticles(new DustParticleOptions(0xFF5FC8, 2f), this.getX(), this.getY() + this.getBbHeight() * 0.5,
            this.getZ(), 10, 0.6, 0.4, 0.6, 0);
      }
      for (ServerPlayer p : l) {
        double dx = p.getX() - c.x;
        double dz = p.getZ() - c.z;
        if (dx * dx + dz * dz <= 6.25 && Z3BazenApi.HEEFT_SPLINTERS.test(p)) {
          int t = inCirkel.merge(p.getUUID(), 1, Integer::sum);
          if (t % 10 == 0) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.z3bazen.vn.splinter_bezig",
                t * 100 / SPLINTER_TICKS).withStyle(ChatFormatting.LIGHT_PURPLE));
          }
          if (t >= SPLINTER_TICKS) {
            splinterTerug(sl, p);
            return;
          }
        } else {
          inCirkel.remove(p.getUUID());
        }
      }
      // Every 400 wait ticks (20 seconds) she roars and every player is hit, as pressure to bring
      // the splinter.
      if (wachtT % 400 == 0) {
        speel("brul");
        for (ServerPlayer p : l) {
          mech(p, 0.12, "brul");
        }
        zeg("vadsrijk.z3bazen.vn.splinter_cirkel", ChatFormatting.LIGHT_PURPLE);
      }
      return;
    }
    // Lowered only while 0 or higher; when it reaches zero the howl fires once and the countdown
    // is switched off.
    if (huilT >= 0 && --huilT <= 0) {
      huilT = -1;
      huil(sl);
    }
    if (fase() >= 4 && vliegt()) {
      // cirkelt boven het nest en duikt af en toe naar het ei
      Vec3 m = zMidden();
      // Her position is set directly: radius 14, 12 blocks above the middle, turning 0.04 radians
      // a tick, so one lap takes about 157 ticks.
      double a = this.tickCount * 0.04;
      Vec3 v = new Vec3(m.x + Math.cos(a) * 14, m.y + 12, m.z + Math.sin(a) * 14);
      this.setPos(v.x, v.y, v.z);
      this.setDeltaMovement(Vec3.ZERO);
      // After the first dive, dives come every 300 fight ticks.
      if (duikCd <= 0) {
        duikCd = 300;
        duik(sl);
      }
    }
  }

  /** De grauwe huil: raakt iedereen, behalve wie achter een nesttak staat. */
  public void huil(ServerLevel sl) {
    // Shielding branches are gathered in a set, so a branch that shields two players cracks only
    // once per howl.
    huilen++;
    Set<Integer> beschut = new HashSet<>();
    for (ServerPlayer p : strijders()) {
      int i = afgeschermd(sl, p);
      if (i >= 0) {
        beschut.add(i);
        p.sendOverlayMessage(Component.translatable("vadsrijk.z3bazen.vn.beschut")
            .withStyle(ChatFormatting.AQUA));
      } else {
        mech(p, 0.5, "kristalhuil");
        duw(p, this.position(), 1.3);
      }
    }
    // Elke tak die iemand beschutte, barst
    for (int i : beschut) {
      barst(sl, i);
    }
    // Rings every 3 blocks from radius 2, with 4r particles each, e.g. 8 at radius 2 and 20 at
    // radius 5.
    for (int r = 2; r <= zStraal(); r += 3) {
      int n = r * 4;
      for (int k = 0; k < n; k++) {
        double a = Math.PI * 2 * k / n;
        sl.sendParticles(ParticleTypes.END_ROD, this.getX() + Math.cos(a) * r, this.getY() + 1.2,
            this.getZ() + Math.sin(a) * r, 1, 0, 0.2, 0, 0.01);
      }
    }
    sl.playSound(null, this.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 3, 1.1f);
  }

  private void duik(ServerLevel sl) {
    Vec3 e = eiPlek();
    zeg("vadsrijk.z3bazen.vn.duik", ChatFormatting.YELLOW);
    speel("duik");
    Vfx.spoor(sl, this, 0xFFE0A0, 70, 2);
    // The callback puts her 6 blocks above the egg. A held dive raises duikenGehouden; a failed
    // one greys the egg and heals her 3% of her maximum. The third dive, held or not, leads to
    // land.
    stapel(e, 3.5, 70, 0.6, 0.3, 2, "duik", ok -> {
      duiken++;
      Vec3 boven = e.add(0, 6, 0);
      this.setPos(boven.x, boven.y, boven.z);
      if (ok) {
        duikenGehouden++;
        sl.sendParticles(new DustParticleOptions(0xFF5FC8, 3f), e.x, e.y + 1, e.z, 120, 2, 1, 2, 0.02);
        zeg("vadsrijk.z3bazen.vn.remt", ChatFormatting.LIGHT_PURPLE);
      } else {
        eiGrauw++;
        heal(maxVads() * 0.03);
        sl.sendParticles(new DustParticleOptions(0x5A5A66, 2.5f), e.x, e.y + 1, e.z, 60, 1, 0.6, 1, 0);
        zeg("vadsrijk.z3bazen.vn.ei_grauw", ChatFormatting.GRAY);
      }
      sl.playSound(null, e.x, e.y, e.z, SoundEvents.ENDER_DRAGON_FLAP, SoundSource.HOSTILE, 3, 0.6f);
      if (duiken >= 3) {
        land(sl);
      }
    });
  }

  private void land(ServerLevel sl) {
    einde = true;
    zetVliegt(false);
    Vec3 e = eiPlek();
    // landt zes blokken voor het ei, richting het midden, en kijkt naar het ei
    Vec3 m = zMidden();
    // She lands 6 blocks from the egg toward the arena middle, at the middle's height; if egg and
    // middle share x and z, she lands 6 blocks to the +z side.
    Vec3 r = m.subtract(e).multiply(1, 0, 1);
    Vec3 voor = e.add(r.lengthSqr() < 0.01 ? new Vec3(0, 0, 6) : r.normalize().scale(6));
    this.setPos(voor.x, m.y, voor.z);
    this.getLookControl().setLookAt(e.x, e.y, e.z);
    // Yaw from atan2(-dx, dz), where 0 faces +z, e.g. an egg straight to the +z side gives 0
    // degrees.
    this.setYRot((float) Math.toDegrees(Math.atan2(-(e.x - voor.x), e.z - voor.z)));
    this.setYBodyRot(this.getYRot());
    speel("land");
    // The end scene gets the first fighter in the list, or null with none.
    ServerPlayer laatste = strijders().isEmpty() ? null : strijders().get(0);
    Z3Scenes.vahoegnirEinde(sl, this, laatste);
  }

  // --- hooks voor het ei en de eindscène ---

  public void kloddertjeBijEi(ServerLevel sl, Z3Hulpje k) {
    // Each blob that reaches the egg counts as a greying and heals her 3% of her maximum, just
    // like a failed dive.
    eiGrauw++;
    heal(maxVads() * 0.03);
    Vec3 e = eiPlek();
    sl.sendParticles(new DustParticleOptions(0x5A5A66, 2f), e.x, e.y + 0.8, e.z, 30, 0.5, 0.5, 0.5, 0);
    zeg("vadsrijk.z3bazen.vn.klodder_ei", ChatFormatting.GRAY);
  }

  /** De eindscène is klaar: nu telt ze als verslagen. */
  public void opgevrolijkt(@Nullable ServerPlayer wie) {
    // einde must be cleared first, because verslagen returns early while it is set.
    einde = false;
    wachtOpSplinter = false;
    verslagen(wie);
  }

  @Override
  protected void opPlof() {
    // After bursting she floats; tick also zeroes her motion on the server while she has burst.
    this.setNoGravity(true);
  }

  @Override
  protected int plofDuur() {
    return 540;
  }

  @Override
  public void tick() {
    super.tick();
    if (!level().isClientSide() && geplofd()) {
      this.setDeltaMovement(Vec3.ZERO);
    }
    // de bewaker: zet haar terug in het nest als ze wegzwerft of vastzit
    if (level() instanceof ServerLevel sl && !geplofd() && !einde && tickCount % 20 == 0) {
      bewaak(sl);
    }
  }

  /**
   * The guard runs once every 20 ticks while she has not burst and no end scene runs.
   */
  private void bewaak(ServerLevel sl) {
    // alleen in de Vadsrijk-wereld
    if (sl != Vadsrijk.level(sl.getServer())) {
      return;
    }
    BlockPos nest = Z3BazenPlekken.NEST_CENTRUM;
    double dx = this.getX() - (nest.getX() + 0.5);
    double dz = this.getZ() - (nest.getZ() + 0.5);
    double dy = this.getY() - nest.getY();
    // She has wandered off beyond 52 blocks horizontally from the nest centre, more than 30 below
    // or 40 above it, or within 4 blocks of the world bottom.
    boolean weg = dx * dx + dz * dz > Math.pow(52, 2) || dy < -30 || dy > 40
        || this.getY() < sl.getMinY() + 4;
    // vast = in blokken zitten, alleen als ze niet vliegt
    boolean vast = !vliegt() && !sl.noCollision(this);
    if (!weg && !vast) {
      return;
    }
    Vec3 v = vrijePlek(sl, nest);
    // Moving her, zeroing her motion, stopping navigation and resetting fall distance keep her
    // from taking fall damage or walking straight back.
    this.snapTo(v.x, v.y, v.z, this.getYRot(), 0);
    this.setDeltaMovement(Vec3.ZERO);
    this.getNavigation().stop();
    this.resetFallDistance();
    teruggezet++;
    LoggerFactory.getLogger("guhs/z3bazen")
        .info("Vahoegnir back to the nest ({}): {}", weg ? "wandered off" : "stuck",
            BlockPos.containing(v));
  }

  /** De laagste hoogte boven het nestcentrum waar ze vrij past. */
  public Vec3 vrijePlek(ServerLevel sl, BlockPos c) {
    // Tries 0 to 16 blocks above the given block with her current bounding box; if none fits, it
    // returns 2 above as a fallback.
    for (int i = 0; i <= 16; i++) {
      Vec3 v = Vec3.atBottomCenterOf(c.above(i));
      if (sl.noCollision(this, this.getDimensions(this.getPose()).makeBoundingBox(v))) {
        return v;
      }
    }
    return Vec3.atBottomCenterOf(c.above(2));
  }

  @Override
  public void verslagen(@Nullable LivingEntity laatste) {
    // During the end scene, defeat is held back until opgevrolijkt clears einde.
    if (einde) {
      return;
    } // tijdens de eindscène nog niet verslagen
    super.verslagen(laatste);
  }

  @Override
  public void krijgSchade(double n, @Nullable LivingEntity bron) {
    super.krijgSchade(n, bron);
  }

  @Override
  public void remove(RemovalReason reason) {
    if (level() instanceof ServerLevel sl) {
      // Branches are put back when she is discarded or after she has burst; the egg stays after a
      // burst and is otherwise discarded with her.
      if (reason == RemovalReason.DISCARDED || geplofd()) {
        Herstel.terug(sl, H_TAKKEN);
      }
    }
    if (ei != null && !geplofd()) {
      ei.discard();
    }
    super.remove(reason);
  }

  @Override
  public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    // The movement controller plays the flying loop while flying, otherwise walk or idle; the
    // action controller plays nothing by itself and only runs the one-shot animations from
    // actieAnimaties when triggered.
    var idle = RawAnimation.begin().thenLoop("idle");
    var walk = RawAnimation.begin().thenLoop("walk");
    var vlieg = RawAnimation.begin().thenLoop("vlieg");
    controllers.add(new AnimationController<>("beweeg", 6, state -> state.setAndContinue(
        ((Vahoegnir) state.animatable()).vliegt() ? vlieg : (state.isMoving() ? walk : idle))));
    AnimationController<Vahoegnir> a = new AnimationController<>("actie", 3, state -> PlayState.STOP);
    for (String n : actieAnimaties()) {
      a.triggerableAnim(n, RawAnimation.begin().thenPlay(n));
    }
    controllers.add(a);
  }
}
