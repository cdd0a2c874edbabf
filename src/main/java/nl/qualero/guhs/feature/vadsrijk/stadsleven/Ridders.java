package nl.qualero.guhs.feature.vadsrijk.stadsleven;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.vadsrijk.ritme.Rooster;
import nl.qualero.guhs.feature.vadsrijk.zone8.leven.Z8Leven;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;
import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;

/**
 * Publiek op de tribunes rond het veld en wachters bij de poorten van de steden.
 */
final class Ridders {
  private Ridders() {}

  static final int PUBLIEK = 12;
  /** Aantal buig- en wachtregels per stad. */
  static final int BUIG = 4, WACHT = 4;

  private static final GuhClothes[] GASTEN = {
    GuhClothes.VR_ITEM_RIDDERHELMPJE, GuhClothes.BLOESEMKRANSJE, GuhClothes.ZONNEHOEDJE,
    GuhClothes.PARTY_HAT, GuhClothes.BESTAAND_WACHTERSHELM, GuhClothes.BALLONPET,
  };

  /* ------------ de regel ------------ */

  static MutableComponent regel(String pool, int n, RandomSource r) {
    // n must be positive; the key ends in 0..n-1, e.g. wacht.z8_hert.0 to .3 for WACHT 4.
    return Component.translatable("vadsrijk.z8leven." + pool + "." + r.nextInt(n));
  }

  /** Buigregel als de speler gebogen wordt, anders een gewone wachtregel. */
  static MutableComponent wachtRegel(ServerPlayer p, Steden.Stad stad, RandomSource r) {
    return Z8Leven.buigt(p, stad.id()) ? regel("buig." + stad.id(), BUIG, r) : regel("wacht." + stad.id(), WACHT, r);
  }

  /** Meestal een willekeurig hoofddeksel, soms een riddercape. */
  static void kleed(LevenGuh g, Steden.Stad stad, RandomSource r) {
    // Independent rolls: a hat 3/4 of the time, a cape 1/4, both or neither possible.
    if (r.nextInt(4) > 0) g.wear(GASTEN[r.nextInt(GASTEN.length)]);
    if (r.nextInt(4) == 0) g.wear(GuhClothes.VR_ITEM_RIDDERCAPE);
  }

  /* ------------ de tribunes ------------ */

  /**
   * Een tribune: orde, midden (x, z), straal van het veld en de hoeken (radialen) waartussen
   * de zitrijen liggen. Vloer op y 64.
   */
  record Tribune(String orde, double x, double z, double straal, double van, double tot) {
    static final int RIJEN = 7, VLOER = 64;

    /** Het zitje op deze hoek in deze rij. */
    BlockPos zitje(double hoek, int rij) {
      // Each row sits 2 blocks further out and 1 block higher; with straal 34, row 0 is 36.5 from
      // the centre at y 66, and row 6 is 48.5 out at y 72.
      double s = straal + 1 + rij * 2 + 1.5;
      return new BlockPos(Mth.floor(x + s * Math.cos(hoek)), VLOER + rij + 2,
        Mth.floor(z + s * Math.sin(hoek)));
    }

    /** Hoek (radialen) die één blok in deze rij beslaat. */
    double stap(int rij) {
      // One block of arc at that radius; with straal 34, row 0 gives 1/36.5, about 0.027 rad.
      return 1.0 / (straal + 1 + rij * 2 + 1.5);
    }
  }

  static final List<Tribune> TRIBUNES = List.of(
    tribune("hert", 225, 52, 34, 174, 288),
    tribune("zwaan", 315, 52, 34, 241, 375),
    tribune("das", 45, 52, 34, -24, 119),
    tribune("beer", 135, 76, 52, 80, 188));

  /** Tribune op een hoek (graden) en afstand van het arenamidden; van/tot in graden. */
  private static Tribune tribune(String orde, double hoek, double ver, double straal, double van, double tot) {
    double a = Math.toRadians(hoek);
    // The x offset is stretched by 1.22, so the tribunes lie on an ellipse; for hert (225°, 52) x
    // is about 5135.1 and z about -441.8.
    return new Tribune(orde, 5180.0 + ver * 1.22 * Math.cos(a), -405.0 + ver * Math.sin(a),
      straal, Math.toRadians(van), Math.toRadians(tot));
  }

