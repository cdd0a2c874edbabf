package nl.qualero.guhs.feature.vadsrijk.voltooiing;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;

/**
 * Het Voltooiingsboek: per zone een lijst dingen, met mijlpalen op
 * 25/50/75/100 procent en een beloning zodra een zone vol is.
 *
 * De <em>staat</em> per ding komt niet van hier maar van de feature
 * zelf; dit register bouwt de lijst, telt en tekent.
 */
public final class Voltooiing {
	/**
	 * Static registry only; it is never instantiated.
	 */
	private Voltooiing() {}

	/**
	 * The client receives Staat by ordinal in the "s" byte of schermData, so reordering these
	 * constants changes what it shows.
	 */
	public enum Staat { NIETS, BEZIG, KLAAR }

	/**
	 * Eén te doen ding. De staat-functie geeft de waarheid op dit
	 * moment.
	 *
	 * @param plek een plek op de kaart, of null
	 * @param los  telt níet mee voor zone-%
	 */
	public record Ding(String id, String naamKey, String naamArg, String hintKey, String hintArg, boolean geheim,
			Function<ServerPlayer, Staat> staat, @Nullable BlockPos plek, boolean los) {
		/**
		 * Shorthand for a thing that counts toward the zone percentage (los = false).
		 */
		public Ding(String id, String naamKey, String naamArg, String hintKey, String hintArg, boolean geheim,
				Function<ServerPlayer, Staat> staat, @Nullable BlockPos plek) {
			this(id, naamKey, naamArg, hintKey, hintArg, geheim, staat, plek, false);
		}
	}

	/**
	 * Eén rij dingen binnen een zone.
	 *
	 * @param later telt níet mee voor zone-%
	 */
	public record Categorie(String id, String naamKey, String icoon, List<Ding> dingen, boolean later) {
		public Categorie(String id, String naamKey, String icoon, List<Ding> dingen) {
			this(id, naamKey, icoon, dingen, false);
		}
	}

	/** Eén zone in het boek; {@code bouw} levert de rijen. */
	public record ZoneBoek(String id, String naamKey, String titelId, long beloning, Supplier<List<Categorie>> bouw) {}

	/** Hoeveel dingen klaar zijn van het totaal. */
	public record Telling(int klaar, int totaal) {
		/**
		 * Floors rather than rounds, so 2 of 3 gives 66, not 67. An empty list counts as 100.
		 */
		public int procent() { return totaal == 0 ? 100 : (int) Math.floor(100.0 * klaar / totaal); }
		/**
		 * With totaal 0 this is already true, but controleer skips zones with klaar 0, so an empty
		 * zone is never rewarded there.
		 */
		public boolean vol()  { return klaar >= totaal; }
	}

	/** Alle zone-boeken op id. */
	private static final Map<String, ZoneBoek> ZONES = Collections.synchronizedMap(new java.util.LinkedHashMap<>());
	/**
	 * Keyed by the record, whose equality includes the supplier, so invalidation removes by id to
	 * also catch older records registered under the same id.
	 */
	private static final Map<ZoneBoek, List<Categorie>> GEBOUWD = new ConcurrentHashMap<>();

	/**
	 * Re-registering an id replaces the book and drops its cached rows, so the new supplier is
	 * used on the next lookup.
	 */
	public static ZoneBoek registreer(ZoneBoek z) {
		ZONES.put(z.id(), z);
		GEBOUWD.keySet().removeIf(k -> k.id().equals(z.id()));
		nl.qualero.guhs.feature.vadsrijk.voltooiing.VoltooiingTitels.registreer(z);
		return z;
	}

	/**
	 * Returns a sorted snapshot taken under the map's lock. Iterating a synchronizedMap without
	 * that lock is unsafe. Every walk over zones uses this id order.
	 */
	public static List<ZoneBoek> zones() {
		synchronized (ZONES) {
			return ZONES.values().stream().sorted(Comparator.comparing(ZoneBoek::id)).toList();
		}
	}

	/** Gooit alle gebouwde rijen weg; ze worden bij de volgende vraag opnieuw gebouwd. */
	public static void ververs() { GEBOUWD.clear(); }

	/** Per zone een voorwaarde om het boek te zien; zonder voorwaarde
	 *  is het altijd zichtbaar. */
	public static final Map<String, Predicate<ServerPlayer>> VERBORGEN = new ConcurrentHashMap<>();
	public static boolean zichtbaar(ServerPlayer p, ZoneBoek z) {
		Predicate<ServerPlayer> f = VERBORGEN.get(z.id());
		return f == null || f.test(p);
	}

