package nl.qualero.guhs.feature.einde2.spd1stad;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.spaudio.SpAudio;
import nl.qualero.guhs.feature.einde2.spcast.SpCast;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.einde2.zwevers.E2ZweversFeature;
import nl.qualero.guhs.feature.einde2.zwevers.KruimelkwalEntity;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.VerhaalSync;
import nl.qualero.guhs.registry.ModItems;

/**
 * Kwallenveld: vang 8 kruimelkwallen met het netje van patguh.
 *
 * Per speler houdt dit spel eigen kwallen op peil rond het midden van het
 * kwallenveld. De teller loopt van 0 tot 8. Alles draait op de server.
 */
public final class Kwallen {
	/** Dit veld is de handelingsruimte voor de kwallen. */
	public static final String VELD = "kwallenveld_1";
	/**
	 * Goal of the game; tel never raises the counter above this value.
	 */
	public static final int NODIG = 8;
	/** Zo veel eigen kwallen houdt vulAan in de wereld. */
	public static final int EIGEN_MIN = 6;
	/** Na het vangen van een eigen kwal wordt uiterlijk na zo veel ticks bijgevuld. */
	public static final int TERUG = 120;
	/** Straal van de "naast de rots"-check voor het oproepen. */
	public static final double BIJ_ROTS = 6.5;
	/** Marge rond het kwallenveld voor de "in het veld"-check. */
	public static final double RAND = 3.0;

	/** Per speler een eigen spel. */
	private static final Map<UUID, Spel> SPELLEN = new ConcurrentHashMap<>();

	/**
	 * Session state for one player. It only lives in memory. ruimOp with alles and vergeet drop
	 * it, so the next spel call starts fresh with an empty list and the flags false.
	 */
	static final class Spel {
		/** Gaat aan bij het betreden van het veld, uit bij weglopen uit het veld. */
		boolean aan;
		/** De huidige patguh-pop; we ruimen hem straks weer op. */
		@Nullable
		UUID patguh;
		/** Eigen kwallen van deze speler. */
		final List<UUID> eigen = new ArrayList<>();
		/** Gevangen kwallen van anderen; elke telt maar één keer. */
		final Set<UUID> wild = ConcurrentHashMap.newKeySet();
		/** Tick waarop weer bijgevuld mag worden. */
		long volgende;
		/**
		 * Stops klaar from running twice for one session. It goes back to false only in start.
		 */
		boolean klaar;
	}

	private Kwallen() {
	}

	static Spel spel(ServerPlayer p) {
		return SPELLEN.computeIfAbsent(p.getUUID(), u -> new Spel());
	}

	static int gevangen(ServerPlayer p) {
		return D1Stad.lijn().teller(p, "sp_d1_stad_kwallen");
	}

