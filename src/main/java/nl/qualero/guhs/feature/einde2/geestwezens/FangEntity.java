/*
 * A mount that carries one player along a precomputed polyline. `Vlucht` stores the line with
 * cumulative arc lengths so that `op` can turn a distance flown into a position. `tick` runs a
 * climb of `OPSTIJG` ticks, then a flight with eased speed, then a landing wait after which the
 * entity discards itself. `land` ends the ride by placing the rider on the last point and running
 * `daarna`; `breekAf` drops the rider and discards at once.
 */
package nl.qualero.guhs.feature.einde2.geestwezens;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * De Fang: draagt de speler langs een glad pad, landt op het eind en verdwijnt
 * daarna — de speler loopt zelf verder.
 */
public class FangEntity extends GeestWezen {

	/** Het zadelpunt ten opzichte van de Fang, ongedraaid. */
	public static final Vec3 ZADEL = new Vec3(0, 2.125, 2.5);

	/** De lopende vlucht, of null. */
	@Nullable
	Vlucht vlucht;

	/**
	 * `afstand[i]` is the path length from `lijn[0]` to `lijn[i]`, and `afstand[0]` stays 0. `weg`
	 * is the `tickCount` at which the landed Fang disappears, and stays -1 until `land` sets it.
	 */
	static final class Vlucht {
		final UUID rijder;
		final List<Vec3> lijn;
		final double[] afstand;
		final @Nullable Consumer<ServerPlayer> daarna;
		double gevlogen;
		int tick;
		boolean landt;
		int weg = -1;

		Vlucht(UUID rijder, List<Vec3> lijn, @Nullable Consumer<ServerPlayer> daarna) {
			this.rijder = rijder;
			this.lijn = lijn;
			this.daarna = daarna;
			afstand = new double[lijn.size()];
			for (int i = 1; i < lijn.size(); i++) {
				afstand[i] = afstand[i - 1] + lijn.get(i).distanceTo(lijn.get(i - 1));
			}
		}

		double lengte() {
			return afstand[afstand.length - 1];
		}

		/**
		 * This finds the first point whose cumulative distance reaches d and interpolates within
		 * that segment. For example, with afstand {0, 1, 3} and d = 2: i = 2 and f = 0.5, halfway
		 * between `lijn[1]` and `lijn[2]`. Beyond the length it returns the last point, and the
		 * 1e-6 floor avoids dividing by zero on duplicate points.
		 */
		Vec3 op(double d) {
			if (d <= 0) return lijn.get(0);
			for (int i = 1; i < lijn.size(); i++) {
				if (afstand[i] >= d) {
					double f = (d - afstand[i - 1]) / Math.max(1e-6, afstand[i] - afstand[i - 1]);
					return lijn.get(i - 1).lerp(lijn.get(i), f);
				}
			}
			return lijn.get(lijn.size() - 1);
		}
	}

	public FangEntity(EntityType<? extends PathfinderMob> type, Level level) {
		super(type, level);
	}

	public boolean isOpVlucht() {
		return vlucht != null && !vlucht.landt;
	}

	private void zetZadelOp(Vec3 punt, Vec3 richting) {
		// A nearly vertical direction has no usable heading, so the current yaw is kept. Through
		// `rotLerp`, the Fang turns only a quarter of the remaining angle per tick.
		float yaw = richting.horizontalDistanceSqr() > 1e-6 ? GeestWezen.hoek(richting.x, richting.z) : getYRot();
		yaw = Mth.rotLerp(0.25f, getYRot(), yaw);
		// The saddle offset is scaled like in `getPassengerAttachmentPoint`, so the rider ends up
		// on the given point.
		Vec3 plek = punt.subtract(ZADEL.scale(getScale()).yRot(-yaw * Mth.DEG_TO_RAD));
		setPos(plek.x, plek.y, plek.z);
		setYRot(yaw);
		yBodyRot = yaw;
		yHeadRot = yaw;
	}

	private void land(@Nullable ServerPlayer rijder) {
		Vlucht v = vlucht;
		v.landt = true;
		// The Fang lingers `LAND` + 20 = 50 ticks before `tick` discards it. Removing the map
		// entry lets the player start a new flight during that wait.
		v.weg = tickCount + Fang.LAND + 20;
		Fang.VLIEGT.remove(v.rijder);
		zetAnimatie("idle");
		zetAnimatie("buig");
		if (rijder != null) {
			Vec3 eind = v.lijn.get(v.lijn.size() - 1);
			rijder.stopRiding();
			rijder.teleportTo(eind.x, eind.y, eind.z);
			rijder.resetFallDistance();
			if (v.daarna != null) v.daarna.accept(rijder);
		}
	}

