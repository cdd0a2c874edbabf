package nl.qualero.guhs.feature.vadsrijk.kern.baas;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel;
import nl.qualero.guhs.feature.vadsrijk.kern.Getallen;
import nl.qualero.guhs.feature.vadsrijk.kern.KernPayloads;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/**
 * Registry en levensloop van alle arena-bazen. Na de kill loopt de respawn-timer (in geheugen en
 * in {@link ArenaData}), daarna maakt de factory een nieuwe baas. Per arena is er één baas:
 * dubbelen zonder doelwit worden opgeruimd.
 */
public final class Arenas {

	private Arenas() {
	}

	private static final class Toestand {
		final Arena arena;
		final Function<ServerLevel, VadsrijkBaas> maker;
		@Nullable UUID baas;
		/**
		 * -2 is only set by verslagen and is turned into a real time on the next tick. Any value
		 * of 0 or more is the game tick at which the boss respawns.
		 */
		long respawnOp = -1;       // -1 = baas staat live; -2 = zojuist verslagen; anders wachtstand
		boolean geladen;           // persistentie al één keer gelezen na herstart
		@Nullable Display.TextDisplay bord; // hologram boven het bord
		long bordOp = -1000;       // tijdstip van de laatste bord-verversing
		final Set<UUID> binnen = new HashSet<>(); // spelers die nu een balk zien
		final Set<UUID> erbij = new HashSet<>();  // wie bij de kill aanwezig was

		Toestand(Arena a, Function<ServerLevel, VadsrijkBaas> maker) {
			this.arena = a;
			this.maker = maker;
		}
	}

	/**
	 * Iteration follows registration order, so arenas tick in that order. The first registered
	 * arena wins in op when arenas overlap.
	 */
	private static final Map<String, Toestand> ALLE = new LinkedHashMap<>();
	// tijdelijke wachtredenen per arena, voor het bord
	private static final Map<String, Function<ServerLevel, String>> WACHT = new ConcurrentHashMap<>();
	/** Resterende wachttijd zodra een nieuwkomer de lege arena betreedt. */
	public static final int NIEUWKOMER_SECONDEN = 30;
	static final String BORD_MERK = "guhs_vr_arenabord:";

	/**
	 * Registering an existing id replaces its state, which resets the timer, the loaded flag and
	 * the player sets.
	 */
	public static synchronized void registreer(Arena a, Function<ServerLevel, VadsrijkBaas> maker) {
		ALLE.put(a.id(), new Toestand(a, maker));
	}

	/** Zet een functie die een wachtreden (vertaalsleutel) voor het bord geeft. */
	public static void wacht(String arenaId, Function<ServerLevel, String> reden) {
		WACHT.put(arenaId, reden);
	}

	/** Huidige wachtreden van de arena, of null. */
	public static @Nullable String wachtReden(@Nullable ServerLevel sl, String arenaId) {
		Function<ServerLevel, String> f = WACHT.get(arenaId);
		return f != null && sl != null ? f.apply(sl) : null;
	}

	public static @Nullable Arena van(String id) {
		Toestand t = ALLE.get(id);
		return t == null ? null : t.arena;
	}

	/**
	 * On overlapping arenas the first one registered is returned.
	 */
	public static @Nullable Arena op(double x, double y, double z) {
		for (Toestand t : ALLE.values()) {
			if (t.arena.binnen(x, y, z)) return t.arena;
		}
		return null;
	}

	public static @Nullable VadsrijkBaas baas(ServerLevel sl, String arenaId) {
		Toestand t = ALLE.get(arenaId);
		return t == null ? null : zoek(sl, t);
	}

	/** Markeert de baas als verslagen; de respawn-timer start bij de volgende tick. */
	static void verslagen(Arena a) {
		verslagen(a, List.of());
	}

	/** Spelers in {@code erbij} tellen als aanwezig bij de kill. */
	static void verslagen(Arena a, Collection<UUID> erbij) {
		Toestand t = ALLE.get(a.id());
		// A repeated kill report while the timer already runs is ignored, so it cannot restart the
		// timer or replace who was present.
		if (t != null && (t.baas != null || t.respawnOp == -1L)) {
			t.baas = null;
			// No game time is available here, so tickArena turns -2 into nu plus the respawn
			// delay.
			t.respawnOp = -2L;
			t.erbij.clear();
			t.erbij.addAll(erbij);
		}
	}

