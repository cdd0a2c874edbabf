package nl.qualero.guhs.feature.safari.camera;

import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * Een genomen foto: welk dier, wat het deed, en de punten die de foto waard is.
 */
public record Foto(String soort, String variant, String zone, String actie, boolean slaapt, boolean baby,
				   boolean water, int zelfde, int soorten, int afstand, int midden, int actiePunt,
				   int extra) {

	/**
	 * Hoe goed de foto is: punten voor afstand, midden in beeld, actie en extra.
	 */
	public int punten() {
		// Kind, zone, sleeping, water and the animal counts add nothing here. They only feed the
		// tag and the caption.
		return afstand + midden + actiePunt + extra;
	}

	public int sterren() {
		int p = punten();
		// For example, 0 or 1 point gives 1 star, 2 or 3 give 2, and 5 gives 3.
		return p <= 1 ? 1 : p <= 3 ? 2 : 3;
	}

	public String actieWoord() {
		// Sleeping overrides any other action, while null, idle and walk give no action word.
		if (slaapt) {
			return "slaap";
		}
		return actie == null || actie.equals("idle") || actie.equals("walk") ? "" : actie;
	}

	public CompoundTag tag(long dag, String fotograaf) {
		var t = new CompoundTag();
		t.putString("Soort", soort);
		t.putString("Variant", variant);
		t.putString("Actie", actieWoord());
		t.putBoolean("Baby", baby);
		// Close, family and together each need a value of at least 2; a value of 1 leaves the flag
		// false.
		t.putBoolean("Dichtbij", afstand >= 2);
		t.putBoolean("Familie", zelfde >= 2);
		t.putBoolean("Samen", soorten >= 2);
		t.putInt("Sterren", sterren());
		t.putLong("Dag", dag);
		t.putString("Fotograaf", fotograaf);
		return t;
	}

	/**
	 * Zegt of er een vertaling voor een sleutel bestaat. Staat die er niet, dan wordt het woord weggelaten.
	 */
	public static final class Teksten {
		/**
		 * Until it is replaced, every key counts as existing, so the action word is always shown.
		 */
		public static volatile Predicate<String> bestaat = k -> true;

		static boolean bestaat(String key) {
			return bestaat.test(key);
		}

		private Teksten() {
		}
	}

	/**
	 * Het onderschrift op de afdruk: één zin, gekozen naar het aantal sterren.
	 */
	public static Component onderschrift(CompoundTag t) {
		String soort = t.getStringOr("Soort", "");
		// The value is clamped to 1 to 3 so a missing or out-of-range value still picks one of the
		// zin.1 to zin.3 sentences.
		int sterren = Math.max(1, Math.min(3, t.getIntOr("Sterren", 1)));

		String actie = t.getStringOr("Actie", "");
		String actieKey = "gui.guhs.safari.foto.actie." + actie;
		// Zonder vertaling voor de actie blijft het bijwoord leeg.
		Component bijwoord = !actie.isEmpty() && Teksten.bestaat(actieKey)
				? Component.translatable(actieKey).append(" ") : Component.empty();

		Component dier = Component.translatable(
				t.getBooleanOr("Baby", false) ? "gui.guhs.safari.foto.baby" : "gui.guhs.safari.foto.dier",
				bijwoord, Component.translatable("gui.guhs.safari.foto.naam." + soort));

		// Only the first true flag is used, in the order night, family, together, close; with none
		// the part stays empty.
		Component waar = t.getBooleanOr("Nacht", false) ? Component.translatable("gui.guhs.safari.foto.nacht")
				: t.getBooleanOr("Familie", false) ? Component.translatable("gui.guhs.safari.foto.familie")
				: t.getBooleanOr("Samen", false) ? Component.translatable("gui.guhs.safari.foto.samen")
				: t.getBooleanOr("Dichtbij", false) ? Component.translatable("gui.guhs.safari.foto.dichtbij")
				: Component.empty();

		return Component.translatable("gui.guhs.safari.foto.zin." + sterren, dier, waar);
	}
}
