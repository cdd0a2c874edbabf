/*
 * Runs one soapbox race round in which players ride kart entities along a track, must pass each
 * gate within a sideways window, and cross the finish, racing against bots or, when playing alone,
 * a recorded ghost. klaarzetten picks the mode and fills free start slots with bots. plaats seats
 * each player in a kart, aftellen scores timed forward presses during the countdown, and start
 * turns those presses into launch speed. Each tick, tik drives player karts, bots, the ghost kart
 * and slippery patches. Per-player state lives in a Rijder kept in Deelnemer.staat, while bots are
 * simulated from their own Stand and copied onto their kart entity.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.zeepkist;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.RuiterEntity;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.Toeter;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.Z8Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.Z8RijdierenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.lijn.LijnEntity;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Deelnemer;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Potje;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelSoort;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Spelinvoer;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Stopreden;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;

/**
 * Zeepkistrace: spelers rijden in een kist over de baan, door de poorten naar de finish, tegen bots of tegen een geest.
 */
public class ZeepkistPotje extends Potje implements LijnEntity.Rit {

	/**
	 * Start slots per row across the track width; bots only fill the field up to this many racers.
	 */
	public static final int VAKKEN = 4;
	/**
	 * Returned by duur as the round length in ticks.
	 */
	public static final int MAX_TICKS = 3000;
	/**
	 * Ticks the others get after the first finish before tik calls eind; with a first finish at
	 * tick 900, eind runs on tick 1501.
	 */
	public static final int NAKOMERS = 600;

	/** Aftel-tikken waarop je kunt duwen. */
	public static final int[] DUWEN = {18, 36, 54};
	/** Hoeveel tikken te vroeg of te laat een duw nog telt. */
	public static final int DUW_RUIM = 6;
	private static final String K = "vadsrijk.z8spelen.zeepkist.";

	/**
	 * Per-player race state, created on first use by rijder(d) and stored in the participant's
	 * staat field.
	 */
	static final class Rijder {
		/** De rijdende kist; null na de finish of als ze niet gemaakt kon worden. */
		@Nullable KistEntity kist;
		/**
		 * Countdown pushes hit within DUW_RUIM, from 0 to DUWEN.length, turned into start speed by
		 * start().
		 */
		int duwen;
		/**
		 * Index of the next gate to pass; the finish only counts once it has reached
		 * poorten.size().
		 */
		int poort;
		/** > 0: wacht op herstart na een gemiste poort. */
		int terug;
		/** Finishtik, of < 0 als je nog rijdt. */
		int klaarOp = -1;
		/** Plek bij de finish - bots tellen mee. */
		int plek;
		/**
		 * One flag per DUWEN entry, set once a press has been spent on that window, whether it hit
		 * or missed, so each window counts once.
		 */
		final boolean[] geduwd = new boolean[DUWEN.length];
		/**
		 * Forward key state of the previous tick, so holding the key down counts as a single
		 * press.
		 */
		boolean vooruit;
		/** Na een correctie van de positie wordt het spoor niet als geest bewaard. */
		boolean correctie;
		/** Vorige s, voor bel- en poortcontrole. */
		double vorigeS;
		/**
		 * Flat list of packed s and lat values in pairs, taken at start and every fourth tick; it
		 * becomes the ghost's track on finish.
		 */
		final List<Integer> spoor = new ArrayList<>();
		/**
		 * Kart appearance from Z8Rijdieren.kistLook, also stored with the ghost.
		 */
		String look = "";
	}

	/** Gekozen modus voor het volgende potje van een speler. */
	static final Map<UUID, Modus> MODUS = new ConcurrentHashMap<>();

	/**
	 * BOTS is the default; GEEST races the player's own ghost, WEEK the ghost from Geesten.week().
	 */
	public enum Modus {BOTS, GEEST, WEEK}

	/**
	 * Computer racer simulated from stand; its kart and rider entities are recreated by zorgBot
	 * whenever they are missing.
	 */
	static final class Bot {
		final ZeepkistRijden.Bot soort;
		final GuhVariant variant;
		final List<GuhClothes> kleren;
		final String look;
		final LijnEntity.Stand stand = new LijnEntity.Stand();
		final Random willekeur;
		/**
		 * Start slot index; also gives the id -2 - baan passed to the simulation while the bot has
		 * no kart.
		 */
		int baan;
		/**
		 * Ticks the bot stands still after missing a gate.
		 */
		int wacht;
		/**
		 * Finish tick, or -1 while still racing.
		 */
		int klaarOp = -1;
		@Nullable KistEntity kist;
		@Nullable RuiterEntity rijder;

