/*
 * Spawns and tracks the moving scenery of the raid track as one static set shared by all callers.
 * begin lays the pieces out around the anchor, snelheid changes the speed of every piece, vrij
 * removes obstacles near the middle and stop discards everything. STUKKEN keeps the UUIDs in spawn
 * order for lookup and MIJN answers membership; both hold the same UUIDs and are cleared together.
 * vaart keeps the current speed so that pieces spawned later start at that value.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.raid;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public final class Decorbaan {
	static final float SNEL = 0.62F, STILSTAND = 0F;

	private static final List<UUID> STUKKEN = new ArrayList<>();
	private static final Set<UUID> MIJN = new HashSet<>();
	private static float vaart;

	private Decorbaan() {
	}

	static boolean heeft(RaidDecor d) {
		return MIJN.contains(d.getUUID());
	}

	static boolean loopt() {
		return !STUKKEN.isEmpty();
	}

	public static int aantal() {
		return STUKKEN.size();
	}

	static void begin(ServerLevel sl, int hindernissen) {
		stop(sl);
		vaart = SNEL;
		// The fixed seed gives the same layout on every run. Each side gets 9 + 5 + 12 + 8 = 34
		// pieces, so 68 in all before the obstacles, counting only entities that were created.
		Random r = new Random(8);
		Vec3 m = Vec3.atBottomCenterOf(Z8RaidPlekken.anker());
		float l = 176F;

		for (int kant = -1; kant <= 1; kant += 2) {
			for (int i = 0; i < 9; i++) {
				zet(sl, 0, m.add(0, 0, kant * (58 + r.nextInt(9))), l * i / 9 + r.nextFloat() * 8);
				if (i % 2 == 0)
					zet(sl, 1, m.add(0, 0, kant * (55.5 + r.nextInt(4))), l * i / 9 + 9 + r.nextFloat() * 6);
			}
			for (int i = 0; i < 4; i++) {
				zet(sl, 5, m.add(0, 0, kant * 54.6), l * i / 4 + r.nextFloat() * 9);
				zet(sl, i % 2 == 0 ? 4 : 3, m.add(0, 0, kant * (58.5 + r.nextInt(3))), l * i / 4 + 21);
				zet(sl, 7, m.add(0, 0, kant * (51.5 + r.nextInt(3))), l * i / 4 + 34 + r.nextFloat() * 8);
			}
			for (int i = 0; i < 8; i++)
				zet(sl, 6, m.add(0, .02, kant * (40 + i % 3 * 5)), l * i / 8);
		}
		// Obstacles alternate sides at z offsets of 38 plus i*7 mod 13, so i = 0, 1, 2 land at
		// +38, -45 and +39, with every third one of kind 3. Their start values are spread evenly
		// over 176, and Math.max keeps a count of zero from dividing by zero.
		for (int i = 0; i < hindernissen; i++)
			zet(sl, i % 3 == 2 ? 3 : 2, m.add(0, 0, (i % 2 == 0 ? 1 : -1) * (38 + i * 7 % 13)),
				l * i / Math.max(1, hindernissen) + 13);
	}

	private static void zet(ServerLevel sl, int soort, Vec3 v, float basis) {
		// A created entity that is not a RaidDecor is not recorded at all. The UUID enters MIJN
		// before the entity joins the level, so heeft already reports it during addFreshEntity.
		if (Z8RaidRegistry.DECOR.get().create(sl, EntitySpawnReason.MOB_SUMMONED) instanceof RaidDecor d) {
			d.stel(soort, v, basis, vaart);
			MIJN.add(d.getUUID());
			sl.addFreshEntity(d);
			STUKKEN.add(d.getUUID());
		}
	}

	/** Zet alle stukken op de nieuwe snelheid, als die merkbaar verschilt. */
	static void snelheid(ServerLevel sl, float v) {
		if (Math.abs(v - vaart) < .0001)
			return;
		vaart = v;
		for (RaidDecor d : stukken(sl))
			d.zet(v);
	}

	static List<RaidDecor> stukken(ServerLevel sl) {
		List<RaidDecor> l = new ArrayList<>();
		for (UUID u : STUKKEN)
			if (sl.getEntity(u) instanceof RaidDecor d)
				l.add(d);
		return l;
	}

	static void vrij(ServerLevel sl) {
		for (RaidDecor d : stukken(sl))
			if (d.hindernis() && Math.abs(d.getZ() - Z8RaidPlekken.anker().getZ()) < 54) {
				MIJN.remove(d.getUUID());
				STUKKEN.remove(d.getUUID());
				d.discard();
			}
	}

	static void stop(ServerLevel sl) {
		for (UUID u : STUKKEN) {
			Entity e = sl.getEntity(u);
			// Pieces that are not found here are not discarded, but the clears below still forget
			// them.
			if (e != null)
				e.discard();
		}
		STUKKEN.clear();
		MIJN.clear();
	}
}
