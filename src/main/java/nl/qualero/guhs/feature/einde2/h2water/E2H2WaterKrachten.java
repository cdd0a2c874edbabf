package nl.qualero.guhs.feature.einde2.h2water;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.bouwwater.E2BouwWaterFeature;
import nl.qualero.guhs.feature.einde2.zij.Krachten;
import nl.qualero.guhs.feature.verhaal.Duwtje;

/**
 * De vier waterkrachten van H2, aangemeld bij het krachtenregister:
 * waterzweep, watergolf, ijsbrug, waterstroom.
 *
 * <p>Iedere kracht werkt pas vanaf zijn eigen stap en alleen als de speler
 * aan de beurt is.
 */
public final class E2H2WaterKrachten {
	public static final String ZWEEP = "einde2_h2_water_waterzweep";
	public static final String GOLF = "einde2_h2_water_watergolf";
	public static final String IJSBRUG = "einde2_h2_water_ijsbrug";
	public static final String STROOM = "einde2_h2_water_waterstroom";

	/** De zweep-kegel: hoe ver en hoe breed (hoek in graden). */
	public static final double ZWEEP_BEREIK = 9.5;
	public static final double ZWEEP_HOEK = 18.0;

	private E2H2WaterKrachten() {}

	static void registreer() {
		Krachten.registreer(new Krachten.Kracht(ZWEEP, Einde2Ids.Element.WATER,
			"minecraft:water_bucket", 12,
			(p, voet) -> mag(p, 2),
			(p, plek) -> zweep(p)));
		Krachten.registreer(new Krachten.Kracht(GOLF, Einde2Ids.Element.WATER,
			"minecraft:heart_of_the_sea", 40,
			(p, voet) -> mag(p, 3),
			(p, plek) -> golf(p)));
		Krachten.registreer(new Krachten.Kracht(IJSBRUG, Einde2Ids.Element.WATER,
			"minecraft:packed_ice", 40,
			(p, voet) -> mag(p, 4),
			(p, plek) -> ijsbrug(p)));
		Krachten.registreer(new Krachten.Kracht(STROOM, Einde2Ids.Element.WATER,
			"minecraft:oak_boat", 16,
			(p, voet) -> mag(p, 6),
			(p, plek) -> stroom(p)));
	}

	/** Is de speler aan de beurt, ver genoeg in de lijn en binnen het oord? */
	static boolean mag(ServerPlayer p, int vanStap) {
		return E2H2Water.lijn().aanDeBeurt(p) && E2H2Water.lijn().stap(p) >= vanStap
			&& E2H2Water.binnen(p);
	}

	// --- 1. Waterzweep ------------------------------------------------------

	/** Waterstraal in kijkrichting: duwt geraakte Mika's weg en raakt zweepdoelen. */
	static void zweep(ServerPlayer p) {
		ServerLevel level = p.level();
		Vec3 oog = p.getEyePosition();
		Vec3 kijk = p.getLookAngle();
		// De zichtbare straal, zodat je weet wat je raakt.
		for (int i = 1; i <= (int) ZWEEP_BEREIK * 2; i++) {
			// The sine adds a vertical wobble of at most ±0.15 so the beam looks like water rather
			// than a straight line.
			Vec3 q = oog.add(kijk.scale(i * 0.5)).add(0, Math.sin(i * 0.7) * 0.15, 0);
			level.sendParticles(ParticleTypes.SPLASH, q.x, q.y, q.z, 3, 0.05, 0.05, 0.05, 0.02);
			level.sendParticles(ParticleTypes.BUBBLE_POP, q.x, q.y, q.z, 1, 0.02, 0.02, 0.02, 0);
		}
		level.playSound(null, p.blockPosition(), SoundEvents.PLAYER_SPLASH_HIGH_SPEED,
			SoundSource.PLAYERS, 0.7F, 1.4F);
		// Geraakte Mika's worden weggeduwd.
		for (net.minecraft.world.entity.Entity e : level.getEntities(p,
				p.getBoundingBox().expandTowards(kijk.scale(ZWEEP_BEREIK)).inflate(1.0))) {
			if (e instanceof net.minecraft.world.entity.LivingEntity le
					&& !(e instanceof Player) && e instanceof nl.qualero.guhs.entity.MikaEntity
					&& geraakt(oog, kijk, e.position().add(0, 0.6, 0))) {
				Vec3 d = new Vec3(e.getX() - p.getX(), 0, e.getZ() - p.getZ())
					.normalize().scale(0.8);
				le.push(d.x, 0.25, d.z);
				// Marking the entity makes the server send the new velocity to clients, so the
				// push is visible right away.
				le.hurtMarked = true;
			}
		}
		E2H2Water.Oord o = E2H2Water.oordVan(p);
		// Mikas are pushed on every use, but targets only count inside an oord and when aanZet
		// allows step 2.
		if (o == null || !E2H2Water.aanZet(p, 2)) {
			return;
		}
		// Targets 1 to 5 that the oord does not define are skipped. One lash can hit several, with
		// the bell pitch rising from 0.75 to 1.35.
		for (int nr = 1; nr <= 5; nr++) {
			BlockPos doel = o.wereld("zweep_doel_" + nr);
			if (doel == null || !geraakt(oog, kijk, Vec3.atCenterOf(doel))) {
				continue;
			}
			level.sendParticles(ParticleTypes.SPLASH, doel.getX() + 0.5, doel.getY() + 0.7,
				doel.getZ() + 0.5, 30, 0.3, 0.3, 0.3, 0.1);
			level.playSound(null, doel, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.PLAYERS,
				0.8F, 0.6F + nr * 0.15F);
			E2H2Water.doelGeraakt(p, nr);
		}
	}