		/**
		 * The seed gives each bot its own repeatable Random for its driving choices.
		 */
		Bot(ZeepkistRijden.Bot soort, GuhVariant v, String look, long zaadje, GuhClothes... kleren) {
			this.soort = soort;
			this.variant = v;
			this.look = look;
			this.kleren = List.of(kleren);
			this.willekeur = new Random(zaadje);
		}
	}

	/**
	 * Shared across all rounds, so every round's karts carry a different race number, which magOp
	 * checks.
	 */
	private static final AtomicInteger NUMMER = new AtomicInteger(1);

	/** Racenummer; de kisten van dit potje dragen het. */
	private final int nummer = NUMMER.getAndIncrement();
	/**
	 * The track is taken once, when the round is built.
	 */
	private final Zeepkistbaan baan = Zeepkistbaan.nu();
	private final List<Bot> bots = new ArrayList<>();
	/** Gladde plekken op de baan: [s*16, lat*16, kist-id, tikken over]. */
	private final List<int[]> glad = new ArrayList<>();
	private Modus modus = Modus.BOTS;
	/** Geest om tegen te racen, en de kist die 'm rijdt. */
	private @Nullable Geesten.Geest geest;
	private @Nullable KistEntity geestKist;
	/** Tik van de eerste finish. De rest heeft nog even om over de finish te komen. */
	private int eersteKlaar = -1;
	/**
	 * Set by opgeruimd; makes tik(LijnEntity) return false and stops the every-fourth-tick upkeep.
	 */
	private boolean over;
	/**
	 * Lets opgeruimd call Baandingen.eraf only when klaarzetten has called erbij.
	 */
	private boolean klaargezet;

	public ZeepkistPotje(SpelSoort soort, ServerLevel level, long zaadje) {
		super(soort, level, zaadje);
	}

	private Rijder rijder(Deelnemer d) {
		if (d.staat == null) d.staat = new Rijder();
		return (Rijder) d.staat;
	}

	/** Startvak i: vier naast elkaar over de breedte, volgende rijen verder naar achteren. */
	private double[] vak(int i) {
		// Column i % 4 spreads over the width and row i / 4 steps back by 2.6; for i = 5: column 1
		// gives a third of the way from -half+0.2 to half-0.2, and s = start - 3.8, never below
		// 0.3.
		double lat = Mth.lerp(i % VAKKEN / (double) (VAKKEN - 1), -baan.half() + 0.2, baan.half() - 0.2);
		return new double[]{Math.max(0.3, baan.start - 1.2 - (i / VAKKEN) * 2.6), lat};
	}

