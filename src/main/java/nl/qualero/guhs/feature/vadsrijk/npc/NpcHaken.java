/*
 * Connects NPC quests, finds and secrets to the core hooks: registreer subscribes handlers for
 * kills, area entry, campfires, block hits, level-ups, fainting and entering, and registers two
 * find kinds with Vondsten. Kill, area and campfire events raise matching quest goals through
 * Questlog.tel, using goal strings matched against mob type or area id. A server tick every 10
 * ticks walks each non-spectator player who is not in a scene through poi goals, class choice and
 * hidden spots. Found secrets are flags in per-player Questlog maps, so vind acts once per id.
 * POP_PAUZE holds a per-player cooldown for hitting dummies in the camp.
 */
package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.vondst.Vondsten;
import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * Hangt de NPC-quests, vondsten en geheimen aan de haken van het kernsysteem.
 */
public final class NpcHaken {
  private NpcHaken() {}

  static void registreer() {
    Haken.VERSLAGEN.add(NpcHaken::verslagen);
    Haken.GEBIED_BETREDEN.add((p, gebied) -> gebied(p, gebied));
    Haken.KAMPVUUR.add(NpcHaken::kampvuur);
    // Copies the area-goal table of NpcPlekken into QuestPlek.GEBIED.
    QuestPlek.GEBIED.putAll(NpcPlekken.GEBIED_DOEL);
    // The callback passes the plural soort because that is the name of the Questlog map vind
    // writes to; zoek maps plural back to singular for Vondsten.neemtOver.
    Vondsten.vondst("knuffel", "knuffels", NpcPlekken.KNUFFEL, (p, sl, id, b) -> vind(p, sl, "knuffels", id, b));
    Vondsten.vondst("aanwijzing", "aanwijzingen", NpcPlekken.AANWIJZING,
        (p, sl, id, b) -> vind(p, sl, "aanwijzingen", id, b));
    Haken.BLOK_GERAAKT.add(NpcHaken::popGeraakt);
    Haken.LEVEL_OP.add((p, wat) -> {
      Questlog.kijkLive(p);
      NpcMarkers.vies(p);
    });
    Haken.FLAUW.add(p -> Tips.toon(p, "vadsrijk.npc.tip.flauw"));
    Haken.BINNEN.add((p, in) -> {
      Verhaal.binnen(p, in);
      NpcMarkers.vies(p);
    });
  }

  // ── telkens goed dat een wezen valt ──
  static void verslagen(Haken.Verslagen v) {
    VadsrijkMob mob = v.mob();
    // The registry key string, such as "guhs:vr_klodderreus", is what pastMob compares goal
    // entries against.
    String type = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
    Gebieden.Gebied g = Gebieden.op(mob.getX(), mob.getY(), mob.getZ());
    String gebied = g == null ? "" : g.id();
    boolean baas = mob instanceof VadsrijkBaas;
    // Partijleden in de buurt tellen mee met wie de quest-telling krijgt.
    Set<ServerPlayer> wie = new LinkedHashSet<>();
    for (ServerPlayer p : v.voorQuests()) { wie.add(p); wie.addAll(Partijen.ledenInBuurt(p, 48)); }
    for (ServerPlayer p : wie) {
      telWezen(p, type);
      Questlog.tel(p, Quest.Doel.Type.OPVROLIJK, d -> pastMob(d.doel(), type, gebied), 1);
      if (mob.elite()) Questlog.tel(p, Quest.Doel.Type.ELITE, d -> pastMob(d.doel(), type, gebied), 1);
      // The klodderreus counts as a boss even though it is not a VadsrijkBaas.
      if (baas || type.equals("guhs:vr_klodderreus")) {
        Questlog.tel(p, Quest.Doel.Type.BAAS, d -> pastMob(d.doel(), type, gebied), 1);
        if (gebied.equals("zwamzoet")) NpcApi.meld(p, "spion", "gevangen");
      }
      if (type.equals("guhs:vr_klodderreus") && g != null && g.id().equals("knuffelkamp")) {
        Verhaal.herstel(p);
        NpcRollen.doe("kampklodder", p);
      }
      if (mob.element() != Element.GEEN) {
        Tips.toon(p, "vadsrijk.npc.tip.elementen");
      }
      // Drop chances are rolled separately for each credited player, so a party can get several
      // quest items from one kill.
      questBuit(p, type, gebied);
    }
  }

