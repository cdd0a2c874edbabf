package nl.qualero.guhs.feature.einde2.spd2finale;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import nl.qualero.guhs.feature.einde2.Bewoners;
import nl.qualero.guhs.feature.einde2.spcast.SpCast;
import nl.qualero.guhs.feature.einde2.sponsguh.Cast;
import nl.qualero.guhs.feature.einde2.sponsguh.DavidHasselguhEntity;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.sponsguh.EigenWezen;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;
import nl.qualero.guhs.feature.ring.Zicht;

/**
 * De gevolgstoet van de speler in D2 Finale: sponsguh en Patguh lopen met de speler mee,
 * worden naast hem geteleporteerd als ze te ver achterop raken, en worden weggeblazen
 * als de sessie wordt opgeruimd.
 */
final class D2fStoet {

  /** Merk waarmee alle helpers van deze finale worden getagd. */
  static final String MERK = "guhs_einde2_sp_d2_finale";
  /** Sleutel van de run-id: een gemerkte helper uit een eerdere spelbeurt is weg zodra hij
   *  geladen wordt. */
  static final String RUN_KEY = "guhs_einde2_sp_d2_finale_run";
  /**
   * A new value is made each time this class loads. Tagged helpers saved under an older value are
   * dropped in opJoin.
   */
  static final String RUN = UUID.randomUUID().toString();

  /** Afstanden tot de speler: voorbij {@code LOPEN} lopen ze hem achterna, voorbij
   * {@code SPRINGEN} worden ze naast hem geteleporteerd. */
  static final double LOPEN = 3.5, SPRINGEN = 22;

  static final class Sessie {
    @Nullable SponsguhWezen sponsguh, patguh, plankmika;
    @Nullable DavidHasselguhEntity david;
    final SponsguhWezen[] emmers = new SponsguhWezen[6];
    final List<SponsguhWezen> vrij = new ArrayList<>();
    long laatsteTeller;
  }

  /**
   * Keyed by player UUID. Concurrent, so lookups and removal on disconnect need no extra locking.
   */
  private static final Map<UUID, Sessie> SESSIES = new ConcurrentHashMap<>();

  private D2fStoet() {}

  static Sessie van(ServerPlayer p) {
    // Never returns null; a session is created on first use.
    return SESSIES.computeIfAbsent(p.getUUID(), u -> new Sessie());
  }

  static @Nullable Sessie als(ServerPlayer p) {
    return SESSIES.get(p.getUUID());
  }

  /** Maakt een onkwetsbare helper die alleen voor deze speler zichtbaar is en met het
   *  merk en de run-id is getagd. */
  @Nullable
  static <T extends Entity> T maak(ServerPlayer p, EntityType<T> type, Vec3 plek, float yaw) {
    ServerLevel g = p.level();
    // Tag and run id are set before addFreshEntity, so opJoin sees the current run id and keeps
    // this helper. Persistence stops the mob from despawning.
    T e = type.create(g, EntitySpawnReason.MOB_SUMMONED);
    if (e == null) return null;
    e.snapTo(plek.x, plek.y, plek.z, yaw, 0);
    e.setYHeadRot(yaw);
    Zicht.alleenVoor(e, p.getUUID());
    e.addTag(MERK);
    e.getPersistentData().putString(RUN_KEY, RUN);
    e.setInvulnerable(true);
    if (e instanceof SponsguhWezen w) {
      w.zetStil(true);
      w.setYBodyRot(yaw);
    }
    if (e instanceof Mob m) m.setPersistenceRequired();
    g.addFreshEntity(e);
    return e;
  }

  static boolean levend(@Nullable Entity e, ServerPlayer p) {
    return e != null && e.isAlive() && !e.isRemoved() && e.level() == p.level();
  }

  static void weg(@Nullable Entity e) {
    if (e == null || e.isRemoved()) return;
    if (e.level() instanceof ServerLevel g) {
      g.sendParticles(ParticleTypes.BUBBLE_POP, e.getX(), e.getY() + e.getBbHeight() * 0.6, e.getZ(),
        10, 0.3, 0.3, 0.3, 0.02);
    }
    // Dismounts first, so the entity is not discarded while it is still riding.
    e.stopRiding();
    e.discard();
  }

  /** Schoont de sessie van {@code speler} op. David blijft staan zolang hij nog
   *  onderweg is. */
  static void ruimOp(UUID speler) {
    // Removing first makes a repeated call return early. A David who is still carrying the player
    // is left alone.
    Sessie s = SESSIES.remove(speler);
    if (s == null) return;
    weg(s.sponsguh);
    weg(s.patguh);
    weg(s.plankmika);
    if (s.david != null && !s.david.onderweg()) weg(s.david);
    for (SponsguhWezen e : s.emmers) weg(e);
    s.vrij.forEach(D2fStoet::weg);
  }

  static void ruimOp(ServerPlayer p) {
    ruimOp(p.getUUID());
  }