	@Override
	protected void klaarzetten() {
		klaargezet = true;
		Baandingen.erbij(level, this);

		// Een speler alleen kan tegen een geest racen in plaats van tegen bots.
		List<Deelnemer> l = actief();
		ServerPlayer een = l.isEmpty() ? null : speler(l.get(0));
		if (een != null) {
			// The chosen mode is removed whether or not it is used, but only applied when exactly
			// one player is active.
			Modus m = MODUS.remove(een.getUUID());
			if (m != null && l.size() == 1) {
				modus = m;
				Geesten g = Geesten.get(level.getServer());
				geest = m == Modus.GEEST ? g.eigen(een.getUUID()) : m == Modus.WEEK ? g.week() : null;
				// When no ghost could be found for GEEST or WEEK, the player is told and the round
				// falls back to bots.
				if (geest == null && m != Modus.BOTS) {
					een.sendSystemMessage(Component.translatable("vadsrijk.z8spelen.zeepkist.geen_geest")
							.withStyle(ChatFormatting.GRAY));
					modus = Modus.BOTS;
				}
			}
		}

		// Bots only join in BOTS mode and only when fewer than four players are active.
		if (modus == Modus.BOTS && l.size() < VAKKEN) {
			// Met de vlag gezet rijdt de elf mee in plaats van de das.
			boolean na = een != null && Questlog.vlag(een, "z8_onthuld");
			List<Bot> alle = new ArrayList<>(List.of(
					new Bot(new ZeepkistRijden.Bot("badkuip", 0.85, 3, 0.0, false, 0.5), GuhVariant.NORMAL,
							"badkuip", seed + 1, GuhClothes.KNIGHT_HELMET),
					new Bot(new ZeepkistRijden.Bot("zwaan", 0.65, 2, -0.6, false, 0.3), GuhVariant.SNOW, "",
							seed + 2, GuhClothes.KOORSTRIKJE),
					new Bot(new ZeepkistRijden.Bot("beer", 0.4, 1, 0.0, false, 0.2), GuhVariant.CHOCO,
							"zuurstok", seed + 3, GuhClothes.KNIGHT_HELMET),
					na
							? new Bot(new ZeepkistRijden.Bot("elf", 0.3, 0, 1.2, true, 0.0), GuhVariant.SNOW, "",
							seed + 4)
							: new Bot(new ZeepkistRijden.Bot("das", 0.55, 2, 1.4, false, 0.0), GuhVariant.SNOW, "",
							seed + 4, GuhClothes.KNIGHT_HELMET)));
			while (l.size() + bots.size() < VAKKEN && !alle.isEmpty()) {
				// Picks alternate between front and back of the list: first badkuip, then the last
				// entry (elf or das), then zwaan, then beer; one player therefore gets badkuip,
				// elf/das and zwaan.
				Bot b = alle.remove(bots.size() == 1 ? alle.size() - 1 : 0);
				// Bots take the slots right after the players.
				b.baan = l.size() + bots.size();
				double[] v = vak(b.baan);
				b.stand.s = v[0];
				b.stand.lat = v[1];
				bots.add(b);
			}
		}
		// zorgBot may skip a bot whose spot is not ticking yet; rijd(Bot) retries it every fifth
		// tick.
		for (Bot b : bots) zorgBot(b);

		// The ghost kart starts at the start line, centred at lat 0, and is bound to the single
		// player.
		if (geest != null && een != null) {
			geestKist = kist(baan.start, 0, geest.look(), null);
			if (geestKist != null) {
				geestKist.zetGeest(een.getUUID());
				geestKist.setCustomName(Component.translatable("vadsrijk.z8spelen.zeepkist.geest", geest.naam()));
				geestKist = maak(geestKist);
			}
		}
	}

	/** Maakt een kist van dit potje op plek (s, lat) van de baan. */
	private @Nullable KistEntity kist(double s, double lat, String look, @Nullable Component naam) {
		// Returns null when the entity cannot be created; callers then treat the kart as missing.
		KistEntity k = Z8RijdierenRegistry.KIST.get().create(level, EntitySpawnReason.EVENT);
		if (k == null) return null;
		k.zetBaan(baan.baan);
		k.zetUiterlijk(look);
		k.zetRace(nummer);
		// Points the kart back at this round, so its tick check and race hooks come here.
		k.rit = this;
		// Position is written before sync and zetOp so the kart is placed at (s, lat) on the
		// track.
		k.st.s = s;
		k.st.lat = lat;
		k.sync();
		k.zetOp();
		if (naam != null) k.setCustomName(naam);
		return k;
	}

	/** Maakt kist en rijder van een bot opnieuw als ze weg zijn, zodra hun plek weer entities tikt. */
	private void zorgBot(Bot b) {
		// Nothing to do while the bot's kart still exists.
		if (b.kist != null && !b.kist.isRemoved()) return;
		// Waits until the bot's track position ticks entities; the kart would otherwise be made
		// where nothing moves it.
		if (!level.isPositionEntityTicking(BlockPos.containing(baan.baan.op(b.stand.s, b.stand.lat)))) return;

		// Removes the old rider first so a rebuilt bot never has two riders.
		if (b.rijder != null) weg(b.rijder);
		KistEntity k = kist(b.stand.s, b.stand.lat, b.look.isEmpty() ? "" : Uiterlijk.maak(b.look, "", ""), null);
		b.kist = k == null ? null : maak(k);
		if (b.kist == null) return;
		b.kist.zetFase(0);

		RuiterEntity r = RuiterEntity.maak(level, b.variant, b.kleren,
				Component.translatable("vadsrijk.z8spelen.zeepkist.bot." + b.soort.id()));
		if (r != null) {
			// Rider is placed half a block above the kart before mounting it.
			r.snapTo(b.kist.getX(), b.kist.getY() + 0.5, b.kist.getZ(), b.kist.getYRot(), 0);
			b.rijder = maak(r);
			if (b.rijder != null) b.rijder.startRiding(b.kist, true, false);
		}
	}

