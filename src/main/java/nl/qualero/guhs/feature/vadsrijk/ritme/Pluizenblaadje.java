package nl.qualero.guhs.feature.vadsrijk.ritme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;

import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * De stadskrant op een bord: nieuws van de dag, wat er gisteren gebeurde, het
 * weerbericht, de lokale knuffelmeter en twee <b>buurtklusjes</b> per dag
 * (zoek het ding, bezorg het bij een ander of haal het bij een ander op).
 */
public final class Pluizenblaadje {

	static final String SLEUTEL = "vr_uritme_krant";
	/** klusjes per stad per dag */
	static final int KLUSJES = 2;
	/** aantal varianten van stadsnieuws, algemeen nieuws en dingen */
	static final int NIEUWS_STAD = 6, NIEUWS_ALG = 16, DINGEN = 24;
	static final int BELONING_MIN = 20, BELONING_MAX = 50;

	static final int NEEM = 10, LEVER = 20, SLUIT = 1;
	/** afstand waarbinnen een speler het bord laat verschijnen */
	static final int BORD_STRAAL = 48;

	/** klus-staat */
	static final int OPEN = 0, BEZIG = 1, KLAAR_OM_IN_TE_LEVEREN = 2, GEDAAN = 3;

	/**
	 * The order of the constants feeds the kind choice in klusjes. Reordering them changes which
	 * klusje gets which kind. The lowercased names are part of the translation keys.
	 */
	public enum Soort {
		ZOEK, BEZORG, HAAL
	}

	/** Eén klusje. {@code ander} is de tweede burger: ontvanger (bezorg), bron
	 * (haal) of in wiens buurt het ding ligt (zoek). */
	public record Klus(String stad, int nr, Soort soort, String vrager, String ander, int ding, int munten) {
		/**
		 * Also the key of this klusje's entry in the player's "klus" tag.
		 */
		public String sleutel() {
			return stad + "." + nr;
		}
	}

	/**
	 * Board entity UUIDs per stad id. An empty list means no board stands.
	 */
	private static final Map<String, List<UUID>> BORDEN = new HashMap<>();
	/**
	 * Click-field UUID to stad id.
	 */
	private static final Map<UUID, String> KLIKVAKKEN = new ConcurrentHashMap<>();
	/**
	 * The stad of the newspaper a player has open, read back in antwoord.
	 */
	private static final Map<UUID, String> GESPREK = new ConcurrentHashMap<>();
	/** verslagen monsters per zone per dag */
	private static final Map<Integer, Map<Long, Integer>> VERSLAGEN = new ConcurrentHashMap<>();
	/** knuffels per stad per dag per spelersnaam \u2014 "de knuffelaar van gister" */
	private static final Map<String, Map<Long, Map<String, Integer>>> KNUFFELAARS = new ConcurrentHashMap<>();

	/** verschuiving op de krant-dag */
	static long dagVerschuiving;

	private Pluizenblaadje() {
	}

	static void init() {
		Praat.luister(SLEUTEL, Pluizenblaadje::antwoord);
		Haken.VERSLAGEN.add(v -> {
			var lvl = v.mob().level();
			if (lvl instanceof ServerLevel sl) {
				int z = Steden.zone(v.mob().getX(), v.mob().getY(), v.mob().getZ());
				// Kills are counted by the zone of the monster's position, per krant-day.
				VERSLAGEN.computeIfAbsent(z, k -> new ConcurrentHashMap<>()).merge(dag(sl), 1, Integer::sum);
			}
		});
	}

	static long dag(ServerLevel sl) {
		// Everything tied to the krant-day (klusjes, their state, news, counters) moves with
		// dagVerschuiving.
		return Ritme.dag(sl) + dagVerschuiving;
	}

	/** Telt per (stad, dag, speler) mee voor "de knuffelaar van gister". */
	static void knuffelNieuws(ServerPlayer p, String stad, long dag) {
		// Counted under the profile name, which the newspaper shows as-is.
		KNUFFELAARS.computeIfAbsent(stad, k -> new ConcurrentHashMap<>())
				.computeIfAbsent(dag, k -> new ConcurrentHashMap<>())
				.merge(p.getGameProfile().name(), 1, Integer::sum);
	}

