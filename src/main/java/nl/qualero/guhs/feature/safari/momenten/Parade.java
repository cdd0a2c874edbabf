/*
 * Runs a once-a-day procession on the server. While the parade time window is on and players are
 * online, it builds one procession per route (ice coast and village) and spawns the members once
 * the route area is loaded. Each tick it moves a shared head distance along a Pad and puts every
 * member a fixed spacing behind it, with bobbing and turning that depend on the member's role.
 * When the head reaches its end point, a finale counter plays sounds and confetti for FINALE
 * ticks, then the members are discarded. STOETEN and dagGestart are shared by tick, maak and stop;
 * stop resets both and removes every tagged parade entity in the level.
 */
package nl.qualero.guhs.feature.safari.momenten;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.safari.Safari;
import nl.qualero.guhs.feature.safari.SafariDier;
import nl.qualero.guhs.feature.safari.SafariFeature;
import nl.qualero.guhs.feature.safari.rit.Pad;
import nl.qualero.guhs.feature.safari.spullen.SafariGeluid;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.world.GuhTime;
import nl.qualero.guhs.world.TikWacht;

/**
 * De dagelijkse safari-parade: een tamboer-GUH, een vlag-GUH, 6 pinguins en 3
 * dansers lopen achter elkaar over een route (ijskust en dorp), met aan het
 * eind een finale met confetti.
 */
public final class Parade {
	/**
	 * Tags added at spawn; stop finds leftover parade entities by them alone, including entities
	 * from earlier runs.
	 */
	public static final String TAG = "guhs_safari_parade";
	public static final String GUH_TAG = "guhs_safari_parade_guh";
	/**
	 * Spacing in blocks between consecutive members along the path, used for placement, spawning
	 * and the confetti midpoint.
	 */
	public static final double AFSTAND = 2.0;
	static final int PINGUINS = 6;
	static final int DANSERS = 3;
	/** Welke pinguins (telling binnen de pinguins) een baby zijn. */
	public static final Set<Integer> BABYS = Set.of(2, 4);
	/**
	 * Lower and upper bounds, in blocks per tick, for the head speed that maak computes.
	 */
	static final double SNEL = 0.075;
	static final double MAX_SNEL = 0.11;
	/**
	 * FRASE is the number of ticks per music phrase. FINALE is the length of the finale in ticks
	 * and also the duration of the penguins' "blij" action.
	 */
	static final int FRASE = 80;
	static final int FINALE = 70;
	/**
	 * Five dust colours; confetti sends a separate burst for each one.
	 */
	private static final DustParticleOptions[] CONFETTI = {
			new DustParticleOptions(0xFF73BF, 1.2f),
			new DustParticleOptions(0xFFD940, 1.2f),
			new DustParticleOptions(0x8CE6BF, 1.2f),
			new DustParticleOptions(0x80B2FF, 1.2f),
			new DustParticleOptions(0xBF80FF, 1.2f)};

	public enum Rol { TAMBOER, VLAG, PINGUIN, DANSER }

	/** De opstelling voorop: tamboer, vlag, pinguins, dansers. */
	public static List<Rol> opstelling() {
		// Builds a new list of 2 + 6 + 3 = 11 roles. A role's index is also the member index into
		// every Stoet array and into posities, so this order sets who walks where.
		List<Rol> uit = new ArrayList<>();
		uit.add(Rol.TAMBOER);
		uit.add(Rol.VLAG);
		for (int i = 0; i < PINGUINS; i++) uit.add(Rol.PINGUIN);
		for (int i = 0; i < DANSERS; i++) uit.add(Rol.DANSER);
		return uit;
	}

	/** De rij-posities op het pad, vanaf de kop naar achteren. */
	public static List<Vec3> posities(Pad pad, double s, int n) {
		// Member k stands k * AFSTAND behind s. With s = 20 and n = 11 the distances run 20, 18,
		// ..., 0.
		List<Vec3> uit = new ArrayList<>(n);
		for (int k = 0; k < n; k++) uit.add(pad.op(s - k * AFSTAND));
		return uit;
	}