	@Override
	protected boolean plaats(Deelnemer d, ServerPlayer p) {
		Rijder r = rijder(d);
		// Returns false if the kart could not be made or the player could not mount it.
		double[] v = vak(d.baan);
		r.look = Z8Rijdieren.kistLook(p);
		KistEntity k = kist(v[0], v[1], r.look, null);
		r.kist = k == null ? null : maak(k);
		if (r.kist == null) return false;
		// Starts the bell and gate crossing checks from the start slot.
		r.vorigeS = v[0];
		naar(d, p, r.kist.position(), r.kist.getYRot(), 8);
		if (!p.startRiding(r.kist, true, true)) return false;
		p.setYRot(r.kist.getYRot());
		p.sendSystemMessage(Component.translatable("vadsrijk.z8spelen.zeepkist.uitleg").withStyle(ChatFormatting.GRAY));
		return true;
	}

	@Override
	protected boolean houdVast() {
		return false;
	}

	@Override
	protected void aftellen(Deelnemer d, ServerPlayer p) {
		Rijder r = rijder(d);
		verplaatst(d);
		int t = tikken();
		// A drum beat and message mark each push tick so the player can time the presses.
		for (int duw : DUWEN) {
			if (t == duw) {
				geluid(p, SoundEvents.NOTE_BLOCK_BASEDRUM, 1, 1);
				p.sendOverlayMessage(Component.translatable("vadsrijk.z8spelen.zeepkist.start").withStyle(ChatFormatting.YELLOW));
			}
		}
		boolean w = Spelinvoer.van(p).forward();
		if (w && !r.vooruit) {
			// De ping van de speler telt mee, tot zes tikken.
			double tt = t - Math.min(6, p.connection == null ? 0 : p.connection.latency() / 50.0);
			for (int i = 0; i < DUWEN.length; i++) {
				// Within 9 ticks a press spends that window, but only within 6 does it count; a
				// press at 44 against 36 spends the window without a push. break keeps one press
				// to one window.
				if (r.geduwd[i] || Math.abs(tt - DUWEN[i]) > DUW_RUIM + 3) continue;
				r.geduwd[i] = true;
				if (Math.abs(tt - DUWEN[i]) <= DUW_RUIM) {
					r.duwen++;
					p.sendOverlayMessage(r.duwen == DUWEN.length
							? Component.translatable("vadsrijk.z8spelen.zeepkist.duw.raket")
							.withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
							: Component.translatable("vadsrijk.z8spelen.zeepkist.duw", r.duwen)
							.withStyle(ChatFormatting.GREEN));
					geluid(p, SoundEvents.NOTE_BLOCK_XYLOPHONE, 0.9f, 0.9f + 0.2f * r.duwen);
				}
				break;
			}
		}
		r.vooruit = w;
	}