	/** Ligt het doel binnen de zweep-kegel vanaf het oog? Heel dichtbij telt altijd. */
	public static boolean geraakt(Vec3 oog, Vec3 kijk, Vec3 doel) {
		Vec3 d = doel.subtract(oog);
		double l = d.length();
		// Beyond 9.5 never hits. Under 0.3 always hits, which also keeps the division below away
		// from a near-zero length.
		if (l > ZWEEP_BEREIK || l < 0.3) {
			return l < 0.3;
		}
		// Dividing by the look length means kijk need not be a unit vector. The bound is cos(18°)
		// ≈ 0.951.
		double cos = d.dot(kijk) / (l * kijk.length());
		return cos >= Math.cos(Math.toRadians(ZWEEP_HOEK));
	}

	/** Toont druppels boven de nog niet geraakte zweepdoelen binnen 40 blokken. */
	static void toonDoelen(ServerPlayer p, E2H2Water.Oord o) {
		for (int nr = 1; nr <= 5; nr++) {
			BlockPos doel = o.wereld("zweep_doel_" + nr);
			if (doel == null || E2H2Water.lijn().vlag(p, "doel_" + nr)
					|| doel.distToCenterSqr(p.position()) >= 40 * 40) {
				continue;
			}
			Schijn.deeltjes(p, ParticleTypes.DRIPPING_WATER,
				Vec3.atCenterOf(doel).add(0, 0.8, 0), 3, 0.3, 0);
		}
	}

	// --- 2. Watergolf -------------------------------------------------------

