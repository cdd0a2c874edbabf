/*
 * Declares the deferred registers for the guhs namespace and, as static fields, the BlubGuh entity
 * type, its items, two blocks with their items, a block entity type, one item per clothing id,
 * three chore icon items and a mob effect. register(modBus) forces the sound enum to load,
 * attaches all six registers to the mod bus, and adds listeners for attributes, spawn placement
 * and commands. payloads and creative are separate entry points, one for network payloads and one
 * for filling a creative tab.
 */
package nl.qualero.guhs.feature.blub;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.registry.ModItems;

/**
 * Registreert BlubGuh en alles wat erbij hoort.
 */
public final class BlubFeature {
	private BlubFeature() {}

	/**
	 * Entries added to these registers only reach the game once the register is attached to the
	 * bus in register(modBus).
	 */
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
	public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, "guhs");
	public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
	public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "guhs");
	public static final DeferredRegister<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

	/**
	 * The hitbox is 0.5 by 0.5 blocks, the eyes sit at 0.36, and clients track the entity within 8
	 * chunks. build takes a resource key that has to match the registered name blubguh.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<BlubGuhEntity>> BLUBGUH =
			ENTITY_TYPES.register("blubguh", () -> EntityType.Builder.of(BlubGuhEntity::new, MobCategory.CREATURE)
					.sized(0.5f, 0.5f).eyeHeight(0.36f).clientTrackingRange(8)
					.build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("blubguh"))));

	/**
	 * The item gets a supplier rather than the entity type itself, so the type is looked up only
	 * when the item needs it, not while items are being built. It stacks to one and creative()
	 * does not add it.
	 */
	public static final DeferredItem<nl.qualero.guhs.feature.piep.PiepDierItem> BLUBGUH_ITEM = ITEMS.registerItem(
			"blubguh_item", props -> new nl.qualero.guhs.feature.piep.PiepDierItem(() -> BLUBGUH.get(), props),
			() -> new Item.Properties().stacksTo(1));

	public static final DeferredItem<SpawnEggItem> BLUBGUH_SPAWN_EGG = ModItems.spawnEgg(ITEMS, "blubguh_spawn_egg", BLUBGUH);

	/**
	 * noOcclusion stops the block from hiding its neighbours' faces, which suits a shape that does
	 * not fill the whole cube.
	 */
	public static final net.neoforged.neoforge.registries.DeferredBlock<nl.qualero.guhs.feature.blub.klus.BlubBadjeBlock> BADJE =
			BLOCKS.registerBlock("blub_badje", nl.qualero.guhs.feature.blub.klus.BlubBadjeBlock::new, () -> net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
					.mapColor(net.minecraft.world.level.material.MapColor.COLOR_PINK).strength(1f)
					.sound(net.minecraft.world.level.block.SoundType.STONE).noOcclusion());
	public static final DeferredItem<BlockItem> BADJE_ITEM = ITEMS.registerSimpleBlockItem(BADJE);

	public static final net.neoforged.neoforge.registries.DeferredBlock<nl.qualero.guhs.feature.blub.knuffel.BlubKnuffelBlock> KNUFFEL =
			BLOCKS.registerBlock("blub_knuffel", nl.qualero.guhs.feature.blub.knuffel.BlubKnuffelBlock::new, () -> net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
					.mapColor(net.minecraft.world.level.material.MapColor.COLOR_LIGHT_BLUE).strength(0.5f)
					.sound(net.minecraft.world.level.block.SoundType.WOOL).noOcclusion());
	/**
	 * KNUFFEL.get() runs while the item is constructed, so the block registry must already be
	 * filled when items are built. useBlockDescriptionPrefix gives the item the block's
	 * translation key.
	 */
	public static final DeferredItem<nl.qualero.guhs.feature.blub.knuffel.BlubKnuffelItem> KNUFFEL_ITEM = ITEMS.registerItem(
			"blub_knuffel", props -> new nl.qualero.guhs.feature.blub.knuffel.BlubKnuffelItem(KNUFFEL.get(), props),
			() -> new Item.Properties().useBlockDescriptionPrefix());
	/**
	 * KNUFFEL is the only valid block for this block entity type.
	 */
	public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>,
			net.minecraft.world.level.block.entity.BlockEntityType<nl.qualero.guhs.feature.blub.knuffel.BlubKnuffelBlockEntity>> KNUFFEL_BE =
			BLOCK_ENTITIES.register("blub_knuffel", () -> new net.minecraft.world.level.block.entity.BlockEntityType<>(
					nl.qualero.guhs.feature.blub.knuffel.BlubKnuffelBlockEntity::new, KNUFFEL.get()));

	// Eén item per kledingstuk uit BlubKleding.KLEDING.
	public static final java.util.Map<String, DeferredItem<BlubKledingItem>> KLEDING_ITEMS = new java.util.LinkedHashMap<>();
	static {
		// Iterating KLEDING keeps its order in the LinkedHashMap, and creative() follows that
		// order. Each id k becomes the item blubkleding_k, stackable to 16, which remembers k so
		// it can unlock that piece; for example, sjaaltje becomes blubkleding_sjaaltje.
		for (String k : BlubKleding.KLEDING) KLEDING_ITEMS.put(k, ITEMS.registerItem("blubkleding_" + k,
				props -> new BlubKledingItem(k, props), () -> new Item.Properties().stacksTo(16)));
	}

	// Iconen voor de klusjes van BlubGuh.
	public static final java.util.Map<String, DeferredItem<net.minecraft.world.item.Item>> KLUS_ICONEN = new java.util.LinkedHashMap<>();
	static {
		// Registers blubguh_klus_bellen, blubguh_klus_knabbels and blubguh_klus_liedje, each keyed
		// by its suffix; creative() adds none of them.
		for (String k : java.util.List.of("bellen", "knabbels", "liedje")) KLUS_ICONEN.put(k, ITEMS.registerSimpleItem("blubguh_klus_" + k));
	}

	public static final DeferredHolder<MobEffect, nl.qualero.guhs.feature.blub.klus.FrisEnBlijEffect> FRIS_EN_BLIJ =
			EFFECTS.register("fris_en_blij", nl.qualero.guhs.feature.blub.klus.FrisEnBlijEffect::new);

	/**
	 * BlubGeluid.values() and BlubSnoes.events() run before any register is attached, and SOUNDS
	 * is attached last, after BlubKlusjes.registreer().
	 */
	public static void register(IEventBus modBus) {
		BlubGeluid.values(); // laadt de enum zodat alle geluiden geregistreerd zijn vóór SOUNDS.register
		BlubSnoes.events();
		ITEMS.register(modBus);
		BLOCKS.register(modBus);
		EFFECTS.register(modBus);
		ENTITY_TYPES.register(modBus);
		BLOCK_ENTITIES.register(modBus);
		nl.qualero.guhs.feature.blub.klus.BlubKlusjes.registreer();
		SOUNDS.register(modBus);

		// A living entity type needs an attribute set before it can exist in a world; this
		// supplies the one built by BlubGuhEntity.createAttributes.
		modBus.addListener((net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent e) ->
				e.put(BLUBGUH.get(), BlubGuhEntity.createAttributes().build()));

		// BlubGuh spawnt volgens de gewone boerderijdier-regels.
		modBus.addListener((net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent e) ->
				e.register(BLUBGUH.get(), net.minecraft.world.entity.SpawnPlacementTypes.ON_GROUND,
						net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
						(type, lvl, reason, pos, random) -> nl.qualero.guhs.feature.boerderij.BoerderijDier.checkDierSpawnRules(lvl, reason, pos),
						net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent.Operation.REPLACE));

		// De BlubGuh-commando's hangen op GAME, niet op MOD.
		net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.RegisterCommandsEvent e) -> BlubCommando.register(e));
	}

	/**
	 * Hands the registrar straight to BlubMenu.register.
	 */
	public static void payloads(net.neoforged.neoforge.network.registration.PayloadRegistrar registrar) {
		BlubMenu.register(registrar);
	}

	/**
	 * Adds the spawn egg, BADJE_ITEM, KNUFFEL_ITEM and then each clothing item in KLEDING order;
	 * BLUBGUH_ITEM and the chore icons are left out.
	 */
	public static void creative(java.util.function.Consumer<net.minecraft.world.item.ItemStack> output) {
		output.accept(new net.minecraft.world.item.ItemStack(BLUBGUH_SPAWN_EGG.get()));
		output.accept(new net.minecraft.world.item.ItemStack(BADJE_ITEM.get()));
		output.accept(new net.minecraft.world.item.ItemStack(KNUFFEL_ITEM.get()));
		KLEDING_ITEMS.values().forEach(i -> output.accept(new net.minecraft.world.item.ItemStack(i.get())));
	}
}
