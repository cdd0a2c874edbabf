/*
 * Sets up the client side of the coat-of-arms system. init points each Z8WapenPayloads handler at
 * work that runs through Minecraft.execute, which fills WapenCache or opens and answers the
 * WapenScherm screen. It also registers the banner block-entity renderer, the player layer and an
 * avatar render-state modifier on the mod bus. On the game bus it empties WapenCache at logout and
 * adds bone layers to matching entity renderers.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.wapen.client;

import com.geckolib.event.entity.CompileEntityRenderLayersEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.zone8.wapen.Wapen;
import nl.qualero.guhs.feature.vadsrijk.zone8.wapen.Z8WapenPayloads;
import nl.qualero.guhs.feature.vadsrijk.zone8.wapen.Z8WapenRegistry;

/**
 * Al het clientwerk van het wapensysteem op één plek.
 */
public final class Z8WapenClient {

    private Z8WapenClient() {}

    public static void init(IEventBus modBus) {
        // Every handler passes its work to Minecraft.execute, so WapenCache and the screen are
        // only changed on the client thread.
        Z8WapenPayloads.lijst = p -> Minecraft.getInstance().execute(() -> WapenCache.lijst(p));
        Z8WapenPayloads.data = p -> Minecraft.getInstance().execute(() -> WapenCache.data(p));
        Z8WapenPayloads.staat = p -> Minecraft.getInstance().execute(() -> WapenCache.staat(p));
        Z8WapenPayloads.open = p -> Minecraft.getInstance().execute(() -> {
            int[] px = Wapen.pakUit(p.pixels());
            // If pakUit returns null, the screen gets a new 1024-entry array in place of the
            // unpacked pixels.
            Minecraft.getInstance().setScreen(new WapenScherm(p, px == null ? new int[1024] : px));
        });
        Z8WapenPayloads.antwoord = p -> Minecraft.getInstance().execute(() -> {
            Screen scherm = Minecraft.getInstance().screen;
            // A reply is passed on only while a WapenScherm is the open screen; otherwise it is
            // dropped.
            if (scherm instanceof WapenScherm s) s.antwoord(p.token(), p.ok(), p.sleutel());
        });
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
                e.registerBlockEntityRenderer(Z8WapenRegistry.VAANDEL_BE.get(), WapenVaandelRenderer::new));
        modBus.addListener(Z8WapenClient::lagen);
        modBus.addListener((RegisterRenderStateModifiersEvent e) ->
                e.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
                    @Override
                    public <T extends Avatar & ClientAvatarEntity> void accept(T avatar, AvatarRenderState state) {
                        // Only Player avatars reach WapenSpelerLaag.extract; other avatars keep
                        // their state as is.
                        if (avatar instanceof Player p) WapenSpelerLaag.extract(p, state);
                    }
                }));
        // Emptying the cache at logout keeps one server's arms and state out of the next session.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> WapenCache.wis());
        NeoForge.EVENT_BUS.addListener(Z8WapenClient::botten);
    }

    /** Hangt de wapenlaag aan de spelerrenderer van elke skin. */
    private static void lagen(EntityRenderersEvent.AddLayers event) {
        for (PlayerModelType skin : event.getSkins()) {
            AvatarRenderer<AbstractClientPlayer> r = event.getPlayerRenderer(skin);
            // A skin whose renderer lookup returns null is skipped without a layer.
            if (r != null) r.addLayer(new WapenSpelerLaag(r));
        }
    }

    /**
     * Voegt de bottenlaag toe aan elke renderer waarvan de klasse onder
     * ".vadsrijk.zone8." valt, en niet aan de renderers van de rest.
     */
    private static void botten(CompileEntityRenderLayersEvent event) {
        // The match uses a substring of the fully qualified class name, so a renderer moved to
        // another package loses its bone layer.
        if (event.getRenderer().getClass().getName().contains(".vadsrijk.zone8.")) {
            event.addLayer(new WapenBotten.Laag<>(event.getRenderer()));
        }
    }
}
