/*
 * Adds two extra rows of talent-tree nodes to three classes and carries out the effects of those
 * nodes through shared hooks. The ridder, jager and magier methods build the node lists; each node
 * they build also writes its icon and minimum level into shared maps. init merges the nodes into
 * each class tree and registers voorKlap, naKlap, naGebruik and a cooldown modifier. Three static
 * maps hold the timed state that links the hooks: marks set in naKlap raise damage in voorKlap, a
 * per-player glide cooldown, and a guard against repeated meteor swarms.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.systemen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.BoomKnoop;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Vaardigheid;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.Bomen;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.Boom;

/** Extra knopen (rij 6 en 7) voor de klassenbomen, plus de effecten van die knopen. */
public final class Z3Boomrijen {
	private Z3Boomrijen() {}

	/**
	 * Row-6 nodes unlock at levels 40, 42 and 45, the row-7 closing node at 48, and every node
	 * costs KOSTEN.
	 */
	public static final int LV_A = 40, LV_B = 42, LV_C = 45, LV_SLUIT = 48, KOSTEN = 4;

	/**
	 * Each row-6 node requires the row-5 ids, passed as one pipe-joined string inside a
	 * single-element list; the row-7 node requires the three row-6 ids in the same form.
	 */
	public static List<BoomKnoop> ridder() {
		String k = "knuffelridder", rij5 = "r_galmstoot|r_kristalhart|r_ijzeren_knuffel";
		List<BoomKnoop> l = new ArrayList<>();
		l.add(knoop(k, "r_schorshuid",     6, 0, LV_A, rij5, "minecraft:spruce_log"));
		l.add(knoop(k, "r_afstijgstorm",   6, 1, LV_B, rij5, "minecraft:feather"));
		l.add(knoop(k, "r_lantaarnschild", 6, 2, LV_C, rij5, "minecraft:lantern"));
		l.add(knoop(k, "r_drakenkussen",   7, 1, LV_SLUIT, "r_schorshuid|r_afstijgstorm|r_lantaarnschild", "minecraft:pink_bed"));
		return l;
	}
	public static List<BoomKnoop> jager() {
		String k = "pluisjager", rij5 = "j_splinterregen|j_sterrenoog|j_windloper";
		List<BoomKnoop> l = new ArrayList<>();
		l.add(knoop(k, "j_zweefschot",   6, 0, LV_A, rij5, "minecraft:phantom_membrane"));
		l.add(knoop(k, "j_lichtpijl",    6, 1, LV_B, rij5, "minecraft:spectral_arrow"));
		l.add(knoop(k, "j_sporenzoeker", 6, 2, LV_C, rij5, "minecraft:spyglass"));
		l.add(knoop(k, "j_sterrenzwerm", 7, 1, LV_SLUIT, "j_zweefschot|j_lichtpijl|j_sporenzoeker", "minecraft:nether_star"));
		return l;
	}
	public static List<BoomKnoop> magier() {
		String k = "vadsmagier", rij5 = "m_ijsnova|m_sterrenwijsheid|m_manastroom";
		List<BoomKnoop> l = new ArrayList<>();
		l.add(knoop(k, "m_lantaarnvlam", 6, 0, LV_A, rij5, "minecraft:soul_lantern"));
		l.add(knoop(k, "m_wortelband",   6, 1, LV_B, rij5, "minecraft:hanging_roots"));
		l.add(knoop(k, "m_blinkspoor",   6, 2, LV_C, rij5, "minecraft:glow_berries"));
		l.add(knoop(k, "m_meteoorzwerm", 7, 1, LV_SLUIT, "m_lantaarnvlam|m_wortelband|m_blinkspoor", "minecraft:fire_charge"));
		return l;
	}

	/**
	 * Calling this also records the icon and minimum level under the node id in shared maps, so
	 * each call of ridder, jager or magier rewrites those entries.
	 */
	private static BoomKnoop knoop(String klasse, String id, int rij, int kolom, int level, String vereist, String icoon) {
		Bomen.ICOON.put(id, icoon);
		Boom.MIN_LEVEL.put(id, level);
		return new BoomKnoop(id, klasse, KOSTEN, List.of(vereist), rij, kolom, null, id);
	}

	/**
	 * An unknown class name is ignored, and nodes whose id the tree already has are skipped, so
	 * repeated merges do not duplicate nodes.
	 */
	static void voegToe(String klasse, List<BoomKnoop> knopen) {
		Klasse k = Klassen.van(klasse);
		if (k == null) return;
		for (BoomKnoop b : knopen) if (Boom.knoop(k, b.id()) == null) k.boom().add(b);
	}

