package nl.qualero.guhs.feature.einde2.appa;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.quest.GuhDex;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.storage.Nbt;
import nl.qualero.guhs.taal.Tekst;

/**
 * Appa: één beestje per speler, opgeslagen op de spelerdata, te roepen met de fluit.
 */
public final class Appa {

	/**
	 * Haak voor een fluit terwijl de eigenaar al op Appa zit; true onderdrukt de melding.
	 * Standaard false.
	 */
	public static volatile Predicate<ServerPlayer> OP_ZIJN_KOP = speler -> false;

	/** Klik op de geladen Appa. Standaard niks. */
	public static volatile Predicate<ServerPlayer> KLIK = speler -> false;

	/** Haak voor de fluit; true neemt het roepen van Appa over. Standaard false. */
	public static volatile Predicate<ServerPlayer> FLUIT = speler -> false;

	public static final List<Consumer<ServerPlayer>> AANGEKOMEN = new CopyOnWriteArrayList<>();

	public static final String KEY = "guhs_einde2_appa_appa";

	/**
	 * Waar Appa landt, en waar de passagier daarna neerkomt.
	 *
	 * @param appa waar Appa landt
	 * @param yaw kijkrichting na de landing; NaN laat die vrij
	 * @param speler plek voor de passagier; null is de gewone afstapplek
	 * @param gebied het gebied rond de landing
	 * @param afstappen of de passagier bij de landing afstapt
	 */
	public record Landing(Vec3 appa, float yaw, @Nullable Vec3 speler, @Nullable AABB gebied, boolean afstappen) {

		/** Alleen Appa landt daar; de passagier krijgt de gewone afstapplek. */
		public static Landing op(Vec3 doel) {
			return new Landing(doel, Float.NaN, null, null, false);
		}

		/** Waar de passagier neerkomt: een vrije plek bij {@link #speler}, anders de gewone afstapplek. */
		public Vec3 spelerOf(AppaGuhEntity appa, ServerPlayer p) {
			if (speler != null) {
				Vec3 vrij = vrijePlek(appa.level(), p.getType(), speler, 3, true);
				if (vrij != null) return vrij;
			}
			return appa.getDismountLocationForPassenger(p);
		}
	}

	/** Per eigenaar de geladen Appa. */
	private static final Map<UUID, AppaGuhEntity> GELADEN = new ConcurrentHashMap<>();

	/** Een uitgestelde neerzetting: waar de speler heen moet, vanaf waar, en tot welke tick. */
	private record Neer(ResourceKey<Level> dim, Vec3 waar, Vec3 van, int tot) {}

	/**
	 * Each player has at most one pending setdown; a new zetNeer replaces the previous one.
	 */
	private static final Map<UUID, Neer> NEER = new ConcurrentHashMap<>();
	/** Tot welke tick de val van een speler zacht blijft. */
	private static final Map<UUID, Integer> ZACHT = new ConcurrentHashMap<>();

	/** Twintig minuten, in ticks. */
	private static final int NEER_WACHT = 24_000;

	/**
	 * This creates the compound when it is missing, so writes to the returned tag land in the
	 * saved data. The readers below never create it.
	 */
	private static CompoundTag staat(ServerPlayer p) {
		var saved = GuhQuests.saved(p);
		if (!saved.contains(KEY)) saved.put(KEY, new CompoundTag());
		return saved.getCompoundOrEmpty(KEY);
	}

	/** Heeft de speler Appa al? */
	public static boolean heeft(ServerPlayer p) {
		return GuhQuests.saved(p).getCompoundOrEmpty(KEY).getBooleanOr("Heeft", false);
	}

	/** Wordt Appa weggehouden? */
	public static boolean isWeg(ServerPlayer p) {
		return GuhQuests.saved(p).getCompoundOrEmpty(KEY).getBooleanOr("Weg", false);
	}

	/** De generatie in de staat; loopt op bij elke nieuwe Appa, zodat een oude wegvalt. */
	static int gen(ServerPlayer p) {
		return GuhQuests.saved(p).getCompoundOrEmpty(KEY).getIntOr("Gen", 0);
	}

