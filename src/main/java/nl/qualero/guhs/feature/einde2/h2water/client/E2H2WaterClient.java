/*
 * Connects the client side of the water feature to rendering: a full-screen veil and fog changes
 * driven by one state number read from the client payload holder, plus the BlancoLaag layer and
 * its render-state filler on every player renderer. State 0 leaves everything as it is, 1 gives a
 * grey veil and a greyed fog colour, and 2 gives a pulsing pale veil, a fixed pale fog colour and
 * fog pulled in to at most 14 blocks. init must get the mod bus; it registers listeners on both
 * that bus and the game bus.
 */
package nl.qualero.guhs.feature.einde2.h2water.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.einde2.h2water.E2H2WaterFeature;
import nl.qualero.guhs.feature.einde2.h2water.E2H2WaterPayloads;

public final class E2H2WaterClient {

    static void sluier(GuiGraphicsExtractor g, DeltaTracker delta) {
        var t = toestand();
        // The pulse reads the local player's tickCount, so with no player in the world nothing is
        // drawn.
        if (t == 0 || Minecraft.getInstance().player == null) {
            return;
        }
        int w = g.guiWidth();
        int h = g.guiHeight();
        if (t == 1) {
            g.fill(0, 0, w, h, 0x46606670);
        } else if (t == 2) {
            // Zacht wabberend.
            float tijd = Minecraft.getInstance().player.tickCount
                    + delta.getGameTimeDeltaPartialTick(false);
            // Two sines of different speed around 120 give about 35 to 205; at tijd 0 both are 0
            // and alpha is 120. The clamp lifts the low end to 60, so the veil never quite fades
            // out.
            int alfa = (int) (120 + 60 * Mth.sin(tijd * 0.07f) + 25 * Mth.sin(tijd * 0.23f));
            // Alpha goes into the top byte and is ORed with a pale blue-white RGB value.
            g.fill(0, 0, w, h, (Mth.clamp(alfa, 60, 210) << 24) | 0x00e8eef6);
        }
    }

    static void mist(ViewportEvent.ComputeFogColor event) {
        var t = toestand();
        if (t == 1) {
            // Grijstint van de mistkleur, iets donkerder en een tikje blauw.
            float l = (event.getRed() * 0.3f + event.getGreen() * 0.59f + event.getBlue() * 0.11f) * 0.85f;
            event.setRed(l);
            event.setGreen(l);
            event.setBlue(l * 1.04f);
        } else if (t == 2) {
            event.setRed(0.86f);
            event.setGreen(0.90f);
            event.setBlue(0.95f);
        }
    }

    static void mistAfstand(ViewportEvent.RenderFog event) {
        if (toestand() == 2) {
            event.setNearPlaneDistance(0.0f);
            // Fog starts at the camera. Taking the minimum means the far plane is only ever pulled
            // closer, never pushed out past its normal distance.
            event.setFarPlaneDistance(Math.min(event.getFarPlaneDistance(), 14.0f));
        }
    }

    private static void lagen(EntityRenderersEvent.AddLayers event) {
        for (PlayerModelType skin : event.getSkins()) {
            AvatarRenderer<AbstractClientPlayer> renderer = event.getPlayerRenderer(skin);
            // Skin types for which the event gives no renderer are skipped.
            if (renderer != null) {
                renderer.addLayer(new BlancoLaag(renderer));
            }
        }
    }

    private static void renderStates(RegisterRenderStateModifiersEvent event) {
        event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override
            public <T extends Avatar & ClientAvatarEntity> void accept(T avatar, AvatarRenderState state) {
                // extract needs a Player, so other avatar entities get no carpet data.
                if (avatar instanceof Player player) {
                    BlancoLaag.extract(player, state);
                }
            }
        });
    }

    /**
     * Read on every call, so the veil and fog follow the payload state from one frame to the next.
     */
    private static int toestand() {
        return E2H2WaterPayloads.Client.toestand;
    }

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerEntityRenderer(E2H2WaterFeature.BOEMERANG_VLUCHT.get(), ThrownItemRenderer::new));

        // registerBelowAll puts the veil under every other GUI layer, so the HUD stays drawn on
        // top of it.
        modBus.addListener((RegisterGuiLayersEvent event) ->
                event.registerBelowAll(Guhs.id("einde2_h2_water_wereld"), E2H2WaterClient::sluier));

        modBus.addListener(E2H2WaterClient::lagen);
        modBus.addListener(E2H2WaterClient::renderStates);

        NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeFogColor event) -> mist(event));
        NeoForge.EVENT_BUS.addListener((ViewportEvent.RenderFog event) -> mistAfstand(event));

        // Alles weg bij het disconnecten.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> E2H2WaterPayloads.Client.wis());
    }

    private E2H2WaterClient() {
    }
}