	@Override
	protected void start() {
		for (Deelnemer d : actief()) {
			Rijder r = rijder(d);
			if (r.kist != null) {
				r.kist.zetFase(1);
				// Elke goede duw geeft meer startsnelheid.
				r.kist.zetTerug(r.kist.st.s, r.kist.st.lat, 0.10 + r.duwen * 0.075);
				r.vorigeS = r.kist.st.s;
				// The first packed s/lat pair of the ghost track is the start position.
				r.spoor.add(Geesten.pak(r.kist.st.s));
				r.spoor.add(Geesten.pak(r.kist.st.lat));
			}
		}
		// Bots get the same speed formula from their kind's fixed push count.
		for (Bot b : bots) b.stand.v = 0.10 + b.soort.duwen() * 0.075;
		// De bot direct na de spelers zegt iets bij de start.
		for (Bot b : bots) {
			// Only the bot in the first slot after the players speaks.
			if (b.baan == actief().size()) {
				zeg(Component.literal("")
						.append(Component.translatable("vadsrijk.z8spelen.zeepkist.bot." + b.soort.id()))
						.append(": ").append(Component.translatable(
								"vadsrijk.z8spelen.zeepkist.bot." + b.soort.id() + ".zin")).withStyle(ChatFormatting.GRAY));
			}
		}
		elk((dx, p) -> p.sendOverlayMessage(Component.translatable("vadsrijk.z8spelen.zeepkist.af")
				.withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)));
	}

	@Override
	protected int duur() {
		return MAX_TICKS;
	}

	@Override
	protected boolean magOp(Entity e) {
		// Only karts of this race that are not switched off qualify; a kart with a player aboard
		// only while that player holds sneak.
		if (!(e instanceof KistEntity k) || k.uit || k.race() != nummer) return false;
		return !(e.getFirstPassenger() instanceof ServerPlayer p) || p.isShiftKeyDown();
	}

	@Override
	protected void verlaat(Deelnemer d, @Nullable ServerPlayer p, Stopreden r) {
		Rijder x = rijder(d);
		if (x.kist != null) {
			x.kist.uit = true;
			x.kist.ejectPassengers();
			weg(x.kist);
			x.kist = null;
		}
	}

	@Override
	protected void opgeruimd() {
		over = true;
		if (klaargezet) Baandingen.eraf(level, this);
		bots.clear();
	}

	@Override
	protected void hud(Deelnemer d, CompoundTag tag) {
		Rijder r = rijder(d);
		regel(tag, Component.translatable("vadsrijk.z8spelen.zeepkist.hud.plek", plek(r), actief().size() + bots.size()));
		regel(tag, Component.translatable("vadsrijk.z8spelen.zeepkist.poort",
				Math.min(baan.poorten.size(), r.poort), baan.poorten.size()));
		if (r.kist != null && r.kist.bel()) regel(tag, Component.translatable("vadsrijk.z8spelen.zeepkist.bel"));
	}

	/** Huidige plek van de rijder, bots meegeteld. */
	private int plek(Rijder r) {
		// A finished rider keeps the place fixed at the finish; otherwise 1 plus every other racer
		// who finished or is further along, so equal s does not cost a place. At s=50 with one bot
		// finished and a player at 60, the place is 3.
		if (r.klaarOp >= 0) return r.plek;
		double s = r.kist == null ? 0 : r.kist.st.s;
		int n = 1;
		for (Deelnemer d : actief()) {
			Rijder x = rijder(d);
			if (x != r && (x.klaarOp >= 0 || x.kist != null && x.kist.st.s > s)) n++;
		}
		for (Bot b : bots) if (b.klaarOp >= 0 || b.stand.s > s) n++;
		return n;
	}

	// Kisten van dit potje tikken zolang het niet over is.
	@Override
	public boolean tik(LijnEntity e) {
		return !over;
	}

	@Override
	protected void tik(int t) {
		// Collects the s of every racing kart for Baandingen.tik.
		List<Double> waar = new ArrayList<>();
		// Iterates over a copy, so the loop is unaffected if the active list changes while riders
		// finish.
		for (Deelnemer d : new ArrayList<>(actief())) {
			ServerPlayer p = speler(d);
			Rijder r = rijder(d);
			if (p == null || d.klaar) continue;
			// A lost kart ends the rider with tick -1: score -1, no finish message and no ghost.
			if (r.kist == null || r.kist.isRemoved()) {
				klaarMet(d, p, r, -1);
				continue;
			}
			// A player off their kart is only put back on within 10 blocks, the square root of
			// 100.
			if (p.getVehicle() != r.kist) {
				if (p.position().distanceToSqr(r.kist.position()) > 100) continue;
				verplaatst(d);
				p.startRiding(r.kist, true, true);
			}
			rijd(d, p, r, t);
			if (!d.klaar) waar.add(r.kist.st.s);
		}
		for (Bot b : bots) {
			rijd(b, t);
			waar.add(b.stand.s);
		}
		// The ghost kart is not simulated; its position is read from the recording for this tick.
		if (geestKist != null && geest != null && !geestKist.isRemoved()) {
			geestKist.st.s = geest.s(t);
			geestKist.st.lat = geest.lat(t);
			geestKist.sync();
			geestKist.zetOp();
		}

		if (t % 4 == 0 && !over) {
			// Elke vier tikken: baandingen bijwerken met de posities van alle kisten.
			Baandingen.tik(level, waar);

			// Gladde plekken lopen af; zolang ze er zijn, bubbelen ze.
			for (int i = glad.size() - 1; i >= 0; i--) {
				// Subtracts 4 because this runs every fourth tick; a patch made with 400
				// disappears after 400 ticks.
				glad.get(i)[3] -= 4;
				if (glad.get(i)[3] <= 0) {
					glad.remove(i);
					// After removing a patch the shorter list is sent to the player karts again.
					stuurGlad();
				} else {
					Vec3 v = baan.baan.op(glad.get(i)[0] / 16.0, glad.get(i)[1] / 16.0);
					level.sendParticles(ParticleTypes.BUBBLE_POP, v.x, v.y + 0.2, v.z, 3, 0.5, 0.05, 0.5, 0.01);
				}
			}
		}

		if (!over && eersteKlaar >= 0 && t - eersteKlaar > NAKOMERS) eind();
	}

	private void rijd(Deelnemer d, ServerPlayer p, Rijder r, int t) {
		KistEntity k = r.kist;
		// After a missed gate the kart waits 20 ticks, then restarts at speed 0.2.
		if (r.terug > 0) {
			if (--r.terug == 0) {
				k.zetFase(1);
				k.zetTerug(k.st.s, k.st.lat, 0.2);
			}
			r.vorigeS = k.st.s;
			return;
		}
		// The server steps the kart from the player's input only while gezien is false.
		if (!k.gezien) k.simuleer(LijnEntity.invoer(Spelinvoer.van(p)));
		double s0 = r.vorigeS;
		double s1 = k.st.s;
		r.vorigeS = s1;
		// Stays true once any correction happened, which keeps this run out of the ghost records.
		r.correctie |= k.gecorrigeerd;

		// Bel?
		for (int i = 0; i < baan.dingen.size(); i++) {
			Zeepkistbaan.Ding b = baan.dingen.get(i);
			// Picks up a bell when the kart crossed its s this tick, s0 < s <= s1, within 1.2
			// sideways, and holds none.
			if (b.soort() == Zeepkistbaan.Soort.BEL && b.s() > s0 && b.s() <= s1
					&& Math.abs(k.st.lat - b.lat()) < 1.2 && !k.bel()) {
				k.zetBel(true);
			}
		}

		// Poort?
		if (r.poort < baan.poorten.size() && s1 >= baan.poorten.get(r.poort).s()) {
			Zeepkistbaan.Poort g = baan.poorten.get(r.poort);
			// A gate is passed within 2.25 of its lat; a miss puts the kart 8 back, not before the
			// start, with lat clamped to the track. A gate at s=30, lat 3 on a half width of 2.5
			// restarts at s=22, lat 2.5.
			if (Math.abs(k.st.lat - g.lat()) <= 2.25) {
				r.poort++;
				geluid(p, SoundEvents.NOTE_BLOCK_CHIME, 0.8f, 1 + 0.1f * r.poort);
			} else {
				balk(d, Component.translatable("vadsrijk.z8spelen.zeepkist.gemist").withStyle(ChatFormatting.GOLD));
				geluid(p, SoundEvents.NOTE_BLOCK_BASS, 0.9f, 0.7f);
				k.zetFase(0);
				verplaatst(d);
				k.zetTerug(Math.max(baan.start, g.s() - 8.0), Mth.clamp(g.lat(), -baan.half(), baan.half()),
						0);
				r.terug = 20;
				r.vorigeS = k.st.s;
				return;
			}
		}

		// Every fourth tick matches the ghost replay rate.
		if (t % 4 == 0) {
			r.spoor.add(Geesten.pak(k.st.s));
			r.spoor.add(Geesten.pak(k.st.lat));
		}
		// Crossing the finish only counts once all gates are passed.
		if (s1 >= baan.finish && r.poort >= baan.poorten.size()) klaarMet(d, p, r, t);
	}

	private void klaarMet(Deelnemer d, ServerPlayer p, Rijder r, int t) {
		// The place is taken from the current s, before klaarOp is set.
		r.plek = plek(r);
		r.klaarOp = t;
		// The finish tick is the score, so lower is better; -1 marks a lost kart.
		d.score = t;
		if (t > 0) {
			if (eersteKlaar < 0) eersteKlaar = t;
			zeg(Component.literal(d.naam + ": ").append(Component.translatable(
							"vadsrijk.z8spelen.zeepkist.finish", r.plek, Z8SpelKern.tijd(t)))
					.withStyle(ChatFormatting.GOLD));
			// Result 2 from Geesten.zet means a week record, any other positive result a record.
			if (!r.correctie) {
				int uit = Geesten.get(level.getServer()).zet(d.id,
						new Geesten.Geest(d.naam, t, r.look, r.spoor.stream().mapToInt(Integer::intValue).toArray()));
				if (uit > 0) p.sendSystemMessage(Component.translatable(
						"vadsrijk.z8spelen.zeepkist." + (uit == 2 ? "weekrecord" : "record")).withStyle(ChatFormatting.AQUA));
			}
			schuimbad(d, p);
			for (Bot b : bots) {
				// The elf comments only while it has not finished yet.
				if (b.soort.id().equals("elf") && b.klaarOp < 0) {
					p.sendSystemMessage(Component.literal("")
							.append(Component.translatable("vadsrijk.z8spelen.zeepkist.bot.elf"))
							.append(": ").append(Component.translatable(
									"vadsrijk.z8spelen.zeepkist.bot.elf.eind")).withStyle(ChatFormatting.GRAY));
				}
			}
		}
		if (r.kist != null) {
			r.kist.uit = true;
			r.kist.ejectPassengers();
			weg(r.kist);
			r.kist = null;
		}
		klaar(d);
	}

	/** Zet de rijder na de finish in het schuimbad, als de baan er een heeft. */
	private void schuimbad(Deelnemer d, ServerPlayer p) {
		if (baan.schuimbad == null) return;
		Rijder r = rijder(d);
		if (r.kist != null) {
			r.kist.uit = true;
			p.stopRiding();
		}
		// Lays finishers out in a 3-wide grid around the pool: slot 0 at (-1.2, -1.2), slot 4 in
		// the middle.
		Vec3 v = baan.schuimbad.add((d.baan % 3 - 1) * 1.2, 0.4, (d.baan / 3 - 1) * 1.2);
		verplaatst(d);
		naar(d, p, v, p.getYRot(), 0);
		level.sendParticles(ParticleTypes.BUBBLE_POP, v.x, v.y + 0.8, v.z, 60, 1.2, 0.6, 1.2, 0.1);
		level.sendParticles(ParticleTypes.CLOUD, v.x, v.y + 0.4, v.z, 30, 1.0, 0.3, 1.0, 0.05);
		level.playSound(null, v.x, v.y, v.z, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.NEUTRAL, 1, 1.2f);
		p.sendSystemMessage(Component.translatable("vadsrijk.z8spelen.zeepkist.schuim").withStyle(ChatFormatting.LIGHT_PURPLE));
	}

	// ------------------------------------------------------------------
	//  Bots
	// ------------------------------------------------------------------

	private void rijd(Bot b, int t) {
		// A bot still racing either waits out a gate penalty or takes one simulation step.
		if (b.klaarOp < 0) {
			if (b.wacht > 0) {
				b.wacht--;
			} else {
				double oud = b.stand.s;
				// Kisten van spelers duwen de bot opzij.
				for (Deelnemer d : actief()) {
					KistEntity k = rijder(d).kist;
					// Each player kart nudges the bot sideways, added before the step.
					if (k != null) b.stand.lat += ZeepkistRijden.duw(b.stand.s, b.stand.lat, k.st.s, k.st.lat);
				}
				ZeepkistRijden.stap(baan, b.stand, ZeepkistRijden.bot(baan, b.soort, b.stand, b.willekeur, t),
						gladVoor(), b.kist == null ? -2 - b.baan : b.kist.getId(), -1);
				// Een gemiste poort zet de bot terug voor de poort.
				for (Zeepkistbaan.Poort g : baan.poorten) {
					// Every gate crossed this tick is checked; a miss sets the bot 7 back on the
					// gate's line at speed 0.10 with a 20-tick wait.
					if (oud < g.s() && b.stand.s >= g.s() && Math.abs(b.stand.lat - g.lat()) > 2.25) {
						b.stand.s = g.s() - 7.0;
						b.stand.lat = g.lat();
						b.stand.v = 0.10;
						b.wacht = 20;
					}
				}
				if (b.stand.s >= baan.finish) b.klaarOp = t;
			}
		} else if (b.stand.s < baan.baan.lengte - 0.3) {
			b.stand.s = Math.min(baan.baan.lengte - 0.3, b.stand.s + Math.max(0.10, b.stand.v *= 0.97));
		}
		// Om de vijf tikken de bot zo nodig opnieuw maken.
		if (t % 5 == 0) zorgBot(b);
		// Copies the simulated stand onto the kart entity, which only displays it.
		if (b.kist != null && !b.kist.isRemoved()) {
			b.kist.st.s = b.stand.s;
			b.kist.st.lat = b.stand.lat;
			b.kist.st.v = b.stand.v;
			b.kist.st.hup = b.stand.hup;
			b.kist.st.tol = b.stand.tol;
			b.kist.sync();
			b.kist.zetOp();
		}
	}

	/** Gladde plekken als (s, lat, kist-id) voor de simulatie. */
	private double[] gladVoor() {
		// Converts the stored sixteenths back to track units, three values per patch.
		double[] g = new double[glad.size() * 3];
		for (int i = 0; i < glad.size(); i++) {
			g[i * 3] = glad.get(i)[0] / 16.0;
			g[i * 3 + 1] = glad.get(i)[1] / 16.0;
			g[i * 3 + 2] = glad.get(i)[2];
		}
		return g;
	}

	@Override
	protected void eind() {
		// Everyone not yet finished scores -1 before the round closes.
		for (Deelnemer d : actief()) if (!d.klaar) d.score = -1;
		klaar();
	}

	// ------------------------------------------------------------------
	//  Knop
	// ------------------------------------------------------------------

	public void knop(ServerPlayer p, int knop) {
		Deelnemer d = deelnemer(p);
		// Only a racing, unfinished participant with a kart can use the buttons.
		if (d == null || fase() != Fase.BEZIG || d.klaar) return;
		Rijder r = rijder(d);
		if (r.kist == null) return;

		d.invoer = true;
		// Button 0 sounds the horn; any other button drops a held bell as a slippery patch.
		if (knop == 0) {
			if (Toeter.blaas(p, r.kist)) {
				boolean kip = r.kist.toeter();
				Baandingen.kippenOpzij(level, r.kist.st.s, r.kist.st.s + 15);
				if (kip) balk(d, Component.translatable("vadsrijk.z8spelen.zeepkist.applaus").withStyle(ChatFormatting.GREEN));
			}
		} else if (r.kist.bel()) {
			r.kist.zetBel(false);
			// The patch lies 1.6 behind the kart in sixteenths, lasting 400 ticks; at s=40.0 it is
			// stored as 614. The kart id is kept with it.
			glad.add(new int[]{
					(int) Math.round((r.kist.st.s - 1.6) * 16),
					(int) Math.round(r.kist.st.lat * 16),
					r.kist.getId(), 400});
			stuurGlad();
			balk(d, Component.translatable("vadsrijk.z8spelen.zeepkist.bel.weg").withStyle(ChatFormatting.AQUA));
			geluid(p, Holder.direct(SoundEvents.BUBBLE_COLUMN_BUBBLE_POP), 1, 1.2f);
		}
	}

	/** Stuurt de gladde plekken naar de kisten van alle deelnemers. */
	private void stuurGlad() {
		// Sends each player kart the patches as three ints each, leaving out the ticks left.
		for (Deelnemer d : actief()) {
			KistEntity k = rijder(d).kist;
			if (k != null) {
				CompoundTag t = new CompoundTag();
				int[] g = new int[glad.size() * 3];
				for (int i = 0; i < glad.size(); i++) System.arraycopy(glad.get(i), 0, g, i * 3, 3);
				t.putIntArray("g", g);
				k.zetGlad(t);
			}
		}
	}

	@Nullable KistEntity kist(Deelnemer d) {
		return rijder(d).kist;
	}

	List<Bot> bots() {
		return bots;
	}

	int duwen(Deelnemer d) {
		return rijder(d).duwen;
	}

	int poort(Deelnemer d) {
		return rijder(d).poort;
	}

	/**
	 * Moves the kart 12 before the finish with all gates counted, and marks a correction so the
	 * run is not saved as a ghost.
	 */
	void bijna(Deelnemer d) {
		Rijder r = rijder(d);
		if (r.kist != null) {
			r.poort = baan.poorten.size();
			r.correctie = true;
			r.kist.zetTerug(Math.max(baan.start, baan.finish - 12), 0, 0.4);
			r.vorigeS = r.kist.st.s;
		}
	}
}
