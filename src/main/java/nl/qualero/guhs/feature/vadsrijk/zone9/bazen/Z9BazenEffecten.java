/*
 * Hooks zone 9 boss gear into the shared damage pipeline. `voorKlap` scales each hit before it
 * lands: weapon bonuses apply when a player inside Vadsrijk hits a `VadsrijkMob`, and head and
 * cape pieces lower damage taken by a player there. `naKlap` runs after a landed hit and may fire
 * an extra hit tagged `NIES`. Both methods skip `NIES` and `status` hits, so the extra hit gets no
 * bonus and cannot set off another one. Cooldowns live in one shared map, keyed by player UUID
 * plus effect name.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.bazen;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;

import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Sieraden;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;

/**
 * De effecten van de zone 9-bazenuitrusting.
 *
 * <p>De breinaald ({@code z9baas_breinaald}) geeft hooguit eens per 12 s
 * +38 % schade, de kluwenstaf ({@code z9baas_kluwenstaf}) +9 % op
 * elementaire klappen, de niesboog ({@code z9baas_niesboog}) heeft 15 % kans
 * op een extra afstandsklap van 30 %. De slaapmuts ({@code z9baas_slaapmuts})
 * vangt 8 % van een klap van een baas af, de sjaal ({@code z9baas_sjaal})
 * 8 % in Z9.</p>
 */
public final class Z9BazenEffecten {

	public static final String NIES = "z9_niesje";

	/** Afkoeltijden per sleutel (speler + effect), tot welke speltick. */
	private static final Map<String, Long> AFKOEL = new ConcurrentHashMap<>();

	private Z9BazenEffecten() {
	}

	public static void register() {
		Schade.VOOR_KLAP.add((Schade.Aanpasser) Z9BazenEffecten::voorKlap);
		Schade.NA_KLAP.add((Consumer<Schade.Uitkomst>) Z9BazenEffecten::naKlap);
	}

	/**
	 * Returns "" rather than null when there is no weapon or it is `verpluisd`, so the `switch`
	 * and `equals` calls below fall through to no effect.
	 */
	private static String wapen(final ServerPlayer p) {
		final Uitrusting u = Spelers.wapen(p);
		return u == null || u.verpluisd() ? "" : u.type();
	}

	/** Afkoelslot: true en opnieuw zetten als de afkoeltijd voorbij is. */
	private static boolean klaar(final String key, final long nu, final long ticks) {
		// A missing key reads as 0, so the first use is always ready.
		final long tot = AFKOEL.getOrDefault(key, 0L);
		// Blocks only while the end tick is still ahead and no more than `ticks` away; an end
		// further off than that is treated as stale and reset. Example: armed at 1000 with 240
		// gives 1240; at 1100 it blocks, and at 1240 it passes and re-arms to 1480.
		if (nu < tot && tot - nu <= ticks) return false;
		AFKOEL.put(key, nu + ticks);
		return true;
	}

	private static double voorKlap(final Schade.Klap k, double n) {
		// Status ticks and the extra niesboog hit pass through unchanged.
		if ("status".equals(k.skillId()) || NIES.equals(k.skillId())) return n;

		if (k.bron() instanceof final ServerPlayer speler
				&& Vadsrijk.in(speler) && k.doel() instanceof VadsrijkMob
				&& speler.level() instanceof final ServerLevel level) {
			switch (wapen(speler)) {
				// The cooldown is spent on the hit that gets the ×1.38, so the breinaald bonus
				// lands at most once per 240 ticks per player.
				case "z9baas_breinaald" -> n *= klaar(speler.getUUID() + "breinaald",
						level.getGameTime(), 12 * 20L) ? 1.38 : 1.0;
				// Only hits with a real element, not null and not `GEEN`, get ×1.09.
				case "z9baas_kluwenstaf" -> n *= k.element() != null && k.element() != Element.GEEN
						? 1.09 : 1.0;
				default -> {
				}
			}
		}

		// Reductions stack by multiplying: a boss hit in Z9 with both pieces gives 0.92 × 0.92 =
		// 0.8464, about 15 % less.
		if (k.doel() instanceof final ServerPlayer speler && Vadsrijk.in(speler)) {
			if (k.bron() instanceof VadsrijkBaas) {
				final Uitrusting hoed = Rollen.van(speler.getItemBySlot(EquipmentSlot.HEAD));
				// The hat only counts when its level is at or below the player's level.
				if (hoed != null && !hoed.verpluisd() && hoed.level() <= Spelers.level(speler)) {
					if ("z9baas_slaapmuts".equals(hoed.type())) n *= 0.92;
				}
			}
			final Uitrusting cape = Rollen.van(Sieraden.get(speler, Slot.CAPE));
			if (cape != null && !cape.verpluisd()
					&& "z9baas_sjaal".equals(cape.type())
					&& VadsrijkZones.zoneVan(speler.getX(), speler.getY(), speler.getZ()) == VadsrijkZones.Zone.Z9) {
				n *= 0.92;
			}
		}

		return n;
	}

	private static void naKlap(final Schade.Uitkomst u) {
		final Schade.Klap k = u.klap();
		// Zero-damage hits, and the tagged hits themselves, never trigger a follow-up, which
		// prevents a chain of extra hits.
		if (u.schade() <= 0 || NIES.equals(k.skillId()) || "status".equals(k.skillId())) return;
		if (!(k.bron() instanceof final ServerPlayer speler)
				|| !(k.doel() instanceof final VadsrijkMob mob)
				|| !(speler.level() instanceof final ServerLevel level)
				|| !Vadsrijk.in(speler) || mob.geplofd()) {
			return;
		}
		if (!"z9baas_niesboog".equals(wapen(speler))) return;
		// Passes only when the roll is below 0.15, a 15 % chance.
		if (speler.getRandom().nextDouble() >= 0.15) return;

		level.sendParticles(ParticleTypes.CLOUD, mob.getX(), mob.getY() + mob.getBbHeight() * 0.7,
				mob.getZ(), 10, 0.3, 0.3, 0.3, 0.05);

		// The extra hit is 30 % of the damage that landed, with the same element, as a ranged hit:
		// 200 gives 60.
		Schade.doe(new Schade.Klap(speler, mob, u.schade() * 0.30, k.element(),
				Schade.Soort.AFSTAND, false, Z9BazenEffecten.NIES));
	}
}