  /** Ligt deze plek op een speelveld? */
  static boolean speelveld(Vec3 p) {
    for (Tribune t : TRIBUNES) {
      double dx = p.x - t.x(), dz = p.z - t.z();
      if (p.y < Tribune.VLOER + 1.5 && dx * dx + dz * dz < (t.straal() + 0.5) * (t.straal() + 0.5)) return true;
    }
    return bij(p, 5180.5, -404.5, 27)
           || bij(p, 5338.0, -419.0, 26)
           || p.x > 5104.0 && p.x < 5144.0
              && p.z > -470.0 && p.z < -420.0;
  }

  private static boolean bij(Vec3 p, double x, double z, double r) {
    return (p.x - x) * (p.x - x) + (p.z - z) * (p.z - z) < r * r;
  }

  /** Wol eronder, en lucht op de plek en erboven. */
  static boolean zitplaats(ServerLevel sl, BlockPos p) {
    // The loaded-chunk check comes first, so the block lookups only run on loaded chunks.
    return sl.hasChunkAt(p) && sl.getBlockState(p.below()).is(BlockTags.WOOL)
           && sl.getBlockState(p).isAir() && sl.getBlockState(p.above()).isAir();
  }

  /* ------------ tribune-publiek ------------ */

  static final class Publiek extends Groep {
    final List<LevenGuh> guhs = new ArrayList<>();
    final Vec3 m;
    int juicht;

    private Publiek(String sleutel, Steden.Stad stad, Vec3 m) {
      super(sleutel, Soort.PUBLIEK, stad);
      this.m = m;
    }

    @Nullable
    static Publiek maak(ServerLevel sl, Steden.Stad stad, Vec3 bij, RandomSource r, StadsLeven.Niveau n) {
      if (!stad.id().equals("z8_veld") || Rooster.nacht(sl)) return null; // alleen overdag op het veld
      for (int poging = 0; poging < 10; poging++) {
        Tribune t = TRIBUNES.get(r.nextInt(TRIBUNES.size()));
        // ongeveer in de richting van de speler, met wat spreiding
        double naar = Math.atan2(bij.z - t.z(), bij.x - t.x()) + (r.nextDouble() - 0.5) * 2.4;
        // Shifts the aimed angle into [van, van + 2π) so ranges that cross zero or pass 360°, like
        // das (-24°..119°) and zwaan (241°..375°), compare correctly against tot on the next
        // check.
        double hoek = t.van() + Mth.positiveModulo(naar - t.van(), Math.PI * 2);
        int rij = r.nextInt(Tribune.RIJEN);
        if (hoek > t.tot()) continue;
        Publiek pu = zet(sl, stad, t, hoek, rij, bij, r, n);
        if (pu != null) return pu;
      }
      return null;
    }

    /** Zet een groepje Guhs rond deze plek op de tribune, of null als dat niet lukt. */
    @Nullable
    static Publiek zet(ServerLevel sl, Steden.Stad stad, Tribune t, double hoek, int rij, Vec3 bij,
                       RandomSource r, StadsLeven.Niveau n) {
      BlockPos mid = t.zitje(hoek, rij);
      Vec3 mv = Vec3.atBottomCenterOf(mid);
      double d = mv.distanceTo(bij);
      // Too close to the player (under 5) or near the edge of view (within 8 of zicht) is
      // rejected.
      if (d < 5 || d > Groep.Soort.PUBLIEK.zicht - 8) return null;
      if (!zitplaats(sl, mid)) return null;
      if (Steden.op(mv) != stad || !StadsLeven.vrij(mv, 9)) return null;

      Publiek pu = new Publiek(StadsLeven.nieuweSleutel("publiek"), stad, mv);
      // Full level aims for 5 or 6 seats, otherwise 3, within at most 14 tries.
      int wil = n == StadsLeven.Niveau.VOL ? 5 + r.nextInt(2) : 3;
      for (int i = 0; i < 14 && pu.guhs.size() < wil; i++) {
        // soms een rij lager, en wat verspreid langs de rij
        int rr = rij + (r.nextInt(3) == 0 ? -1 : 0);
        if (rr < 0) continue;
        // Offsets of -4..4 seat widths times 1.15, so up to about 4.6 blocks along the row.
        BlockPos p = t.zitje(hoek + (r.nextInt(9) - 4) * 1.15 * t.stap(rr), rr);
        Vec3 z = Vec3.atBottomCenterOf(p);
        if (!zitplaats(sl, p) || pu.guhs.stream().anyMatch(andere -> andere.distanceToSqr(z) < 1)) continue;
        // Yaw faces the tribune centre, the field.
        float yaw = (float) Math.toDegrees(Math.atan2(-(t.x() - z.x), t.z() - z.z));
        LevenGuh g = StadsLeven.maakGuh(sl, z, yaw, r, r.nextInt(6) == 0, stad);
        if (g == null) continue;
        g.zit(true);
        g.kijk(yaw);
        pu.guhs.add(pu.lid(g));
      }
      // A group with fewer than 2 seated is given up.
      if (pu.guhs.size() < 2) { pu.weg(); return null; }
      return pu;
    }

