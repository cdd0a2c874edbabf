/*
 * Game tests for the zone 8 shooting games. The tests check the arrow scoring and aiming against
 * Schijf, the falcon flight and balloon positions, and full bow and falcon matches played by a
 * robot player. vlieg and mik step the same arrow model: speed 3.2 per tick, gravity 0.04 per
 * tick, wind added to x after each tick, at most 70 ticks. Both must keep the same order of steps,
 * or the aim that mik finds misses in vlieg. The two match tests force chunks around a distant
 * spot and register play places there. Both undo this in a finally block.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.schieten;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.Z8SpelenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Deelnemer;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.LeenItem;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Lintjes;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Potje;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;
import nl.qualero.guhs.gametest.GuhTest;

/** Schieten in het echt: {@link Schijf}, de valkvlucht en de potjes zelf. */
public class Z8SchietenGameTests {

  private static final String BATCH = "z8_spelen_schieten";

  /** Ooghoogte van de schutter ten opzichte van de baan. */
  static final Vec3 OOG = new Vec3(0, 1.52, 0);

  /** Laat een pijl vliegen en geeft de score; 0 als hij niets raakt. */
  static int vlieg(int pijl, Vec3 richting, double t0, long seed) {
    Vec3 p = OOG;
    // Launch speed is 3.2 blocks per tick along the direction, so the direction must be unit
    // length; mik returns it normalized.
    Vec3 v = richting.scale(3.2);
    for (int i = 1; i <= 70; i++) {
      // Gravity is applied before each move, so even the first step already drops 0.04.
      v = v.add(0, -0.04, 0);
      Vec3 n = p.add(v);
      // The segment p to n ends at tick t0 + i. A null result means the arrow has not reached the
      // target yet, so the flight goes on.
      Integer r = Schijf.raak(pijl, p, n, t0 + i, seed);
      if (r != null) return r;
      // Wind is added after the hit check, so it only bends the following segments; mik keeps this
      // same order.
      v = v.add(Schijf.wind(pijl, seed), 0, 0);
      p = n;
    }
    // An arrow that crosses nothing within 70 ticks scores 0.
    return 0;
  }

  /** Op het punt zelf mikken, en de stand bijsturen naar waar het mikpunt óp dat moment zit. */
  static Vec3 mik(int pijl, double t0, long seed) {
    // The first guess is the straight line from the eye to the target centre at t0, which ignores
    // drop, wind and flight time.
    Vec3 naar = Schijf.midden(pijl, t0, seed).subtract(OOG);
    Vec3 r = naar.normalize();
    BAAN:
    for (int k = 0; k < 25; k++) {
      Vec3 p = OOG;
      Vec3 v = r.scale(3.2);
      for (int i = 1; i <= 70; i++) {
        v = v.add(0, -0.04, 0);
        Vec3 n = p.add(v);
        if (n.z >= Schijf.doel(pijl).ver()) {
          // This is the fraction of the last segment at which the target plane is crossed. For
          // example, with p.z = 18, n.z = 21 and ver = 20, f = 2/3.
          double f = (Schijf.doel(pijl).ver() - p.z) / (n.z - p.z);
          Vec3 raak = p.add(n.subtract(p).scale(f));
          // The segment runs from tick t0+i-1 to t0+i, so the centre is taken at the interpolated
          // crossing time.
          Vec3 m = Schijf.midden(pijl, t0 + i - 1 + f, seed);
          // The miss in x and y, divided by the distance, acts as a small-angle correction to the
          // direction. It leaves z alone and then renormalizes.
          r = r.add(
                  (m.x - raak.x) / Schijf.doel(pijl).ver(),
                  (m.y - raak.y) / Schijf.doel(pijl).ver(),
                  0)
              .normalize();
          // The flight is restarted with the corrected direction. A flight that never reaches the
          // plane leaves r unchanged for that round.
          continue BAAN;
        }
        v = v.add(Schijf.wind(pijl, seed), 0, 0);
        p = n;
      }
    }
    // The direction after 25 rounds is returned without any check that it has converged.
    return r;
  }

