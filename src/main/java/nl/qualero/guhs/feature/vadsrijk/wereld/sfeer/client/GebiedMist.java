package nl.qualero.guhs.feature.vadsrijk.wereld.sfeer.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.neoforged.neoforge.client.event.ViewportEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.world.GuhTime;

/**
 * Gebiedsmist: elk gebied kleurt de mist in zijn eigen sfeerkleur en kan de zichtafstand inkorten,
 * vloeiend uitgeblend aan de rand. Langs de kloof komt er een eigen mistlaag bij; storm en bui
 * mengen de kleur van het sporenwoud en de klodderweide.
 */
final class GebiedMist {

  private record Profiel(String id, float r, float g, float b, float ver) {}

  /** De vaste lagen per gebied: mistkleur en factor op de zichtafstand. */
  private static final Profiel[] PROFIELEN = {
      new Profiel("zwamzoet", 1.00f, 0.80f, 0.70f, 1.00f),
      new Profiel("knuffelkamp", 1.00f, 0.80f, 0.70f, 1.00f),
      new Profiel("haven", 1.00f, 0.82f, 0.72f, 1.00f),
      new Profiel("klodderweide", 1.00f, 0.88f, 0.50f, 1.00f),
      new Profiel("sporenwoud", 0.66f, 0.80f, 0.42f, 0.50f),
      new Profiel("druipgrotten", 0.32f, 0.72f, 0.80f, 0.55f),
      new Profiel("zwamtempel", 0.62f, 0.42f, 0.86f, 0.62f)};
  /** Kloof-mist: koel blauwgrauw. */
  private static final Profiel KLOOF = new Profiel("kloof", 0.66f, 0.70f, 0.77f, 0.60f);
  /** Mengkleur voor het sporenwoud tijdens storm. */
  private static final Profiel STORM = new Profiel("storm", 0.92f, 0.50f, 0.64f, 0.42f);
  /** Mengkleur voor de klodderweide tijdens een bui. */
  private static final Profiel BUI = new Profiel("bui", 1.00f, 0.72f, 0.86f, 0.62f);
  /** Middenlijn van de kloof als reeks (x, z)-punten. */
  private static final int[][] KLOOF_LIJN = {
      {40, -130}, {100, -170}, {170, -230}, {240, -300}, {280, -350}, {360, -260}, {450, -220}};

  /** Over hoeveel blokken de rand aan beide kanten uitwaaiert. */
  private static final float RAND = 10f;

  private static float r, g, b, kracht, ver = 1f;
  static float wWeide, wWoud, wStad;
  private static boolean klaar;

  private GebiedMist() {}

  /** Gewicht van een gebied op (x, z): 0 buiten de rand, 1 diep erin, met een zachte overgang. */
  static float gewicht(Gebieden.Gebied gb, double x, double z) {
    // Signed distance to the nearest edge, positive inside. The +1 treats maxX/maxZ as inclusive
    // block coordinates.
    double s = Math.min(Math.min(x - gb.minX(), gb.maxX() + 1 - x),
        Math.min(z - gb.minZ(), gb.maxZ() + 1 - z));
    // Blend spans 20 blocks centred on the edge: s = -10 gives 0, s = 0 gives 0.5, s = 10 gives 1.
    float t = Mth.clamp((float) ((s + RAND) / (2 * RAND)), 0f, 1f);
    return t * t * (3f - 2f * t);   // smoothstep: zachte welving, geen knik op de rand
  }

  static float gewicht(String id, double x, double z) {
    Gebieden.Gebied gb = Gebieden.van(id);
    return gb == null ? 0f : gewicht(gb, x, z);
  }

  /** Gewicht van de kloof-mist op (x, z) op basis van de afstand tot de middenlijn. */
  private static float kloof(double x, double z) {
    double best = Double.MAX_VALUE;
    for (int i = 0; i + 1 < KLOOF_LIJN.length; i++) {
      double ax = KLOOF_LIJN[i][0], az = KLOOF_LIJN[i][1];
      double bx = KLOOF_LIJN[i + 1][0], bz = KLOOF_LIJN[i + 1][1];
      double vx = bx - ax, vz = bz - az;
      double l2 = vx * vx + vz * vz;
      // dichtstbijzijnde punt op het lijnstuk
      double t = Mth.clamp(((x - ax) * vx + (z - az) * vz) / l2, 0.0, 1.0);
      double dx = x - (ax + t * vx), dz = z - (az + t * vz);
      best = Math.min(best, dx * dx + dz * dz);
    }
    // Full weight within 18 blocks of the centre line, none beyond 38. At 28 blocks t is 0.5.
    float t = Mth.clamp((float) ((38.0 - Math.sqrt(best)) / 20.0), 0f, 1f);
    return t * t * (3f - 2f * t);
  }