    @Override
    Vec3 midden() {
      return m;
    }

    @Override
    String klikRegel(LevenGuh g) {
      return "publiek";
    }

    @Override
    boolean tick(ServerLevel sl) {
      t++;
      // Night is checked only every 100 ticks.
      if (t % 100 == 0 && Rooster.nacht(sl)) return false; // 's nachts gaat het publiek weg
      RandomSource r = sl.getRandom();
      if (juicht > 0 && --juicht == 0) guhs.forEach(andere -> andere.houd(null));
      // Acts once per 40 ticks (at phase 20), and not while a cheer is running.
      if (t % 40 != 20 || juicht > 0) return true;
      // tijdens een lopend spel wordt er vaker gejuicht
      boolean spel = !Z8SpelKern.lopend().isEmpty();
      if (r.nextInt(spel ? 4 : 10) == 0) {
        // Each member joins with chance 2/3; a third of those dance.
        for (LevenGuh g : guhs) if (r.nextInt(3) > 0) g.houd(r.nextInt(3) == 0 ? Emote.DANSEN : Emote.ZWAAIEN);
        juicht = 60;
        if (Babbels.iemandHoort(sl, m)) {
          sl.playSound(null, m.x, m.y + 1, m.z, Beestjes.geluid("vr.z8leven.juich"),
            SoundSource.NEUTRAL, spel ? 0.5f : 0.3f, 0.95f + r.nextFloat() * 0.15f);
        }
      } else if (r.nextInt(5) == 0) {
        Babbels.praat(sl, this, guhs, regel("publiek", PUBLIEK, r), 80);
      }
      return true;
    }
  }

  /* ------------ wachters bij de poorten ------------ */

  static final class Wacht extends Groep {
    static final double ZIET = 7;
    static final int PAUZE = 1200, DUUR = 32;
    /**
     * Static and shared by all gates; the key is the city id directly followed by the UUID text.
     */
    static final Map<String, Long> GEBOGEN = new HashMap<>(); // stad + uuid -> tick

    final List<LevenGuh> guhs = new ArrayList<>();
    final Vec3 m;
    final float uit; // kijkrichting van de wachters, van het plein af
    int buigt;

    private Wacht(String sleutel, Steden.Stad stad, Vec3 m, float uit) {
      super(sleutel, Soort.WACHT, stad);
      this.m = m;
      this.uit = uit;
    }

    /** De poort van deze stad, of null als de stad geen wachters heeft. */
    @Nullable
    static BlockPos poort(String stad) {
      return switch (stad) {
        case "z8_hert" -> Z8WereldPlekken.plek("z8_hert_poort");
        case "z8_zwaan" -> Z8WereldPlekken.plek("z8_zwaan_poort");
        case "z8_beer" -> Z8WereldPlekken.plek("z8_beer_poort");
        case "z8_das" -> Z8WereldPlekken.plek("z8_das_poort");
        default -> null;
      };
    }

