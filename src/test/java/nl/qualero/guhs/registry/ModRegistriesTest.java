/*
 * Starts the server once, then for each register listed in registers() looks up the matching game
 * registry by its key. It checks that every deferred entry was bound and stands in that registry.
 */
package nl.qualero.guhs.registry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.fml.loading.StandInServer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The registers that Guhs joins to the mod bus: once the mod has loaded, every entry stands in its game registry. */
class ModRegistriesTest {
	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		StandInServer.start();
	}

	/**
	 * A register that is not listed here goes unchecked.
	 */
	static Stream<DeferredRegister<?>> registers() {
		return Stream.of(ModSounds.SOUND_EVENTS, ModFluids.FLUID_TYPES, ModFluids.FLUIDS, ModBlocks.BLOCKS,
				ModDataComponents.DATA_COMPONENTS, ModItems.ITEMS, ModEntities.ENTITY_TYPES, ModBlockEntities.BLOCK_ENTITY_TYPES,
				ModMenus.MENU_TYPES, ModVillagers.VILLAGER_TYPES, ModVillagers.PROFESSIONS, ModCreativeTabs.TABS);
	}

	@ParameterizedTest
	@MethodSource("registers")
	void everyEntryIsInTheGamesRegistry(DeferredRegister<?> register) {
		Registry<?> registry = BuiltInRegistries.REGISTRIES.get(register.getRegistryKey());
		// An empty register fails as well, since the loop below would pass it without checking
		// anything.
		assertFalse(register.getEntries().isEmpty());
		for (DeferredHolder<?, ?> entry : register.getEntries()) {
			// isBound means the holder's value was filled during registration; the message names
			// the entry and its register.
			assertTrue(entry.isBound() && registry.containsKey(entry.getId()), entry.getId() + " in " + register.getRegistryName());
		}
	}
}
