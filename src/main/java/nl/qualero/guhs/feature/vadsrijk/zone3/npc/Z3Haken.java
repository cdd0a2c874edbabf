/*
 * Wires Zone 3 into the shared NPC and quest layers. registreer adds handlers to hook lists and
 * action maps for boss kills, area entry, NPC clicks, route rewriting, quest-robot steps and scene
 * checks; vindbaar declares the hidden finds and which of them are current targets. tick acts on
 * one server tick in ten and runs stap for every non-spectator in Zone 3 who is not in a scene;
 * stap runs plekken, verhaal and geheimen in that order. Per-player state lives in questlog
 * compound maps (one per find kind, GROT for lit cave lanterns, GEGEVEN for one-time flags), plus
 * the in-memory VAHOEGNIR_START throttle; vergeet removes all of them.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.npc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.imker.ImkerVerhaal;
import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.ZonePools;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcHaken;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRollen;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.questlopen.QlHaken;
import nl.qualero.guhs.feature.vadsrijk.questrobot.QuestRobot;
import nl.qualero.guhs.feature.vadsrijk.vondst.Vondsten;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * Koppelt Zone 3 aan de NPC-laag: kernhaken, quest-motor, route, quest-robot
 * en de verborgen vondsten.
 */
public final class Z3Haken {

  /**
   * Only static members; the class is never instantiated.
   */
  private Z3Haken() {
  }

  // ==== Vondst-tellers (per soort een eigen map in het questlog) ====
  public static final String KNUFFELS = "z3_knuffels";
  /**
   * Each of these names is both the questlog map that records found ids and the switch case in
   * vind. The goal string "teller:" plus the name is what vraagtKlik and vind match quest goals
   * against.
   */
  public static final String AANWIJZINGEN = "z3_aanwijzingen";
  public static final String SCHATTEN = "z3_schatten";
  public static final String RELIEFS = "z3_reliefs";
  public static final String KUIKENS = "z3_kuikens";
  public static final String LICHTJES = "z3_lichtjes";
  /**
   * GROT is written by verhaal when a cave lantern is lit, not by vind, and read by the
   * "z3_grotlantaarn:aan" target to list lanterns that are still dark.
   */
  public static final String GROT = "z3_grotlantaarns";

  /** Eenmalige vlaggen (beloningen, scènes die maar één keer mogen lopen). */
  public static final String GEGEVEN = "z3_gegeven";

  // ==== Quest-id's ====
  public static final String HQ01 = "z3_hq01_boom";
  /**
   * Quest ids used with doelKlaar and Questlog.actief; goal indexes in the checks below refer to
   * positions in each quest's doelen list.
   */
  public static final String HQ02 = "z3_hq02_bezoek";
  public static final String HQ03 = "z3_hq03_pluimstal";
  public static final String HQ04 = "z3_hq04_vlekken";
  public static final String HQ05 = "z3_hq05_nest";
  public static final String HQ06 = "z3_hq06_voetjes";
  public static final String HQ07 = "z3_hq07_hangnest";
  public static final String HQ08 = "z3_hq08_werf";
  public static final String HQ09 = "z3_hq09_spiraal";
  public static final String HQ10 = "z3_hq10_piepvel";
  public static final String HQ11 = "z3_hq11_wortel";
  public static final String HQ12 = "z3_hq12_duister";
  public static final String HQ13 = "z3_hq13_hart";
  public static final String HQ14 = "z3_hq14_vahoegnir";
  public static final String HQ15 = "z3_hq15_hoogvads";

  /** Deel van het mob-type-pad → NPC-id van die baas. */
  static final String[][] BAZEN = {
      {"taleggio", "z3_taleggio"},
      {"brokkel", "z3_brokkel"},
      {"roquefort", "z3_roquefort"},
      {"wortelwurger", "z3_wortelwurger"},
      {"bleu", "z3_bleu"},
      {"piepvel", "z3_piepvel"},
      {"imker", "z3_imker"},
      {"kruinroofvogel", "z3_kruinroofvogel"},
      {"nestwachter", "z3_nestwachter"},
  };

  /** Tick waarop Vahoegnir per speler het laatst gestart is. */
  private static final Map<UUID, Long> VAHOEGNIR_START = new ConcurrentHashMap<>();

  /**
   * Entry point for the zone; it appends handlers to shared hook collections, so it is meant to
   * run once during setup.
   */
  static void registreer() {
    // The finds and targets are declared before any hook that can lead to vind or Vondsten lookups
    // is attached.
    vindbaar();
    Haken.VERSLAGEN.add(Z3Haken::verslagen);
    Haken.GEBIED_BETREDEN.add(Z3Haken::gebied);
    QuestMotor.KLIK_VOOR.add(Z3Haken::klikVoor);
    // Every action lambda ignores its second argument and acts only on the player.
    QuestMotor.ACTIES.put("z3_vlieg", (p, a) -> Z3Verhaal.vlieg(p));
    QuestMotor.ACTIES.put("z3_bam", (p, a) -> Z3Verhaal.bam(p));
    QuestMotor.ACTIES.put("z3_starter", (p, a) -> starter(p));
    // Sets the quest flag first, then runs the role action and tells the player the lift is open.
    QuestMotor.ACTIES.put("z3_honinglift", (p, a) -> {
      Questlog.zetVlag(p, "z3_honinglift", true);
      NpcRollen.doe("z3_honinglift_open", p, "");
      p.sendSystemMessage(Component.translatable("vadsrijk.z3npc.honinglift.open")
          .withStyle(ChatFormatting.GOLD));
    });
    QuestMotor.ACTIES.put("z3_hq14", (p, a) -> {
      // Neemt de Vahoegnir-quest aan als die nog niet loopt, en start de rit.
      Quest q = Quests.van(HQ14);
      // The quest is accepted only when its status is 0; an unknown quest id skips acceptance, but
      // the ride still starts.
      if (q != null && Questlog.status(p, q.id()) == 0) Questlog.neemAan(p, q);
      Z3Verhaal.rit(p);
    });
    QuestMotor.ACTIES.put("z3_rit", (p, a) -> Z3Verhaal.rit(p));
    QuestMotor.ACTIES.put("z3_cliffhanger", (p, a) -> Z3Verhaal.cliffhanger(p));
    // Whenever a starter mount is chosen, the "rijdier"/"starter" event is reported so waiting
    // quest goals can react.
    Rijdieren.STARTER_GEKOZEN.add((p, k) -> NpcApi.meld(p, "rijdier", "starter"));
    QuestStap.ROUTES.add(Z3Haken::route);
    // The quest robot calls stap with tick 0. In the Vahoegnir throttle, 0 minus a stored start
    // tick such as 5000 is negative, so this path does not restart the fight once a start has been
    // recorded; with no record, 0 − (−10000) = 10000 > 600 and it may start.
    QuestRobot.PLEK_HAKEN.add((p, sl) -> stap(p, sl, 0L));
    // Rewinding via the robot hands the player and its server to Z3Verhaal.spoel.
    QuestRobot.SPOEL.add(p -> Z3Verhaal.spoel(p, p.level().getServer()));
    QlHaken.SCENE.add(Z3Verhaal::bezig);
  }