	/** Een lopende stoet: een route, de leden, waar ze op lopen. */
	private static final class Stoet {
		final String naam;
		final Pad pad;
		final List<Rol> rollen = opstelling();
		/**
		 * UUID per member index, null until stel spawns that member.
		 */
		final UUID[] leden = new UUID[rollen.size()];
		/**
		 * Smoothed ground height per member. It is set at spawn and then eased toward the ground
		 * each tick.
		 */
		final double[] heights;
		/**
		 * Remaining belly-slide ticks per member; only penguins use it.
		 */
		final int[] glij;
		/**
		 * Head distance along the path; it never passes eind.
		 */
		double progress;
		double snel = SNEL;
		double eind;
		/**
		 * Set on the first tick with a loaded area, so spawning is tried only once.
		 */
		boolean gemaakt;
		boolean weg;
		int ticks;
		/**
		 * 0 while walking. After that it counts up from 1 each tick until it passes FINALE.
		 */
		int finale;

		Stoet(String naam, List<Vec3> punten) {
			this.naam = naam;
			this.pad = new Pad(punten, false);
			this.heights = new double[rollen.size()];
			this.glij = new int[rollen.size()];
			this.eind = pad.lengte();
		}
	}

	private static final List<Stoet> STOETEN = new ArrayList<>();
	private static long dagGestart = Long.MIN_VALUE;

	public static boolean actief(Level level) {
		return Safari.echt(level) && MomentSchema.parade((int) GuhTime.timeOfDay(level));
	}

	public static boolean isParadeDier(Entity e) {
		return e instanceof SafariDier && e.entityTags().contains(TAG);
	}

	static boolean isParadeGuh(Entity e) {
		return e instanceof GuhEntity && e.entityTags().contains(GUH_TAG);
	}

	/** Interacties van spelers met een parade-GUH worden afgevangen. */
	static void opInteractie(PlayerInteractEvent event, Entity doel) {
		// Only tagged parade GUHs are affected; every other interaction passes through untouched.
		if (!isParadeGuh(doel) || !(event instanceof ICancellableEvent cancel)) return;
		cancel.setCanceled(true);
		if (event instanceof PlayerInteractEvent.EntityInteract ei) {
			ei.setCancellationResult(InteractionResult.SUCCESS);
		} else if (event instanceof PlayerInteractEvent.EntityInteractSpecific eis) {
			eis.setCancellationResult(InteractionResult.SUCCESS);
		}
	}

	static void tick(MinecraftServer server) {
		ServerLevel level = Safari.level(server);
		if (level == null) return;
		// The start/stop check runs every 10 ticks at offset 5, but the processions themselves
		// move every tick.
		if (server.getTickCount() % 10 == 5) {
			boolean aan = actief(level) && !level.players().isEmpty();
			if (!aan) {
				// When inactive, stop runs if processions exist, or every 400 ticks to sweep up
				// stray tagged entities.
				if (!STOETEN.isEmpty() || server.getTickCount() % 400 == 5) stop(level);
				return;
			}
			long dag = GuhTime.day(level);
			// A new day (or the reset value after stop) rebuilds both processions from scratch.
			if (dagGestart != dag) {
				stop(level);
				dagGestart = dag;
				// Ticks left in the parade window. At time of day 9000 this gives 1500.
				int over = 10500 - (int) GuhTime.timeOfDay(level);
				maak("ijskust", ParadeRoute.ijskust(), over);
				maak("dorp", ParadeRoute.dorp(), over);
			}
		}
		for (Stoet st : STOETEN) loop(level, st);
	}

	/** Een stoet stellen: alleen als de route lang genoeg is voor de hele rij. */
	private static void maak(String naam, List<Vec3> punten, int over) {
		if (punten.size() < 2) return;
		Stoet st = new Stoet(naam, punten);
		// Head start distance: (11 - 1) * 2 = 20, so the last member begins at path distance 0. A
		// route must be longer than 24.
		double begin = (st.rollen.size() - 1) * AFSTAND;
		if (st.eind <= begin + 4.0) return;
		// Looptijd: de resterende tijd min de finale en een marge, minstens 200 ticks.
		int tijd = Math.max(200, over - FINALE - 120);
		// Speed fills the remaining time. With over = 1500, tijd = 1310; a 120-block path gives
		// 100 / 1310 ≈ 0.076. A 300-block path clamps to 0.11, so eind becomes 20 + 0.11 * 1310 ≈
		// 164 and the finale starts before the path ends.
		st.snel = Mth.clamp((st.eind - begin) / tijd, SNEL, MAX_SNEL);
		st.eind = Math.min(st.eind, begin + st.snel * tijd);
		st.progress = begin;
		STOETEN.add(st);
	}

