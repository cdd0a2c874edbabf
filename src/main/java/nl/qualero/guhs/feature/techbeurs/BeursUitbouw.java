package nl.qualero.guhs.feature.techbeurs;

import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.guhpixel.Stempel;
import nl.qualero.guhs.feature.raket.LanceerplatformBlockEntity;
import nl.qualero.guhs.feature.raket.RaketBouw;
import nl.qualero.guhs.feature.wereld.Bescherming;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * De uitbouw van de {@link Beurs}: de aanbouw en de bovenverdieping, gestempeld
 * vanuit het beheer van een bestaande hal. Het beheer vindt zijn hal aan de
 * twee Gloeisterkernen van {@link #KENMERK}; de draaiing volgt uit welke
 * draaiing die kernen op hun plek heeft.
 *
 * Versie van de uitbouw: {@value #VERSIE}.
 */
public final class BeursUitbouw {

	private static final Logger LOGGER = LogUtils.getLogger();

	/** Versie van de huidige uitbouw. */
	public static final int VERSIE = 1;

	/** De plek van het beheer in hal-coördinaten (draaiing NONE). */
	static final BlockPos BEHEER = new BlockPos(37, 0, 21);
	/** De twee Gloeisterkernen die de hal kenmerken, in hal-coördinaten. */
	static final List<BlockPos> KENMERK = List.of(
			new BlockPos(10, 2, 16), new BlockPos(46, 2, 4));
	/** Het lanceerplatform van de Kaasraket, in hal-coördinaten. */
	static final BlockPos RAKET = new BlockPos(6, 22, 35);
	/** Marge rond de beschermde dozen. */
	static final int RAND = 2;

	/**
	 * Een te stempelen stuk: template, plek in de hal en maat.
	 */
	public record Stuk(Identifier template, BlockPos plek, Vec3i maat) {}

	/**
	 * De twee stukken van de uitbouw: plek en maat in hal-coördinaten.
	 */
	public static final Stuk AANBOUW = new Stuk(
			Guhs.id("techbeurs/guhtechniek_beurs_aanbouw"), new BlockPos(73, 0, 6), new Vec3i(37, 14, 30));
	/**
	 * The boxes overlap. At draaiing NONE the annex spans x 73..109, y 0..13 and this piece spans
	 * x 0..73, y 11..38, so both hold x=73, y 11..13. Reordering STUKKEN changes which piece is
	 * cleared and placed last on that seam.
	 */
	public static final Stuk BOVEN = new Stuk(
			Guhs.id("techbeurs/guhtechniek_beurs_boven"), new BlockPos(0, 11, 0), new Vec3i(74, 28, 42));
	public static final List<Stuk> STUKKEN = List.of(AANBOUW, BOVEN);

	/**
	 * Een gevonden hal en zijn draaiing: {@code wereld} zet een plek van de
	 * bestanden om naar de wereld.
	 */
	public record Hal(BlockPos oorsprong, Rotation draai) {

		/** De wereldpositie van een bestandsplek: eerst draaien, dan verschuiven. */
		public BlockPos wereld(BlockPos lokaal) {
			// The rotation turns around BlockPos.ZERO, so oorsprong is the world spot of hall
			// (0,0,0). For CLOCKWISE_90, a local (x,y,z) becomes (-z,y,x) before the offset.
			return oorsprong.offset(StructureTemplate.transform(lokaal, Mirror.NONE, draai, BlockPos.ZERO));
		}

		/** De doos die het stuk in de wereld beslaat. */
		public BoundingBox doos(Stuk s) {
			BlockPos a = wereld(s.plek());
			// The far corner is plek plus maat minus 1 on each axis. For AANBOUW at NONE that
			// gives (73,0,6) to (109,13,35). fromCorners sorts the corners, so a rotated box still
			// has min ≤ max.
			BlockPos b = wereld(s.plek().offset(s.maat().getX() - 1, s.maat().getY() - 1, s.maat().getZ() - 1));
			return BoundingBox.fromCorners(a, b);
		}
	}

	private BeursUitbouw() {}

	private static boolean is(BlockState s, String id) {
		// Compares the full id, namespace included, not just the path.
		return BuiltInRegistries.BLOCK.getKey(s.getBlock()).equals(Guhs.id(id));
	}

	/**
	 * De hal van het beheer op deze plek: de eerste draaiing waarbij beide
	 * kenmerk-Gloeisterkernen staan, of {@code null}.
	 */
	@Nullable
	public static Hal vind(ServerLevel level, BlockPos beheer) {
		// Rotations are tried in Rotation.values() order, starting at NONE. The first draaiing
		// where both kernen match wins.
		for (Rotation r : Rotation.values()) {
			// Puts the hall where BEHEER, turned by r, lands on the given block. Example: at NONE
			// a caretaker at (100,64,200) gives oorsprong (63,64,179).
			Hal h = new Hal(beheer.subtract(StructureTemplate.transform(BEHEER, Mirror.NONE, r, BlockPos.ZERO)), r);
			boolean past = true;
			for (BlockPos k : KENMERK) {
				// One missing kern is enough to reject this draaiing.
				past &= is(level.getBlockState(h.wereld(k)), "gloeisterkern");
			}
			if (past) {
				return h;
			}
		}
		return null;
	}

	/**
	 * Stempel beide stukken. Met {@code eerste} wordt eerst gekeken of er iets
	 * van een speler in de dozen staat. {@code false} betekent dat er niets
	 * geplaatst is: een template ontbreekt of een doos is bezet.
	 */
	public static boolean bouw(ServerLevel level, Hal hal, boolean eerste) {
		// This first pass only checks. Nothing is placed unless every template exists and, with
		// eerste, every box is free, so a false result leaves the world unchanged.
		for (Stuk s : STUKKEN) {
			if (Stempel.maat(level, s.template()) == null) {
				LOGGER.error("Guhtechniek-beurs: template {} is missing", s.template());
				return false;
			}
			if (eerste) {
				BlockPos bezet = bewoond(level, hal.doos(s));
				if (bezet != null) {
					LOGGER.warn("Guhtechniek-beurs at {}: not stamping {}, something of a player stands at {}",
							hal.oorsprong().toShortString(), s.template(), bezet.toShortString());
					return false;
				}
			}
		}
		for (Stuk s : STUKKEN) {
			BoundingBox doos = hal.doos(s);
			laad(level, doos);
			Stempel.ruim(level, AABB.of(doos));
			StructureTemplate t = level.getStructureManager().get(s.template()).orElseThrow();
			BlockPos min = hal.wereld(s.plek());
			StructurePlaceSettings set = new StructurePlaceSettings()
					.setRotation(hal.draai())
					.setLiquidSettings(LiquidSettings.IGNORE_WATERLOGGING);
			// Flag 2 sends the change to clients without neighbour updates.
			t.placeInWorld(level, min, min, set, level.getRandom(), 2);
		}
		// Runs after stamping: the fill goes under the annex as placed, and the platform block
		// entity that raket needs comes from the template.
		fundering(level, hal);
		raket(level, hal);
		bescherm(level, hal);
		LOGGER.info("Guhtechniek-beurs at {} ({}): annex, Fabriekshal and Koepel stamped (version {})",
				hal.oorsprong().toShortString(), hal.draai(), VERSIE);
		return true;
	}

	/**
	 * Registreert de doos van elk stuk, met rand, als beschermd gebied.
	 */
	public static void bescherm(ServerLevel level, Hal hal) {
		for (Stuk s : STUKKEN) {
			Bescherming.zetDoos(level, "guhtechniek_beurs", hal.doos(s).inflatedBy(RAND));
		}
	}

	/** Bouwt de Kaasraket op tot de stap die het lanceerplatform klaar heeft. */
	static void raket(ServerLevel level, Hal hal) {
		BlockPos p = hal.wereld(RAKET);
		if (level.getBlockEntity(p) instanceof LanceerplatformBlockEntity platform) {
			// No steps run when klaar() is zero or less, or when no platform block entity stands
			// at p.
			for (int stap = 1; stap <= platform.klaar(); stap++) {
				RaketBouw.plaats(level, p, stap, false);
			}
		}
	}

	/**
	 * Vult onder de aanbouw per kolom op met gladde steen, tot hoogstens 16
	 * blokken diep of tot er iets vasts staat.
	 */
	static void fundering(ServerLevel level, Hal hal) {
		BoundingBox doos = hal.doos(AANBOUW);
		BlockState steen = Blocks.SMOOTH_STONE.defaultBlockState();
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		for (int x = doos.minX(); x <= doos.maxX(); x++) {
			for (int z = doos.minZ(); z <= doos.maxZ(); z++) {
				// Never goes below the world's minimum height. At NONE the annex has 37 × 30 =
				// 1110 columns.
				for (int y = doos.minY() - 1; y >= Math.max(level.getMinY(), doos.minY() - 16); y--) {
					m.set(x, y, z);
					BlockState s = level.getBlockState(m);
					// Vervangbare blokken en vloeistof worden ook opgevuld.
					if (!s.canBeReplaced() && s.getFluidState().isEmpty()) {
						break;
					}
					level.setBlock(m, steen, 2);
				}
			}
		}
	}

	private static void laad(ServerLevel level, BoundingBox doos) {
		// >> 4 floors, so negative coordinates map to the right chunk: x -1 lands in chunk -1.
		// getChunk makes each touched chunk present before anything reads or writes.
		for (int cx = doos.minX() >> 4; cx <= doos.maxX() >> 4; cx++) {
			for (int cz = doos.minZ() >> 4; cz <= doos.maxZ() >> 4; cz++) {
				level.getChunk(cx, cz);
			}
		}
	}

	/**
	 * De plek van het eerste blok in de doos dat van een speler kan zijn, of
	 * {@code null} als er niets staat.
	 */
	@Nullable
	static BlockPos bewoond(ServerLevel level, BoundingBox doos) {
		// Only block entities are checked; a plain block never counts as bezet.
		laad(level, doos);
		for (int cx = doos.minX() >> 4; cx <= doos.maxX() >> 4; cx++) {
			for (int cz = doos.minZ() >> 4; cz <= doos.maxZ() >> 4; cz++) {
				LevelChunk chunk = level.getChunk(cx, cz);
				// A chunk's block entities reach past the box, so each position is filtered.
				for (BlockEntity be : chunk.getBlockEntities().values()) {
					BlockPos p = be.getBlockPos();
					if (!doos.isInside(p)) {
						continue;
					}
					// Een houder, een bordje of een blok van deze mod telt als bezet.
					String ns = BuiltInRegistries.BLOCK.getKey(be.getBlockState().getBlock()).getNamespace();
					if (be instanceof Container || be instanceof SignBlockEntity || ns.equals("guhs")) {
						return p;
					}
				}
			}
		}
		return null;
	}
}
