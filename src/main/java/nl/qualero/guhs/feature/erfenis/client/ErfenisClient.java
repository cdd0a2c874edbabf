/*
 * Client side of the erfenis feature. `init` registers a key, fills the `ErfenisPayloads` receiver
 * hooks and adds game-bus listeners that drive `Overzicht` from ticks, frames and render events.
 * The server sync is kept in package-wide static fields that the overview screens read: base,
 * eigen, snel, pension and the clock offset. A talk screen that would open over the overview is
 * parked in `wachtendVerhaal` and shown on a later tick once no screen is open. `init` has to run
 * once, before any payload arrives, because the receivers are only set there.
 */
package nl.qualero.guhs.feature.erfenis.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.client.GuhKeys;
import nl.qualero.guhs.feature.erfenis.Base;
import nl.qualero.guhs.feature.erfenis.ErfenisPayloads;
import nl.qualero.guhs.feature.erfenis.Plot;
import nl.qualero.guhs.feature.knuffeldal.client.PraatScherm;

import org.lwjgl.glfw.GLFW;

public final class ErfenisClient {
  /**
   * Defaults to F9. The mod event bus registers it in `init`, and every client tick drains its
   * clicks.
   */
  public static final KeyMapping TOETS =
      new KeyMapping("key.guhs.erfenis", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F9, GuhKeys.CATEGORY);

  /** De eigen erfenis, of null als je er nog geen hebt. */
  @Nullable static Base base;

  /** Of de gesyncte erfenis je eigen is. */
  static boolean eigen;

  /** De snel-vlag uit de laatste sync. */
  static boolean snel;

  /** Het eigen pensionfonds; null zolang je geen server-antwoord hebt gehad. */
  @Nullable static CompoundTag pension;

  /** Server-klok minus jouw klok, zodat "nu" op beide zelfde momenten telt. */
  static long klokVerschil;

  private ErfenisClient() {}

  public static void init(IEventBus modBus) {
    modBus.addListener(RegisterKeyMappingsEvent.class, event -> event.register(TOETS));
    ToetsVerhuizing.init();

    // A sync with no base, or one whose base doesn't load, leaves all cached fields as they were,
    // including eigen, snel and the clock offset.
    ErfenisPayloads.syncOntvanger = erfenis -> {
      Base b = erfenis.base() == null ? null : Base.load(erfenis.base());
      if (b == null) return;
      base = b;
      eigen = erfenis.eigen();
      snel = erfenis.snel();
      // For example, a server time of 1_000_500 against a local clock of 1_000_000 stores 500,
      // which `nu()` adds back later.
      klokVerschil = erfenis.serverNu() - System.currentTimeMillis();
      Minecraft mc = Minecraft.getInstance();
      // Een open overzicht ververst mee; een open-bericht start het overzicht.
      if (mc.screen instanceof OverzichtScherm scherm) {
        scherm.vernieuwd();
      } else if (erfenis.open() && mc.player != null) {
        Overzicht.start(Plot.oorsprong(b.cx, b.cz));
        mc.setScreen(new OverzichtScherm());
      }
    };
    ErfenisPayloads.vraagOntvanger = bericht -> Minecraft.getInstance().setScreen(new VraagScherm());
    ErfenisPayloads.meldingOntvanger = melding -> {
      // This key is never translated or shown. Its first argument, plus an optional second one
      // that defaults to "", goes to an open overview screen and is otherwise dropped.
      if ("erfenis.dev.ui".equals(melding.key())) {
        // Dev-kanaal voor het overzicht; nooit een toast.
        if (Minecraft.getInstance().screen instanceof OverzichtScherm scherm && !melding.args().isEmpty()) {
          scherm.devUi(melding.args().get(0),
              melding.args().size() > 1 ? melding.args().get(1) : "");
        }
        return;
      }
      Component tekst = tekst(melding.key(), melding.args());
      Minecraft mc = Minecraft.getInstance();
      // Binnen het overzicht als toast, erbuiten in de actiebalk.
      if (mc.screen instanceof OverzichtScherm scherm) scherm.toast(tekst, melding.goed());
      else if (mc.player != null) mc.player.sendOverlayMessage(tekst);
    };
    ErfenisPayloads.pensionOntvanger = p -> {
      // Stored before the screen check, so a pension window opened later still finds the data.
      pension = p.data();
      // Een open overzicht schakelt door naar het pensionvenster.
      net.minecraft.client.gui.screens.Screen huidig = Minecraft.getInstance().screen;
      // Skipped when the pension window is already showing, so a repeated reply doesn't replace
      // it.
      if (huidig instanceof OverzichtScherm s && !(s.venster() instanceof Vensters.Pension)) {
        s.open(new Vensters.Pension());
      }
    };

    NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> {
      Minecraft mc = Minecraft.getInstance();
      // The loop drains every queued press, but an action is only sent when no screen is open, so
      // presses made during a screen are lost.
      while (TOETS.consumeClick()) {
        // Alleen zonder open scherm.
        if (mc.player != null && mc.screen == null) stuur(ErfenisPayloads.Actie.simpel(0));
      }
      // Overzicht actief maar geen scherm meer open: camera terugzetten.
      if (Overzicht.actief() && !(mc.screen instanceof OverzichtScherm)) {
        // Another screen on top, such as a dialog, keeps the overview camera in place. It only
        // stops once no screen is open at all.
        boolean gatDicht = mc.screen == null;
        if (gatDicht) Overzicht.stop();
      }
      // Shows the parked talk screen once the overview and every other screen are closed. The
      // field is cleared first, so it opens exactly once.
      if (wachtendVerhaal != null && mc.screen == null && mc.player != null) {
        Screen v = wachtendVerhaal;
        wachtendVerhaal = null;
        mc.setScreen(v);
      }
    });

