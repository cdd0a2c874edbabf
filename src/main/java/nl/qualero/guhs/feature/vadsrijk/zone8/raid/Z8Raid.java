package nl.qualero.guhs.feature.vadsrijk.zone8.raid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Flauwvallen;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.BaasKist;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.BaasStats;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;

/**
 * De raid van zone 8: een groep doorloopt zes haltes.
 * Halte 1–3 bedient door een {@link RaidDeel}, halte 4–6 door een {@link Z8RaidBaas}.
 */
public final class Z8Raid {
  private Z8Raid() {
  }

  // region config (bazen, tijden, items)

  /** Baas-id per halte; alleen halte 4–6 hebben een baas. */
  public static final String[] BAZEN = {"", "", "", "", "stempel", "streng", "brie"};

  // endregion

  // region tijden

  public static final int START_TICKS = 60;
  /** Lege burcht → groep ontbindt. */
  public static final int LEEG_TICKS = 2400;
  /** Na een clear wordt de groep na deze tijd ontbonden. */
  public static final int KLAAR_TICKS = 4800;
  /** Na de roep wacht de rij zo lang op de eerste groep; daarna vervalt de beurt. */
  public static final int ROEP_TICKS = 1200;

  // endregion

  // region toegang

  /** Vlag in {@code gezien} die de raid handmatig opent. */
  public static final String OPEN_VLAG = "z8raid:open";

  // endregion

  // region groep

  @Nullable
  static Groep groep;

  public static final class Groep {
    /** De aanvragers, op volgorde. */
    public final List<UUID> leden = new ArrayList<>();
    /** Naam ten tijde van aanmelden — voor de HUD. */
    public final Map<UUID, String> namen = new HashMap<>();
    /** Geschaalde groepsgrootte via {@link Z8Schaal}. */
    public int n;
    public int halte = 1;
    public int wipes;
    public long start;
    /** Start van het gevecht op deze halte (game time); -1 = nog niet begonnen. */
    public long gevechtStart = -1L;
    public long klaarOp = -1L;
    public long leegSinds = -1L;
    public int leegInArena;
    /** Wie in de burcht is flauwgevallen. */
    public final Set<UUID> flauw = new HashSet<>();
    /** Nep-leden voor tests; verschijnen alleen in de HUD. */
    public final Set<UUID> nep = new HashSet<>();

    public boolean klaar() {
      return halte > 6;
    }
  }

  // endregion

  // region rij

  /** Wachtrij van groepen; de eerste is het eerst aan de beurt. */
  static final List<List<UUID>> RIJ = new ArrayList<>();
  /** Sinds wanneer (game time) iemand op het hoefijzer staat. */
  private static final Map<UUID, Long> OP_CIRKEL = new HashMap<>();
  /** Laatste «nog dicht»-melding per speler — niet elke tick chatten. */
  private static final Map<UUID, Long> DICHT_BERICHT = new HashMap<>();
  /**
   * -1 means the first group in the queue has not been called yet.
   */
  private static long geroepenOp = -1L;

  /** Dev: creatieve spelers die ook meetellen als er een groep is. */
  public static final Set<UUID> DEV_MEE = new HashSet<>();

  /** Dev: laat de baas van deze halte (1–6) spawnen, ook zonder groep op die halte. */
  static final boolean[] DEV_SPAWN = new boolean[7];

  /** Test: negeert de vrijstelling voor creatief en operators. */
  public static boolean TEST_STRENG;
  /** Test: hoe vaak een clear al is beloond (cumulatief). */
  public static int clearsBeloond;

  // endregion

  // region delen

  static final Achtervolging ACHTERVOLGING = new Achtervolging();
  static final Machinekamer MACHINEKAMER = new Machinekamer();
  static final Kanonnenzaal KANONNENZAAL = new Kanonnenzaal();

  @Nullable
  static RaidDeel deel(final int halte) {
    return switch (halte) {
      case 1 -> ACHTERVOLGING;
      case 2 -> MACHINEKAMER;
      case 3 -> KANONNENZAAL;
      default -> null;
    };
  }

  // endregion

  // region publiek (poortwachter, commando’s)

  @Nullable
  public static Groep groep() {
    return groep;
  }

  public static int n() {
    return groep == null ? 1 : groep.n;
  }

  public static boolean inGroep(final ServerPlayer p) {
    return groep != null && groep.leden.contains(p.getUUID());
  }

  /** Staat de speler in de burcht? */
  public static boolean inBurcht(final ServerPlayer p) {
    // With a test anchor set, the Vadsrijk.in check is skipped.
    return (Vadsrijk.in(p) || Z8RaidPlekken.testAnker != null)
        && Z8RaidPlekken.inBurcht(p.getX(), p.getY(), p.getZ());
  }

  /** Vecht mee op {@code halte}: in de arena en in de groep, of creatief zonder groep of met
   *  {@link #DEV_MEE}. */
  public static boolean doetMee(final ServerPlayer p, final int halte) {
    if (!Z8RaidPlekken.inArena(halte, p.getX(), p.getY(), p.getZ())) return false;
    return inGroep(p) || (p.isCreative() && (groep == null || DEV_MEE.contains(p.getUUID())));
  }