	/** De burgers van een stad die klusjes mogen geven: zonder rol en geen
	 * quest-burgers. */
	static List<NpcDef> burgers(Steden.Stad s) {
		List<NpcDef> l = new ArrayList<>();
		for (NpcDef d : Npcs.alle()) {
			if (d.rol() == null && Steden.op(d.plek()) == s
					&& !Rooster.questNpcs().contains(d.id()))
				l.add(d);
		}
		// Sorting by id keeps the indices drawn in klusjes and nieuws pointing at the same burgers
		// on every call.
		l.sort((a, b) -> a.id().compareTo(b.id())); // stabiele volgorde
		return l;
	}

	private static RandomSource rng(String stad, long dag, int salt) {
		// The seed depends only on stad, dag and salt, so every call on the same day yields the
		// same draws for every player. Salt 1 is used for klusjes, 7 for the news and 50 + nr for
		// a search spot. Reordering the draws changes the day's klusjes, while stored player state
		// stays keyed by "stad.nr".
		return RandomSource.create(dag * 341873128712L + stad.hashCode() * 132897987541L + salt * 7919L);
	}

	// ================= klusjes =================

	/** De {@link #KLUSJES} lokale klusjes van vandaag. */
	public static List<Klus> klusjes(Steden.Stad s, long dag) {
		List<NpcDef> b = burgers(s);
		List<Klus> l = new ArrayList<>();
		if (b.size() < 2 || s.bord() == null)
			return l;
		RandomSource r = rng(s.id(), dag, 1);
		Soort[] soorten = Soort.values();
		// With 3 kinds and KLUSJES = 2, both klusjes always differ in kind. Above 3 the kinds
		// would repeat.
		int eerste = r.nextInt(soorten.length); // opeenvolgende klusjes krijgen verschillende soorten
		for (int i = 0; i < KLUSJES; i++) {
			Soort so = soorten[(eerste + i) % soorten.length];
			int v = r.nextInt(b.size());
			// Picks the second burger so it is never the same as the vrager. Example with 3
			// burgers and v = 2: nextInt(2) gives 0 or 1, so (3 or 4) % 3 gives index 0 or 1. This
			// needs at least 2 burgers, which line 127 guarantees, since nextInt(0) would throw.
			int a = (v + 1 + r.nextInt(b.size() - 1)) % b.size();
			l.add(new Klus(s.id(), i, so, b.get(v).id(), b.get(a).id(),
					r.nextInt(DINGEN), BELONING_MIN + r.nextInt(BELONING_MAX - BELONING_MIN + 1)));
		}
		return l;
	}

	// ================= staat van de klus (per speler, per dag) =================

	private static CompoundTag klusData(ServerPlayer p, long dag) {
		CompoundTag d = Knuffelmeter.data(p);
		CompoundTag k = d.getCompoundOrEmpty("klus");
		// A missing tag reads as Long.MIN_VALUE and so always counts as another day. State from an
		// earlier day is dropped as a whole.
		if (k.getLongOr("dag", Long.MIN_VALUE) != dag) { // nieuwe krant, nieuwe klusjes
			k = new CompoundTag();
			k.putLong("dag", dag);
			d.put("klus", k);
		}
		return k;
	}

	static int staat(ServerPlayer p, Klus k, long dag) {
		return klusData(p, dag).getCompoundOrEmpty(k.sleutel()).getIntOr("s", 0);
	}

	private static void zetStaat(ServerPlayer p, Klus k, long dag, int s, @Nullable BlockPos plek) {
		CompoundTag kd = klusData(p, dag);
		// The entry is copied, changed and put back. The coordinates are only overwritten when
		// plek is given, so later state changes keep the search spot.
		CompoundTag e = kd.getCompoundOrEmpty(k.sleutel()).copy();
		e.putInt("s", s);
		if (plek != null) {
			e.putInt("x", plek.getX());
			e.putInt("y", plek.getY());
			e.putInt("z", plek.getZ());
		}
		kd.put(k.sleutel(), e);
		Knuffelmeter.data(p).put("klus", kd);
		Spelers.opgeslagen(p);
	}

