package nl.qualero.guhs.feature.einde2.geestwezens;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Een geestkoi: zwemt in een kring met de naaste koi van de andere soort, of
 * alleen rond zijn thuis, en golft daarbij op en neer.
 */
public class GeestKoiEntity extends GeestWezen {

	static final double ZOEK = 24.0;
	static final double MAX_STRAAL = 9.0;
	/** Straal rond thuis wanneer er geen partner in de buurt is. */
	static final double ALLEEN_STRAAL = 5.0;
	static final double HOEKSNELHEID = 0.018;
	static final double STAP = 0.3;
	static final double GOLF = 0.6;
	static final double GOLF_SNELHEID = 0.025;

	/** Het anker: de plek waar de koi voor het eerst op de server tikte. */
	@Nullable
	private Vec3 thuis;
	private boolean zwemt;

	public GeestKoiEntity(EntityType<? extends PathfinderMob> type, Level level) {
		super(type, level);
		noPhysics = true;
	}

	/** De naaste koi van de andere soort in zoekbereik. */
	@Nullable
	public GeestKoiEntity partner() {
		GeestKoiEntity beste = null;
		// Starts at ZOEK², so koi in the corners of the inflated box, beyond ZOEK, are never
		// chosen.
		double bd = ZOEK * ZOEK;
		for (GeestKoiEntity k : level().getEntitiesOfClass(GeestKoiEntity.class, getBoundingBox().inflate(ZOEK))) {
			double d = k.distanceToSqr(this);
			if (k != this && k.soort() != soort() && d <= bd) {
				beste = k;
				bd = d;
			}
		}
		return beste;
	}

	@Nullable
	public Vec3 thuis() {
		return thuis;
	}

	@Override
	public void tick() {
		// Set again on every tick, before super.tick, so collisions stay off.
		noPhysics = true; // geen botsingen
		super.tick();
		if (level().isClientSide()) return;
		if (thuis == null) thuis = position();
		zwemt = false;
		// Movement happens only through setPos below, never through velocity.
		setDeltaMovement(Vec3.ZERO);
		if (stil() || isNoAi()) return;
		GeestKoiEntity ander = partner();
		Vec3 midden;
		double straal;
		if (ander != null) {
			midden = position().add(ander.position()).scale(0.5);
			double dx = getX() - ander.getX();
			double dz = getZ() - ander.getZ();
			// Half the horizontal gap, capped at 9. Both koi share the midpoint, so they circle it
			// together.
			straal = Math.min(MAX_STRAAL, Math.sqrt(dx * dx + dz * dz) / 2.0);
		} else {
			midden = thuis;
			straal = ALLEEN_STRAAL;
		}
		// Advances 0.018 radians per tick, about 349 ticks per full circle.
		double hoek = Math.atan2(getZ() - midden.z, getX() - midden.x) + HOEKSNELHEID;
		// Bobs 0.6 around the home height with a period of about 251 ticks. The soort term shifts
		// the phase by π per step of soort.
		double hoogte = thuis.y + Math.sin(level().getGameTime() * GOLF_SNELHEID + soort() * Math.PI) * GOLF;
		Vec3 doel = new Vec3(midden.x + Math.cos(hoek) * straal, hoogte, midden.z + Math.sin(hoek) * straal);
		Vec3 stap = doel.subtract(position());
		// Capped at 0.3 blocks per tick, so a koi far from its circle swims there instead of
		// jumping.
		if (stap.length() > STAP) stap = stap.normalize().scale(STAP);
		if (stap.lengthSqr() > 1e-6) {
			setPos(getX() + stap.x, getY() + stap.y, getZ() + stap.z);
			kijkLangs(stap);
			zwemt = true;
		}
	}

	@Override
	protected Component getTypeName() {
		return Component.translatable("entity.guhs.geest_koi." + soort());
	}

	@Override
	protected boolean isBezig() {
		return zwemt || !stil() && !isNoAi();
	}
}