	/** Golf in kijkrichting; duwt Mika's in de buurt weg. */
	static void golf(ServerPlayer p) {
		ServerLevel level = p.level();
		Vec3 kijk = new Vec3(p.getLookAngle().x, 0, p.getLookAngle().z);
		// Looking straight up or down leaves no horizontal direction, so the wave falls back to
		// +Z.
		if (kijk.lengthSqr() < 1.0E-4) {
			kijk = new Vec3(0, 0, 1);
		}
		kijk = kijk.normalize();
		// The look direction rotated 90° in the horizontal plane, giving the wave's width.
		Vec3 dwars = new Vec3(-kijk.z, 0, kijk.x);
		for (int i = 1; i <= 10; i++) {
			for (int j = -3; j <= 3; j++) {
				// 10 rows 1.2 apart (up to 12 blocks) by 7 columns 0.8 apart. The crest is highest
				// in the middle: height 1.5 at j = 0, 0.6 at j = ±3.
				Vec3 q = p.position().add(kijk.scale(i * 1.2)).add(dwars.scale(j * 0.8))
					.add(0, 0.3 + Math.max(0, 1.2 - Math.abs(j) * 0.3), 0);
				level.sendParticles(ParticleTypes.SPLASH, q.x, q.y, q.z, 4, 0.2, 0.1, 0.2, 0.05);
				if (i % 3 == 0) {
					level.sendParticles(ParticleTypes.BUBBLE, q.x, q.y - 0.3, q.z, 2, 0.2, 0.1, 0.2, 0.05);
				}
			}
		}
		level.playSound(null, p.blockPosition(), SoundEvents.GENERIC_SPLASH,
			SoundSource.PLAYERS, 1.0F, 0.7F);
		// Mika's binnen 8 blokken worden weggeduwd.
		for (net.minecraft.world.entity.Entity e : level.getEntities(p,
				p.getBoundingBox().inflate(8))) {
			if (e instanceof nl.qualero.guhs.entity.MikaEntity m) {
				Vec3 d = new Vec3(m.getX() - p.getX(), 0, m.getZ() - p.getZ()).normalize().scale(0.9);
				m.push(d.x, 0.2, d.z);
				m.hurtMarked = true;
			}
		}
		// Telt alleen in het golfbassin.
		E2H2Water.Oord o = E2H2Water.oordVan(p);
		if (o != null && E2H2Water.aanZet(p, 3)
				&& o.in(p.position(), "golf_bassin", 3.0)) {
			E2H2Water.golfGemaakt(p);
		}
	}

	// --- 3. IJsbrug ---------------------------------------------------------

	/** Slaat een ijsbrug van A naar B, als de speler bij A staat en naar B kijkt. */
	static void ijsbrug(ServerPlayer p) {
		E2H2Water.Oord o = E2H2Water.oordVan(p);
		BlockPos a = o == null ? null : o.wereld("ijsbrug_a");
		BlockPos b = o == null ? null : o.wereld("ijsbrug_b");
		ServerLevel level = p.level();
		// 20.25 = 4.5², so the player must stand within 4.5 blocks of the spot on top of A.
		if (a == null || b == null || Vec3.atBottomCenterOf(a.above()).distanceToSqr(p.position()) > 20.25) {
			level.sendParticles(ParticleTypes.SNOWFLAKE, p.getX(), p.getY() + 0.2, p.getZ(),
				30, 1.0, 0.1, 1.0, 0.02);
			E2H2Water.balk(p, "quest.guhs.einde2_h2_water.ijsbrug.hier_niet");
			return;
		}
		// De speler moet ongeveer richting B kijken.
		Vec3 naar = Vec3.atCenterOf(b).subtract(p.getEyePosition());
		Vec3 kijk = p.getLookAngle();
		// Only horizontal direction is compared. The 40° limit means cos ≥ about 0.766.
		double cos = new Vec3(naar.x, 0, naar.z).normalize()
			.dot(new Vec3(kijk.x, 0, kijk.z).normalize());
		if (cos < Math.cos(Math.toRadians(40.0))) {
			E2H2Water.balk(p, "quest.guhs.einde2_h2_water.ijsbrug.kijk");
			return;
		}
		// No real blocks are placed here. schijnBrug shows the ice once brugStaat reports the
		// bridge.
		for (BlockPos q : brug(a, b)) {
			level.sendParticles(ParticleTypes.SNOWFLAKE, q.getX() + 0.5, q.getY() + 1.0, q.getZ() + 0.5,
				6, 0.3, 0.1, 0.3, 0.02);
		}
		level.playSound(null, a, SoundEvents.GLASS_PLACE, SoundSource.PLAYERS, 1.0F, 0.8F);
		E2H2Water.brugGemaakt(p);
	}

	/**
	 * De loper van A naar B, drie blokken breed, zonder A en B zelf.
	 */
	public static List<BlockPos> brug(BlockPos a, BlockPos b) {
		List<BlockPos> uit = new ArrayList<>();
		int dx = Integer.signum(b.getX() - a.getX());
		int dz = Integer.signum(b.getZ() - a.getZ());
		// Only the dominant axis is followed, and ties go to X. The other offset of B and its
		// height are ignored, and Y stays at A. Example: A (0,64,0), B (5,64,2) gives x 1..4 by z
		// -1..1, so 12 positions. Equal or adjacent A and B give an empty list.
		boolean langsX = Math.abs(b.getX() - a.getX()) >= Math.abs(b.getZ() - a.getZ());
		int n = Math.max(Math.abs(b.getX() - a.getX()), Math.abs(b.getZ() - a.getZ()));
		for (int i = 1; i < n; i++) {
			BlockPos m = langsX
				? new BlockPos(a.getX() + dx * i, a.getY(), a.getZ())
				: new BlockPos(a.getX(), a.getY(), a.getZ() + dz * i);
			for (int w = -1; w <= 1; w++) {
				uit.add(langsX ? m.offset(0, 0, w) : m.offset(w, 0, 0));
			}
		}
		return uit;
	}