  static void vindbaar() {
    // Chicks, lights and clues found through the Vondsten layer go through the same vind routine
    // as the proximity search in zoek, so the duplicate guard there covers both paths.
    Vondsten.vondst(KUIKENS, Z3NpcPlekken.KUIKEN, (p, sl, id, b) -> vind(p, sl, KUIKENS, id, b));
    Vondsten.vondst(LICHTJES, Z3NpcPlekken.LICHTJE, (p, sl, id, b) -> vind(p, sl, LICHTJES, id, b));
    Vondsten.vondst(AANWIJZINGEN, Z3NpcPlekken.AANWIJZING, (p, sl, id, b) -> vind(p, sl, AANWIJZINGEN, id, b));
    // Alleen de eerstvolgende ring (1 t/m 7) is een doelwit.
    Vondsten.doelwit("z3_lantaarn:ring", p -> {
      Quest q = Quests.van(HQ10);
      // The next ring is the ring counter plus one. Worked: counter 2 gives n = 3, target
      // "ring_3"; counter 7 gives n = 8, no target. A missing HQ10 also yields 8 and thus an empty
      // map.
      int n = q == null ? 8 : Questlog.waarde(p, q, 0) + 1;
      if (n > 7) return Map.of();
      return Map.of("ring_" + n, Z3NpcPlekken.poi("z3_ring_" + n));
    });
    // Grot-lantaarns die nog niet aan zijn.
    Vondsten.doelwit("z3_grotlantaarn:aan", p -> {
      // Lanterns marked true in GROT by verhaal are left out; the LinkedHashMap keeps them in
      // order 1 to 4.
      CompoundTag m = Questlog.map(p, GROT);
      Map<String, BlockPos> l = new LinkedHashMap<>();
      for (int i = 1; i <= 4; i++)
        if (!m.getBooleanOr("z3_grotlantaarn_" + i, false))
          l.put("lantaarn_" + i, Z3NpcPlekken.poi("z3_grotlantaarn_" + i));
      return l;
    });
    // The cape pin becomes a target only once goal 2 of HQ10 is done; before that the map is
    // empty.
    Vondsten.doelwit("poi:z3_capespeld", p -> doelKlaar(p, HQ10, 2) ? Map.of("speld", Z3NpcPlekken.poi("z3_capespeld")) : Map.of());
    // The egg target needs goals 0, 1 and 2 of HQ13 all done, the same three conditions verhaal
    // checks before playing the egg scene.
    Vondsten.doelwit("z3:ei", p -> doelKlaar(p, HQ13, 0) && doelKlaar(p, HQ13, 1) && doelKlaar(p, HQ13, 2)
        ? Map.of("ei", Z3NpcPlekken.poi("z3_nestkamer")) : Map.of());
    // Het luik van de imker telt pas als die vrijgespeeld is.
    Vondsten.doelwit("z3_imker:verslagen", p -> Questlog.vlag(p, "z3_imker_open")
        ? Map.of("luik", ImkerVerhaal.luik()) : Map.of());

    // Wie buiten de hartring staat, wordt naar de hart-arena gestuurd in plaats van naar een hartzaal-plek.
    QuestStap.PLEK_KIEZER.add((p, plek) -> plek.startsWith("baas:z3_hartzaal_") && !inHartring(p) ? "baas:z3_hart" : plek);
  }

  /** Staat de speler binnen de ring rond het hart? */
  static boolean inHartring(ServerPlayer p) {
    // Horizontal distance from the point (1404, −576), ignoring height. Worked: a player at x
    // 1504, z −576, y 20 gives r = 100, inside; at the centre r = 0, which falls below 80 and
    // counts as outside, as does any y of 14 or less or 40 or more.
    double r = Math.hypot(p.getX() - 1404.0, p.getZ() - -576.0);
    return r >= 80.0 && r < 150.0 && p.getY() > 14.0 && p.getY() < 40.0;
  }

  /** Wacht een actieve, nog-open tel-quest op deze vondst — alleen dan heeft klikken zin. */
  static boolean vraagtKlik(ServerPlayer p, String soort) {
    // Kinds that the Vondsten layer does not take over never wait for a click.
    if (!Vondsten.neemtOver(soort)) return false;
    // Scans every active quest for a goal whose target is "teller:" plus the kind and that is
    // still open; the first match returns true.
    for (Quest q : Questlog.actieve(p))
      for (int i = 0; i < q.doelen().size(); i++)
        if (q.doelen().get(i).doel().equals("teller:" + soort) && !Questlog.doelKlaar(p, q, i)) return true;
    return false;
  }

  /** Eigen klik-afhandeling voor Zone 3-NPC's — true als de klik hier afgehandeld is. */
  static boolean klikVoor(ServerPlayer p, RijkGuh g) {
    // Returning true tells the quest motor the click was handled here; false lets the normal NPC
    // click run.
    String id = g.npcId();
    // Clicking the feather NPC while HQ03 goal 0 is open offers the starter mount instead of
    // normal dialogue.
    if (id.equals("z3_veertje") && Questlog.actief(p, HQ03) && !doelKlaar(p, HQ03, 0)) {
      starter(p);
      return true;
    }
    // The nest guardian starts the ride only while HQ14 goal 0 is open and no Zone 3 story scene
    // is running for this player.
    if (id.equals("z3_nestwachter") && Questlog.actief(p, HQ14) && !doelKlaar(p, HQ14, 0)
        && !Z3Verhaal.bezig(p)) {
      Z3Verhaal.rit(p);
      return true;
    }
    return false;
  }

