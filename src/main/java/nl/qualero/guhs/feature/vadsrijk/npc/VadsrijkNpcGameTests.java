/*
 * Game tests that drive the NPC story layer through its public entry points with a mock server
 * player, then assert on quest progress, NPC markers, tracker steps and the travel map. One test
 * checks the loaded quest data alone, and the others clear the player's quest log before they
 * start. The longest test walks the zone-1 main line quest by quest, asking QuestStap after each
 * step where the tracker points. The helpers check and sleutels verify that every translation key
 * in a step's texts exists. The travel test swaps the static QuestMotor.VLIEG_TEST hook for a
 * recorder and restores it in a finally block.
 */
package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.ProefKlodder;
import nl.qualero.guhs.feature.vadsrijk.menu.MenuServer;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoortConfig;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** Gametests voor de NPC-verhaallaag. */
public class VadsrijkNpcGameTests {

  private static final String BATCH = "vadsrijk_npc";

  /** De verhaaldata: hoofd + zij, hun NPC's en hun gebied/voorwerp. */
  @GuhTest(template = "empty", batch = BATCH)
  public static void questDataKlopt(GameTestHelper helper) {
    // A lower bound of 40 only proves that quest data was read at all; the message prints the real
    // count.
    helper.assertTrue(
      Quests.alle().size() >= 40,
      "the quests were read: " + Quests.alle().size()
    );
    // Main quests are counted by the hoofd flag, while side quests are counted by soort ZIJ.
    long hoofd =
      Quests.alle()
        .values()
        .stream()
        .filter(Quest::hoofd)
        .count();
    long zij =
      Quests.alle()
        .values()
        .stream()
        .filter(q -> q.soort() == Quest.Soort.ZIJ)
        .count();
    // Both thresholds are minimums, so adding quests never fails this check.
    helper.assertTrue(hoofd >= 10 && zij >= 20, "~10 main and ~20 side quests: " + hoofd + "/" + zij);
    // Every quest must name a giver and a hand-in NPC that Npcs.van can resolve.
    for (Quest q : Quests.alle().values()) {
      helper.assertTrue(
        Npcs.van(q.gever()) != null && Npcs.van(q.inleveren()) != null,
        q.id() + ": its NPCs exist"
      );
      for (Quest.Doel d : q.doelen()) {
        // A "poi:" target is valid if either NpcPlekken.poi or QuestPlek.POI knows the name after
        // the four-character prefix; "poi:kampplein", for example, is looked up as "kampplein".
        if (d.doel().startsWith("poi:")) helper.assertTrue(
          NpcPlekken.poi(d.doel().substring(4)) != null ||
          QuestPlek.POI.containsKey(d.doel().substring(4)),
          q.id() + ": poi " + d.doel()
        );
        // A collect objective is rejected when its id resolves to Items.AIR, which is taken as an
        // unknown item.
        if (d.type() == Quest.Doel.Type.VERZAMEL) helper.assertTrue(
          Questlog.item(d.doel()) != Items.AIR,
          q.id() + ": item " + d.doel()
        );
      }
    }
    helper.succeed();
  }

