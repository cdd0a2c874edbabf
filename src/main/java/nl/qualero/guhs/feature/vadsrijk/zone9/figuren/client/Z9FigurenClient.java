/*
 * Registers renderers on the mod event bus: one figure renderer per entity type in the figure map,
 * plus one shared renderer for the thing block entity type.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.figuren.client;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.feature.vadsrijk.zone9.figuren.Z9Dingen;
import nl.qualero.guhs.feature.vadsrijk.zone9.figuren.Z9Figuren;

/** Registreert de renderers voor de figuren en dingen van zone 9. */
public final class Z9FigurenClient {

	private Z9FigurenClient() {
	}

	public static void init(IEventBus modBus) {
		modBus.addListener(EntityRenderersEvent.RegisterRenderers.class, event -> {
			// Each factory captures its map key, so every renderer gets that kind's model, texture
			// and size.
			Z9Figuren.TYPES.forEach((soort, type) ->
					event.registerEntityRenderer(type.get(), ctx -> new Z9FiguurRenderer(ctx, soort)));
			event.registerBlockEntityRenderer(Z9Dingen.TYPE.get(), Z9DingRenderer::new);
		});
	}
}
