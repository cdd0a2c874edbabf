package nl.qualero.guhs.feature.einde2.spd2heen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.sponsguh.Knabbelburgermobiel;
import nl.qualero.guhs.feature.einde2.sponsguh.KnabbelburgermobielEntity;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaal;
import nl.qualero.guhs.feature.verhaal.VerhaalSync;

/** De rit met de Knabbelburgermobiel van het vertrekpunt in Bikinibodem naar de kroeg in
 *  Schelpenstad. De rijdt-vlag per speler staat in het verhaal bewaard; de eigen wezens
 *  (wachters en meerijders) worden hier per speler bijgehouden. */
final class Rit {

	/** Verhaalvlag: de speler zit in de rit. */
	static final String RIJDT = "sp_d2_heen_rijdt";

	/** Kijkrichting van de mobiel bij de start. */
	static final float YAW_START = -90f;
	/** Kijkrichting van de mobiel geparkeerd bij de kroeg. */
	static final float YAW_PARKEER = 180f;

	/** Eigen wezens (wachters of meerijders) per speler. */
	private static final Map<UUID, List<Entity>> EIGEN = new ConcurrentHashMap<>();
	/** Of de speler de vorige tik nog in de mobiel zat. */
	private static final Map<UUID, Boolean> REED = new ConcurrentHashMap<>();

	private Rit() {}

	static boolean rijdt(final ServerPlayer p) {
		return SpVerhaal.KROON_LIJN.vlag(p, RIJDT);
	}

	/** Regie per tik: aankomst bij de kroeg, vertrek bij de start of onderweg. */
	static void regie(final ServerPlayer p) {
		KnabbelburgermobielEntity auto = Knabbelburgermobiel.van(p);
		final Vec3 parkeer = D2Plek.staan(p, "schelpenstad", "kroeg_parkeer");
		// Arrival is checked before any start logic and whether or not the riding flag is set:
		// being within 7 blocks of the parking spot, on foot or in the car, runs aankomst every
		// tick.
		if (parkeer != null && (D2Plek.dichtbij(p.position(), parkeer, 7f)
				|| auto != null && p.getVehicle() == auto
						&& D2Plek.dichtbij(auto.position(), parkeer, 7f))) {
			aankomst(p);
			return;
		}
		final Vec3 start = D2Plek.staan(p, "bikinibodem", "mobiel_start");
		if (!rijdt(p)) {
			// A player who is not riding and is more than 64 blocks from the start gets no setup
			// at all.
			if (start == null || p.position().distanceTo(start) > 64) {
				return;
			}
			// Bij het vertrekpunt: mobiel en wachters klaarzetten; dichtbij start de scène.
			if (auto == null || auto.position().distanceTo(start) > 12) {
				auto = zetAuto(p);
			}
			if (auto == null) {
				return;
			}
			wachters(p, auto);
			if (p.getVehicle() == auto
					|| p.position().distanceTo(auto.position()) <= 4.5) {
				SpD2Heen.speel(p, D2Scenes.RIT, "bikinibodem", "mobiel_start", Rit::instappen);
			}
			return;
		}
		final boolean rijdtNu = auto != null && p.getVehicle() == auto;
		if (rijdtNu) {
			meerijders(p, auto);
			babbel(p);
		} else {
			// Uitgestapt tijdens de rit: eenmalig melden.
			if (Boolean.TRUE.equals(REED.get(p.getUUID()))) {
				p.sendSystemMessage(Component.translatable("quest.guhs.einde2_sp_d2_heen.rit.uitgestapt")
						.withStyle(ChatFormatting.WHITE));
			}
			if (auto == null && start != null && D2Plek.dichtbij(p.position(), start, 10f)) {
				auto = zetAuto(p); // mobiel opnieuw bij de start
				p.sendSystemMessage(Component.translatable("quest.guhs.einde2_sp_d2_heen.rit.nieuw")
						.withStyle(ChatFormatting.WHITE));
			}
			if (auto != null && p.position().distanceTo(auto.position()) <= 6) {
				p.sendOverlayMessage(Component.translatable("quest.guhs.einde2_sp_d2_heen.rit.instappen")
						.withStyle(ChatFormatting.GOLD));
			} else if (auto == null || p.position().distanceTo(auto.position()) > 64) {
				weg(p); // ver weg: eigen wezens opruimen
			}
		}
		// Stored every tick so the next tick can see the change from riding to not riding.
		REED.put(p.getUUID(), rijdtNu);
	}