  /** Doelvoortgang via haken en meldingen. */
  @GuhTest(template = "empty", batch = BATCH)
  public static void voortgangViaHaken(GameTestHelper helper) {
    ServerPlayer p = GuhMockPlayer.of(helper);
    // The log is cleared so progress left on the player does not make doelKlaar pass early.
    Questlog.wisAlles(p);
    // Een gebied betreden telt voor het gebiedsdoel.
    Quest q6 = Quests.van("hq06_zwamzoet");
    Questlog.neemAan(p, q6);
    // Calls every registered area-entered hook with "haven", the same route real movement takes,
    // so objective 0 of hq06 completes while its talk objective stays open.
    Haken.GEBIED_BETREDEN.forEach(h -> h.accept(p, "haven"));
    helper.assertTrue(
      Questlog.doelKlaar(p, q6, 0) && !Questlog.allesKlaar(p, q6),
      "arriving at the haven counts, the talk not yet"
    );
    // kampvuur in het kamp (regio uit VadsrijkZones).
    Quest q4 = Quests.van("hq04_kampvuur");
    Questlog.neemAan(p, q4);
    // Passes the campfire hooks the camp region that VadsrijkZones.kamp returns for these
    // arguments.
    Haken.KAMPVUUR.forEach(h -> h.accept(p, VadsrijkZones.kamp(5, 65, 1020)));
    helper.assertTrue(
      Questlog.doelKlaar(p, q4, 0),
      "a campfire in Knuffelkamp counts"
    );
    // verslagen: een proefklodder vult zijn bestiarium-pagina.
    ProefKlodder k = KernRegistry.PROEFKLODDER
      .get()
      .create(helper.getLevel(), EntitySpawnReason.EVENT);
    // create may return null, so the assert stops the test before snapTo would be called on it.
    helper.assertTrue(k != null, "a test klodder");
    k.snapTo(p.getX(), p.getY(), p.getZ());
    // Fires the defeat hooks with the player as the only one in the credited set.
    Haken.VERSLAGEN.forEach(h -> h.accept(new Haken.Verslagen(k, Set.of(p))));
    // The bestiary map "wezens" is keyed by entity id; one defeat must read exactly 1.
    helper.assertTrue(
      Questlog.map(p, "wezens").getIntOr("guhs:vr_proefklodder", 0) == 1,
      "the bestiary page of the test klodder"
    );
    // opvrolijk: klodders in de Klodderweide tellen, tot het doel vol is.
    Quest q12zw = Quests.van("z12_kleuren");
    Questlog.neemAan(p, q12zw);
    // Fifteen single increments, each matched only when the mob is a klodder in klodderweide.
    for (int i = 0; i < 15; i++) Questlog.tel(
      p,
      Quest.Doel.Type.OPVROLIJK,
      d -> NpcHaken.pastMob(d.doel(), "guhs:vr_mob_klodder", "klodderweide"),
      1
    );
    // Een mob die niet van binnen de zone is (sporenwoud): mag niet tellen.
    Questlog.tel(
      p,
      Quest.Doel.Type.OPVROLIJK,
      d -> NpcHaken.pastMob(d.doel(), "guhs:vr_mob_klodder", "sporenwoud"),
      1
    );
    // Requiring exactly 15 after the extra sporenwoud call proves that the out-of-zone mob was not
    // counted.
    helper.assertTrue(
      Questlog.waarde(p, q12zw, 0) == 15 && Questlog.allesKlaar(p, q12zw),
      "15 in the Klodderweide, capped"
    );
    // De spion-quest: alle aanwijzingen vinden zet de quest aan en het
    // eerste doel klaar.
    Quest spion = Quests.van("geheim_spion");
    // Reports every clue in NpcPlekken.AANWIJZING under "aanwijzingen", passing its key and
    // position; the message expects five.
    for (Map.Entry<String, BlockPos> e : NpcPlekken.AANWIJZING.entrySet()) NpcHaken.vind(
      p,
      helper.getLevel(),
      "aanwijzingen",
      e.getKey(),
      e.getValue()
    );
    // The spy quest was never accepted with neemAan, so this checks that finding the clues alone
    // activates it and completes objective 0.
    helper.assertTrue(
      Questlog.actief(p, spion.id()) && Questlog.doelKlaar(p, spion, 0),
      "5 clues: the spy quest is on and its clues done"
    );
    // Nu mag Akim ontmaskerd worden; dat doel telt, het vangen nog niet.
    helper.assertTrue(
      QuestMotor.klaarVoorOntmaskeren(p) && Verhaal.magOntmaskeren(p),
      "Akim may be unmasked now"
    );
    // The unmask objective (1) already counts at this point, while the capture objective (2) must
    // still be open.
    helper.assertTrue(
      Questlog.doelKlaar(p, spion, 1) && !Questlog.doelKlaar(p, spion, 2),
      "unmasking counted (bazen's right-click test)"
    );
    // Capture is reported through NpcApi.meld; afterwards marker 3, the hand-in "?", must hang
    // over the grootmeester.
    NpcApi.meld(p, "spion", "gevangen");
    helper.assertTrue(
      Questlog.allesKlaar(p, spion) && NpcMarkers.marker(p, "grootmeester") == 3,
      "caught: back to the Grootmeester (?)"
    );
    // Cleared again so the quests accepted here do not stay on the mock player.
    Questlog.wisAlles(p);
    helper.succeed();
  }

