/*
 * Registers the zone 8 mobs, loot items and pets, and wires their attributes, loot setup,
 * spawners, quest action, commands and a damage hook. The static initialisers run at class load.
 * Each mob(...) call adds a type to ENTITIES and SOORTEN, the static block adds items from Z8Loot,
 * and HUISDIEREN registers pets through Huisdieren. register(modBus) attaches the deferred
 * registers to the mod bus and installs all the listeners and hooks, so it is meant to run once.
 * The damage hook scales player hits on shield-bearers, bosses and mobs while the Na U set bonus
 * is active.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.wezens;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Getallen;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.RijkItem;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.zone8.wezens.loot.Z8Loot;
import nl.qualero.guhs.feature.vadsrijk.zone8.wezens.loot.Z8Sets;
import nl.qualero.guhs.feature.vadsrijk.zone8.wezens.mob.Dieren;
import nl.qualero.guhs.feature.vadsrijk.zone8.wezens.mob.Knechten;

import org.slf4j.LoggerFactory;

/** Registratie van de zone 8-wezens: entity-types, attributen, items, huisdieren en schade-haken. */
public final class Z8WezensRegistry {

	/**
	 * Entries in these "guhs" registers become available only after register(modBus) has attached
	 * them to the mod bus.
	 */
	public static final DeferredRegister<EntityType<?>> ENTITIES =
		DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

	/** Soort-id → type. */
	public static final Map<String, DeferredHolder<EntityType<?>, ? extends EntityType<? extends VadsrijkMob>>> SOORTEN = new LinkedHashMap<>();

