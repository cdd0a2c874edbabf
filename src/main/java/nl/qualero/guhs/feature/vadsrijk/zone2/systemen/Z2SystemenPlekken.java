package nl.qualero.guhs.feature.vadsrijk.zone2.systemen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;

/** Plekken in Zone 2 — uit de wereld-plekken, met vaste zone-coördinaten als terugval. */
public final class Z2SystemenPlekken {
	/** Het gebied van Zone 2. */
	public static final int MIN_X = 414, MAX_X = 994, MIN_Z = -1471, MAX_Z = -816;
	/** Het level vanaf wanneer Zone 2 echt Zone 2 is. */
	public static final int ZONE2_LEVEL = 20;

	/** De Juwelier — waar de sokjes gevuld en weer geleegd worden. */
	public static final BlockPos JUWELIER     = plekOrZone("npc_juwelier",        -52,  91, -2440);
	/** De kandijkraam-winkel. */
	public static final BlockPos KANDIJKRAAM  = plekOrZone("npc_winkel_kandij",    66,  91, -2392);
	/** Het altaar in de kristalkapel. */
	public static final BlockPos ALTAAR       = plekOrZone("kristalkapel_altaar",  0,  91, -2476);

	/**
	 * Uses the world position for id when there is one, otherwise the fixed coordinates mapped
	 * through VadsrijkZones.z2.
	 */
	private static BlockPos plekOrZone(String id, int x, int y, int z) {
		BlockPos b = Z2WereldPlekken.plek(id);
		return b != null ? b : VadsrijkZones.z2(x, y, z);
	}
	private Z2SystemenPlekken() {}

	/**
	 * Both bounds are inclusive and y is ignored, so any height inside the box counts.
	 */
	public static boolean inZone2(Vec3 v) {
		return v.x >= MIN_X && v.x <= MAX_X && v.z >= MIN_Z && v.z <= MAX_Z;
	}
}
