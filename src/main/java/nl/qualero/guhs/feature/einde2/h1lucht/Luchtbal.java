package nl.qualero.guhs.feature.einde2.h1lucht;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Luchtbal tegen Aang, boven de palen van de zuidelijke luchttempel.
 *
 * Wie het eerst {@link #WINST} punten haalt, wint. Wint de speler, dan volgt de
 * taart van Guhatso en gaat de verhaallijn verder.
 */
public final class Luchtbal {

  /** Zoveel punten wint het spel. */
  public static final int WINST = 3;
  /** Halve breedte en hoogte van de doelopening. */
  static final double DOEL = 2.6;
  /** Hoe sterk een slag naar Aangs doel wordt bijgestuurd. */
  static final double HULP = 0.7;
  /** Hoe ver de bal boven het paalvlak zweeft. */
  static final double BOVEN_PAAL = 1.25;

  /** Alles rond een lopende ronde, per speler. */
  private static final class Staat {
    LuchtbalEntity bal;
    GuhNpcEntity aang;
    /** Punten van de speler en van Aang. */
    int jij;
    int hij;
    /** Hoe lang je al niet meer op het veld bent. */
    int buiten;
    int gevallen;
    /** Hoe lang de bal al buiten het veld hangt, voor wij hem terugzetten. */
    int balWeg;
    /** Vanaf welke speltijd Aang de bal weer mag wegblazen. */
    long blaasOp;
    /** Waar de bal vorige tik was, voor de doorgangstest. */
    Vec3 vorigeBal;
  }

  private static final Map<UUID, Staat> STATEN = new ConcurrentHashMap<>();

  private Luchtbal() {
  }

  /** Is deze speler nu in een spel? */
  public static boolean bezig(Player p) {
    return STATEN.containsKey(p.getUUID());
  }

  /** Start een ronde: Aang en de bal worden op het veld gezet. */
  static void start(ServerPlayer p) {
    ServerLevel g = E2H1Lucht.guheinde(p.level().getServer());
    if (g == null || E2H1Lucht.LIJN.stap(p) != 3) {
      return;
    }
    Vec3 aangPlek = E2H1Lucht.midden(g, "luchtbal_start_aang");
    Vec3 m = midden(g);
    if (aangPlek == null || m == null) {
      return;
    }
    // Removes any earlier ball and Aang for this player so a restart leaves no duplicates. The
    // returns above happen first, so a running game survives a failed start.
    stop(p);
    Staat st = new Staat();
    st.aang =
        Tempel.acteur(g, p, GuhNpcEntity.Kind.AANG_GUH, aangPlek, 0.0F);
    st.bal = E2H1LuchtFeature.LUCHTBAL.get().create(g, EntitySpawnReason.TRIGGERED);
    if (st.bal != null) {
      st.bal.snapTo(m.x, m.y, m.z, 0.0F, 0.0F);
      st.bal.zweef(m.y, palen(g));
      st.bal.setGlowingTag(true);
      Zicht.alleenVoor(st.bal, p.getUUID());
      Tijdelijk.merk(st.bal);
      g.addFreshEntity(st.bal);
      st.vorigeBal = st.bal.position();
    }
    // Aang blaast pas na vijf seconden voor het eerst.
    st.blaasOp = g.getGameTime() + 100L;
    // The state is stored even if the ball could not be made. The next tick then stops it because
    // bal is null.
    STATEN.put(p.getUUID(), st);
    E2H1Lucht.zetNaar(p, "luchtbal_start_speler", 180.0F);

    p.sendSystemMessage(
        Component.translatable("gui.guhs.einde2_h1_lucht.luchtbal.start")
            .withStyle(ChatFormatting.GOLD));
    E2H1Lucht.titel(p, Component.translatable(
        "gui.guhs.einde2_h1_lucht.luchtbal.titel").withStyle(ChatFormatting.GOLD),
        Component.translatable("gui.guhs.einde2_h1_lucht.luchtbal.titel_onder")
            .withStyle(ChatFormatting.YELLOW), 60);
    stand(p, st);
  }

  /** De plekken van de palen rond het veld. */
  static List<Vec3> palen(ServerLevel g) {
    List<Vec3> uit = new ArrayList<>();
    for (Plekken.Plek q : Plekken.van("zuidelijke_luchttempel").values()) {
      if (q.id().startsWith("luchtbal_paal_")) {
        BlockPos b = E2H1Lucht.plek(g, q.id());
        if (b != null) {
          uit.add(Vec3.atLowerCornerOf(b));
        }
      }
    }
    return uit;
  }

  /** Boven de paaltoppen, in het midden van het veld. */
  @Nullable
  private static Vec3 midden(ServerLevel g) {
    AABB veld = E2H1Lucht.zone(g, "luchtbal_veld");
    if (veld == null) {
      return null;
    }
    double top = Double.NEGATIVE_INFINITY;
    for (Vec3 paal : palen(g)) {
      top = Math.max(top, paal.y);
    }
    if (top == Double.NEGATIVE_INFINITY) {
      return null;
    }
    Vec3 c = veld.getCenter();
    // Posts are stored by lower block corner, so top + 1 is the top surface of the highest post.
    // The ball floats BOVEN_PAAL above that.
    return new Vec3(c.x, top + 1.0 + BOVEN_PAAL, c.z);
  }

  static void tick(ServerPlayer p) {
    Staat st = STATEN.get(p.getUUID());
    if (st == null) {
      return;
    }
    ServerLevel g = E2H1Lucht.guheinde(p.level().getServer());
    if (g == null
        || p.level() != g
        || E2H1Lucht.LIJN.stap(p) != 3
        || st.bal == null
        || st.bal.isRemoved()) {
      stop(p);
      return;
    }
    // While a cutscene runs, no counter advances and Aang does not blow.
    if (Cutscenes.bezig(p)) {
      return;
    }
    AABB veld = E2H1Lucht.zone(g, "luchtbal_veld");
    Vec3 doelAang = E2H1Lucht.midden(g, "luchtbal_doel_aang");
    Vec3 doelSpeler = E2H1Lucht.midden(g, "luchtbal_doel_speler");
    Vec3 m = midden(g);
    // Missing zones or places skip the tick without ending the game.
    if (veld == null || doelAang == null || doelSpeler == null || m == null) {
      return;
    }

    // Wie ruim buiten het veld is, wordt na tien seconden gestopt.
    if (!veld.inflate(8, 6, 8).contains(p.position())) {
      // More than 200 ticks, 10 seconds, beyond the field grown by 8 sideways and 6 up and down.
      if (++st.buiten > 200) {
        stop(p);
        p.sendSystemMessage(Component.translatable(
            "gui.guhs.einde2_h1_lucht.luchtbal.weg").withStyle(ChatFormatting.GRAY));
        return;
      }
    } else {
      st.buiten = 0;
    }

    LuchtbalEntity bal = st.bal;

    // Vallen is niet dood: wie te laag komt, wordt na korte tijd op de paal bij
    // de bal teruggezet.
    if (veld.contains(p.position()) && p.getY() < m.y - BOVEN_PAAL - 1.6) {
      if (++st.gevallen > 15) {
        st.gevallen = 0;
        Vec3 paal = paalBij(g, bal.position());
        if (paal != null) {
          p.teleportTo(g, paal.x + 0.5, paal.y + 1.05, paal.z + 0.5, Set.of(),
              p.getYRot(), p.getXRot(), true);
          p.resetFallDistance();
          Schijn.deeltjes(p, ParticleTypes.CLOUD, p.position().add(0, 0.5, 0), 14,
              0.4, 0.05);
          Schijn.geluid(p, SoundEvents.WOOL_HIT, p.blockPosition(), 1.0F, 1.4F);
          p.sendOverlayMessage(
              Component.translatable("gui.guhs.einde2_h1_lucht.luchtbal.terug_op_paal")
                  .withStyle(ChatFormatting.AQUA));
        }
      }
    } else {
      st.gevallen = 0;
    }

    // Positions are stored at the ball's feet. The same 0.375 is added to vorigeBal below so both
    // ends of the path are centers.
    Vec3 b = bal.position().add(0, 0.375, 0); // middelpunt van de bal

    // Door een doel vliegen is punten. Wij rekenen met het spoor van vorige tik
    // tot nu, zodat een snelle bal niet door het doel heen springt.
    Vec3 vorige = st.vorigeBal == null ? b : st.vorigeBal.add(0, 0.375, 0);
    // Stored before the goal checks. opnieuw and the reset below overwrite it after a teleport, so
    // the jump is never read as a crossing.
    st.vorigeBal = bal.position();

    if (door(vorige, b, doelAang)) {
      st.jij++;
      juich(p, doelAang, "gui.guhs.einde2_h1_lucht.luchtbal.jij", ChatFormatting.GREEN);
      // uitslag stops the game on a win and removes the ball, so the ball is reset only while play
      // goes on.
      if (!uitslag(p, st)) {
        // After a point the ball restarts in the middle, drifting toward the half of the side that
        // scored.
        opnieuw(st, m, doelSpeler.subtract(m));
        if (st.aang != null) {
          st.aang.speel("zwaai");
        }
      }
      // Nothing else runs in a scoring tick. The state may already be gone.
      return;
    }
    if (door(vorige, b, doelSpeler)) {
      st.hij++;
      juich(p, doelSpeler, "gui.guhs.einde2_h1_lucht.luchtbal.aang",
          ChatFormatting.RED);
      if (st.aang != null) {
        st.aang.speel("lach");
      }
      if (!uitslag(p, st)) {
        opnieuw(st, m, doelAang.subtract(m));
      }
      return;
    }

    // Hangt de bal te lang buiten het veld, dan gaat hij terug naar de paal bij
    // de speler.
    boolean buiten = b.y < veld.minY + 3 || b.y > veld.maxY + 6
        || b.x < veld.minX - 3 || b.x > veld.maxX + 3
        || b.z < Math.min(doelAang.z, doelSpeler.z) - 2
        || b.z > Math.max(doelAang.z, doelSpeler.z) + 2;
    // balWeg only counts up while the ball is out. After more than 20 ticks it is put back on the
    // post nearest the player, or the middle if there are no posts.
    if (buiten && ++st.balWeg > 20) {
      st.balWeg = 0;
      Schijn.deeltjes(p, ParticleTypes.POOF, b, 10, 0.3, 0.02);
      Vec3 paal = paalBij(g, p.position());
      Vec3 naar = paal == null ? m : new Vec3(paal.x + 0.5, m.y, paal.z + 0.5);
      bal.snapTo(naar.x, naar.y, naar.z, 0.0F, 0.0F);
      bal.setDeltaMovement(Vec3.ZERO);
      st.vorigeBal = bal.position();
      p.sendOverlayMessage(
          Component.translatable("gui.guhs.einde2_h1_lucht.luchtbal.bal_terug")
              .withStyle(ChatFormatting.AQUA));
      return;
    } else if (!buiten) {
      st.balWeg = 0;
    }

    long nu = g.getGameTime();

    // Aang blaast alleen een trage bal die op zijn eigen helft en in zijn buurt ligt.
    if (st.aang != null && nu >= st.blaasOp) {
      double helft = (doelAang.z + doelSpeler.z) / 2;
      // A ball exactly on the midline has signum 0 and so never counts as his side.
      boolean zijnKant = Math.signum(b.z - helft)
          == Math.signum(doelAang.z - helft);
      if (zijnKant && b.distanceTo(st.aang.position()) < 24.0
          && bal.getDeltaMovement().horizontalDistance() < 0.25) {
        // Soms schiet hij op het doel van de speler, maar alleen zolang hij niet
        // voorstaat; heeft de speler twee punten, dan alleen als hij achterstaat.
        boolean schiet = st.hij < st.jij + (st.jij >= 2 ? 0 : 1)
            && p.getRandom().nextInt(4) == 0;
        Vec3 naar;
        if (schiet) {
          // Ergens voor het doel van de speler.
          naar = doelSpeler.add((p.getRandom().nextDouble() - 0.5) * 3.0, 0.6, 0);
        } else {
          Vec3 paal = paalBij(g, p.position());
          naar =
              paal == null ? p.position() : new Vec3(paal.x + 0.5, b.y, paal.z + 0.5);
        }
        Vec3 richting = naar.subtract(b);
        // Een schot is hard; een windstoot schaalt met de afstand.
        double kracht = schiet ? 0.6
            : Math.max(0.12, Math.min(0.5, richting.horizontalDistance() / 45.0));
        bal.duw(new Vec3(richting.x, 0, richting.z), kracht);
        // Een wolkspoor van Aang naar de bal.
        Vec3 van = st.aang.position().add(0, 1.0, 0);
        for (int i = 1; i <= 6; i++) {
          Schijn.deeltjes(p, ParticleTypes.CLOUD,
              van.add(b.subtract(van).scale(i / 6.0)), 2, 0.15, 0.01);
        }
        st.aang.speel("luchtscooter");
        p.sendOverlayMessage(
            Component.translatable(schiet ? "gui.guhs.einde2_h1_lucht.luchtbal.schiet"
                : "gui.guhs.einde2_h1_lucht.luchtbal.blaast")
                .withStyle(ChatFormatting.AQUA));
        // The wait is reset only after a blow, to 70..109 ticks. Until then Aang is checked every
        // tick.
        st.blaasOp = nu + 70 + p.getRandom().nextInt(40);
      }
      // Minecraft yaw 0 faces +z, hence atan2 of -dx and dz.
      float yaw = (float) Math.toDegrees(
          Math.atan2(-(b.x - st.aang.getX()), b.z - st.aang.getZ()));
      st.aang.setYHeadRot(yaw);
    }

    // The score overlay is refreshed every 40 ticks, 2 seconds.
    if (nu % 40 == 0) {
      stand(p, st);
    }
  }

  /**
   * Ging de bal door het doel? Kijkt waar het spoor van vorige tik naar nu het
   * doelvlak snijdt.
   */
  static boolean door(Vec3 a, Vec3 b, Vec3 doel) {
    double cy = doel.y + 0.5;
    double cz = doel.z + 0.0;
    double da = a.z - cz;
    double db = b.z - cz;
    // No crossing only if both ends lie on the same side and the current end is over 0.5 from the
    // plane. A ball resting within 0.5 of the plane still counts when it is inside the window.
    if (Math.signum(da) == Math.signum(db) && Math.abs(db) > 0.5) {
      return false;
    }
    // If the z-distance barely changes between ticks, t is 1 and the current position is tested.
    // Otherwise t is where the path meets the goal plane. From 1 in front to 1 behind gives t =
    // 0.5, the midpoint.
    double t = Math.abs(da - db) < 1e-6 ? 1 : Math.max(0, Math.min(1, da / (da - db)));
    Vec3 snij = a.add(b.subtract(a).scale(t));
    // The goal window is DOEL (2.6) either way in x and in height around doel.y + 0.5, so 5.2 by
    // 5.2. The goal plane is a constant z, so the goals must face along the z axis.
    return Math.abs(snij.x - doel.x) <= DOEL
        && Math.abs(snij.y - cy) <= DOEL;
  }

  /** De paal die het dichtst bij de gegeven plek staat. */
  @Nullable
  private static Vec3 paalBij(ServerLevel g, Vec3 bij) {
    Vec3 best = null;
    double d = Double.MAX_VALUE;
    for (Vec3 paal : palen(g)) {
      // Horizontal distance to the block center of each post.
      double e = Math.hypot(paal.x + 0.5 - bij.x, paal.z + 0.5 - bij.z);
      if (e < d) {
        d = e;
        best = paal;
      }
    }
    return best;
  }

  /** Zet de bal terug in het midden, met een zachte duw richting naar. */
  private static void opnieuw(Staat st, Vec3 m, Vec3 naar) {
    st.bal.snapTo(m.x, m.y, m.z, 0.0F, 0.0F);
    // The zero check keeps normalize away from an empty vector. 0.12 is a slow drift.
    st.bal.setDeltaMovement(
        naar.lengthSqr() < 1e-6 ? Vec3.ZERO : new Vec3(naar.x, 0, naar.z).normalize().scale(0.12));
    st.vorigeBal = st.bal.position();
  }

  private static void juich(ServerPlayer p, Vec3 doel, String key, ChatFormatting kleur) {
    Schijn.deeltjes(p, ParticleTypes.FIREWORK, doel.add(0, 0.5, 0), 30, 0.6,
        0.1);
    Schijn.geluid(p, SoundEvents.FIREWORK_ROCKET_BLAST,
        BlockPos.containing(doel), 1.0F, 1.2F);
    p.sendSystemMessage(Component.translatable(key).withStyle(kleur));
  }

  private static void stand(ServerPlayer p, Staat st) {
    p.sendOverlayMessage(Component.translatable(
        "gui.guhs.einde2_h1_lucht.luchtbal.stand", st.jij, st.hij)
        .withStyle(ChatFormatting.YELLOW));
  }

  /** @return true als het spel klaar is. */
  private static boolean uitslag(ServerPlayer p, Staat st) {
    stand(p, st);
    E2H1Lucht.titel(p, Component.translatable(
        "gui.guhs.einde2_h1_lucht.luchtbal.stand", st.jij, st.hij)
        .withStyle(ChatFormatting.GOLD), null, 30);
    if (st.jij >= WINST) {
      stop(p);
      ServerLevel g = p.level();
      GuhNpcEntity guhatso = Tempel.bewoner(g, "guhatso", GuhNpcEntity.Kind.GUHATSO);
      if (guhatso != null) {
        GuhQuests.say(p, guhatso, "quest.guhs.einde2_h1_lucht.guhatso.gewonnen");
        Tempel.taart(p, guhatso);
      }
      E2H1Lucht.titel(p, Component.translatable(
          "gui.guhs.einde2_h1_lucht.luchtbal.gewonnen")
          .withStyle(ChatFormatting.GREEN), null, 50);
      Schijn.geluid(p, SoundEvents.PLAYER_LEVELUP, p.blockPosition(), 1, 1.0F);
      // The story moves on from step 3 only after the state is cleared.
      E2H1Lucht.LIJN.verder(p, 3);
      return true;
    }
    if (st.hij >= WINST) {
      stop(p);
      p.sendSystemMessage(
          Component.translatable("gui.guhs.einde2_h1_lucht.luchtbal.verloren")
              .withStyle(ChatFormatting.GRAY));
      return true;
    }
    return false;
  }

  /**
   * De speler sloeg de bal. Kijkt hij ongeveer richting Aangs doel, dan wordt de
   * slag deels naar dat doel bijgestuurd.
   */
  static boolean geslagen(ServerPlayer p, LuchtbalEntity bal) {
    Staat st = STATEN.get(p.getUUID());
    ServerLevel g = E2H1Lucht.guheinde(p.level().getServer());
    if (st == null || st.bal != bal || g == null) {
      return false;
    }
    Vec3 doel = E2H1Lucht.midden(g, "luchtbal_doel_aang");
    Vec3 kijk = p.getLookAngle();
    Vec3 richting = kijk;
    if (doel != null) {
      Vec3 naarDoel =
          doel.add(0.0, 0.5, 0.0).subtract(bal.position().add(0.0, 0.375, 0.0));
      Vec3 vlak = new Vec3(kijk.x, 0, kijk.z);
      Vec3 vlakDoel = new Vec3(naarDoel.x, 0, naarDoel.z);
      // A dot above 0.35 means looking within about 70 degrees of the goal, horizontally.
      if (vlak.lengthSqr() > 1.0E-4 && vlakDoel.lengthSqr() > 1.0E-4
          && vlak.normalize().dot(vlakDoel.normalize()) > 0.35) {
        // 30% look direction, 70% goal direction. The sum is not renormalized.
        richting =
            kijk.normalize().scale(1.0 - HULP).add(naarDoel.normalize().scale(HULP));
        Schijn.deeltjes(p, ParticleTypes.END_ROD, bal.position().add(0.0, 0.4, 0.0),
            6, 0.2, 0.05);
      }
    }
    // A slight downward tilt keeps a hit from lifting the ball.
    bal.duw(richting.add(0, -0.1, 0), 0.9);
    return true;
  }

  /** Waait de speler de bal weg? Alleen als die dichtbij en in de windrichting ligt. */
  static boolean waai(ServerPlayer p, Vec3 richting) {
    Staat st = STATEN.get(p.getUUID());
    if (st == null || st.bal == null) {
      return false;
    }
    Vec3 d = st.bal.position().subtract(p.getEyePosition());
    // Only within 9 blocks of the eyes and roughly in the wind direction.
    if (d.length() >= 9.0 || d.normalize().dot(richting) <= 0.4) {
      return false;
    }
    st.bal.duw(richting, 1.1);
    return true;
  }

  static void stop(ServerPlayer p) {
    vergeet(p.getUUID());
  }

  static void vergeet(UUID speler) {
    // Removing first makes repeat calls a no-op.
    Staat st = STATEN.remove(speler);
    if (st != null) {
      Tijdelijk.weg(st.bal);
      Tijdelijk.weg(st.aang);
    }
  }

  @Nullable
  static int[] score(ServerPlayer p) {
    Staat st = STATEN.get(p.getUUID());
    return st == null ? null : new int[] {st.jij, st.hij};
  }

  /** Geeft de speler direct een punt. */
  static void goal(ServerPlayer p) {
    Staat st = STATEN.get(p.getUUID());
    if (st != null) {
      st.jij++;
      // At WINST this ends the game like a real goal.
      uitslag(p, st);
    }
  }
}