  /** Inleveren en afronden zet 'zone1_klaar'. */
  @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
  public static void inleverenEnZone1Klaar(GameTestHelper helper) {
    ServerPlayer p = GuhMockPlayer.of(helper);
    Questlog.wisAlles(p);
    // The spawned entity only acts as the cook once stelIn gives it the "kok" profile.
    RijkGuh kok = helper.spawn(NpcRegistry.GUH.get(), new BlockPos(2, 1, 2));
    kok.stelIn(Npcs.van("kok"));
    Quest q1 = Quests.van("hq01_welkom");
    // Marker 2 is the gold "!" of a quest that is available but not yet accepted.
    helper.assertTrue(
      Questlog.beschikbaar(p, q1) &&
      NpcMarkers.marker(p, "rekruteerder") == 2,
      "the sergeant has a gold !"
    );
    Questlog.neemAan(p, q1);
    // Counts the kampplein area objective directly instead of moving the player.
    Questlog.tel(
      p,
      Quest.Doel.Type.GEBIED,
      d -> d.doel().equals("poi:kampplein"),
      1
    );
    // Marker 4 is the talk "?", which is distinct from 3, the hand-in "?".
    helper.assertTrue(
      NpcMarkers.marker(p, "kok") == 4,
      "the cook shows a ? (talk)"
    );
    // One right-click must both complete hq01 and make hq02 available.
    QuestMotor.klik(p, kok);
    helper.assertTrue(
      Questlog.klaar(p, q1.id()),
      "talking to the cook finished hq01"
    );
    helper.assertTrue(
      Questlog.beschikbaar(p, Quests.van("hq02_pad")),
      "and opened hq02"
    );
    // Drops what QuestMotor holds for this player before the next NPC is clicked.
    QuestMotor.vergeet(p);

    RijkGuh gm = helper.spawn(
      NpcRegistry.GUH.get(),
      new BlockPos(4, 1, 2)
    );
    gm.stelIn(Npcs.van("grootmeester"));
    Quest q12 = Quests.van("hq12_schaduw");
    Questlog.neemAan(p, q12);
    helper.assertTrue(!NpcApi.zone1Klaar(p), "not done yet");
    // Gives the player the pin item before clicking the grootmeester, after which hq12 must be
    // complete.
    Questlog.geef(
      p,
      new net.minecraft.world.item.ItemStack(
        Questlog.item("guhs:vr_npc_mika_speldje")
      )
    );
    QuestMotor.klik(p, gm);
    helper.assertTrue(Questlog.klaar(p, q12.id()), "hq12 handed in");
    // Completing hq12 is not enough: zone1Klaar and the zone1_klaar flag in extra("npc") are only
    // expected after afronden.
    QuestMotor.afronden(p);
    helper.assertTrue(
      NpcApi.zone1Klaar(p) &&
      Spelers.data(p).extra("npc").getBooleanOr("zone1_klaar", false),
      "the cliffhanger set zone1_klaar in extra(\"npc\")"
    );
    Questlog.wisAlles(p);
    helper.succeed();
  }

