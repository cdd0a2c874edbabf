package nl.qualero.guhs.feature.einde2.geestspel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld;

/**
 * Leest de Geestenwereld-markers uit
 * {@link nl.qualero.guhs.feature.einde2.Plekken} (dimensie `geestenwereld`) en
 * zet ze om naar wereldposities, zodat de code aan marker-id's hangt in plaats
 * van aan vaste coördinaten.
 */
public final class GeestPlek {

	/** Prop-marker per blokpositie; lui en eenmalig opgebouwd. */
	private static volatile Map<Long, String> props;

	private GeestPlek() {}

	/** De wereldpositie van een marker, of `null` als die onbekend is. */
	@Nullable
	public static BlockPos pos(String id) {
		return Geestenwereld.wereld(id);
	}

	/** Het midden van de onderkant van het markerblok. */
	@Nullable
	public static Vec3 midden(String id) {
		BlockPos p = pos(id);
		return p == null ? null : Vec3.atBottomCenterOf(p);
	}

	/** De plek zelf (voor `punten`, `tot`, …). */
	@Nullable
	public static Plekken.Plek plek(String id) {
		return Plekken.plek("geestenwereld", id);
	}

	/** Het gebied van een zone-plek als wereld-AABB, met `pos` en `tot` als tegenoverliggende
	 *  hoeken (inclusief). `null` als de plek of haar `tot` ontbreekt. */
	@Nullable
	public static AABB doos(String zone) {
		Plekken.Plek p = plek(zone);
		if (p == null || p.tot() == null)
			return null;
		// Plek coordinates are relative to OORSPRONG. Adding 1 to the max corner makes both
		// corners inclusive: relative pos (0,0,0) and tot (2,1,3) give a box of 3 by 2 by 4
		// blocks.
		BlockPos a = Geestenwereld.OORSPRONG.offset(p.pos()), b = Geestenwereld.OORSPRONG.offset(p.tot());
		return new AABB(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()),
				Math.min(a.getZ(), b.getZ()), Math.max(a.getX(), b.getX()) + 1D,
				Math.max(a.getY(), b.getY()) + 1D, Math.max(a.getZ(), b.getZ()) + 1D);
	}

	/** Staat deze speler in gebied `zone` (en in de Geestenwereld)? */
	public static boolean in(ServerPlayer p, String zone) {
		AABB d = doos(zone);
		// The box holds bare coordinates that also exist in other dimensions, so the dimension
		// check is needed.
		return d != null && Geestenwereld.in(p) && d.contains(p.position());
	}

	/** Een pad: de punten in volgorde, leeg als de plek ontbreekt. */
	public static List<Vec3> pad(String id) {
		Plekken.Plek p = plek(id);
		List<Vec3> uit = new ArrayList<>();
		if (p == null)
			return uit;
		for (BlockPos q : p.punten())
			uit.add(Vec3.atBottomCenterOf(Geestenwereld.OORSPRONG.offset(q)));
		return uit;
	}

	/** De genummerde reeks `<prefix>1`, `<prefix>2`, … tot de eerste die ontbreekt
	 *  (hoogstens 63). */
	public static List<String> reeks(String prefix) {
		List<String> uit = new ArrayList<>();
		// Stops at the first gap: with x1, x2 and x4 present, only x1 and x2 are returned.
		for (int i = 1; i < 64 && plek(prefix + i) != null; i++)
			uit.add(prefix + i);
		return uit;
	}

	/** Alle Geestenwereld-markers met dit voorvoegsel. */
	public static List<String> alleMet(String prefix) {
		List<String> uit = new ArrayList<>();
		// The order follows the key order of the map from Plekken.van.
		for (String id : Plekken.van("geestenwereld").keySet())
			if (id.startsWith(prefix))
				uit.add(id);
		return uit;
	}

	/** De prop-marker op dit blok, of anders op het blok eronder. */
	@Nullable
	public static String propOp(BlockPos pos) {
		// Reads the volatile field once. Two threads may both build the map, and either result
		// holds the same entries. Once set it is never rebuilt, so props added to Plekken later
		// are not seen.
		Map<Long, String> m = props;
		if (m == null) {
			m = new HashMap<>();
			for (Plekken.Plek p : Plekken.van("geestenwereld").values())
				if ("prop".equals(p.soort()))
					m.putIfAbsent(Geestenwereld.OORSPRONG.offset(p.pos()).asLong(), p.id());
			props = m;
		}
		String id = m.get(pos.asLong());
		return id != null ? id : m.get(pos.below().asLong());
	}

	/** De entity binnen 24 blokken van de marker die aan deze marker gekoppeld is. */
	@Nullable
	public static Entity bewoner(ServerLevel level, String marker) {
		BlockPos at = pos(marker);
		if (at == null)
			return null;
		String naam = "geestenwereld/" + marker;
		// new AABB(at) is the one-block box, so the search spans 49 blocks per axis around the
		// marker. The first match found is returned.
		var zoek = new AABB(at).inflate(24);
		for (var e : level.getEntities((Entity) null, zoek,
				kandidaat -> naam.equals(plekVan(kandidaat))))
			return e;
		return null;
	}

	/** De plek-id van een entity: Guh-NPC's bewaren die in `roleData`, andere entities
	 *  in hun persistente data. Leeg als er geen is. */
	public static String plekVan(Entity e) {
		if (e instanceof GuhNpcEntity npc)
			return npc.roleData.getStringOr("guhs_plek", "");
		return e.getPersistentData().getStringOr("guhs_plek", "");
	}

	/** Welke Geestenwereld-bewoner (als marker) een entity voorstelt, of leeg. */
	public static String markerVan(Entity e) {
		String p = plekVan(e), pre = "geestenwereld/";
		// The plek id geestenwereld/koh gives koh; ids without this prefix give an empty string.
		return p.startsWith(pre) ? p.substring(pre.length()) : "";
	}

	/** Staat de speler dichtbij deze geestenwereld-marker (binnen `straal` blokken)? */
	public static boolean bij(ServerPlayer p, String marker, double straal) {
		Vec3 m = midden(marker);
		// Compares squared distances: straal 4 accepts up to 16.
		return m != null && Geestenwereld.in(p) && p.position().distanceToSqr(m) <= straal * straal;
	}
}