  @GuhTest(template = "empty", batch = BATCH)
  public static void boog(GameTestHelper helper) {
    // Een loodrechte pijl precies in het midden is een tien, en langs de ringen erbuiten dalend.
    for (int ring = 10; ring >= 1; ring--) {
      // The test expects rings 0.12 wide, with each probe halfway into its ring. For ring 7, (3 +
      // 0.5) * 0.12 = 0.42.
      double af = ((10 - ring) + 0.5) * 0.12;
      Vec3 a = new Vec3(af, 1.8, 19);
      Vec3 b = new Vec3(af, 1.8, 21);
      helper.assertTrue(
          Schijf.raak(0, a, b, 5, 1).intValue() == ring, "ring " + ring + ": " + Schijf.raak(0, a, b, 5, 1));
    }
    // A segment ending at z = 5 must return null (not there yet), and one at x = 3 across the
    // plane must return a 0 miss.
    helper.assertTrue(
        Schijf.raak(0, new Vec3(0, 1, 2), new Vec3(0, 1, 5), 1, 1) == null
            && Schijf.raak(0, new Vec3(3, 1, 19), new Vec3(3, 1, 21), 1, 1).intValue() == 0,
        "not there yet / a miss");
    // Arrow 12 uses a target that scores by height: 0.8 must give -2 and 1.65 must give 10.
    helper.assertTrue(
        Schijf.raak(12, new Vec3(0, 0.8, 19), new Vec3(0, 0.8, 21), 1, 1)
                    .intValue()
                == -2
            && Schijf.raak(12, new Vec3(0, 1.65, 19), new Vec3(0, 1.65, 21), 1, 1)
                    .intValue()
                == 10,
        "the guh is -2, the knabbel 10");

    // Een perfecte schutter haalt alles; met 1,2 graad afwijking minder.
    boolean links = false, rechts = false;
    // min is the worst perfect total over all seeds, and laag and hoog bound the imperfect totals.
    int min = 999, laag = 999, hoog = 0;
    double som = 0;
    // The fixed seed makes all 200 runs and their jitter repeatable.
    java.util.Random r = new java.util.Random(4);
    for (int s = 0; s < 200; s++) {
      long seed = r.nextLong();
      int perfect = 0, mens = 0;
      for (int pijl = 0; pijl < 15; pijl++) {
        double w = Schijf.wind(pijl, seed);
        links |= w < 0;
        rechts |= w > 0;
        // The first five arrows must have no wind, and every later arrow must have some.
        helper.assertTrue(pijl < 5 ? w == 0 : w != 0, "wind from round 2");
        // The start ticks are spaced 47 apart per arrow, plus up to 19 ticks of jitter.
        double t0 = 40 + pijl * 47 + r.nextInt(20);
        Vec3 d = mik(pijl, t0, seed);
        perfect += vlieg(pijl, d, t0, seed);
        // Each axis gets a standard deviation of 1.2°/√2, so the combined RMS error is 1.2°.
        // Adding the noise to a unit vector approximates an angle in radians.
        double e = Math.toRadians(1.2) / Math.sqrt(2);
        mens += vlieg(pijl, d.add(r.nextGaussian() * e, r.nextGaussian() * e, 0).normalize(), t0, seed);
      }
      min = Math.min(min, perfect);
      som += mens;
      laag = Math.min(laag, mens);
      hoog = Math.max(hoog, mens);
    }
    System.out.println("z8 boog: perfect >= " + min + ", 1.2 degrees " + (som / 200) + " (" + laag + ".." + hoog + ")");
    helper.assertTrue(links && rechts, "wind both ways");
    // 15 arrows at 10 points each give 150, so perfect aim must score a ten on every arrow for
    // every seed.
    helper.assertTrue(min == 150, "the robot gets 150: " + min);
    helper.assertTrue(som / 200 >= 80 && som / 200 <= 115, "1.2 degrees off: " + (som / 200));
    helper.succeed();
  }

  /**
   * The mock player starts in survival with an empty inventory and without the lintjes and ster
   * tags, so star counts start from zero.
   */
  private static net.minecraft.server.level.ServerPlayer speler(GameTestHelper helper) {
    var p = nl.qualero.guhs.gametest.GuhMockPlayer.of(helper);
    p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
    p.getInventory().clearContent();
    Lintjes.tag(p).remove("lintjes");
    Lintjes.tag(p).remove("ster");
    return p;
  }

