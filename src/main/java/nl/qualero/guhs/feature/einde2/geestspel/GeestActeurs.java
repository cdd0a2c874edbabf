package nl.qualero.guhs.feature.einde2.geestspel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import nl.qualero.guhs.feature.ring.Zicht;

/**
 * <p>De figuranten in de Geestenwereld, per speler en op naam.</p>
 *
 * <p>Ze zijn onkwetsbaar, alleen zichtbaar voor hun speler, en worden na een
 * herstart niet opnieuw van schijf geladen.</p>
 */
public final class GeestActeurs {

	/**
	 * Marks actors for naam, eigenaar and opLaden. Entities without this tag are never treated as
	 * actors.
	 */
	public static final String TAG = "guhs_geestspel_acteur";
	/** In de data: wiens acteur, en welke rol — voor het opruimen en de naam. */
	public static final String NAAM = "guhs_geestspel_naam";

	private GeestActeurs() {}

	/** Per speler de acteurs, op naam. */
	private static final Map<UUID, Map<String, Entity>> ACTEURS = new ConcurrentHashMap<>();

	@Nullable
	public static Entity van(ServerPlayer p, String naam) {
		Map<String, Entity> m = ACTEURS.get(p.getUUID());
		Entity e = m == null ? null : m.get(naam);
		// A removed actor, or one in a different level from the player, is dropped from the map
		// and reported as missing.
		if (e != null && (e.isRemoved() || e.level() != p.level())) { m.remove(naam); return null; }
		return e;
	}

	public static boolean heeft(ServerPlayer p, String naam) {
		return van(p, naam) != null;
	}

	/** Maakt de acteur als hij er nog niet is — of geeft null als dat niet lukt. */
	@Nullable
	public static Entity zorg(ServerPlayer p, String naam, String type, Vec3 plek, float yaw, @Nullable Consumer<CompoundTag> nbt) {
		Entity al = van(p, naam);
		if (al != null) return al;
		Identifier id = Identifier.tryParse(type);
		if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return null;
		// De entity opbouwen uit NBT, daarna op zijn plek zetten
		CompoundTag tag = new CompoundTag();
		// The id is written before the consumer runs, so nbt can add further fields to the tag.
		tag.putString("id", id.toString());
		if (nbt != null) nbt.accept(tag);
		ServerLevel level = p.level();
		Entity e = EntityType.loadEntityRecursive(tag, level, EntitySpawnReason.TRIGGERED, x -> x);
		if (e == null) return null;
		e.snapTo(plek.x, plek.y, plek.z, yaw, 0f);
		e.setYHeadRot(yaw);
		e.setInvulnerable(true);
		e.addTag(TAG);
		// Stored as "uuid|role". A UUID string contains no '|', so naam splits at the first bar
		// and the role itself may contain one.
		e.getPersistentData().putString(NAAM, p.getStringUUID() + "|" + naam);
		// Persistence keeps the mob from despawning while the player is away from it.
		if (e instanceof Mob mob) { mob.setPersistenceRequired(); mob.setYBodyRot(yaw); }
		// Visibility is limited before the entity joins the level.
		Zicht.alleenVoor(e, p.getUUID());   // alleen zichtbaar voor deze speler
		// If the level refuses the entity, it is not recorded in the map.
		if (!level.addFreshEntity(e)) return null;
		ACTEURS.computeIfAbsent(p.getUUID(), u -> new ConcurrentHashMap<>()).put(naam, e);
		return e;
	}

	/** Opruimen — met poef een paar stippen, alleen voor deze speler. */
	public static void weg(ServerPlayer p, String naam, boolean poef) {
		Map<String, Entity> m = ACTEURS.get(p.getUUID());
		// Removed from the map first, so an actor that is already gone still leaves no stale
		// entry.
		Entity e = m == null ? null : m.remove(naam);
		if (e == null || e.isRemoved()) return;
		if (poef && e.level() instanceof ServerLevel level)
			level.sendParticles(p, ParticleTypes.END_ROD, true, false, e.getX(), e.getY() + 0.8, e.getZ(), 16, 0.3, 0.4, 0.3, 0.03);
		e.discard();
	}

	/** Alles met hetzelfde voorvoegsel van deze speler weg. */
	public static void wegMet(ServerPlayer p, String prefix) {
		Map<String, Entity> m = ACTEURS.get(p.getUUID());
		if (m == null) return;
		// Loops over a copy because weg removes entries from m.
		for (String naam : Map.copyOf(m).keySet()) if (naam.startsWith(prefix)) weg(p, naam, false);
	}

	/** Alle acteurs van deze speler, als kopie. */
	public static Map<String, Entity> alle(ServerPlayer p) {
		Map<String, Entity> m = ACTEURS.get(p.getUUID());
		return m == null ? Map.of() : new HashMap<>(m);
	}

	/** Alle acteurs van deze speler weg — de lijnen blijven. */
	public static void weg(UUID speler) {
		// Drops the player's whole map, then discards each actor that is still present.
		Map<String, Entity> m = ACTEURS.remove(speler);
		if (m != null) m.values().forEach(e -> { if (!e.isRemoved()) e.discard(); });
	}

	/** De rol van een acteur, als het er een is. */
	@Nullable
	public static String naam(Entity e) {
		if (!e.entityTags().contains(TAG)) return null;
		// A missing value reads as "", which has no bar and so gives null.
		String s = e.getPersistentData().getStringOr(NAAM, "");
		int bar = s.indexOf('|');
		return bar < 0 ? null : s.substring(bar + 1);
	}

	/** De speler van wie deze acteur is, als het er een is. */
	@Nullable
	public static UUID eigenaar(Entity e) {
		return e.entityTags().contains(TAG) ? Zicht.eigenaar(e) : null;
	}

	/** Een acteur die van schijf geladen wordt, komt niet in de wereld. */
	static void opLaden(EntityJoinLevelEvent event) {
		// Tagged entities loaded from disk are cancelled, so actors exist only through zorg after
		// a restart.
		if (event.loadedFromDisk() && event.getEntity().entityTags().contains(TAG)) event.setCanceled(true);
	}
}
