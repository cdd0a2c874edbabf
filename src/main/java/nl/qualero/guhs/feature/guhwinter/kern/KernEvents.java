/*
 * Registers the server lifecycle, tick and login listeners, Smelten's handlers and four Guhwinter
 * moment actions. Start and stop reset the pending greetings and the Smelten.afgelopen flag. A
 * login schedules a greeting GROET_NA ticks later, and opTick delivers it once the server tick
 * reaches that value. Every 20 ticks the tick handler refreshes the end flag and fires due
 * moments. While the flag is set, it drains Smelten's queue each tick and melts players and their
 * surroundings every 100 ticks.
 */
package nl.qualero.guhs.feature.guhwinter.kern;

import com.mojang.logging.LogUtils;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.feature.guhwinter.Guhwinter;
import nl.qualero.guhs.feature.guhwinter.GuhwinterData;
import nl.qualero.guhs.feature.guhwinter.GuhwinterFase;
import nl.qualero.guhs.feature.guhwinter.GuhwinterZone;

import org.slf4j.Logger;

/**
 * Serverevents en momenten van de Guhwinter-kern: groeten, aankondigingen en het einde.
 */
public final class KernEvents {

  private static final Logger LOGGER = LogUtils.getLogger();
  // ticks na het inloggen voordat de groet komt
  static final int GROET_NA = 60;
  /**
   * Player UUID to the server tick at which the greeting is due; a second login before delivery
   * overwrites the earlier tick.
   */
  private static final Map<UUID, Integer> GROETEN = new ConcurrentHashMap<>();

  public static void register() {
    NeoForge.EVENT_BUS.addListener(KernEvents::opStart);
    NeoForge.EVENT_BUS.addListener(KernEvents::opStop);
    NeoForge.EVENT_BUS.addListener(KernEvents::opTick);
    NeoForge.EVENT_BUS.addListener(KernEvents::opLogin);
    NeoForge.EVENT_BUS.addListener(Smelten::opContainer);
    NeoForge.EVENT_BUS.addListener(Smelten::opEntiteit);
    NeoForge.EVENT_BUS.addListener(Smelten::opChunk);
    Guhwinter.opMoment("pakjesavond:kern", s -> aankondiging(s, GuhwinterFase.PAKJESAVOND));
    Guhwinter.opMoment("kerst:kern", s -> aankondiging(s, GuhwinterFase.KERST));
    Guhwinter.opMoment("oudjaar:kern", s -> aankondiging(s, GuhwinterFase.OUDJAAR));
    Guhwinter.opMoment("afgelopen:kern", KernEvents::einde);
  }

  static void opStart(ServerStartedEvent event) {
    MinecraftServer s = event.getServer();
    // Stored ticks belong to the previous run's tick counter, so they are dropped rather than
    // compared against a new count.
    GROETEN.clear();
    Smelten.afgelopen = Guhwinter.fase(s) == GuhwinterFase.AFGELOPEN;
    // momenten die tijdens de stilstand verliepen alsnog afvuren
    Guhwinter.vuurMomenten(s);
    Winterplein.zorg(s);
  }

  static void opStop(ServerStoppedEvent event) {
    GROETEN.clear();
    Smelten.afgelopen = false;
  }

  static void opLogin(PlayerEvent.PlayerLoggedInEvent event) {
    if (event.getEntity() instanceof ServerPlayer p) {
      // Example: a login at tick 1000 gives a greeting due at tick 1060, three seconds later at 20
      // ticks per second.
      GROETEN.put(p.getUUID(), p.level().getServer().getTickCount() + GROET_NA);
      // na afloop meteen smelten wat de speler bij zich heeft
      if (Guhwinter.fase(p.level().getServer()) == GuhwinterFase.AFGELOPEN) {
        Smelten.speler(p);
      }
    }
  }