	public static long respawnOp(String arenaId) {
		Toestand t = ALLE.get(arenaId);
		// An unknown arena reports -1, the same value as a live boss.
		return t == null ? -1 : t.respawnOp;
	}

	/** Verwijdert de baas en laat de arena bij de volgende tick respawnen. */
	public static boolean reset(MinecraftServer server, String id) {
		Toestand t = ALLE.get(id);
		ServerLevel sl = Vadsrijk.level(server);
		if (t == null || sl == null) return false;
		VadsrijkBaas b = zoek(sl, t);
		if (b != null) b.discard();
		t.baas = null;
		// Any game time is at least 0, so the next tick respawns. Marking geladen keeps the stored
		// value from overriding this.
		t.respawnOp = 0; // volgende tick -> respawn
		t.geladen = true;
		ArenaData.get(server).zet(id, -1);
		t.binnen.clear(); // balken verversen bij respawn
		return true;
	}

	public static synchronized void afmelden(String id) {
		ALLE.remove(id);
	}

	/**
	 * The same key must be used for marking and for lookup, or zoek and geplofdeKopie will not
	 * find the boss.
	 */
	public static String sleutel(String arenaId) {
		return "arena:" + arenaId;
	}

	public static List<String> ids() {
		// Returns a copy, so callers may iterate while arenas register or unregister.
		return new ArrayList<>(ALLE.keySet());
	}

	/**
	 * Looks up the boss in three steps: the remembered UUID, the Dubbel mark, then an area scan.
	 * Exploded bosses are never returned.
	 */
	private static @Nullable VadsrijkBaas zoek(ServerLevel sl, Toestand t) {
		if (t.baas != null && sl.getEntity(t.baas) instanceof VadsrijkBaas b
				&& !b.isRemoved() && !b.geplofd()) {
			if (b.arena() != t.arena) b.zetArena(t.arena);
			return b;
		}
		if (Dubbel.zoek(sl, sleutel(t.arena.id())) instanceof VadsrijkBaas kopie && !kopie.geplofd()) {
			t.baas = kopie.getUUID(); // gemarkeerde baas hergebruiken
			kopie.zetArena(t.arena);
			return kopie;
		}
		BlockPos c = t.arena.centrum();
		// The box is the centre block grown by straal+8 sideways and 24 up and down. With straal
		// 20 that is 57 blocks wide and 49 high.
		int r = t.arena.straal() + 8;
		VadsrijkBaas gevonden = null;
		for (VadsrijkBaas baas : sl.getEntitiesOfClass(VadsrijkBaas.class,
				new AABB(c).inflate(r, 24, r), x -> t.arena.id().equals(x.arenaId) && !x.geplofd())) {
			if (gevonden == null) {
				gevonden = baas; // eerste vondst hergebruiken
				continue;
			}
			// A duplicate that already has a target keeps fighting, so two bosses can briefly
			// exist.
			if (baas.getTarget() == null) baas.discard(); // dubbele zonder doelwit opruimen
			// dubbele die al vecht blijft staan
		}
		if (gevonden != null) {
			t.baas = gevonden.getUUID();
			gevonden.zetArena(t.arena);
			Dubbel.merk(gevonden, sleutel(t.arena.id())); // markeren zodat zoek hem terugvindt
			return gevonden;
		}
		return null;
	}

	/** Of er nog een geplofde kopie van de baas bestaat; zolang die er is, wordt niet gerespawnd. */
	private static boolean geplofdeKopie(ServerLevel sl, Toestand t) {
		if (t.baas != null && sl.getEntity(t.baas) instanceof VadsrijkBaas b && !b.isRemoved()
				&& b.geplofd()) return true;
		if (Dubbel.zoek(sl, sleutel(t.arena.id())) instanceof VadsrijkBaas kopie && kopie.geplofd()) {
			return true;
		}
		BlockPos c = t.arena.centrum();
		int r = t.arena.straal() + 8;
		return !sl.getEntitiesOfClass(VadsrijkBaas.class, new AABB(c).inflate(r, 24, r),
				x -> !x.isRemoved() && x.geplofd() && t.arena.id().equals(x.arenaId)).isEmpty();
	}

	/** Tickt alle arena's in het Vadsrijk-level. */
	public static void tick(MinecraftServer server) {
		ServerLevel sl = Vadsrijk.level(server);
		if (sl == null) return;
		long nu = sl.getGameTime();
		for (Toestand t : ALLE.values()) {
			tickArena(server, sl, t, nu);
		}
	}