  /** Laat de speler een starter-rijdier kiezen, of meldt dat hij er al een heeft. */
  static void starter(ServerPlayer p) {
    // Players who already own a starter get the starter event at once.
    if (Rijdieren.heeftStarter(p)) {
      NpcApi.meld(p, "rijdier", "starter");
      return;
    }
    // If kiesStarter returns false, the event is still reported; if it returns true, nothing is
    // reported here.
    if (!Rijdieren.kiesStarter(p)) NpcApi.meld(p, "rijdier", "starter");
  }

  /** Baas verslagen → de quests van de spelers en hun partij in de buurt horen het. */
  static void verslagen(Haken.Verslagen v) {
    // Works on the registry path of the killed mob's type and ignores any path that does not start
    // with "vr_z3_".
    String type = BuiltInRegistries.ENTITY_TYPE.getKey(v.mob().getType()).getPath();
    if (!type.startsWith("vr_z3_")) return;
    String baas = null;
    // Matching is by substring and the first BAZEN entry that fits wins, so the order of BAZEN
    // decides when a path contains two fragments; for example "vr_z3_bleu_x" resolves to
    // "z3_bleu".
    for (String[] b : BAZEN)
      if (type.contains(b[0])) {
        baas = b[1];
        break;
      }
    if (baas == null) return;
    // The LinkedHashSet counts a party member near two killers only once and keeps the killers
    // first.
    Set<ServerPlayer> wie = new LinkedHashSet<>();
    for (ServerPlayer p : v.voorQuests()) {
      wie.add(p);
      // Party members within 48 blocks of each killer share the kill.
      wie.addAll(Partijen.ledenInBuurt(p, 48));
    }
    for (ServerPlayer p : wie) {
      // The nest guardian reports "opgevrolijkt"; every other boss reports "verslagen".
      NpcApi.meld(p, baas, baas.equals("z3_nestwachter") ? "opgevrolijkt" : "verslagen");
    }
  }

  /** Gebied betreden → melding of tip. */
  static void gebied(ServerPlayer p, String gebied) {
    // Unlisted area ids do nothing.
    switch (gebied) {
      case "z3_honingtak" -> NpcApi.meld(p, "z3", "aangekomen");
      case "z3_wortelvelden", "z3_kruinzee", "z3_takkenbanen" -> Tips.toon(p, "vadsrijk.npc.tip.z3_monsters");
      case "z3_wortelduister", "z3_hart" -> Tips.toon(p, "vadsrijk.npc.tip.z3_lantaarn");
      default -> { }
    }
  }

  // ==== Route per luchtschip ====

  /**
   * Ligt het doel aan de andere kant van de grens met Zone 3, dan wijst de stap naar de piloot
   * van het luchtschip dat de speler erheen brengt.
   */
  static QuestStap route(ServerPlayer p, QuestStap s) {
    // The step is returned unchanged when it has no target, the player is outside Vadsrijk, or
    // quest "hq05_klodderreus" is not finished.
    BlockPos d = s.doel();
    if (d == null || !Vadsrijk.in(p) || !Questlog.klaar(p, "hq05_klodderreus")) return s;
    // Compares sides of the Zone 3 border for the player and for the target; only a crossing needs
    // an airship.
    boolean ik = Z3NpcPlekken.zone3(p.getX(), p.getZ());
    boolean doel = Z3NpcPlekken.zone3(d.getX(), d.getZ());
    if (ik == doel) return s;
    // Players in a camp, or with z above 800, keep the original step.
    if (VadsrijkZones.inKamp(p.getX(), p.getZ()) || p.getZ() > 800) return s;
    // Picks the pilot by where the player stands: inside Zone 3 the Zone 3 captain, in Zone 2 the
    // Zone 2 captain, elsewhere the "luchtschipper".
    String piloot = ik ? "z3_kapitein" : VadsrijkZones.inZone2(p.getX(), p.getZ()) ? "z2_kapitein" : "luchtschipper";
    Component waar = Component.translatable("vadsrijk.npc.stap.luchtschip",
        s.waar(), QuestStap.naam(piloot), QuestStap.npcPlek(piloot));
    // Copies every field of the old step except the where-text and the target position, which now
    // point at the pilot.
    return new QuestStap(s.quest(), s.hoofd(), s.titel(), s.wat(), waar, QuestStap.npcPos(p, piloot), s.extra());
  }

  /** Elke 10 ticks: een stap voor iedere speler in Zone 3 die niet in een scène zit. */
  static void tick(MinecraftServer server) {
    long t = server.getTickCount();
    // Runs only when the tick count ends in 7 modulo 10, for example 7, 17, 27, spreading this
    // work away from other tick-0 jobs that use a remainder of 0.
    if (t % 10L != 7L) return;
    // With no Vadsrijk level loaded, nothing runs.
    ServerLevel sl = Vadsrijk.level(server);
    if (sl == null) return;
    for (ServerPlayer p : sl.players()) {
      if (!p.isSpectator() && Z3NpcPlekken.zone3(p.getX(), p.getZ()) && !RijkScenes.bezig(p)
          && !Z3Verhaal.bezig(p))
        stap(p, sl, t);
    }
  }

  /** Plek-doelen, verhaal en geheimen voor één speler. */
  static void stap(ServerPlayer p, ServerLevel sl, long t) {
    // Location goals are counted first, then story checks that read goal state, then the secret
    // search.
    plekken(p);
    verhaal(p, sl, t);
    geheimen(p, sl);
  }

