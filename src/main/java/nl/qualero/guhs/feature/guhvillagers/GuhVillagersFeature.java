/*
 * Registers the guh-villager content under the "guhs" namespace: four workstation blocks with
 * their block items, one point-of-interest type per workstation, one villager profession per POI,
 * a single-stack pickup item and the IJzerguhlem entity type. The static fields form a chain from
 * block to POI to profession. That chain depends on Java initializing static fields and blocks
 * from top to bottom. register attaches every deferred register to the given mod bus and adds the
 * attribute, spawn-placement and interaction listeners. creative then feeds the workstation items
 * to a creative tab.
 */
package nl.qualero.guhs.feature.guhvillagers;

import com.google.common.collect.ImmutableSet;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.block.GuhWorkstationBlock;

/**
 * De guh-villagers: vier werkplekken met elk een eigen beroep, een villager
 * die je kunt oppakken en weer neerzetten, en de IJzerguhlem.
 */
public final class GuhVillagersFeature {
	private GuhVillagersFeature() {
	}

	/**
	 * The registers must be declared above every field that calls werkplek, poi or beroep. Static
	 * fields initialize top to bottom, so a register declared lower down would still be null when
	 * those helpers call it.
	 */
	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
	private static final DeferredRegister<PoiType> POI_TYPES =
		DeferredRegister.create(Registries.POINT_OF_INTEREST_TYPE, "guhs");
	private static final DeferredRegister<VillagerProfession> PROFESSIONS =
		DeferredRegister.create(Registries.VILLAGER_PROFESSION, "guhs");
	private static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
		DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

	/**
	 * The workstations differ only in id, map colour and sound; three sound like wood and the
	 * crystal grinding stone sounds like stone.
	 */
	public static final DeferredBlock<GuhWorkstationBlock> BOEKENSTANDAARD =
		werkplek("toverguh_boekenstandaard", MapColor.COLOR_PURPLE, SoundType.WOOD);
	public static final DeferredBlock<GuhWorkstationBlock> GUHRAD_WERKBANK =
		werkplek("guhrad_werkbank", MapColor.COLOR_CYAN, SoundType.WOOD);
	public static final DeferredBlock<GuhWorkstationBlock> ERTSENKIST =
		werkplek("ertsenkist", MapColor.COLOR_BROWN, SoundType.WOOD);
	public static final DeferredBlock<GuhWorkstationBlock> KRISTALSLIJPSTEEN =
		werkplek("kristalslijpsteen", MapColor.COLOR_PINK, SoundType.STONE);

	/** De vier werkpleks-blokken — ook de creative-inventory-ingang. */
	public static final List<DeferredBlock<GuhWorkstationBlock>> WERKPLEKKEN = List.of(
		BOEKENSTANDAARD, GUHRAD_WERKBANK, ERTSENKIST, KRISTALSLIJPSTEEN
	);

	static {
		// This block runs after WERKPLEKKEN is assigned because static initializers run in textual
		// order. Each workstation gets a plain block item under its own id. Without that item, the
		// ItemStack that creative builds from the block would resolve to an empty stack.
		for (DeferredBlock<GuhWorkstationBlock> werkplek : WERKPLEKKEN) {
			ITEMS.registerSimpleBlockItem(werkplek);
		}
	}

	/**
	 * Each POI reuses its block's id, so a workstation and its POI share one name within "guhs".
	 */
	public static final DeferredHolder<PoiType, PoiType> BOEKENSTANDAARD_POI = poi("toverguh_boekenstandaard", BOEKENSTANDAARD);
	public static final DeferredHolder<PoiType, PoiType> GUHRAD_WERKBANK_POI = poi("guhrad_werkbank", GUHRAD_WERKBANK);
	public static final DeferredHolder<PoiType, PoiType> ERTSENKIST_POI = poi("ertsenkist", ERTSENKIST);
	public static final DeferredHolder<PoiType, PoiType> KRISTALSLIJPSTEEN_POI = poi("kristalslijpsteen", KRISTALSLIJPSTEEN);

	/**
	 * Each profession points at one POI and borrows a vanilla work sound. Its own id also forms
	 * the translation key in beroep, for example entity.minecraft.villager.guhs.toverguh.
	 */
	public static final DeferredHolder<VillagerProfession, VillagerProfession> TOVERGUH =
		beroep("toverguh", BOEKENSTANDAARD_POI, SoundEvents.VILLAGER_WORK_LIBRARIAN);
	public static final DeferredHolder<VillagerProfession, VillagerProfession> VADSMONTEUR =
		beroep("vadsmonteur", GUHRAD_WERKBANK_POI, SoundEvents.VILLAGER_WORK_TOOLSMITH);
	public static final DeferredHolder<VillagerProfession, VillagerProfession> MIJNWERKER =
		beroep("mijnwerker", ERTSENKIST_POI, SoundEvents.VILLAGER_WORK_MASON);
	public static final DeferredHolder<VillagerProfession, VillagerProfession> KRISTALSLIJPER =
		beroep("kristalslijper", KRISTALSLIJPSTEEN_POI, SoundEvents.VILLAGER_WORK_CARTOGRAPHER);