	@Nullable
	private static BlockPos zoekPlek(ServerPlayer p, Klus k, long dag) {
		CompoundTag e = klusData(p, dag).getCompoundOrEmpty(k.sleutel());
		return e.contains("x") ? new BlockPos(e.getIntOr("x", 0), e.getIntOr("y", 0), e.getIntOr("z", 0)) : null;
	}

	/** Neem een klusje aan — krijgt opdracht en eventuele plek. */
	static boolean neem(ServerPlayer p, ServerLevel sl, Klus k) {
		long dag = dag(sl);
		if (staat(p, k, dag) != OPEN)
			return false;
		BlockPos plek = null;
		if (k.soort() == Soort.ZOEK) {
			// ergens rond de ander, of anders rond het bord
			NpcDef a = Npcs.van(k.ander());
			BlockPos basis = a != null ? a.plek() : Steden.van(k.stad()).bord().get();
			// The same salt per klus means every player searching it today gets the same spot.
			RandomSource r = rng(k.stad(), dag, 50 + k.nr());
			// nextInt(13) - 6 spreads the spot from -6 to +6 blocks on x and z.
			BlockPos rond = basis.offset(r.nextInt(13) - 6, 0, r.nextInt(13) - 6);
			plek = Ritme.vrijeplek(sl, rond, 0, 3);
			if (plek == null)
				plek = Npcs.staanPlek(sl, basis); // geen vrije plek: een staanplek bij de basis
		}
		zetStaat(p, k, dag, BEZIG, plek);
		p.sendSystemMessage(Component
				.translatable("vadsrijk.uritme.klus.genomen." + k.soort().name().toLowerCase(Locale.ROOT),
						naam(k.vrager()), ding(k), naam(k.ander()))
				.withStyle(ChatFormatting.LIGHT_PURPLE));
		return true;
	}