	static void init() {
		voegToe("knuffelridder", ridder());
		voegToe("pluisjager", jager());
		voegToe("vadsmagier", magier());
		Schade.VOOR_KLAP.add((Schade.Aanpasser) Z3Boomrijen::voorKlap);
		Schade.NA_KLAP.add((java.util.function.Consumer<Schade.Uitkomst>) Z3Boomrijen::naKlap);
		nl.qualero.guhs.feature.vadsrijk.kern.Vaardigheden.NA_GEBRUIK.add((java.util.function.BiConsumer<net.minecraft.server.level.ServerPlayer, Vaardigheid>) Z3Boomrijen::naGebruik);
		// Cuts stormsprong's cooldown by 20 ticks as a fraction of the base. For example, 100
		// ticks gives (100-20)/100 = 0.8, and 10 ticks gives 0. The int is cast to float before
		// dividing, so the division is not integer division. The lambda returns null when the rule
		// does not apply.
		nl.qualero.guhs.feature.vadsrijk.kern.Vaardigheden.COOLDOWN_MOD.add((java.util.function.BiFunction<net.minecraft.server.level.ServerPlayer, Vaardigheid, Float>) (p, v) ->
			"stormsprong".equals(v.id()) && nl.qualero.guhs.feature.vadsrijk.kern.Spelers.heeftKnoop(p, "r_afstijgstorm") && v.cooldownTicks() > 0
				? (float) Math.max(0, v.cooldownTicks() - 20) / v.cooldownTicks() : null);
	}

	/**
	 * True if the entity has at least one of these five statuses.
	 */
	private static boolean heeftStatus(LivingEntity e) {
		for (Status s : new Status[]{Status.BRANDEND, Status.GESPOREN, Status.PLAKKERIG, Status.VERDOOFD, Status.BEVROREN}) if (Statussen.heeft(e, s)) return true;
		return false;
	}

	/**
	 * Returns the hit amount n after multiplying it by each node effect that applies, so the
	 * bonuses stack. For example, a stormsprong hit of 10 on a marked target with a status becomes
	 * 10 × 1.35 × 1.15 × 1.2 ≈ 18.6.
	 */
	static double voorKlap(Schade.Klap k, double n) {
		String id = k.skillId() == null ? "" : k.skillId();
		LivingEntity bron = k.bron(), doel = k.doel();
		// Schorshuid takes 15% off hits to a player below 40% of max vads. With max 50 and 19
		// vads, a hit of 10 becomes 8.5.
		if (doel instanceof ServerPlayer s && nl.qualero.guhs.feature.vadsrijk.kern.Spelers.heeftKnoop(s, "r_schorshuid")
			&& nl.qualero.guhs.feature.vadsrijk.kern.Spelers.vads(s) < nl.qualero.guhs.feature.vadsrijk.kern.Spelers.maxVads(s) * 0.4) n *= 0.85;
		// Reflects a quarter of the hit, after any schorshuid reduction, back at the mob as WAAR
		// damage while the player blocks. The hit itself is not reduced. The reflection runs
		// deferred through Later.na instead of inside this damage pass.
		if (doel instanceof ServerPlayer s && bron instanceof nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob m
			&& n > 0 && nl.qualero.guhs.feature.vadsrijk.kern.Spelers.heeftKnoop(s, "r_lantaarnschild")
			&& nl.qualero.guhs.feature.vadsrijk.klassen.ridder.Knuffelridder.blokt(s)) {
			double terug = n * 0.25;
			nl.qualero.guhs.feature.vadsrijk.klassen.Later.na(1, () -> Schade.doe(new Schade.Klap(s, m, terug, nl.qualero.guhs.feature.vadsrijk.kern.Element.ROZE, Schade.Soort.WAAR, false, "z3_lantaarnschild")));
		}
		// Every bonus below applies only to player sources on non-WAAR hits, so the reflected
		// lantaarnschild hit is never boosted.
		if (!(bron instanceof ServerPlayer spel) || k.soort() == Schade.Soort.WAAR) return n;
		if (id.equals("stormsprong") && nl.qualero.guhs.feature.vadsrijk.kern.Spelers.heeftKnoop(spel, "r_afstijgstorm")) n *= 1.35;
		// Zweefschot gives ×1.5 to a ranged hit fired while airborne or riding, at most once per
		// 160 game ticks per player.
		if (k.soort() == Schade.Soort.AFSTAND && nl.qualero.guhs.feature.vadsrijk.kern.Spelers.heeftKnoop(spel, "j_zweefschot") && (!spel.onGround() || spel.isPassenger())) {
			long nu = spel.level().getGameTime();
			// A missing entry defaults to 0, so a player's first qualifying hit always triggers.
			if (ZWEEF_KLAAR.getOrDefault(spel.getUUID(), 0L) <= nu) {
				ZWEEF_KLAAR.put(spel.getUUID(), nu + 160L);
				n *= 1.5;
				if (spel.level() instanceof ServerLevel sl) sl.sendParticles(ParticleTypes.CHERRY_LEAVES, doel.getX(), doel.getY() + doel.getBbHeight() * 0.6, doel.getZ(), 10, 0.3, 0.3, 0.3, 0.02);
			}
		}
		// The stored value is an expiry tick. Because the test is strict, the mark stops counting
		// at that tick.
		Long merk = GEMARKEERD.get(doel.getUUID());
		if (merk != null && merk > doel.level().getGameTime()) n *= 1.15;
		if (nl.qualero.guhs.feature.vadsrijk.kern.Spelers.heeftKnoop(spel, "j_sporenzoeker") && heeftStatus(doel)) n *= 1.2;
		return n;
	}

