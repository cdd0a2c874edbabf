package nl.qualero.guhs.feature.blub;

import java.util.Locale;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

import nl.qualero.guhs.Guhs;

/**
 * De geluiden van BlubGuh. Elk geluid heeft een eigen volume en een eigen pitch-variatie-bereik
 * (<code>variatie</code>). Bij een baby klinkt alles hoger.
 */
public enum BlubGeluid {
	IDLE(0.60f, 0.10f),
	HUPPELEN(0.25f, 0.15f),
	LANDEN(0.40f, 0.10f),
	SQUISH(0.80f, 0.12f),
	BLIJ(0.70f, 0.12f),
	SCHRIK(0.80f, 0.08f),
	NIEUWSGIERIG(0.50f, 0.10f),
	ETEN(0.60f, 0.10f),
	GETEMD(0.90f, 0.00f),
	BABY(0.90f, 0.05f),
	SLAPEN(0.28f, 0.05f),
	WAKKER(0.60f, 0.08f),
	BELLEN(0.40f, 0.15f),
	PLAS(0.50f, 0.15f),
	UITSCHUDDEN(0.60f, 0.08f),
	LIEDJE(0.90f, 0.00f),
	VERSTOPPEN(0.70f, 0.05f),
	VERSTOPT_PIEP(0.25f, 0.10f),
	GEVONDEN(1.00f, 0.05f),
	TRUC_ZIT(0.60f, 0.05f),
	TRUC_RONDJE(0.70f, 0.05f),
	TRUC_DOOD(0.70f, 0.05f),
	TRUC_OP(0.70f, 0.05f),
	TRUC_SPRONG(0.80f, 0.05f),
	HUPSEN(0.50f, 0.00f),
	TIKKERTJE(0.70f, 0.10f),
	DELEN(0.60f, 0.08f),
	SCHOUDER_OP(0.80f, 0.00f),
	SCHOUDER_AF(0.80f, 0.00f),
	OPPAKKEN(0.80f, 0.00f),
	NEERZETTEN(0.80f, 0.00f),
	STRIKJE(0.70f, 0.05f),
	GLINSTER(0.20f, 0.20f),
	WEG(0.80f, 0.00f),
	KNUFFEL_GUH(0.80f, 0.08f),
	KLUS_BESPROEIEN(0.50f, 0.12f),
	KLUS_BEZORGEN(0.70f, 0.08f),
	KLUS_ZINGEN(0.90f, 0.00f),
	KLUS_BADDEREN(0.60f, 0.10f),

	/**
	 * With the semicolon on its own line, a new constant can be added with a trailing comma.
	 */
	;

	/** Pitch-factor waarmee een baby-BlubGuh hoger klinkt. */
	public static final float BABY_TOON = 1.3f;

	public final String id;
	/** Het volume waarmee dit geluid speelt. */
	public final float volume;
	/**
	 * The largest relative pitch deviation. 0 makes the sound play at exactly the requested toon.
	 */
	public final float variatie;
	final DeferredHolder<SoundEvent, SoundEvent> event;

	BlubGeluid(float volume, float variatie) {
		// Locale.ROOT keeps the lowercasing independent of the system locale, so TRUC_ZIT always
		// becomes "truc_zit" and the sound is named "blubguh.truc_zit".
		this.id = name().toLowerCase(java.util.Locale.ROOT);
		this.volume = volume;
		this.variatie = variatie;
		this.event = BlubFeature.SOUNDS.register("blubguh." + id,
				() -> SoundEvent.createVariableRangeEvent(Guhs.id("blubguh." + id)));
	}

	public SoundEvent get() {
		return event.get();
	}

	/** Speel dit geluid op een BlubGuh-entiteit, met een willekeurige pitch. */
	public void speel(BlubGuhEntity blub) {
		speel(blub, 1f);
	}

	public void speel(BlubGuhEntity blub, float toon) {
		// The difference of two uniform floats falls between -1 and 1 and clusters around 0. With
		// variatie 0.10 and toon 1, the pitch lands between 0.9 and 1.1. For a baby it lands
		// between 1.17 and 1.43.
		float pitch = toon * (1f + (blub.getRandom().nextFloat() - blub.getRandom().nextFloat()) * variatie)
				* (blub.isBaby() ? BABY_TOON : 1f);
		blub.playSound(get(), volume, pitch);
	}
}
