/*
 * Keeps on the client the list of look ids per player UUID, filled by the packet receiver
 * installed in ZichtbaarPayloads.ontvanger. init must run once. It adds a ZichtbaarLaag to each
 * player renderer and a render state modifier that calls ZichtbaarLaag.extract for every player.
 * It also clears the cache on logout and resets the per-frame budget counter that extract spends
 * for other players.
 */
package nl.qualero.guhs.feature.vadsrijk.zichtbaar.client;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.zichtbaar.ZichtbaarPayloads;

/**
 * <p>Clientkant van het Vadsrijk-uitrusting-spoor: de look-cache per speler (UUID → looks), de
 * laag die cape en uitrusting tekent, en het budget per frame voor andermans delen.</p>
 */
public final class ZichtbaarClient {

  /**
   * Packets write here only on the client thread, through Minecraft.execute. A UUID without an
   * entry reads as an empty list through looks(), and extract takes that to mean nothing is drawn.
   */
  private static final Map<UUID, List<String>> LOOKS = new ConcurrentHashMap<>();

  private ZichtbaarClient() {}

  public static List<String> looks(UUID u) {
    return LOOKS.getOrDefault(u, List.of());
  }

  public static void init(IEventBus modBus) {
    // Each packet replaces the whole list for its player. The put is deferred to the client
    // thread, so the network thread never writes the cache directly.
    ZichtbaarPayloads.ontvanger =
        u -> Minecraft.getInstance().execute(() -> LOOKS.put(u.speler(), u.looks()));
    modBus.addListener(ZichtbaarClient::lagen);
    modBus.addListener(ZichtbaarClient::renderStates);
    // Clearing on logout keeps the looks from one server from showing up on the next.
    NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> LOOKS.clear());
    // frame begint: budget terug op 0 (zie budgetGebruikt)
    NeoForge.EVENT_BUS.addListener((RenderFrameEvent.Pre e) -> budgetGebruikt = 0);
  }

  // aantal andere spelers dat in dit frame al delen kreeg
  static int budgetGebruikt;

  private static void lagen(EntityRenderersEvent.AddLayers event) {
    for (var skin : event.getSkins()) {
      AvatarRenderer<AbstractClientPlayer> r = event.getPlayerRenderer(skin);
      // Renderers that come back null are skipped. The slim flag tells the layer to use the
      // narrower arm offset and width.
      if (r != null) r.addLayer(new ZichtbaarLaag(r, skin == PlayerModelType.SLIM));
    }
  }

  private static void renderStates(RegisterRenderStateModifiersEvent event) {
    event.registerAvatarEntityModifier(
        new AvatarRenderStateModifier() {
          @Override
          public <T extends Avatar & ClientAvatarEntity> void accept(
              T avatar, AvatarRenderState state) {
            // Only Player avatars get the Vadsrijk look extracted, and other avatar kinds keep
            // their state unchanged.
            if (avatar instanceof Player p) {
              ZichtbaarLaag.extract(p, state);
            }
          }
        });
  }
}