	/**
	 * Both maps are keyed by entity UUID and hold the game tick at which the effect ends or
	 * becomes available again.
	 */
	private static final Map<UUID, Long> GEMARKEERD = new ConcurrentHashMap<>();
	private static final Map<UUID, Long> ZWEEF_KLAAR = new ConcurrentHashMap<>();

	/**
	 * Runs only for hits that dealt damage, came from a player, struck a VadsrijkMob and happened
	 * on the server.
	 */
	static void naKlap(Schade.Uitkomst u) {
		Schade.Klap k = u.klap();
		String id = k.skillId() == null ? "" : k.skillId();
		if (u.schade() <= 0 || !(k.bron() instanceof ServerPlayer spel) || !(k.doel() instanceof nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob m)) return;
		if (!(spel.level() instanceof ServerLevel sl)) return;
		long nu = sl.getGameTime();
		if (id.equals("knuffelpijl") && nl.qualero.guhs.feature.vadsrijk.kern.Spelers.heeftKnoop(spel, "j_lichtpijl")) {
			// Marks the mob for 120 ticks, which gives the ×1.15 in voorKlap.
			GEMARKEERD.put(m.getUUID(), nu + 120L);
			sl.sendParticles(ParticleTypes.END_ROD, m.getX(), m.getY() + m.getBbHeight() + 0.3, m.getZ(), 8, 0.2, 0.2, 0.2, 0.02);
		}
		if (id.equals("sterrenschot") && nl.qualero.guhs.feature.vadsrijk.kern.Spelers.heeftKnoop(spel, "j_sterrenzwerm")) {
			// Queues three follow-up hits at delays 5, 10 and 15, each worth 40% of the weapon
			// damage read at hit time. Each is skipped if the mob is gone or dead by then. Their
			// skill id "z3_nalaser" does not match "sterrenschot", so they cannot start a new
			// chain.
			double s = nl.qualero.guhs.feature.vadsrijk.kern.Spelers.wapenSchade(spel) * 0.4;
			for (int i = 1; i <= 3; i++) nl.qualero.guhs.feature.vadsrijk.klassen.Later.na(5 * i, () -> {
				if (!m.isRemoved() && m.isAlive()) {
					nl.qualero.guhs.feature.vadsrijk.klassen.Fx.lijn(sl, ParticleTypes.END_ROD, spel.getEyePosition(), m.position().add(0, m.getBbHeight() * 0.5, 0), 0.7);
					Schade.doe(new Schade.Klap(spel, m, s, nl.qualero.guhs.feature.vadsrijk.kern.Spelers.wapenElement(spel), Schade.Soort.AFSTAND, true, "z3_nalaser"));
				}
			});
		}
		// Applies BRANDEND for 60 with a strength of 15% of weapon damage, and never less than 1.
		if (id.equals("roze_vuurbal") && nl.qualero.guhs.feature.vadsrijk.kern.Spelers.heeftKnoop(spel, "m_lantaarnvlam"))
			nl.qualero.guhs.feature.vadsrijk.kern.Statussen.geef(m, Status.BRANDEND, 60, Math.max(1, nl.qualero.guhs.feature.vadsrijk.kern.Spelers.wapenSchade(spel) * 0.15), spel);
		// The key combines the player and the tick, so a meteoorguh that hits several mobs in one
		// tick starts only one swarm.
		if (id.equals("meteoorguh") && nl.qualero.guhs.feature.vadsrijk.kern.Spelers.heeftKnoop(spel, "m_meteoorzwerm")
			&& !METEOOR.containsKey(spel.getUUID() + ":" + nu)) {
			METEOOR.put(spel.getUUID() + ":" + nu, nu);
			// Removes guard entries more than 40 ticks old so the map does not keep growing.
			METEOOR.values().removeIf(t -> t < nu - 40);
			net.minecraft.world.phys.Vec3 c = m.position();
			double s = nl.qualero.guhs.feature.vadsrijk.kern.Spelers.wapenSchade(spel) * 0.6;
			for (int i = 0; i < 3; i++) {
				// Places three impact points 120° apart at radius 3 around the mob, each turned by
				// a random 0 to 1 radian. They land after delays of 8, 14 and 20.
				double a = Math.PI * 2 / 3 * i + spel.getRandom().nextDouble();
				net.minecraft.world.phys.Vec3 v = c.add(Math.cos(a) * 3, 0, Math.sin(a) * 3);
				final int delay = 8 + 6 * i;
				nl.qualero.guhs.feature.vadsrijk.klassen.Later.na(delay, () -> {
					sl.sendParticles(ParticleTypes.FLAME, v.x, v.y + 0.5, v.z, 25, 1, 0.4, 1, 0.05);
					sl.sendParticles(nl.qualero.guhs.feature.vadsrijk.klassen.Fx.stof(0xFF7AC8, 2.0f), v.x, v.y + 1, v.z, 15, 1, 0.6, 1, 0);
					nl.qualero.guhs.feature.vadsrijk.klassen.Fx.geluid(sl, v, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 1.4f);
					// Each impact deals 60% of weapon damage as MAGIE to every mob that Fx.mobsBij
					// returns for radius 2.5. The skill id "z3_meteoorzwerm" keeps these hits from
					// starting a new swarm.
					for (LivingEntity e2 : nl.qualero.guhs.feature.vadsrijk.klassen.Fx.mobsBij(sl, v, 2.5))
						Schade.doe(new Schade.Klap(spel, e2, s, nl.qualero.guhs.feature.vadsrijk.kern.Spelers.wapenElement(spel), Schade.Soort.MAGIE, true, "z3_meteoorzwerm"));
				});
			}
		}
	}
	private static final Map<String, Long> METEOOR = new ConcurrentHashMap<>();

