/*
 * GameTests that check every zone-5 findable: language keys and looks, the distance rules for
 * picking things up, the tracker target, and the timed stand-still finds. Each test gets a player
 * from speler, which wipes that player's story and quest data. zet then writes quest progress
 * straight into the quest log's NBT, and naar teleports the player. The tests call Vondsten,
 * Z5Haken and QuestStap and assert on the results. Each finally block restores the position and
 * wipes the data again so that tests in the same batch do not share state. zet must come before
 * Vondsten.mist, because mist only reports spots for a quest that is in progress.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.verhaal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.vondst.VondstLook;
import nl.qualero.guhs.feature.vadsrijk.vondst.Vondsten;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Alles te vinden in zone 5: elke look en tip, elke plek, oppakken alleen
 * van dichtbij, en de tracker die je naar een missende plek stuurt.
 */
public class VindbaarZ5GameTests {
  /**
   * Puts all four tests in one batch, which is why each test cleans up after itself.
   */
  private static final String BATCH = "vadsrijk_vindbaar_z5";

  /**
   * Reads a language file from the classpath. The object is used only for has() checks on
   * translation keys.
   */
  private static JsonObject lang(String taal) throws Exception {
    return JsonParser.parseReader(
            new InputStreamReader(
                VindbaarZ5GameTests.class.getResourceAsStream("/assets/guhs/lang/" + taal + ".json"),
                StandardCharsets.UTF_8))
        .getAsJsonObject();
  }

  private static Quest quest(String id) {
    return Quests.van(id);
  }

  /**
   * Overwrites any earlier entry for id. It sets state s to 1, which these tests use for a quest
   * in progress, and stores v as the per-goal counts. For example, zet(p, id, 1, 2, 0, 0) puts
   * goal 0 at 1 and goal 1 at 2.
   */
  private static void zet(ServerPlayer p, String id, int... v) {
    var qs = Questlog.data(p).getCompoundOrEmpty("q");
    // Writing the compound back attaches it in case getCompoundOrEmpty returned a new, detached
    // one.
    Questlog.data(p).put("q", qs);
    var t = new CompoundTag();
    t.putInt("s", 1);
    t.putIntArray("v", v);
    qs.put(id, t);
  }

