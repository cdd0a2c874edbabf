package nl.qualero.guhs.feature.vadsrijk.kern;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;

/**
 * Houdt entiteiten die niet bij het Vadsrijk horen uit de Vadsrijk-dimensie.
 *
 * <p>Spelers en entiteiten uit het Vadsrijk-pakket horen er altijd bij. Van de
 * overige entiteiten worden alleen die uit de {@code guhs}-namespace geweerd,
 * tenzij hun pad met {@code vr_} begint of in {@link #TOEGESTAAN} staat.
 */
public final class Buitenstaanders {
	/** Toegestane paden binnen de {@code guhs}-namespace.*/
	public static final Set<String> TOEGESTAAN = ConcurrentHashMap.newKeySet();

	static {
		// This is a concurrent set, so paths can be added at runtime while the listeners read it.
		TOEGESTAAN.add("guh_vis");
		TOEGESTAAN.add("guh_seat");
	}

	private Buitenstaanders() {}

	static void init() {
		// reizen naar de dimensie weigeren
		NeoForge.EVENT_BUS.addListener((EntityTravelToDimensionEvent e) -> {
			// This blocks the move through dimension travel before the entity arrives.
			if (weigert(e.getDimension(), e.getEntity())) e.setCanceled(true);
		});
		// elk ander pad: aankomst in de dimensie weigeren (server-zijde)
		NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
			// The join event also fires on the client; only the server decides, so spawns and
			// other arrivals are stopped there.
			if (!e.getLevel().isClientSide() && weigert(e.getLevel().dimension(), e.getEntity())) {
				e.setCanceled(true);
			}
		});
	}

	/** Of de entiteit in die dimensie geweigerd wordt. */
	public static boolean weigert(final ResourceKey<Level> dim, final Entity e) {
		// ResourceKeys are interned, so comparing with == matches the dimension key.
		return dim == Vadsrijk.DIM && !hoortErbij(e);
	}

	/** Spelers en Vadsrijk-eigen entiteiten horen er altijd bij; de rest wordt op het entiteittype beoordeeld. */
	public static boolean hoortErbij(final Entity e) {
		// Any entity whose class lives under the Vadsrijk package belongs, whatever type it is
		// registered under.
		if (e instanceof Player || e.getClass().getName()
				.startsWith("nl.qualero.guhs.feature.vadsrijk.")) return true;
		final EntityType<?> type = e.getType();
		return hoortErbij(type);
	}

	public static boolean hoortErbij(final EntityType<?> type) {
		final Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
		// Types outside the "guhs" namespace always pass. Only "guhs" paths without "vr_" and not
		// listed in TOEGESTAAN are refused.
		return id == null || !"guhs".equals(id.getNamespace())
				|| id.getPath().startsWith("vr_") || TOEGESTAAN.contains(id.getPath());
	}
}
