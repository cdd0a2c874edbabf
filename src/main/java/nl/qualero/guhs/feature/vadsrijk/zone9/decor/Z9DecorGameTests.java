/*
 * Game tests that check the zone 9 decor display state, the decor shape models and the decor
 * blocks. Each test collects failures in a list through expect and reports them all at once in
 * finish. The display tests drive Z9DecorStand directly with slot bit masks and ticks, then
 * compare its wing, letter, fan, dog-ear, word and rusk values. The player tests wipe the
 * questlogs before starting and again in finally, so no slot state carries over to other tests in
 * the batch.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.decor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Ids;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Stand;
import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9WereldPlekken;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Game tests voor de decorstand, de vormen en de decorblokken van zone 9.
 */
public class Z9DecorGameTests {

  private static final String BATCH_NAME = "z9_decor";
  private static final int VLAKKEN = 6000;

  /**
   * Records a failure instead of throwing, so one run reports every broken check rather than only
   * the first.
   */
  private static void expect(List<String> fout, String wat, boolean ok) {
    if (!ok) fout.add(wat);
  }

  private static void finish(GameTestHelper helper, List<String> fout) {
    // assertTrue throws when anything failed, so succeed is reached only when the list is empty;
    // the message gives the count and then the list.
    helper.assertTrue(fout.isEmpty(), fout.size() + ": " + fout);
    helper.succeed();
  }

  private static void tick(Z9DecorStand s, int n) {
    // The predicate reports every slot as near, so each slot waiting for the player can start.
    for (int i = 0; i < n; i++) s.tik(k -> true);
  }

  /** Een nieuwe stand met de gegeven bits, één tik verder. */
  private static Z9DecorStand kijker(int bits) {
    Z9DecorStand s = new Z9DecorStand();
    s.begin();
    s.zet(bits);
    tick(s, 1);
    return s;
  }