	/** Laadt de kist uit de staat in een container. */
	static void leesKist(ServerPlayer p, SimpleContainer kist) {
		// The container is cleared first, so slots absent from the saved list end up empty instead
		// of keeping old stacks.
		kist.clearContent();
		ContainerHelper.loadAllItems(Nbt.input(p.registryAccess(), staat(p)), kist.getItems());
	}

	/** Slaat een container terug in de staat. */
	static void schrijfKist(ServerPlayer p, SimpleContainer kist) {
		var staat = staat(p);
		// The old list is dropped first, so nothing stale survives if the new write leaves Items
		// out.
		staat.remove("Items");
		staat.merge(Nbt.write(p.registryAccess(), out -> ContainerHelper.saveAllItems(out, kist.getItems())));
	}

	/** De spullen in Appa's kist, als kopieën. */
	public static List<ItemStack> kist(ServerPlayer p) {
		var kist = new SimpleContainer(27);
		leesKist(p, kist);
		return kist.getItems().stream().map(ItemStack::copy).toList();
	}

	/** Appa's naam uit de staat; null als hij geen naam heeft. */
	@Nullable
	public static Component naam(ServerPlayer p) {
		return Tekst.read(staat(p), "Naam").orElse(null);
	}

	/** De naam van een speler, of "iemand" als die niet online is. */
	static Component naamVan(@Nullable MinecraftServer server, UUID speler) {
		ServerPlayer p = server == null ? null : server.getPlayerList().getPlayer(speler);
		return p != null ? p.getDisplayName() : Component.translatable("gui.guhs.einde2_appa.iemand");
	}

	/**
	 * Meldt een geladen Appa aan. Een Appa die niet (meer) bij zijn eigenaar hoort verdwijnt;
	 * anders ruimt hij een oudere op, leest zijn kist en houdt zijn naam bij in de staat.
	 */
	static void meld(AppaGuhEntity appa) {
		UUID eigenaar = appa.eigenaar();
		if (eigenaar == null || appa.isRemoved()) return;
		ServerPlayer baas = appa.baas();
		// With the owner offline, the entity is left alone and not registered.
		if (baas == null) return;
		// Geen Appa meer, weggehouden of van een oude generatie: weg ermee.
		if (!heeft(baas) || isWeg(baas) || appa.gen() != gen(baas)) {
			verdwijn(appa);
			return;
		}
		var oud = GELADEN.put(eigenaar, appa);
		// Only an older entity of the same generation is discarded here. One of another generation
		// is handled by its own meld, and registering the same entity again does nothing.
		if (oud != null && oud != appa && !oud.isRemoved() && oud.gen() == appa.gen()) verdwijn(oud);
		if (!appa.isKistGelezen()) appa.leesKist(baas);
		// De naam alleen bij een verandering bijwerken.
		var staat = staat(baas);
		var naam = appa.hasCustomName() ? appa.getCustomName() : null;
		// The stored name is removed when Appa has none and is written only when it differs.
		if (naam == null ? staat.contains("Naam") : !naam.equals(Tekst.read(staat, "Naam").orElse(null))) {
			if (naam == null) staat.remove("Naam");
			else Tekst.put(staat, "Naam", naam);
		}
	}

	/** Vergeet deze Appa als geladen exemplaar. */
	static void vergeet(AppaGuhEntity appa) {
		UUID eigenaar = appa.eigenaar();
		// The two-argument remove drops the entry only if it still points to this entity, so a
		// newer Appa stays registered.
		if (eigenaar != null) GELADEN.remove(eigenaar, appa);
	}

	/** Wist alle bijgehouden staat. */
	static void leeg() {
		GELADEN.clear();
		NEER.clear();
		ZACHT.clear();
	}