  @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 400)
  public static void boogPotje(GameTestHelper helper) {
    net.minecraft.core.BlockPos o = helper.absolutePos(net.minecraft.core.BlockPos.ZERO);
    Vec3 plek = new Vec3(o.getX() + 2000.5, 150, o.getZ() + 3000.5);
    // Six chunks along z, from -4 to +1 of the spot's chunk, are forced and loaded; >> 4 turns
    // block coordinates into chunk coordinates.
    for (int z = -4; z <= 1; z++) {
      helper.getLevel().setChunkForced((int) plek.x >> 4, ((int) plek.z >> 4) + z, true);
      helper.getLevel().getChunk((int) plek.x >> 4, ((int) plek.z >> 4) + z);
    }
    var p = speler(helper);
    // All five lane places are registered at the same spot.
    for (int k = 1; k <= 5; k++) nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelPlekken.test(
        "z8_schietbaan_" + k, plek);
    try {
      Potje w0 = Z8SpelKern.nieuw(
          Z8SpelKern.soort("boog"), helper.getLevel(), java.util.List.of(p), false);
      w0.begin();
      w0.meteen();
      BoogPotje w = (BoogPotje) w0;
      Deelnemer d = w.deelnemer(p);
      helper.assertTrue(LeenItem.heeft(p, Z8SpelenRegistry.BOOG.get()), "a loan bow");
      BoogPotje.Baan b = BoogPotje.baan(d);
      // De robot schiet zodra de baan klaar is voor de volgende pijl.
      for (int t = 0; t < 3000 && Z8SpelKern.bezig(p); t++) {
        w.stapVoorTest();
        // The robot shoots only when no arrow is flying, the wait counter is zero, fewer than 15
        // arrows have been shot and the match is still running.
        if (!b.vliegt && b.wacht == 0 && b.pijl < 15 && Z8SpelKern.bezig(p)) {
          d.invoer = true;
          // Aiming uses the match's own tick count and seed, so it follows the same target motion
          // as the game.
          Vec3 r = mik(b.pijl, w.tikken(), w.seed);
          w.schiet(
              d,
              b,
              p,
              BoogPotje.wereld(b.plek, OOG),
              new Vec3(r.x, r.y, -r.z),
              1.0);
        }
        // Flying shots are advanced once for each loop step.
        nl.qualero.guhs.feature.vadsrijk.klassen.schot.Schoten.tick();
      }
      // The robot must finish with at least 135 of the possible 150.
      helper.assertTrue(!Z8SpelKern.bezig(p) && d.score >= 135, "the robot's match: " + d.score + " after " + b.pijl);
      helper.assertTrue(!LeenItem.heeft(p, Z8SpelenRegistry.BOOG.get()) && w.dingen() == 0, "bow and targets gone");
      helper.assertTrue(Lintjes.ster(p, "boog") == 3 && Schieten.sterren(p) == 2, "3 stars for the bow; with no falcon 2 for the event");
    } finally {
      // Places are released and chunks are unforced even when an assertion throws.
      nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelPlekken.testWeg();
      for (int z = -4; z <= 1; z++) {
        helper.getLevel().setChunkForced((int) plek.x >> 4, ((int) plek.z >> 4) + z, false);
      }
    }
    helper.succeed();
  }

  /** De vlucht eerlijk: bereikt het doel, draait niet te scherp, blijft in de box. */
  @GuhTest(template = "empty", batch = BATCH)
  public static void valk(GameTestHelper helper) {
    Vec3 m = new Vec3(0, 64, 0);
    java.util.Random r = new java.util.Random(9);
    java.util.List<String> fout = new java.util.ArrayList<>();
    for (int i = 0; i < 300; i++) {
      ValkVlucht v = new ValkVlucht(
          m.add(
              (r.nextDouble() - 0.5) * 20,
              6,
              (r.nextDouble() - 0.5) * 20));
      // Een willekeurig doel, dichtbij tot ver weg, op verschillende hoogte.
      double a = r.nextDouble() * Math.PI * 2;
      double h = r.nextDouble() * 21;
      // Targets lie up to 21 blocks away horizontally and 4 to 16 blocks above m. The falcon
      // starts within ±10 of m, 6 blocks up.
      Vec3 doel = m.add(h * Math.cos(a), 4 + r.nextDouble() * 12, h * Math.sin(a));
      boolean er = false;
      for (int t = 0; t < 80 && !er; t++) {
        Vec3 was = v.richting;
        v.stap(doel, m);
        er = v.pos.distanceTo(doel) < 3.2;
        // This is the angle between successive direction vectors. min(1, …) keeps acos defined
        // when rounding pushes the dot product above 1. Each step may turn at most 6.05 degrees.
        if (Math.toDegrees(Math.acos(Math.min(1, was.dot(v.richting)))) > 6.05) {
          fout.add("too sharp a turn");
        }
        // The flight must stay within 24 blocks of m horizontally, with 0.01 of slack.
        if (v.pos.subtract(m).horizontalDistance() > 24.01) {
          fout.add("out of the box");
        }
      }
      if (!er) {
        fout.add("not at " + doel.subtract(m) + " from " + v.pos.subtract(m));
      }
    }
    // Draait hij om naar het doel?
    ValkVlucht om = new ValkVlucht(m.add(0, 6, 0));
    for (int t = 0; t < 80; t++) om.stap(
        m.add(0, 6, 20), m);
    // After 80 steps toward a target 20 blocks along +z, the falcon must be past z = 5.
    helper.assertTrue(om.pos.z > 5, "he turns round");
    for (int i = 0; i < 7; i++) {
      for (int n = 0; n < 8; n++) {
        for (int t = 0; t < 1200; t += 100) {
          // Balloons for 7 values of i, 8 of n and ticks 0 to 1100 must lie within 24 blocks
          // horizontally and 2 to 18 blocks above m.
          Vec3 b = ValkVlucht.ballon(77, i, n, t, m).subtract(m);
          if (b.horizontalDistance() > 24.0 || b.y < 2.0 || b.y > 18.0) {
            fout.add("balloon out of reach " + b);
          }
        }
      }
    }
    // Failures are collected rather than asserted one by one, so a single message reports the
    // count and the first six.
    helper.assertTrue(fout.isEmpty(), fout.size() + ": " + (fout.isEmpty() ? "" : String.join("; ", fout.subList(0, Math.min(6, fout.size())))));
    helper.succeed();
  }

  @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 400)
  public static void valkPotje(GameTestHelper helper) {
    net.minecraft.core.BlockPos o = helper.absolutePos(net.minecraft.core.BlockPos.ZERO);
    Vec3 plek = new Vec3(o.getX() + 2600.5, 150, o.getZ() + 3000.5);
    // A 5x5 block of chunks around the platform is forced and loaded.
    for (int x = -2; x <= 2; x++) {
      for (int z = -2; z <= 2; z++) {
        helper.getLevel().setChunkForced(((int) plek.x >> 4) + x, ((int) plek.z >> 4) + z, true);
        helper.getLevel().getChunk(((int) plek.x >> 4) + x, ((int) plek.z >> 4) + z);
      }
    }
    nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelPlekken.test(
        "z8_valkplatform", plek);
    int som = 0, min = 999, max = 0, n = 5;
    try {
      for (int k = 0; k < n; k++) {
        var p = speler(helper);
        Potje w0 = Z8SpelKern.nieuw(
            Z8SpelKern.soort("valk"),
            helper.getLevel(),
            java.util.List.of(p),
            false);
        w0.begin();
        w0.meteen();
        ValkPotje w = (ValkPotje) w0;
        Deelnemer d = w.deelnemer(p);
        for (int t = 0; t < 1205 && Z8SpelKern.bezig(p); t++) {
          // Robotspeler: kijkt naar het dichtstbijzijnde doel bij de valk en gooit af en toe.
          Vec3 naar = w.dichtst(ValkPotje.valk(d).vlucht.pos).subtract(p.getEyePosition());
          // Yaw 0 faces +z, so atan2(-x, z) yields Minecraft yaw. A negative pitch looks up.
          p.setYRot((float) Math.toDegrees(Math.atan2(-naar.x, naar.z)));
          p.setXRot((float) -Math.toDegrees(Math.atan2(naar.y, naar.horizontalDistance())));
          // The robot throws at ticks 60, 180, 300 and so on.
          if (t % 120 == 60) {
            w.gebruik(d, p, Z8SpelenRegistry.HANDSCHOEN.get());
          }
          w.stapVoorTest();
        }
        helper.assertTrue(
            !Z8SpelKern.bezig(p) && w.dingen() == 0 && !LeenItem.heeft(p, Z8SpelenRegistry.HANDSCHOEN.get()),
            "cleaned up");
        som += d.score;
        min = Math.min(min, d.score);
        max = Math.max(max, d.score);
        // Each match uses a new player, and the old one is removed.
        p.discard();
      }
    } finally {
      nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelPlekken.testWeg();
      for (int x = -2; x <= 2; x++) {
        for (int z = -2; z <= 2; z++) {
          helper.getLevel().setChunkForced(((int) plek.x >> 4) + x, ((int) plek.z >> 4) + z, false);
        }
      }
    }
    System.out.println("z8 valk: robot " + ((double) som / n) + " (" + min + ".." + max + ")");
    // The average over the five matches must lie between 28 and 55.
    helper.assertTrue(
        (double) som / n >= 28 && (double) som / n <= 55,
        "the robot: " + ((double) som / n) + " (" + min + ".." + max + ")");
    helper.succeed();
  }
}