    @Nullable
    static Wacht maak(ServerLevel sl, Steden.Stad stad, Vec3 bij, RandomSource r) {
      BlockPos poort = poort(stad.id());
      String sleutel = "wacht@" + stad.id();
      // The key holds one wacht group per city.
      if (poort == null || StadsLeven.heeft(sleutel)) return null;
      if (poort.distToCenterSqr(bij) > Math.pow(Soort.WACHT.zicht - 4, 2)) return null;
      BlockPos plein = Z8WereldPlekken.plek(stad.id());
      Vec3 pv = Vec3.atBottomCenterOf(poort);
      // Faces from the square towards the gate, i.e. away from the square; 0 when the square is
      // unknown.
      float uit = plein == null ? 0 : (float) Math.toDegrees(Math.atan2(-(pv.x - plein.getX()), pv.z - plein.getZ()));
      Wacht w = new Wacht(sleutel, stad, pv, uit);
      for (Plekken.Plek p : Plekken.rond(sl, pv, 1.5, 7, Plekken.Soort.GROND, r)) {
        Vec3 z = p.midden();
        if (Steden.op(z) != stad || Math.abs(z.y - pv.y) > 1.5 || !StadsLeven.vrij(z, 1.5)) continue;
        // Guards stand at least 3 blocks apart; at most 2 are placed.
        if (w.guhs.stream().anyMatch(andere -> andere.distanceToSqr(z) < 9)) continue;
        LevenGuh g = StadsLeven.maakGuh(sl, z, uit, r, false, stad);
        if (g == null) break;
        g.wear(GuhClothes.BESTAAND_WACHTERSHELM);
        g.wear(stad.id().equals("z8_hert") ? GuhClothes.RING_ELFENMANTEL : GuhClothes.BESTAAND_WACHTERSMANTEL);
        w.guhs.add(w.lid(g));
        if (w.guhs.size() >= 2) break;
      }
      return w.guhs.isEmpty() ? null : w;
    }

    @Override
    Vec3 midden() {
      return m;
    }

    @Override
    String klikRegel(LevenGuh g) {
      return "wacht";
    }

    /** Mag voor deze speler in deze stad gebogen worden? Hooguit eens per {@link #PAUZE} ticks. */
    static boolean mag(UUID p, String stad, long nu) {
      Long oud = GEBOGEN.get(stad + p);
      // A stored tick later than nu does not block, so a bow is allowed again if game time has
      // gone backwards.
      if (oud != null && nu >= oud && nu - oud < PAUZE) return false;
      // Past 500 entries every cooldown is dropped at once, so anyone may be bowed to again right
      // away.
      if (GEBOGEN.size() > 500) GEBOGEN.clear();
      // Recording happens inside the check, so a true answer already starts the cooldown; call
      // this only when the bow really follows.
      GEBOGEN.put(stad + p, nu);
      return true;
    }

    @Override
    boolean tick(ServerLevel sl) {
      t++;
      RandomSource r = sl.getRandom();
      // buigt also runs for a yawn or stretch, and blocks bowing until it reaches 0, when everyone
      // faces uit again.
      if (buigt > 0) {
        if (--buigt == 0) for (LevenGuh g : guhs) { g.houd(null); g.kijk(uit); }
        return true;
      }
      if (t % 10 == 0) {
        for (ServerPlayer p : sl.players()) {
          if (p.isSpectator() || !StadsLeven.ziet(p)) continue;
          // mag is evaluated last so the cooldown is only recorded when the player is in range and
          // is bowed to.
          if (guhs.stream().anyMatch(andere -> andere.distanceToSqr(p) < ZIET * ZIET)
              && Z8Leven.buigt(p, stad.id()) && mag(p.getUUID(), stad.id(), sl.getGameTime())) {
            buig(sl, p, r);
            // At most one player is bowed to per check.
            return true;
          }
        }
      }
      // af en toe gaapt of strekt een wachter zich
      if (t % 200 == 100 && r.nextInt(3) == 0) {
        LevenGuh g = guhs.get(r.nextInt(guhs.size()));
        g.houd(Rooster.nacht(sl) ? Emote.GAPEN : Emote.RECHTOP);
        buigt = 60;
      }
      return true;
    }

    /** Alle wachters draaien zich naar de speler en buigen; één zegt er iets bij. */
    private void buig(ServerLevel sl, ServerPlayer p, RandomSource r) {
      for (LevenGuh g : guhs) {
        Vec3 d = p.position().subtract(g.position());
        g.kijk((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        g.houd(Emote.AAIEN);
      }
      buigt = DUUR;
      sl.playSound(null, p.blockPosition(), SoundEvents.ARMOR_EQUIP_CHAIN.value(), SoundSource.NEUTRAL,
        0.6f, 1.1f);
      LevenGuh g = guhs.get(r.nextInt(guhs.size()));
      g.zeg(Babbels.bubbel(Ridders.regel("buig." + stad.id(), BUIG, r)), 70);
    }
  }
}
