/*
 * Sets up the client side of zone-9 clothing. Incoming payloads fill Z9KlerenCache, the clothing
 * layer is added to each player renderer, and a render-state modifier runs Z9KlerenLaag.extract so
 * the layer finds its Teken when drawing. The cache is cleared when the client logs out.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.spullen.client;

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
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.zone9.spullen.Z9KlerenPayloads;

public final class Z9SpullenClient {
    private Z9SpullenClient() {}

    public static void init(IEventBus modBus) {
        // Both handlers queue their cache update with Minecraft.execute, so the cache is written
        // on the client thread rather than where the payload arrived.
        Z9KlerenPayloads.uiterlijk = u -> Minecraft.getInstance().execute(() -> Z9KlerenCache.zet(u.speler(), u.data()));
        Z9KlerenPayloads.kast = k -> Minecraft.getInstance().execute(() -> Z9KlerenCache.kast(k.data()));
        modBus.addListener((EntityRenderersEvent.AddLayers e) -> {
            for (PlayerModelType skin : e.getSkins()) {
                AvatarRenderer<AbstractClientPlayer> r = e.getPlayerRenderer(skin);
                // A skin type whose renderer is null is skipped and gets no clothing layer.
                if (r != null) r.addLayer(new Z9KlerenLaag(r));
            }
        });
        // de kleren worden bij het vullen van de render-staat uitgepakt, niet tijdens het tekenen
        modBus.addListener((RegisterRenderStateModifiersEvent e) -> {
            e.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
                @Override
                public <T extends Avatar & ClientAvatarEntity> void accept(T avatar, AvatarRenderState state) {
                    // Only Player avatars get clothing; other avatar entities leave the state
                    // untouched.
                    if (avatar instanceof Player p) Z9KlerenLaag.extract(p, state);
                }
            });
        });
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> Z9KlerenCache.wis()); // bij uitloggen de cache legen
    }
}
