/*
 * Client-only entry point that attaches three mod-bus listeners, for entity renderers, the bank
 * menu screen and the key-mapping category, and then hands the bus to FeaturesClient. Each
 * listener runs later, when the client fires its event.
 */
package nl.qualero.guhs;

import net.minecraft.client.renderer.entity.BeeRenderer;
import net.minecraft.client.renderer.entity.CodRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.SlimeRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

import nl.qualero.guhs.client.GuhKeys;
import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.client.MikaRenderer;
import nl.qualero.guhs.client.SittingGuhRenderers;
import nl.qualero.guhs.client.screen.BankGuhScreen;
import nl.qualero.guhs.feature.FeaturesClient;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModMenus;

/**
 * Het begin van de client-kant: de renderers van de eigen guhs, npc's, mika's, zitjes, de guh slime, het
 * guhbijtje en de guhvis, het bankscherm en de toetscategorie, en daarna de client-features
 * ({@link FeaturesClient#init}).
 */
@Mod(value = Guhs.MODID, dist = Dist.CLIENT)
public final class GuhsClient {
	public GuhsClient(IEventBus modBus, ModContainer container) {
		// The seat gets NoopRenderer, so it draws nothing. The slime, bee and fish reuse vanilla
		// renderers, which only compiles while those entity types are of the matching vanilla
		// entity classes.
		modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
			e.registerEntityRenderer(ModEntities.GUH.get(), GuhRenderer::new);
			e.registerEntityRenderer(ModEntities.GUH_NPC.get(), SittingGuhRenderers.NpcRenderer::new);
			e.registerEntityRenderer(ModEntities.MIKA.get(), MikaRenderer::new);
			e.registerEntityRenderer(ModEntities.GUH_SEAT.get(), NoopRenderer::new);
			e.registerEntityRenderer(ModEntities.GUH_SLIME.get(), SlimeRenderer::new);
			e.registerEntityRenderer(ModEntities.GUH_BEE.get(), BeeRenderer::new);
			e.registerEntityRenderer(ModEntities.GUH_VIS.get(), CodRenderer::new);
		});
		// Links the bank menu type to its screen, so a menu opened on the server by BankGuhBlock
		// shows as BankGuhScreen here.
		modBus.addListener((RegisterMenuScreensEvent e) -> e.register(ModMenus.BANK_GUH.get(), BankGuhScreen::new));
		// Only the category is registered here, not any key mapping.
		modBus.addListener((RegisterKeyMappingsEvent e) -> e.registerCategory(GuhKeys.CATEGORY));
		FeaturesClient.init(modBus);
	}
}