  /**
   * Houdt sponsguh en Patguh bij je: maakt ze opnieuw aan als ze er niet meer zijn, zet
   * sponsguh's kroon goed en laat beide de speler volgen.
   * @param kroon of sponsguh zijn kroon draagt.
   */
  static void metJe(ServerPlayer p, boolean kroon) {
    Sessie s = van(p);
    // Strays are cleared only when one of the two is about to be recreated.
    if (!levend(s.sponsguh, p) || !levend(s.patguh, p)) {
      stuurAndereWeg(p);
    }
    if (!levend(s.sponsguh, p)) {
      // Positive opzij is the player's right, and negative achter is behind. At yaw 0 the player
      // faces +z, so this spot is x−1.6, z−1.2, and Patguh mirrors it at x+1.6.
      s.sponsguh = maak(p, E2SponsguhFeature.SPONSGUH.get(), naast(p, 1.6, -1.2), p.getYRot());
      if (s.sponsguh != null) s.sponsguh.zetStil(false);
    }
    if (!levend(s.patguh, p)) {
      s.patguh = maak(p, E2SponsguhFeature.PATGUH.get(), naast(p, -1.6, -1.2), p.getYRot());
      if (s.patguh != null) s.patguh.zetStil(false);
    }
    if (s.sponsguh != null) {
      // The look is written only when it differs from the wanted state.
      if (SpCast.heeftLook(s.sponsguh, "kroon_vast") != kroon) {
        SpCast.zetLook(s.sponsguh, "kroon_vast", kroon);
      }
      volg(p, s.sponsguh);
    }
    if (s.patguh != null) volg(p, s.patguh);
  }

  /**
   * Stuurt andere sponsguh/Patguh-wezens die voor deze speler zichtbaar zijn weg, zodat
   * er geen dubbelen naast de stoet staan. Bewoners en wezens met een eigenaar blijven.
   */
  static void stuurAndereWeg(ServerPlayer p) {
    // Searches 64 blocks around the player. Own helpers with MERK, helpers not tied to this
    // player, residents and owned EigenWezen are skipped.
    for (SponsguhWezen w : p.level().getEntitiesOfClass(SponsguhWezen.class,
      p.getBoundingBox().inflate(64), kandidaat -> (kandidaat.cast() == Cast.SPONSGUH || kandidaat.cast() == Cast.PATGUH)
        && !kandidaat.entityTags().contains(MERK) && p.getUUID().equals(Zicht.eigenaar(kandidaat))
        && !Bewoners.isBewoner(kandidaat) && (!(kandidaat instanceof EigenWezen ew) || !ew.heeftEigenaar()))) {
      weg(w);
    }
  }

  /** Een plek {@code opzij} meter opzij van en {@code achter} meter achter de speler,
   *  op bodemhoogte gelijkgetrokken zodat niemand in het plafond vastklikt. */
  static Vec3 naast(ServerPlayer p, double opzij, double achter) {
    double yaw = Math.toRadians(p.getYRot());
    double fx = -Math.sin(yaw), fz = Math.cos(yaw);
    double rx = -fz, rz = fx;
    Vec3 plek = new Vec3(
      p.getX() + rx * opzij + fx * achter,
      p.getY(),
      p.getZ() + rz * opzij + fz * achter);
    BlockPos b = BlockPos.containing(plek);
    ServerLevel g = p.level();
    // Tries the block from one above down to two below. The first spot with free feet and head and
    // a solid floor wins; otherwise the player's own position is used.
    for (int dy = 1; dy >= -2; dy--) {
      BlockPos q = b.above(dy);
      if (g.getBlockState(q).getCollisionShape(g, q).isEmpty()
        && g.getBlockState(q.above()).getCollisionShape(g, q.above()).isEmpty()
        && !g.getBlockState(q.below()).getCollisionShape(g, q.below()).isEmpty()) {
        return new Vec3(plek.x, q.getY(), plek.z);
      }
    }
    return p.position();
  }

  /** Lopen als het kan, en teleporteren als ze te ver achterop raken. */
  static void volg(ServerPlayer p, Mob m) {
    // No following while either one rides, for example during the flight.
    if (m.isPassenger() || p.isPassenger()) return;
    // Squared distances are compared: 22² = 484 for a teleport, 3.5² = 12.25 for walking.
    if (m.level() != p.level() || m.distanceToSqr(p) > SPRINGEN * SPRINGEN) {
      // Across levels nothing is done.
      if (m.level() != p.level()) return;
      // For ids 0, 1 and 2 this gives −1.4, 0 and 1.4 metres to the side, so the helpers usually
      // do not land on the same spot.
      Vec3 naar = naast(p, ((m.getId() % 3) - 1) * 1.4, -1.6);
      m.getNavigation().stop();
      m.teleportTo(naar.x, naar.y, naar.z);
      p.level().sendParticles(ParticleTypes.BUBBLE_POP, naar.x, naar.y + 0.6, naar.z,
        6, 0.3, 0.3, 0.3, 0.02);
    } else if (m.distanceToSqr(p) > LOPEN * LOPEN) {
      m.getNavigation().moveTo(p, 1.25);
    } else if (!m.getNavigation().isDone()) {
      m.getNavigation().stop();
      m.getLookControl().setLookAt(p);
    }
  }

  // ============================== join-nazorg ==============================

  /** Wees-lading uit een eerdere spelbeurt die met een andere run-id terugkwam: weg. */
  static void opJoin(EntityJoinLevelEvent event) {
    Entity e = event.getEntity();
    if (event.getLevel().isClientSide() || !e.entityTags().contains(MERK)) return;
    // A helper without a run id never matches, because RUN is a UUID string.
    if (!RUN.equals(e.getPersistentData().getStringOr(RUN_KEY, ""))) {
      event.setCanceled(true);
      e.discard();
    }
  }
}
