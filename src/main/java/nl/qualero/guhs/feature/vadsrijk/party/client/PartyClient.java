/*
 * Wires the party feature into the client: it registers the local fake-player config and renderer,
 * adds a party tab to the menu, and installs handlers for incoming party state and invitations.
 * Incoming packets are handed to the client thread before they touch screens or toasts. A per-tick
 * listener keeps an open PartyPaneel refreshed. It also reports the local fake-player setting to
 * the server whenever that setting changes or a send fails. The last value sent is kept in
 * verstuurd and cleared at each login.
 */
package nl.qualero.guhs.feature.vadsrijk.party.client;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.menu.client.VadsrijkMenu;
import nl.qualero.guhs.feature.vadsrijk.party.PartyPayloads;
import nl.qualero.guhs.feature.vadsrijk.party.PartyRegistry;
import nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpeler;

/** Party-deel van client-kant: wat ontvangen, renderer, open/dicht houden. */
public final class PartyClient {

  /**
   * One toast id is shared by all invitations, so a new invitation updates the toast already shown
   * instead of stacking; 8000 is the display time in milliseconds.
   */
  private static final SystemToast.SystemToastId TOAST =
      new SystemToast.SystemToastId(8_000L);

  private PartyClient() {}

  public static void init(IEventBus modBus) {
    // privé-instellingen (nepspelers aan/uit): lokaal, per guhs-installatie, directe toggle
    ModList.get()
        .getModContainerById("guhs")
        .ifPresent(
            c ->
                c.registerConfig(
                    ModConfig.Type.CLIENT,
                    NepClientConfig.SPEC,
                    "guhs-vadsrijk-nepspelers-client.toml"));
    // NepSpeler now reads visibility through the same method the renderer and the tick listener
    // use.
    NepSpeler.ZICHTBAAR = NepClientConfig::aan;

    modBus.addListener(
        (EntityRenderersEvent.RegisterRenderers e) ->
            e.registerEntityRenderer(PartyRegistry.NEPSPELER.get(), NepSpelerRenderer::new));

    // het menu-venstertje; data komt bij het openen van de server
    VadsrijkMenu.tab(
        "party",
        () -> new ItemStack(Items.CAKE),
        () -> stuur(new PartyPayloads.Vraag(true)),
        112);

    // ontvangst: plakt in het open menu-venster, of opent het zelf (uitnodiging opent nooit)
    PartyPayloads.staatOntvanger =
        s ->
            Minecraft.getInstance()
                .execute(
                    () -> {
                      // On the client thread, an open panel just takes the new data; otherwise a
                      // panel only appears when the state's open flag is set, so refreshes
                      // arriving after closing do nothing.
                      Minecraft mc = Minecraft.getInstance();
                      if (mc.screen instanceof PartyPaneel p) {
                        p.update(s.data(), List.of());
                      } else if (s.open()) {
                        mc.setScreen(new PartyPaneel(s.data()));
                      }
                    });

    PartyPayloads.uitnodigingOntvanger =
        u ->
            Minecraft.getInstance()
                .execute(
                    () ->
                        SystemToast.addOrUpdate(
                            Minecraft.getInstance().getToastManager(),
                            TOAST,
                            Component.translatable("vadsrijk.party.toast.titel"),
                            Component.translatable("vadsrijk.party.toast.tekst", u.van())));

    // Clearing at login forces the setting to be sent again on the new connection.
    NeoForge.EVENT_BUS.addListener(
        ClientPlayerNetworkEvent.LoggingIn.class, (ClientPlayerNetworkEvent.LoggingIn e) -> verstuurd = null);
    // wie open menu-paneel heeft, blijft live; en de privé-instelling naar de server
    NeoForge.EVENT_BUS.addListener(
        ClientTickEvent.Post.class,
        (ClientTickEvent.Post e) -> {
          Minecraft mc = Minecraft.getInstance();
          if (mc.player == null || mc.getConnection() == null) {
            return;
          }
          // Every 40 ticks while the panel is open, fresh state is requested without the open
          // flag.
          if (mc.screen instanceof PartyPaneel && mc.player.tickCount % 40 == 0) {
            stuur(new PartyPayloads.Vraag(false));
          }
          // Once per 20 ticks, at offset 7, the setting is compared with the last value sent, and
          // it is sent only on a difference.
          if (mc.player.tickCount % 20 == 7) {
            boolean aan = NepClientConfig.aan();
            if (verstuurd == null || verstuurd != aan) {
              verstuurd = aan;
              // mislukt de stand de reis (verbinding in nood) → volgende beurt opnieuw
              if (!stuur(new PartyPayloads.NepStand(aan))) {
                verstuurd = null;
              }
            }
          }
        });
  }

  /**
   * Null means nothing has been sent on this connection yet, or the last send failed.
   */
  @Nullable private static Boolean verstuurd;

  /** true als het pakket verstuurd kon worden (verbinding in de war kan toch gooien). */
  static boolean stuur(CustomPacketPayload p) {
    try {
      ClientPacketDistributor.sendToServer(p);
      return true;
    } catch (RuntimeException ex) {
      return false;
    }
  }
}