  /**
   * Past een mob bij een doel? "*" past altijd, "gebied:<id>|<id>" past op
   * het gebied, anders een '|'-lijst van soorten (met of zonder "guhs:").
   */
  public static boolean pastMob(String doel, String type, String gebied) {
    // "*" matches anything. A "gebied:" goal checks only the area list and never the type, e.g.
    // "gebied:zwamzoet|knuffelkamp" matches gebied "knuffelkamp".
    if (doel.equals("*")) return true;
    if (doel.startsWith("gebied:")) return List.of(doel.substring(7).split("\\|")).contains(gebied);
    // Entries may omit the namespace: goal "slijm|vr_klodderreus" matches type
    // "guhs:vr_klodderreus" through the "guhs:" prefix test.
    for (String t : doel.split("\\|")) if (t.equals(type) || ("guhs:" + t).equals(type)) return true;
    return false;
  }

  /**
   * Kans-buit tijdens een quest: een verslagen wezen dat bij een open
   * verzamel-doel past, geeft met de kans van dat doel het quest-item.
   */
  static void questBuit(ServerPlayer p, String type, String gebied) {
    for (var q : Questlog.actieve(p))
      for (int i = 0; i < q.doelen().size(); i++) {
        Quest.Doel d = q.doelen().get(i);
        // Only collect goals with a positive chance drop items; other goals are filled elsewhere.
        if (d.type() != Quest.Doel.Type.VERZAMEL || d.kans() <= 0) continue;
        if (Questlog.doelKlaar(p, q, i)) continue;
        // An empty bron means any mob can drop the item.
        if (!pastMob(d.bron().isEmpty() ? "*" : d.bron(), type, gebied)) continue;
        // nextDouble lies in [0,1), so kans 0.25 gives about one drop in four and kans 1 or more
        // always drops.
        if (p.getRandom().nextDouble() < d.kans()) {
          Questlog.geef(p, new ItemStack(Questlog.item(d.doel())));
          // Read after geef, so the overlay shows progress as it stands after this drop.
          int nu = Questlog.waarde(p, q, i);
          p.sendOverlayMessage(Component.translatable("vadsrijk.npc.voortgang",
                  Component.translatable(q.doelKey(i)), nu, d.n()).withStyle(ChatFormatting.LIGHT_PURPLE));
          p.level().playSound(null, p.blockPosition(), SoundEvents.ITEM_PICKUP,
                  SoundSource.PLAYERS, 0.6f, 1.4f);
        }
      }
    // Runs once after all goals, whether or not anything dropped.
    Questlog.kijkLive(p);
  }

  // ── telt per soort hoeveel wezens de speler versloeg ──
  static void telWezen(ServerPlayer p, String type) {
    CompoundTag w = Questlog.map(p, "wezens");
    // A type seen for the first time starts at 0, so its first kill stores 1.
    w.putInt(type, w.getIntOr(type, 0) + 1);
  }

  // ── telkens goed dat je een gebied betreedt ──
  static void gebied(ServerPlayer p, String gebied) {
    // The goal is a '|'-list of area ids compared exactly to the entered area.
    Questlog.tel(p, Quest.Doel.Type.GEBIED, d -> List.of(d.doel().split("\\|")).contains(gebied), 1);
  }

  // ── telkens goed dat je een kampvuur ontsteekt ──
  static void kampvuur(ServerPlayer p, BlockPos pos) {
    Gebieden.Gebied g = Gebieden.op(pos.getX(), pos.getY(), pos.getZ());
    String gebied = g == null ? "" : g.id();
    // Outside any area gebied is "", so only "*" goals match such a campfire.
    Questlog.tel(p, Quest.Doel.Type.KAMPVUUR, d -> d.doel().equals("*") || d.doel().equals(gebied), 1);
  }

