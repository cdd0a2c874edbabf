/*
 * Stores per-player zone-3 currencies as ints in one CompoundTag, "z3systemen", and computes day
 * and week keys whose day boundary is 06:00 Amsterdam time. Every date calculation reads the time
 * from KLOK, so replacing KLOK shifts all of them together. The penning helpers never store a
 * negative balance.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.systemen;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.IsoFields;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/** Zone-3 spelersdata (penningen, veren) en de dagelijkse resettijd. */
public final class Z3Data {
	public static final ZoneId TIJDZONE = ZoneId.of("Europe/Amsterdam");
	public static final int RESET_UUR = 6;

	/** Vervangbare klok; standaard de huidige tijd in TIJDZONE. */
	public static volatile Supplier<ZonedDateTime> KLOK = () -> ZonedDateTime.now(TIJDZONE);

	private Z3Data() {}

	public static CompoundTag tag(Player p) { return nl.qualero.guhs.feature.vadsrijk.kern.Spelers.data(p).extra("z3systemen"); }

	/**
	 * Shifting back by RESET_UUR makes 05:30 count as the previous date and 06:00 as the current
	 * one.
	 */
	public static LocalDate resetDag(ZonedDateTime t) { return t.withZoneSameInstant(TIJDZONE).minusHours(RESET_UUR).toLocalDate(); }
	public static String dag() { return resetDag(KLOK.get()).toString(); }
	/**
	 * Combines the ISO week-based year with a week number that is not zero-padded, so week 5 ends
	 * in "-W5".
	 */
	public static String week() { LocalDate d = resetDag(KLOK.get()); return d.get(IsoFields.WEEK_BASED_YEAR) + "-W" + d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR); }
	/**
	 * If 06:00 today has already passed or is now, the next reset is 06:00 tomorrow. At 05:59:00
	 * the method returns 60.
	 */
	public static long secondenTotReset() { ZonedDateTime nu = KLOK.get().withZoneSameInstant(TIJDZONE); ZonedDateTime volgende = nu.toLocalDate().atTime(RESET_UUR, 0).atZone(TIJDZONE); if (!volgende.isAfter(nu)) volgende = nu.toLocalDate().plusDays(1).atTime(RESET_UUR, 0).atZone(TIJDZONE); return Math.max(0, Duration.between(nu, volgende).getSeconds()); }
	static DayOfWeek weekdag() { return resetDag(KLOK.get()).getDayOfWeek(); }

	public static int penningen(Player p) { return tag(p).getIntOr("penningen", 0); }
	/**
	 * The result is clamped at 0, so a negative n can lower the balance but never below zero.
	 */
	public static void geefPenningen(Player p, int n) { tag(p).putInt("penningen", Math.max(0, penningen(p) + n)); }
	/**
	 * If the balance is too small, nothing changes and the method returns false.
	 */
	public static boolean neemPenningen(Player p, int n) { if (penningen(p) < n) return false; tag(p).putInt("penningen", penningen(p) - n); return true; }

	public static int veren(Player p) { return tag(p).getIntOr("veren", 0); }
	static void zetVeren(Player p, int n) { tag(p).putInt("veren", Math.max(0, n)); }
}
