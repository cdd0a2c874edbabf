package nl.qualero.guhs.feature.einde2.spd2heen;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.sponsguh.MeneerKrabguhEntity;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;
import nl.qualero.guhs.feature.einde2.spverhaal.SpStappen;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaal;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaalDev;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Sluiers;
import nl.qualero.guhs.feature.verhaal.Verteller;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.taal.NlTekst;

public class E2SpD2HeenGameTests {
  private static final String BATCH = "einde2_sp_d2_heen";
  private static final String EMPTY = "empty";

  /** De kroeg: bewegen terwijl er niet gekeken wordt mag. Gezien worden brengt terug
   *  naar het begin, of naar het laatst bereikte rustpunt. De sleutel beëindigt het spel. */
  @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 200)
  public static void einde2SpD2HeenKroeg(GameTestHelper helper) {
    ServerPlayer p = GuhMockPlayer.of(helper);
    p.setGameMode(GameType.SURVIVAL);
    // schelpenstad krijgt in deze proef een vaste oorsprong naast de testplek
    BlockPos o = helper.absolutePos(new BlockPos(0, 1, 0)).offset(-30, -16, -30);
    // Only "schelpenstad" is redirected to the fixed origin; every other world name gets null. The
    // finally block resets this so later tests do not inherit it.
    D2Plek.testOorsprong = (q, s) -> s.equals("schelpenstad") ? o : null;
    try {
      SpVerhaalDev.zetTot(p, "sponsguh_kroon", 4);
      List<Vec3> route = D2Plek.pad(p, "schelpenstad", "kroeg_sluip");
      Vec3 sleutel = D2Plek.staan(p, "schelpenstad", "sleutel");
      helper.assertTrue(
          route.size() >= 4 && sleutel != null, "the route and the key are markers");
      // Each tick below gets ++nu, so the time passed to Kroeg only ever grows by one.
      long nu = helper.getLevel().getServer().getTickCount() + 100000L;
      // start: rustend, en al op het beginpunt
      helper.assertTrue(
          Kroeg.start(p, nu) && Kroeg.actief(p) && Kroeg.fase(p) == Kroeg.Fase.RUST,
          "the game starts, resting");
      helper.assertTrue(p.position().distanceTo(route.get(0)) < 0.3, "at the swing gates");
      // While the game runs, the step key of the line reads as the variant "4_b".
      helper.assertTrue(
          SpStappenSleutel.van(p).equals("4_b"),
          "the variant 4_b while it runs");
      // bewegen terwijl er niet gekeken wordt: gewoon doorlopen
      p.teleportTo(route.get(1).x, route.get(1).y, route.get(1).z);
      Kroeg.tick(p, ++nu);
      helper.assertTrue(Kroeg.stand(p)[0] == 0 && Kroeg.actief(p), "moving while nobody looks is fine");
      // gezien worden: meteen terug naar de ingang, blikrichting naar binnen
      Kroeg.zetFase(p, Kroeg.Fase.KIJKT, nu);
      // A one-block move while watched is what counts as being seen. stand[0] goes from 0 to 1.
      p.teleportTo(route.get(1).x + 1, route.get(1).y, route.get(1).z);
      Kroeg.tick(p, ++nu);
      Vec3 naar = route.get(1);
      float yaw = D2Plek.yaw(route.get(0), naar);
      // wrapDegrees makes yaws such as 359 and -1 compare as equal. The tolerance is one degree.
      helper.assertTrue(Kroeg.stand(p)[0] == 1 && p.position().distanceTo(route.get(0)) < 0.3
              && Math.abs(Mth.wrapDegrees(p.getYRot() - yaw)) < 1, "seen: back at the gates, facing in (yaw "
              + p.getYRot() + " want " + yaw + ")");
      helper.assertTrue(
          Kroeg.fase(p) == Kroeg.Fase.RUST && SpVerhaal.stap(p, "sponsguh_kroon") == 4,
          "a fresh rest, the step stays");
      // stilstaan terwijl er gekeken wordt: veilig
      Kroeg.zetFase(p, Kroeg.Fase.KIJKT, nu);
      Kroeg.tick(p, ++nu);
      helper.assertTrue(
          Kroeg.stand(p)[0] == 1 && Kroeg.fase(p) == Kroeg.Fase.KIJKT,
          "standing still while watched: safe");
      // door naar punt 1 en daar gezien: terug naar punt 1, niet naar het begin
      Kroeg.zetFase(p, Kroeg.Fase.RUST, nu);
      Vec3 cp = route.get(Kroeg.RUSTPUNTEN[0]);
      p.teleportTo(cp.x, cp.y, cp.z);
      Kroeg.tick(p, ++nu);
      helper.assertTrue(Kroeg.stand(p)[1] == 1, "rest point 1 reached");
      Kroeg.zetFase(p, Kroeg.Fase.KIJKT, nu);
      // An offset of 0.6 on both x and z is about 0.85 blocks, a real move. The player must end up
      // back within 0.3 of the rest point.
      p.teleportTo(cp.x + 0.6, cp.y, cp.z + 0.6);
      Kroeg.tick(p, ++nu);
      helper.assertTrue(Kroeg.stand(p)[0] == 2 && p.position().distanceTo(cp) < 0.3,
          "seen again: back at rest point 1, not at the gates");
      // de sleutel: het spel eindigt, de sleutel is er, de stap wacht op zijn scène
      p.teleportTo(sleutel.x, sleutel.y, sleutel.z);
      Kroeg.tick(p, ++nu);
      helper.assertTrue(
          !Kroeg.actief(p)
              && SpVerhaal.KROON_LIJN.vlag(p, "sp_d2_heen_sleutel")
              && SpVerhaal.stap(p, "sponsguh_kroon") == 4,
          "the key: the game is over, the key is in your hands, the step waits for its scene");
      // gaat de stap verder, dan zijn het spel en de vlag weg
      SpVerhaal.KROON_LIJN.vlag(p, "sp_d2_heen_sleutel", false);
      Kroeg.start(p, nu);
      SpVerhaal.KROON_LIJN.verder(p, 4);
      helper.assertTrue(
          !Kroeg.actief(p) && !SpVerhaal.KROON_LIJN.vlag(p, "sp_d2_heen_sleutel"),
          "the step moved on: no game, no flag");
    } finally {
      D2Plek.testOorsprong = null;
      // The player is removed last, because the cleanup steps before it still use p or its UUID.
      SpD2Heen.wisEigen(p, true);
      StapHint.vergeet(p.getUUID());
      SpVerhaalDev.wis(p);
      helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
    }
    helper.succeed();
  }

  /** De naden: elke stap, elke plek in zijn wereld, elke scène op de goede tijd
   *  en met eigen tekst, de vertellerskaart en de klikregels. */
  @GuhTest(template = EMPTY, batch = BATCH)
  public static void einde2SpD2HeenNaden(GameTestHelper helper) {
    String k = "sponsguh_kroon";
    // elke stap heeft zijn hint, en de markers daarvan in de eigen wereld
    for (int s = 0; s <= 4; s++) {
      // Steps 0 through 4 are all checked, inclusive.
      helper.assertTrue(SpStappen.isEcht(k, s), "step " + s + " is this slice's");
      helper.assertTrue(StapHint.hint(k, s) != null, "step " + s + " has a hint");
      // Each entry holds {world, marker, marker}. Both markers must exist in that world.
      String[] m = D2Hints.MARKERS.get(s);
      helper.assertTrue(
          m != null && Plekken.van(m[0]).containsKey(m[1]) && Plekken.van(m[0]).containsKey(m[2]),
          "step " + s + ": its hint's markers");
    }
    // stap 5 is van d2_weg
    helper.assertTrue(
        SpStappen.isEcht(k, 5) && !D2Hints.MARKERS.containsKey(5), "step 5 is d2_weg's, not this slice's");
    // de markers bestaan in hun wereld
    for (String id : List.of("d2h_knabbel", "d2h_zaal", "d2h_manager_camera", "d2h_ijs_camera",
        "d2h_plein_camera", "d2h_mobiel_camera", "ijs_speler", "ijs_sponsguh",
        "ijs_patguh", "ijsverkoper", "knipoog_ijs_coupe", "knipoog_ijs_balto",
        "knipoog_ijs_kistje", "neptuguh_troon",
        "bevroren_krabguh", "mobiel_start", "stadspoort", "octo_kassa", "klant_1",
        "klant_2", "ijssalon", "krabguh")) {
      helper.assertTrue(Plekken.van("bikinibodem").containsKey(id), "bikinibodem/" + id);
    }
    for (String id : List.of("d2h_kroeg_camera", "d2h_binnen_camera", "d2h_sponsguh_deur",
        "d2h_patguh_deur", "kroeg_parkeer", "kroeg_sluip", "sleutel", "rustpunt_1",
        "ruige_kroeg", "weg_naad", "barman", "uitsmijter", "slapende_mika")) {
      helper.assertTrue(Plekken.van("schelpenstad").containsKey(id), "schelpenstad/" + id);
    }
    for (String m : Kroeg.MIKAS.keySet()) {
      helper.assertTrue(Plekken.van("schelpenstad").containsKey(m), "schelpenstad/" + m);
    }
    // elke scène op zíjn lengte, met eigen tekst
    for (Map.Entry<String, int[]> e : D2Scenes.LENGTES.entrySet()) {
      Cutscene s = D2Scenes.van(e.getKey());
      helper.assertTrue(s != null && SpD2Heen.ANKERS.containsKey(e.getKey()), "scene "
          + e.getKey());
      // duur is in ticks at 20 per second, so 300 ticks is 15.0 s. Both bounds are inclusive.
      double sec = s.duur() / 20.0;
      helper.assertTrue(
          sec >= e.getValue()[0] && sec <= e.getValue()[1], "scene " + e.getKey() + " lasts "
              + sec + " s, not " + e.getValue()[0] + "-" + e.getValue()[1]);
      helper.assertTrue(NlTekst.has(s.titelKey()), "scene " + e.getKey() + ": a title");
      for (Cutscene.Zeg z : s.zinnen()) {
        // A line may not be a song, and both its text and its speaker's name need a text key.
        helper.assertTrue(
            !z.lied() && NlTekst.has(s.tekstKey(z.key())), "scene " + e.getKey() + ": the line "
                + z.key());
        helper.assertTrue(NlTekst.has(s.tekstKey("naam." + z.spreker())), "scene " + e.getKey()
            + ": the speaker " + z.spreker());
      }
    }
    // de knipoog hangt aan één regel, die er is
    Cutscene ijs = D2Scenes.IJSSALON;
    helper.assertTrue(
        ijs.zinnen().stream().anyMatch(z -> z.key().equals("poppetje") && z.spreker().equals("sponsguh"))
            && "zeg.. hoort hier geen poppetje bij?".equals(NlTekst.get(ijs.tekstKey("poppetje"))),
        "the ice-cream line is the user's own");
    // de vertellerskaart, en klikregels bij de castleden
    helper.assertTrue(
        Verteller.van("einde2_sp_d2_heen") != null
            && NlTekst.has("gui.guhs.verhaal.kaart.einde2_sp_d2_heen.regel.3"),
        "the narrator card of part 2 with 4 lines");
    // Every cast member with click lines must be one of these four.
    Set<String> klik = Set.of("sponsguh", "patguh", "meneer_krabguh", "octo_mika");
    SpD2Heen.KLIKKEN.forEach((cast, stappen) -> stappen.forEach(s -> helper.assertTrue(
        klik.contains(cast) && NlTekst.has("gui.guhs.einde2_sp_d2_heen.klik." + cast + "." + s),
        "the click line " + cast + "." + s)));
    helper.succeed();
  }

  /** De bevroren Krabguh: alleen te zien in de stappen 3..11 van sponsguh_kroon, en een
   *  klik op hem telt nooit als een klik op de echte Krabguh. */
  @GuhTest(template = EMPTY, batch = BATCH)
  public static void einde2SpD2HeenIjsKrabguh(GameTestHelper helper) {
    ServerPlayer p = GuhMockPlayer.of(helper);
    p.setGameMode(GameType.SURVIVAL);
    ServerLevel level = helper.getLevel();
    MeneerKrabguhEntity ijs =
        E2SponsguhFeature.MENEER_KRABGUH.get().create(level, EntitySpawnReason.COMMAND);
    MeneerKrabguhEntity echt =
        E2SponsguhFeature.MENEER_KRABGUH.get().create(level, EntitySpawnReason.COMMAND);
    // elke klik wordt geteld, per wezen
    int[] gehoord = {0, 0};
    BiFunction<SponsguhWezen, ServerPlayer, Boolean> proef = (w, q) -> {
      if (q == p && w == ijs) gehoord[0]++;
      else if (q == p && w == echt) {
        gehoord[1]++;
        return true;
      }
      return false;
    };
    try {
      Vec3 a = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 1, 1)));
      ijs.snapTo(a.x, a.y, a.z, 0, 0);
      echt.snapTo(a.x + 3, a.y, a.z, 0, 0);
      // The occupation tag and the visibility range are set before the entity joins the level. The
      // next assertion checks that joining turns them into the frozen state and the two zicht
      // tags.
      ijs.getPersistentData().putString("guhs_bezetting", "einde2_bikinibodem_bevroren_krabguh@0");
      Zicht.alleenBij(ijs, "sponsguh_kroon", 3, 11);
      level.addFreshEntity(ijs);
      level.addFreshEntity(echt);
      helper.assertTrue(
          ijs.isBevroren()
              && ijs.entityTags().contains("guhs_ring_zicht_streng")
              && ijs.entityTags().contains("guhs_ring_zicht"),
          "joining the level: frozen, marked and strict");
      SpVerhaalDev.zetTot(p, "sponsguh_recept", 3);
      // deel 1: geen bevroren Krabguh te zien, de echte is er gewoon
      helper.assertTrue(
          !Zicht.magZien(p, ijs) && Zicht.magZien(p, echt),
          "part 1: no frozen Krabguh, the real one is there");
      // The counter goes in at index 0, ahead of any handlers already in the list. It returns true
      // only for the real Krabguh.
      SponsguhWezen.BIJ_KLIK.add(0, proef);
      ijs.mobInteract(p, InteractionHand.MAIN_HAND);
      echt.mobInteract(p, InteractionHand.MAIN_HAND);
      // A zero for the ice means the click on the frozen Krabguh never reached the click handlers
      // at all.
      helper.assertTrue(
          gehoord[0] == 0 && gehoord[1] == 1,
          "the ice is never the real Krabguh for a step: " + gehoord[0] + ", " + gehoord[1]);
      // Step 3 of sponsguh_recept, set above, must still be 3 after both clicks.
      helper.assertTrue(
          SpVerhaal.stap(p, "sponsguh_recept") == 3, "the job interview did not start from the ice");
      // deel 2: zichtbaar precies in de stappen 3..11
      for (int[] w : new int[][] {{0, 0}, {2, 0}, {3, 1}, {10, 1}, {11, 1}, {12, 0}}) {
        SpVerhaalDev.zetTot(p, "sponsguh_kroon", w[0]);
        helper.assertTrue(
            Zicht.magZien(p, ijs) == (w[1] == 1), "part 2 step " + w[0]
                + ": frozen Krabguh seen " + (w[1] == 1));
      }
      // in creative, als de sluiers passeren: geen bevroren Krabguh
      p.setGameMode(GameType.CREATIVE);
      // This is only asserted when the veils let a creative player through. Otherwise the check is
      // skipped.
      if (Sluiers.passeert(p)) {
        helper.assertTrue(
            !Zicht.magZien(p, ijs) && Zicht.magZien(p, echt),
            "creative operator after the finale: no frozen Krabguh");
      }
      // een toeschouwer ziet hem wel
      p.setGameMode(GameType.SPECTATOR);
      helper.assertTrue(Zicht.magZien(p, ijs), "a spectator sees him");
    } finally {
      // The counter must be removed even when an assertion fails, or it would keep counting clicks
      // in later tests.
      SponsguhWezen.BIJ_KLIK.remove(proef);
      ijs.discard();
      echt.discard();
      SpVerhaalDev.wis(p);
      helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
    }
    helper.succeed();
  }

  private static final class SpStappenSleutel {
    static String van(ServerPlayer p) {
      return SpVerhaal.KROON_LIJN.sleutel(p);
    }
  }
}