	/**
	 * Builds the id "vr_z8_mob_" + naam, a MONSTER category, eye height at 80% of the height
	 * (bokje: 2.0 gives 1.6) and a tracking range of 10. SOORTEN is keyed by the bare name, the
	 * same species names used in the zone 8 spawn regions, and a repeated name overwrites the
	 * earlier holder there.
	 */
	private static <T extends VadsrijkMob> DeferredHolder<EntityType<?>, EntityType<T>> mob(
		String naam, EntityType.EntityFactory<T> fabriek, float breedte, float hoogte) {
		String id = "vr_z8_mob_" + naam;
		var holder = ENTITIES.register(id, () -> EntityType.Builder.of(fabriek, MobCategory.MONSTER)
			.sized(breedte, hoogte).eyeHeight(hoogte * 0.8f).clientTrackingRange(10)
			.build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
		SOORTEN.put(naam, holder);
		return holder;
	}

	/**
	 * These initialisers run in declaration order, so SOORTEN iterates in this order.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<Dieren.Bokje>> BOKJE =
		mob("bokje", Dieren.Bokje::new, 0.9f, 2.0f);
	public static final DeferredHolder<EntityType<?>, EntityType<Dieren.Stekelvark>> STEKELVARK =
		mob("stekelvark", Dieren.Stekelvark::new, 0.9f, 1.1f);
	public static final DeferredHolder<EntityType<?>, EntityType<Dieren.Everzwijn>> EVERZWIJN =
		mob("everzwijn", Dieren.Everzwijn::new, 1.1f, 1.4f);
	public static final DeferredHolder<EntityType<?>, EntityType<Dieren.Meeuw>> MEEUW =
		mob("meeuw", Dieren.Meeuw::new, 0.8f, 1.6f);
	public static final DeferredHolder<EntityType<?>, EntityType<Dieren.Mol>> MOL =
		mob("mol", Dieren.Mol::new, 1.0f, 1.8f);
	public static final DeferredHolder<EntityType<?>, EntityType<Knechten.Piekenier>> PIEKENIER =
		mob("piekenier", Knechten.Piekenier::new, 0.9f, 2.3f);
	public static final DeferredHolder<EntityType<?>, EntityType<Knechten.Schilddrager>> SCHILDDRAGER =
		mob("schilddrager", Knechten.Schilddrager::new, 1.1f, 1.3f);
	public static final DeferredHolder<EntityType<?>, EntityType<Knechten.Plopschutter>> PLOPSCHUTTER =
		mob("plopschutter", Knechten.Plopschutter::new, 0.9f, 2.3f);
	public static final DeferredHolder<EntityType<?>, EntityType<Knechten.Trommelaar>> TROMMELAAR =
		mob("trommelaar", Knechten.Trommelaar::new, 0.9f, 2.3f);
	public static final DeferredHolder<EntityType<?>, EntityType<Dieren.Harnasje>> HARNASJE =
		mob("harnasje", Dieren.Harnasje::new, 0.9f, 2.1f);

	// ── Items ────────────────────────────────────────────
	/** Per loot-type een item: harnassen met harnas-eigenschappen, de rest met stapels van 1. */
	public static final Map<String, DeferredItem<Item>> ITEMS_PER_TYPE = new LinkedHashMap<>();
	/** Per wapen uit [Z8Loot.WAPENS] een item zonder attribuutmodifiers. */
	public static final Map<String, DeferredItem<Item>> WAPEN_ITEMS = new LinkedHashMap<>();

	static {
		// Harness slots take their properties from KernRegistry, and every other piece is a
		// single-stack item. Both use the "vr_z8_mob_" prefix within the item registry.
		for (var e : Z8Loot.STUKKEN.entrySet()) {
			String id = e.getKey();
			Slot slot = e.getValue();
			ITEMS_PER_TYPE.put(id, slot.harnas()
				? ITEMS.registerItem("vr_z8_mob_" + id, RijkItem::new,
					() -> KernRegistry.harnasEigenschappen(slot, "vr_z8_mob_" + id))
				: ITEMS.registerItem("vr_z8_mob_" + id, RijkItem::new,
					() -> new Item.Properties().stacksTo(1)));
		}
		// Weapon ids use the shorter "vr_z8_" prefix.
		for (String w : Z8Loot.WAPENS) {
			// Lege attribuutmodifiers: het wapen-item geeft zelf geen stats.
			WAPEN_ITEMS.put(w, ITEMS.registerItem("vr_z8_" + w, RijkItem::new,
				() -> new Item.Properties().stacksTo(1)
					.component(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY)));
		}
	}

	// ── Huisdieren ───────────────────────────────────────
	public static final List<Huisdier> HUISDIEREN = List.of(
		pet("schildknaapje", 0.62f, false), pet("zwaankuiken", 0.62f, false),
		pet("berenwelpje", 0.62f, false), pet("hertenkalfje", 0.58f, true),
		pet("dassenjong", 0.6f, false));

	/**
	 * All paths derive from the id. For example hertenkalfje gives texture
	 * "textures/vadsrijk/zone8/wezens/huisdier_hertenkalfje.png", and because gloed is true, a
	 * matching "_glowmask.png". Without gloed the glow mask is null. Registration happens while
	 * HUISDIEREN is initialised.
	 */
	private static Huisdier pet(String id, float schaal, boolean gloed) {
		String pad = "vadsrijk/zone8/wezens/huisdier_" + id;
		return Huisdieren.registreer(new Huisdier(id, "guhs:vr_z8_huisdier_" + id, pad,
			"textures/" + pad + ".png", pad, schaal, gloed ? "textures/" + pad + "_glowmask.png" : null));
	}

	/**
	 * Checks for an exact id match by a linear scan over the five pets.
	 */
	public static boolean isPet(String id) {
		return HUISDIEREN.stream().anyMatch(h -> h.id().equals(id));
	}

	private Z8WezensRegistry() {
	}

	/**
	 * Builds a fresh supplier on each call: the base attributes plus speed, a fixed follow range
	 * of 22 and the given knockback resistance.
	 */
	private static AttributeSupplier attr(double snelheid, double knock) {
		return VadsrijkMob.basisAttributen()
			.add(Attributes.MOVEMENT_SPEED, snelheid)
			.add(Attributes.FOLLOW_RANGE, 22.0)
			.add(Attributes.KNOCKBACK_RESISTANCE, knock)
			.build();
	}

	public static void register(IEventBus modBus) {
		ENTITIES.register(modBus);
		ITEMS.register(modBus);
		// Calling get() is valid here because the entity types are registered by the time this
		// event fires. A type added with mob() needs its own line here too.
		modBus.addListener((EntityAttributeCreationEvent evt) -> {
			evt.put(BOKJE.get(), attr(0.29, 0.2));
			evt.put(STEKELVARK.get(), attr(0.25, 0.5));
			evt.put(EVERZWIJN.get(), attr(0.26, 0.6));
			evt.put(MEEUW.get(), attr(0.30, 0.1));
			evt.put(MOL.get(), attr(0.24, 0.4));
			evt.put(PIEKENIER.get(), attr(0.27, 0.3));
			evt.put(SCHILDDRAGER.get(), attr(0.24, 0.7));
			evt.put(PLOPSCHUTTER.get(), attr(0.27, 0.2));
			evt.put(TROMMELAAR.get(), attr(0.25, 0.3));
			evt.put(HARNASJE.get(), attr(0.26, 0.5));
		});

		// Loot: basistypes, tabellen en haken.
		Z8Loot.basisTypes();
		Z8Loot.tabellen();
		Z8Loot.haken();
		// De setbonus telt mee in de spelerstats
		Spelers.EXTRA_STATS.add(Z8Sets::stats);

		// Both this call and haken() append hooks, so a second call to register would install them
		// twice.
		Z8WezensSpawners.registreer();
		haken();
		// Quest-actie die een huisdier geeft.
		QuestMotor.ACTIES.put("z8_huisdier", (speler, id) -> {
			// An unknown pet id is logged and ignored rather than thrown, so the quest continues.
			if (!isPet(id)) {
				LoggerFactory.getLogger("guhs/z8wezens").warn("z8_huisdier: unknown pet {}", id);
				return;
			}
			Huisdieren.geef(speler, id);
		});
		// Commands go on the game bus, not on the mod bus that the registers above use.
		NeoForge.EVENT_BUS.addListener(Z8WezensCommando::register);
	}

	public static void payloads(PayloadRegistrar registrar) {
	}

	// ── Schade-haken: schilddrager, baas- en setbonussen ───
	private static void haken() {
		// Returns the damage unchanged for client levels, WAAR damage and non-player sources.
		// Otherwise the factors multiply: a shield hit on a non-boss shield-bearer for 100 with Na
		// U active gives 100 × 0.35 = 35, then × 1.42 = 49.7.
		Schade.VOOR_KLAP.add((klap, schade) -> {
			LivingEntity doel = klap.doel();
			LivingEntity bron = klap.bron();
			if (!(doel.level() instanceof ServerLevel sl) || klap.soort() == Schade.Soort.WAAR
				|| !(bron instanceof Player speler)) return schade;
			// Klap op het schild van een schilddrager: minder schade
			if (doel instanceof Knechten.Schilddrager knecht && knecht.achterSchild(bron)) {
				// Only hits that achterSchild accepts are cut to 35%, and geblokt is then told
				// about the block.
				schade *= 0.35;
				knecht.geblokt(sl);
			}
			// Set-factor tegen bazen
			if (doel instanceof VadsrijkBaas) {
				schade *= Z8Sets.bazenFactor(speler);
			}
			// Na U-setbonus: extra schade, met zwevende tekst boven het wezen
			if (speler instanceof ServerPlayer sp && doel instanceof VadsrijkMob && Z8Sets.naU(sp)) {
				// This is +42% on whatever damage is left after the earlier factors, and the text
				// floats 0.5 above the top of the target's bounding box.
				schade *= 1.42;
				Getallen.tekst(sl, doel.getX(), doel.getY() + doel.getBbHeight() + 0.5,
					doel.getZ(), Component.translatable("vadsrijk.z8wezens.set.na_u"), 0.9f);
			}
			return schade;
		});
	}
}