	/** Tickt één arena direct. */
	static void tickEen(ServerLevel sl, String arenaId, long nu) {
		Toestand t = ALLE.get(arenaId);
		if (t != null) tickArena(sl.getServer(), sl, t, nu);
	}

	/** Test-haak: zet de staat van een arena zonder baas. */
	static void testStaat(String arenaId, long respawnOp) {
		Toestand t = ALLE.get(arenaId);
		if (t != null) {
			t.baas = null;
			t.respawnOp = respawnOp;
			t.geladen = true;
		}
	}

	/** Test-haak, zie {@link #testStaat}. */
	public static void testRespawn(String arenaId, long respawnOp) {
		testStaat(arenaId, respawnOp);
	}

	static @Nullable Display.TextDisplay bordVan(String arenaId) {
		Toestand t = ALLE.get(arenaId);
		return t == null ? null : t.bord;
	}

	/** Test-haak: zet het bord-hologram. */
	static void zetBord(String arenaId, @Nullable Display.TextDisplay d) {
		Toestand t = ALLE.get(arenaId);
		if (t != null) t.bord = d;
	}

	private static void tickArena(MinecraftServer server, ServerLevel sl, Toestand t, long nu) {
		Arena a = t.arena;
		// arena niet geladen: bord vergeten en balken wissen
		if (!sl.isLoaded(a.centrum())) {
			t.bord = null;
			for (UUID weg : t.binnen) {
				if (sl.getEntity(weg) instanceof ServerPlayer p) {
					KernPayloads.stuur(p, new KernPayloads.BaasBalk(-1, Component.empty(), 0, 0, 0));
				}
			}
			t.binnen.clear();
			return;
		}
		// wachten tot Dubbel klaar is
		if (!Dubbel.klaar(sl, a.centrum())) return;

		ArenaData data = ArenaData.get(server);
		// Storage is read only once per arena after a restart. A pending kill (-2) is newer than
		// storage, so it is kept.
		if (!t.geladen) {
			t.geladen = true;
			// zojuist verslagen blijft staan, anders uit de opslag lezen
			if (t.respawnOp != -2L) t.respawnOp = data.respawnOp(a.id());
		}

		VadsrijkBaas b = zoek(sl, t);

		if (t.respawnOp == -2L) {
			// zojuist verslagen: timer starten
			t.respawnOp = nu + a.respawnSeconden() * 20L;
			data.zet(a.id(), t.respawnOp);
		}
		// nieuwkomer binnen: wachttijd inkorten
		if (b == null && t.respawnOp > nu + NIEUWKOMER_SECONDEN * 20L
				&& nieuwkomerBinnen(sl, t)) {
			t.respawnOp = nu + NIEUWKOMER_SECONDEN * 20L;
			data.zet(a.id(), t.respawnOp);
		}
		// A negative value means a boss should be live. Without one, for example after a restart,
		// it respawns right away.
		if (b == null && (t.respawnOp < 0 || nu >= t.respawnOp)) {
			if (geplofdeKopie(sl, t)) {
				// geplofde kopie: wachten tot die weg is
				if (t.respawnOp < 0) {
					t.baas = null;
					t.respawnOp = nu + a.respawnSeconden() * 20L;
					data.zet(a.id(), t.respawnOp);
				}
			} else {
				b = t.maker.apply(sl);
				// If the maker returns null the state is left alone, and the next tick tries
				// again.
				if (b != null) {
					b.zetArena(a);
					Dubbel.merk(b, sleutel(a.id())); // markeren zodat zoek hem terugvindt
					// The +0.5 offsets place the boss in the middle of the centre block, facing
					// yaw 180.
					b.snapTo(a.centrum().getX() + 0.5, a.centrum().getY(),
							a.centrum().getZ() + 0.5, 180f, 0);
					sl.addFreshEntity(b);
					t.baas = b.getUUID();
					t.respawnOp = -1;
					data.zet(a.id(), -1);
					t.binnen.clear(); // wie binnen staat krijgt de intro
				}
			}
		}

		List<ServerPlayer> binnen = new ArrayList<>();
		for (ServerPlayer p : sl.players()) {
			if (!p.isSpectator() && a.binnen(p.getX(), p.getY(), p.getZ())
					&& (b == null || b.magIntro(p))) { // alleen spelers die de intro mogen zien
				binnen.add(p);
			}
		}
		Set<UUID> nuBinnen = new HashSet<>();
		for (ServerPlayer p : binnen) {
			nuBinnen.add(p.getUUID());
			// The intro is sent only to players who were not inside on the previous tick.
			if (b != null && !t.binnen.contains(p.getUUID())) {
				boolean eerste = Spelers.data(p).gezien.add("baas:" + a.id()); // eerste keer deze baas gezien
				b.intro(p, eerste);
			}
			if (b != null) {
				KernPayloads.stuur(p, new KernPayloads.BaasBalk(b.getId(),
						Component.translatable(b.titelKey()), b.fase(),
						(float) b.vads(), (float) b.maxVads(),
						b.muziek() == null ? "" : b.muziek().toString()));
			}
		}
		// Players who left the arena get an empty bar (id -1) to clear it.
		for (UUID weg : t.binnen) {
			if (!nuBinnen.contains(weg) && sl.getEntity(weg) instanceof ServerPlayer p) {
				KernPayloads.stuur(p, new KernPayloads.BaasBalk(-1, Component.empty(), 0, 0, 0));
			}
		}
		if (b == null) {
			// geen baas terwijl iemand binnen staat -> balk wissen
			for (ServerPlayer p : binnen) {
				KernPayloads.stuur(p, new KernPayloads.BaasBalk(-1, Component.empty(), 0, 0, 0));
			}
		}
		t.binnen.clear();
		t.binnen.addAll(nuBinnen);
		// Scaling uses the number of tracked players inside, which can be 0.
		if (b != null) b.schaal(binnen.size());
		bord(sl, t, b, nu);
	}