  /**
   * Loop de hele zone-1-hoofdlijn af en toets na elke stap dat de volger op
   * de juiste quest staat, een stap met tekst en doelplek toont, en de gever
   * of inleveraar bij naam noemt.
   */
  @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
  public static void hoofdlijnHeeftAltijdWieEnWaar(GameTestHelper helper) {
    ServerPlayer p = GuhMockPlayer.of(helper);
    Questlog.wisAlles(p);
    // Begin op level 1.
    Spelers.zetLevel(p, 1);
    // The quests are visited in the iteration order of Quests.alle(), and each pass expects the
    // tracker to point at the next one in that order.
    List<Quest> hoofd =
      Quests.alle()
        .values()
        .stream()
        .filter(Quest::hoofd)
        .filter(q -> ZoneBoeken.zoneVan(q.id()) == 1)
        .toList();
    // An exact count of 19; the message lists what makes up the total.
    helper.assertTrue(
      hoofd.size() == 19,
      "19 main quests (12 + the element quiz + 1.10.1 Opruimen"
      + " + 1.10.4: Knutsel's lesson 3, the temple key 2): " + hoofd.size()
    );
    // Counts offers, objectives and hand-ins walked; the end only requires more than 30.
    int stappen = 0;
    for (Quest q : hoofd) {
      QuestStap s = QuestStap.hoofdlijn(p);
      helper.assertTrue(
        s != null && s.quest().equals(q.id()),
        "the tracker is at " + q.id() + ": " + (s == null ? null : s.quest())
      );
      // Aannemen; onder het vereiste level wijst de volger eerst de
      // levelpoort aan.
      if (!Questlog.actief(p, q.id())) {
        // Below the required level the step must name the level key in wat and the giver in waar;
        // the level is then raised to exactly q.lv() and the step read again.
        if (Spelers.level(p) < q.lv()) {
          check(helper, s, q.id() + " level gate", true);
          helper.assertTrue(
            sleutels(s.wat()).contains("vadsrijk.npc.stap.level") &&
            sleutels(s.waar()).contains(Npcs.van(q.gever()).naamKey()),
            q.id() + ": the level gate names the level and then the giver"
          );
          Spelers.zetLevel(p, q.lv());
          s = QuestStap.hoofdlijn(p);
        }
        check(helper, s, q.id() + " offer", true);
        helper.assertTrue(
          sleutels(s.wat()).contains(Npcs.van(q.gever()).naamKey()),
          q.id() + ": go to the giver, by name"
        );
        // Quests with auto set are exempt from the gold "!" check.
        helper.assertTrue(
          q.auto() || NpcMarkers.marker(p, q.gever()) == 2,
          q.id() + ": the giver shows the gold !"
        );
        Questlog.neemAan(p, q);
        stappen++;
      }
      // De doelen, één voor één.
      for (int i = 0; i < q.doelen().size(); i++) {
        // Objectives that are already complete are skipped, so they add nothing to stappen.
        if (Questlog.doelKlaar(p, q, i)) continue;
        QuestStap d = QuestStap.hoofdlijn(p);
        Quest.Doel doel = q.doelen().get(i);
        // A LEVEL objective has no spot to point at, so plek is false only there.
        check(
          helper,
          d,
          q.id() + " objective " + i + " (" + doel.type() + ")",
          doel.type() != Quest.Doel.Type.LEVEL // wachten heeft terecht geen spoor
        );
        // The where-text of a talk objective must contain the key "vadsrijk.npc.plek.npc."
        // followed by the NPC id.
        if (doel.type() == Quest.Doel.Type.PRAAT) helper.assertTrue(
          sleutels(d.waar())
            .contains("vadsrijk.npc.plek.npc." + doel.doel()),
          q.id() + ": where " + doel.doel() + " is"
        );
        // Zelf doen: voorwerpen geven, anders de eindstand direct zetten.
        if (doel.type() == Quest.Doel.Type.VERZAMEL) Questlog.geef(
          p,
          new net.minecraft.world.item.ItemStack(
            Questlog.item(doel.doel()),
            doel.n()
          )
        );
        else {
          // Other types are completed by overwriting progress: read the array, set entry i to the
          // target n (n=3 gives v[i]=3), and write it back.
          int[] v = Questlog.v(p, q);
          v[i] = doel.n();
          Questlog.zetV(p, q, v);
        }
        stappen++;
      }
      QuestStap in = QuestStap.hoofdlijn(p);
      check(helper, in, q.id() + " hand-in", true);
      helper.assertTrue(
        sleutels(in.wat()).contains(
          Npcs.van(q.inleveren()).naamKey()
        ),
        q.id() + ": hand in to " + q.inleveren() + ", by name"
      );
      helper.assertTrue(
        NpcMarkers.marker(p, q.inleveren()) == 3,
        q.id() + ": a ? over " + q.inleveren()
      );
      Questlog.voltooi(p, q);
      // A completion action starting with "start:" is run through doeActie to open the next quest,
      // and hq04 chains to hq05 by an explicit neemAan.
      if (q.actieKlaar().startsWith("start:")) QuestMotor.doeActie(
        p,
        q.actieKlaar(),
        null
      );
      else if (q.id().equals("hq04_kampvuur")) Questlog.neemAan(
        p,
        Quests.van("hq05_klodderreus")
      );
      stappen++;
    }
    // Daarna staat de volger op niets of op zone 2.
    QuestStap na = QuestStap.hoofdlijn(p);
    // After the last zone-1 quest the tracker shows nothing or a quest whose id starts with "z2_".
    helper.assertTrue(
      (na == null || na.quest().startsWith("z2_")) &&
      Questlog.klaar(p, "hq12_schaduw"),
      "the zone-1 main story is done"
    );
    // The history of finished main steps must hold exactly the 19 quests walked.
    helper.assertTrue(
      QuestStap.hoofdGedaan(p).size() == 19,
      "19 steps of history (1.10.1: + Opruimen; 1.10.4: + 3 Knutsel lesson"
      + " steps + 2 craft steps): " + QuestStap.hoofdGedaan(p).size()
    );
    helper.assertTrue(stappen > 30, "walked " + stappen + " steps");
    Questlog.wisAlles(p);
    helper.succeed();
  }