	/** Zet schijnblokken van ijs voor de brug neer waar nog geen vaste blokken staan. */
	static void schijnBrug(ServerPlayer p, Map<BlockPos, BlockState> gewenst) {
		if (!E2H2Water.brugStaat(p)) {
			return;
		}
		E2H2Water.Oord o = E2H2Water.oordVan(p);
		BlockPos a = o == null ? null : o.wereld("ijsbrug_a");
		BlockPos b = o == null ? null : o.wereld("ijsbrug_b");
		if (a == null || b == null) {
			return;
		}
		BlockState ijs = E2BouwWaterFeature.IJSSTEEN.get().defaultBlockState();
		for (BlockPos q : brug(a, b)) {
			// Only positions near the player are shown, and solid blocks are never overwritten.
			if (Schijn.dichtbij(p, q) && !p.level().getBlockState(q).isSolid()) {
				gewenst.put(q, ijs);
			}
		}
	}

	// --- 4. Waterstroom -----------------------------------------------------

	/** Stuwt de gondel of de zwemmende speler in kijkrichting voort. */
	static void stroom(ServerPlayer p) {
		net.minecraft.world.entity.Entity voertuig = p.getVehicle();
		Vec3 kijk = new Vec3(p.getLookAngle().x, 0, p.getLookAngle().z);
		// Looking straight up or down does nothing, without any feedback.
		if (kijk.lengthSqr() < 1.0E-4) {
			return;
		}
		kijk = kijk.normalize();
		ServerLevel level = p.level();
		// Riding a gondola takes precedence over swimming.
		net.minecraft.world.entity.Entity wie = Toneel.isGondel(p, voertuig)
			? voertuig : p.isInWater() ? p : null;
		if (wie == null) {
			// Geen gondel en niet in het water: de kracht werkt niet.
			level.sendParticles(ParticleTypes.SPLASH, p.getX(), p.getY() + 0.5, p.getZ(),
				20, 0.5, 0.2, 0.5, 0.1);
			E2H2Water.balk(p, "quest.guhs.einde2_h2_water.stroom.geen_water");
			return;
		}
		double kracht = wie == p ? 0.9 : 1.25;
		// Vertical speed is discarded and replaced by a fixed 0.05 lift.
		wie.setDeltaMovement(wie.getDeltaMovement().add(kijk.scale(kracht))
			.multiply(1, 0, 1).add(0, 0.05, 0));
		wie.hurtMarked = true;
		// The rider is marked too, so its motion is synced along with the vehicle's.
		p.hurtMarked = true;
		// Het kielwater achter de stroming (zichtbaar effect).
		Vec3 achter = wie.position().subtract(kijk.scale(1.5));
		level.sendParticles(ParticleTypes.SPLASH, achter.x, achter.y + 0.4, achter.z, 25, 0.6, 0.2, 0.6, 0.15);
		level.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, achter.x, achter.y, achter.z, 8, 0.5, 0.1, 0.5, 0.1);
		level.playSound(null, wie.blockPosition(), SoundEvents.BOAT_PADDLE_WATER,
			SoundSource.PLAYERS, 1.0F, 0.8F);
		// Het voertuig draait alleen bij als Duwtje het toestaat.
		if (!Duwtje.mag(p)) {
			return;
		}
		// Converts the horizontal look into yaw degrees, with 0 facing +Z.
		float yaw = (float) Math.toDegrees(Math.atan2(-kijk.x, kijk.z));
		if (wie != p) {
			// The vehicle turns at most 30° per use toward the look direction.
			wie.setYRot(net.minecraft.util.Mth.approachDegrees(wie.getYRot(), yaw, 30));
		}
	}
}
