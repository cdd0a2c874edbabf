/*
 * Registers the slijmhuisje's client hooks: its block entity renderer and standalone models on the
 * passed mod bus, and a tooltip lore line on the NeoForge game bus.
 */
package nl.qualero.guhs.feature.slijmhuisje.client;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import nl.qualero.guhs.feature.slijmhuisje.SlijmhuisjeFeature;

/**
 * De client-kant van het slijmhuisje: de renderer, de losse modellen en de
 * lore-regel in de tooltip.
 */
public final class SlijmhuisjeClient {

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
            event.registerBlockEntityRenderer(SlijmhuisjeFeature.SLIJMHUISJE_BE.get(), SlijmhuisjeRenderer::new));
        // The renderer fetches these models from the model manager while drawing, so they must be
        // registered here or the lookups find nothing.
        modBus.addListener((ModelEvent.RegisterStandalone event) ->
            SlijmhuisjeRenderer.registerModels(event));

        NeoForge.EVENT_BUS.addListener((ItemTooltipEvent event) -> {
            // Only the slijmhuisje item gets the line; it is inserted at index min(1, size), so
            // below the name, or at 0 on an empty tooltip instead of out of range.
            if (!event.getItemStack().is(SlijmhuisjeFeature.SLIJMHUISJE_ITEM.get())) return;
            // Direct na de naam, voor de rest.
            event.getToolTip().add(Math.min(1, event.getToolTip().size()),
                Component.translatable("block.guhs.slijmhuisje.lore")
                    .withStyle(ChatFormatting.GRAY));
        });
    }

    private SlijmhuisjeClient() {}
}