  /** Telt open gebied-/geheim-doelen op een Zone 3-POI af zodra de speler er staat. */
  static void plekken(ServerPlayer p) {
    // Only goals of type GEBIED or GEHEIM whose target starts with "poi:z3_" are handled here.
    for (Quest q : Questlog.actieve(p)) {
      for (int i = 0; i < q.doelen().size(); i++) {
        Quest.Doel d = q.doelen().get(i);
        if ((d.type() == Quest.Doel.Type.GEBIED || d.type() == Quest.Doel.Type.GEHEIM)
            && d.doel().startsWith("poi:z3_") && !Questlog.doelKlaar(p, q, i)) {
          // substring(4) drops the "poi:" prefix, so "poi:z3_capespeld" looks up "z3_capespeld";
          // an unknown POI yields null and the goal is skipped.
          BlockPos b = Z3NpcPlekken.poi(d.doel().substring(4));
          // binnen 6 blokken horizontaal en 8 verticaal
          if (b != null && NpcHaken.bij(p, b, 6, 8)) {
            // The predicate compares by identity, so only this exact goal object of this quest
            // gets the count, not other goals with the same target.
            Questlog.tel(p, d.type(), x -> x == d, 1);
          }
        }
      }
    }
  }

  /**
   * Returns false for an unknown quest id or an index past the end of its goals, so callers can
   * probe any index.
   */
  static boolean doelKlaar(ServerPlayer p, String quest, int i) {
    Quest q = Quests.van(quest);
    return q != null && i < q.doelen().size() && Questlog.doelKlaar(p, q, i);
  }

  /**
   * Like NpcHaken.bij with a given horizontal radius and a fixed vertical reach of 6; unknown POIs
   * count as not near.
   */
  private static boolean bij(ServerPlayer p, String poi, double straal) {
    BlockPos b = Z3NpcPlekken.poi(poi);
    return b != null && NpcHaken.bij(p, b, straal, 6);
  }

  /** Is deze eenmalige vlag nog niet gezet? */
  static boolean eenmaligNog(ServerPlayer p, String id) {
    // Reads without setting; a missing key counts as not yet given.
    return !Questlog.map(p, GEGEVEN).getBooleanOr(id, false);
  }

  /** Zet de eenmalige vlag — true alleen de eerste keer. */
  static boolean eenmalig(ServerPlayer p, String id) {
    // Checks and sets in the same map, so calling it while it is true consumes the flag. Callers
    // place it last in an && chain so the flag is only spent when the other conditions already
    // hold.
    CompoundTag m = Questlog.map(p, GEGEVEN);
    if (m.getBooleanOr(id, false)) return false;
    m.putBoolean(id, true);
    return true;
  }