	/** Per-tick lus: patguh, knipoog, aan/uit, bijvullen, teller. */
	static void tick(ServerPlayer p, long nu) {
		// Only runs in the guheinde level and never while a cutscene plays. This keeps refills and
		// the bar away from scenes.
		ServerLevel g = D1Stad.guheinde(p.level().getServer());
		if (g == null || p.level() != g || Cutscenes.bezig(p)) {
			return;
		}
		// Eerste helft: dicht bij de rots begint het gesprek met patguh.
		if (!D1Stad.tweedeHelft(p, 5)) {
			Vec3 rots = D1Stad.midden(g, "patguh");
			if (rots != null && rots.distanceToSqr(p.position()) < BIJ_ROTS * BIJ_ROTS && p.isAlive()) {
				begin(p);
			}
			return;
		}
		Spel s = spel(p);
		Vec3 plek = D1Stad.midden(g, "kwallen_patguh");
		// 6400 is 80 squared, so more than 80 blocks from the patguh spot removes everything,
		// including the session itself.
		if (plek == null || plek.distanceToSqr(p.position()) >= 6400.0) {
			// Te ver weg: alles opruimen.
			ruimOp(p, g, true);
			return;
		}
		// Patguh opnieuw neerzetten als hij weg is.
		if (D1Stad.levend(g, s.patguh) == null) {
			SponsguhWezen pat = D1Stad.wezen(g, E2SponsguhFeature.PATGUH.get(), plek, 45f, p);
			if (pat != null) {
				SpCast.zetLook(pat, "netje", true);
				s.patguh = pat.getUUID();
			}
		}
		// Checked before the zone test so a full counter finishes the game wherever the player
		// stands in range.
		if (gevangen(p) >= NODIG) {
			klaar(p);
			return;
		}
		boolean in = D1Stad.inZone(g, VELD, p.position(), RAND);
		if (in && !s.aan) {
			if (!Cutscenes.gezien(p, D1StadScenes.KNIPOOG_ROOKGUH.id())) {
				// Knipoog eerst. Na afloop start het kwallenveld vanzelf.
				D1Stad.speel(p, D1StadScenes.KNIPOOG_ROOKGUH, "knipoog_rookguh_patguh", q -> start(q));
			} else {
				start(p);
			}
			return;
		}
		// Hysteresis: entering uses a margin of RAND (3) but pausing needs more than RAND + 10
		// (13). Walking along the edge therefore does not toggle the game each tick.
		if (!in && s.aan && !D1Stad.inZone(g, VELD, p.position(), RAND + 10)) {
			pauze(p, g);
			return;
		}
		if (!s.aan) {
			return;
		}
		// Refills run at most once per 100 ticks. start sets volgende to 0, so its first tick
		// refills at once.
		if (nu >= s.volgende) {
			s.volgende = nu + 100;
			vulAan(p, g, s);
		}
		// Teller in de balk, de helft van elke seconde.
		if (nu % 20L < 10L) {
			D1Stad.balk(p, "kwallen.teller", gevangen(p), NODIG);
		}
	}

	/** Eerste gebaar: het netje geven en het spel uitleggen. */
	static void begin(ServerPlayer p) {
		if (!D1Stad.aanZet(p, 5) || D1Stad.tweedeHelft(p, 5) || Cutscenes.bezig(p)) {
			return;
		}
		D1Stad.speel(p, D1StadScenes.PATGUH, "patguh", q -> {
			if (!D1Stad.aanZet(q, 5)) {
				return;
			}
			D1Stad.lijn().vlag(q, "sp_d1_stad_net", true);
			geefNet(q);
			VerhaalSync.sync(q);
			D1Stad.hint(q, 5, D1StadScenes.KIJK_KWALLEN, "kwallen_start", "hint.kwallen", 20);
		});
	}

	static void geefNet(ServerPlayer p) {
		if (!p.getInventory().contains(s -> s.is(E2SpD1StadFeature.KWALLENNET.get()))) {
			Minigames.give(p, new ItemStack(E2SpD1StadFeature.KWALLENNET.get()));
		}
	}

	/** Het spel gaat aan: titel, stinger en meteen bijvullen. */
	static void start(ServerPlayer p) {
		if (!D1Stad.aanZet(p, 5) || !D1Stad.tweedeHelft(p, 5)) {
			return;
		}
		Spel s = spel(p);
		s.aan = true;
		s.klaar = false;
		s.wild.clear();
		s.volgende = 0;
		geefNet(p);
		D1Stad.titel(p, "kwallen.titel", "kwallen.regel", 8);
		SpAudio.stinger(p, "deuntje.kwallen");
		D1Stad.geluid(p, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.8f, 1.2f);
	}

	/** Weglopen: alle eigen kwallen mee, de voortgang blijft. */
	static void pauze(ServerPlayer p, ServerLevel g) {
		Spel s = spel(p);
		s.aan = false;
		for (UUID id : s.eigen) {
			D1Stad.weg(g, id);
		}
		s.eigen.clear();
		D1Stad.balk(p, "kwallen.pauze", gevangen(p), NODIG);
	}

