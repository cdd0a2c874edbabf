package nl.qualero.guhs.feature.bouwhulp.gereedschap;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.bouwhulp.keet.BouwNiveau;

/**
 * Een instelling op een gereedschap. De waarde wordt onder de key in
 * de instellingen-tag van de speler bewaard.
 */
public record Optie(
		String key,
		Soort soort,
		int min,
		Function<BouwNiveau, Integer> max,
		int standaard,
		List<String> keuzes,
		Predicate<CompoundTag> zichtbaar,
		BiFunction<Ctx, Integer, String> dicht
) {

	public enum Soort { KEUZE, GETAL, AAN_UIT, BLOK, MIX, TEKST }

	/** Context: speler voor ontgrendel-checks, niveau voor bereik. */
	public record Ctx(@Nullable ServerPlayer speler, BouwNiveau niveau) {}

	private static final Predicate<CompoundTag> ALTIJD = t -> true;
	private static final BiFunction<Ctx, Integer, String> OPEN = (c, i) -> null;

	public static Optie keuze(String key, List<String> keuzes, int standaard) {
		// The top choice is the last list index. An empty list gives -1 here. The default is not
		// checked against this range; Opties.schrijf caps it when showing.
		return new Optie(key, Soort.KEUZE, 0, n -> keuzes.size() - 1, standaard, keuzes, ALTIJD, OPEN);
	}

	public static Optie getal(String key, int min, int max, int standaard) {
		return new Optie(key, Soort.GETAL, min, n -> max, standaard, List.of(), ALTIJD, OPEN);
	}

	/** Bereik dat met het niveau meegroeit. */
	public static Optie getal(String key, int min, Function<BouwNiveau, Integer> max, int standaard) {
		return new Optie(key, Soort.GETAL, min, max, standaard, List.of(), ALTIJD, OPEN);
	}

	public static Optie aanUit(String key, boolean standaard) {
		// Stored as 1 or 0, so the range is 0 to 1.
		return new Optie(key, Soort.AAN_UIT, 0, n -> 1, standaard ? 1 : 0, List.of(), ALTIJD, OPEN);
	}

	public static Optie blok(String key) {
		return new Optie(key, Soort.BLOK, 0, n -> 0, 0, List.of(), ALTIJD, OPEN);
	}

	/** Een mengsel van blokken. */
	public static Optie mix(String key) {
		return new Optie(key, Soort.MIX, 0, n -> 0, 0, List.of(), ALTIJD, OPEN);
	}

	public static Optie tekst(String key, String standaard) {
		// The default text is kept as the only entry of keuzes, and the stored standaard of 0 is
		// not used. The 24 matches the length cut in Opties.zet.
		return new Optie(key, Soort.TEKST, 0, n -> 24, 0, List.of(standaard), ALTIJD, OPEN);
	}

	/** Toont deze optie alleen als de NBT zo is. */
	public Optie als(Predicate<CompoundTag> p) {
		// Returns a new record and leaves this one unchanged, so als and dicht must be chained to
		// keep both.
		return new Optie(key, soort, min, max, standaard, keuzes, p, dicht);
	}

	/** Geeft per keuze een reden waarom die dicht is, of null als hij open is. */
	public Optie dicht(BiFunction<Ctx, Integer, String> d) {
		return new Optie(key, soort, min, max, standaard, keuzes, zichtbaar, d);
	}

	public int waarde(CompoundTag t) {
		// Gives standaard when the key is absent from the tag.
		return t.getIntOr(key, standaard);
	}

	/** Waarom deze waarde nu niet kan, of null als hij open is. */
	@Nullable
	public String waarom(Ctx c, int i) {
		return dicht.apply(c, i);
	}

}
