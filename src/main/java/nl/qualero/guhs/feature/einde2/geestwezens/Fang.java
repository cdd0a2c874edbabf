/*
 * Runs a scripted ride for a server player. `vlieg` puts the player's position in front of the
 * given waypoints and smooths the list with `glad`. It then spawns a tagged `FangEntity` that only
 * this player can see, seats the player on it and records the pair in `VLIEGT`. From then on the
 * entity moves itself along the line each tick. The event handlers protect the ride:
 * shift-dismounting is cancelled until landing starts, and logging out, changing dimension or
 * dying removes the map entry and calls `breekAf`.
 */
package nl.qualero.guhs.feature.einde2.geestwezens;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import nl.qualero.guhs.feature.ring.Zicht;

/**
 * De vlucht op de Fang: de speler rijdt een glad pad af langs de opgegeven punten,
 * de Fang landt op het laatste punt en verdwijnt daarna.
 */
public final class Fang {

	/** Tag op de zadel-entiteit van een vlucht. */
	public static final String TAG = "guhs_einde2_geestmodellen_fangvlucht";

	/** Vliegsnelheid in blokken per tick. */
	public static final double SNEL = 0.6;

	/** Duur van de opstijgfase in ticks. */
	public static final int OPSTIJG = 20;

	/** Duur van de landingsfase in ticks. */
	public static final int LAND = 30;

	private Fang() {
	}

	/** (rijder → zijn vliegende Fang). */
	static final Map<UUID, FangEntity> VLIEGT = new ConcurrentHashMap<>();

	public static boolean vlieg(ServerPlayer p, List<Vec3> pad, @Nullable Consumer<ServerPlayer> daarna) {
		// A stale `VLIEGT` entry does not block a new flight if its Fang is dead or has no
		// `vlucht` left, because `vliegt` checks both.
		if (pad.isEmpty() || !p.isAlive() || p.isSpectator() || vliegt(p)) return false;
		// The player must be off any other vehicle before `startRiding` can seat them on the new
		// Fang.
		if (p.isPassenger()) p.stopRiding();
		List<Vec3> punten = new ArrayList<>();
		punten.add(p.position());
		punten.addAll(pad);
		List<Vec3> lijn = glad(punten);

		ServerLevel level = p.level();
		FangEntity fang = E2GeestWezensFeature.FANG.get().create(level, EntitySpawnReason.TRIGGERED);
		if (fang == null) return false;
		// The starting heading runs from the first smoothed point to the fifth, or to the last if
		// there are fewer than five. With a single point the player's look direction is used
		// instead.
		Vec3 richting = lijn.size() > 1 ? lijn.get(Math.min(lijn.size() - 1, 4)).subtract(lijn.get(0)) : p.getLookAngle();
		float yaw = GeestWezen.hoek(richting.x, richting.z);
		// This rotates the saddle offset by the heading and subtracts it, so the saddle sits on
		// the start point. Here the offset is not multiplied by the entity scale, unlike in
		// `zetZadelOp`.
		Vec3 plek = lijn.get(0).subtract(FangEntity.ZADEL.yRot(-yaw * Mth.DEG_TO_RAD));
		fang.snapTo(plek.x, plek.y, plek.z, yaw, 0f);
		fang.yBodyRot = yaw;
		fang.yHeadRot = yaw;
		fang.addTag(TAG);
		Zicht.alleenVoor(fang, p.getUUID());
		level.addFreshEntity(fang);
		// `vlucht` must be set before the entity first ticks, because `FangEntity.tick` discards a
		// tagged Fang that has no `vlucht`.
		fang.vlucht = new FangEntity.Vlucht(p.getUUID(), lijn, daarna);
		// If the forced mount fails, the fresh Fang is discarded so that no riderless tagged
		// entity is left behind.
		if (!p.startRiding(fang, true, true)) {
			fang.discard();
			return false;
		}
		p.resetFallDistance();
		fang.zetAnimatie("vlieg");
		VLIEGT.put(p.getUUID(), fang);
		return true;
	}

	public static boolean vliegt(ServerPlayer p) {
		FangEntity f = VLIEGT.get(p.getUUID());
		return f != null && f.isAlive() && f.vlucht != null;
	}

	/** Catmull-Rom door de waypoints — vloeiende bochten over de segmenten. */
	static List<Vec3> glad(List<Vec3> punten) {
		// A single point has no segment to interpolate, so it is returned as the whole line.
		List<Vec3> uit = new ArrayList<>();
		if (punten.size() == 1) {
			uit.add(punten.get(0));
			return uit;
		}
		for (int i = 0; i < punten.size() - 1; i++) {
			// At both ends the missing neighbour is replaced by the end point itself, so the first
			// and last segments still get four control points.
			Vec3 vorige = punten.get(Math.max(0, i - 1));
			Vec3 huidige = punten.get(i);
			Vec3 volgende = punten.get(i + 1);
			Vec3 verder = punten.get(Math.min(punten.size() - 1, i + 2));
			// Each segment gets ceil(length × 4) samples, at least one, which places points about
			// a quarter block apart. For example, a 2.3-block segment gives ceil(9.2) = 10 samples
			// at t = 0, 0.1, …, 0.9.
			int n = Math.max(1, (int) Math.ceil(huidige.distanceTo(volgende) * 4));
			for (int k = 0; k < n; k++) {
				double t = (double) k / n;
				double t2 = t * t;
				double t3 = t2 * t;
				// This is the uniform Catmull-Rom polynomial; at t = 0 it returns exactly
				// `huidige`, so the curve passes through every waypoint.
				uit.add(huidige.scale(2)
						.add(volgende.subtract(vorige).scale(t))
						.add(vorige.scale(2).subtract(huidige.scale(5)).add(volgende.scale(4)).subtract(verder).scale(t2))
						.add(vorige.scale(-1).add(huidige.scale(3)).subtract(volgende.scale(3)).add(verder).scale(t3))
						.scale(0.5));
			}
		}
		// t never reaches 1 in the loop, so the final waypoint is added once here.
		uit.add(punten.get(punten.size() - 1));
		return uit;
	}

	/** Afstappen met shift tijdens de vlucht wordt tegengehouden. */
	static void opAfstappen(EntityMountEvent event) {
		if (!event.isDismounting() || event.getLevel().isClientSide()) return;
		// Once landing has started, `land` takes the rider off itself, so a normal dismount is no
		// longer blocked.
		if (!(event.getEntityBeingMounted() instanceof FangEntity fang) || fang.vlucht == null || fang.vlucht.landt) return;
		if (!(event.getEntityMounting() instanceof ServerPlayer p) || !p.isAlive() || p.isRemoved()) return;
		if (p.isShiftKeyDown()) {
			event.setCanceled(true);
			p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_geestmodellen.fang.vast").withStyle(ChatFormatting.LIGHT_PURPLE));
		}
	}

	/** De rijder is weg (log, dimensie, dood) terwijl de Fang nog vloog: Fang weg. */
	static void spelerWeg(ServerPlayer p) {
		FangEntity fang = VLIEGT.remove(p.getUUID());
		// The entry is removed first, and `breekAf` clears `vlucht`, so later events for the same
		// player find nothing left to end.
		if (fang != null && fang.vlucht != null) fang.breekAf(p);
	}

	static void opUitloggen(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) spelerWeg(p);
	}

	static void opDimensie(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) spelerWeg(p);
	}

	static void opDood(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) spelerWeg(p);
	}
}
