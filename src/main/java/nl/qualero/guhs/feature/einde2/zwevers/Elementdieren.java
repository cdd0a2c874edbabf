package nl.qualero.guhs.feature.einde2.zwevers;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.world.WildeDieren;

/**
 * Vult bij spelers de elementguhs van hun bioom aan, zolang er in de buurt minder dan
 * {@link #VOL} rondlopen. Het element komt uit de biometags.
 */
public final class Elementdieren {

	/** Tijd in ticks tussen twee pogingen. */
	public static final int TIJD = 30 * 20;
	/** Eén op zoveel kans per speler dat er bij een poging aangevuld wordt. */
	public static final int KANS = 3;
	/**
	 * Cap per player. Refilling stops once this many living wild guhs of the element's type are
	 * within BEREIK of the player.
	 */
	public static final int VOL = 2;
	/**
	 * Inflation on every side of the player's box, so the counted area is roughly 192 blocks
	 * across, vertically too.
	 */
	public static final int BEREIK = 96;

	static void onLevelTick(LevelTickEvent.Post event) {
		if (!(event.getLevel() instanceof ServerLevel level) || !GuheindeFeature.isGuheinde(level)) {
			return;
		}
		// With TIJD = 600 this passes only when game time mod 600 equals 310, so once every 30
		// seconds. Nothing spawns while the spawn mobs game rule is off.
		if (level.getGameTime() % TIJD != 310 || !level.getGameRules().get(GameRules.SPAWN_MOBS)) {
			return;
		}
		for (ServerPlayer player : level.players()) {
			// Each player rolls separately, so on average one in three players gets a refill
			// attempt per window.
			if (level.getRandom().nextInt(KANS) == 0) {
				aanvullen(level, player, level.getRandom());
			}
		}
	}

	/** Het element van een bioom, of null als het bij geen enkel element hoort. */
	@Nullable
	public static Einde2Ids.Element elementVan(Holder<Biome> biome) {
		// The first element in enum order whose biome tag matches wins, so a biome in two tags
		// always maps to the earlier element.
		for (Einde2Ids.Element element : Einde2Ids.Element.values()) {
			if (biome.is(element.biome())) {
				return element;
			}
		}
		return null;
	}

	/** Voor elk element zijn eigen guh. */
	public static EntityType<? extends Elementdier> soort(Einde2Ids.Element element) {
		// The switch expression has no default, so adding an element without a case here stops
		// compilation.
		return switch (element) {
			case LUCHT -> E2ZweversFeature.VLEERMUIS_LEMURGUH.get();
			case WATER -> E2ZweversFeature.OTTER_PINGUINGUH.get();
			case AARDE -> E2ZweversFeature.DAS_MOLGUH.get();
			case VUUR -> E2ZweversFeature.SCHILDPAD_EENDGUH.get();
		};
	}

	/**
	 * With VOL = 2, zero or one nearby allows another; two or more blocks it.
	 */
	public static boolean magErbij(int inDeBuurt) {
		return inDeBuurt < VOL;
	}

	public static int inDeBuurt(ServerLevel level, ServerPlayer player, EntityType<? extends Elementdier> soort) {
		AABB rond = player.getBoundingBox().inflate(BEREIK);
		// Only living animals marked as come-and-go by WildeDieren count. Other guhs of the same
		// type never block a refill.
		return level.getEntities(soort, rond, dier -> dier.isAlive() && WildeDieren.isKomEnGa(dier)).size();
	}

	/** Ergens 24 tot 48 blokken van de speler, in een bioom van hetzelfde element. */
	@Nullable
	public static Elementdier aanvullen(ServerLevel level, ServerPlayer player, RandomSource random) {
		// Spectators never get a refill, and a biome without an element gives nothing.
		Einde2Ids.Element element = player.isSpectator() ? null : elementVan(level.getBiome(player.blockPosition()));
		if (element == null || !magErbij(inDeBuurt(level, player, soort(element)))) {
			return null;
		}
		double hoek = random.nextDouble() * Math.PI * 2;
		// nextInt(25) gives 0 to 24, so the distance is 24 to 48 blocks inclusive.
		double afstand = 24 + random.nextInt(25);
		int x = (int) Math.floor(player.getX() + Math.cos(hoek) * afstand);
		int z = (int) Math.floor(player.getZ() + Math.sin(hoek) * afstand);
		// Unloaded spots are skipped, so the heightmap and biome reads below only touch a loaded
		// chunk.
		if (!level.hasChunkAt(new BlockPos(x, 0, z))) {
			return null;
		}
		// The heightmap ignores leaves, so under trees the spot is on the ground, not on the
		// canopy.
		BlockPos pos = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
		// A spot in another element's biome drops the attempt. There is no retry before the next
		// window.
		if (elementVan(level.getBiome(pos)) != element) {
			return null;
		}
		return op(level, pos, soort(element), random);
	}

	/** Zet een elementguh op die plek, op stevige grond (of water voor de schildpad-eendguh). */
	@Nullable
	public static <T extends Elementdier> T op(ServerLevel level, BlockPos pos, EntityType<T> soort,
			RandomSource random) {
		// At or below the minimum height there is no block underneath to stand on.
		if (pos.getY() <= level.getMinY()) {
			return null;
		}
		BlockPos onder = pos.below();
		boolean grond = level.getBlockState(onder).isFaceSturdy(level, onder, Direction.UP);
		// Only the schildpad-eendguh may be placed on water; every other type needs a sturdy top
		// face.
		boolean water = soort == E2ZweversFeature.SCHILDPAD_EENDGUH.get()
				&& level.getFluidState(onder).is(FluidTags.WATER);
		if (!grond && !water) {
			return null;
		}
		T dier = soort.create(level, EntitySpawnReason.TRIGGERED);
		if (dier == null) {
			return null;
		}
		dier.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, random.nextFloat() * 360, 0);
		dier.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.NATURAL, null);
		WildeDieren.markeer(dier);
		// The collision check runs after positioning. A blocked spot discards the guh before it is
		// ever added to the level.
		if (!level.noCollision(dier)) {
			dier.discard();
			return null;
		}
		level.addFreshEntity(dier);
		return dier;
	}

	private Elementdieren() {
	}
}
