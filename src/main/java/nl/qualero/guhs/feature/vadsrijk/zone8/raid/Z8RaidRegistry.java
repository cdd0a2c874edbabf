/*
 * Registers the Z8 raid's items and entity types on two deferred registers under the "guhs"
 * namespace, and supplies each living type's attributes when the mod-bus attribute event fires.
 * register() is the single entry point and must receive the mod bus. It attaches both registers
 * and the attribute listener, builds the boss arenas for haltes 4 to 6, and adds the raid's hooks
 * to core lists, the game bus and the quest engine. Holders only resolve after registration, so
 * .get() is called only inside the attribute event and the arena spawn factory.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.raid;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;

/**
 * Alle registraties van de Z8-raid op één plek.
 */
public final class Z8RaidRegistry {

	private Z8RaidRegistry() {}

	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
	public static final DeferredRegister<EntityType<?>> ENTITIES =
			DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

	/**
	 * Shared builder for the monster-category types, with tracking range 16 and a resource key
	 * from Guhs.id(id). The builder sits in a supplier, so it only runs when the entity-type
	 * registry is filled.
	 */
	private static <T extends VadsrijkMob> DeferredHolder<EntityType<?>, EntityType<T>> type(
			String id, EntityType.EntityFactory<T> f, float w, float h, float oog) {
		return ENTITIES.register(id, () -> EntityType.Builder.of(f, MobCategory.MONSTER)
				.sized(w, h).eyeHeight(oog).clientTrackingRange(16)
				.build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
	}

	// Losse (MISC) entiteit met een eigen update-interval.
	private static <T extends Entity> DeferredHolder<EntityType<?>, EntityType<T>> los(
			String id, EntityType.EntityFactory<T> f, float w, float h, int rate) {
		// Like type(), but in the MISC category, without an eye height and with a caller-chosen
		// update interval. DECOR passes 200 here.
		return ENTITIES.register(id, () -> EntityType.Builder.of(f, MobCategory.MISC)
				.sized(w, h).clientTrackingRange(16).updateInterval(rate)
				.build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
	}

	// ===== De baas-types: Stempel (halte 4), Streng (5), Brie (6) =====
	public static final DeferredHolder<EntityType<?>, EntityType<Stempel>> STEMPEL =
			type("vr_z8raid_baas_stempel", Stempel::new, 2.6f, 4.6f, 2.6f);
	public static final DeferredHolder<EntityType<?>, EntityType<Streng>> STRENG =
			type("vr_z8raid_baas_streng", Streng::new, 2.4f, 2.3f, 1.4f);
	public static final DeferredHolder<EntityType<?>, EntityType<Brie>> BRIE =
			type("vr_z8raid_baas_brie", Brie::new, 1.7f, 4.4f, 3.4f);
	public static final DeferredHolder<EntityType<?>, EntityType<BurchtKnecht>> KNECHT =
			type("vr_z8raid_knecht", BurchtKnecht::new, 0.9f, 2.4f, 1.8f);
	/** De raid-doelen. */
	public static final DeferredHolder<EntityType<?>, EntityType<RaidDoel>> WIEL =
			type("vr_z8raid_wiel", RaidDoel::new, 5.0f, 9.0f, 4.0f);
	/**
	 * All six target types share the RaidDoel factory and differ only in id, hitbox size and eye
	 * height.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<RaidDoel>> HENDEL =
			type("vr_z8raid_hendel", RaidDoel::new, 1.0f, 2.0f, 1.2f);
	public static final DeferredHolder<EntityType<?>, EntityType<RaidDoel>> LOPER =
			type("vr_z8raid_loper", RaidDoel::new, 0.8f, 2.2f, 1.6f);
	public static final DeferredHolder<EntityType<?>, EntityType<RaidDoel>> KANON =
			type("vr_z8raid_kanon", RaidDoel::new, 1.8f, 1.8f, 1.0f);
	public static final DeferredHolder<EntityType<?>, EntityType<RaidDoel>> RIDDER =
			type("vr_z8raid_ridder", RaidDoel::new, 1.2f, 1.9f, 1.3f);
	public static final DeferredHolder<EntityType<?>, EntityType<RaidDoel>> SPRONG =
			type("vr_z8raid_sprong", RaidDoel::new, 1.6f, 3.0f, 2.0f);

	/** Het raid-paard: niet op te roepen, brandvast. */
	public static final DeferredHolder<EntityType<?>, EntityType<Raidpaard>> PAARD =
			ENTITIES.register("vr_z8raid_paard", () -> EntityType.Builder.of(Raidpaard::new, MobCategory.MISC)
					.sized(1.4f, 2.4f).eyeHeight(1.9f).noSummon().fireImmune().clientTrackingRange(10)
					.updateInterval(1)
					.build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_z8raid_paard"))));

	/** Decoratie-entiteit. */
	public static final DeferredHolder<EntityType<?>, EntityType<RaidDecor>> DECOR =
			los("vr_z8raid_decor", RaidDecor::new, 2f, 3f, 200);

	/**
	 * Registreert alles van de Z8-raid op de mod-bus en de haken op de game-bus.
	 */
	public static void register(net.neoforged.bus.api.IEventBus modBus) {
		// Reading a static field forces Java class initialization. This makes Z8RaidLoot's static
		// setup finish before ITEMS and ENTITIES are handed to the mod bus.
		Z8RaidLoot.SET_ITEMS.size(); // laadt Z8RaidLoot vooraf
		// Adds a position predicate to StadsLeven.GEEN_LEVEN that is true wherever
		// Z8RaidPlekken.in matches the coordinates.
		nl.qualero.guhs.feature.vadsrijk.stadsleven.StadsLeven.GEEN_LEVEN
				.add(v -> Z8RaidPlekken.in(v.x, v.y, v.z));
		ITEMS.register(modBus);
		ENTITIES.register(modBus);
		// EntityAttributeCreationEvent fires on the mod bus, so the listener has to go here and
		// not on NeoForge.EVENT_BUS.
		modBus.addListener(Z8RaidRegistry::attributen);
		Z8RaidLoot.typen();
		arenas();
		haken();
		Z8RaidBouw.deuren();
		Z8RaidHeraut.init();

		// quest-actie, tick, commando en in-/uitloggen
		QuestMotor.ACTIES.put("z8_raid", Z8Raid::actie);
		// The tick lambda passes only the event's server on to Z8Raid.tick.
		nl.qualero.guhs.world.TikWacht.post("Z8RaidRegistry", e -> Z8Raid.tick(e.getServer()));
		NeoForge.EVENT_BUS.addListener(Z8RaidCommando::register);
		NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent e) -> {
			// Only server-side players are passed on. Login calls Z8Raid.in and logout calls
			// Z8Raid.uit.
			if (e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p) Z8Raid.in(p);
		});
		NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) -> {
			if (e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p) Z8Raid.uit(p);
		});
	}

	/** Registreert de Z8-raid-payloads. */
	public static void payloads(net.neoforged.neoforge.network.registration.PayloadRegistrar registrar) {
		Z8RaidPayloads.register(registrar);
	}

	private static void attributen(EntityAttributeCreationEvent e) {
		e.put(PAARD.get(), RijdierEntity.attributen().build());
		e.put(STEMPEL.get(), VadsrijkMob.basisAttributen()
				.add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
				.add(Attributes.FOLLOW_RANGE, 64.0)
				// Stempel loopt niet zelf
				.add(Attributes.MOVEMENT_SPEED, 0.0)
				.add(Attributes.STEP_HEIGHT, 1.2).build());
		// t == STRENG is an identity check on the holder constant, which works because the list
		// holds those same references. STRENG gets speed 0.22 and BRIE gets 0.29.
		for (var t : java.util.List.of(STRENG, BRIE))
			e.put(t.get(), VadsrijkMob.basisAttributen()
					.add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
					.add(Attributes.FOLLOW_RANGE, 64.0)
					.add(Attributes.MOVEMENT_SPEED, t == STRENG ? 0.22 : 0.29)
					.add(Attributes.STEP_HEIGHT, 1.2).build());
		// The adds resist knockback only halfway (0.5) and follow over 48 blocks, less than the
		// bosses' 64.
		e.put(KNECHT.get(), VadsrijkMob.basisAttributen()
				.add(Attributes.KNOCKBACK_RESISTANCE, 0.5)
				.add(Attributes.FOLLOW_RANGE, 48.0)
				.add(Attributes.MOVEMENT_SPEED, 0.27)
				.add(Attributes.STEP_HEIGHT, 1.2).build());
		// de raid-doelen zijn volledig knockback-vast
		for (var t : java.util.List.of(WIEL, HENDEL, LOPER, KANON, RIDDER, SPRONG))
			e.put(t.get(), VadsrijkMob.basisAttributen().add(Attributes.KNOCKBACK_RESISTANCE, 1.0).build());
	}

	// ===== de baas-arena's: halte 4 Stempel, 5 Streng, 6 Brie =====

	private static void arenas() {
		// One arena for each boss halte: 4, 5 and 6.
		for (int h = 4; h <= 6; h++) {
			// The lambda below captures the halte, and h itself changes each pass, so it needs an
			// effectively-final copy.
			final int halte = h;
			// Arena settings differ per halte only in id, positions and translation key
			// "vadsrijk.z8raid." + BAZEN[h]. The last argument is 18 for halte 6 and 11 for haltes
			// 4 and 5.
			Arena a = new Arena(Z8Raid.arenaId(h), Z8RaidPlekken.midden(h), 26,
					Z8RaidPlekken.landing(h), 5, Z8RaidPlekken.midden(h).above(8),
					"vadsrijk.z8raid." + Z8Raid.BAZEN[h], 2, h == 6 ? 18 : 11);
			// When Z8Raid.magSpawnen(halte) is false, the factory returns null and no boss is
			// built.
			Arenas.registreer(a, sl -> Z8Raid.magSpawnen(halte) ? maak(sl, halte) : null);
		}
	}

	public static VadsrijkBaas maak(ServerLevel sl, int halte) {
		// Any halte other than 4 or 5 falls to the default, so halte 7 would also produce a Brie.
		EntityType<? extends Z8RaidBaas> t = switch (halte) {
			case 4 -> STEMPEL.get();
			case 5 -> STRENG.get();
			default -> BRIE.get();
		};
		// EntityType.create can return null. In that case the setup is skipped and null is
		// returned to the caller.
		Z8RaidBaas b = t.create(sl, EntitySpawnReason.SPAWNER);
		if (b != null) {
			b.stelIn(80, nl.qualero.guhs.feature.vadsrijk.kern.Element.GEEN, false, java.util.Set.of());
			b.schaal(0);
		}
		return b;
	}

	// ===== de kern-haken en titels =====

	private static void haken() {
		nl.qualero.guhs.feature.vadsrijk.kern.Flauwvallen.CHECKPOINT_KIEZER.add(Z8Raid::checkpoint);
		nl.qualero.guhs.feature.vadsrijk.kern.Haken.FLAUW.add(Z8Raid::flauw);
		nl.qualero.guhs.feature.vadsrijk.karakter.KarakterRegistry.ZACHT_ALS.add(Z8Raid::zacht);
		nl.qualero.guhs.feature.vadsrijk.kern.Spelers.EXTRA_STATS.add(Z8RaidLoot::stats);
		// met minstens 4 raid-stukken 10% meer schade tegen bazen (niet bij ware schade)
		nl.qualero.guhs.feature.vadsrijk.kern.Schade.VOOR_KLAP.add((k, n) -> {
			// The bonus applies only when the damage is not WAAR, a Player hits a VadsrijkBaas,
			// and that player has at least 4 pieces. For example, 200 becomes 220, while 3 pieces
			// leave it at 200.
			if (k.soort() != nl.qualero.guhs.feature.vadsrijk.kern.Schade.Soort.WAAR
					&& k.bron() instanceof Player p && k.doel() instanceof VadsrijkBaas && Z8RaidLoot.stukken(p) >= 4) n *= 1.10;
			// Every hook in VOOR_KLAP must return the amount, so n is passed on unchanged when the
			// conditions fail.
			return n;
		});
		// Each title pairs a translation key, a colour and an icon item id with a check in
		// Z8RaidLoot.heeftTitel under its own key string.
		nl.qualero.guhs.feature.titels.Titels.registreer(new nl.qualero.guhs.feature.titels.Titels.Titel(
				"z8raid_blufdoorziener", "gui.guhs.titels.naam.z8raid_blufdoorziener",
				net.minecraft.ChatFormatting.GOLD, "guhs:vr_z8raid_stempelreplica",
				p -> Z8RaidLoot.heeftTitel(p, "blufdoorziener")));
		nl.qualero.guhs.feature.titels.Titels.registreer(new nl.qualero.guhs.feature.titels.Titels.Titel(
				"z8raid_ongedeukt", "gui.guhs.titels.naam.z8raid_ongedeukt",
				net.minecraft.ChatFormatting.AQUA, "guhs:vr_z8raid_kaasmes",
				p -> Z8RaidLoot.heeftTitel(p, "ongedeukt")));
	}
}