	/** Zet de mobiel op het startpunt; oude eigen wezens gaan eerst weg. */
	@Nullable
	static KnabbelburgermobielEntity zetAuto(final ServerPlayer p) {
		final Vec3 start = D2Plek.staan(p, "bikinibodem", "mobiel_start");
		final ServerLevel level = D2Plek.guheinde(p);
		if (start == null || level == null) {
			return null;
		}
		weg(p);
		return Knabbelburgermobiel.zet(level, start, YAW_START, p);
	}

	/** Instappen: rijdt-vlag zetten, speler in de mobiel en meerijders achterin. */
	static void instappen(final ServerPlayer p) {
		if (!SpD2Heen.opStap(p, 3)) {
			return;
		}
		KnabbelburgermobielEntity auto = Knabbelburgermobiel.van(p);
		if (auto == null) {
			auto = zetAuto(p);
		}
		if (auto == null) {
			return;
		}
		// This must run first. meerijders drops entities not riding the car from the list without
		// discarding them, so the waiting pair would otherwise stay in the world untracked.
		weg(p); // wachters weg, de meerijders komen ervoor in de plaats
		SpVerhaal.KROON_LIJN.vlag(p, RIJDT, true);
		if (p.getVehicle() != auto) {
			// The player is moved onto the car, 0.2 above it, before being seated.
			p.teleportTo(p.level(), auto.getX(), auto.getY() + 0.2D, auto.getZ(),
					Set.of(), auto.getYRot(), 0F, true);
			auto.stapIn(p);
		}
		meerijders(p, auto);
		// Marked as riding so that getting out on the next tick triggers the exit message.
		REED.put(p.getUUID(), true);
		VerhaalSync.sync(p);
	}

	/** Aankomst bij de kroeg: uitstappen, mobiel parkeren, kroegscène en daarna de volgende stap. */
	static void aankomst(final ServerPlayer p) {
		final Vec3 parkeer = D2Plek.staan(p, "schelpenstad", "kroeg_parkeer");
		final ServerLevel level = D2Plek.guheinde(p);
		if (parkeer == null || level == null) {
			return;
		}
		if (p.isPassenger()) {
			p.stopRiding();
		}
		weg(p);
		Knabbelburgermobiel.zet(level, parkeer, YAW_PARKEER, p);
		// Cleared so no exit message follows the forced dismount on arrival.
		REED.remove(p.getUUID());
		// The riding flag is cleared and the story advances only when the pub scene's callback
		// runs.
		SpD2Heen.speel(p, D2Scenes.KROEG, "schelpenstad", "kroeg_parkeer", q -> {
			SpVerhaal.KROON_LIJN.vlag(q, RIJDT, false);
			SpVerhaal.KROON_LIJN.verder(q, 3);
		});
	}

	/** Wachters naast de mobiel (de wachtende sponsgezin-wezens). */
	private static void wachters(final ServerPlayer p, final KnabbelburgermobielEntity auto) {
		final List<Entity> eigen = EIGEN.computeIfAbsent(p.getUUID(), u -> new ArrayList<>());
		eigen.removeIf(e -> !e.isAlive());
		// With two or more alive the pair is kept. With fewer, any survivor is discarded and both
		// are spawned again, so they always appear together.
		if (eigen.size() >= 2) {
			return;
		}
		eigen.forEach(Entity::discard);
		eigen.clear();
		// Twee wachters schuin achter de mobiel.
		Vec3 a = auto.position();
		eigen.add(wezen(p, E2SponsguhFeature.SPONSGUH.get().create(p.level(),
				EntitySpawnReason.TRIGGERED), a.add(-1.1D, 0D, -2.2D), 0f));
		eigen.add(wezen(p, E2SponsguhFeature.PATGUH.get().create(p.level(),
				EntitySpawnReason.TRIGGERED), a.add(1.1D, 0D, -2.2D), 0f));
		// create may return null, and such entries are dropped.
		eigen.removeIf(Objects::isNull);
	}