	/** Houd de eigen kwallen op peil. */
	static void vulAan(ServerPlayer p, ServerLevel g, Spel s) {
		// Drop despawned or removed jellies first, so the loop below tops up to the real living
		// count.
		s.eigen.removeIf(id -> D1Stad.levend(g, id) == null);
		Vec3 midden = midden(g);
		if (midden == null) {
			return;
		}
		// Tops up from the current count to EIGEN_MIN. If create fails, the whole refill stops and
		// the next interval tries again.
		for (int i = s.eigen.size(); i < EIGEN_MIN; i++) {
			KruimelkwalEntity kwal = E2ZweversFeature.KRUIMELKWAL.get().create(g, EntitySpawnReason.TRIGGERED);
			if (kwal == null) {
				return;
			}
			// Startplek op een ring rond het midden van het veld.
			double hoek = p.getRandom().nextDouble() * Math.PI * 2;
			// Radius 3 to 10 blocks around the centre, height 1.6 to 3.2 above it.
			double af = 3 + p.getRandom().nextDouble() * 7;
			Vec3 plek = midden.add(Math.cos(hoek) * af, 1.6 + p.getRandom().nextDouble() * 1.6, Math.sin(hoek) * af);
			kwal.snapTo(plek.x, plek.y, plek.z, p.getRandom().nextFloat() * 360f, 0f);
			kwal.setThuis(plek, 4);
			D1Stad.eigen(kwal, p);
			g.addFreshEntity(kwal);
			g.sendParticles(p, ParticleTypes.GLOW, true, false, plek.x, plek.y + 0.4, plek.z, 6, 0.3, 0.3, 0.3, 0.01);
			s.eigen.add(kwal.getUUID());
		}
	}