	/**
	 * Zet de speler straks neer op {@code waar}, als hij intussen niet te ver is weggegaan;
	 * zijn val blijft zolang zacht.
	 */
	public static void zetNeer(ServerPlayer p, Vec3 waar) {
		MinecraftServer server = p.level().getServer();
		int nu = server == null ? 0 : server.getTickCount();
		// The setdown and the soft fall both last until now + 24000. Without a server, now counts
		// as 0.
		NEER.put(p.getUUID(), new Neer(p.level().dimension(), waar, p.position(), nu + NEER_WACHT));
		ZACHT.put(p.getUUID(), nu + NEER_WACHT);
	}

	/** Voert een uitgestelde neerzetting uit, of laat die vervallen. */
	static void neerTick(ServerPlayer p) {
		Neer n = NEER.get(p.getUUID());
		if (n == null || p.level().getServer() == null) return;
		int nu = p.level().getServer().getTickCount();
		// Tijdens een cutscene wachten.
		if (Cutscenes.bezig(p)) return;
		// 100 is a squared distance, so moving more than 10 blocks from where zetNeer was called
		// cancels.
		boolean weg = nu > n.tot()
				|| p.level().dimension() != n.dim()
				|| p.position().distanceToSqr(n.van()) > 100
				|| p.isPassenger() || p.getAbilities().flying
				|| p.isSpectator() || !p.isAlive();
		// This removes only this entry, not one a later zetNeer put in its place. The entry goes
		// whether or not the teleport happens.
		NEER.remove(p.getUUID(), n);
		if (weg) {
			// A cancelled setdown still keeps the fall soft for 40 ticks (2 s).
			ZACHT.put(p.getUUID(), nu + 40);
			return;
		}
		// Een vrije plek op de grond bij het doel, anders de grond eronder, anders het doel zelf.
		Vec3 w = vrijePlek(p.level(), p.getType(), n.waar(), 4, true);
		if (w == null) w = grondOnder(p.level(), p.getType(), n.waar());
		if (w == null) w = n.waar();
		p.teleportTo(w.x, w.y, w.z);
		p.resetFallDistance();
		p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
		// Nog even een zachte val.
		ZACHT.put(p.getUUID(), nu + 60);
	}

	/** Is de val van deze speler nu zacht? */
	static boolean zacht(ServerPlayer p) {
		Integer tot = ZACHT.get(p.getUUID());
		if (tot == null || p.level().getServer() == null) return false;
		// The comparison is strictly greater, so the deadline tick itself still counts as soft.
		// The two-argument remove leaves a newer deadline in place.
		if (p.level().getServer().getTickCount() > tot) {
			ZACHT.remove(p.getUUID(), tot);
			return false;
		}
		return true;
	}

