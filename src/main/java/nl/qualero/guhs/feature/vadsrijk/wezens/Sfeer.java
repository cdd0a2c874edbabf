package nl.qualero.guhs.feature.vadsrijk.wezens;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.feature.kaasmoeras.KaasmoerasFeature;
import nl.qualero.guhs.feature.onderwol.wezens.OnderWolWezens;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.waterdiertjes.WaterdiertjesFeature;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.world.TikWacht;

/**
 * Sfeerwezens — om spelers heen worden, afhankelijk van het gebied waar ze zijn, bestaande wezens
 * gespawnd (vlindertjes overdag, kikkers en vissen bij vijvers, motten en glimwezens in het sporenwoud,
 * vleermuizen en glimwormen in de druipgrotten).
 *
 * Ze krijgen de tag {@link #TAG} en worden weggehaald als er binnen {@link #WEG} blokken geen speler is.
 * Per soort en per speler geldt een maximum binnen {@link #BEREIK} blokken.
 */
public final class Sfeer {

	private Sfeer() {}

	/** Horizontale zoekafstand voor het tellen van bestaande sfeerwezens rond een speler. */
	private static final int BEREIK = 28;

	/** Hoe ver van een speler een sfeerwezen mag zijn voordat het wordt opgeruimd. */
	private static final int WEG = 64;

	/** Tag op de sfeerwezens. */
	public static final String TAG = "guhs_vr_sfeer";

	public static void tick(ServerLevel sl) {
		long t = sl.getGameTime();
		if (t % 40 == 0) {                 // ~elke 2s: vul de sfeer aan
			for (ServerPlayer p : sl.players()) if (!p.isSpectator()) vulAan(sl, p);
		}
		// The phases never clash: 100 + 200k always leaves 20 when divided by 40, so fill and
		// cleanup never share a tick.
		if (t % 200 == 100) {              // ~elke 10s, op een andere fase: ruim verre sfeerwezens op
			ruimOp(sl);
		}
	}

	/** Haalt levende sfeerwezens weg die geen speler binnen {@link #WEG} blokken hebben. */
	static void ruimOp(ServerLevel sl) {
		List<Entity> weg = new ArrayList<>();
		for (Entity e : TikWacht.alle(sl.getAllEntities())) {
			// Only living, tagged entities are touched. Ordinary mobs of the same types are never
			// removed here.
			if (!e.isAlive() || !e.entityTags().contains(TAG)) continue;
			if (sl.getNearestPlayer(e, WEG) == null) weg.add(e);
		}
		weg.forEach(Entity::discard); // pas na het lopen weggooien
	}