  // ── Knuffelkamp: sla tegen een doel- of hooiblok. Alleen op de kamp, met pauze. ──
  private static final Map<UUID, Long> POP_PAUZE = new HashMap<>();

  static void klikBlok(PlayerInteractEvent.LeftClickBlock e) {
    // Left-clicks go to the same handler as the BLOK_GERAAKT hook.
    if (e.getEntity() instanceof ServerPlayer p) popGeraakt(p, e.getPos());
  }

  static void popGeraakt(ServerPlayer p, BlockPos pos) {
    if (!Vadsrijk.in(p)) return;
    BlockState s = p.level().getBlockState(pos);
    if (!s.is(Blocks.TARGET) && !s.is(Blocks.HAY_BLOCK)) return;
    Gebieden.Gebied g = Gebieden.op(pos.getX(), pos.getY(), pos.getZ());
    long nu = p.level().getGameTime();
    // Cooldown in game ticks: a hit at tick 100 stores 108, and hits before tick 108 are ignored;
    // a player with no entry can hit at once.
    if (g == null || !g.id().equals("knuffelkamp") || nu < POP_PAUZE.getOrDefault(p.getUUID(), 0L)) return;
    POP_PAUZE.put(p.getUUID(), nu + 8);
    if (p.level() instanceof ServerLevel pl)
      pl.sendParticles(ParticleTypes.CRIT, pos.getX()+0.5, pos.getY()+1.0, pos.getZ()+0.5, 8, 0.3, 0.3, 0.3, 0.1);
    p.level().playSound(null, pos, SoundEvents.WOOL_HIT, SoundSource.BLOCKS, 1f, 1.2f);
    // Every open POP goal counts the hit, whatever its goal string.
    Questlog.tel(p, Quest.Doel.Type.POP, d -> true, 1);
  }

  // ── elke 0,5 s: plekken, klassekeuze en geheimen nalopen ──
  static void tick(MinecraftServer server) {
    long t = server.getTickCount();
    // Passes at ticks 4, 14, 24 and so on, once every 10 ticks.
    if (t % 10 != 4) return;
    ServerLevel sl = Vadsrijk.level(server);
    if (sl == null) return;
    for (ServerPlayer p : sl.players()) {
      if (p.isSpectator()) continue;
      // Players in a scene get no poi, class or secret checks until it ends.
      if (RijkScenes.bezig(p)) continue;
      plekken(p);
      klasseGekozen(p);
      geheimen(p, sl);
      // 40 is a multiple of 10, so this holds on every fourth passing tick (4, 44, 84).
      if (t % 40 == 4) Questlog.kijkLive(p);
    }
  }

  /**
   * Poi-ids waarvoor een ander onderdeel de gebied-telling zelf doet;
   * die slaat {@link #plekken} over.
   */
  public static final List<Predicate<String>> EIGEN_POI = new CopyOnWriteArrayList<>();
  /**
   * A poi is the other part's own when any registered predicate accepts its id.
   */
  static boolean eigenPoi(String id) { for (var f : EIGEN_POI) if (f.test(id)) return true; return false; }