  /**
   * Een volg-stap heeft altijd tekst, alle vertaalsleutels bestaan (ook de
   * geneste), en waar gevraagd is er een plek om naar te wijzen.
   */
  private static void check(
    GameTestHelper h,
    QuestStap s,
    String waar,
    boolean plek
  ) {
    // When s is null the assert stops the test, so s.wat() is never reached.
    h.assertTrue(s != null, waar + ": a step");
    // Both texts must be non-blank, and every key they contain, including nested ones, must exist
    // in the loaded Language.
    for (Component c : new Component[] { s.wat(), s.waar() }) {
      h.assertTrue(!c.getString().isBlank(), waar + ": empty text");
      for (String k : sleutels(c)) h.assertTrue(
        net.minecraft.locale.Language.getInstance().has(k),
        waar + ": missing text " + k
      );
    }
    // The spot is only required when the caller passes plek as true.
    h.assertTrue(
      !plek || s.doel() != null,
      waar + ": the tracker has a spot to point at"
    );
  }

  /**
   * Recursively gathers the key of translatable content, of any Component arguments and of all
   * siblings; non-Component arguments are ignored. For example, key "a" with argument key "b" and
   * sibling key "c" yields {a, b, c}, while a plain literal yields an empty set.
   */
  private static Set<String> sleutels(Component c) {
    Set<String> l = new HashSet<>();
    if (
      c.getContents() instanceof
      net.minecraft.network.chat.contents.TranslatableContents t
    ) {
      l.add(t.getKey());
      for (Object a : t.getArgs()) if (a instanceof Component x) l.addAll(
        sleutels(x)
      );
    }
    for (Component x : c.getSiblings()) l.addAll(sleutels(x));
    return l;
  }