  /** Per tick: gewogen doelkleur en -afstand bepalen en de huidige waarden er geleidelijk naartoe
   *  bewegen. */
  static void tick(Minecraft mc) {
    if (mc.player == null || mc.level == null) return;
    double x = mc.player.getX(), z = mc.player.getZ();
    float sw = 0f, sr = 0f, sg = 0f, sb = 0f, sv = 0f;
    float storm = Momenten.storm(mc.level), bui = Momenten.bui(mc.level);
    wWeide = gewicht("klodderweide", x, z);
    wWoud = gewicht("sporenwoud", x, z);
    wStad = gewicht("zwamzoet", x, z);
    for (Profiel p : PROFIELEN) {
      float w = gewicht(p.id(), x, z);
      if (w <= 0f) continue;
      Profiel q = p.id().equals("sporenwoud") && storm > 0 ? mix(p, STORM, storm)
          : p.id().equals("klodderweide") && bui > 0 ? mix(p, BUI, bui) : p;
      sw += w; sr += w * q.r(); sg += w * q.g(); sb += w * q.b(); sv += w * q.ver();
    }
    // De kloof-mist legt zich over de gebiedslagen heen.
    float k = kloof(x, z);
    // Scaling sw with the sums keeps the later division a weighted mean. With no area around, the
    // result is pure kloof colour at strength k.
    if (k > 0f) { float rest = 1f - k; sr = sr * rest + k * KLOOF.r(); sg = sg * rest + k * KLOOF.g();
      sb = sb * rest + k * KLOOF.b(); sv = sv * rest + k * KLOOF.ver(); sw = sw * rest + k; }
    float tr, tg, tb, tv, tk;
    if (sw > 0.001f) {
      tr = sr / sw; tg = sg / sw; tb = sb / sw;
      // Overlapping areas can sum above 1, so strength is capped.
      tv = sv / sw; tk = Math.min(1f, sw);
    } else { tr = r; tg = g; tb = b; tv = 1f; tk = 0f; }
    // The first tick after start or wis snaps straight to the target instead of fading in from
    // defaults.
    if (!klaar) { r = tr; g = tg; b = tb; ver = tv; kracht = tk; klaar = true; return; }
    // Moves 8% of the gap per tick: about 28 ticks to close 90% of it.
    float e = 0.08f;
    r += (tr - r) * e;
    g += (tg - g) * e;
    b += (tb - b) * e;
    ver += (tv - ver) * e;
    kracht += (tk - kracht) * e;
  }

  private static Profiel mix(Profiel a, Profiel b, float t) {
    return new Profiel(a.id(), Mth.lerp(t, a.r(), b.r()), Mth.lerp(t, a.g(), b.g()),
        Mth.lerp(t, a.b(), b.b()), Mth.lerp(t, a.ver(), b.ver()));
  }

  /**
   * With strength 0 the fog hooks do nothing until the next tick has set fresh values.
   */
  static void wis() { klaar = false; kracht = 0f; }

  /** Helderheid van het daglicht (0.06 tot 1) volgens de hemelhoek. */
  static float daglicht() {
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null) return 1f;
    float a = GuhTime.celestialAngle(mc.level);
    // Angle 0 gives 2.5, clamped to 1; 0.25 gives 0.5; 0.5 gives -1.5, clamped to 0.06.
    return Mth.clamp(Mth.cos(a * 6.2831855f) * 2f + 0.5f, 0.06f, 1f);
  }

  /** Mengt de gebiedskleur, gedimd met het daglicht, in de mistkleur (alleen in lucht). */
  static void kleur(ViewportEvent.ComputeFogColor e) {
    if (kracht <= 0.001f) return;
    FogType type = e.getCamera().getFluidInCamera();
    // Water, lava and other fluid fog keep their own colour.
    if (type != FogType.ATMOSPHERIC && type != FogType.NONE) return;
    // At most 78% of the area colour, scaled further by the configured strength.
    float m = kracht * 0.78f * SfeerConfig.sterkte();
    float d = daglicht();
    e.setRed(Mth.lerp(m, e.getRed(), r * d));
    e.setGreen(Mth.lerp(m, e.getGreen(), g * d));
    e.setBlue(Mth.lerp(m, e.getBlue(), b * d));
  }

  /** Kort de atmosferische mistafstand in volgens de gebiedsfactor. */
  static void afstand(ViewportEvent.RenderFog e) {
    if (kracht <= 0.001f || ver >= 0.999f || e.getType() != FogType.ATMOSPHERIC) return;
    // Interpolates from no change (1) toward the area factor. With full strength and ver 0.5, both
    // planes are halved.
    float f = Mth.lerp(kracht * SfeerConfig.sterkte(), 1f, ver);
    e.setFarPlaneDistance(e.getFarPlaneDistance() * f);
    e.setNearPlaneDistance(e.getNearPlaneDistance() * f);
  }
}