  /**
   * Builds a text snapshot of everything visible: a wing/letter pair for each of the 13 slots,
   * then the fan, dog-ear, word and rusks. Two stands count as showing the same thing when their
   * strings are equal.
   */
  private static String beeld(Z9DecorStand s) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < 13; i++)
      b.append(s.vleugel(i, 30, 0)).append('/').append(s.letters(i, 80)).append(' ');
    return b.append(s.waaier(0, 0)).append(' ')
        .append(s.ezelsoor(0)).append(' ').append(s.woord(0)).append(' ')
        .append(s.beschuit(0)).toString();
  }

  @GuhTest(template = "empty", batch = BATCH_NAME)
  public static void standPerSpeler(GameTestHelper helper) {
    ServerPlayer p = GuhMockPlayer.of(helper);
    ServerPlayer q = GuhMockPlayer.of(helper);
    Questlog.wisAlles(p);
    Questlog.wisAlles(q);
    List<String> fout = new ArrayList<>();
    try {
      // kijker works like a fresh login: each player's own slot mask goes into a separate stand.
      Z9DecorStand sp = kijker(Z9Stand.van(p).slots());
      Z9DecorStand sq = kijker(Z9Stand.van(q).slots());
      for (int i = 0; i < 13; i++)
        expect(fout, "new player: shut " + i,
            sp.vleugel(i, 0, 0) == 0f && sp.letters(i, 80) == 0);

      Z9Stand.zetSlot(p, "bigguhs", true);
      sp.zet(Z9Stand.van(p).slots()); sq.zet(Z9Stand.van(q).slots());
      // With nobody near, the newly set slot must stay shut.
      sp.tik(k -> false);
      expect(fout, "waits until he is near",
          sp.vleugel(2, 0, 0) == 0f && sp.letters(2, 80) == 0);
      // The test expects tik to return the index of the slot that starts, here 2 for bigguhs.
      expect(fout, "starts when he is near", sp.tik(k -> k == 2) == 2);
      tick(sp, 20);
      float half = sp.vleugel(2, 0, 0);
      // Twenty ticks into the opening, the wing should be about halfway and no letters should show
      // yet.
      expect(fout, "half way " + half, half > 0.4f && half < 0.6f && sp.letters(2, 80) == 0);
      tick(sp, 36);
      expect(fout, "open + first letters " + sp.letters(2, 80),
          sp.vleugel(2, 0, 0) == 1f && sp.letters(2, 80) == 10);
      tick(sp, 100);
      expect(fout, "whole line", sp.letters(2, 80) == 80);
      expect(fout, "only that one", sp.vleugel(1, 0, 0) == 0f && sp.vleugel(3, 0, 0) == 0f);
      // q never had a slot set, so q's stand must look exactly like an empty mask.
      expect(fout, "the other player sees nothing", beeld(sq).equals(beeld(kijker(0))));

      // opnieuw inloggen geeft hetzelfde beeld
      expect(fout, "login again", beeld(kijker(Z9Stand.van(p).slots())).equals(beeld(sp)));

      // 240 is bits 4 to 7. The test expects slot 4 to show fully open with its whole line at
      // once, with no ticks, and slot 2 to be shut.
      sp.zet(240);
      expect(fout, "switch", sp.vleugel(2, 0, 0) == 0f
          && sp.vleugel(4, 0, 0) == 1f && sp.letters(4, 80) == 80);

      Z9DecorStand h = kijker(0);
      expect(fout, "rusks", h.beschuit(0) == 1f);
      // Bit 16 should make the rusks go away within 40 ticks.
      h.zet(1 << 16);
      tick(h, 40);
      expect(fout, "no rusks", h.beschuit(0) == 0f);

      // 8190 is bits 1 to 12, one slot short of all thirteen, so nothing past the slots may play.
      Z9DecorStand d = kijker(8190);
      expect(fout, "twelve: nothing more", !d.speel("ezelsoor") && !d.speel("alle")
          && d.waaier(0, 0) == 0f);
      // 8191 is bits 0 to 12; the fan must still wait after 3 ticks and be fully open after 121
      // more.
      d.zet(8191);
      tick(d, 3);
      expect(fout, "the fan waits", d.waaier(0, 0) == 0f);
      tick(d, 60 + 40 + 21);
      expect(fout, "the fan", d.waaier(0, 0) == 1f
          && d.ezelsoor(0) == 0f && d.woord(0) == 0f);
      expect(fout, "the story plays it", d.speel("ezelsoor"));
      tick(d, 30);
      // een extra bit vouwt het ezelsoor niet terug
      d.zet(40959);
      float nu = d.ezelsoor(0);
      expect(fout, "another bit does not fold it back " + nu, nu > 0.2f && nu < 1f);
      // de vlag zetten begint het niet opnieuw
      d.zet(16383);
      expect(fout, "the flag does not start it again", d.ezelsoor(0) >= nu);
      expect(fout, "no letter before it lies flat", d.woord(0) == 0f);
      tick(d, 120 + 70);
      expect(fout, "the word", d.ezelsoor(0) == 1f && d.woord(0) == 1f);
      // opnieuw inloggen met alles open
      Z9DecorStand weer = kijker(16383);
      expect(fout, "login with everything", weer.ezelsoor(0) == 1f
          && weer.woord(0) == 1f && weer.waaier(0, 0) == 1f);
    } finally {
      Questlog.wisAlles(p); Questlog.wisAlles(q);
    }
    finish(helper, fout);
  }

  @GuhTest(template = "empty", batch = BATCH_NAME)
  public static void geenWoord(GameTestHelper helper) {
    List<String> fout = new ArrayList<>();
    // rest is bits 13 to 16, so each variant has every extra bit set but lacks exactly one of the
    // thirteen slot bits.
    int alle = 8191;
    int rest = 122880;
    for (int i = 0; i < 13; i++) {
      Z9DecorStand s = kijker((alle & ~(1 << i)) | rest);
      // Even when playback is asked for and 400 ticks pass, one missing slot must keep the word,
      // dog-ear and fan at zero.
      s.speel("ezelsoor"); s.speel("alle"); tick(s, 400);
      expect(fout, "without " + Z9Ids.SPROOKJES.get(i),
          s.woord(0) == 0f && s.ezelsoor(0) == 0f && s.waaier(0, 0) == 0f);
      s.zet(alle | rest); tick(s, 400);
      expect(fout, "thirteen " + i, s.woord(0) == 1f);
      // Taking a slot away again must hide the word and the dog-ear straight away, with no ticks.
      s.zet((alle & ~(1 << i)) | rest);
      expect(fout, "taken away " + i, s.woord(0) == 0f && s.ezelsoor(0) == 0f);
    }
    // All thirteen slots without the extra bits must still not show the word.
    expect(fout, "thirteen without the dog-ear", kijker(alle).woord(0) == 0f);

    // geen van de decorteksten mag het woord bevatten
    net.minecraft.locale.Language taal = net.minecraft.locale.Language.getInstance();
    // Checks every translation under the decor prefix, ignoring case, for the hidden word.
    for (var e : taal.getLanguageData().entrySet()) {
      if (e.getKey().startsWith("vadsrijk.z9decor.")
          && e.getValue().toLowerCase(java.util.Locale.ROOT).contains("vadsig"))
        fout.add("the word in " + e.getKey());
    }
    // elk slot heeft een eigen tekst zonder gedachtestreepje
    for (String s : Z9Ids.SPROOKJES)
      expect(fout, "text " + s, taal.has("vadsrijk.z9decor.slot." + s)
          && !taal.getOrDefault("vadsrijk.z9decor.slot." + s).contains("—"));
    finish(helper, fout);
  }

  /**
   * Loads each decor model and checks its face budget, its wing groups and hinge positions, and
   * its palette.
   */
  @GuhTest(template = "empty", batch = BATCH_NAME)
  public static void meshgrootte(GameTestHelper helper) {
    List<String> fout = new ArrayList<>();
    int totaal = 0;
    for (Z9WereldPlekken.Sprookje sp : Z9WereldPlekken.SPROOKJES) {
      // The number is zero-padded to two digits, so tale 7 loads decor_07.
      String naam = String.format("decor_%02d", sp.nr());
      try {
        Z9Vorm v = new Z9Vorm(naam);
        int n = v.vlakken(); totaal += n;
        expect(fout, naam + " " + n + " faces", n > 100 && n <= VLAKKEN);
        // Group 0 holds the wings and may have several parts; group 1 must be exactly one part.
        expect(fout, naam + " wings", v.delen.stream().anyMatch(d -> d.groep() == 0)
            && v.delen.stream().filter(d -> d.groep() == 1).count() == 1);
        expect(fout, naam + " the last layer is not there when shut",
            v.delen.stream().noneMatch(d -> d.groep() == 1 && d.toon()));
        for (Z9Vorm.Deel d : v.delen) {
          // Each hinge must be less than 60 from the vertical axis and have a height strictly
          // between -3 and 80.
          expect(fout, naam + " " + d.naam() + " hinge",
              Math.hypot(d.px(), d.pz()) < 60 && d.py() > -3 && d.py() < 80);
          expect(fout, naam + " " + d.naam() + " opens",
              d.groep() != 0 || (d.open() == 0 && Math.abs(d.dicht()) > 80));
        }
        palet(fout, v);
      } catch (IOException e) { fout.add(naam + ": " + e); }
    }
    expect(fout, "all thirteen " + totaal, totaal < 60000);

    for (String naam : List.of("ezelsoor", "spiegel")) {
      try {
        Z9Vorm v = new Z9Vorm(naam);
        expect(fout, naam, v.vlakken() < 3000);
        palet(fout, v);
        // de voxels van het ezelsoor liggen plat binnen een vierkant van 58
        if (naam.equals("ezelsoor")) for (Z9Vorm.Deel d : v.delen)
          for (int i = 0; i < d.vox().length; i += 4) {
            if (d.vox()[i] < 0 || d.vox()[i] >= 58 || d.vox()[i+1] != 0
                || d.vox()[i+2] < 0 || d.vox()[i+2] >= 58) {
              // The check stops at the first bad voxel of each part, so each part is reported at
              // most once.
              fout.add("outside the square: " + d.naam()); break; }
          }
      } catch (IOException e) { fout.add(naam + ": " + e); }
    }
    finish(helper, fout);
  }

  private static void palet(List<String> fout, Z9Vorm v) {
    for (String s : v.palet) {
      // Strips any block state properties, so "minecraft:oak_stairs[facing=north]" becomes
      // "minecraft:oak_stairs".
      String kaal = s.contains("[") ? s.substring(0, s.indexOf('[')) : s;
      // The parsed state must name the same block, so a palette entry that resolves to some other
      // block is reported.
      expect(fout, v.naam + " block " + s,
          BuiltInRegistries.BLOCK.getKey(Z9Vorm.staat(s).getBlock()).toString().equals(kaal));
    }
  }

  /**
   * Places the first four decor blocks and checks their ids, block entities, shapes, breakability
   * and translations. It then checks that playing every name, valid or not, leaves the placed
   * blocks alone.
   */
  @GuhTest(template = "empty", batch = BATCH_NAME)
  public static void blokken(GameTestHelper helper) {
    ServerLevel sl = helper.getLevel();
    ServerPlayer p = GuhMockPlayer.of(helper);
    Questlog.wisAlles(p);
    List<String> fout = new ArrayList<>();
    var plek = new net.minecraft.core.BlockPos[4];
    var staat = new net.minecraft.world.level.block.state.BlockState[4];
    int[] hoog = new int[4];
    try {
      for (int i = 0; i < 4; i++) {
        Z9DecorBlok b = (Z9DecorBlok) Z9DecorRegistry.ALLE.get(i).get();
        // Lays the four blocks out in a 2 by 2 grid at height 2; for example i = 3 gives (2, 2,
        // 2).
        plek[i] = helper.absolutePos(new net.minecraft.core.BlockPos(1 + i % 2, 2, 1 + i / 2));
        // The height is read before placing so that placing the block can be shown to leave the
        // height map unchanged.
        hoog[i] = sl.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types
            .MOTION_BLOCKING, plek[i].getX(), plek[i].getZ());
        staat[i] = b.defaultBlockState();
        // Flag 3 combines the standard block-update and send-to-clients flags.
        sl.setBlock(plek[i], staat[i], 3);
        String id = BuiltInRegistries.BLOCK.getKey(b).toString();
        expect(fout, id + " id", id.equals("guhs:" + b.soort.id()));
        expect(fout, id + " hook", sl.getBlockEntity(plek[i])
            instanceof Z9DecorBlok.Anker a && a.soort() == b.soort);
        expect(fout, id + " no collision",
            staat[i].getCollisionShape(sl, plek[i]).isEmpty());
        expect(fout, id + " unbreakable, no item",
            staat[i].getDestroySpeed(sl, plek[i]) < 0 && b.asItem() == net.minecraft.world.item.Items.AIR);
        expect(fout, id + " shape", b.soort == Z9DecorBlok.Soort.SLOTBORD
            ? staat[i].getRenderShape() == net.minecraft.world.level.block.RenderShape.MODEL
            : staat[i].getRenderShape()
              == net.minecraft.world.level.block.RenderShape.INVISIBLE
            && staat[i].getShape(sl, plek[i]).isEmpty());
        expect(fout, id + " never in a height map",
            sl.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types
                .MOTION_BLOCKING, plek[i].getX(), plek[i].getZ()) == hoog[i]);
        expect(fout, id + " name", net.minecraft.locale.Language.getInstance()
            .has(b.getDescriptionId()));
      }
      // Thirteen decor states, and 52 board states, which is 13 times 4.
      expect(fout, "13 decors, 13 x 4 boards",
          Z9DecorRegistry.DECOR.get()
              .getStateDefinition().getPossibleStates().size() == 13
          && Z9DecorRegistry.SLOTBORD.get()
              .getStateDefinition().getPossibleStates().size() == 52);

      for (String s : Z9Ids.SPROOKJES) {
        Z9Stand.zetSlot(p, s, true);
        Z9DecorRegistry.speel(p, "slot_" + s);
      }
      Z9Stand.zetEzelsoor(p, true);
      var actie = nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor.ACTIES.get("z9_decor");
      expect(fout, "action", actie != null);
      if (actie != null) {
        // The action gets valid names and also empty and unknown ones; the later checks expect the
        // placed blocks to stay as they were.
        for (String s : List.of("alle", "ezelsoor", "slot_toren",
            "", "niets", "slot_niets")) actie.accept(p, s);
      }
      expect(fout, "what can be played", Z9DecorRegistry.bestaat("alle")
          && Z9DecorRegistry.bestaat("slot_repel")
          && !Z9DecorRegistry.bestaat("slot_x") && !Z9DecorRegistry.bestaat(""));
      // de geplaatste blokken zijn niet veranderd
      for (int i = 0; i < 4; i++)
        expect(fout, "unchanged " + staat[i], sl.getBlockState(plek[i]) == staat[i]);
    } finally {
      // An entry is null if the setup loop threw before it was filled, so only placed blocks are
      // removed.
      for (var b : plek) if (b != null) sl.removeBlock(b, false);
      Questlog.wisAlles(p);
    }
    finish(helper, fout);
  }
}