  /** Geeft eenmalig een hartsplinter, met titel, geluid en hartjes. */
  static void splinter(ServerPlayer p, String id) {
    // Each splinter id is given once through the "splinter_" flag; repeated calls from every tick
    // return here.
    if (!eenmalig(p, "splinter_" + id)) return;
    Questlog.geef(p, new ItemStack(Z3NpcRegistry.item("hartsplinter")));
    // Counts which of the four named splinters are now flagged, this one included. Worked: nest
    // given earlier, werf given now, gives n = 2 in the title.
    int n = (int) java.util.List.of("nest", "werf", "cape", "wachter").stream()
        .filter(s -> Questlog.map(p, GEGEVEN).getBooleanOr("splinter_" + s, false)).count();
    RijkScenes.titel(p, Component.translatable("vadsrijk.z3npc.splinter.titel", n)
        .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD),
        Component.translatable("vadsrijk.z3npc.splinter." + id), 70, 0xFF8AD0);
    p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
        SoundSource.PLAYERS, 1.2F, 0.7F);
    // Hearts are only sent when the player's level is a ServerLevel.
    if (p.level() instanceof ServerLevel sl)
      sl.sendParticles(p, ParticleTypes.HEART, true, true,
          p.getX(), p.getY() + 1.5, p.getZ(), 6, 0.4, 0.3, 0.4, 0.02);
  }

  /** Verhaalmomenten van de hoofdquests, afhankelijk van welke doelen klaar zijn. */
  static void verhaal(ServerPlayer p, ServerLevel sl, long t) {
    // Runs every stap. Several branches return early after starting a scene (nest, first flash,
    // egg, throne wait, finale), which skips every later check, including imkerTik, for that tick.
    Gebieden.Gebied hier = Gebieden.op(p.getX(), p.getY(), p.getZ());
    // Repeats the arrival event each tick while the player is on the honey branch and HQ01 goal 0
    // is open.
    if (Questlog.actief(p, HQ01) && !doelKlaar(p, HQ01, 0) && hier != null
        && hier.id().equals("z3_honingtak")) {
      NpcApi.meld(p, "z3", "aangekomen");
    }
    // Op het rijdier gestegen.
    if (Questlog.actief(p, HQ03) && doelKlaar(p, HQ03, 0) && !doelKlaar(p, HQ03, 1)
        && p.getVehicle() instanceof RijdierEntity) {
      NpcApi.meld(p, "z3", "opgestegen");
      Tips.toon(p, "vadsrijk.npc.tip.z3_zweef");
    }
    // Gezweefd: minstens 8 blokken onder het zweefplatform en binnen 90 blokken ervan.
    if (Questlog.actief(p, HQ03) && doelKlaar(p, HQ03, 2) && !doelKlaar(p, HQ03, 3)
        && p.getVehicle() instanceof RijdierEntity) {
      // Worked: with the platform at y 120, a mounted player at y 111 is below 112 and counts if
      // within 90 blocks horizontally (squared distance under 8100).
      BlockPos z = Z3NpcPlekken.poi("z3_zweefplatform");
      double dx = p.getX() - z.getX(), dz = p.getZ() - z.getZ();
      if (p.getY() < z.getY() - 8 && dx * dx + dz * dz < 90 * 90) NpcApi.meld(p, "z3", "gezweefd");
    }
    // The first-ride title shows once, after HQ03 goal 3 is done.
    if (Questlog.actief(p, HQ03) && doelKlaar(p, HQ03, 3) && eenmalig(p, "eerste_rit"))
      RijkScenes.titel(p, Component.translatable("vadsrijk.z3npc.rit.titel")
              .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
          Component.translatable("vadsrijk.z3npc.rit.onder"), 70, 0xFFD24A);

    // Elke schoongemaakte vlek eenmalig in beeld.
    if (Questlog.actief(p, HQ04)) {
      // HQ04 goals 0 to 2 map to stains z3_vlek_1 to z3_vlek_3; each stain gets its effects and
      // message once.
      for (int i = 1; i <= 3; i++) {
        if (doelKlaar(p, HQ04, i - 1) && eenmalig(p, "vlek_" + i)) {
          Vec3 c = Vec3.atCenterOf(Z3NpcPlekken.poi("z3_vlek_" + i));
          sl.sendParticles(p, ParticleTypes.CHERRY_LEAVES, true, true, c.x, c.y + 1, c.z, 60, 3, 1, 3, 0.02);
          sl.sendParticles(p, ParticleTypes.SPLASH, true, true, c.x, c.y + 1, c.z, 40, 2, 0.5, 2, 0.1);
          p.sendSystemMessage(Component.translatable("vadsrijk.z3npc.vlek.schoon")
              .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
      }
    }
    // The badge is given once goal 4 is done, whether HQ04 is still active or already finished.
    if (doelKlaar(p, HQ04, 4) && (Questlog.actief(p, HQ04) || Questlog.klaar(p, HQ04)) && eenmalig(p, "mika_bevel")) {
      Questlog.geef(p, new ItemStack(Z3NpcRegistry.item("mika_bevel")));
      Z3Verhaal.zeg(p, "bevel", ChatFormatting.GRAY);
    }

    // The nest scene plays while HQ05 goal 0 is done and goal 1 open, until the player's seen set
    // holds "npc:z3_nest"; the return stops the rest of this tick.
    if (Questlog.actief(p, HQ05) && doelKlaar(p, HQ05, 0) && !doelKlaar(p, HQ05, 1)
        && !Spelers.data(p).gezien.contains("npc:z3_nest")) {
      Z3Verhaal.nest(p);
      return;
    }

    // Glinster boven de nestsplinter zolang die nog niet opgepakt is.
    if (Questlog.actief(p, HQ05) && doelKlaar(p, HQ05, 1) && !doelKlaar(p, HQ05, 2)) {
      // Pink dust marks the splinter every stap until goal 2 of HQ05 is done.
      BlockPos s = Z3NpcPlekken.poi("z3_nestsplinter");
      sl.sendParticles(p, new DustParticleOptions(0xFF8AD0, 1.2F), true, false,
          s.getX() + 0.5, s.getY() + 0.6, s.getZ() + 0.5, 3, 0.2, 0.2, 0.2, 0);
    }
    // splinter itself is one-time, so this may be called on every tick after the goal is done.
    if (doelKlaar(p, HQ05, 2) && (Questlog.actief(p, HQ05) || Questlog.klaar(p, HQ05))) splinter(p, "nest");

    // Gives the item and plays the three-line narration once after HQ06 goal 1.
    if (Questlog.actief(p, HQ06) && doelKlaar(p, HQ06, 1) && eenmalig(p, "piepje")) {
      Questlog.geef(p, new ItemStack(Z3NpcRegistry.item("piepje")));
      Praat.scene(p, "vr_z3_npc", List.of(
          new Praat.Regel(null, "vadsrijk.npc.verteller", "vadsrijk.z3npc.piepje.0"),
          new Praat.Regel(null, "vadsrijk.z3npc.piepje.naam", "vadsrijk.z3npc.piepje.1"),
          new Praat.Regel(null, "vadsrijk.npc.verteller", "vadsrijk.z3npc.piepje.2")));
    }

    // Werf: eenmalig de kaart en de brieven uit de kajuit.
    if (doelKlaar(p, HQ08, 3) && (Questlog.actief(p, HQ08) || Questlog.klaar(p, HQ08))) {
      // The cabin items use their own flag, separate from the "werf" splinter flag, so each reward
      // is given once independently.
      if (eenmalig(p, "kajuit")) {
        Questlog.geef(p, new ItemStack(Z3NpcRegistry.item("boomvolkkaart")));
        Questlog.geef(p, new ItemStack(Z3NpcRegistry.item("bleu_brief")));
        Questlog.geef(p, new ItemStack(Z3NpcRegistry.item("grauwe_brief")));
        // Marks the first scribble in the "z3_brieven" map, which vergeet also removes.
        Questlog.map(p, "z3_brieven").putBoolean("krabbel_1", true);
        GuhAdvancements.grant(p, "vr_z3_grauwe_brief");
      }
      splinter(p, "werf");
    }

    if (Questlog.actief(p, HQ10)) {
      // Ring lighting runs on every stap while HQ10 is active.
      ringen(p, sl);
      if (doelKlaar(p, HQ10, 1) && !doelKlaar(p, HQ10, 2)
          && !Spelers.data(p).gezien.contains("npc:z3_flash_f1")) {
        // If Z3Koppelingen reports the first flash already seen, the flash is not played; the seen
        // entry is added directly so this branch is not entered again.
        if (!Z3Koppelingen.f1Gezien(p)) {
          Z3Verhaal.flashF1(p);
          return;
        }
        Spelers.data(p).gezien.add("npc:z3_flash_f1");
      }
      // While HQ10 goal 1 is done and goal 2 open, the flash event is reported every tick once the
      // flash counts as seen.
      if (doelKlaar(p, HQ10, 1) && !doelKlaar(p, HQ10, 2)
          && Spelers.data(p).gezien.contains("npc:z3_flash_f1"))
        NpcApi.meld(p, "z3", "flash_f1");
      if (doelKlaar(p, HQ10, 3)) splinter(p, "cape");
    }

    // Ketels doven zodra de speler erbij staat.
    if (Questlog.actief(p, HQ11)) {
      // HQ11 goals 1 and 2 map to kettles one and two; standing within 5 blocks of an open kettle
      // runs its effects.
      if (!doelKlaar(p, HQ11, 1) && bij(p, "z3_ketel_1", 5)) ketel(p, sl, "een", "z3_ketel_1");
      if (!doelKlaar(p, HQ11, 2) && bij(p, "z3_ketel_2", 5)) ketel(p, sl, "twee", "z3_ketel_2");
    }

    if (Questlog.actief(p, HQ12)) {
      // The heartbeat line and sound play once after HQ12 goal 1.
      if (doelKlaar(p, HQ12, 1) && eenmalig(p, "klopje")) {
        Z3Verhaal.zeg(p, "duister.klopje", ChatFormatting.LIGHT_PURPLE);
        Z3Verhaal.geluid(p, SoundEvents.WARDEN_HEARTBEAT, 1.5F, 1.9F);
      }
      // Grot-lantaarns gaan aan zodra de speler er vlakbij komt.
      CompoundTag m = Questlog.map(p, GROT);
      // The GROT flag is set before the effects, so each lantern lights once per player until
      // vergeet clears the map.
      for (int i = 1; i <= 4; i++) {
        String id = "z3_grotlantaarn_" + i;
        if (!m.getBooleanOr(id, false) && bij(p, id, 3)) {
          m.putBoolean(id, true);
          Vec3 c = Vec3.atCenterOf(Z3NpcPlekken.poi(id));
          sl.sendParticles(p, ParticleTypes.FLAME, true, true, c.x, c.y + 1, c.z, 20, 0.2, 0.3, 0.2, 0.01);
          p.level().playSound(null, BlockPos.containing(c), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.8F, 1.2F);
          NpcRollen.doe("z3_grotlantaarn", p, String.valueOf(i));
          NpcApi.meld(p, "z3_grotlantaarn", "aan");
        }
      }
    }

    // The guardian splinter depends only on HQ13 goal 1, active or finished.
    if (doelKlaar(p, HQ13, 1) && (Questlog.actief(p, HQ13) || Questlog.klaar(p, HQ13))) splinter(p, "wachter");
    // The egg scene needs goals 0 to 2 done, goal 3 open, the player within 6 blocks of the nest
    // chamber and no "npc:z3_ei" in the seen set.
    if (Questlog.actief(p, HQ13) && doelKlaar(p, HQ13, 0) && doelKlaar(p, HQ13, 1) && doelKlaar(p, HQ13, 2)
        && !doelKlaar(p, HQ13, 3) && bij(p, "z3_nestkamer", 6)
        && !Spelers.data(p).gezien.contains("npc:z3_ei")) {
      Z3Verhaal.ei(p);
      return;
    }

    if (Questlog.actief(p, HQ14)) {
      // Near the crown top with goal 0 open, the escape event is reported. Once goal 0 is done,
      // the fight restarts within 30 blocks only when more than 600 ticks have passed since the
      // stored start.
      if (!doelKlaar(p, HQ14, 0) && bij(p, "z3_kruintop", 20)) NpcApi.meld(p, "z3", "ontsnapt");
      // Hooguit eens per 600 ticks opnieuw starten.
      if (doelKlaar(p, HQ14, 0) && !doelKlaar(p, HQ14, 1) && bij(p, "z3_kruintop", 30)
          && t - VAHOEGNIR_START.getOrDefault(p.getUUID(), -10000L) > 600) startVahoegnir(p);
      // While Z3Koppelingen says the throne is being waited for, the finale and bloom are held
      // back.
      if (doelKlaar(p, HQ14, 1) && !doelKlaar(p, HQ14, 2) && Z3Koppelingen.wachtOpTroon(p)) return;
      if (doelKlaar(p, HQ14, 1) && !doelKlaar(p, HQ14, 2)
          && !Spelers.data(p).gezien.contains("npc:z3_finale")) {
        Z3Verhaal.finale(p);
        return;
      }
      // After the finale has been seen, the bloom effect runs every tick until goal 2 is done.
      if (doelKlaar(p, HQ14, 1) && !doelKlaar(p, HQ14, 2)) Z3Verhaal.bloei(p);
    }

    // Reached only when no branch above returned early.
    Z3Koppelingen.imkerTik(p);
    if (Questlog.klaar(p, HQ10) && bij(p, "z3_vingerafdruk", 8) && eenmalig(p, "vingerafdruk"))
      Z3Verhaal.zeg(p, "vingerafdruk", ChatFormatting.DARK_PURPLE);
  }

  /** Start het Vahoegnir-gevecht; lukt dat niet, dan telt hij meteen als opgevrolijkt. */
  static void startVahoegnir(ServerPlayer p) {
    // The start tick is stored before trying anything, so the 600-tick throttle also covers failed
    // starts. Worked: started at 12000, the next start needs a tick above 12600.
    VAHOEGNIR_START.put(p.getUUID(), (long) p.level().getServer().getTickCount());
    // The first handler that reports success ends the attempt; reflection is tried with three
    // candidate names.
    if (NpcRollen.doe("z3_vahoegnir", p, ""))
      return;
    if (Z3Rollen.reflectie(p, "", "zone3.bazen.Vahoegnir#start",
        "zone3.bazen.vahoegnir.Vahoegnir#start", "zone3.bazen.Z3Bazen#vahoegnir")) return;
    // If neither route starts the fight, the player is told and Vahoegnir is reported as cheered
    // up, so the quest can go on.
    Z3Verhaal.zeg(p, "vahoegnir.zonder", ChatFormatting.LIGHT_PURPLE);
    NpcApi.meld(p, "z3_vahoegnir", "opgevrolijkt");
  }

  /** Steekt de eerstvolgende ring aan zodra de speler erbij staat; na ring 4 volgt de nestlantaarn. */
  static void ringen(ServerPlayer p, ServerLevel sl) {
    Quest q = Quests.van(HQ10);
    // Nothing happens once goal 0 is done or HQ10 is unknown.
    if (q == null || Questlog.doelKlaar(p, q, 0)) return;
    // Worked: counter 3 gives n = 4; standing within 5 blocks of z3_ring_4 lights it and, once,
    // gives the nest lantern.
    int n = Questlog.waarde(p, q, 0) + 1;
    if (!bij(p, "z3_ring_" + n, 5)) return;
    Vec3 c = Vec3.atCenterOf(Z3NpcPlekken.poi("z3_ring_" + n));
    sl.sendParticles(p, ParticleTypes.FLAME, true, true, c.x, c.y + 1, c.z, 40, 4, 0.3, 4, 0.01);
    sl.sendParticles(p, new DustParticleOptions(0xFFD24A, 2.0F), true, true, c.x, c.y + 1.5, c.z, 80, 8, 0.4, 8, 0);
    sl.sendParticles(p, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.IRON_BARS.defaultBlockState()),
        true, true, c.x + 2, c.y + 1, c.z, 20, 0.3, 0.3, 0.3, 0.1);
    p.level().playSound(null, BlockPos.containing(c), SoundEvents.IRON_DOOR_OPEN, SoundSource.PLAYERS, 1.0F, 1.4F);
    p.level().playSound(null, BlockPos.containing(c), SoundEvents.BAT_AMBIENT, SoundSource.PLAYERS, 1.0F, 2.0F);
    NpcRollen.doe("z3_ring_aan", p, String.valueOf(n));
    NpcApi.meld(p, "z3_lantaarn", "ring");
    p.sendSystemMessage(Component.translatable("vadsrijk.z3npc.ring.aan", n).withStyle(ChatFormatting.GOLD));
    // The nest lantern, its dialogue and its quest flag come once, guarded by the "nestlantaarn"
    // one-time flag.
    if (n == 4 && eenmalig(p, "nestlantaarn")) {
      Questlog.geef(p, new ItemStack(Z3NpcRegistry.item("nestlantaarn")));
      Praat.scene(p, "vr_z3_npc", List.of(
          new Praat.Regel(null, "vadsrijk.npc.naam.z3_knoest", "vadsrijk.z3npc.nestlantaarn.0"),
          new Praat.Regel(null, "vadsrijk.npc.naam.z3_knoest", "vadsrijk.z3npc.nestlantaarn.1")));
      Questlog.zetVlag(p, "z3_nestlantaarn", true);
    }
  }

  /** Dooft een ketel: rook, blaadjes, geluid en melding. */
  static void ketel(ServerPlayer p, ServerLevel sl, String id, String poi) {
    // Effects, role action, event and message run on each call; callers decide when the kettle is
    // near and still open.
    Vec3 c = Vec3.atCenterOf(Z3NpcPlekken.poi(poi));
    sl.sendParticles(p, ParticleTypes.LARGE_SMOKE, true, true, c.x, c.y + 2, c.z, 40, 1.5, 1, 1.5, 0.02);
    sl.sendParticles(p, ParticleTypes.CHERRY_LEAVES, true, true, c.x, c.y + 2, c.z, 80, 10, 2, 10, 0.02);
    p.level().playSound(null, BlockPos.containing(c), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 1.2F, 0.8F);
    NpcRollen.doe("z3_ketel_uit", p, id);
    NpcApi.meld(p, "z3_ketel", id);
    p.sendSystemMessage(Component.translatable("vadsrijk.z3npc.ketel.uit").withStyle(ChatFormatting.LIGHT_PURPLE));
  }

  /** Zoekt voor elke soort vondst naar plekken in de buurt; kuikens en lichtjes alleen met hun quest actief. */
  static void geheimen(ServerPlayer p, ServerLevel sl) {
    // Cuddly toys, clues, treasures and reliefs are searched always; chicks and lights only while
    // their side quests are active.
    zoek(p, sl, Z3NpcPlekken.KNUFFEL, KNUFFELS, ParticleTypes.HEART, true);
    zoek(p, sl, Z3NpcPlekken.AANWIJZING, AANWIJZINGEN, ParticleTypes.ENCHANT, true);
    zoek(p, sl, Z3NpcPlekken.SCHAT, SCHATTEN, ParticleTypes.WAX_ON, true);
    zoek(p, sl, Z3NpcPlekken.RELIEF, RELIEFS, ParticleTypes.END_ROD, true);
    zoek(p, sl, Z3NpcPlekken.KUIKEN, KUIKENS, ParticleTypes.CHERRY_LEAVES,
        Questlog.actief(p, "z3_s01_kuikens"));
    zoek(p, sl, Z3NpcPlekken.LICHTJE, LICHTJES, ParticleTypes.GLOW, Questlog.actief(p, "z3_s04_lichtjes"));
  }

  /**
   * Glinstert boven nog niet gevonden plekken in de buurt en vindt ze zodra de speler erbij staat,
   * tenzij een quest op een klik wacht.
   */
  private static void zoek(ServerPlayer p, ServerLevel sl, Map<String, BlockPos> plekken, String soort,
      ParticleOptions glinster, boolean mag) {
    // When an open quest waits for a click on this kind, neither glitter nor automatic finding
    // happens, so the player must click the spot.
    if (!mag || vraagtKlik(p, soort)) return;
    CompoundTag gevonden = Questlog.map(p, soort);
    for (Map.Entry<String, BlockPos> e : plekken.entrySet()) {
      // Already-found ids are skipped, which keeps their glitter off.
      if (gevonden.getBooleanOr(e.getKey(), false)) continue;
      BlockPos b = e.getValue();
      // Distances are measured to the block centre. Worked: dx 10 and dz 9 give 181, under 196 (14
      // squared), so the spot glitters if the height gap is under 12.
      double dx = p.getX() - (b.getX() + 0.5);
      double dz = p.getZ() - (b.getZ() + 0.5);
      // binnen 14 blokken horizontaal en 12 verticaal
      if (dx * dx + dz * dz < 196.0 && Math.abs(p.getY() - b.getY()) < 12.0)
        sl.sendParticles(p, glinster, false, false, b.getX() + 0.5, b.getY() + 0.8, b.getZ() + 0.5, 2, 0.25,
            0.3, 0.25, 0.01);
      // Within 4 blocks horizontally and 4 vertically the spot is found; vind's own guard keeps it
      // from counting twice.
      if (NpcHaken.bij(p, b, 4.0, 4.0)) vind(p, sl, soort, e.getKey(), b);
    }
  }

  /** Kiest een Zone 3-loot-basistype passend bij de klasse van de speler. */
  @Nullable
  static BasisType stukVoor(ServerPlayer p) {
    // May return null when no base type fits; vind then drops an empty loot list.
    return ZonePools.stuk(3, Spelers.data(p).klasse, p.getRandom());
  }

  /** Registreert een vondst eenmalig, geeft de beloning per soort en telt de geheim-doelen af. */
  public static void vind(ServerPlayer p, ServerLevel sl, String soort, String id, BlockPos b) {
    CompoundTag gevonden = Questlog.map(p, soort);
    // A duplicate find returns before any reward or count.
    if (gevonden.getBooleanOr(id, false)) return;
    gevonden.putBoolean(id, true);
    // The size is read after inserting, so it includes this find. Worked: the third distinct toy
    // gives n = 3 in "3 of size".
    int n = gevonden.size();
    Vec3 c = Vec3.atCenterOf(b);
    String Z = "vadsrijk.z3npc.";
    switch (soort) {
      case KNUFFELS -> {
        sl.sendParticles(p, ParticleTypes.HEART, false, false, c.x, c.y + 0.8, c.z, 8, 0.4, 0.4, 0.4, 0.05);
        p.level().playSound(null, b, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1, 1.5F);
        p.sendSystemMessage(Component.translatable(Z + "knuffel.gevonden",
                Component.translatable(Z + "knuffel." + id), n, Z3NpcPlekken.KNUFFEL.size())
            .withStyle(ChatFormatting.LIGHT_PURPLE));
        // The all-found advancement is granted when the count reaches the number of known spots.
        if (n >= Z3NpcPlekken.KNUFFEL.size()) GuhAdvancements.grant(p, "vr_z3_knuffels_alle");
      }
      case AANWIJZINGEN -> {
        p.level().playSound(null, b, SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1, 0.8F);
        List<Praat.Regel> r = new ArrayList<>();
        r.add(new Praat.Regel(null, Z + "aanwijzing.naam", Z + "aanwijzing." + id));
        r.add(new Praat.Regel(null, Z + "aanwijzing.naam", Z + "aanwijzing.teller",
            n, Z3NpcPlekken.AANWIJZING.size()));
        Praat.scene(p, "vr_z3_npc", r);
        // Elke aanwijzing neemt de geheime imker-quest aan als die nog niet loopt.
        Quest q = Quests.van("z3_geheim_imker");
        // The secret beekeeper quest is accepted on the first clue when its status is 0.
        if (q != null && Questlog.status(p, q.id()) == 0) Questlog.neemAan(p, q);
        // With every clue found, the beekeeper is unlocked through the role action, or through
        // reflection if that returns false.
        if (n >= Z3NpcPlekken.AANWIJZING.size()) {
          GuhAdvancements.grant(p, "vr_z3_aanwijzingen_alle");
          p.sendSystemMessage(Component.translatable(Z + "aanwijzing.alle")
              .withStyle(ChatFormatting.DARK_PURPLE));
          // Alle aanwijzingen gevonden: de imker ontgrendelen.
          if (!NpcRollen.doe("z3_imker", p, ""))
            Z3Rollen.reflectie(p, "", "zone3.bazen.MikaImker#ontgrendel",
                "zone3.bazen.imker.MikaImker#ontgrendel");
        }
      }
      case SCHATTEN -> {
        p.level().playSound(null, b, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1, 1.3F);
        RijkScenes.titel(p, Component.translatable(Z + "schat.titel")
            .withStyle(ChatFormatting.GOLD), Component.translatable(Z + "schat." + id), 60, 0xFFD24A);
        // Gegenereerde buit, basistype passend bij de klasse.
        var bt = stukVoor(p);
        // The loot list is empty when no base type fits; item level is the player's level but at
        // least 1, and the "onder_de_tak" treasure rolls EPISCH while the others roll ZELDZAAM.
        List<ItemStack> buit = bt == null ? List.of()
            : List.of(Rollen.stack(
                Rollen.rol(bt,
                    Math.max(1, Spelers.level(p)),
                    id.equals("onder_de_tak") ? Zeldzaamheid.EPISCH
                        : Zeldzaamheid.ZELDZAAM, p.getRandom())));
        LootBundel.laatVallen(p, c.add(0, 0.8, 0),
            new LootTabel.Resultaat(buit, 9_000L), 2);
        GuhAdvancements.grant(p, "vr_z3_schat_" + id);
      }
      // The all-found line is added to the same scene only when the count reaches the number of
      // reliefs.
      case RELIEFS -> {
        p.level().playSound(null, b, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1, 1.2F);
        List<Praat.Regel> r = new ArrayList<>();
        r.add(new Praat.Regel(null, Z + "relief.naam", Z + "relief." + id));
        r.add(new Praat.Regel(null, Z + "relief.naam", Z + "relief.teller", n, Z3NpcPlekken.RELIEF.size()));
        if (n >= Z3NpcPlekken.RELIEF.size()) {
          r.add(new Praat.Regel(null, "vadsrijk.npc.verteller", Z + "relief.alle"));
          GuhAdvancements.grant(p, "vr_z3_reliefs_alle");
        }
        Praat.scene(p, "vr_z3_npc", r);
      }
      // Chicks and lights share one branch and differ only in particle, message key and total
      // count.
      case KUIKENS, LICHTJES -> {
        sl.sendParticles(p, soort.equals(KUIKENS) ? ParticleTypes.CHERRY_LEAVES : ParticleTypes.GLOW,
            false, false, c.x, c.y + 0.8, c.z, 16, 0.4, 0.4, 0.4, 0.05);
        p.level().playSound(null, b, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1, 1.6F);
        p.sendSystemMessage(Component.translatable(Z + (soort.equals(KUIKENS) ? "kuiken" : "lichtje") + ".gevonden",
                n, (soort.equals(KUIKENS) ? Z3NpcPlekken.KUIKEN : Z3NpcPlekken.LICHTJE).size())
            .withStyle(ChatFormatting.LIGHT_PURPLE));
      }
      default -> { }
    }
    // Every new find, whatever its kind, counts GEHEIM goals whose target is "teller:" plus that
    // kind.
    Questlog.tel(p, Quest.Doel.Type.GEHEIM, d -> d.doel().equals("teller:" + soort), 1);
    Questlog.kijkLive(p);
  }

  /** Wist de Zone 3-gegevens van een speler. */
  static void vergeet(ServerPlayer p) {
    // Drops the Vahoegnir throttle and removes every Zone 3 map, so one-time flags, finds and lit
    // lanterns all reset.
    VAHOEGNIR_START.remove(p.getUUID());
    for (String m : new String[]{KNUFFELS, AANWIJZINGEN, SCHATTEN, RELIEFS, KUIKENS, LICHTJES,
        GROT, GEGEVEN, "z3_brieven"})
      Questlog.data(p).remove(m);
  }

  /** Mob-type-pad → NPC-id van de baas, of null. */
  @Nullable
  static String baasVan(String typePad) {
    // Same first-substring matching as verslagen, but on a path given directly and without the
    // "vr_z3_" prefix check.
    for (String[] b : BAZEN)
      if (typePad.contains(b[0])) return b[1];
    return null;
  }
}