  private static void naar(ServerPlayer p, BlockPos b) {
    // Adding 0.5 centres the player on the block in X and Z; Y stays at the bottom of the block.
    p.setPos(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
  }

  private static ServerPlayer speler(GameTestHelper helper) {
    var p = GuhMockPlayer.of(helper);
    // Clears both the story registry and the quest log, so leftovers from an earlier test in the
    // batch cannot satisfy a check.
    Z5VerhaalRegistry.vergeet(p);
    Questlog.wisAlles(p);
    return p;
  }

  @GuhTest(template = "empty", batch = BATCH)
  public static void looksTipsEnPlekken(GameTestHelper helper)
      throws Exception {
    var nl = lang("nl_nl");
    var en = lang("en_us");
    var fout = new ArrayList<String>();
    var p = speler(helper);
    int looks = 0;
    for (var q : Quests.alle().values()) {
      if (!q.id().startsWith("z5_")) continue;
      for (var d : q.doelen()) {
        // Gebieden, geheimen en verhoren moeten een look hebben.
        boolean wandel =
            d.type() == Quest.Doel.Type.GEBIED || d.type() == Quest.Doel.Type.GEHEIM || d.doel().startsWith("z5_verhoor:");
        var look = VondstLook.van(d.doel());
        if (look == null) {
          if (wandel) fout.add(q.id() + " " + d.doel() + ": no look");
          continue;
        }
        looks++;
        var tip = VondstLook.tipKey(d.doel());
        // The tip key must exist in both the nl_nl and en_us files.
        if (!nl.has(tip) || !en.has(tip)) fout.add("no tip " + tip);
        // An empty item string means the look has no item, so there is nothing to check in the
        // registry.
        if (!look.item().isEmpty() && !BuiltInRegistries.ITEM.containsKey(Identifier.parse(look.item())))
          fout.add(d.doel() + ": unknown item " + look.item());
        // A goal needs either a registered Vondst or a position from QuestPlek.pos; otherwise it
        // has nowhere to place its mark.
        if (!Vondsten.alle().containsKey(d.doel()) && QuestPlek.pos(null, d.plek()) == null)
          fout.add(d.doel() + ": no spot for the mark");
      }
    }
    // Elke geregistreerde z5-vondst heeft een look en een plaatsnaam per plek.
    for (var e : Vondsten.alle().entrySet()) {
      var doel = e.getKey();
      // This uses contains rather than startsWith, so any key with "z5" anywhere in it is checked.
      if (!doel.contains("z5")) continue;
      if (VondstLook.van(doel) == null) fout.add("registered without a look: " + doel);
      // The soup bowl uses a fixed list of four refugees, because its mist list is empty for a
      // player with no quest, as soepEnVerhoren shows. Other findables with a vind use the spot
      // keys from mist for this fresh player. Everything else has the single spot "plek".
      List<String> ids =
          new ArrayList<>(
              doel.equals("z5_soep:kom")
                  ? List.of(
                      "z5_vluchteling_1", "z5_vluchteling_2", "z5_vluchteling_3", "z5_vluchteling_4")
                  : e.getValue().vind() != null
                      ? e.getValue().mist().apply(p).keySet()
                      : List.of("plek"));
      if (ids.isEmpty()) fout.add(doel + ": no spots");
      for (var id : ids) {
        var k = VondstLook.plekKey(doel, id);
        if (!nl.has(k) || !en.has(k)) fout.add("no place name " + k);
      }
    }
    // The check also fails if there are 30 or fewer looks. Every collected problem appears in the
    // failure message.
    helper.assertTrue(looks > 30 && fout.isEmpty(), looks + " looks; " + fout);
    helper.succeed();
  }

  @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
  public static void allesOpTePakken(GameTestHelper helper) {
    var p = speler(helper);
    var was = p.position();
    try {
      // De jachtjes met eigen plekken lopen af tot de laatste.
      for (var id : List.of("z5_s01_bessen", "z5_s10_wol")) {
        var q = quest(id);
        var d = q.doelen().get(0);
        // With goal 0 reset to 0, mist should list exactly d.n() open spots; for example, n = 5
        // gives 5 entries.
        zet(p, id, 0);
        var over = Vondsten.mist(p, d);
        helper.assertTrue(
            over.size() == d.n(), id + ": all " + d.n() + " spots open: " + over);
        int n = 0;
        for (var e : over.entrySet()) {
          // Van een eind weg niet
          naar(p, e.getValue().offset(0, 0, 200));
          helper.assertTrue(
              !Vondsten.pak(p, d.doel(), e.getKey()), id + " " + e.getKey() + ": not from far away");
          // Ernaast lopen vindt hem nog niet
          naar(p, e.getValue().offset(2, 0, 0));
          Z5Haken.geheimen(p, helper.getLevel());
          helper.assertTrue(
              Questlog.waarde(p, q, 0) == n,
              id + " " + e.getKey() + ": walking up to it does not find it");
          // De tracker stuurt je ertoe
          var s = QuestStap.van(p, q);
          helper.assertTrue(
              e.getValue().equals(s.doel())
                  && s.waar().getContents() instanceof TranslatableContents t
                  && t.getKey().equals("vadsrijk.vondst.volgende"),
              id + ": the tracker goes to the nearest one: " + s.doel());
          helper.assertTrue(Vondsten.pak(p, d.doel(), e.getKey()), id + " " + e.getKey() + ": picked up");
          // The repeated pick must be refused. Because ++n comes after &&, it runs only when that
          // refusal holds; otherwise the assertion fails anyway.
          helper.assertTrue(
              !Vondsten.pak(p, d.doel(), e.getKey()) && Questlog.waarde(p, q, 0) == ++n,
              id + " " + e.getKey() + ": once");
          // Pak je er een, dan stuurt de tracker je naar een andere
          if (n < d.n()) {
            var volgende = QuestStap.van(p, q).doel();
            helper.assertTrue(
                volgende != null
                    && !volgende.equals(e.getValue())
                    && Vondsten.mist(p, d).containsValue(volgende),
                id + ": then the tracker goes to another missing one: " + volgende);
          }
        }
        helper.assertTrue(Questlog.allesKlaar(p, q), id + ": all found");
        // Forgetting the quest here lets the next hunt and the timed check below start from a
        // clean state.
        Questlog.vergeet(p, id);
      }
      // Twintig seconden op de plek staan vindt hem ook.
      var q = quest("z5_s10_wol");
      // Removes the z5_bollen data left by the loop and resets progress to 0, so bol_1 can be
      // found again.
      Questlog.data(p).remove("z5_bollen");
      zet(p, q.id(), 0);
      naar(p, Z5VerhaalPlekken.BOL.get("bol_1"));
      // Each geheimen call counts as half a second here: 39 calls must not find the spot, and the
      // 40th (40 × 0.5 s = 20 s) must.
      for (int i = 0; i < 39; i++) Z5Haken.geheimen(p, helper.getLevel());
      helper.assertTrue(Questlog.waarde(p, q, 0) == 0, "not yet");
      Z5Haken.geheimen(p, helper.getLevel());
      helper.assertTrue(Questlog.waarde(p, q, 0) == 1, "20 s on the spot: found");
    } finally {
      // Restores the player's position even if an assertion threw.
      p.setPos(was.x, was.y, was.z);
      Z5VerhaalRegistry.vergeet(p);
      Questlog.wisAlles(p);
    }
    helper.succeed();
  }

  @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
  public static void klikDingen(GameTestHelper helper) {
    var p = speler(helper);
    var was = p.position();
    try {
      // Elk klikding staat bij zijn plek en telt als vondst.
      for (var e : Z5VerhaalPlekken.KLIK.entrySet()) {
        // Click goals are named "poi:" followed by the KLIK key.
        var doel = "poi:" + e.getKey();
        var poi = Z5VerhaalPlekken.poi(e.getKey());
        // The entity or block position must lie within 4 blocks of the spot the tracker uses.
        helper.assertTrue(poi.closerThan(e.getValue(), 4),
            doel + ": the thing is right at its spot: " + poi + " " + e.getValue());
        // Takes the first quest with this goal; orElseThrow fails the test if no quest uses it.
        var q =
            Quests.alle().values().stream()
                .filter(x -> x.doelen().stream().anyMatch(d -> d.doel().equals(doel)))
                .findFirst()
                .orElseThrow();
        // Eerdere doelen klaar
        int i = q.doelen().indexOf(q.doelen().stream().filter(d -> d.doel().equals(doel)).findFirst().orElseThrow());
        int[] v = new int[q.doelen().size()];
        for (int j = 0; j < i; j++) v[j] = q.doelen().get(j).n();
        zet(p, q.id(), v);
        naar(p, poi);
        // Even with the player standing on the poi, the tracker must aim at the KLIK position.
        helper.assertTrue(e.getValue().equals(QuestStap.van(p, q).doel()), doel + ": the tracker points at the thing itself");
        // Klikken telt
        helper.assertTrue(Vondsten.pak(p, doel, "plek") && Questlog.doelKlaar(p, q, i), doel + ": clicked");
        // En gewoon twintig seconden naast zijn ding staan, telt ook
        zet(p, q.id(), v.clone());
        // Forty calls of plekken make up the 20 seconds that count as a find.
        for (int k = 0; k < 40; k++) Z5Haken.plekken(p, helper.getLevel());
        helper.assertTrue(Questlog.doelKlaar(p, q, i), doel + ": 20 s at the spot counts too");
        Questlog.vergeet(p, q.id());
      }
      // De aanwijzingen en Flap zijn onderweg ook gegeven.
      helper.assertTrue(Z5Speurwerk.heeft(p, "haren") && Z5Speurwerk.heeft(p, "bevelbrief")
          && Z5Speurwerk.heeft(p, "logboek") && !Z5Haken.eenmaligNog(p, "flap"), "the clues and Flap were given");
    } finally {
      p.setPos(was.x, was.y, was.z);
      Z5VerhaalRegistry.vergeet(p);
      Questlog.wisAlles(p);
    }
    helper.succeed();
  }

  @GuhTest(template = "empty", batch = BATCH)
  public static void soepEnVerhoren(GameTestHelper helper) {
    var p = speler(helper);
    try {
      // Zonder actieve quest geen soep.
      var q = quest("z5_hq04_soep");
      var kom = q.doelen().get(1);
      // With no quest entry, mist reports no refugees.
      helper.assertTrue(Vondsten.mist(p, kom).isEmpty(), "no quest: no soup");
      // Met de quest missen vier vluchtelingen een kom
      zet(p, q.id(), 1, 0, 0, 0);
      helper.assertTrue(Vondsten.mist(p, kom).size() == 4, "four refugees: " + Vondsten.mist(p, kom));
      // Twee hebben er al een, en zitten dus niet meer in de stap
      var soep = Questlog.map(p, "z5_soep");
      soep.putBoolean("z5_vluchteling_1", true);
      soep.putBoolean("z5_vluchteling_3", true);
      zet(p, q.id(), 1, 2, 0, 0);
      helper.assertTrue(
          Vondsten.mist(p, kom).keySet().equals(Set.of("z5_vluchteling_2", "z5_vluchteling_4")),
          "the two without a bowl");
      // De tracker wijst naar een van de vluchtelingen zonder kom
      var doel = QuestStap.van(p, q).doel();
      helper.assertTrue(Vondsten.mist(p, kom).containsValue(doel), "the tracker goes to one of them: " + doel);
      // Eerst de lessenaar, daarna de archivaris.
      var mol = quest("z5_hq03_mol");
      var inkt = mol.doelen().get(2);
      // With goal 1 (the lectern) still at 0, inkt has no spots yet and the tracker points at the
      // lectern.
      zet(p, mol.id(), 1, 0, 0, 0, 0, 0);
      helper.assertTrue(
          Vondsten.mist(p, inkt).isEmpty()
              && QuestStap.van(p, mol).doel().equals(Z5VerhaalPlekken.KLIK.get("z5_lessenaar")),
          "first the lectern");
      // Once the lectern goal is at 1, inkt gets its single "plek" spot, the archivist, and the
      // tracker follows it.
      zet(p, mol.id(), 1, 1, 0, 0, 0, 0);
      helper.assertTrue(
          Vondsten.mist(p, inkt).size() == 1
              && QuestStap.van(p, mol).doel().equals(Vondsten.mist(p, inkt).get("plek")),
          "then the archivist");
      // Het oog-jachtje heeft zijn eigen tracker-doel: de telescoop.
      var oog = quest("z5_s04_oog");
      // With goal 0 in progress, this hunt's tracker points at the fixed telescope position.
      zet(p, oog.id(), 1, 0);
      helper.assertTrue(
          Z5VerhaalPlekken.TELESCOOP.equals(QuestStap.van(p, oog).doel()), "the tracker points at the telescope");
    } finally {
      // No position is saved in this test, so cleanup only wipes the story and quest data.
      Z5VerhaalRegistry.vergeet(p);
      Questlog.wisAlles(p);
    }
    helper.succeed();
  }
}