	/** Meerijders achterin de mobiel; zijn er minder dan twee, dan komen ze opnieuw. */
	private static void meerijders(final ServerPlayer p, final KnabbelburgermobielEntity auto) {
		final List<Entity> eigen = EIGEN.computeIfAbsent(p.getUUID(), u -> new ArrayList<>());
		// Passengers that have left this car are dropped from the list but not discarded.
		eigen.removeIf(e -> !e.isAlive() || e.getVehicle() != auto);
		if (eigen.size() >= 2) {
			return;
		}
		eigen.forEach(Entity::discard);
		eigen.clear();
		Vec3 a = auto.position();
		for (final SponsguhWezen w : new SponsguhWezen[] {
				E2SponsguhFeature.SPONSGUH.get().create(p.level(), EntitySpawnReason.TRIGGERED),
				E2SponsguhFeature.PATGUH.get().create(p.level(), EntitySpawnReason.TRIGGERED)}) {
			final Entity e = wezen(p, w, a, auto.getYRot());
			if (e != null && auto.zetMee(e)) {
				eigen.add(e);
			} else if (e != null) {
				e.discard(); // achterin vol: niet op straat laten staan
			}
		}
	}

	/** Zet een stilstaand eigen wezen op de plek in de wereld. */
	@Nullable
	private static Entity wezen(final ServerPlayer p, @Nullable final SponsguhWezen w,
			final Vec3 plek, final float yaw) {
		if (w == null) {
			return null;
		}
		w.snapTo(plek.x, plek.y, plek.z, yaw, 0f);
		w.setYHeadRot(yaw);
		w.zetStil(true);
		SpD2Heen.eigen(w, p);
		p.level().addFreshEntity(w);
		return w;
	}

	/** Babbels onderweg, elk een keer per plek. */
	private static void babbel(final ServerPlayer p) {
		// else-if allows at most one line per tick. eenmalig is only evaluated once the player is
		// near, so a line is used up only at its own spot.
		if (D2Plek.bij(p, "bikinibodem", "stadspoort", 8f)
				&& SpVerhaal.KROON_LIJN.eenmalig(p, "sp_d2_heen_rit_poort")) {
			p.sendSystemMessage(Component.translatable("quest.guhs.einde2_sp_d2_heen.rit.poort"));
		} else if (D2Plek.bij(p, "schelpenstad", "weg_naad", 8f)
				&& SpVerhaal.KROON_LIJN.eenmalig(p, "sp_d2_heen_rit_naad")) {
			p.sendSystemMessage(Component.translatable("quest.guhs.einde2_sp_d2_heen.rit.naad"));
		} else if (D2Plek.bij(p, "schelpenstad", "kroeg_parkeer", 30f)
				&& SpVerhaal.KROON_LIJN.eenmalig(p, "sp_d2_heen_rit_bijna")) {
			p.sendSystemMessage(Component.translatable("quest.guhs.einde2_sp_d2_heen.rit.bijna"));
		}
	}

	static void weg(final ServerPlayer p) {
		final List<Entity> eigen = EIGEN.remove(p.getUUID());
		if (eigen != null) {
			eigen.forEach(Entity::discard);
		}
	}

	/**
	 * Unlike weg, this also forgets the riding state from the previous tick.
	 */
	static void vergeet(final UUID u) {
		final List<Entity> eigen = EIGEN.remove(u);
		if (eigen != null) {
			eigen.forEach(Entity::discard);
		}
		REED.remove(u);
	}
}