	/** De rijder moest weg (log/dimensie/dood): Fang weg. */
	void breekAf(ServerPlayer rijder) {
		Vlucht v = vlucht;
		vlucht = null;
		// The rider is only moved if still mounted, and is teleported only within this level,
		// since the end point's coordinates belong to it.
		if (v != null && rijder.getVehicle() == this) {
			Vec3 eind = v.lijn.get(v.lijn.size() - 1);
			rijder.stopRiding();
			if (rijder.level() == level()) rijder.teleportTo(eind.x, eind.y, eind.z);
			rijder.resetFallDistance();
		}
		discard();
	}

	@Override
	public void tick() {
		super.tick();
		if (level().isClientSide()) return;
		if (vlucht == null) {
			if (entityTags().contains(Fang.TAG)) discard(); // verweesd zadel zonder vlucht
			return;
		}
		Vlucht v = vlucht;

		if (v.landt) {
			if (tickCount >= v.weg) {
				vlucht = null;
				discard();
			}
			return;
		}

		// If the rider is absent from this level or dead, the Fang vanishes without landing and
		// without running `daarna`.
		ServerPlayer rijder = level().getPlayerByUUID(v.rijder) instanceof ServerPlayer sp ? sp : null;
		if (rijder == null || !rijder.isAlive()) {
			Fang.VLIEGT.remove(v.rijder);
			vlucht = null;
			discard();
			return;
		}
		if (rijder.getVehicle() != this) {
			land(rijder); // de rijder zit niet meer op de Fang: meteen landen
			return;
		}
		rijder.resetFallDistance();

		v.tick++;
		// Opstijgen: recht omhoog vanaf het begin van de lijn.
		if (v.tick <= Fang.OPSTIJG) {
			Vec3 start = v.op(0);
			// The Fang rises 0.06 per tick, reaching 1.2 blocks after 20 ticks, while facing a
			// point 2 blocks along the line.
			zetZadelOp(start.add(0, 0.06 * v.tick, 0), v.op(2).subtract(start));
			return;
		}
		// Vliegen: de snelheid loopt op na het opstijgen en neemt af naar het eind van de lijn.
		double over = v.lengte() - v.gevlogen;
		// Speed is `SNEL` × start-up factor × braking factor. The start-up factor rises from 0.15
		// and reaches 1 about 26 ticks after the climb. Braking begins 4.8 blocks before the end
		// and bottoms out at 0.2. For example, 10 ticks into flight with 2 blocks left: 0.6 ×
		// 0.483 × 0.533 ≈ 0.155 blocks per tick.
		double snel = Fang.SNEL * Math.min(1, (v.tick - Fang.OPSTIJG) / 30.0 + 0.15) * Math.min(1, over / 6.0 + 0.2);
		v.gevlogen = Math.min(v.lengte(), v.gevlogen + snel);
		// This starts at the 1.2-block climb height, so there is no jump, and shrinks by 0.04 per
		// tick until it is gone after 30 ticks.
		double hoog = Math.max(0, 1.2 - (v.tick - Fang.OPSTIJG) * 0.04); // de extra hoogte van het opstijgen zakt weg
		Vec3 punt = v.op(v.gevlogen).add(0, hoog, 0);
		// The heading looks from 1 block behind to 3 blocks ahead, which smooths turns.
		zetZadelOp(punt, v.op(v.gevlogen + 3).subtract(v.op(Math.max(0, v.gevlogen - 1))));
		if (v.gevlogen >= v.lengte() - 1e-3) {
			land(rijder);
		}
	}

	@Override
	public boolean shouldBeSaved() {
		// A flying or tagged Fang is never written to disk, so a flight does not survive a reload.
		return vlucht == null && !entityTags().contains(Fang.TAG) && super.shouldBeSaved();
	}

	@Override
	protected boolean canAddPassenger(Entity passenger) {
		// Only one passenger fits, which keeps the ride to a single rider.
		return getPassengers().isEmpty();
	}

	@Override
	protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
		return ZADEL.scale(scale).yRot(-getYRot() * Mth.DEG_TO_RAD);
	}

	@Override
	protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
		super.positionRider(passenger, callback);
		// This aligns the rider's body with the Fang's heading on every positioning.
		passenger.setYBodyRot(getYRot());
	}
}