  static void opTick(ServerTickEvent.Post event) {
    MinecraftServer s = event.getServer();
    int t = s.getTickCount();
    if (t % 20 == 0) {
      // elke seconde de fase bijwerken en verlopen momenten afvuren
      Smelten.afgelopen = Guhwinter.fase(s) == GuhwinterFase.AFGELOPEN;
      Guhwinter.vuurMomenten(s);
    }
    if (!GROETEN.isEmpty()) {
      // An explicit iterator lets due entries be removed during the walk; the concurrent map
      // tolerates logins adding entries meanwhile.
      Iterator<Map.Entry<UUID, Integer>> it = GROETEN.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<UUID, Integer> e = it.next();
        if (t >= e.getValue()) {
          it.remove();
          // A player who logged out before the due tick has no ServerPlayer here, so the greeting
          // is dropped.
          ServerPlayer p = s.getPlayerList().getPlayer(e.getKey());
          if (p != null) {
            groet(p);
          }
        }
      }
    }
    if (Smelten.afgelopen) {
      Smelten.wachtrij(s);
      // Because 50 is not a multiple of 20, this never falls on a phase-check tick; it runs at
      // ticks 50, 150, 250 and so on.
      if (t % 100 == 50) { // elke vijf seconden: spelers en hun omgeving
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
          Smelten.speler(p);
        }
        Smelten.rondSpelers(s);
      }
    }
  }

  /** Groet een speler met het bericht van de huidige fase en onthoudt dat hij het gezien heeft. */
  public static void groet(ServerPlayer p) {
    MinecraftServer s = p.level().getServer();
    GuhwinterFase f = Guhwinter.fase(s);
    if (!f.bezig()) {
      return;
    }
    Winterplein.ontdek(p);
    GuhwinterData d = GuhwinterData.get(s);
    // Only KERST and OUDJAAR can be news, and only while the stored seen-ordinal is below this
    // phase's ordinal; every other case gets the plain login text.
    boolean nieuw = (f == GuhwinterFase.KERST || f == GuhwinterFase.OUDJAAR)
        && d.gezien(p.getUUID()) < f.ordinal();
    p.sendSystemMessage(bericht(f, nieuw));
    // Recording the phase after sending means the next login shows the login variant instead of
    // the news again.
    d.zetGezien(p.getUUID(), f);
  }

  /**
   * Het bericht voor een fase: een vetgedrukte kop en daarachter de witte tekst,
   * als nieuwtje of als gewone loginmelding.
   */
  public static Component bericht(GuhwinterFase f, boolean nieuw) {
    // VOOR uses the key suffix "sint"; other phases use their lowercase enum name, so KERST with
    // nieuw false gives guhwinter.kern.login.kerst.
    String naam = f == GuhwinterFase.VOOR ? "sint" : f.name().toLowerCase(Locale.ROOT);
    MutableComponent kop = Component.translatable("guhwinter.kern.kop")
        .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD);
    return kop.append(Component.literal(" "))
        .append(Component.translatable("guhwinter.kern." + (nieuw ? "nieuw." : "login.") + naam,
            Guhwinter.hoeKomIkDaar())
            .withStyle(s -> s.withBold(false).withColor(ChatFormatting.WHITE)));
  }

  /** Kondigt een fase aan bij iedereen die hem nog niet gezien heeft, met een geluidje. */
  static void aankondiging(MinecraftServer s, GuhwinterFase fase) {
    // After a restart a moment can fire once the phase has already moved on; an outdated phase is
    // then not announced.
    if (Guhwinter.fase(s) != fase) {
      return;
    }
    Winterplein.zorg(s);
    GuhwinterData d = GuhwinterData.get(s);
    for (ServerPlayer p : s.getPlayerList().getPlayers()) {
      // Players who already saw this phase, for example through a login greeting, get no second
      // message or sound.
      if (d.gezien(p.getUUID()) < fase.ordinal()) {
        Winterplein.ontdek(p);
        p.sendSystemMessage(bericht(fase, true));
        p.level().playSound(null, p.blockPosition(), SoundEvents.NOTE_BLOCK_CHIME.value(),
            SoundSource.PLAYERS, 0.7f, 1.2f);
        d.zetGezien(p.getUUID(), fase);
      }
    }
  }

  /** Het einde van de Guhwinter: melding aan iedereen, eindhaken uitvoeren en laten smelten. */
  static void einde(MinecraftServer s) {
    // Setting the flag here lets the very next tick start melting instead of waiting for the
    // 20-tick phase check.
    Smelten.afgelopen = true;
    Winterplein.zorg(s);
    for (ServerPlayer p : s.getPlayerList().getPlayers()) {
      p.sendSystemMessage(Component.translatable("guhwinter.kern.kop")
          .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD)
          .append(Component.literal(" "))
          .append(Component.translatable("guhwinter.kern.einde")
              .withStyle(s2 -> s2.withBold(false).withColor(ChatFormatting.WHITE))));
    }
    ServerLevel guhmension = s.getLevel(GuhwinterZone.DIMENSIE);
    if (guhmension == null) {
      LOGGER.warn("Guhwinter: no Guhmension, the end hooks are skipped");
    } else {
      for (Consumer<ServerLevel> haak : Guhwinter.eindeHaken()) {
        // Each hook is guarded separately, so one failing hook neither stops the others nor skips
        // the player melting below.
        try {
          haak.accept(guhmension);
        } catch (RuntimeException e) {
          LOGGER.error("Guhwinter: an end hook failed", e);
        }
      }
    }
    for (ServerPlayer p : s.getPlayerList().getPlayers()) {
      Smelten.speler(p);
    }
  }

  private KernEvents() {}
}