	private static void loop(ServerLevel level, Stoet st) {
		if (st.weg) return;
		Vec3 kop = st.pad.op(st.progress);
		// The procession waits, without spawning or moving, until both the head and the path start
		// are loaded.
		if (!level.isLoaded(BlockPos.containing(kop)) || !level.isLoaded(BlockPos.containing(st.pad.op(0)))) return;
		if (!st.gemaakt) {
			st.gemaakt = true;
			// gemaakt is already set, so a failed spawn is not retried; weg discards any members
			// spawned before the failure.
			if (!stel(level, st)) {
				weg(level, st);
				return;
			}
			confetti(level, st.pad.op(st.progress - (st.rollen.size() * AFSTAND) / 2), 3.0);
			level.playSound(null, kop.x, kop.y, kop.z, SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.RECORDS, 2f, 1.1f);
		}
		st.ticks++;
		if (st.finale == 0) {
			// Clamped so the head stops exactly at eind; reaching it starts the finale on this
			// same tick.
			st.progress = Math.min(st.eind, st.progress + st.snel);
			if (st.progress >= st.eind) st.finale = 1;
		}
		List<Vec3> plek = posities(st.pad, st.progress, st.rollen.size());
		Entity tamboer = null;
		for (int k = 0; k < st.leden.length; k++) {
			// Members that cannot be found are skipped while the rest keep moving. Music and notes
			// need member 0, the drummer.
			Entity e = st.leden[k] == null ? null : level.getEntity(st.leden[k]);
			if (e == null || e.isRemoved()) continue;
			if (k == 0) tamboer = e;
			zet(level, st, k, e, plek.get(k));
		}
		// De tamboer speelt elke FRASE ticks de volgende frase van de parademuziek.
		if (st.finale == 0 && tamboer != null && st.ticks % FRASE == 1) {
			// At ticks = 1 this picks phrase 0 and at 81 phrase 1, wrapping around the PARADE
			// list.
			int frase = (st.ticks / FRASE) % SafariGeluid.PARADE.size();
			level.playSound(null, tamboer.getX(), tamboer.getY(), tamboer.getZ(),
					SafariGeluid.PARADE.get(frase).get(), SoundSource.RECORDS, 2.5f, 1.0f);
		}
		// A note particle above the drummer once every 20 ticks while walking.
		if (tamboer != null && st.finale == 0 && st.ticks % 20 == 0) {
			level.sendParticles(ParticleTypes.NOTE, tamboer.getX(), tamboer.getY() + 1.4, tamboer.getZ(), 1, 0.2, 0.1, 0.2, 0.5);
		}
		if (st.finale > 0) finale(level, st);
	}

	private static void zet(ServerLevel level, Stoet st, int k, Entity e, Vec3 p) {
		Rol rol = st.rollen.get(k);
		/*
		 * De hoogte volgt de grond met een begrensde stap per tick; bij een
		 * verschil van meer dan 3 blokken direct naar de grond.
		 */
		double doelY = grondY(level, p);
		// Going from 64 toward 65 steps to 64.6; toward 63 it steps to 63.65. Toward 68 it jumps
		// straight there because the difference is over 3.
		st.heights[k] = Math.abs(doelY - st.heights[k]) > 3.0
				? doelY
				: st.heights[k] + Mth.clamp(doelY - st.heights[k], -0.35, 0.6);
		boolean loopt = st.finale == 0;
		float yaw = st.pad.richting(st.progress - k * AFSTAND, e.getYRot());
		double hop = 0.0;
		float draai = 0.0f;
		double t = st.ticks;
		switch (rol) {
			case TAMBOER -> { }
			case VLAG -> hop = loopt ? 0.04 * Math.abs(Math.sin(t * Math.PI / 10)) : 0;
			case PINGUIN -> {
				// Af en toe een buikglijder, anders waggelen.
				if (loopt && st.glij[k] == 0 && e instanceof SafariDier d && d.getRandom().nextInt(500) == 0) {
					// A slide lasts 16 ticks and uses the same length for the entity's "buikglij"
					// action. No new slide starts during the finale.
					st.glij[k] = 16;
					d.speelActie("buikglij", 16);
				}
				if (st.glij[k] > 0) {
					// A sine arc: 0 at the start, 0.35 at the midpoint (8 ticks left), falling
					// toward 0 at the end.
					hop = 0.35 * Math.sin(Math.PI * (16 - st.glij[k]) / 16);
					st.glij[k]--;
				} else if (loopt) {
					// Adding k to the phase keeps neighbouring penguins out of step.
					hop = 0.05 * Math.abs(Math.sin(t * Math.PI / 6 + k));
					draai = (float) (9 * Math.sin(t * Math.PI / 6 + k));
				}
			}
			case DANSER -> {
				hop = 0.20 * Math.abs(Math.sin(t * Math.PI / 10 - k * 0.7));
				draai = (float) (35 * Math.sin(t * Math.PI / 40 + k));
				// Offsetting by k * 13 makes each dancer trigger "happy" on a different tick of
				// the 40-tick cycle.
				if (e instanceof GuhEntity g && (st.ticks + k * 13) % 40 == 0) {
					g.triggerAnim("action", "happy");
				}
			}
		}
		// The position is set directly and motion is zeroed every tick; members are spawned
		// without AI or gravity, so nothing else moves them.
		e.setPos(p.x, st.heights[k] + hop, p.z);
		e.setDeltaMovement(Vec3.ZERO);
		e.setYRot(yaw + draai);
		if (e instanceof LivingEntity le) {
			le.setYBodyRot(yaw + draai);
			le.setYHeadRot(yaw + draai);
		}
		if (e instanceof SafariDier d && st.ticks % 10 == 0) {
			// Every 10 ticks the animal's home is reset to its current block.
			d.zetThuis(e.blockPosition(), 3, -1);
		}
	}