	/**
	 * Het midden van het kwallenveld, op de hoogtekaart als die dicht bij de
	 * onderkant van de zone ligt.
	 */
	@Nullable
	static Vec3 midden(@Nullable ServerLevel g) {
		Plekken.Plek z = Plekken.plek("bikinibodem", VELD);
		BlockPos o = g != null && Plekken.bekend(g, "bikinibodem") ? Plekken.oorsprong(g, "bikinibodem") : null;
		if (z == null || z.tot() == null || o == null) {
			return null;
		}
		BlockPos a = o.offset(z.pos());
		BlockPos b = o.offset(z.tot());
		// Integer midpoint on x and z at the lower y. For example, x from 10 to 21 gives 15.
		BlockPos m = new BlockPos((a.getX() + b.getX()) / 2, Math.min(a.getY(), b.getY()), (a.getZ() + b.getZ()) / 2);
		BlockPos top = g.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, m);
		// The heightmap top is used only within 2 below to 12 above the zone bottom. With m.y 40
		// that means 38 to 52; otherwise the zone bottom itself is used.
		return Vec3.atBottomCenterOf(top.getY() >= m.getY() - 2 && top.getY() <= m.getY() + 12 ? top : m);
	}

	/** Netje-interactie op een kwal. true = afgehandeld. */
	static boolean tik(ServerPlayer p, Entity doel) {
		if (!(doel instanceof KruimelkwalEntity kwal)) {
			return false;
		}
		if (!p.getMainHandItem().is(E2SpD1StadFeature.KWALLENNET.get())
				|| !D1Stad.aanZet(p, 5) || !D1Stad.tweedeHelft(p, 5) || Cutscenes.bezig(p)) {
			return false;
		}
		Spel s = spel(p);
		ServerLevel g = D1Stad.guheinde(p.level().getServer());
		// Alleen kwallen in of vlak bij het kwallenveld tellen.
		boolean inVeld = D1Stad.PROEF || D1Stad.inZone(g, VELD, kwal.position(), 5);
		if (!inVeld) {
			D1Stad.balk(p, "kwallen.niet_hier");
			return false;
		}
		// A catch also switches the game on if the player reached a jelly before entering the
		// field.
		if (!s.aan) {
			start(p);
		}
		boolean vanMij = p.getUUID().equals(Zicht.eigenaar(kwal));
		// Other players' jellies count once each, through the wild set. A repeat still returns
		// true, so the net click is used up without counting.
		if (!vanMij && !s.wild.add(kwal.getUUID())) {
			D1Stad.balk(p, "kwallen.al");
			return true;
		}
		// Own jellies are removed on capture, so they can never count twice. The next refill comes
		// no later than TERUG ticks from now.
		if (vanMij) {
			s.eigen.remove(kwal.getUUID());
			kwal.discard();
			// Bijvullen uiterlijk over TERUG ticks.
			s.volgende = Math.min(s.volgende, p.level().getServer().getTickCount() + TERUG);
		}
		p.level().sendParticles(p, ParticleTypes.BUBBLE_POP, true, false,
			kwal.getX(), kwal.getY() + 0.4, kwal.getZ(), 14, 0.3, 0.3, 0.3, 0.05);
		p.level().sendParticles(p, ParticleTypes.GLOW, true, false, p.getX(), p.getY() + 1.0, p.getZ(), 6, 0.2, 0.2, 0.2, 0.01);
		// Pitch climbs with progress: 1.4 at 0 caught, 1.75 at 7.
		D1Stad.geluid(p, SoundEvents.BOTTLE_FILL, 0.8f, 1.4f + 0.05f * gevangen(p));
		tel(p);
		return true;
	}

	static boolean tel(ServerPlayer p) {
		// Clamped so extra catches after the goal keep the counter at NODIG.
		int n = Math.min(NODIG, gevangen(p) + 1);
		D1Stad.lijn().teller(p, "sp_d1_stad_kwallen", n);
		D1Stad.balk(p, "kwallen.teller", n, NODIG);
		if (n >= NODIG) {
			klaar(p);
		}
		return true;
	}

	static void klaar(ServerPlayer p) {
		Spel s = spel(p);
		if (s.klaar) {
			return;
		}
		s.klaar = true;
		s.aan = false;
		ServerLevel g = D1Stad.guheinde(p.level().getServer());
		for (UUID id : s.eigen) {
			D1Stad.weg(g, id);
		}
		s.eigen.clear();
		D1Stad.titel(p, "kwallen.vol", "kwallen.vol_onder");
		SpAudio.stinger(p, "stinger.opgelost");
		D1Stad.geluid(p, SoundEvents.PLAYER_LEVELUP, 0.8f, 1.2f);
		// In PROEF the closing scene is skipped and the step finishes at once.
		if (D1Stad.PROEF) {
			afronden(p);
		} else {
			// Eerst de afsluitende scene, daarna afronden.
			StapHint.later(p, 30, q -> D1Stad.speel(q, D1StadScenes.KWALLEN_KLAAR, "kwallen_start", Kwallen::afronden));
		}
	}

	/** Opruimen, eenmalige beloning, net-vlag en teller terug, door naar de volgende stap. */
	static void afronden(ServerPlayer p) {
		ServerLevel g = D1Stad.guheinde(p.level().getServer());
		// Cleanup happens before the step check, so entities go away even if the step is no longer
		// active.
		ruimOp(p, g, true);
		if (!D1Stad.aanZet(p, 5)) {
			return;
		}
		// eenmalig guards the reward, so repeating the game gives no second jam or trousers.
		if (D1Stad.lijn().eenmalig(p, "sp_d1_stad_jam")) {
			Minigames.give(p, new ItemStack(E2SponsguhFeature.KWALLENJAM.get(), 3));
			Minigames.give(p, new ItemStack(ModItems.clothingItem(GuhClothes.SPONSGUH_BLOEMETJESBROEK)));
			D1Stad.balk(p, "kwallen.beloning");
		}
		D1Stad.lijn().vlag(p, "sp_d1_stad_net", false);
		// Counter back to 0 after completion, together with clearing the net flag above.
		D1Stad.lijn().teller(p, "sp_d1_stad_kwallen", 0);
		D1Stad.lijn().verder(p, 5);
	}

	static void ruimOp(ServerPlayer p, @Nullable ServerLevel g, boolean alles) {
		// Uses get rather than spel so cleanup never creates a new session.
		Spel s = SPELLEN.get(p.getUUID());
		if (s == null) {
			return;
		}
		for (UUID id : s.eigen) {
			D1Stad.weg(g, id);
		}
		s.eigen.clear();
		s.aan = false;
		if (alles) {
			D1Stad.weg(g, s.patguh);
			s.patguh = null;
			SPELLEN.remove(p.getUUID());
		}
	}

	/**
	 * Forgets the state without removing the jellies or patguh from the world.
	 */
	static void vergeet(UUID u) {
		SPELLEN.remove(u);
	}
}