	/** Of er een levende speler binnen is die niet bij de laatste kill aanwezig was. */
	public static boolean nieuwkomerBinnen(ServerLevel sl, String arenaId) {
		Toestand t = ALLE.get(arenaId);
		return t != null && nieuwkomerBinnen(sl, t);
	}

	private static boolean nieuwkomerBinnen(ServerLevel sl, Toestand t) {
		for (ServerPlayer p : sl.players()) {
			if (!p.isSpectator() && p.isAlive() && t.arena.binnen(p.getX(), p.getY(), p.getZ())
					&& !t.erbij.contains(p.getUUID())) {
				return true;
			}
		}
		return false;
	}

	// levende spelers (geen toeschouwers) binnen de arena
	public static List<ServerPlayer> spelersBinnen(ServerLevel sl, Arena a) {
		List<ServerPlayer> uit = new ArrayList<>();
		for (ServerPlayer p : sl.players()) {
			if (!p.isSpectator() && p.isAlive() && a.binnen(p.getX(), p.getY(), p.getZ())) uit.add(p);
		}
		return uit;
	}

	private static void bord(ServerLevel sl, Toestand t, @Nullable VadsrijkBaas b, long nu) {
		// hoogstens elke seconde verversen, tenzij het bord weg is
		boolean weg = !Getallen.inLevel(sl, t.bord);
		// The nu >= bordOp check also forces a refresh when game time has gone backwards. The
		// initial -1000 makes the first tick refresh.
		if (!weg && nu >= t.bordOp && nu - t.bordOp < 20) return;
		BlockPos p = t.arena.bord();
		if (!sl.isLoaded(p)) {
			t.bord = null;
			return;
		}
		t.bordOp = nu;
		Component naam = Component.translatable(t.arena.titelKey())
				.withStyle(ChatFormatting.RED, ChatFormatting.BOLD);
		Component regel;
		if (b != null) {
			regel = Component.translatable("vadsrijk.kern.arena.wakker").withStyle(ChatFormatting.GOLD);
		} else {
			// A negative respawnOp gives 0 seconds. For example, 1250 ticks left gives 62 s, shown
			// as 1:02.
			long s = Math.max(0, (t.respawnOp - nu) / 20);
			// tijdelijke reden overschrijft de afgelopen timer
			String reden = s == 0 ? wachtReden(sl, t.arena.id()) : null;
			regel = reden != null
					? Component.translatable(reden).withStyle(ChatFormatting.LIGHT_PURPLE)
					: Component.translatable("vadsrijk.kern.arena.terug",
							String.format("%d:%02d", s / 60, s % 60)).withStyle(ChatFormatting.LIGHT_PURPLE);
		}
		Component tekst = Component.empty().append(naam).append("\n").append(regel);
		// A missing hologram is passed as null, so the stale reference is not reused.
		t.bord = Getallen.houdHologram(sl, weg ? null : t.bord, BORD_MERK + t.arena.id(),
				p.getX() + 0.5, p.getY() + 1.6, p.getZ() + 0.5, tekst);
	}
}