  // Telt open "poi:"-doelen (gebied of geheim) zodra de speler bij de plek staat.
  static void plekken(ServerPlayer p) {
    for (var q : Questlog.actieve(p))
      for (int i = 0; i < q.doelen().size(); i++) {
        Quest.Doel d = q.doelen().get(i);
        // Only open GEBIED or GEHEIM goals whose string starts with "poi:" are handled here; the
        // rest of the string is the poi id.
        if ((d.type() != Quest.Doel.Type.GEBIED && d.type() != Quest.Doel.Type.GEHEIM)
            || !d.doel().startsWith("poi:") || Questlog.doelKlaar(p, q, i)) continue;
        // Only GEBIED goals defer to EIGEN_POI; GEHEIM goals at the same poi are still counted
        // here.
        if (d.type() == Quest.Doel.Type.GEBIED && eigenPoi(d.doel().substring(4))) continue;
        BlockPos b = NpcPlekken.poi(d.doel().substring(4));
        // Horizontal radius 6 around the poi, with the allowed height difference taken from
        // NpcPlekken for that poi.
        if (b != null && bij(p, b, 6, NpcPlekken.hoogteVan(d.doel().substring(4)))) {
          // The identity predicate counts only this goal, not other goals that share the same
          // string.
          Questlog.tel(p, d.type(), x -> x == d, 1);
          if (d.type() == Quest.Doel.Type.GEHEIM) {
            p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 1f, 1.2f);
          }
        }
      }
  }

  // Een gekozen klasse meldt zich bij een open klasse-doel.
  static void klasseGekozen(ServerPlayer p) {
    // Nothing happens until the "gekozen" flag is set in the player's "klassen" data.
    if (!Spelers.data(p).extra("klassen").getBooleanOr("gekozen", false)) return;
    for (var q : Questlog.actieve(p))
      for (int i = 0; i < q.doelen().size(); i++)
        if (q.doelen().get(i).type() == Quest.Doel.Type.KLASSE && !Questlog.doelKlaar(p, q, i)) {
          // Reports once and returns at the first open class goal; because tick calls this again,
          // it reports every 0.5 s while such a goal stays open.
          NpcApi.meld(p, "klasse", Spelers.data(p).klasse); return;
        }
  }

  // Knuffels, aanwijzingen en schatten glinsteren in de buurt en worden gevonden als je erbij staat.
  static void geheimen(ServerPlayer p, ServerLevel sl) {
    zoek(p, sl, NpcPlekken.KNUFFEL, "knuffels", ParticleTypes.HEART);
    zoek(p, sl, NpcPlekken.AANWIJZING, "aanwijzingen", ParticleTypes.ENCHANT);
    zoek(p, sl, NpcPlekken.SCHAT, "schatten", ParticleTypes.WAX_ON);
  }

  private static void zoek(ServerPlayer p, ServerLevel sl, Map<String, BlockPos> plekken,
                           String soort, ParticleOptions glinster) {
    // "knuffels" and "aanwijzingen" become the singular names used when registering with Vondsten;
    // "schatten" is passed as it is.
    if (Vondsten.neemtOver(p, soort.equals("knuffels") ? "knuffel" : soort.equals("aanwijzingen") ? "aanwijzing" : soort)) return;
    // Tot 14 blokken glinsteren ze; op 4 blokken volgt het vind-moment.
    final double WIJHT = 14;
    CompoundTag gevonden = Questlog.map(p, soort);
    for (var e : plekken.entrySet()) {
      if (gevonden.getBooleanOr(e.getKey(), false)) continue;
      BlockPos b = e.getValue();
      // Distance is measured horizontally from the centre of the block.
      double dx = p.getX() - (b.getX() + 0.5), dz = p.getZ() - (b.getZ() + 0.5);
      double d2 = dx * dx + dz * dz;
      // Glitter is sent only to this player, for spots within 14 blocks horizontally and under 12
      // vertically.
      if (d2 < WIJHT * WIJHT && Math.abs(p.getY() - b.getY()) < 12)
        sl.sendParticles(p, glinster, false, false, b.getX() + 0.5, b.getY() + 0.8, b.getZ() + 0.5, 2, 0.25, 0.3, 0.25, 0.01);
      // bij uses inclusive bounds of 4 horizontally and 8 vertically; vind itself skips spots
      // already found.
      if (bij(p, b, 4, 8)) vind(p, sl, soort, e.getKey(), b);
    }
  }
  static void vind(ServerPlayer p, ServerLevel sl, String soort, String id, BlockPos b) {
    CompoundTag gevonden = Questlog.map(p, soort);
    // Guards against double finds from repeated ticks or the Vondsten callback for the same id.
    if (gevonden.getBooleanOr(id, false)) return;
    gevonden.putBoolean(id, true);
    // Counted after the new flag is set, so the first find gives n = 1 of the total.
    int n = gevonden.size();
    Vec3 c = Vec3.atCenterOf(b);
    switch (soort) {
      case "knuffels" -> {
        sl.sendParticles(p, ParticleTypes.HEART, false, false, c.x, c.y + 0.5, c.z, 8, 0.4, 0.4, 0.4, 0.05);
        p.level().playSound(null, b, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 1.5f);
        p.sendSystemMessage(Component.translatable("vadsrijk.npc.knuffel.gevonden",
            Component.translatable("vadsrijk.npc.knuffel." + id), n, NpcPlekken.KNUFFEL.size())
            .withStyle(ChatFormatting.LIGHT_PURPLE));
      }
      case "aanwijzingen" -> {
        p.level().playSound(null, b, SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1f, 0.8f);
        Praat.scene(p, "vr_npc_aanwijzing", List.of(
            new Praat.Regel(null, "vadsrijk.npc.aanwijzing.naam", "vadsrijk.npc.aanwijzing." + id),
            new Praat.Regel(null, "vadsrijk.npc.aanwijzing.naam", "vadsrijk.npc.aanwijzing.teller", n, NpcPlekken.AANWIJZING.size())));
        // Een aanwijzing neemt de spion-opdracht automatisch aan.
        Quest sp = Quests.van("geheim_spion");
        // Accepts the spy quest only when its status is 0.
        if (sp != null && Questlog.status(p, sp.id()) == 0) Questlog.neemAan(p, sp);
        // Once n reaches the number of clue spots, the extra message is sent after the clue that
        // completes the set.
        if (n >= NpcPlekken.AANWIJZING.size())
          p.sendSystemMessage(Component.translatable("vadsrijk.npc.spion.weet_het").withStyle(ChatFormatting.DARK_PURPLE));
      }
      case "schatten" -> {    // een verborgen schat: een stuk uitrusting als beloning
        p.level().playSound(null, b, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1f, 1.3f);
        RijkScenes.titel(p, Component.translatable("vadsrijk.npc.schat.titel").withStyle(ChatFormatting.GOLD), Component.translatable("vadsrijk.npc.schat." + id), 60, 0xFFD24A);
        BasisType t = Beloningen.stukVoor(p, 1);
        // The kristalkamer treasure rolls EPISCH, others ZELDZAAM, at the player's level with a
        // minimum of 1; a null base type drops an empty list.
        List<ItemStack> buit = t == null ? List.of() : List.of(Rollen.stack(Rollen.rol(t, Math.max(1, Spelers.level(p)), id.equals("kristalkamer") ? Zeldzaamheid.EPISCH : Zeldzaamheid.ZELDZAAM, p.getRandom())));
        LootBundel.laatVallen(p, c.add(0, 0.8, 0), new LootTabel.Resultaat(buit, 2500), 2);
      }
    }
    // Runs for all three kinds after their own effects.
    NpcFtb.geheim(p, soort, id, n);
    Questlog.kijkLive(p);
  }

  // ── openbare toegang tot plekken/vind voor tests ──
  public static void robotPlekken(ServerPlayer p) { plekken(p); }
  /**
   * Public wrappers let tests call the private-package plekken and vind directly.
   */
  public static void robotVind(ServerPlayer p, ServerLevel sl, String soort, String id, BlockPos b) { vind(p, sl, soort, id, b); }
  /**
   * The horizontal check is a circle of radius straal around the block centre and the vertical
   * check is against the block's bottom Y; both bounds are inclusive, e.g. a player 3 blocks from
   * the centre on z counts as near with straal 4.
   */
  public static boolean bij(Entity e, BlockPos b, double straal, double hoogte) {
    double dx = e.getX() - (b.getX() + 0.5), dz = e.getZ() - (b.getZ() + 0.5);
    return dx * dx + dz * dz <= straal * straal && Math.abs(e.getY() - b.getY()) <= hoogte;
  }
}
