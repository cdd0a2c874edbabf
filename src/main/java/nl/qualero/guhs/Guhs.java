package nl.qualero.guhs;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.event.VadsAambeeld;
import nl.qualero.guhs.event.KeepOnDeathHandler;
import nl.qualero.guhs.feature.Features;
import nl.qualero.guhs.network.BankGuhPayloads;
import nl.qualero.guhs.network.GuhActionPayload;
import nl.qualero.guhs.registry.ModBlockEntities;
import nl.qualero.guhs.registry.ModBlocks;
import nl.qualero.guhs.registry.ModCreativeTabs;
import nl.qualero.guhs.registry.ModDataComponents;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModFluids;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.registry.ModMenus;
import nl.qualero.guhs.registry.ModSounds;
import nl.qualero.guhs.registry.ModVillagers;
import nl.qualero.guhs.world.GegarandeerdPlacement;

/**
 * Het begin van de mod: houdt het mod-id en verbindt alles met de mod-bus. De eigen registers,
 * daarna alle features ({@link Features#register}), hun netwerkberichten
 * ({@link Features#payloads}) en de luisteraars van de kern. De creative-tab vult zichzelf via
 * {@link Features#creative} (zie {@link ModCreativeTabs}).
 */
@Mod(Guhs.MODID)
public final class Guhs {
	public static final String MODID = "guhs";

	/** Een id in de eigen namespace, bv. {@code guhs:kaas_knabbels}. */
	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(MODID, path);
	}

	public Guhs(IEventBus modBus, ModContainer container) {
		// De eigen registers van de kern.
		ModSounds.SOUND_EVENTS.register(modBus);
		ModFluids.FLUID_TYPES.register(modBus);
		ModFluids.FLUIDS.register(modBus);
		ModBlocks.BLOCKS.register(modBus);
		ModDataComponents.DATA_COMPONENTS.register(modBus);
		ModItems.ITEMS.register(modBus);
		ModEntities.ENTITY_TYPES.register(modBus);
		ModBlockEntities.BLOCK_ENTITY_TYPES.register(modBus);
		ModMenus.MENU_TYPES.register(modBus);
		ModVillagers.VILLAGER_TYPES.register(modBus);
		ModVillagers.PROFESSIONS.register(modBus);
		ModCreativeTabs.TABS.register(modBus);
		GegarandeerdPlacement.TYPES.register(modBus);
		modBus.addListener(ModEntities::attributes);

		// Alle features, en hun netwerkberichten zodra die geregistreerd worden.
		Features.register(modBus);
		modBus.addListener((RegisterPayloadHandlersEvent event) -> {
			PayloadRegistrar registrar = event.registrar("1");
			GuhActionPayload.register(registrar);
			BankGuhPayloads.register(registrar);
			Features.payloads(registrar);
		});

		// De luisteraars van de kern op de spel-bus.
		NeoForge.EVENT_BUS.addListener(VadsAambeeld::onAnvilUpdate);
		KeepOnDeathHandler.register();

		// De @GuhTest-speltesten: de testomgeving vindt ze in de scan van dit modbestand
		// (ModList.get().getModFileById(MODID).getFile().getScanResult()).
	}
}