	private static void vulAan(ServerLevel sl, ServerPlayer p) {
		Gebieden.Gebied g = Gebieden.op(p.getX(), p.getY(), p.getZ());
		if (g == null) return;
		RandomSource r = sl.getRandom();
		boolean dag = sl.isBrightOutside(); // de vlinders komen alleen overdag
		boolean inGrot = p.getY() < 62 && !sl.canSeeSky(p.blockPosition()); // onder de zeespiegel + afgesloten
		// One species is drawn per call, so at most one creature per player every 40 ticks.
		Soort s = switch (g.id()) {
			// Three equal chances. Butterflies come only by day, frogs and fish only near a pond,
			// and a null draw skips this round.
			case "klodderweide" -> switch (r.nextInt(3)) {
				case 0 -> dag ? new Soort(WaterdiertjesFeature.KNABBELVLINDERTJE, 5, false, false) : null;
				case 1 -> bijVijver(p) ? new Soort(KaasmoerasFeature.KIKKERGUH, 3, false, false) : null;
				default -> bijVijver(p) ? new Soort(ModEntities.GUH_VIS, 4, true, false) : null;
			};
			// Half the draws give moths at any time. The other half give glow critters, and those
			// only at night.
			case "sporenwoud" -> r.nextBoolean() ? new Soort(KaasmoerasFeature.KAASMOT, 4, false, false)
				: dag ? null : new Soort(WaterdiertjesFeature.GLIMGUHTJE, 5, false, false);
			// Druipgrotten: alleen als de speler in een grot is — vleermuis of glimworm.
			case "druipgrotten" -> !inGrot ? null : r.nextBoolean()
				? new Soort(() -> EntityType.BAT, 3, false, true)
				: new Soort(OnderWolWezens.GROTGLIMWORM, 3, false, true);
			default -> null;
		};
		if (s == null) return;
		EntityType<?> type = s.type().get();
		// hoeveel er al om deze speler heen leven (alleen sfeerwezens, alleen dát type)
		int al = sl.getEntities(type, new AABB(p.blockPosition()).inflate(BEREIK, 16, BEREIK),
			e -> e.entityTags().contains(TAG)).size();
		if (al >= s.max()) return;

		// probeer tot 6 willekeurige plekken op 8 tot 24 blokken van de speler
		for (int poging = 0; poging < 6; poging++) {
			double a = r.nextDouble() * Math.PI * 2;
			double d = 8 + r.nextDouble() * 16;
			// floor rounds negative coordinates down to the right block, where a plain cast would
			// round toward zero.
			int x = (int) Math.floor(p.getX() + Math.cos(a) * d);
			int z = (int) Math.floor(p.getZ() + Math.sin(a) * d);
			BlockPos plek = plek(sl, s, x, z, p.getBlockY());
			if (plek == null) continue;
			Entity e = type.create(sl, EntitySpawnReason.NATURAL);
			// If the type yields no entity, the whole round is abandoned instead of trying the
			// next spot.
			if (e == null) return;
			e.snapTo(plek.getX() + 0.5, plek.getY(), plek.getZ() + 0.5, r.nextFloat() * 360, 0);
			if (e instanceof Mob mo) mo.finalizeSpawn(sl, sl.getCurrentDifficultyAt(plek), EntitySpawnReason.NATURAL, null);
			// Tagged before adding, so both the count above and ruimOp see it.
			e.addTag(TAG);
			sl.addFreshEntity(e);
			return;
		}
	}

	private static boolean bijVijver(ServerPlayer p) {
		for (int[] v : WezensPlekken.VIJVERS) {
			// Near means within 30 blocks, plus the pond's third value, of its (x, z).
			if (Math.hypot(p.getX() - v[0], p.getZ() - v[1]) < v[2] + 30) return true;
		}
		return false;
	}

	/** De staanplek voor een wezen in {@code s}'s biotoop op (x,z), of {@code null} als dat daar niet thuishoort. */
	@Nullable
	private static BlockPos plek(ServerLevel sl, Soort s, int x, int z, int spelerY) {
		// Only loaded columns are used, checked at the player's height, so no chunk gets loaded
		// for this.
		if (!sl.isLoaded(new BlockPos(x, spelerY, z))) return null;
		if (s.grot()) { // zoek een open, overdekte plek met vloer, tot 4 blokken boven of onder de speler
			// Scanning top down, the highest fitting spot wins. A spot above the player is
			// returned one block higher.
			for (int dy = 4; dy >= -4; dy--) {
				BlockPos b = new BlockPos(x, spelerY + dy, z);
				if (sl.getBlockState(b).isAir() && sl.getBlockState(b.above()).isAir()
					&& !sl.canSeeSky(b) && !sl.getBlockState(b.below()).isAir()) {
					return dy > 0 ? b.above() : b;
				}
			}
			return null;
		}
		// This is the first free block above the surface with leaves ignored, so land spawns end
		// up under a canopy.
		int top = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
		BlockPos b = new BlockPos(x, top, z);
		if (s.water()) {
			BlockPos in = b.below();
			// Fish need two water blocks and go into the lower one.
			return sl.getFluidState(in).is(FluidTags.WATER) && sl.getFluidState(in.below()).is(FluidTags.WATER)
				? in.below() : null;
		}
		if (!sl.getFluidState(b.below()).isEmpty()) return null;
		// Land spots more than 20 blocks above or below the player are skipped.
		if (Math.abs(top - spelerY) > 20) return null;
		// op droog land, 0 tot 2 blokken boven de grond
		return b.above(sl.getRandom().nextInt(3));
	}

	/**
	 * plek checks grot before water, so grot wins if both are set.
	 */
	private record Soort(Supplier<? extends EntityType<?>> type, int max, boolean water, boolean grot) {}

	/** Sfeerwezens horen alleen in vadsrijk zelf. */
	public static boolean actief(ServerLevel sl) {
		return Vadsrijk.in(sl);
	}
}
