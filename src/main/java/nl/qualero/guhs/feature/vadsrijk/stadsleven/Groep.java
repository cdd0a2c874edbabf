/*
 * Base for a group of entities that share a key, a Soort and a Steden.Stad, with subclasses
 * supplying midden and tick. Members join through lid, which also links each LevenGuh back to its
 * group. They leave together through weg, which discards them and drops their UUIDs from
 * StadsLeven.EIGEN. Loper is a helper that walks a point toward a target while following the
 * ground.
 */
package nl.qualero.guhs.feature.vadsrijk.stadsleven;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

abstract class Groep {
  final List<Entity> leden = new ArrayList<>();

  final String sleutel;
  final Soort soort;
  final Steden.Stad stad;

  int t;
  int duur = -1;
  int volgendeBubbel = 60;

  Groep(String sleutel, Soort soort, Steden.Stad stad) {
    this.sleutel = sleutel;
    this.soort = soort;
    this.stad = stad;
  }

  abstract Vec3 midden();

  abstract boolean tick(ServerLevel sl);

  /** Waar als de groep leden heeft en die allemaal nog in deze wereld bestaan. */
  boolean heel(ServerLevel sl) {
    for (Entity e : leden) {
      if (e.isRemoved() || e.level() != sl) {
        return false;
      }
    }
    // This line is reached only when every member passed the check. An empty list still counts as
    // incomplete, so a group that weg has emptied reports false.
    return !leden.isEmpty();
  }

  /** Aantal leden dat een guh is. */
  int guhs() {
    int n = 0;
    for (Entity e : leden) {
      if (e instanceof LevenGuh) {
        n++;
      }
    }
    return n;
  }

  /** Verwijdert alle leden. */
  void weg() {
    for (Entity e : leden) {
      // The UUID is removed from EIGEN even for members that are already removed, so no stale ids
      // remain.
      StadsLeven.EIGEN.remove(e.getUUID());
      if (!e.isRemoved()) {
        e.discard();
      }
    }
    leden.clear();
  }

  /** Voegt een lid toe (als het er is) en geeft het terug. */
  <E extends Entity> E lid(@Nullable E e) {
    // A null argument is ignored and returned unchanged, so a failed spawn, such as a null from
    // LevenProp.maak, can be passed straight in.
    if (e != null) {
      leden.add(e);
      if (e instanceof LevenGuh g) {
        g.groep = this;
      }
    }
    return e;
  }

  @Nullable
  String klikRegel(LevenGuh g) {
    return null;
  }

  enum Soort {
    DIERTJE(9, 34.0),
    WANDELAAR(2, 48.0),
    KAT(3, 44.0),
    EENDJES(1, 44.0),
    VOGEL(4, 36.0),
    MUZIKANT(1, 48.0),
    KAR(1, 56.0),
    PICKNICK(1, 48.0),
    TIKKERTJE(1, 48.0),
    TERRAS(2, 44.0),
    SPEELTUIN(1, 64.0),
    PUBLIEK(3, 60.0),
    WACHT(1, 52.0),
    VOORLEES(2, 44.0);

    final int max;
    final double zicht;

    Soort(int max, double zicht) {
      this.max = max;
      this.zicht = zicht;
    }

    /** Maximum per niveau: vol, half (naar boven afgerond) of niets. */
    int max(StadsLeven.Niveau n) {
      // Any level other than VOL or ZACHT gives 0. ZACHT halves the maximum, rounding up, so
      // DIERTJE's 9 becomes 5 and EENDJES' 1 stays 1.
      return n == StadsLeven.Niveau.VOL ? max : n == StadsLeven.Niveau.ZACHT ? (max + 1) / 2 : 0;
    }
  }

  static final class Loper {
    Vec3 pos;
    private double groundY;
    private double fase;
    @Nullable
    Vec3 doel;
    double snelheid;
    double huppel;

    Loper(Vec3 pos, double snelheid) {
      this.pos = pos;
      this.groundY = pos.y;
      this.snelheid = snelheid;
    }

    boolean beweegt() {
      return doel != null;
    }

    void naar(Vec3 d) {
      doel = d;
    }

    /**
     * Each call moves at most snelheid horizontally toward doel and returns the point to show,
     * including the hop height. Without a doel it returns the current position and skips the
     * height easing.
     */
    Vec3 stap(ServerLevel sl) {
      if (doel == null) {
        return pos.add(0, 0, 0);
      }
      double dx = doel.x - pos.x, dz = doel.z - pos.z;
      double d = Math.sqrt(dx * dx + dz * dz);
      // When doel is within one step, the loper lands exactly on doel's x and z and stops.
      if (d <= snelheid) {
        pos = new Vec3(doel.x, pos.y, doel.z);
        doel = null;
      } else {
        double nx = pos.x + dx / d * snelheid;
        double nz = pos.z + dz / d * snelheid;
        // volgt de grond; zonder grond of bij een te grote hoogtesprong stopt de loper
        double g = Plekken.grondY(sl, nx, groundY, nz);
        if (Double.isNaN(g) || Math.abs(g - groundY) > 1.05) {
          doel = null;
        } else {
          groundY = g;
          pos = new Vec3(nx, pos.y, nz);
        }
      }
      // Height eases toward groundY by at most 0.25 per call; with pos.y 63 and groundY 64 it
      // becomes 63.25, then 63.5.
      double py = pos.y + Mth.clamp(groundY - pos.y, -0.25, 0.25);
      pos = new Vec3(pos.x, py, pos.z);
      double hop = 0;
      // The loper hops only while it still has a target. Each call adds snelheid × 2.2 to fase, so
      // with snelheid 0.1 one bounce of |sin| spans about 14 calls.
      if (huppel > 0 && doel != null) {
        fase += snelheid * 2.2;
        hop = Math.abs(Math.sin(fase)) * huppel;
      }
      return new Vec3(pos.x, pos.y + hop, pos.z);
    }
  }
}
