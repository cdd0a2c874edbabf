package nl.qualero.guhs.feature.einde2.bouwaarde;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import nl.qualero.guhs.feature.einde2.Plekken;

/** De vaste kool-plekjes in Ba Sing Guh: eerst beide lagen (heel/kapot), dan de gekozen laag. */
public final class Koolkraam {

	/**
	 * Number of kool spots.
	 */
	public static final int SPOTS = 3;

	public static final String HEEL = "koolkraam_heel";
	public static final String KAPOT = "koolkraam_kapot";

	public enum Staat {WEG, HEEL, KAPOT}

	private Koolkraam() {}

	/**
	 * The spot name is "koolkraam_" followed by the index, with no range check; an unknown index
	 * gives whatever Plekken returns for that name.
	 */
	public static @Nullable Plekken.Plek plek(int index) {
		return Plekken.plek("ba_sing_guh", "koolkraam_" + index);
	}

	public static @Nullable BlockPos hoek(ServerLevel guheinde, int index) {
		return Plekken.wereld(guheinde, "ba_sing_guh", "koolkraam_" + index);
	}

	/** Zet een spot in de gekozen staat. Geeft {@code false} als de plek of een laag ontbreekt
	 *  of een laag mislukt. */
	public static boolean zet(ServerLevel guheinde, int index, Staat staat) {
		BlockPos hoek = hoek(guheinde, index);
		return hoek != null && zet(guheinde, hoek, staat);
	}

	public static boolean zet(ServerLevel level, BlockPos hoek, Staat staat) {
		Plekken.Blad blad = Plekken.blad("ba_sing_guh");
		Plekken.Laag heel = blad.lagen().get(HEEL);
		Plekken.Laag kapot = blad.lagen().get(KAPOT);
		// Both layers must exist on the sheet. If either is missing, nothing is placed and false
		// is returned.
		if (heel == null || kapot == null) return false;
		// The non-short-circuit &= still runs every layer call after a failure. The result only
		// reports whether any call failed.
		boolean ok = true;
		// Eerst beide lagen, dan pas de gekozen laag.
		ok &= Plekken.laag(level, heel, hoek, true);
		ok &= Plekken.laag(level, kapot, hoek, true);
		// For WEG only the two shared calls run, so no chosen layer is placed.
		if (staat != Staat.WEG) {
			ok &= Plekken.laag(level, staat == Staat.HEEL ? heel : kapot, hoek, false);
		}
		return ok;
	}
}
