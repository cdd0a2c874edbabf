package nl.qualero.guhs.feature.vadsrijk.zone2.systemen;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;

/**
 * Bevroren: bevroren mobs bewegen trager, zware klappen op een bevroren doelwit
 * doen meer schade. Spelers krijgen lagere loop- en aanvalssnelheid en kunnen na
 * ontdooien tijdelijk immuun zijn.
 */
public final class Bevroren {
	private Bevroren() {}

	/** +30% schade van zware klappen op een bevroren doelwit. */
	public static final double ZWAAR_EXTRA = 0.30D;
	/** Stat-verlaging voor bevroren spelers. */
	public static final double LOOP_SPELER = -30D;
	public static final double AANVAL_SPELER = -15D;
	/** Bewegingsverlaging voor bevroren mobs. */
	public static final double LOOP_MOB = -0.45D;

	/** Wapensoorten waarvan basisaanvallen als zwaar tellen. */
	public static final Set<String> ZWARE_SOORTEN = Set.of("hamer", "kruisboog");

	/** Id van de bewegingsmodifier op bevroren mobs. */
	private static final Identifier MOD_ID = Guhs.id("vr_z2_bevroren");
	/**
	 * The weak keys let unloaded mobs be collected. tick() takes the modifier off once the status
	 * is gone.
	 */
	private static final Map<LivingEntity, Boolean> TRAAG = new WeakHashMap<>(); // mobs met de modifier
	/**
	 * Expired entries stay in the map; immuun() compares them against the current time.
	 */
	private static final Map<UUID, Long> IMMUUN = new HashMap<>(); // spelers: immuun tot deze gametijd