  /** Mag de baas op {@code halte} spawnen? */
  public static boolean magSpawnen(final int halte) {
    // This reads as (group on this stop) || DEV_SPAWN[halte], so halte must be 0–6 or the array
    // index fails.
    return groep != null && groep.halte == halte || DEV_SPAWN[halte];
  }

  /** Arena-id voor de baas op {@code halte}. */
  public static String arenaId(final int halte) {
    return "z8raid:" + BAZEN[halte];
  }

  // endregion

  // region toegang

  /** Open na zone 8 of met {@link #OPEN_VLAG}; anders alleen voor creatief, toeschouwers en
   *  operators (niet met {@link #TEST_STRENG}). */
  public static boolean open(final ServerPlayer p) {
    if (Questlog.vlag(p, "zone8_klaar")
        || Spelers.data(p).gezien.contains(OPEN_VLAG)) {
      return true;
    }
    // The flag checks come first, so players with zone8_klaar or OPEN_VLAG keep access even with
    // TEST_STRENG.
    return !TEST_STRENG
        && (p.isCreative()
        || p.isSpectator()
        || p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER));
  }

  /** Vertaalsleutel voor de melding dat de raid nog dicht is. */
  public static String dichtTekst(final ServerPlayer p) {
    return Questlog.vlag(p, "z8_onthuld")
        ? "vadsrijk.z8raid.toegang.dicht"
        : "vadsrijk.z8raid.toegang.nog";
  }

  /** Handmatig openen, of met {@code dicht} weer sluiten. */
  static void actie(final ServerPlayer p, final String arg) {
    if ("dicht".equals(arg)) {
      Spelers.data(p).gezien.remove(OPEN_VLAG);
      return;
    }
    // add() is false when the flag was already set, so the message only shows the first time.
    if (Spelers.data(p).gezien.add(OPEN_VLAG)) {
      p.sendSystemMessage(Component.translatable("vadsrijk.z8raid.open").withStyle(ChatFormatting.GOLD));
    }
  }

  // endregion

  // region tick

  static void tick(final MinecraftServer server) {
    final ServerLevel sl = Vadsrijk.level(server);
    if (sl == null) {
      return;
    }
    final long nu = sl.getGameTime();
    Z8RaidNa.tick(server); // ook zonder raid

    if (groep != null && !groep.klaar()) {
      final RaidDeel d = deel(groep.halte);
      if (d != null) {
        d.tick(sl);
      }
    }
    if (nu % 5L == 0L) {
      Z8RaidBouw.tick(sl);
    }
    if (nu % 10L != 0L) {
      return;
    }

    Z8RaidHeraut.tick(sl, nu);
    cirkel(sl, nu);
    // The queue is only called while no run is active.
    if (groep != null) {
      groepTick(sl, nu);
    } else if (!RIJ.isEmpty()) {
      roep(sl, nu);
    }
    // This loops over a copy because bewaak can teleport players, and that can change
    // sl.players().
    for (final ServerPlayer p : new ArrayList<>(sl.players())) {
      bewaak(sl, p);
    }
    if (nu % 40L == 0L) {
      rijMelding(sl); // wachtenden hun plek melden
    }
  }

  /** Houdt niet-leden uit de burcht en zet gevallen leden terug. */
  static int bewaak(final ServerLevel sl, final ServerPlayer p) {
    // Spectators, players outside the castle and players in a scene are skipped. The return value
    // is 0 for nothing done, 1 for sent out, 2 for put back and 3 for leaving after the clear.
    if (p.isSpectator() || !Z8RaidPlekken.inBurcht(p.getX(), p.getY(), p.getZ()) || RijkScenes.bezig(p)) {
      return 0;
    }
    final boolean lid = inGroep(p);
    if (!lid) {
      // Creatief of DEV_MEE mag blijven, behalve met TEST_STRENG.
      if ((p.isCreative() || DEV_MEE.contains(p.getUUID())) && !TEST_STRENG) {
        return 0;
      }
      naarBuiten(sl, p);
      p.sendSystemMessage(Component.translatable("vadsrijk.z8raid.voorbij").withStyle(ChatFormatting.GRAY));
      return 1;
    }
    // Gevallen: ver onder het anker, of vanaf halte 2 buiten het gebouw.
    boolean gevallen = p.getY() < Z8RaidPlekken.anker().getY() - 22;
    // Creative members are not checked for being outside the building.
    if (!gevallen && groep.halte >= 2 && !p.isCreative()) {
      gevallen = !Z8RaidPlekken.inGebouw(p.getX(), p.getY(), p.getZ());
    }
    if (gevallen) {
      // halte can be 7 after a clear, so it is capped at 6 for the landing.
      naar(p, Vec3.atBottomCenterOf(Z8RaidPlekken.landing(Math.min(6, groep.halte))), 90f);
      return 2;
    }
    // Klaar: wie het midden van halte 6 betreedt, gaat naar buiten.
    if (groep.klaar() && p.blockPosition().closerThan(Z8RaidPlekken.midden(6), 1.6)) {
      naarBuiten(sl, p);
      return 3;
    }
    return 0;
  }

  /** Teleporteert de speler naar {@code v} in het Vadsrijk. */
  public static void naar(final ServerPlayer p, final Vec3 v, final float yaw) {
    if (!(p.level() instanceof final ServerLevel hier)) {
      return;
    }
    // With a test anchor the player's current level is used instead of the Vadsrijk level.
    final ServerLevel sl = Z8RaidPlekken.testAnker != null ? hier : Vadsrijk.level(hier.getServer());
    if (sl == null) {
      return;
    }
    RaidRit.stop(p);
    if (p.isPassenger()) {
      p.stopRiding();
    }
    // The target chunk is loaded before the teleport.
    sl.getChunk(net.minecraft.core.BlockPos.containing(v)); // doel-chunk laden
    p.teleport(new TeleportTransition(sl, v, Vec3.ZERO, yaw, 0f, Set.of(),
        TeleportTransition.DO_NOTHING));
    p.setDeltaMovement(Vec3.ZERO); // geen vaart meenemen
    p.resetFallDistance();
  }

  static void naarBuiten(final ServerLevel sl, final ServerPlayer p) {
    RaidRit.stop(p);
    naar(p, Vec3.atBottomCenterOf(Z8RaidPlekken.buiten()), 90f);
    Z8RaidPayloads.stuur(p, new net.minecraft.nbt.CompoundTag()); // lege HUD
  }

  /** Verlaat de burcht; de groep blijft bestaan. */
  static boolean verlaat(final ServerPlayer p) {
    if (!inBurcht(p) || !(p.level() instanceof final ServerLevel sl)) {
      return false;
    }
    naarBuiten(sl, p);
    p.sendSystemMessage(Component.translatable("vadsrijk.z8raid.verlaten").withStyle(ChatFormatting.GRAY));
    return true;
  }

  static boolean opHoefijzer(final ServerPlayer p) {
    final net.minecraft.world.phys.Vec3 c =
        net.minecraft.world.phys.Vec3.atBottomCenterOf(Z8RaidPlekken.start());
    final double dx = p.getX() - c.x, dz = p.getZ() - c.z;
    // The squared distance is compared with 3.4 × 3.4 = 11.56, within a band of ±3 blocks in
    // height.
    return Math.abs(p.getY() - c.y) < 3.0 && dx * dx + dz * dz <= 11.559999999999999; // straal ~3,4 blokken
  }

  // endregion

  // region hoefijzer

  /** 3s op het hoefijzer: leden gaan terug naar hun halte, anderen starten een run of komen in de
   *  rij (samen met hun party in de buurt). */
  static void cirkel(final ServerLevel sl, final long nu) {
    final List<ServerPlayer> op = new ArrayList<>();
    for (final ServerPlayer p : sl.players()) {
      if (p.isSpectator() || !p.isAlive() || RijkScenes.bezig(p) || !opHoefijzer(p)
          || (inGroep(p) && groep.klaar())) {
        continue;
      }
      if (!open(p)) {
        // Hooguit eens per 5s melden dat het nog dicht is.
        if (nu - DICHT_BERICHT.getOrDefault(p.getUUID(), -1000L) > 100L) {
          DICHT_BERICHT.put(p.getUUID(), nu);
          Z8RaidBaas.meld(p, dichtTekst(p), ChatFormatting.GRAY);
        }
        continue;
      }
      op.add(p);
    }
    // Timers of players who left the circle are dropped, so stepping off and back on restarts the
    // 3s.
    OP_CIRKEL.keySet().retainAll(op.stream().map(net.minecraft.world.entity.Entity::getUUID).toList());
    for (final ServerPlayer p : op) {
      OP_CIRKEL.putIfAbsent(p.getUUID(), nu);
    }
    // This loops over a copy because members are removed from op inside it.
    for (final ServerPlayer p : List.copyOf(op)) {
      if (inGroep(p)) {
        op.remove(p);
        if (nu - OP_CIRKEL.get(p.getUUID()) >= 60) { // 3s
          OP_CIRKEL.remove(p.getUUID());
          naar(p, Vec3.atBottomCenterOf(Z8RaidPlekken.landing(groep.halte)), 90f);
        }
      }
    }
    if (op.isEmpty()) {
      return;
    }
    // One player who has stood on the circle for under 60 ticks holds back the whole batch, so
    // someone who steps on late makes everyone wait for them.
    if (op.stream().anyMatch(p -> nu - OP_CIRKEL.get(p.getUUID()) < 60)) {
      // This only runs when nu is a multiple of 10, so % 20 sends the count once per second.
      if (nu % 20L == 0L) {
        for (final ServerPlayer p : op) {
          Z8RaidBaas.meld(p, "vadsrijk.z8raid.start.tel", ChatFormatting.GOLD, op.size());
        }
      }
      return;
    }
    final List<UUID> wie = metParty(sl, op);
    // OP_CIRKEL is not cleared while the castle is still being built, so the batch stays ready and
    // tries again on the next check.
    if (!Z8RaidBouw.klaar(sl)) {
      for (final ServerPlayer p : op) {
        Z8RaidBaas.meld(p, "vadsrijk.z8raid.start.bouwt", ChatFormatting.GRAY); // burcht wordt nog gebouwd
      }
      return;
    }
    // All timers are cleared, so anyone still on the circle needs a fresh 3s before the next start
    // or queue entry.
    OP_CIRKEL.clear();
    if (groep == null && RIJ.isEmpty()) {
      start(sl, wie); // niemand bezig of wachtend → direct door
    } else if (RIJ.stream().noneMatch(r -> r.contains(wie.get(0)))) {
      RIJ.add(wie);
      for (final UUID m : wie) {
        if (sl.getEntity(m) instanceof final ServerPlayer pm) {
          pm.sendSystemMessage(Component.translatable("vadsrijk.z8raid.rij.erin", RIJ.size())
              .withStyle(ChatFormatting.GOLD));
        }
      }
    }
  }


  // endregion

  // region party naar wachtrij

  /** Zet een party in de wachtrij, ook van op afstand. {@code null} bij succes, anders een
   *  vertaalsleutel met de reden. */
  @Nullable
  public static String partyInRij(final List<ServerPlayer> leden) {
    if (leden.isEmpty()) {
      return "vadsrijk.party.raid.te_klein";
    }
    final List<UUID> wie = new ArrayList<>();
    for (final ServerPlayer p : leden) {
      if (inGroep(p)) {
        return "vadsrijk.party.raid.al_bezig";
      }
      if (!open(p)) {
        return "vadsrijk.z8raid.party.niet_open";
      }
      // All members are still checked and told, but only the first 10 go in the queue. wie is
      // never empty here because leden is not empty.
      if (wie.size() < 10) {
        wie.add(p.getUUID());
      }
    }
    for (final List<UUID> r : RIJ) {
      if (r.contains(wie.get(0))) {
        return "vadsrijk.party.raid.al_in_rij";
      }
    }
    RIJ.add(wie);
    for (final ServerPlayer p : leden) {
      p.sendSystemMessage(
          Component.translatable("vadsrijk.z8raid.rij.erin", RIJ.size()).withStyle(ChatFormatting.GOLD));
    }
    return null;
  }

  private static boolean bijOpstelplaats(final ServerPlayer p) {
    return p.blockPosition().closerThan(Z8RaidPlekken.start(), 48.0);
  }

  /** Spelers op het hoefijzer plus hun party-leden bij de opstelplaats, hoogstens 10. */
  private static List<UUID> metParty(final ServerLevel sl, final List<ServerPlayer> op) {
    final LinkedHashSet<UUID> wie = new LinkedHashSet<>();
    for (final ServerPlayer p : op) {
      wie.add(p.getUUID());
    }
    for (final ServerPlayer p : op) {
      for (final ServerPlayer l : Partijen.leden(p)) {
        if (l.level() == sl && bijOpstelplaats(l) && open(l) && !inGroep(l)) {
          wie.add(l.getUUID());
        }
      }
    }
    // Players on the circle come first, then party members, and the list is cut off after 10.
    return new ArrayList<>(wie).subList(0, Math.min(10, wie.size()));
  }

  // endregion

  // region beurt

  /** Roept de eerste groep in de rij. Na 10s start wie bij de opstelplaats staat; na
   *  {@link #ROEP_TICKS} zonder start vervalt de beurt. */
  private static void roep(final ServerLevel sl, final long nu) {
    final List<UUID> eerste = RIJ.get(0);
    final List<UUID> hier = new ArrayList<>();
    for (final UUID id : eerste) {
      if (sl.getEntity(id) instanceof final ServerPlayer p && bijOpstelplaats(p)) {
        hier.add(id);
      }
    }
    // geroepenOp below 0 means the first group has not been called yet, so the call message goes
    // out once per turn.
    if (geroepenOp < 0) {
      geroepenOp = nu;
      for (final UUID id : eerste) {
        if (sl.getServer().getPlayerList().getPlayer(id) instanceof final ServerPlayer p) {
          p.sendSystemMessage(Component.translatable("vadsrijk.z8raid.rij.beurt")
              .withStyle(ChatFormatting.GOLD));
        }
      }
    }
    // 200 ticks is 10s after the call; only members near the staging area go along. If the build
    // is not finished, the turn waits until ROEP_TICKS runs out.
    if (nu - geroepenOp >= 200L && !hier.isEmpty() && Z8RaidBouw.klaar(sl)) {
      RIJ.remove(0);
      geroepenOp = -1L;
      start(sl, hier); // alleen wie aanwezig is gaat mee
    } else if (nu - geroepenOp >= ROEP_TICKS) {
      RIJ.remove(0);
      geroepenOp = -1L;
    }
  }

  // endregion

  // region lifecycle

  /** Start een run met hoogstens 10 spelers uit {@code wie}. */
  public static Groep start(final ServerLevel sl, final List<UUID> wie) {
    final Groep g = new Groep();
    for (final UUID id : wie) {
      // sl.getEntity only finds players in this level, so members elsewhere are left out; at most
      // 10 get in.
      if (g.leden.size() < 10 && sl.getEntity(id) instanceof final ServerPlayer p) {
        g.leden.add(id);
        g.namen.put(id, p.getGameProfile().name());
      }
    }
    begin(sl, g, g.leden.size());
    for (final ServerPlayer p : leden(sl)) {
      // fase is only raised to at least 1, never lowered.
      Spelers.data(p).extra("z8raid").putInt("fase", Math.max(1, Spelers.data(p).extra("z8raid")
              .getIntOr("fase", 0)));
      naar(p, Vec3.atBottomCenterOf(Z8RaidPlekken.landing(1)), 90f);
      RijkScenes.titel(
          p,
          Component.translatable("vadsrijk.z8raid.deel.1").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
          Component.translatable("vadsrijk.z8raid.deel.1.onder"),
          70,
          0xF2C25A);
      p.sendSystemMessage(Component.translatable(
              g.n == 1 ? "vadsrijk.z8raid.start.solo" : "vadsrijk.z8raid.start.groep",
              g.n)
          .withStyle(ChatFormatting.GOLD));
      // Klikbare knop om de raid te verlaten.
      p.sendSystemMessage(Component.translatable("vadsrijk.z8raid.verlaat.knop")
          .withStyle(s -> s.withColor(ChatFormatting.GRAY).withUnderlined(true)
              .withClickEvent(new ClickEvent.RunCommand("/guhs vadsrijk z8raid verlaat"))));
    }
    return g;
  }

  /** Reset alles en zet halte 1 klaar. */
  private static void begin(final ServerLevel sl, final Groep g, final int n) {
    // g.n is the scaled size from Z8Schaal, not the raw count passed in.
    g.n = Z8Schaal.n(n);
    g.start = sl.getGameTime();
    groep = g;
    resetAlles(sl);
    naarHalte(sl, g, 1);
  }

  static void resetAlles(final ServerLevel sl) {
    for (int h = 1; h <= 3; h++) {
      // deel() returns a part for every h from 1 to 3, so no null check is needed.
      deel(h).stop(sl);
    }
    for (int h = 4; h <= 6; h++) {
      Arenas.reset(sl.getServer(), arenaId(h));
    }
    Z8RaidBouw.reset(sl);
  }

  static void naarHalte(final ServerLevel sl, final Groep g, final int h) {
    g.halte = h;
    g.gevechtStart = -1L;
    g.leegInArena = 0;
    // Halte 7 means cleared, so no part is started and no arena is reset.
    if (g.klaar()) {
      return;
    }
    final RaidDeel d = deel(h);
    if (d != null) {
      d.begin(sl, g);
    } else {
      Arenas.reset(sl.getServer(), arenaId(h));
    }
  }

  static void halteKlaar(final ServerLevel sl, final int h) {
    final Groep g = groep;
    // DEV_SPAWN has 7 slots. The dev flag is cleared even when there is no group or the group is
    // on another stop.
    if (h < DEV_SPAWN.length) {
      DEV_SPAWN[h] = false;
    }
    // A stop that finishes while it is not the group's current stop is ignored.
    if (g == null || g.halte != h) {
      return;
    }
    final RaidDeel d = deel(h);
    if (d != null) {
      d.stop(sl);
    }
    if (h >= 6) {
      klaar(sl, g);
      return;
    }
    Z8RaidBouw.poort(sl, h, false);
    naarHalte(sl, g, h + 1);
    // Nieuw deel van de burcht → titel tonen.
    final int oud = Z8RaidPlekken.deel(h);
    final int nieuw = Z8RaidPlekken.deel(h + 1);
    for (final ServerPlayer p : leden(sl)) {
      final net.minecraft.nbt.CompoundTag x = Spelers.data(p).extra("z8raid");
      x.putInt("fase", Math.max(nieuw, x.getIntOr("fase", 0))); // fase gaat alleen omhoog
      if (nieuw != oud) {
        RijkScenes.titel(
            p,
            Component.translatable("vadsrijk.z8raid.deel." + nieuw)
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
            Component.translatable("vadsrijk.z8raid.deel." + nieuw + ".onder"),
            70,
            0xF2C25A);
      }
      p.sendSystemMessage(
          Component.translatable("vadsrijk.z8raid.halte." + (h + 1)).withStyle(ChatFormatting.GOLD));
    }
  }

  static void baasVerslagen(final ServerLevel sl, final Z8RaidBaas b) {
    halteKlaar(sl, b.halte());
  }

  static void klaar(final ServerLevel sl, final Groep g) {
    // Halte 7 = alle zes haltes klaar.
    g.halte = 7;
    g.klaarOp = sl.getGameTime();
    g.gevechtStart = -1L;
    final Z8RaidData data = Z8RaidData.get(sl.getServer());
    data.zet(() -> data.clears++);
    Decorbaan.snelheid(sl, 0f);
    final net.minecraft.core.BlockPos m = Z8RaidPlekken.midden(6);
    Vfx.zuil(sl, net.minecraft.world.phys.Vec3.atBottomCenterOf(m), 14.0, 0xFFE27A, 400);
    int i = 0;
    for (final ServerPlayer p : leden(sl)) {
      // Only members inside the castle get a chest, titles and clear messages.
      if (!inBurcht(p)) {
        continue;
      }
      final boolean eerste = !Spelers.data(p).extra("z8raid").getBooleanOr("clear", false);
      final LootTabel.Resultaat r = Z8RaidLoot.clearKist(p, g, p.getRandom());
      // Chests are spread over a circle with radius 5. With 4 members they are 90° apart, at
      // offsets (5,0), (0,5), (-5,0) and (0,-5). The divisor counts all members, but i only goes
      // up for those inside.
      final double a = i++ * Math.PI * 2.0 / Math.max(1, g.leden.size()); // kisten in een kring
      BaasStats.metBaas("z8raid_brie", () -> BaasKist.plaats(sl, p,
          m.offset((int) Math.round(Math.cos(a) * 5.0), 0, (int) Math.round(Math.sin(a) * 5.0)), r));
      Z8RaidLoot.titels(p, g);
      Z8RaidHaken.klaar(p);
      p.sendSystemMessage(Component.translatable("vadsrijk.z8raid.klaar.chat",
          tijd(sl.getGameTime() - g.start), g.wipes).withStyle(ChatFormatting.GOLD));
      if (eerste) {
        p.sendSystemMessage(Component.translatable("vadsrijk.z8raid.vahoegje")
            .withStyle(ChatFormatting.LIGHT_PURPLE));
        Z8RaidNa.begin(p); // eerste clear: het na-pad begint
      }
    }
    // This goes up by one per clear, however many members were rewarded.
    clearsBeloond++;
  }

  static void wipe(final ServerLevel sl, final Groep g) {
    g.wipes++;
    final int h = g.halte;
    // naarHalte with the same halte keeps the stop number but sets gevechtStart and leegInArena
    // back and restarts the part or arena.
    naarHalte(sl, g, h); // halte opnieuw klaarzetten
    for (final ServerPlayer p : leden(sl)) {
      // Op halte 6 elke tweede wipe een andere ondertitel.
      final boolean brie = h == 6;
      RijkScenes.titel(
          p,
          Component.translatable("vadsrijk.z8raid.wipe")
              .withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
          Component.translatable(
              brie && g.wipes % 2 == 0 ? "vadsrijk.z8raid.wipe.verslag" : "vadsrijk.z8raid.wipe.onder",
              g.n),
          60,
          0xFF6A6A);
      // Only members inside the current stop are put back at its landing.
      if (Z8RaidPlekken.inHalte(h, p.getX(), p.getY(), p.getZ())) {
        naar(p, Vec3.atBottomCenterOf(Z8RaidPlekken.landing(h)), 90f);
      }
    }
  }

  public static void stop(final ServerLevel sl) {
    // This loop has to come before groep is cleared, because leden(sl) reads groep and would
    // return an empty list afterwards.
    for (final ServerPlayer p : leden(sl)) {
      RaidRit.stop(p);
      Z8RaidPayloads.stuur(p, new net.minecraft.nbt.CompoundTag());
    }
    groep = null;
    Arrays.fill(DEV_SPAWN, false);
    for (int h = 1; h <= 3; h++) {
      deel(h).stop(sl);
    }
    for (int h = 4; h <= 6; h++) {
      Arenas.reset(sl.getServer(), arenaId(h));
    }
    Decorbaan.stop(sl);
  }

  // endregion

  // region run-loop

  private static void groepTick(final ServerLevel sl, final long nu) {
    final Groep g = groep;
    final List<ServerPlayer> leden = leden(sl);
    final boolean iemand = leden.stream().anyMatch(Z8Raid::inBurcht);
    // leegSinds stays -1 while anyone is inside, is set to nu on the first empty check, and then
    // keeps that value until someone comes back.
    g.leegSinds = iemand ? -1L : g.leegSinds < 0 ? nu : g.leegSinds;
    // && binds tighter than ||, so this ends the run after 2400 ticks (2 min) with no member
    // inside, or 4800 ticks (4 min) after the clear.
    if (g.leegSinds >= 0 && nu - g.leegSinds >= LEEG_TICKS
        || (g.klaar() && nu - g.klaarOp >= KLAAR_TICKS)) {
      // Members inside are moved out before stop(), since stop() clears groep and leden(sl) would
      // then be empty; everyone gets the message, even those outside.
      for (final ServerPlayer p : leden) {
        if (inBurcht(p)) {
          naarBuiten(sl, p);
        }
        p.sendSystemMessage(Component.translatable("vadsrijk.z8raid.vrij").withStyle(ChatFormatting.GRAY));
      }
      stop(sl);
      return;
    }
    if (!g.klaar()) {
      wipeTick(sl, g, leden, nu);
    }
    // HUD elke 10 ticks naar alle leden.
    final var t = hud(sl, g, nu);
    for (final ServerPlayer p : leden) {
      Z8RaidPayloads.stuur(p, t);
    }
  }

  static void wipeTick(final ServerLevel sl, final Groep g, final List<ServerPlayer> leden, final long nu) {
    final RaidDeel d = deel(g.halte);
    final boolean bezig;
    if (d != null) { // bezig = deel begonnen
      bezig = d.begonnen();
    } else {
      final VadsrijkBaas b = Arenas.baas(sl, arenaId(g.halte));
      // A boss fight counts as started once the boss is more than 0.5 below its max, or once
      // anyone has contributed.
      bezig = b != null && !b.geplofd()
          && (b.vads() < b.maxVads() - 0.5 || !b.bijdragen().spelers().isEmpty());
    }
    if (bezig && g.gevechtStart < 0) {
      g.gevechtStart = nu;
    }
    // A member counts as alive only when not protected by Flauwvallen and either in the arena or
    // on a ride. On stop 1, ACHTERVOLGING.springen() also counts.
    final boolean levend = leden.stream().anyMatch(p -> p.isAlive()
          && !Flauwvallen.beschermd(p) && (Z8RaidPlekken.inArena(g.halte, p.getX(), p.getY(), p.getZ())
          || RaidRit.rijdt(p)))
      || (g.halte == 1 && ACHTERVOLGING.springen());
    // Wipe = drie seconden niemand levend terwijl het gevecht bezig is.
    g.leegInArena = bezig && !levend ? g.leegInArena + 10 : 0;
    // 60 ticks means six checks in a row with no one alive, e.g. 10, 20, …, 60, which gives the
    // three seconds.
    if (g.leegInArena >= 60) {
      wipe(sl, g);
    }
  }

  // endregion

  // region hud

  /**
   * HUD-gegevens voor de groep: voortgang, tijden, extra balken van de halte en een rij per lid.
   */
  static CompoundTag hud(final ServerLevel sl, final Groep g, final long nu) {
    final CompoundTag t = new CompoundTag();
    t.putInt("halte", g.halte);
    // When cleared the HUD shows deel 5 instead of looking up halte 7.
    t.putInt("deel", g.klaar() ? 5 : Z8RaidPlekken.deel(g.halte));
    t.putInt("n", g.n);
    t.putInt("wipes", g.wipes);
    // Ticks are turned into whole seconds, rounded down.
    t.putInt("totaal", (int) ((nu - g.start) / 20L));
    t.putInt("gevecht", g.gevechtStart < 0 ? -1 : (int) ((nu - g.gevechtStart) / 20L));
    if (!g.klaar()) {
      // Extra balken: (sleutel, fractie, vlag).
      List<Object[]> balken = List.of();
      final RaidDeel d = deel(g.halte);
      if (d != null) {
        balken = d.hud();
      } else if (Arenas.baas(sl, arenaId(g.halte)) instanceof final Z8RaidBaas b) {
        t.putInt("enrage", b.enrageSeconden());
        balken = b.hudExtra();
      }
      final ListTag extra = new ListTag();
      // Each bar is {String key, Number fraction, Boolean flag}; other types throw
      // ClassCastException.
      for (final Object[] e : balken) {
        final CompoundTag x = new CompoundTag();
        x.putString("k", (String) e[0]);
        x.putFloat("f", ((Number) e[1]).floatValue());
        x.putBoolean("u", (Boolean) e[2]);
        extra.add(x);
      }
      t.put("extra", extra);
    }
    final ListTag leden = new ListTag();
    for (final UUID id : g.leden) {
      final CompoundTag l = new CompoundTag();
      l.putString("naam", g.namen.getOrDefault(id, "?"));
      // Fake members always show a full bar and count as inside.
      if (g.nep.contains(id)) {
        l.putFloat("vads", 1f);
        l.putFloat("max", 1f);
        l.putString("klasse", "nep");
        l.putBoolean("binnen", true);
      } else if (sl.getServer().getPlayerList().getPlayer(id) instanceof final ServerPlayer p) {
        l.putFloat("vads", (float) Spelers.data(p).vads);
        l.putFloat("max", (float) Spelers.maxVads(p));
        l.putString("klasse", Spelers.data(p).klasse);
        l.putBoolean("flauw", Flauwvallen.beschermd(p) || !p.isAlive());
        l.putBoolean("binnen", inBurcht(p));
      } else {
        // Offline members get only their name and weg.
        l.putBoolean("weg", true);
      }
      leden.add(l);
    }
    t.put("leden", leden);
    return t;
  }

  /** Wie bij de opstelplaats wacht: elke 2s de plek in de rij, of dat de burcht bezet is. */
  private static void rijMelding(final ServerLevel sl) {
    for (final ServerPlayer p : sl.players()) {
      // A player within 14 blocks is told only when not currently timed on the circle.
      if (inGroep(p) || !p.blockPosition().closerThan(Z8RaidPlekken.start(), 14.0) || !open(p)
          || OP_CIRKEL.containsKey(p.getUUID())) {
        continue;
      }
      int plek = -1;
      // There is no break, so the last queue entry that holds the player sets plek; plek starts at
      // 1.
      for (int i = 0; i < RIJ.size(); i++) {
        if (RIJ.get(i).contains(p.getUUID())) {
          plek = i + 1;
        }
      }
      // halte can be 7 after a clear, so it is capped at 6.
      final int deel = groep == null ? 0 : Z8RaidPlekken.deel(Math.min(6, groep.halte));
      if (plek > 0) {
        Z8RaidBaas.meld(p, "vadsrijk.z8raid.wacht.plek", ChatFormatting.GOLD, plek, deel);
      } else if (groep != null) {
        Z8RaidBaas.meld(p, "vadsrijk.z8raid.wacht.bezet", ChatFormatting.GOLD, groep.n, deel, RIJ.size());
      }
    }
  }

  public static List<ServerPlayer> leden(final ServerLevel sl) {
    final List<ServerPlayer> l = new ArrayList<>();
    if (groep != null) {
      for (final UUID id : groep.leden) {
        final ServerPlayer p = sl.getServer().getPlayerList().getPlayer(id);
        if (p != null) {
          l.add(p);
        }
      }
    }
    return l;
  }

  /** Bericht van een personage aan de leden in de burcht: «naam: tekst». */
  static void zeg(final ServerLevel sl, final String wie, final String key, final Object... args) {
    final Component c = Component.translatable("vadsrijk.z8raid.wie." + wie)
        .withStyle(ChatFormatting.GOLD)
        .append(Component.literal(": ").withStyle(ChatFormatting.GOLD))
        .append(Component.translatable(key, args).withStyle(ChatFormatting.WHITE));
    for (final ServerPlayer p : leden(sl)) {
      if (inBurcht(p)) {
        p.sendSystemMessage(c);
      }
    }
  }

  /** Titel voor alle leden. */
  static void titelAlle(final ServerLevel sl, final String titel, final String onder) {
    for (final ServerPlayer p : leden(sl)) {
      RijkScenes.titel(p,
          Component.translatable(titel).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
          Component.translatable(onder), 60, 0xF2C25A);
    }
  }

  public static String tijd(final long ticks) {
    final long s = ticks / 20;
    // For example, 2530 ticks is 126 s, shown as "2:06".
    return "%d:%02d".formatted(s / 60, s % 60);
  }

  // endregion

  // region hulpjes voor delen en poortwachter

  /** Landing van de huidige halte, of {@code null} buiten de groep of de burcht. */
  @Nullable
  static BlockPos checkpoint(final ServerPlayer p) {
    if (!inGroep(p) || !inBurcht(p)) return null;
    // halte is clamped to 1–6, since it is 7 after a clear.
    return Z8RaidPlekken.landing(Math.max(1, Math.min(6, groep.halte)));
  }

  /** Markeert een lid in de burcht als flauwgevallen, met deeltjes en geluid. */
  static void flauw(final ServerPlayer p) {
    if (!inGroep(p) || !inBurcht(p)) return;
    groep.flauw.add(p.getUUID());
    RaidRit.stop(p);
    if (p.level() instanceof final ServerLevel sl) {
      Vfx.deeltjes(sl, Deeltje.PLUIS, p.position().add(0, 1, 0), 10, 0xFFE8F4, 0.5, 0.03);
      sl.sendParticles(ParticleTypes.POOF, p.getX(), p.getY() + 1, p.getZ(), 6, 0.3, 0.4, 0.3, 0.02);
      sl.playSound(null, p.blockPosition(), SoundEvents.WOOL_FALL, SoundSource.PLAYERS, 1f, 0.8f);
    }
  }

  /** In de burcht, en in de groep of er is geen groep. */
  static boolean zacht(final ServerPlayer p) {
    return inBurcht(p) && (inGroep(p) || groep == null);
  }

  static void uit(final ServerPlayer p) {
    RaidRit.stop(p);
    OP_CIRKEL.remove(p.getUUID());
  }

  /** Hervat het na-pad. */
  static void in(final ServerPlayer p) {
    Z8RaidNa.hervat(p);
  }

  public static void wisAlles() {
    groep = null;
    RIJ.clear();
    OP_CIRKEL.clear();
    DICHT_BERICHT.clear();
    geroepenOp = -1L;
    DEV_MEE.clear();
    Arrays.fill(DEV_SPAWN, false);
    RaidRit.vergeet();
    Z8RaidNa.vergeet();
  }

  // endregion

  // region schaal (testen)

  public static Groep testGroep(final int n) {
    final Groep g = new Groep();
    for (int i = 0; i < n; i++) {
      final UUID id = new UUID(40L, i);
      g.leden.add(id);
      g.namen.put(id, "test" + i);
      g.nep.add(id);
    }
    g.n = Z8Schaal.n(n);
    groep = g;
    return g;
  }

  public static Groep devStart(final ServerLevel sl, final ServerPlayer p, final int n) {
    final Groep g = start(sl, List.of(p.getUUID()));
    // The real player is the first member, so fake members fill up to Z8Schaal.n(n) in total.
    for (int i = 1; i < Z8Schaal.n(n); i++) {
      final UUID id = new UUID(10 * 1024L, i);
      g.leden.add(id);
      g.nep.add(id);
      g.namen.put(id, "Nepguh " + i);
    }
    // start() scaled for one player, so n is set again and stop 1 is prepared again with the new
    // size.
    g.n = Z8Schaal.n(n);
    naarHalte(sl, g, 1);
    return g;
  }

  // endregion
}