	/**
	 * Van {@code van} naar beneden de eerste plek met grond onder de voeten en vrije ruimte
	 * erboven. Is er in de kolom geen, dan een vrije plek bij de hoogtekaart; {@code null}
	 * als het chunk niet geladen is of er geen grond is.
	 */
	@Nullable
	public static Vec3 grondOnder(Level level, EntityType<?> type, Vec3 van) {
		EntityDimensions maat = type.getDimensions();
		int top = Mth.floor(van.y);
		BlockPos kolom = BlockPos.containing(van);
		if (!level.hasChunkAt(kolom)) return null;
		// The loop stops above minY + 1, so the probe under the feet stays above the bottom of the
		// world.
		for (int y = top; y > level.getMinY() + 1; y--) {
			AABB doos = maat.makeBoundingBox(van.x, y, van.z);
			AABB onder = new AABB(van.x - 0.25, y - 0.99, van.z - 0.25,
					van.x + 0.25, y - 0.01, van.z + 0.25);
			if (!level.noCollision(onder) && level.noCollision(doos) && !level.containsAnyLiquid(doos))
				return new Vec3(van.x, y, van.z);
		}
		// Geen grond in de kolom: probeer het bij de hoogtekaart.
		int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(van.x), Mth.floor(van.z));
		return y > level.getMinY() + 1 ? vrijePlek(level, type, new Vec3(van.x, y, van.z), 4, true) : null;
	}

	/**
	 * Een bewoonbare plek bij {@code bij}: vrij qua massa, geen vloeistof, stevige grond
	 * eronder als {@code opGrond}. Zoekt in ringen naar buiten tot {@code straal}.
	 */
	@Nullable
	public static Vec3 vrijePlek(Level level, EntityType<?> type, Vec3 bij, int straal, boolean opGrond) {
		EntityDimensions maat = type.getDimensions();
		// The 0.01 absorbs rounding just below a block top: y = 63.995 becomes floor(64.005) = 64.
		int bx = Mth.floor(bij.x), by = Mth.floor(bij.y + 0.01), bz = Mth.floor(bij.z);
		// Heights are tried in this order for each cell: at most two levels below the start, up to
		// four above.
		int[] hoogtes = {0, 1, -1, 2, -2, 3, 4};
		for (int r = 0; r <= straal; r++) {
			for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
				// Only cells whose Chebyshev distance is exactly r are tested, so each cell is
				// tested once. At r = 0 only the start cell is tested.
				if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
				for (int dy : hoogtes) {
					// In het midden de exacte plek, op de ringen het midden van het blok.
					double x = r == 0 ? bij.x : bx + dx + 0.5;
					double z = r == 0 ? bij.z : bz + dz + 0.5;
					// At r = 0, only dy = 0 keeps the exact y. Other heights snap to the block
					// while x and z stay exact.
					double y = r == 0 && dy == 0 ? bij.y : by + dy;
					if (!level.hasChunkAt(BlockPos.containing(x, y, z))) continue;
					AABB doos = maat.makeBoundingBox(x, y, z);
					if (!level.noCollision(doos) || level.containsAnyLiquid(doos)) continue;
					// This thin probe sits just below the feet; anything solid in it counts as
					// ground.
					AABB onder = new AABB(x - 0.25, y - 0.99, z - 0.25,
							x + 0.25, y - 0.01, z + 0.25);
					if (opGrond && level.noCollision(onder)) continue;
					return new Vec3(x, y, z);
				}
			}
		}
		return null;
	}

	/** Laat passagiers uitstappen, sluit een open kist en verwijdert Appa. */
	private static void verdwijn(AppaGuhEntity appa) {
		stapUit(appa, null);
		// A chest menu still open on this Appa's kist is closed before the entity is discarded.
		if (appa.baas() != null && appa.baas().containerMenu instanceof ChestMenu menu
				&& menu.getContainer() == appa.kist()) {
			appa.baas().closeContainer();
		}
		appa.discard();
	}

	/**
	 * Laat de passagiers van Appa uitstappen; wie geen grond onder zich heeft, komt veilig
	 * neer.
	 *
	 * @param veilig waar die passagiers neerkomen, of null voor Appa's laatste grond
	 */
	static void stapUit(AppaGuhEntity appa, @Nullable Vec3 veilig) {
		// The list is copied first, because after ejecting, getPassengers no longer lists them.
		List<Entity> wie = List.copyOf(appa.getPassengers());
		appa.uitstappen = true;
		try {
			appa.ejectPassengers();
		} finally {
			appa.uitstappen = false;
		}
		Vec3 naar = veilig != null ? veilig : appa.laatsteGrond();
		if (naar == null) return;
		for (Entity e : wie) {
			// Only living passengers that grondOnder finds without ground within 64 blocks are
			// moved. The 0.1 puts them just above the spot.
			if (!e.isAlive() || e.isRemoved() || AppaGuhEntity.grondOnder(e, 64.0)) continue;
			e.teleportTo(naar.x, naar.y + 0.1, naar.z);
			e.resetFallDistance();
			e.setDeltaMovement(Vec3.ZERO);
		}
	}

	/**
	 * Bij vertrek van de speler: wie niet de eigenaar is die alleen op Appa zit, stapt af en
	 * komt op Appa's laatste grond neer als hij geen grond onder zich heeft.
	 */
	static void bijVertrek(ServerPlayer p) {
		if (!(p.getVehicle() instanceof AppaGuhEntity appa)) return;
		boolean alleen = appa.getPassengers().stream().filter(e -> e instanceof Player).count() <= 1;
		// The owner riding with no other player aboard keeps his seat. Anyone else is dismounted,
		// and so is the owner when another player rides along.
		if (alleen && appa.isEigenaar(p)) return;
		appa.uitstappen = true;
		try {
			p.stopRiding();
		} finally {
			appa.uitstappen = false;
		}
		Vec3 naar = appa.laatsteGrond();
		if (naar != null && !AppaGuhEntity.grondOnder(p, 64.0)) {
			p.teleportTo(naar.x, naar.y + 0.1, naar.z);
			p.resetFallDistance();
		}
	}

	/** De geladen Appa van de speler, als die nog leeft en bij hem hoort; anders null. */
	@Nullable
	public static AppaGuhEntity geladen(ServerPlayer p) {
		AppaGuhEntity appa = GELADEN.get(p.getUUID());
		// Generation and owner are checked again, so a stale or foreign entity left in the map is
		// never returned.
		return appa != null && !appa.isRemoved() && appa.isAlive()
				&& appa.gen() == gen(p) && appa.isEigenaar(p) ? appa : null;
	}

	/** Geeft de speler Appa en de fluit, als hij die nog niet had, en roept Appa. */
	@Nullable
	public static AppaGuhEntity geef(ServerPlayer p) {
		// The flag, whistle and dex entry happen only on the first gift; calling happens every
		// time.
		if (!heeft(p)) {
			staat(p).putBoolean("Heeft", true);
			Minigames.give(p, new ItemStack(E2AppaFeature.APPA_FLUITJE.get()));
			GuhDex.zie(p, GuhVariant.APPA_GUH);
		}
		return roep(p);
	}

	/** Roept Appa naar een plek naast de speler. */
	@Nullable
	public static AppaGuhEntity roep(ServerPlayer p) {
		return roepNaar(p, null);
	}

	/**
	 * Roept Appa naar {@code waar}; bij {@code null} naar een plek naast de speler. Een Appa
	 * in een andere wereld verdwijnt en er komt een nieuwe.
	 */
	@Nullable
	public static AppaGuhEntity roepNaar(ServerPlayer p, @Nullable Vec3 waar) {
		if (!heeft(p) || isWeg(p)) return null;
		AppaGuhEntity appa = geladen(p);
		// Zit de speler al op Appa, dan blijft alles zo.
		if (appa != null && appa.getVehicle() == null && p.getVehicle() == appa) return appa;
		ServerLevel level = p.level();
		Vec3 plek = waar != null ? waar : landplek(p);
		if (appa != null && appa.level() != level) {
			// In een andere wereld: weg ermee, er komt een nieuwe.
			verdwijn(appa);
			appa = null;
		}
		if (appa != null) {
			appa.stopVlucht();
			// Passagiers stappen eerst uit.
			stapUit(appa, level.noCollision(E2AppaFeature.APPA_GUH.get().getSpawnAABB(plek.x, plek.y, plek.z)
					.move(0, -1, 0)) ? null : plek);
			appa.snapTo(plek.x, plek.y, plek.z, p.getYRot(), 0);
			appa.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
			return appa;
		}
		var staat = staat(p);
		// The generation is raised before spawning, so an older Appa still in the world fails the
		// generation check in meld and is discarded when it loads.
		staat.putInt("Gen", gen(p) + 1);
		appa = E2AppaFeature.APPA_GUH.get().create(level, EntitySpawnReason.TRIGGERED);
		if (appa == null) return null;
		appa.zetEigenaar(p.getUUID(), gen(p));
		appa.leesKist(p);
		Component naam = Tekst.read(staat, "Naam").orElse(null);
		if (naam != null) appa.setCustomName(naam);
		appa.snapTo(plek.x, plek.y, plek.z, p.getYRot(), 0);
		level.addFreshEntity(appa);
		GELADEN.put(p.getUUID(), appa);
		return appa;
	}

	/** Houdt Appa weg, of laat hem weer toe. */
	public static void houdWeg(ServerPlayer p, boolean weg) {
		if (!heeft(p) || isWeg(p) == weg) return;
		if (weg) {
			// The loaded Appa is discarded at once. Any other Appa of this owner is discarded by
			// meld when it loads, because Weg is now set.
			AppaGuhEntity appa = geladen(p);
			staat(p).putBoolean("Weg", true);
			if (appa != null) verdwijn(appa);
		} else {
			staat(p).remove("Weg");
		}
	}

	/**
	 * Laat Appa met de speler als passagier naar een plek vliegen.
	 *
	 * @return of de vlucht begon
	 */
	public static boolean vlieg(ServerPlayer p, Vec3 doel, boolean spelerStuurt) {
		return vlieg(p, Landing.op(doel), spelerStuurt);
	}

	public static boolean vlieg(ServerPlayer p, Landing landing, boolean spelerStuurt) {
		AppaGuhEntity appa = roep(p);
		if (appa == null) return false;
		// Anything else the player rides is left first. If mounting fails, no flight starts.
		if (p.getVehicle() != appa) {
			p.stopRiding();
			if (!p.startRiding(appa, true, false)) return false;
		}
		appa.vliegNaar(p, landing, spelerStuurt);
		return true;
	}

	public static boolean vliegt(ServerPlayer p) {
		AppaGuhEntity appa = geladen(p);
		return appa != null && appa.vluchtDoel() != null;
	}

	/** Stopt Appa's vlucht. */
	public static void stop(ServerPlayer p) {
		AppaGuhEntity appa = geladen(p);
		if (appa != null) appa.stopVlucht();
	}

	/** Een vrije plek met grond naast de speler; anders boven hem. */
	private static Vec3 landplek(ServerPlayer p) {
		ServerLevel level = p.level();
		EntityType<AppaGuhEntity> type = E2AppaFeature.APPA_GUH.get();
		float yaw = p.getYRot();
		// In ringen rond de speler, beginnend in zijn kijkrichting, afwisselend naar beide kanten.
		for (int ring = 4; ring <= 8; ring += 2) for (int k = 0; k < 8; k++) {
			// Alternating signs cover each of the eight 45° directions once: k = 0..7 gives 0,
			// -45, 90, -135, 180, -225 (135), 270 (-90) and -315 (45) degrees off the facing.
			float hoek = yaw + k * 45f * (k % 2 == 0 ? 1 : -1);
			Vec3 opzij = new Vec3(0, 0, ring).yRot(-hoek * Mth.DEG_TO_RAD);
			// The highest fitting spot wins, from 3 above the player's block to 3 below it.
			for (int dy = 3; dy >= -3; dy--) {
				Vec3 at = new Vec3(Math.floor(p.getX() + opzij.x) + 0.5, Math.floor(p.getY()) + dy,
						Math.floor(p.getZ() + opzij.z) + 0.5);
				AABB doos = type.getSpawnAABB(at.x, at.y, at.z);
				if (level.noCollision(doos)
						&& !level.noCollision(doos.move(0, -1, 0))
						&& !level.containsAnyLiquid(doos)) return at;
			}
		}
		// Anders boven de speler, met wat ruimte erboven.
		for (int dy = 4; dy <= 32; dy++) {
			Vec3 at = p.position().add(0, dy, 0);
			// Two extra blocks above the spawn box must be free too, tried from 4 to 32 blocks up.
			if (level.noCollision(type.getSpawnAABB(at.x, at.y, at.z).expandTowards(0, 2, 0))) return at;
		}
		// This last resort is used even when the spot is blocked.
		return p.position().add(0, 3.5, 0);
	}

	/** {@code e} als Appa met een eigenaar; anders null. */
	@Nullable
	public static AppaGuhEntity van(@Nullable net.minecraft.world.entity.Entity e) {
		return e instanceof AppaGuhEntity a && a.eigenaar() != null ? a : null;
	}

	private Appa() {}
}