	static void init() {
		Spelers.EXTRA_STATS.add(Bevroren::spelerStats);
		Schade.VOOR_KLAP.add(Bevroren::voorKlap);
		Schade.NA_KLAP.add(Bevroren::naKlap);
		Haken.STATUS.add((entiteit, status) -> {
			// A freeze applied to an immune player by any route is wiped straight away.
			if (status == Status.BEVROREN && entiteit instanceof ServerPlayer speler && immuun(speler)) {
				Statussen.wis(speler, Status.BEVROREN);
			} else if (status == Status.BEVROREN && entiteit instanceof VadsrijkMob && !TRAAG.containsKey(entiteit)) {
				// mob trager laten bewegen
				AttributeInstance t = entiteit.getAttribute(Attributes.MOVEMENT_SPEED);
				// The modifier is added only once per mob, even if the status is reapplied.
				if (t != null && t.getModifier(MOD_ID) == null) {
					// ADD_MULTIPLIED_TOTAL with -0.45 scales the final speed by 0.55, e.g. 0.25 →
					// 0.1375.
					t.addTransientModifier(new AttributeModifier(MOD_ID, LOOP_MOB, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
				}
				TRAAG.put(entiteit, true);
			}
		});
	}

	/** Bevries een doelwit; immune spelers worden overgeslagen. */
	public static void geef(LivingEntity doelwit, int duurTicks, @Nullable LivingEntity bron) {
		if (doelwit instanceof ServerPlayer speler && immuun(speler)) {
			return;
		}
		var level = doelwit.level();
		// This is read before refreezing, so sound and particles play only when the target goes
		// from not frozen to frozen.
		boolean al = Statussen.heeft(doelwit, Status.BEVROREN);
		Statussen.geef(doelwit, Status.BEVROREN, duurTicks, 1D, bron);
		if (!al && level instanceof ServerLevel sl) { // alleen bij nieuw bevriezen
			sl.playSound(null, doelwit.blockPosition(), SoundEvents.GLASS_PLACE,
					SoundSource.HOSTILE, 0.7f, 1.6f);
			sl.sendParticles(ParticleTypes.SNOWFLAKE,
					doelwit.getX(), doelwit.getY() + doelwit.getBbHeight() * 0.5D,
					doelwit.getZ(), 14, 0.35D, 0.4D, 0.35D, 0.02D);
		}
	}

	public static boolean heeft(LivingEntity doelwit) {
		return Statussen.heeft(doelwit, Status.BEVROREN);
	}

	public static boolean immuun(ServerPlayer speler) {
		Long tot = IMMUUN.get(speler.getUUID());
		// No entry means not immune. The stored tick itself no longer counts as immune.
		return tot != null && tot > speler.level().getGameTime();
	}

	/** Ontdooit de speler en maakt hem een aantal ticks immuun. */
	public static void ontdooi(ServerPlayer speler, int immuniteitsTicks) {
		Statussen.wis(speler, Status.BEVROREN);
		// For example, at game time 1000 with 100 ticks, the player is immune through tick 1099.
		IMMUUN.put(speler.getUUID(), speler.level().getGameTime() + immuniteitsTicks);
	}

	// --- stat-verlaging voor bevroren spelers ---

	static Stats spelerStats(ServerPlayer speler) {
		// Null means there are no extra stats while the player is not frozen.
		return heeft(speler) ? Stats.van(Stat.LOOPSNELHEID, LOOP_SPELER, Stat.AANVALSSNELHEID, AANVAL_SPELER) : null;
	}

	// --- zware klappen en de extra schade op bevroren doelen ---

	public static boolean zwaar(Schade.Klap klap) {
		// WAAR hits are never heavy.
		if (klap.soort() == Schade.Soort.WAAR) {
			return false;
		}
		String id = klap.skillId() == null ? "" : klap.skillId();
		// A basic attack is heavy only with a weapon whose base type is hamer or kruisboog, or
		// whose type is "pluishamer". No weapon or no base type means it is not heavy.
		if (id.startsWith("basis")) {
			if (klap.bron() instanceof ServerPlayer bron) {
				Uitrusting wapen = Spelers.wapen(bron);
				return wapen != null && wapen.basisType() != null
						&& (ZWARE_SOORTEN.contains(wapen.basisType().soort()) || wapen.type().equals("pluishamer"));
			}
			return false;
		}
		// Every other non-empty skill id is heavy, except mob, status, val and omgeving.
		return !id.equals("mob") && !id.equals("status")
				&& !id.equals("val") && !id.equals("omgeving") && !id.isEmpty(); // overige skills tellen als zwaar
	}

	static double voorKlap(Schade.Klap klap, double schade) {
		// For example, a heavy hit of 100 on a frozen target becomes 130.
		return klap.doel() != null && heeft(klap.doel()) && zwaar(klap) ? schade * (1D + ZWAAR_EXTRA) : schade;
	}

	// --- kans om het doelwit te bevriezen via Kristallen ---

	static void naKlap(Schade.Uitkomst uitkomst) {
		var klap = uitkomst.klap();
		if (uitkomst.schade() <= 0D || !(klap.bron() instanceof ServerPlayer speler)
				|| !(klap.doel() instanceof VadsrijkMob) || klap.soort() == Schade.Soort.WAAR) {
			return;
		}
		double kans = Kristallen.ijsKans(speler);
		// The chance is a percentage, so 15 gives a 15% chance per hit to freeze for 40 ticks.
		if (kans > 0D && speler.getRandom().nextDouble() * 100D < kans) {
			geef(klap.doel(), 40, speler);
		}
	}

	// --- elke 5 ticks: modifier opruimen of deeltjes tonen ---

	static void tick(MinecraftServer server) {
		// This runs only on every 5th server tick.
		if (server.getTickCount() % 5 != 0) return;
		Iterator<LivingEntity> it = TRAAG.keySet().iterator();
		while (it.hasNext()) {
			LivingEntity levend = it.next();
			if (levend == null) {
				it.remove();
				continue;
			}
			// Removed or thawed mobs lose the speed modifier and leave the map. Mobs that are
			// still frozen show particles.
			if (levend.isRemoved() || !heeft(levend)) {
				AttributeInstance t = levend.getAttribute(Attributes.MOVEMENT_SPEED);
				if (t != null) {
					t.removeModifier(MOD_ID);
				}
				it.remove();
			} else if (levend.level() instanceof ServerLevel sl) {
				// teken dat de mob nog bevroren is
				sl.sendParticles(ParticleTypes.SNOWFLAKE,
						levend.getX(), levend.getY() + levend.getBbHeight() * 0.6D, levend.getZ(),
						2, 0.3D, 0.3D, 0.3D, 0D);
			}
		}
	}

}