	/** Lever in — alleen als het klusje klaar is om in te leveren. */
	static boolean lever(ServerPlayer p, ServerLevel sl, Klus k) {
		long dag = dag(sl);
		if (staat(p, k, dag) != KLAAR_OM_IN_TE_LEVEREN)
			return false;
		zetStaat(p, k, dag, GEDAAN, null);
		Spelers.geefMunten(p, k.munten());
		// Each vrager counts under its own "klus:" key.
		Knuffelmeter.tel(p, k.stad(), "klus:" + k.vrager(), dag);
		p.sendSystemMessage(Component.translatable("vadsrijk.uritme.klus.gedaan", naam(k.vrager()), k.munten())
				.withStyle(ChatFormatting.LIGHT_PURPLE));
		sl.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.PLAYER_LEVELUP,
				SoundSource.PLAYERS, 0.4f, 1.8f);
		sl.sendParticles(ParticleTypes.HEART, p.getX(), p.getY() + 2, p.getZ(), 4, 0.3, 0.2, 0.3, 0.01);
		return true;
	}

	/** Naam van een bewoner, veilig voor onbekende id's. */
	static Component naam(String npc) {
		NpcDef d = Npcs.van(npc);
		return d != null ? Component.translatable(d.naamKey()) : Component.literal(npc);
	}

	static Component ding(Klus k) {
		// The ding index is 0 to 23, while the keys run from 1 to 24.
		return Component.translatable("vadsrijk.uritme.krant.ding." + (1 + k.ding()));
	}

	// ================= levering bij de burgers =================

	/** Rechtsklik op een burger van een klusje: bezorgen bij de ontvanger,
	 * ophalen bij de bron, of inleveren bij de vrager.
	 * {@code true} als de klik bij een klusje hoorde. */
	static boolean klikVoor(ServerPlayer p, RijkGuh g) {
		if (!(p.level() instanceof ServerLevel sl) || g.npcId().isEmpty())
			return false;
		Steden.Stad s = Steden.op(g.getX(), g.getY(), g.getZ());
		NpcDef eigen = Npcs.van(g.npcId());
		if (s == null || eigen == null)
			return false;
		long dag = dag(sl);
		// Only the first matching klusje handles a click, even if one burger plays a part in both.
		for (Klus k : klusjes(s, dag)) {
			int st = staat(p, k, dag);
			String id = g.npcId();
			if (st == BEZIG && k.soort() == Soort.BEZORG && id.equals(k.ander())) {
				// The state must be KLAAR_OM_IN_TE_LEVEREN before lever, because lever refuses any
				// other state.
				zetStaat(p, k, dag, KLAAR_OM_IN_TE_LEVEREN, null);
				zeg(p, g, "klus.bezorgd", naam(k.vrager()), ding(k));
				lever(p, sl, k); // bezorgd is meteen ingeleverd
				return true;
			}
			// A fetched item is not paid here. The player still has to bring it to the vrager (the
			// next branch).
			if (st == BEZIG && k.soort() == Soort.HAAL && id.equals(k.ander())) {
				zetStaat(p, k, dag, KLAAR_OM_IN_TE_LEVEREN, null);
				zeg(p, g, "klus.opgehaald", ding(k), naam(k.vrager()));
				return true;
			}
			if (st == KLAAR_OM_IN_TE_LEVEREN && id.equals(k.vrager())) {
				zeg(p, g, "klus.dankjewel." + k.soort().name().toLowerCase(Locale.ROOT), ding(k));
				lever(p, sl, k);
				return true;
			}
		}
		return false;
	}

	private static void zeg(ServerPlayer p, RijkGuh g, String key, Object... args) {
		Praat.scene(p, SLEUTEL + "_zeg",
				List.of(new Praat.Regel(g, "", "vadsrijk.uritme." + key, args)));
	}

	// ================= zoek-aanwijzingen =================

	/** Bij een lopend ZOEK-klusje: dichtbij de plek is het ding gevonden; binnen
	 * 48 blokken lichten deeltjes de plek op, alleen voor jou, met een warm/heet-
	 * melding als je dichtbij komt. */
	static void tick(net.minecraft.server.MinecraftServer server) {
		// Runs once per second at tick 9, so it is offset from tickBorden at tick 5. The warm/heet
		// message at % 60 == 9 fires on every third run.
		if (server.getTickCount() % 20 != 9)
			return;
		ServerLevel sl = Vadsrijk.level(server);
		if (sl == null)
			return;
		long dag = dag(sl);
		for (ServerPlayer p : sl.players()) {
			Steden.Stad s = Steden.op(p.getX(), p.getY(), p.getZ());
			if (s == null)
				continue;
			for (Klus k : klusjes(s, dag)) {
				if (k.soort() != Soort.ZOEK || staat(p, k, dag) != BEZIG)
					continue;
				BlockPos plek = zoekPlek(p, k, dag);
				if (plek == null)
					continue;
				double d2 = p.distanceToSqr(plek.getX() + 0.5, plek.getY(), plek.getZ() + 0.5);
				// Squared distances: 6.25 = 2.5², 2304 = 48², 144 = 12², 25 = 5².
				if (d2 < 6.25) { // binnen 2,5 blokken: gevonden
					zetStaat(p, k, dag, KLAAR_OM_IN_TE_LEVEREN, null);
					sl.playSound(null, plek, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 1.4f);
					// The particles are sent to p only, so other players see nothing.
					sl.sendParticles(p, ParticleTypes.HAPPY_VILLAGER, false, false,
							plek.getX() + 0.5, plek.getY() + 0.5, plek.getZ() + 0.5, 12, 0.4, 0.4, 0.4, 0);
					p.sendSystemMessage(Component
							.translatable("vadsrijk.uritme.klus.gevonden", ding(k), naam(k.vrager()))
							.withStyle(ChatFormatting.LIGHT_PURPLE));
				} else if (d2 < 2304.0) { // binnen 48 blokken: aanwijzing
					sl.sendParticles(p, ParticleTypes.END_ROD, true, false,
							plek.getX() + 0.5, plek.getY() + 0.4, plek.getZ() + 0.5, 3, 0.2, 0.3, 0.2, 0.01);
					if (d2 < 144 && server.getTickCount() % 60 == 9) // binnen 12: warm, binnen 5: heet
						p.sendSystemMessage(Component.translatable("vadsrijk.uritme.klus.warm."
								+ (d2 < 25 ? "heet" : "warm")), true);
				}
			}
		}
	}

	// ================= het bord =================

	/** Is er een speler in de buurt, dan wordt het bord (opnieuw) gebouwd als het
	 * er niet meer staat; zonder speler in de buurt wordt het weggehaald. */
	static void tickBorden(net.minecraft.server.MinecraftServer server) {
		if (server.getTickCount() % 20 != 5)
			return;
		ServerLevel sl = Vadsrijk.level(server);
		if (sl == null)
			return;
		for (Steden.Stad s : Steden.ALLE) {
			if (s.bord() == null)
				continue;
			BlockPos a = s.bord().get();
			List<UUID> ids = BORDEN.computeIfAbsent(s.id(), k -> Ritme.lijst());
			// Chunk coordinates are block coordinates shifted right by 4. Without a loaded chunk
			// the board counts as having nobody nearby.
			boolean bij = sl.hasChunk(a.getX() >> 4, a.getZ() >> 4) && Ritme.spelerBij(sl, a, BORD_STRAAL);
			if (!bij) {
				if (!ids.isEmpty()) {
					Ritme.weg(sl, ids);
					// Stale click fields of this stad no longer open the newspaper.
					KLIKVAKKEN.values().removeIf(v -> v.equals(s.id()));
				}
				continue;
			}
			// If any board entity is gone, everything is removed and built again, so the board
			// never stands half.
			if (!Ritme.leeft(sl, ids)) {
				Ritme.weg(sl, ids);
				KLIKVAKKEN.values().removeIf(v -> v.equals(s.id()));
				bouwBord(sl, s, a, ids);
			}
		}
	}

	@Nullable
	static BlockPos bordPlek(ServerLevel sl, Steden.Stad s) {
		BlockPos a = s.bord().get();
		BlockPos p = Ritme.vrijeplek(sl, a, 2, 4);
		// The second search is tried only when the first finds nothing. If both fail, bouwBord
		// builds no board.
		return p != null ? p : Ritme.vrijeplek(sl, a, 0, 6);
	}

	private static void bouwBord(ServerLevel sl, Steden.Stad s, BlockPos a, List<UUID> ids) {
		BlockPos p = bordPlek(sl, s);
		if (p == null)
			return;
		double x = p.getX() + 0.5, y = p.getY(), z = p.getZ() + 0.5;
		// draaiing van het bord ten opzichte van het ankerpunt
		int rot = Math.floorMod(Math.round((float) Math.toDegrees(Math.atan2(a.getX() - p.getX(), -(a.getZ() - p.getZ()))) / 22.5f) + 8, 16);
		var bord = Ritme.blok(sl, x, y, z, Blocks.BIRCH_SIGN.defaultBlockState()
				.setValue(net.minecraft.world.level.block.StandingSignBlock.ROTATION, rot), 1.4f, 0f, false);
		var titel = Ritme.tekst(sl, x, y + 2.55, z, Component.translatable(s.krantKey())
				.withStyle(ChatFormatting.GOLD), 0.75f, 1882200098);
		var sub = Ritme.tekst(sl, x, y + 2.25, z, Component.translatable("vadsrijk.uritme.krant.bord.sub"),
				0.5f, 1345329186);
		var klik = Ritme.klikvak(sl, x, y, z, 1.1f, 2.1f, "krant");
		// Entities that failed to spawn are not tracked.
		for (var e : new net.minecraft.world.entity.Entity[] { bord, titel, sub, klik }) {
			if (e != null)
				ids.add(e.getUUID());
		}
		if (klik != null)
			KLIKVAKKEN.put(klik.getUUID(), s.id());
	}

	/** Rechtsklik op het klikvak: open de krant van die stad. */
	static boolean klik(ServerPlayer p, net.minecraft.world.entity.Interaction i) {
		String stad = KLIKVAKKEN.get(i.getUUID());
		if (stad == null)
			return false;
		Steden.Stad s = Steden.van(stad);
		// A click field of an unknown stad still consumes the click.
		if (s == null)
			return true;
		if (p.level() instanceof ServerLevel sl) {
			sl.playSound(null, i.getX(), i.getY() + 1, i.getZ(), SoundEvents.BOOK_PAGE_TURN,
					SoundSource.PLAYERS, 0.8f, 1.1f);
			open(p, sl, s);
		}
		return true;
	}

	// ================= de krant =================

	/** Kop, stadsnieuws, algemeen nieuws, wat er gisteren gebeurde en het
	 * weerbericht. */
	public static List<Praat.Regel> nieuws(ServerLevel sl, Steden.Stad s, long dag) {
		List<Praat.Regel> l = new ArrayList<>();
		RandomSource r = rng(s.id(), dag, 7);

		// KOP en stadsnieuws
		l.add(new Praat.Regel(null, s.krantKey(), "vadsrijk.uritme.krant.kop",
				Component.translatable(s.krantKey()), dag + 1));
		l.add(new Praat.Regel(null, s.krantKey(), "vadsrijk.uritme.krant.nieuws." + s.id() + "." + (1 + r.nextInt(NIEUWS_STAD))));

		// ALGEMEEN: over een burger van de stad, of "iemand" als er geen is
		List<NpcDef> b = burgers(s);
		Component wie = b.isEmpty() ? Component.translatable("vadsrijk.uritme.krant.iemand")
				: Component.translatable(b.get(r.nextInt(b.size())).naamKey());
		l.add(new Praat.Regel(null, s.krantKey(), "vadsrijk.uritme.krant.nieuws.alg." + (1 + r.nextInt(NIEUWS_ALG)),
				wie, Component.translatable("vadsrijk.uritme.krant.ding." + (1 + r.nextInt(DINGEN))),
				2 + r.nextInt(40)));

		// GISTEREN: de knuffelaar, anders de verslagen monsters, anders een rustige dag
		int klodders = VERSLAGEN.getOrDefault(s.zone(), java.util.Map.of()).getOrDefault(dag - 1, 0);
		Map<String, Integer> gisteren = KNUFFELAARS.getOrDefault(s.id(), Map.of()).getOrDefault(dag - 1, Map.of());
		if (!gisteren.isEmpty()) {
			// get() cannot fail because the map is not empty. On a tie, the winner follows the
			// map's iteration order.
			var top = gisteren.entrySet().stream().max(Map.Entry.comparingByValue()).get();
			l.add(new Praat.Regel(null, s.krantKey(), "vadsrijk.uritme.krant.gisteren.knuffel", top.getKey(), top.getValue()));
		} else if (klodders > 0) {
			l.add(new Praat.Regel(null, s.krantKey(), "vadsrijk.uritme.krant.gisteren.klodders", klodders));
		} else {
			l.add(new Praat.Regel(null, s.krantKey(), "vadsrijk.uritme.krant.gisteren.rustig." + (1 + r.nextInt(4))));
		}
		// WEER helemaal onderaan
		l.add(weerbericht(sl, s, dag));
		return l;
	}

	/** De buien van vandaag als weerbericht, met mist als de volgende dag een
	 * mistdag is. */
	static Praat.Regel weerbericht(ServerLevel sl, Steden.Stad s, long dag) {
		int zone = s.zone();
		long start = zone == 1 ? WeerKlok.buiStartZone1(sl)
				: WeerKlok.buiStart(dag - dagVerschuiving, zone);
		boolean mist = WeerKlok.mistDag(dag + 1);
		// Zone 0 always gets the dry report, and so does a negative start (no shower).
		if (start < 0 || zone == 0) // geen bui: droog
			return new Praat.Regel(null, s.krantKey(), "vadsrijk.uritme.krant.weer.droog" + (mist ? ".mist" : ""));
		// Day time runs 1000 ticks per hour, starting at 6:00. Example: start 13500 gives uur (13
		// + 6) % 24 = 19 and min 500 × 60 / 1000 = 30, shown as "19:30".
		long uur = (start / 1000 + 6) % 24;
		long min = (start % 1000) * 60 / 1000;
		String tijd = String.format(Locale.ROOT, "%d:%02d", uur, min);
		return new Praat.Regel(null, s.krantKey(),
				"vadsrijk.uritme.krant.weer." + WeerKlok.soort(zone) + (mist ? ".mist" : ""), tijd);
	}

	static void open(ServerPlayer p, ServerLevel sl, Steden.Stad s) {
		long dag = dag(sl);
		List<Praat.Regel> regels = nieuws(sl, s, dag);

		// LOKALE KNUFFELMETER
		int n = Knuffelmeter.stand(p, s.id());
		// It stays -1 when n has reached every threshold, and then the full version is shown.
		int volgende = -1;
		for (int d : Knuffelmeter.DREMPELS) {
			if (n < d) {
				volgende = d;
				break;
			}
		}
		regels.add(volgende > 0
				? new Praat.Regel(null, s.krantKey(), "vadsrijk.uritme.krant.knuffel",
						Component.translatable(s.naamKey()), n, volgende)
				: new Praat.Regel(null, s.krantKey(), "vadsrijk.uritme.krant.knuffel.vol",
						Component.translatable(s.naamKey()), n));

		// KLUSJES
		List<Klus> kl = klusjes(s, dag);
		List<Praat.Optie> opties = new ArrayList<>();
		if (kl.isEmpty())
			regels.add(new Praat.Regel(null, s.krantKey(), "vadsrijk.uritme.krant.geen_klusjes"));
		for (Klus k : kl) {
			int st = staat(p, k, dag);
			String soort = k.soort().name().toLowerCase(Locale.ROOT);
			regels.add(new Praat.Regel(null, s.krantKey(), "vadsrijk.uritme.krant.klus." + soort,
					k.nr() + 1, naam(k.vrager()), ding(k), naam(k.ander()), k.munten(),
					Component.translatable("vadsrijk.uritme.krant.staat." + st)));
			if (st == OPEN)
				opties.add(new Praat.Optie(NEEM + k.nr(), "vadsrijk.uritme.krant.optie.neem." + (k.nr() + 1)));
			else if (st == KLAAR_OM_IN_TE_LEVEREN)
				opties.add(new Praat.Optie(LEVER + k.nr(), "vadsrijk.uritme.krant.optie.lever." + (k.nr() + 1)));
		}
		opties.add(new Praat.Optie(SLUIT, "vadsrijk.uritme.krant.optie.sluit"));

		GESPREK.put(p.getUUID(), s.id());
		Praat.scene(p, SLEUTEL, regels, opties.toArray(new Praat.Optie[0]));
	}

	private static void antwoord(ServerPlayer p, @Nullable Entity spreker, int optie) {
		String stad = GESPREK.get(p.getUUID());
		if (optie < 0)
			GESPREK.remove(p.getUUID());
		if (stad == null || optie == SLUIT || optie < 0 || !(p.level() instanceof ServerLevel sl))
			return;
		// Removed before acting, so one open newspaper allows one take or turn-in.
		GESPREK.remove(p.getUUID());
		Steden.Stad s = Steden.van(stad);
		if (s == null)
			return;
		// The option is matched against the klusjes of the day at answer time.
		List<Klus> kl = klusjes(s, dag(sl));
		for (Klus k : kl) {
			if (optie == NEEM + k.nr())
				neem(p, sl, k);
			else if (optie == LEVER + k.nr())
				lever(p, sl, k);
		}
	}

	// ================= registratie =================

	static int aantalBorden() {
		int n = 0;
		for (List<UUID> l : BORDEN.values())
			n += l.isEmpty() ? 0 : 1;
		return n;
	}

	/**
	 * The kill and hug counters are kept.
	 */
	static void wis() {
		BORDEN.clear();
		KLIKVAKKEN.clear();
		GESPREK.clear();
	}
}