  /**
   * Kapiteins openen de reiskaart; alleen ontdekte, open plekken vliegen, en
   * een lopende quest geeft een reiskeuze in het gesprek.
   */
  @GuhTest(template = "empty", batch = BATCH)
  public static void reisKeuzes(GameTestHelper helper) {
    ServerPlayer p = GuhMockPlayer.of(helper);
    Questlog.wisAlles(p);
    Spelers.zetLevel(p, 5);
    List<String> gevlogen = new ArrayList<>();
    // The static hook is replaced by a recorder of destination strings of the form "from>to"; the
    // finally block resets it to null.
    QuestMotor.VLIEG_TEST = (x, w) -> gevlogen.add(w);
    try {
      RijkGuh kap = helper.spawn(
        NpcRegistry.GUH.get(),
        new BlockPos(1, 1, 1)
      );
      kap.stelIn(Npcs.van("kapitein"));
      QuestMotor.klik(p, kap);
      helper.assertTrue(
        Reiskaart.openSinds(p.getUUID()) != null,
        "the captain opens the travel map"
      );
      // Het kamp is open, Zwamzoet en Kandijkom nog niet ontdekt.
      helper.assertTrue(
        Reiskaart.plek(p, "knuffelkamp").staat() != 2,
        "the camp is always open"
      );
      helper.assertTrue(
        Reiskaart.plek(p, "zwamzoet").staat() == 2 &&
        Reiskaart.plek(p, "kandijkom").staat() == 2,
        "Zwamzoet and Kandijkom not discovered yet"
      );
      // Zone 3 en 4 zijn teasers.
      helper.assertTrue(
        Reiskaart.plek(p, "schemerwortel").staat() == 3 &&
        Reiskaart.plek(p, "lampionkust").staat() == 3,
        "zone 3 and 4 are teasers"
      );
      // Een onontdekte plek vliegt niet.
      Reiskaart.kiesVoorTest(p, "zwamzoet");
      helper.assertTrue(gevlogen.isEmpty(), "an undiscovered place does not fly");
      // Quest hq06: het gesprek krijgt de Zwamzoet-keuze erbij,
      // en die vliegt als je 'm kiest.
      Questlog.neemAan(p, Quests.van("hq06_zwamzoet"));
      QuestMotor.klik(p, kap);
      helper.assertTrue(
        QuestMotor.reisOpen(p).equals(List.of("zwamzoet")),
        "hq06 running: the choice is there: " + QuestMotor.reisOpen(p)
      );
      // Index 80 is the travel choice the dialogue adds while hq06 runs, and it flies from
      // "kapitein".
      QuestMotor.kiesVoorTest(p, 80);
      helper.assertTrue(
        gevlogen.equals(List.of("kapitein>zwamzoet")),
        "choosing it flies: " + gevlogen
      );
      // Het kaart-antwoord (index 79) opent de kaart, en vanaf die kaart vliegt hij ook.
      QuestMotor.klik(p, kap);
      // Index 79 is the map answer, which opens the map instead of flying.
      QuestMotor.kiesVoorTest(p, 79);
      helper.assertTrue(
        Reiskaart.openSinds(p.getUUID()) != null,
        "the dialogue's map choice opens the map"
      );
      Reiskaart.kiesVoorTest(p, "zwamzoet");
      helper.assertTrue(
        gevlogen.get(gevlogen.size() - 1).equals("kaart>zwamzoet"),
        "the map flies too: " + gevlogen
      );
      // Een tweede keuze zonder de kaart opnieuw te openen vliegt niet.
      Reiskaart.kiesVoorTest(p, "knuffelkamp");
      helper.assertTrue(
        gevlogen.size() == 2,
        "a map choice only counts right after opening it at an airship NPC"
      );
      // Kandijkom: de luchtschipper vliegt er pas vanaf level 20 heen.
      RijkGuh pil = helper.spawn(
        NpcRegistry.GUH.get(),
        new BlockPos(2, 1, 1)
      );
      pil.stelIn(Npcs.van("luchtschipper"));
      // Sets the flag directly so the level lock, not zone-1 progress, decides whether Kandijkom
      // is open.
      Questlog.zetVlag(p, "zone1_klaar", true);
      QuestMotor.klik(p, pil);
      // reisSlot returns the translation key of the lock reason, here the level requirement.
      helper.assertTrue(
        Reiskaart.plek(p, "kandijkom").staat() == 2 &&
        "vadsrijk.npc.reis.slot.kandijkom_level".equals(QuestMotor.reisSlot(p, "kandijkom")),
        "Kandijkom locked below lv 20"
      );
      Reiskaart.kiesVoorTest(p, "kandijkom");
      helper.assertTrue(gevlogen.size() == 2, "locked Kandijkom does not fly");
      Spelers.zetLevel(p, 20);
      // The map is reopened so the new level is taken into account before choosing.
      QuestMotor.klik(p, pil); // opnieuw openen met het nieuwe level
      Reiskaart.kiesVoorTest(p, "kandijkom");
      helper.assertTrue(
        gevlogen.get(gevlogen.size() - 1).equals("kaart>kandijkom"),
        "lv 20: Kandijkom flies: " + gevlogen + " (lv "
          + Spelers.level(p) + ", slot " + QuestMotor.reisSlot(p, "kandijkom")
          + ", hier " + Reiskaart.hier(p) + ", kaart open "
          + Reiskaart.openSinds(p.getUUID()) + ")"
      );
      // Ook de Kandijkom-kapitein biedt reizen en opent de kaart.
      List<String> regels = QuestMotor.reisDoelen(p, "z2_kapitein");
      helper.assertTrue(
        regels.equals(List.of("zwamzoet", "knuffelkamp")),
        "Kandijkom captain's lines"
      );
      RijkGuh pool = helper.spawn(
        NpcRegistry.GUH.get(),
        new BlockPos(3, 1, 1)
      );
      pool.stelIn(Npcs.van("z2_kapitein"));
      QuestMotor.klik(p, pool);
      helper.assertTrue(
        Reiskaart.openSinds(p.getUUID()) != null,
        "the Kandijkom captain opens the map too"
      );
    } finally {
      // Resetting the hook and forgetting the motor and map state happen even when an assert
      // fails, so nothing is left on the player.
      QuestMotor.VLIEG_TEST = null;
      QuestMotor.vergeet(p);
      Reiskaart.vergeet(p.getUUID());
    }
    helper.succeed();
  }

}
