/*
 * Wires the Surprise client side into two event buses. On the mod bus it registers
 * SurpriseRenderer for the SURPRISE_BE block entity type and registers the DRAAI key mapping. On
 * the NeoForge game bus it forwards client ticks, the after-translucent render stage, interaction
 * clicks, mouse scrolling and logout to static methods of SurpriseVoorbeeld. No state is kept
 * here, and init must receive the mod bus because the renderer and key mapping registration events
 * are posted there.
 */
package nl.qualero.guhs.feature.guhwinter.lootjes.client;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.guhwinter.lootjes.LootjesFeature;

/**
 * Client-kant van de Surprise: de blok-entity-renderer en de
 * voorbeeldkamer.
 */
public final class LootjesClient {

    /**
     * Private constructor, since the class only holds init.
     */
    private LootjesClient() {}

    public static void init(IEventBus modBus) {
        // The raw cast drops the generic type of the registered block entity type so that
        // SurpriseRenderer::new can be passed as its provider.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
            e.registerBlockEntityRenderer((BlockEntityType) LootjesFeature.SURPRISE_BE.get(), SurpriseRenderer::new));

        // Toets, ticks, tekenen en invoer van de voorbeeldkamer
        modBus.addListener((RegisterKeyMappingsEvent e) -> e.register(SurpriseVoorbeeld.DRAAI));
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> SurpriseVoorbeeld.tick());
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent.AfterTranslucentBlocks e) -> SurpriseVoorbeeld.teken(e));
        // The interaction event fires before the game itself handles the click.
        NeoForge.EVENT_BUS.addListener((InputEvent.InteractionKeyMappingTriggered e) -> SurpriseVoorbeeld.klik(e));
        NeoForge.EVENT_BUS.addListener((InputEvent.MouseScrollingEvent e) -> SurpriseVoorbeeld.scroll(e));
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> SurpriseVoorbeeld.vergeet());
    }
}