    // Een praatscherm boven het overzicht wacht tot het overzicht dicht is.
    NeoForge.EVENT_BUS.addListener(ScreenEvent.Opening.class, event -> {
      if (event.getCurrentScreen() instanceof OverzichtScherm
          && event.getNewScreen() instanceof nl.qualero.guhs.feature.knuffeldal.client.PraatScherm) {
        wachtendVerhaal = event.getNewScreen();
        // Cancelling keeps the overview open. The tick handler above opens the stored screen
        // later.
        event.setCanceled(true);
      }
    });

    NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Pre.class, event -> {
      Minecraft mc = Minecraft.getInstance();
      Screen huidig = mc.screen;
      // Keyboard panning only applies while the overview screen itself is open and reports its
      // keys as free. Smoothing and the camera update run every frame either way.
      Overzicht.frame(huidig instanceof OverzichtScherm s && s.toetsenVrij());
    });

    // Draai, pitch en FOV van de overzicht-camera.
    NeoForge.EVENT_BUS.addListener(ViewportEvent.ComputeCameraAngles.class, Overzicht::hoeken);
    // Chat ook tijdens het overzicht tonen; LOWEST zodat geannuleerde berichten wegblijven.
    NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, OverzichtChat::opChat);
    // Registered separately from the angles hook, and `Overzicht.fov` only changes the configured
    // FOV.
    NeoForge.EVENT_BUS.addListener(ViewportEvent.ComputeFov.class, Overzicht::fov);
    // Het overzicht in de wereld tekenen.
    NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.AfterTripwireBlocks.class, OverzichtWereld::teken);
    // Geen hand tijdens het overzicht.
    NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.HIGHEST,
        net.neoforged.neoforge.client.event.RenderHandEvent.class, event -> {
          // HIGHEST so the hand is cancelled before other listeners act on it.
          if (Overzicht.actief()) event.setCanceled(true);
        });
    // Geen HUD tijdens het overzicht.
    NeoForge.EVENT_BUS.addListener(RenderGuiEvent.Pre.class, event -> {
      if (Overzicht.actief()) event.setCanceled(true);
    });

    // Bij uitloggen overzicht sluiten en de base-cache legen.
    NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> {
      // The screens are only closed while a level still exists. The base cache is cleared in every
      // case.
      if (Minecraft.getInstance().level != null) OverzichtScherm.sluitAlles();
      base = null; // altijd: bij het terugkomen een verse staat
    });
  }

  /** Praatscherm dat wacht tot het overzicht dicht is. */
  @Nullable private static Screen wachtendVerhaal;

  /** Vertaal een sleutel met zijn argumenten, in de taal van deze client. */
  static Component tekst(String key, java.util.List<String> args) {
    // Each argument goes through three steps. It is first read as a formatted text, using registry
    // access when a level exists. If that fails, it becomes a translatable component when the
    // client knows it as a key. Otherwise it is passed as the plain string.
    Object[] a = new Object[args.size()];
    Minecraft mc = Minecraft.getInstance();
    for (int i = 0; i < a.length; i++) {
      String s = args.get(i);
      // Een opgemaakte tekst gaat voor; anders een vertaalsleutel of de letterlijke tekst.
      Component heel = ErfenisPayloads.Melding.leesTekst(s, mc.level == null ? null : mc.level.registryAccess());
      a[i] = heel != null ? heel : (I18n.exists(s) ? Component.translatable(s) : s);
    }
    return Component.translatable(key, a);
  }

  /**
   * Server time estimated from the local clock plus the offset from the last sync. Before any sync
   * the offset is 0.
   */
  static long nu() {
    return System.currentTimeMillis() + klokVerschil;
  }

  static BlockPos oorsprong() {
    // `BlockPos.ZERO` when no base is cached, for example right after logging out.
    return base == null ? BlockPos.ZERO : Plot.oorsprong(base.cx, base.cz);
  }

  static void stuur(ErfenisPayloads.Actie actie) {
    ClientPacketDistributor.sendToServer(actie);
  }
}
