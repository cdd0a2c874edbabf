/*
 * A sleeping boss that wakes after a player sits at its toe long enough, then fights in three
 * phases while players oil its grease points. Two synced values drive most of the logic: the pose
 * in HOUDING and a bitmask of oiled points in GESMEERD. Each phase exposes its points only in one
 * pose: standing, after a bow, or after a fall. Players fill up at four respawning oil cans or
 * pass a turn challenge, and they spend that oil on a point. Once every point of the phase is
 * oiled, the boss takes more damage until its next phase. When it is defeated it sits down,
 * players can sit on its knee, and it discards itself once the arena's respawn time has passed.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.bazen;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.bazen.BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasAnims;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7Vfx;

public class RoestigeReus extends Z8Baas {

  /**
   * Values stored in HOUDING. SLAAPT is the starting value, and getDefaultDimensions, plekHouding
   * and the animation controller all switch on these values.
   */
  public static final int SLAAPT = 0;
  public static final int STAAT = 1;
  public static final int BUIGT = 2;
  public static final int LIGT = 3;
  public static final int ZIT = 4;
  /**
   * Ticks counted in houdingT before a bowing or lying boss stands up on its own in wakkerTick.
   */
  public static final int BUIG_TICKS = 180;
  public static final int LIG_TICKS = 190;

  /**
   * KANSEN is how many returns to standing in one phase, without full oiling, are allowed before
   * wakkerTick oils the remaining points itself. KAN_TERUG is both the can respawn delay and the
   * starting value of soepel.
   */
  public static final int KANSEN = 4;
  public static final int KAN_TERUG = 160;
  /**
   * Used twice: ticks a sitter needs to wake the boss, and the soepel level at which an oiled boss
   * stands up again, which is 160 - 40 = 120 ticks after oiling completes.
   */
  public static final int ZIT_WAKKER = 40;
  /**
   * Used only when the current language has this key, as verhaalZin checks.
   */
  private static final String NA_REUS = "vadsrijk.z8verhaal.na.reus";
  /**
   * Synced so that clients resize the hitbox and pick the pose animation from the same value.
   */
  private static final EntityDataAccessor<Integer> HOUDING =
      SynchedEntityData.defineId(RoestigeReus.class, EntityDataSerializers.INT);
  // bitmask of the grease points that have been oiled
  private static final EntityDataAccessor<Integer> GESMEERD =
      SynchedEntityData.defineId(RoestigeReus.class, EntityDataSerializers.INT);
  // grease point offsets per pose: standing, bowing, lying
  private static final double[][][] PLEK = {
      {
      {1.3, 2.2, 1.3}, {-1.3, 2.2, 1.3},
      {3.7, 8.9, 0.9}, {-3.7, 8.9, 0.9},
      {1.3, 8.8, -0.2}, {-1.3, 8.8, -0.2},
      {0.0, 8.8, -1.2}
  },
      {
      {1.3, 2.2, 1.6}, {-1.3, 2.2, 1.6},
      {3.3, 2.3, 2.5}, {-3.6, 3.0, 3.4},
      {1.5, 4.2, 2.8}, {-1.5, 4.2, 2.8},
      {0.0, 5.2, 2.0}
  },
      {
      {1.5, 0.8, -1.8}, {-1.5, 0.8, -1.8},
      {3.6, 2.4, 4.4}, {-3.6, 2.4, 4.4},
      {1.8, 1.6, 6.0}, {-1.8, 1.6, 6.0},
      {0.0, 2.8, 5.6}
  }
  };

  /**
   * Player UUID mapped to the game time until which that player carries oil. Filling at a can or
   * winning a turn sets it to now + 800, and oiling a point removes it.
   */
  private final Map<UUID, Long> olie = new HashMap<>();
  /**
   * Can index mapped to the ticks left before wakkerTick places that can again.
   */
  private final Map<Integer, Integer> kanWacht = new HashMap<>();
  /**
   * Ticks spent in the current pose. zetHouding resets it.
   */
  private int houdingT;
  /**
   * Counts down from KAN_TERUG after a phase is fully oiled. While it is above zero, schadeFactor
   * returns 1.5.
   */
  private int soepel;
  /**
   * Decremented once per vecht call. kiesAanval fires an attack when its counter reaches zero or
   * below, so these starting values delay the first attacks.
   */
  private int stampCd = 60, veegCd = 110, buigCd = 60, valCd = 60, beurtCd = 220;
  /**
   * Returns to standing in the current phase. opFase resets it to 0.
   */
  private int kansen;
  /**
   * Ticks the current sitter has stayed seated while the boss sleeps.
   */
  private int toenT;
  /**
   * True once every point of the current phase is oiled. opFase clears it, and while it is set
   * smeer does nothing and the bow and fall attacks are skipped.
   */
  private boolean gesmeerdFase;
  /**
   * Set by zitNeer so that opPlof only changes pose and bits, with no launch or speech.
   */
  private boolean stilZitten;
  /**
   * Player seated at the toe, checked in each sleeping tick.
   */
  @Nullable
  private UUID zitter;

  /**
   * Each counter is incremented by its matching attack, and gesmeerd is incremented by each newly
   * oiled point.
   */
  public int stampen, vegen, buigingen, vallen, beurten, gesmeerd;

  public RoestigeReus(EntityType<? extends Monster> type, Level level) {
    super(type, level);
  }


  /**
   * The boss starts asleep with no points oiled.
   */
  @Override
  protected void defineSynchedData(SynchedEntityData.Builder b) {
    super.defineSynchedData(b);
    b.define(HOUDING, SLAAPT);
    b.define(GESMEERD, 0);
  }

  public int houding() {
    return entityData.get(HOUDING);
  }

  /**
   * Server-side pose change. It also resets the pose timer and resizes the hitbox, while clients
   * resize through onSyncedDataUpdated.
   */
  private void zetHouding(int h) {
    entityData.set(HOUDING, h);
    houdingT = 0;
    refreshDimensions();
  }

  public int gesmeerdBits() {
    return entityData.get(GESMEERD);
  }


  @Override
  public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    super.onSyncedDataUpdated(key);
    if (HOUDING.equals(key)) {
      refreshDimensions();
    }
  }

  /**
   * Returns the base size while entityData is still null. Standing and sleeping also keep the base
   * size, and only bowing, lying and sitting get their own sizes.
   */
  @Override
  protected EntityDimensions getDefaultDimensions(Pose pose) {
    EntityDimensions d = super.getDefaultDimensions(pose);
    if (entityData == null) {
      return d;
    }
    return switch (entityData.get(HOUDING)) {
      case BUIGT -> EntityDimensions.scalable(6.5f, 7.0f).withEyeHeight(5.0f);
      case LIGT -> EntityDimensions.scalable(9.0f, 4.2f).withEyeHeight(2.0f);
      case ZIT -> EntityDimensions.scalable(5.0f, 9.0f).withEyeHeight(7.0f);
      default -> d;
    };
  }


  @Override
  public String baasId() {
    return "reus";
  }

  @Override
  protected String melding() {
    return "reus";
  }

  @Override
  protected String standInThema() {
    return "stoomwals";
  }

  @Override
  protected boolean beginSlapend() {
    return true;
  }

  @Override
  protected String slaapKey() {
    return key("reus.slaan");
  }

  /**
   * These names are registered as triggerable animations in registerControllers and started
   * through speel.
   */
  @Override
  protected String[] actieAnimaties() {
    return new String[]{"aanval", "stamp_l", "stamp_r", "veeg", "roep", "op"};
  }


  /**
   * Scales linearly with level. For example, level 10 gives 14000 + 4300 = 18300.
   */
  @Override
  protected double hp(int level) {
    return 14000 + 430 * level;
  }

  /**
   * Level 10 gives 26 + 28 = 54.
   */
  @Override
  protected double klap(int level) {
    return 26 + 2.8 * level;
  }

  @Override
  public Element standaardElement() {
    return Element.GEEN;
  }

  /**
   * Two thresholds. The rest of this class branches on fase() values of 1, 2, and 3 or more.
   */
  @Override
  protected double[] fases() {
    return new double[]{0.66, 0.33};
  }

  @Override
  protected double jaagSnelheid() {
    return 0.45;
  }

  @Override
  protected double bereik() {
    return 5.2;
  }

  /**
   * True in every pose other than STAAT, including sleeping and sitting.
   */
  @Override
  protected boolean bezig() {
    return houding() != STAAT;
  }

  @Override
  public boolean isPushable() {
    return false;
  }

  public Vec3 teen() {
    return plek(1.3, 0.95, 2.0);
  }


  /**
   * Handles only the main hand of a server player on a server level. A defeated boss seats the
   * player on its knee and sends a line. A sleeping boss seats a player within 8 blocks at the toe
   * and starts the wake countdown that tick runs. An awake boss passes.
   */
  @Override
  protected InteractionResult mobInteract(Player player, InteractionHand hand) {
    if (hand != InteractionHand.MAIN_HAND || !(player instanceof ServerPlayer p)) {
      return InteractionResult.PASS;
    }
    if (!(level() instanceof ServerLevel sl)) {
      return InteractionResult.PASS;
    }
    if (geplofd()) {
      Vec3 knie = plek(1.5, 1.95, 1.7);
      // The line is sent only when Z8Zit.zit returns a seat. SUCCESS_SERVER is returned either
      // way.
      if (Z8Zit.zit(sl, p, knie, yBodyRot, plek(1.6, 0.1, 4.2), this) != null) {
        p.sendSystemMessage(
            Component.translatable(titelKey()).withStyle(ChatFormatting.GOLD)
                .append(": ")
                .append(Component.translatable(knieZin()).withStyle(ChatFormatting.WHITE))
        );
      }
      return InteractionResult.SUCCESS_SERVER;
    }
    if (wakker()) {
      return InteractionResult.PASS;
    }
    if (p.position().distanceTo(position()) > 8.0) {
      return InteractionResult.PASS;
    }
    Z8Zit bestaand =
        Z8Zit.zit(sl, p, teen(), yBodyRot, plek(1.3, 0.1, 4.2), this
        );
    // Resetting toenT makes a new sitter wait the full ZIT_WAKKER ticks.
    if (bestaand != null) {
      zitter = p.getUUID();
      toenT = 0;
      p.sendOverlayMessage(Component.translatable(key("reus.zit")).withStyle(ChatFormatting.GOLD));
      sl.playSound(null, blockPosition(), SoundEvents.IRON_GOLEM_STEP, SoundSource.HOSTILE, 1f,
          0.5f);
    }
    return InteractionResult.SUCCESS_SERVER;
  }

  /**
   * Stands the boss up first, so that bereikbaar holds in phase 1 when zetPunten runs at the end.
   * It also ejects the riders of any Z8Zit within 4 blocks of the hitbox, so the player who woke
   * it is thrown off.
   */
  @Override
  protected void opWakker(@Nullable ServerPlayer p) {
    zetHouding(STAAT);
    if (!(level() instanceof ServerLevel sl)) {
      return;
    }
    for (Z8Zit z : sl.getEntitiesOfClass(Z8Zit.class, getBoundingBox().inflate(4.0))) {
      z.ejectPassengers();
    }
    speel("op");
    praat("reus.wakker.1");
    later(50, () -> praat("reus.wakker.2"));
    sl.playSound(
        null, blockPosition(), SoundEvents.IRON_GOLEM_REPAIR, SoundSource.HOSTILE, 3f, 0.4f
    );
    sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.MOSS_BLOCK.defaultBlockState()), getX(), getY() + 8, getZ(), 160, 2.5, 4.0, 2.5, 0.1);
    zetKannen(sl);
    zetPunten(sl);
  }


  @Nullable
  private static String verhaalZin() {
    return Language.getInstance().has(NA_REUS) ? NA_REUS : null;
  }


  /**
   * Picks i from 0 to 3. When i is 3 and the story line exists, NA_REUS is returned. Otherwise 1 +
   * i % 3 is used, so an i of 3 without the story line falls back to reus.knie.1.
   */
  private String knieZin() {
    int i = getRandom().nextInt(4);
    return i == 3 && verhaalZin() != null
        ? NA_REUS
        : key("reus.knie." + (1 + i % 3));
  }


  /**
   * Damage factor: 1.5 while soepel runs, 1.0 for the rest of an oiled phase, and 0.75 before
   * oiling.
   */
  @Override
  protected double schadeFactor(@Nullable LivingEntity bron) {
    return soepel > 0 ? 1.5 : gesmeerdFase ? 1.0 : 0.75;
  }

  /**
   * Zero once the phase is oiled. Otherwise it is 0.665 in phase 1, 0.335 in phase 2 and 0.02
   * after that.
   */
  @Override
  protected double vadsVloer() {
    if (gesmeerdFase) {
      return 0.0;
    }
    return fase() == 1 ? 0.665 : fase() == 2 ? 0.335 : 0.02;
  }

  /**
   * The phase is capped at 3 so phase 4 or higher reuses the third line.
   */
  @Override
  protected String immuunKey() {
    return wakker() ? key("reus.stijf." + Math.min(3, fase())) : slaapKey();
  }


  /**
   * Indices into the rows of PLEK: {0,1} in phase 1, {2,3} in phase 2, and in later phases {4,5,6}
   * with more than one fighter or {4,5} otherwise.
   */
  public int[] punten() {
    return fase() == 1
        ? new int[]{0, 1}
        : fase() == 2
            ? new int[]{2, 3}
            :
            strijders().size() > 1
                ? new int[]{4, 5, 6}
                : new int[]{4, 5};
  }

  /**
   * Picks the PLEK row. Sleeping and sitting share the standing row.
   */
  private int plekHouding() {
    return houding() == BUIGT ? 1 : houding() == LIGT ? 2 : 0;
  }

  /**
   * Lowers the stored height by 0.7. smeer adds the 0.7 back when it places its particles.
   */
  public Vec3 puntPlek(int i) {
    double[] q = PLEK[plekHouding()][i];
    return plek(q[0], q[1] - 0.7, q[2]);
  }

  /**
   * Each phase pairs with one pose: phase 1 with STAAT, phase 2 with BUIGT, and later phases with
   * LIGT.
   */
  public boolean bereikbaar() {
    return fase() == 1
        ? houding() == STAAT
        : fase() == 2 ? houding() == BUIGT : houding() == LIGT;
  }

  /**
   * For example, bits 0b0101 mark points 0 and 2 as oiled.
   */
  public boolean isGesmeerd(int i) {
    return (gesmeerdBits() & (1 << i)) != 0;
  }

  /**
   * Always removes the existing points first, then places only the un-oiled points of this phase,
   * and only when the pose matches bereikbaar. Each point gets 5% of maxVadsZonderZone().
   */
  public void zetPunten(ServerLevel sl) {
    ruim(Z8BazenRegistry.SMEERPUNT.get());
    if (gesmeerdFase || !bereikbaar()) {
      return;
    }
    for (int i : punten()) {
      if (!isGesmeerd(i)) {
        zetDoel(sl, Z8BazenRegistry.SMEERPUNT.get(), i, maxVadsZonderZone() * 0.05, puntPlek(i));
      }
    }
  }


  /**
   * The four cans use the angles 45°, 135°, 225° and 315°, with 7.5 passed to ring.
   */
  private Vec3 kanPlek(int i) {
    return voetVan(ring(zMidden(), 7.5, Math.PI / 4 + i * Math.PI / 2));
  }

  /**
   * Clearing kanWacht stops pending respawns from adding a second can with the same index.
   */
  public void zetKannen(ServerLevel sl) {
    ruim(Z8BazenRegistry.OLIEKAN.get());
    kanWacht.clear();
    for (int i = 0; i < 4; i++) {
      zetDoel(sl, Z8BazenRegistry.OLIEKAN.get(), i, 0.0, opVloer(sl, kanPlek(i)));
    }
  }

  /**
   * Scans from 4 blocks above to 5 below and returns the first, and so the highest, cell that is
   * empty over a block with collision. For example, with a floor block at y 61 and air above it,
   * v.y 64 returns y 62. If nothing matches, v is returned unchanged.
   */
  static Vec3 opVloer(ServerLevel sl, Vec3 v) {
    for (int dy = 4; dy >= -5; dy--) {
      BlockPos b = BlockPos.containing(v.x, v.y + dy, v.z);
      if (!sl.getBlockState(b.below()).getCollisionShape(sl, b.below()).isEmpty()
          && sl.getBlockState(b).getCollisionShape(sl, b).isEmpty()) {
        return new Vec3(v.x, b.getY(), v.z);
      }
    }
    return v;
  }

  /**
   * A player with no entry reads as time 0, so they carry no oil.
   */
  public boolean heeftOlie(ServerPlayer p) {
    return olie.getOrDefault(p.getUUID(), 0L) > level().getGameTime();
  }

  /**
   * A can gives 800 ticks of oil, disappears, and is queued to return after KAN_TERUG ticks. A
   * grease point needs oil and uses it all, so each fill is good for one point.
   */
  @Override
  public void doelGebruikt(Z3Doel d, ServerPlayer p) {
    if (!(level() instanceof ServerLevel sl)) {
      return;
    }
    if (d.getType() == Z8BazenRegistry.OLIEKAN.get()) {
      olie.put(p.getUUID(), sl.getGameTime() + 800);
      kanWacht.put(d.nummer, KAN_TERUG);
      doelWeg(d);
      p.sendOverlayMessage(
          Component.translatable(key("reus.kan")).withStyle(ChatFormatting.GOLD)
      );
      sl.playSound(
          null, p.blockPosition(), SoundEvents.BUCKET_FILL, SoundSource.PLAYERS, 1f, 1.6f
      );
    } else if (d.getType() == Z8BazenRegistry.SMEERPUNT.get()) {
      if (!heeftOlie(p)) {
        p.sendOverlayMessage(
            Component.translatable(key("reus.geen_olie")).withStyle(ChatFormatting.GRAY)
        );
        return;
      }
      olie.remove(p.getUUID());
      smeer(sl, d.nummer);
    }
  }

  /**
   * Breaking a grease point oils it without needing oil.
   */
  @Override
  public void doelKapot(Z3Doel d, @Nullable LivingEntity bron) {
    if (d.getType() == Z8BazenRegistry.SMEERPUNT.get() && level() instanceof ServerLevel sl) {
      smeer(sl, d.nummer);
    }
  }

  /**
   * Sets the bit, removes every point target with this index and counts the phase's points still
   * dry. For example, in phase 2 oiling point 2 leaves 1 and sends a message, and then oiling
   * point 3 leaves 0, which starts the oiled state, soepel and a 100 stun.
   */
  public void smeer(ServerLevel sl, int i) {
    if (gesmeerdFase || isGesmeerd(i)) {
      return;
    }
    entityData.set(GESMEERD, gesmeerdBits() | (1 << i));
    gesmeerd++;
    for (Z3Doel d : doelen(Z8BazenRegistry.SMEERPUNT.get())) {
      if (d.nummer == i) {
        doelWeg(d);
      }
    }
    Vec3 v = puntPlek(i).add(0, 0.7, 0);
    sl.sendParticles(new DustParticleOptions(0x6A5A9A, 2.0f), v.x, v.y, v.z, 40, 0.5, 0.5, 0.5, 0.0);
    sl.playSound(
        null, BlockPos.containing(v), SoundEvents.HONEY_BLOCK_SLIDE, SoundSource.PLAYERS, 2f, 0.8f
    );
    int over = 0;
    for (int k : punten()) {
      if (!isGesmeerd(k)) {
        over++;
      }
    }
    if (over > 0) {
      zeg(key("reus.gesmeerd"), ChatFormatting.GOLD, over);
    } else {
      gesmeerdFase = true;
      soepel = KAN_TERUG;
      Statussen.geef(this, Status.VERDOOFD, 100, 1.0, null);
      praat("reus." + ("soepel.") + Math.min(3, fase()));
      kaart(key("reus." + "gesmeerd.kaart"), 0xFFD24A);
      sl.playSound(
          null,
          blockPosition(),
          SoundEvents.IRON_GOLEM_REPAIR,
          SoundSource.HOSTILE,
          3f,
          1.2f
      );
    }
  }

  /**
   * Sets the return count directly, without going through wakkerTick.
   */
  void testKansen(int n) {
    kansen = n;
  }

  public boolean gesmeerdFase() {
    return gesmeerdFase;
  }


  /**
   * Each phase starts un-oiled with zero returns, and its bow and fall cooldowns are cut to 50.
   * zetPunten only places the new points if the current pose already matches the phase.
   */
  @Override
  protected void opFase(int fase) {
    gesmeerdFase = false;
    kansen = 0;
    kaart(key("reus.fase" + fase), fase == 3 ? 0xFF2A2A : 0xA040FF);
    buigCd = 50;
    valCd = 50;
    if (level() instanceof ServerLevel sl) {
      zetPunten(sl);
    }
  }

  /**
   * The circle is drawn at once, and damage hits the same spot and radius 3.4 after tg(32). The
   * foot offset is ±2.4 in plek's first argument.
   */
  public void stamp(ServerLevel sl, boolean linksVoet) {
    stampen++;
    Vec3 v =
        plek(linksVoet ? 2.4 : -2.4, 0, 2.6);
    Z7Vfx.cirkel(sl, v, 3.4, tg(32), 0xFF2A2A);
    speel(linksVoet ? "stamp_l" : "stamp_r");
    sl.playSound(
        null, BlockPos.containing(v), SoundEvents.TRIPWIRE_CLICK_ON, SoundSource.HOSTILE, 3f, 1.9f
    );
    sl.playSound(
        null,
        BlockPos.containing(v),
        SoundEvents.IRON_TRAPDOOR_OPEN,
        SoundSource.HOSTILE,
        3f,
        1.8f
    );
    later(tg(32), () -> {
      dreun(sl, v, 3.4);
      mechRond(v, 3.4, 0.22, "reus_stamp");
    });
  }

  /**
   * Particle count scales with the radius, so r 6 gives 180 particles. The wave is drawn at 1.2
   * times the radius.
   */
  private void dreun(ServerLevel sl, Vec3 c, double r) {
    sl.sendParticles(new BlockParticleOption(
        ParticleTypes.BLOCK,
        Blocks.GRASS_BLOCK.defaultBlockState()
    ), c.x, c.y + 0.3, c.z, (int) (30 * r), r * 0.5, 0.2, r * 0.5, 0.1);
    sl.playSound(
        null, BlockPos.containing(c), SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, 3f, 0.4f
    );
    Z7Vfx.golf(sl, c, r * 1.2, 0xC8703A);
  }


  /**
   * The centre and direction are fixed at cast time, so turning during the wind-up does not move
   * the hit zone. Players within 2 blocks on the flat are always hit. Between 2 and 10 blocks a
   * player must be within 55° of dir, half of the drawn 110° cone. For example, a player 6 blocks
   * away at 60° gives 0.5 ≤ cos 55° ≈ 0.574 and is skipped.
   */
  public void veeg(ServerLevel sl, @Nullable ServerPlayer op) {
    ServerPlayer d = op != null ? op : zDoel();
    if (d == null) {
      return;
    }
    vegen++;
    kijkNaar(d.position());
    Vec3 c = position();
    Vec3 dir = voor();
    Z7Vfx.kegel(sl, c, dir, 10.0, 110.0, tg(30), 0xFF2A2A);
    speel("veeg");
    Z6Vfx.cast(this, "reus_veeg", tg(30));
    sl.playSound(
        null, blockPosition(), SoundEvents.ANVIL_PLACE, SoundSource.HOSTILE, 1.5f, 0.4f
    );
    later(tg(30), () -> {
      sl.playSound(
          null,
          blockPosition(),
          SoundEvents.PLAYER_ATTACK_SWEEP,
          SoundSource.HOSTILE,
          3f,
          0.4f
      );
      for (ServerPlayer p : strijders()) {
        Vec3 v = p.position().subtract(c).multiply(1, 0, 1);
        if (v.lengthSqr() > 10 * 10 || (v.lengthSqr() >= 4 && v.normalize().dot(dir) <= Math.cos(
            Math.toRadians(55)))) {
          continue;
        }
        if (Math.abs(p.getY() - c.y) >= 4) {
          continue;
        }
        mech(p, 0.24, "reus_veeg");
        duw(p, c, 1.1);
      }
    });
  }

  /**
   * Stops navigation now and again every tick until the task's counter reaches the given ticks.
   */
  private void staStil(int ticks) {
    getNavigation().stop();
    taak(t -> {
      getNavigation().stop();
      return t >= ticks;
    });
  }

  /**
   * The pose changes to BUIGT at tg(34), before the impact at tg(44). zetPunten runs after that
   * change, so the phase 2 points, which need BUIGT, appear.
   */
  public void buig(ServerLevel sl, @Nullable ServerPlayer op) {
    ServerPlayer d = op != null ? op : zDoel();
    if (d != null) {
      kijkNaar(d.position());
    }
    buigingen++;
    Vec3 c = plek(0, 0, 4.5);
    Z7Vfx.cirkel(sl, c, 6.0, tg(44), 0xFF2A2A);
    praat("reus.buig");
    Z6Vfx.cast(this, "reus_buig", tg(44));
    staStil(tg(44));
    later(tg(34), () -> zetHouding(BUIGT));
    later(tg(44), () -> {
      dreun(sl, c, 6.0);
      mechRond(c, 6.0, 0.34, "reus_buig");
      zetPunten(sl);
      zeg(key("reus.schouders"), ChatFormatting.GOLD);
    });
  }

  /**
   * Players are tested against the strip from the cast position to 12 forward, using 3.5 as the
   * width argument. The boss lies down at tg(46), before the impact, so zetPunten can place the
   * lying points.
   */
  public void val(ServerLevel sl, @Nullable ServerPlayer op) {
    ServerPlayer d = op != null ? op : zDoel();
    if (d != null) {
      kijkNaar(d.position());
    }
    vallen++;
    Vec3 van = position();
    Vec3 naar = plek(0, 0, 12.0);
    Z7Vfx.lijn(sl, van, naar, 7.0, tg(54), 0xFF2A2A);
    praat("reus.val");
    Z6Vfx.cast(this, "reus_val", tg(54));
    staStil(tg(54));
    later(tg(46), () -> zetHouding(LIGT));
    later(tg(54), () -> {
      dreun(sl, plek(0, 0, 3), 5.0);
      dreun(sl, plek(0, 0, 8), 4.0);
      for (ServerPlayer p : strijders()) {
        if (inStrook(p.position(), van, naar, 3.5)) {
          mech(p, 0.38, "reus_val");
          duw(p, van, 0.8);
        }
      }
      zetPunten(sl);
      zeg(key("reus.nek"), ChatFormatting.GOLD);
    });
  }

  /**
   * Runs when the boss stands up from lying. Only grounded players between 4 and 11 blocks away on
   * the flat and within 4 in height are hit, so jumping avoids it.
   */
  public void schud(ServerLevel sl) {
    Vec3 c = position();
    Z7Vfx.donut(sl, c, 4.0, 11.0, tg(26), 0xA040FF);
    later(tg(26), () -> {
      Z7Vfx.golf(sl, c, 11.0, 0xB890F0);
      sl.playSound(
          null, blockPosition(), SoundEvents.IRON_GOLEM_STEP, SoundSource.HOSTILE, 3f, 0.4f
      );
      for (ServerPlayer p : strijders()) {
        double q = vlak(p, c);
        if (q < 4 || q > 11 || !p.onGround()) {
          continue;
        }
        if (Math.abs(p.getY() - c.y) >= 4) {
          continue;
        }
        mech(p, 0.16, "reus_schud");
      }
    });
  }

  /**
   * Marks a spot 8 blocks from the chosen player, at floor height near that player. After tg(80),
   * a player still alive and taking part who stands within 2.8 of it gets 800 ticks of oil.
   * Otherwise the player is hit. The message gets a random number from 2 to 99.
   */
  public void beurt(ServerLevel sl, @Nullable ServerPlayer op) {
    List<ServerPlayer> l = strijders();
    ServerPlayer p =
        op != null ? op : l.isEmpty() ? null : l.get(getRandom().nextInt(l.size()));
    if (p == null) {
      return;
    }
    beurten++;
    double h = getRandom().nextDouble() * Math.PI * 2;
    // a safe spot eight blocks away from the player in a random direction
    Vec3 doel = voetVan(p.position().add(Math.cos(h) * 8, 0, Math.sin(h) * 8));
    Vec3 waar = opVloer(sl, new Vec3(doel.x, p.getY(), doel.z));
    Z6Vfx.veilig(sl, waar, 2.4, tg(80));
    Z6Vfx.zuil(sl, waar, 6.0, 0xFF5FC8, tg(80));
    speel("roep");
    praat("reus.beurt", 2 + getRandom().nextInt(98), p.getDisplayName());
    p.sendOverlayMessage(
        Component.translatable(key("reus.beurt.jij")).withStyle(
            ChatFormatting.LIGHT_PURPLE
        )
    );
    sl.playSound(
        null, p.blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.HOSTILE, 1.5f, 1.2f
    );
    later(tg(80), () -> {
      if (!p.isAlive() || !zDoetMee(p)) {
        return;
      }
      sl.playSound(
          null, p.blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.HOSTILE, 2f, 0.8f
      );
      if (vlak(p, waar) <= 2.8) {
        p.sendOverlayMessage(
            Component.translatable(key("reus.beurt.goed")).withStyle(
                ChatFormatting.GREEN
            )
        );
        olie.put(p.getUUID(), sl.getGameTime() + 800);
      } else {
        mech(p, 0.24, "reus_beurt");
        p.sendOverlayMessage(
            Component.translatable(key("reus.beurt.mis")).withStyle(ChatFormatting.RED)
        );
      }
    });
  }


  /**
   * Acts only while standing and tries attacks in priority order: fall in phase 3 or later, bow in
   * phase 2 only, turn from phase 2, sweep, stamp, and otherwise a 10 tick rest. For example, in
   * phase 2 with buigCd at 0 and no oiling yet, it bows and sets buigCd to 400.
   */
  @Override
  protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
    if (l.isEmpty() || houding() != STAAT) {
      return;
    }
    if (fase() >= 3 && valCd <= 0 && !gesmeerdFase) {
      val(sl, null);
      valCd = 450;
      rustT = tg(54) + 20;
      laatsteAanval = "val";
    } else if (fase() == 2 && buigCd <= 0 && !gesmeerdFase) {
      buig(sl, null);
      buigCd = 400;
      rustT = tg(44) + 20;
      laatsteAanval = "buig";
    } else if (fase() >= 2 && beurtCd <= 0) {
      beurt(sl, null);
      beurtCd = 320;
      rustT = 30;
      laatsteAanval = "beurt";
    } else if (veegCd <= 0) {
      veeg(sl, null);
      veegCd = fase() >= 3 ? 150 : 190;
      rustT = tg(30) + 20;
      laatsteAanval = "veeg";
    } else if (stampCd <= 0) {
      ServerPlayer d = zDoel();
      // Uses the foot on the target's side, judged by the dot product with links(), and the left
      // foot when there is no target. In phase 3 the other foot follows only if the boss is still
      // standing.
      boolean li = d == null || d.position().subtract(position()).dot(links()) > 0;
      stamp(sl, li);
      if (fase() >= 3) {
        later(tg(26), () -> {
          if (houding() == STAAT) {
            stamp(sl, !li);
          }
        });
      }
      stampCd = 100;
      rustT = tg(32) + 12;
      laatsteAanval = "stamp";
    } else {
      rustT = 10;
    }
  }

  @Override
  protected void bijt(ServerLevel sl, ServerPlayer d) {
    speel("aanval");
    zRaak(d, 0.9, "reus_tik");
  }

  /**
   * Only counts the cooldowns down, so they keep falling below zero until kiesAanval resets the
   * one it used.
   */
  @Override
  protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
    stampCd--;
    veegCd--;
    buigCd--;
    valCd--;
    beurtCd--;
  }

  /**
   * Runs every awake tick. Point targets are moved to puntPlek each tick so they follow pose
   * changes. Phase 1 points come back every 20 ticks when none exist. Later phases get theirs only
   * through bow and fall.
   */
  private void wakkerTick(ServerLevel sl) {
    houdingT++;
    if (soepel > 0) {
      soepel--;
    }
    List<Z3Doel> p = doelen(Z8BazenRegistry.SMEERPUNT.get());
    for (Z3Doel d : p) {
      d.zetPlek(puntPlek(d.nummer));
      d.kijk(yBodyRot);
    }
    if (fase() == 1 && !gesmeerdFase && p.isEmpty() && tickCount % 20 == 0 && houding() == STAAT) {
      zetPunten(sl);
    }
    // Iterates over a copy because entries are removed inside the loop. A can placed with 160
    // reaches 1 and is placed again about 160 ticks later.
    for (Map.Entry<Integer, Integer> e : new ArrayList<>(kanWacht.entrySet())) {
      if (e.getValue() <= 1) {
        kanWacht.remove(e.getKey());
        zetDoel(
            sl,
            Z8BazenRegistry.OLIEKAN.get(),
            e.getKey(),
            0,
            opVloer(sl, kanPlek(e.getKey()))
        );
      } else {
        kanWacht.put(e.getKey(), e.getValue() - 1);
      }
    }
    if (tickCount % 10 == 0) {
      for (ServerPlayer q : strijders()) {
        if (heeftOlie(q)) {
          sl.sendParticles(
              new DustParticleOptions(0x6A5A9A, 1.0f),
              q.getX(),
              q.getY() + 2.1,
              q.getZ(),
              3,
              0.15,
              0.1,
              0.15,
              0.0
          );
        }
      }
    }
    // The boss stands up either after the pose timeout or, once oiled, when soepel falls to
    // ZIT_WAKKER. Standing up removes the points, and a boss that was lying also shakes the
    // ground.
    boolean weer =
        (houding() == BUIGT && houdingT >= BUIG_TICKS) ||
            (houding() == LIGT && houdingT >= LIG_TICKS);
    boolean klaar = gesmeerdFase && soepel <= ZIT_WAKKER && houding() != STAAT;
    if (weer || klaar) {
      boolean lag =
          houding() == LIGT;
      zetHouding(STAAT);
      ruim(Z8BazenRegistry.SMEERPUNT.get());
      speel("op");
      if (lag) {
        schud(sl);
      }
      // Each return without full oiling counts. The fourth one oils all remaining points through
      // smeer, and the last of those starts the oiled state.
      if (!gesmeerdFase && ++kansen >= KANSEN) {
        zeg(key("reus.vanzelf"), ChatFormatting.GOLD);
        for (int i : punten()) {
          smeer(sl, i);
        }
      }
    }
    // Horizontal motion is zeroed in any pose except standing, keeping points and seats in place.
    if (houding() != STAAT) {
      Vec3 m = getDeltaMovement();
      setDeltaMovement(0, m.y, 0);
    }
  }

  /**
   * Runs logic on the server only. At tickCount 2 the boss is snapped to the ground at the arena
   * centre and made its home. A defeated boss stays seated and is discarded after more than 200
   * defeated ticks, once the arena's respawn time is reached. With no arena id, r is -1 and it
   * never leaves.
   */
  @Override
  public void tick() {
    super.tick();
    if (!(level() instanceof ServerLevel sl)) {
      return;
    }
    if (tickCount == 2 && arena() != null) {
      BlockPos g = Z8BazenPlekken.opDeGrond(sl, arena().centrum());
      setPos(g.getX() + 0.5, g.getY(), g.getZ() + 0.5);
      zetThuis(Vec3.atBottomCenterOf(g));
    }
    if (geplofd()) {
      Vec3 m = getDeltaMovement();
      setDeltaMovement(0, Math.min(0, m.y), 0);
      if (houding() != ZIT) {
        zetHouding(ZIT);
      }
      long r = arenaId.isEmpty() ? -1 : Arenas.respawnOp(arenaId);
      if (plofTicks() > 200 && r >= 0 && sl.getGameTime() >= r) {
        praat("reus.staat_op");
        discard();
      }
      return;
    }
    if (wakker()) {
      wakkerTick(sl);
      return;
    }
    Vec3 m = getDeltaMovement();
    setDeltaMovement(0, Math.min(0, m.y), 0);
    // Asleep: the sitter must still exist, ride a Z8Zit and stay within 8 blocks, or the countdown
    // resets.
    ServerPlayer p = zitter != null && sl.getEntity(zitter) instanceof ServerPlayer s ? s : null;
    if (p == null || !(p.getVehicle() instanceof Z8Zit) || p.distanceTo(this) > 8) {
      zitter = null;
      toenT = 0;
      return;
    }
    // The click rises in pitch by 0.6 + toenT/60: about 0.77 at 10 ticks and 1.1 at 30. Waking
    // happens at 40.
    if (++toenT >= ZIT_WAKKER) {
      zitter = null;
      maakWakker(p);
    } else if (toenT % 10 == 0) {
      sl.playSound(
          null, blockPosition(), SoundEvents.TRIPWIRE_CLICK_ON, SoundSource.HOSTILE, 2f,
          0.6f + toenT / 60f
      );
    }
  }


  @Override
  protected int plofDuur() {
    return 30000;
  }

  /**
   * A defeated boss stays pickable until it is removed, so mobInteract can seat players on the
   * knee.
   */
  @Override
  public boolean isPickable() {
    return geplofd() ? !isRemoved() : super.isPickable();
  }

  /**
   * stilZitten is set before verslagen, so if opPlof runs it stops after setting pose and bits.
   */
  public void zitNeer() {
    stilZitten = true;
    verslagen(null);
    zetHouding(ZIT);
  }

  /**
   * 127 sets the low seven bits, one for each of the seven points per PLEK row. Grounded living
   * entities within 16 blocks, other than the boss and targets, get 0.42 of upward velocity.
   * hurtMarked sends that velocity to clients, and the UUID set keeps any entity from being
   * launched twice.
   */
  @Override
  protected void opPlof() {
    zetHouding(ZIT);
    entityData.set(GESMEERD, 127);
    if (stilZitten || !(level() instanceof ServerLevel sl)) {
      return;
    }
    super.opPlof();
    praat("reus.zitten.1");
    dreun(sl, position(), 8);
    Set<UUID> gehad = new HashSet<>();
    for (LivingEntity e : sl.getEntitiesOfClass(
        LivingEntity.class,
        getBoundingBox().inflate(16.0),
        e -> e != this && e.isAlive() && !(e instanceof Z3Doel)
    )) {
      if (!gehad.add(e.getUUID()) || !e.onGround()) {
        continue;
      }
      e.setDeltaMovement(e.getDeltaMovement().add(0.0, 0.42, 0.0));
      e.hurtMarked = true;
    }
    // Both delayed lines are skipped if the boss was removed in the meantime.
    BazenRegistry.later(
        sl.getServer(), 60, () -> {
          if (!isRemoved()) {
            praat("reus.zitten.2");
          }
        }
    );
    BazenRegistry.later(
        sl.getServer(), 160, () -> {
          if (!isRemoved() && verhaalZin() != null) {
            spreek(NA_REUS);
          }
        }
    );
  }


  /**
   * The beweeg controller loops one animation per pose, and standing chooses walk or idle by
   * movement. The actie controller returns STOP by default, so it plays only animations triggered
   * by name.
   */
  @Override
  public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    RawAnimation idle = RawAnimation.begin().thenLoop("idle");
    RawAnimation walk = RawAnimation.begin().thenLoop("walk");
    RawAnimation slaap = RawAnimation.begin().thenLoop("slaap");
    RawAnimation buigt = RawAnimation.begin().thenLoop("buigt");
    RawAnimation ligt = RawAnimation.begin().thenLoop("ligt");
    RawAnimation zit = RawAnimation.begin().thenLoop("zit");
    controllers.add(new AnimationController<>("beweeg", 12, state -> switch (houding()) {
      case SLAAPT -> state.setAndContinue(slaap);
      case BUIGT -> state.setAndContinue(buigt);
      case LIGT -> state.setAndContinue(ligt);
      case ZIT -> state.setAndContinue(zit);
      default -> state.setAndContinue(state.isMoving() ? walk : idle);
    }));
    AnimationController<RoestigeReus> actie =
        new AnimationController<>("actie", 4, state -> PlayState.STOP);
    for (String a : actieAnimaties()) {
      actie.triggerableAnim(a, RawAnimation.begin().thenPlay(a));
    }
    controllers.add(actie);
    BaasAnims.controllers(controllers);
  }
}