	static void naGebruik(ServerPlayer p, Vaardigheid v) {
		if (!(p.level() instanceof ServerLevel sl)) return;
		switch (v.id()) {
			case "vahoege_plof" -> {
				if (nl.qualero.guhs.feature.vadsrijk.kern.Spelers.heeftKnoop(p, "r_drakenkussen")) for (ServerPlayer lid : nl.qualero.guhs.feature.vadsrijk.klassen.Fx.party(p, 10)) {
					// Each party member gets KNUFFELSCHILD for 80, with a strength of 20% of that
					// member's own max vads.
					nl.qualero.guhs.feature.vadsrijk.kern.Statussen.geef(lid, Status.KNUFFELSCHILD, 80, nl.qualero.guhs.feature.vadsrijk.kern.Spelers.maxVads(lid) * 0.2, p);
					sl.sendParticles(nl.qualero.guhs.feature.vadsrijk.klassen.Fx.stof(0xFF7AC8, 1.8f), lid.getX(), lid.getY() + 1.2, lid.getZ(), 20, 0.8, 0.5, 0.8, 0);
					sl.sendParticles(ParticleTypes.CHERRY_LEAVES, lid.getX(), lid.getY() + 1.8, lid.getZ(), 12, 0.9, 0.3, 0.9, 0.02);
				}
			}
			case "vadsbron" -> {
				if (nl.qualero.guhs.feature.vadsrijk.kern.Spelers.heeftKnoop(p, "m_wortelband")) for (LivingEntity e : nl.qualero.guhs.feature.vadsrijk.klassen.Fx.mobsBij(sl, p.position(), 5)) {
					// Every mob that Fx.mobsBij returns within 5 around the caster gets PLAKKERIG
					// for 40 at strength 1.
					nl.qualero.guhs.feature.vadsrijk.kern.Statussen.geef(e, Status.PLAKKERIG, 40, 1, p);
					sl.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, e.getX(), e.getY() + 0.3, e.getZ(), 6, 0.3, 0.1, 0.3, 0);
				}
			}
			case "blink" -> {
				if (nl.qualero.guhs.feature.vadsrijk.kern.Spelers.heeftKnoop(p, "m_blinkspoor")) {
					// The position is taken when the ability is used. The deferred task then draws
					// a line from that spot to where the player stands at that moment and heals
					// each party member for 8% of their max vads.
					net.minecraft.world.phys.Vec3 van = p.position();
					nl.qualero.guhs.feature.vadsrijk.klassen.Later.na(2, () -> {
						nl.qualero.guhs.feature.vadsrijk.klassen.Fx.lijn(sl, ParticleTypes.HAPPY_VILLAGER, van.add(0, 0.3, 0), p.position().add(0, 0.3, 0), 0.6);
						for (ServerPlayer s : nl.qualero.guhs.feature.vadsrijk.klassen.Fx.party(p, 6))
							Schade.heal(p, s, nl.qualero.guhs.feature.vadsrijk.kern.Spelers.maxVads(s) * 0.08);
					});
				}
			}
		}
	}
}