	/**
	 * The item stacks to one and is fire resistant; the game tests read a picked-up villager's
	 * saved data back from it with OpgepakteVillagerItem.data.
	 */
	public static final DeferredItem<OpgepakteVillagerItem> OPGEPAKTE_VILLAGER = ITEMS.registerItem(
		"opgepakte_villager",
		OpgepakteVillagerItem::new,
		() -> new Item.Properties().stacksTo(1).fireResistant()
	);

	/**
	 * The entity uses the MISC category and the iron golem's hitbox, and is tracked by clients
	 * over a range of 10. The key passed to build is made from the same "ijzerguhlem" string as
	 * the register id, so the two agree.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<IJzerguhlem>> IJZERGUHLEM =
		ENTITY_TYPES.register("ijzerguhlem", () ->
			EntityType.Builder.of(IJzerguhlem::new, MobCategory.MISC)
				.sized(1.4f, 2.7f) // als n' ijzeren golem
				.clientTrackingRange(10)
				.build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("ijzerguhlem"))));

	/**
	 * Registers a workstation with strength 2.5, which sets both hardness and blast resistance,
	 * plus the given map colour and sound.
	 */
	private static DeferredBlock<GuhWorkstationBlock> werkplek(String id, MapColor kleur, SoundType geluid) {
		return BLOCKS.registerBlock(id, GuhWorkstationBlock::new, () -> BlockBehaviour.Properties.of()
			.mapColor(kleur)
			.strength(2.5f)
			.sound(geluid));
	}

	/**
	 * The supplier runs only when the POI registry is filled, after blocks exist, so
	 * werkplek.get() works there but would not during class initialization. Every block state
	 * counts as a match, whatever its properties. The two 1s are the ticket count, which allows
	 * one villager per workstation, and the valid range.
	 */
	private static DeferredHolder<PoiType, PoiType> poi(String id, DeferredBlock<GuhWorkstationBlock> werkplek) {
		return POI_TYPES.register(id, () -> new PoiType(
			ImmutableSet.copyOf(werkplek.get().getStateDefinition().getPossibleStates()),
			1, 1
		));
	}

	private static DeferredHolder<VillagerProfession, VillagerProfession> beroep(
		String id,
		DeferredHolder<PoiType, PoiType> poi,
		SoundEvent geluid
	) {
		// The key of a DeferredHolder is known as soon as it is registered, so it is read here,
		// outside the supplier, and captured by the predicates.
		ResourceKey<PoiType> poiKey = poi.getKey();
		// Both the held and the acquirable job-site predicates accept only this POI's key. The two
		// sets and the trade map are left empty.
		return PROFESSIONS.register(id, () -> new VillagerProfession(
			Component.translatable("entity.minecraft.villager.guhs." + id),
			holder -> holder.is(poiKey),
			holder -> holder.is(poiKey),
			ImmutableSet.of(),
			ImmutableSet.of(),
			geluid,
			new Int2ObjectOpenHashMap<>() // lege ruil-tabel
		));
	}

	public static void register(IEventBus modBus) {
		BLOCKS.register(modBus);
		ITEMS.register(modBus);
		POI_TYPES.register(modBus);
		PROFESSIONS.register(modBus);
		ENTITY_TYPES.register(modBus);

		// IJzerguhlem gets exactly the iron golem's attribute set; a living entity type without an
		// entry here has no attributes.
		modBus.addListener((EntityAttributeCreationEvent event) ->
			event.put(IJZERGUHLEM.get(), IronGolem.createAttributes().build()));

		// REPLACE overwrites any placement already set for this type. Spawns go on the ground, at
		// the motion-blocking heightmap that ignores leaves, and are checked with the generic mob
		// spawn rules.
		modBus.addListener((RegisterSpawnPlacementsEvent event) ->
			event.register(
				IJZERGUHLEM.get(),
				SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				Mob::checkMobSpawnRules,
				RegisterSpawnPlacementsEvent.Operation.REPLACE));

		// This listener goes on the game event bus, not on the mod bus that the other listeners
		// use.
		NeoForge.EVENT_BUS.addListener(VillagerOppakken::onInteract);
	}

	/**
	 * Adds one stack per workstation in WERKPLEKKEN order, relying on the block items registered
	 * in the static block.
	 */
	public static void creative(Consumer<ItemStack> output) {
		for (DeferredBlock<GuhWorkstationBlock> werkplek : WERKPLEKKEN) {
			output.accept(new ItemStack(werkplek.get()));
		}
	}
}