	/** De opstelling spawnen; false als een lid niet gemaakt kon worden. */
	private static boolean stel(ServerLevel level, Stoet st) {
		List<Vec3> plek = posities(st.pad, st.progress, st.rollen.size());
		int pinguin = 0;
		int danser = 0;
		for (int k = 0; k < st.rollen.size(); k++) {
			Vec3 p = plek.get(k);
			Entity e;
			switch (st.rollen.get(k)) {
				case TAMBOER -> e = guh(level, 1.15f, GuhClothes.VADSPARADE_SJAKO, GuhClothes.VADSPARADE_JASJE, GuhClothes.VADSPARADE_TROMMELTJE);
				case VLAG -> e = guh(level, 1.05f, GuhClothes.CIRCUIT_VLAGCAPE, GuhClothes.SAFARI_HOEDJE);
				// The counter runs within the penguins only, so BABYS entries 2 and 4 mean the
				// third and fifth penguin.
				case PINGUIN -> e = pinguin(level, BlockPos.containing(p), pinguin++);
				// Dancers alternate hats: the first and third get the party hat, the second the
				// balloon cap.
				case DANSER -> e = guh(level, 0.95f, GuhClothes.MEW_BALLONNETJE, danser++ % 2 == 0 ? GuhClothes.PARTY_HAT : GuhClothes.BALLONPET);
				default -> throw new MatchException(null, null);
			}
			// Members spawned before this one stay in leden, so the caller's weg can remove them.
			if (e == null) return false;
			// The height starts at the ground so smoothing in zet begins from a settled value.
			st.heights[k] = grondY(level, p);
			e.snapTo(p.x, st.heights[k], p.z, st.pad.richting(st.progress - k * AFSTAND, 0), 0);
			level.addFreshEntity(e);
			st.leden[k] = e.getUUID();
			level.sendParticles(ParticleTypes.POOF, p.x, st.heights[k] + 0.4, p.z, 6, 0.2, 0.2, 0.2, 0.02);
		}
		return true;
	}

	/**
	 * Pinguin i van de stoet: een baby als i in BABYS zit, anders om de beurt
	 * man en vrouw; zonder AI, zwaartekracht of schade, met de paradetag.
	 */
	private static SafariDier pinguin(ServerLevel level, BlockPos plek, int i) {
		SafariDier p = SafariFeature.DIER.get().create(level, EntitySpawnReason.EVENT);
		if (p != null) {
			// For i = 0..5 this gives man, vrouw, baby, vrouw, baby, vrouw.
			p.zet("pinguin", BABYS.contains(i) ? "baby" : i % 2 == 0 ? "man" : "vrouw",
					plek, 3, -1, -1, 0);
			p.addTag(TAG);
			p.setNoAi(true);
			p.setNoGravity(true);
			p.setInvulnerable(true);
		}
		return p;
	}

	/** Een tijdelijke parade-GUH met zijn kleren aan. */
	private static GuhEntity guh(ServerLevel level, float schaal, GuhClothes... kleren) {
		GuhEntity g = ModEntities.GUH.get().create(level, EntitySpawnReason.EVENT);
		if (g == null) return null;
		g.setVariant(GuhVariant.NORMAL);
		g.setGuhScale(schaal);
		for (GuhClothes c : kleren) g.wear(c);
		g.setNoAi(true);
		g.setNoGravity(true);
		g.setInvulnerable(true);
		g.addTag(GUH_TAG);
		return g;
	}