	/** Eén gegeven zone-boek. */
	public static @Nullable ZoneBoek zone(String id) { return ZONES.get(id); }

	/** De gebouwde rijen van een boek — één keer, want de
	 *  voortgang-functies vragen ze per speler per blik. Wie een
	 *  boek toevoegt, ververst. */
	public static List<Categorie> categorieen(ZoneBoek z) {
		// Extra suppliers are called only when a build happens, not on every lookup. List.copyOf
		// rejects a null row and makes the result unmodifiable.
		return GEBOUWD.computeIfAbsent(z, zz -> {
			List<Categorie> cs = new ArrayList<>(zz.bouw().get());
			for (Supplier<Categorie> extra : EXTRA.getOrDefault(zz.id(), List.of())) {
				cs.add(extra.get());
			}
			return List.copyOf(cs);
		});
	}

	/**
	 * Extra rijen naast de gebouwde, per zone. De rij verschijnt bij
	 * de volgende blik op het boek.
	 */
	private static final Map<String, java.util.List<Supplier<Categorie>>> EXTRA = new ConcurrentHashMap<>();
	public static void extraCategorie(String zoneId, Supplier<Categorie> c) {
		// Adding a row invalidates the cache for that zone, so the row shows up on the next build.
		EXTRA.computeIfAbsent(zoneId, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(c);
		GEBOUWD.keySet().removeIf(z -> z.id().equals(zoneId));
	}
	public static void herbouw(String zoneId) {
		GEBOUWD.keySet().removeIf(z -> z.id().equals(zoneId));
	}

	/**
	 * Per zone een haak die de tag van elk ding nog kan aanvullen.
	 */
	@FunctionalInterface
	public interface RijHaak { void rij(ServerPlayer p, Categorie c, Ding d, CompoundTag mapje); }
	public static final Map<String, RijHaak> RIJ_HAAK = new ConcurrentHashMap<>();

	/**
	 * Mag de held deze rij al zien? Sleutel is "zone-id/rij-id"; een
	 * rij zonder regel is altijd zichtbaar.
	 */
	public static final Map<String, Predicate<ServerPlayer>> CATEGORIE_ZICHTBAAR = new ConcurrentHashMap<>();

	/** Wat de waarheid is op dit moment. Een fout in de staat-functie
	 *  telt als NIETS. */
	public static Staat staat(ServerPlayer p, Ding d) {
		// Only RuntimeException is caught. An Error from the state function propagates.
		try {
			Staat s = d.staat().apply(p);
			return s == null ? Staat.NIETS : s;
		} catch (RuntimeException e) {
			return Staat.NIETS;
		}
	}

	/**
	 * Counts every thing in the row, including loose ones. Only the zone total leaves those out.
	 */
	public static Telling tel(ServerPlayer p, Categorie c) {
		int klaar = 0;
		for (Ding d : c.dingen()) if (staat(p, d) == Staat.KLAAR) klaar++;
		return new Telling(klaar, c.dingen().size());
	}

	/** De vorderingsbalk van een zone — latere rijen en losse dingen
	 *  tellen niet mee. */
	public static Telling tel(ServerPlayer p, ZoneBoek z) {
		// Skips later rows and loose things, unlike tel(p, c). Example: rows of 4 and 2 things,
		// one later, one loose among the 4: totaal is 3.
		int klaar = 0, totaal = 0;
		for (Categorie c : categorieen(z)) {
			if (c.later()) continue;
			for (Ding d : c.dingen()) {
				if (d.los()) continue;
				totaal++;
				if (staat(p, d) == Staat.KLAAR) klaar++;
			}
		}
		return new Telling(klaar, totaal);
	}

	/** De drempels in procenten. */
	public static final int[] MIJLPALEN = {0, 25, 50, 75, 100};

	/** Index van de hoogste bereikte drempel. */
	public static int mijlpaalVoor(int pct) {
		// Returns an index into MIJLPALEN, not a percentage. 49 gives 1 (25%), 100 gives 4.
		int m = 0;
		for (int i = 1; i < MIJLPALEN.length; i++) if (pct >= MIJLPALEN[i]) m = i;
		return m;
	}

	public static final String SLICE = "voltooiing";

	static CompoundTag data(ServerPlayer p) { return Spelers.data(p).extra(SLICE); }

	static CompoundTag map(ServerPlayer p, String naam) {
		CompoundTag d = data(p);
		// A missing entry, or one that is not a compound, is replaced by a new empty compound
		// stored in the slice.
		if (d.get(naam) instanceof CompoundTag c) return c;
		CompoundTag c = new CompoundTag();
		d.put(naam, c);
		return c;
	}

	/** Gemarkeerd, of het gebied waar de speler nu is. */
	public static boolean bezocht(ServerPlayer p, String zoneId) {
		// Also true for the area the player is in right now, without marking it; gemarkeerd only
		// reads the stored flag.
		return map(p, "gebieden").getBooleanOr(zoneId, false) || zoneId.equals(Spelers.data(p).gebied);
	}

	public static boolean gemarkeerd(ServerPlayer p, String zoneId) {
		return map(p, "gebieden").getBooleanOr(zoneId, false);
	}

	/** Markeert een gebied als bezocht. Idempotent. */
	public static void markeerGebied(ServerPlayer p, String zoneId) {
		map(p, "gebieden").putBoolean(zoneId, true);
	}

	/** "x,y,z" — leesbaar genoeg in een spelersbestand. */
	static String sleutel(BlockPos b) { return b.getX() + "," + b.getY() + "," + b.getZ(); }

	/** Is dit vuur geboekt, of ligt het checkpoint binnen drie blokken? */
	public static boolean vuurAan(ServerPlayer p, BlockPos vuur) {
		if (map(p, "vuren").getBooleanOr(sleutel(vuur), false)) return true;
		BlockPos cp = Spelers.data(p).checkpoint;
		// distSqr at most 9 means within 3 blocks straight-line, so (3,0,0) counts but (3,1,0)
		// does not.
		return cp != null && cp.distSqr(vuur) <= 9;
	}

	/** Alle geboekte vuren. */
	public static List<BlockPos> vuren(ServerPlayer p) {
		List<BlockPos> uit = new ArrayList<>();
		CompoundTag t = map(p, "vuren");
		for (String s : t.keySet()) {
			// Entries stored as false, and keys that do not parse as three integers, are skipped.
			if (!t.getBooleanOr(s, false)) continue;
			String[] d = s.split(",");
			if (d.length == 3) {
				try { uit.add(new BlockPos(Integer.parseInt(d[0].trim()), Integer.parseInt(d[1].trim()), Integer.parseInt(d[2].trim()))); }
				catch (NumberFormatException e) {}
			}
		}
		return uit;
	}

	public static void kampvuur(ServerPlayer p, BlockPos pos) {
		// Staat dit vuur op een bekende plek, dan geldt die plek; zo
		// niet, dan is het een nieuw vuur op eigen grond.
		BlockPos beste = pos;
		// Starting just above 9 lets a known fire exactly 3 blocks away still snap. The strict <
		// keeps the first of equally close fires in zone-id order.
		double d = 9.01;
		for (ZoneBoek z : zones()) {
			for (Categorie c : categorieen(z)) {
				for (Ding x : c.dingen()) {
					if (!x.id().startsWith("vuur_") || x.plek() == null) continue;
					if (x.plek().distSqr(pos) < d) { d = x.plek().distSqr(pos); beste = x.plek(); }
				}
			}
		}
		map(p, "vuren").putBoolean(sleutel(beste), true);
	}

	/**
	 * Controleer alle zones opnieuw: nieuwe mijlpalen vieren, volle
	 * zones belonen. Geeft de ids van zones met een nieuwe mijlpaal
	 * terug.
	 */
	public static List<String> controleer(ServerPlayer p) {
		return controleer(p, zones());
	}

	/**
	 * Controleer alléén de opgegeven zones.
	 */
	static List<String> controleer(ServerPlayer p, List<ZoneBoek> lijst) {
		List<String> nieuw = new ArrayList<>();
		CompoundTag mp = map(p, "mijlpaal");
		for (ZoneBoek z : lijst) {
			// Hidden zones are neither celebrated nor rewarded until their condition passes.
			if (!zichtbaar(p, z)) continue;
			Telling t = tel(p, z);
			if (t.klaar() == 0) continue; // nog niets open: niets om te vieren
			int nu = mijlpaalVoor(t.procent());
			// The stored milestone only rises; a later drop in percentage never lowers it or
			// repeats a celebration.
			int was = mp.getIntOr(z.id(), 0);
			if (nu > was) {
				mp.putInt(z.id(), nu);
				nieuw.add(z.id());
				vier(p, z, nu);
			}
			// Runs on every check while the zone is full. beloon pays once through its own flag,
			// but meldVrij is called each time.
			if (t.vol()) {
				beloon(p, z);
				nl.qualero.guhs.feature.vadsrijk.voltooiing.KampvuurReizen.meldVrij(p, z);
			}
		}
		// Saves only for new milestones; beloon saves by itself.
		if (!nieuw.isEmpty()) Spelers.opgeslagen(p);
		return nieuw;
	}

	private static void vier(ServerPlayer p, ZoneBoek z, int nu) {
		net.minecraft.network.chat.Component naam = net.minecraft.network.chat.Component.translatable(z.naamKey());
		// Index 4 is 100%: a title and the challenge sound instead of toast and chat.
		if (nu >= 4) {
			RijkScenes.titel(p,
				net.minecraft.network.chat.Component.translatable("vadsrijk.voltooiing.vol.titel").withStyle(net.minecraft.ChatFormatting.GOLD),
				net.minecraft.network.chat.Component.translatable("vadsrijk.voltooiing.vol.onder", naam),
				90, 0xFFD24A);
			p.level().playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
				net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.1f);
		} else {
			nl.qualero.guhs.feature.vadsrijk.voltooiing.VoltooiingPayloads.stuur(p,
				new nl.qualero.guhs.feature.vadsrijk.voltooiing.VoltooiingPayloads.Toast(z.naamKey(), MIJLPALEN[nu]));
			// Pitch rises per milestone: 25% is 1.3, 50% is 1.4, 75% is 1.5.
			p.level().playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
				net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1.2f + 0.1f * nu);
			p.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
					"vadsrijk.voltooiing.mijlpaal.chat", naam, MIJLPALEN[nu])
				.withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
		}
	}

	/** Heeft de held voor deze zone al zijn beloning gehad? */
	public static boolean beloond(ServerPlayer p, String zoneId) {
		return map(p, "beloond").getBooleanOr(zoneId, false);
	}

	/** Eenmalig per zone: munten en een bericht. */
	static void beloon(ServerPlayer p, ZoneBoek z) {
		// The flag is set before paying, so any later call returns here and never pays again.
		if (beloond(p, z.id())) return;
		map(p, "beloond").putBoolean(z.id(), true);
		if (z.beloning() > 0) Spelers.geefMunten(p, z.beloning());
		// Without a title id the message names only the coins.
		p.sendSystemMessage((z.titelId().isEmpty()
				? net.minecraft.network.chat.Component.translatable("vadsrijk.voltooiing.beloning.chat_munten",
					net.minecraft.network.chat.Component.translatable(z.naamKey()), muntTekst(z.beloning()))
				: net.minecraft.network.chat.Component.translatable("vadsrijk.voltooiing.beloning.chat",
					net.minecraft.network.chat.Component.translatable(z.naamKey()),
					net.minecraft.network.chat.Component.translatable("gui.guhs.titels.naam." + z.titelId())
						.withStyle(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD),
					muntTekst(z.beloning())))
			.withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
		Spelers.opgeslagen(p);
	}

	public static String muntTekst(long brons) {
		// 100 brons is 1 zilver, 10000 brons is 1 goud. 12345 gives "1 goud 23 zilver 45 brons",
		// 10000 gives "1 goud", 0 gives "0 brons".
		long g = brons / 10000, z = (brons / 100) % 100, b = brons % 100;
		List<String> d = new ArrayList<>();
		if (g > 0) d.add(g + " goud");
		if (z > 0) d.add(z + " zilver");
		if (b > 0 || d.isEmpty()) d.add(b + " brons");
		return String.join(" ", d);
	}

	public static void reset(ServerPlayer p) {
		// Clears everything in the slice at once: marked areas, fires, milestones and reward
		// flags.
		Spelers.data(p).extra.remove(SLICE);
	}

	// ——— tekenen ———

	/** Alles wat het scherm nodig heeft, in één tag. Een rij laat
	 *  zich aanvullen met een {@link RijHaak}. */
	public static CompoundTag schermData(ServerPlayer p) {
		CompoundTag uit = new CompoundTag();
		ListTag zl = new ListTag();
		// De zone waar de held nu is.
		String hier = "";
		SpelerData sd = Spelers.data(p);
		for (ZoneBoek z : zones()) {
			if (!zichtbaar(p, z)) continue;
			CompoundTag zt = new CompoundTag();
			zt.putString("id", z.id());
			zt.putString("naam", z.naamKey());
			zt.putString("titel", z.titelId());
			zt.putLong("beloning", z.beloning());
			zt.putBoolean("beloond", beloond(p, z.id()));
			// De boekeneis geldt alleen voor zones zonder ouder die niet
			// in ERNA staan.
			boolean erna = nl.qualero.guhs.feature.vadsrijk.voltooiing.BoekIndeling.ouder(z.id()) <= 0
				&& !nl.qualero.guhs.feature.vadsrijk.voltooiing.BoekIndeling.ERNA.containsKey(z.id());
			zt.putInt("eis", erna ? nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoortConfig.boek() : 0);
			int nr = nl.qualero.guhs.feature.vadsrijk.voltooiing.BoekIndeling.nr(z.id());
			zt.putInt("nr", nr);
			// Dicht zolang de poort van dit nummer (of van de ouder) nog
			// dicht is.
			int poort = Math.max(nr, nl.qualero.guhs.feature.vadsrijk.voltooiing.BoekIndeling.ouder(z.id()));
			// Numbers 1 and below are never shown as closed.
			if (poort > 1 && nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort.dicht(p, poort)) {
				zt.putBoolean("dicht", true);
			}
			ListTag cl = new ListTag();
			int k = 0, t = 0;
			for (Categorie c : categorieen(z)) {
				Predicate<ServerPlayer> cv = CATEGORIE_ZICHTBAAR.get(z.id() + "/" + c.id());
				// Rows hidden here are also left out of the zone's k and t, which tel(p, z) does
				// not do.
				if (cv != null && !cv.test(p)) continue;
				CompoundTag ct = new CompoundTag();
				ct.putString("id", c.id());
				ct.putString("naam", c.naamKey());
				ct.putString("icoon", c.icoon());
				ListTag dl = new ListTag();
				int ck = 0, dt = 0, dK = 0;
				for (Ding d : c.dingen()) {
					Staat s = staat(p, d);
					CompoundTag dc = new CompoundTag();
					dc.putString("n", d.naamKey());
					if (!d.naamArg().isEmpty()) dc.putString("na", d.naamArg());
					if (!d.hintKey().isEmpty()) dc.putString("h", d.hintKey());
					if (!d.hintArg().isEmpty()) dc.putString("ha", d.hintArg());
					// Keys are one letter to keep the tag small. The client must read the same
					// names.
					dc.putByte("s", (byte) s.ordinal());
					dc.putBoolean("g", d.geheim());
					if (d.los()) { dc.putBoolean("l", true); dt++; dK += (s == Staat.KLAAR ? 1 : 0); }
					RijHaak rh = RIJ_HAAK.get(z.id());
					if (rh != null) {
						// The hook runs after the standard keys, so it can overwrite them. A
						// failing hook is logged and the row is still sent.
						try { rh.rij(p, c, d, dc); }
						catch (RuntimeException e) { LogUtils.getLogger().error("boek: rij {}", d.id(), e); }
					}
					dl.add(dc);
					if (s == Staat.KLAAR) ck++;
					// The first match wins: the zone whose "gebieden" row holds a thing with the
					// current area's id, in zone-id order.
					if (hier.isEmpty() && d.plek() != null && c.id().equals("gebieden")
							&& sd.gebied != null && d.id().equals(sd.gebied)) hier = z.id();
				}
				ct.put("d", dl);
				ct.putInt("k", ck);
				ct.putInt("t", c.dingen().size());
				if (c.later()) ct.putBoolean("later", true);
				else { k += ck - dK; t += c.dingen().size() - dt; }
				cl.add(ct);
			}
			zt.put("c", cl);
			zt.putInt("k", k);
			zt.putInt("t", t);
			zl.add(zt);
		}
		// Buiten elk bekend gebied: eerst het piep-gebied, dan niemandsland.
		if (hier.isEmpty() && nl.qualero.guhs.feature.vadsrijk.piep.leven.PpGebied.in(p)) {
			hier = "zone_piep";
		}
		if (hier.isEmpty() && nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk.in(p)
				&& nl.qualero.guhs.feature.vadsrijk.indeling.VastelandVorm.inGebied(p.getX(), p.getZ())
				&& nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones.zoneVan(p.getX(), p.getY(), p.getZ()) == null) {
			// Niemandsland: het boek van de dichtstbijzijnde zone.
			int n = nl.qualero.guhs.feature.vadsrijk.voltooiing.NiemandslandBoek.dichtsteZone(p.getX(), p.getZ());
			// A result of 0 or less leaves hier empty.
			hier = n > 0 ? nl.qualero.guhs.feature.vadsrijk.voltooiing.NiemandslandBoek.id(n) : "";
		}
		uit.put("zones", zl);
		uit.putString("hier", hier);
		return uit;
	}

	/** Het gebied waar een ding ligt. */
	@Nullable
	static Gebieden.Gebied gebiedVan(@Nullable BlockPos b) {
		if (b == null) return null;
		return nl.qualero.guhs.feature.vadsrijk.kern.Gebieden.op(b.getX(), b.getZ());
	}
}