	/** De finale: iedereen blij, confetti, dan verdwijnt de stoet. */
	private static void finale(ServerLevel level, Stoet st) {
		Vec3 kop = st.pad.op(st.progress);
		// Sounds and the happy or "blij" reactions happen only on the first finale tick.
		if (st.finale == 1) {
			level.playSound(null, kop.x, kop.y, kop.z, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, SoundSource.RECORDS, 2.5f, 1.0f);
			level.playSound(null, kop.x, kop.y, kop.z, SoundEvents.PLAYER_LEVELUP, SoundSource.RECORDS, 1.2f, 1.2f);
			for (UUID id : st.leden) {
				Entity e = id == null ? null : level.getEntity(id);
				if (e instanceof GuhEntity g) g.triggerAnim("action", "happy");
				else if (e instanceof SafariDier d) d.speelActie("blij", FINALE);
			}
		}
		// Confetti at the head and the middle on finale ticks 1, 21, 41 and 61.
		if (st.finale % 20 == 1) {
			confetti(level, kop, 3.0);
			confetti(level, st.pad.op(st.progress - (st.rollen.size() * AFSTAND) / 2), 3.0);
		}
		// The counter goes past FINALE (70) on the 70th finale call, which discards the
		// procession.
		if (++st.finale > FINALE) weg(level, st);
	}

	private static void weg(ServerLevel level, Stoet st) {
		// Set first so later loop calls return at once. Members that cannot be found are left for
		// the tag sweep in stop.
		st.weg = true;
		for (UUID id : st.leden) {
			Entity e = id == null ? null : level.getEntity(id);
			if (e == null) continue;
			level.sendParticles(ParticleTypes.POOF, e.getX(), e.getY() + 0.4, e.getZ(), 6, 0.2, 0.2, 0.2, 0.02);
			e.discard();
		}
	}

	private static void confetti(ServerLevel level, Vec3 c, double straal) {
		for (DustParticleOptions kleur : CONFETTI) {
			// Each call sends 5 × 14 dust particles plus 16 firework sparks.
			level.sendParticles(kleur, c.x, c.y + 2.0, c.z, 14, straal / 2, 1.0, straal / 2, 0.15);
		}
		level.sendParticles(ParticleTypes.FIREWORK, c.x, c.y + 2.5, c.z, 16, straal / 2, 0.6, straal / 2, 0.08);
	}

	/** Stoppen en opruimen: alle stoeten en parade-entities weg. */
	private static void stop(ServerLevel level) {
		// Resetting dagGestart lets the next active check start a new day's processions.
		STOETEN.clear();
		dagGestart = Long.MIN_VALUE;
		List<Entity> weg = new ArrayList<>();
		for (Entity e : TikWacht.alle(level.getAllEntities())) {
			if (isParadeDier(e) || isParadeGuh(e)) weg.add(e);
		}
		for (Entity e : weg) {
			level.sendParticles(ParticleTypes.POOF, e.getX(), e.getY() + 0.4, e.getZ(), 6, 0.2, 0.2, 0.2, 0.02);
			e.discard();
		}
	}

	/**
	 * De grond onder p: de bovenkant van het eerste blok met botsing direct onder
	 * een plek zonder botsing, anders de heightmap.
	 */
	static double grondY(ServerLevel level, Vec3 p) {
		// Scans seven levels, from two above down to four below, for the first gap over a solid
		// block. For p.y = 64 with a full block at 63 and air at 64, it returns 63 + 1 = 64; over
		// a bottom slab it returns 63.5.
		int x = Mth.floor(p.x);
		int z = Mth.floor(p.z);
		// The small offset keeps a point just under a block top, such as 63.995, on the level
		// above.
		int y0 = Mth.floor(p.y + 0.01);
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		for (int y = y0 + 2; y >= y0 - 4; y--) {
			m.set(x, y, z);
			BlockState op = level.getBlockState(m);
			VoxelShape vorm = op.getCollisionShape(level, m);
			if (!vorm.isEmpty()) continue;
			m.set(x, y - 1, z);
			BlockState onder = level.getBlockState(m);
			vorm = onder.getCollisionShape(level, m);
			if (vorm.isEmpty()) continue;
			return (y - 1) + vorm.max(Direction.Axis.Y);
		}
		return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
	}

	private Parade() {
	}
}
