package nl.qualero.guhs.feature.guhwinter.npc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.emotes.GuhEmotes;
import nl.qualero.guhs.world.ModDimensions;

/**
 * De Guhwinter-NPC's in de {@link ModDimensions#GUHMENSION Guhmension}: welke er per fase horen, waar ze
 * staan ({@link NpcAnkers ankers} of hun ingebakken positie), hun kleren per fase, klikken naar
 * {@link NpcPraat}, en sturing voor lopen, kijken, praten, emotes, vasthouden en zitten.
 */
public final class GuhwinterNpcs {
	/** Entity tag: dit is een Guhwinter-NPC. */
	public static final String TAG = "guhs_guhwinter_npc";
	/** Persistent-data sleutel met de NPC-naam. */
	static final String NAAM = "GuhwinterNpc";

	/** Naam -> UUID van de levende instantie. */
	private static final Map<String, UUID> LEVEND = new ConcurrentHashMap<>();
	/**
	 * Copy-on-write so hooks can be registered while a click is iterating them.
	 */
	private static final List<KlikHook> KLIK = new CopyOnWriteArrayList<>();
	private static final Set<String> AFWEZIG = ConcurrentHashMap.newKeySet();
	/**
	 * Player UUID to the server tick until which that player's clicks are ignored.
	 */
	private static final Map<UUID, Long> KLIK_PAUZE = new ConcurrentHashMap<>();

	/** Hoe de fase bepaald wordt. */
	private static NpcFaseBron faseBron = NpcFaseBron.KERN;

	/** Overschrijft de fasebron zolang niet null. */
	@Nullable
	static NpcFase devFase;

	/** Hook: mag deze NPC in dit level staan? Standaard altijd waar. */
	public static volatile BiPredicate<ServerLevel, String> aanwezig = (level, naam) -> true;

	private GuhwinterNpcs() {
	}

	/** Koppelt de fasebron. */
	public static void faseBron(NpcFaseBron bron) {
		faseBron = bron;
	}

	public static NpcFase fase(MinecraftServer server) {
		return devFase != null ? devFase : faseBron.fase(server);
	}

	/** De Guhmension, of {@code null} als die er niet is. */
	@Nullable
	public static ServerLevel level(MinecraftServer server) {
		return server.getLevel(ModDimensions.GUHMENSION);
	}

	public static Collection<String> namen() {
		return NpcDefs.alle().keySet();
	}

	/** De levende NPC met deze naam in {@code level}, of {@code null}. */
	@Nullable
	public static Entity get(ServerLevel level, String naam) {
		UUID u = LEVEND.get(naam);
		if (u == null) return null;
		// Null when the entity is not in this level or not loaded; the name stays recorded in
		// LEVEND.
		Entity e = level.getEntity(u);
		return (e == null || !e.isAlive()) ? null : e;
	}

	public static String naamVan(Entity e) {
		// A WinterGuh carries its own name. Other entities need the tag plus the persistent name.
		// Anything else yields "".
		return e instanceof WinterGuh g ? g.naam()
				: e.entityTags().contains(TAG) ? e.getPersistentData().getStringOr(NAAM, "") : "";
	}

	/** Een WinterGuh of een entity met de NPC-tag. */
	public static boolean isNpc(Entity e) {
		return e instanceof WinterGuh || e.entityTags().contains(TAG);
	}

	/** Hoort deze NPC in de huidige fase in dit level, en is hij niet afwezig gezet? */
	public static boolean hoortHier(ServerLevel level, String naam) {
		NpcDefs.Def d = NpcDefs.van(naam);
		// An unknown name never belongs.
		return d != null && d.in(fase(level.getServer()))
				&& !AFWEZIG.contains(naam)
				&& aanwezig.test(level, naam);
	}

	// ========== Leven ==========

	static void tick(MinecraftServer server) {
		// Eens per seconde; eens per minuut verlopen klikpauzes opruimen.
		if (server.getTickCount() % 20 != 9) return;
		ServerLevel level = level(server);
		if (level != null) zorgVoor(level);
		// Since the outer check already requires tick % 20 == 9, this matches once every 1200
		// ticks, one minute.
		if (server.getTickCount() % 1200 == 9) {
			long nu = server.getTickCount();
			// Removes pauses whose end tick has passed.
			KLIK_PAUZE.values().removeIf(t -> t < nu);
		}
	}

	/**
	 * Houdt elke NPC van de huidige fase in {@code level} op zijn plek: ontbrekende worden gezet zodra hun
	 * chunk tikt en er een speler binnen 96 blokken is, wie er niet hoort gaat weg, en wie te lang in water
	 * staat of te ver weg is wordt teruggezet.
	 */
	public static void zorgVoor(ServerLevel level) {
		NpcFase fase = fase(level.getServer());
		for (NpcDefs.Def d : NpcDefs.alle().values()) {
			Entity e = get(level, d.naam());
			boolean nodig = hoortHier(level, d.naam());
			if (!nodig) {
				// Hoort hier nu niet: weghalen en vergeten.
				if (e != null) weg(e);
				// Forgotten even when no entity was found. The join guard then refuses any entity
				// still claiming this name.
				LEVEND.remove(d.naam());
				continue;
			}
			Plek p = plek(level, d);
			if (e == null) {
				BlockPos b = BlockPos.containing(p.pos());
				// Spawning waits until the chunk ticks entities and a player is within 96 blocks
				// horizontally.
				if (level.areEntitiesActuallyLoadedAndTicking(ChunkPos.containing(b)) && spelerBij(level, p.pos(), 96)) {
					zet(level, d, p, fase);
				}
				continue;
			}
			if (e instanceof WinterGuh g) {
				// Dress again only when the phase has changed since the last dressing.
				if (g.gekleed != fase) g.kleed(d, fase);
				// De thuisplek alleen bijwerken als die verschoven is.
				if (g.thuis == null || g.thuis.distanceToSqr(p.pos()) > 0.25) {
					g.thuis = p.pos();
					g.thuisYaw = p.yaw();
				}
				// Counts consecutive one-second passes spent in water. Being out of the water or
				// held resets it.
				g.natTellen = g.isInWater() && !g.isVast() ? g.natTellen + 1 : 0;
				// After three passes in a row, about three seconds, the NPC is put back home.
				if (g.natTellen >= 3) {
					level.sendParticles(ParticleTypes.SPLASH, g.getX(), g.getY() + 0.5, g.getZ(),
							12, 0.3, 0.2, 0.3, 0.05);
					g.snapTo(p.pos().x, p.pos().y, p.pos().z, p.yaw(), 0f);
					g.getNavigation().stop();
					g.setDeltaMovement(Vec3.ZERO);
					level.sendParticles(ParticleTypes.SNOWFLAKE, p.pos().x, p.pos().y + 0.6, p.pos().z,
							12, 0.35, 0.4, 0.35, 0.02);
					g.natTellen = 0;
				} else {
					// Squared distance: 24 * 24 = 576. A held NPC is never pulled back.
					if (!g.isVast() && g.distanceToSqr(p.pos()) > 24 * 24) {
						// Meer dan 24 blokken van huis: terugzetten.
						g.snapTo(p.pos().x, p.pos().y, p.pos().z, p.yaw(), 0f);
						g.getNavigation().stop();
					}
				}
			} else if (e instanceof Mob paard) {
				// The only non-WinterGuh mob NPC is the horse.
				Ozovads.houdBij(paard, p);
			}
		}
	}

	/** Spawnt deze NPC op zijn plek. {@code null} als de naam onbekend is of het maken mislukt. */
	@Nullable
	public static Entity zet(ServerLevel level, String naam) {
		NpcDefs.Def d = NpcDefs.van(naam);
		return d == null ? null : zet(level, d, plek(level, d), fase(level.getServer()));
	}

	/** Spawnt op een losse plek. Haalt de vorige instantie weg. */
	@Nullable
	public static Entity zet(ServerLevel level, String naam, Vec3 pos, float yaw) {
		NpcDefs.Def d = NpcDefs.van(naam);
		return d == null ? null : zet(level, d, new Plek(pos, yaw), fase(level.getServer()));
	}

	@Nullable
	private static Entity zet(ServerLevel level, NpcDefs.Def d, Plek p, NpcFase fase) {
		Entity oud = get(level, d.naam());
		// One instance per name: the old one goes before its UUID in LEVEND is replaced.
		if (oud != null) oud.discard();
		Entity e;
		if (d.soort() == NpcDefs.Soort.PAARD) {
			e = Ozovads.maak(level, d, p);
		} else {
			// create may return null; the method then returns null and records nothing.
			WinterGuh g = GuhwinterNpcFeature.GUH.get().create(level, EntitySpawnReason.EVENT);
			if (g != null) {
				g.snapTo(p.pos().x, p.pos().y, p.pos().z, p.yaw(), 0f);
				g.setYHeadRot(p.yaw());
				g.setYBodyRot(p.yaw());
				g.stelIn(d, p.pos(), p.yaw(), fase);
			}
			e = g;
		}
		if (e == null) return null;
		e.addTag(TAG);
		e.getPersistentData().putString(NAAM, d.naam());
		// The UUID must be recorded before addFreshEntity. Otherwise the join guard sees an
		// unknown instance and cancels the spawn.
		LEVEND.put(d.naam(), e.getUUID());
		level.addFreshEntity(e);
		return e;
	}

	private static void weg(Entity e) {
		if (e.level() instanceof ServerLevel sl) {
			sl.sendParticles(ParticleTypes.SNOWFLAKE, e.getX(), e.getY() + 0.6, e.getZ(),
					12, 0.35, 0.4, 0.35, 0.02);
			sl.sendParticles(ParticleTypes.CLOUD, e.getX(), e.getY() + 0.5, e.getZ(),
					5, 0.3, 0.3, 0.3, 0.01);
		}
		e.discard();
	}

	static int wisAlles(ServerLevel level) {
		int n = 0;
		for (String naam : new ArrayList<>(LEVEND.keySet())) {
			Entity e = get(level, naam);
			if (e != null) {
				weg(e);
				n++;
			}
		}
		// Also forgets names whose entity was not found in this level. The count covers only
		// removed entities.
		LEVEND.clear();
		return n;
	}

	/** {@code true} als deze entity geen NPC is, of de levende instantie van zijn naam. */
	static boolean magErbij(Entity e) {
		if (!isNpc(e)) return true;
		UUID u = LEVEND.get(naamVan(e));
		return u != null && u.equals(e.getUUID());
	}

	private static boolean spelerBij(ServerLevel level, Vec3 pos, double r) {
		for (net.minecraft.server.level.ServerPlayer p : level.players()) {
			// Uses the player's own Y, so only horizontal distance counts.
			if (p.distanceToSqr(pos.x, p.getY(), pos.z) < r * r) return true;
		}
		return false;
	}

	// ========== Klik ==========

	/** Eerste kans voor een klik op een Guhwinter-NPC: {@code true} slaat {@link NpcPraat} over. */
	@FunctionalInterface
	public interface KlikHook {
		boolean klik(ServerPlayer speler, String naam, Entity npc);
	}

	/** Registreert een klik-hook; hooks worden in volgorde van registratie gevraagd. */
	public static void klikHook(KlikHook hook) {
		KLIK.add(hook);
	}

	/** Een klik op een NPC: eerst de hooks, anders stopt de NPC, kijkt naar de speler en praat. */
	static void klik(ServerPlayer speler, Entity npc) {
		// Korte pauze per speler, zodat een klik niet dubbel telt.
		long nu = speler.level().getServer().getTickCount();
		Long tot = KLIK_PAUZE.get(speler.getUUID());
		if (tot != null && nu < tot) return;
		// Six ticks, 0.3 s. Set before the name and hook checks, so every intercepted click starts
		// the pause.
		KLIK_PAUZE.put(speler.getUUID(), nu + 6);
		String naam = naamVan(npc);
		if (naam.isEmpty()) return;
		for (KlikHook h : KLIK) {
			// The first hook that returns true stops the remaining hooks and NpcPraat.
			if (h.klik(speler, naam, npc)) return;
		}
		if (npc instanceof WinterGuh g) {
			g.getNavigation().stop();
			g.getLookControl().setLookAt(speler);
		} else if (npc instanceof Mob m) {
			Ozovads.hinnik(m);
		}
		NpcPraat.praat(speler, naam, fase(speler.level().getServer()));
	}

	// ========== Navigatie ==========

	public record Plek(Vec3 pos, float yaw) {
	}

	/** De plek van een NPC: het eerste ref waarvan het anker bestaat, anders de ingebakken positie. */
	public static Plek plek(ServerLevel level, NpcDefs.Def d) {
		// Refs are tried in order. The first existing anchor wins, offset by dx and dz, keeping
		// the anchor's Y.
		for (NpcDefs.Ref r : d.ankers()) {
			NpcAnkers.Anker a = NpcAnkers.get(level.getServer(), r.anker());
			if (a != null)
				return new Plek(vrij(level, a.pos().add(r.dx(), 0, r.dz())), WinterGuh.yaw(a.yaw()));
		}
		// Floored to the block and centred: an x of -12.3 becomes -13 and then -12.5.
		int x = (int) Math.floor(d.x()), z = (int) Math.floor(d.z());
		double y = level.hasChunkAt(new BlockPos(x, 0, z))
				? level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z)
				: 31;
		return new Plek(new Vec3(x + 0.5, y, z + 0.5), d.yaw());
	}

	/** Schuift een plek hooguit 4 blokken omhoog uit vaste blokken. */
	private static Vec3 vrij(ServerLevel level, Vec3 pos) {
		BlockPos b = BlockPos.containing(pos);
		if (!level.hasChunkAt(b)) return pos; // chunk niet geladen: plek ongewijzigd.
		int i = 0;
		// At most four steps up. A spot still blocked after four is used anyway.
		while (i < 4 && level.getBlockState(b).blocksMotion()) {
			b = b.above();
			i++;
		}
		// Never lowers the position. Anchor Y 30.2 in a solid block at 30 with air at 31 gives 31.
		return new Vec3(pos.x, Math.max(pos.y, b.getY()), pos.z);
	}

	/** Laat deze NPC naar een plek lopen. */
	public static boolean walkTo(ServerLevel level, String naam, Vec3 doel, double snelheid) {
		Entity e = get(level, naam);
		if (e instanceof WinterGuh g) {
			g.loopNaar(doel, snelheid);
			return true;
		}
		if (e instanceof Mob paard) {
			Ozovads.loopNaar(paard, doel, snelheid);
			return true;
		}
		return false;
	}

	public static boolean isWalking(ServerLevel level, String naam) {
		Entity e = get(level, naam);
		return e instanceof WinterGuh g ? g.loopt()
				: e instanceof Mob m && Ozovads.loopt(m);
	}

	public static boolean lookAt(ServerLevel level, String naam, Vec3 doel, int ticks) {
		Entity e = get(level, naam);
		if (e instanceof WinterGuh g) {
			g.kijkNaar(doel, ticks);
			return true;
		}
		if (e instanceof Mob m) {
			m.getLookControl().setLookAt(doel.x, doel.y, doel.z);
			return true;
		}
		return false;
	}

	public static boolean lookAt(ServerLevel level, String naam, Entity doel, int ticks) {
		Entity e = get(level, naam);
		if (e instanceof WinterGuh g) {
			g.kijkNaar(doel, ticks);
			return true;
		}
		if (e instanceof Mob m) {
			m.getLookControl().setLookAt(doel);
			return true;
		}
		return false;
	}

	// ========== Praten ==========

	/**
	 * De NPC zegt iets, hoorbaar voor iedereen binnen 32 blokken van de NPC, of van een vaste plek als hij
	 * er niet is.
	 */
	public static void say(ServerLevel level, String naam, Component regel) {
		Entity e = get(level, naam);
		// Fixed fallback spot used when the NPC is absent.
		Vec3 bij = e != null ? e.position() : new Vec3(-313.0, 31.0, -698.0);

		Component lijn = lijn(naam, regel);
		for (net.minecraft.server.level.ServerPlayer p : level.players()) {
			// Three-dimensional distance, unlike spelerBij.
			if (p.distanceToSqr(bij) < 32 * 32) p.sendSystemMessage(lijn);
		}
	}

	/** Voor [speler] alleen (een klik-antwoord). */
	public static void say(ServerPlayer speler, String naam, Component regel) {
		speler.sendSystemMessage(lijn(naam, regel));
	}

	public static MutableComponent lijn(String naam, Component regel) {
		// The name comes from a translation key per NPC. The line is copied so restyling it white
		// leaves the caller's component untouched.
		return Component.literal("<")
				.append(Component.translatable("guhwinter.npc.naam." + naam))
				.append("> ")
				.withStyle(ChatFormatting.LIGHT_PURPLE)
				.append(regel.copy().withStyle(ChatFormatting.WHITE));
	}

	// ========== Emotes, kleren ==========

	/** Laat deze NPC een emote doen; het paard hinnikt in plaats daarvan. */
	public static boolean emote(ServerLevel level, String naam, Emote emote) {
		Entity e = get(level, naam);
		if (e instanceof WinterGuh g) return g.emotes.start(emote, false, GuhEmotes.Source.SELF);
		// The horse whinnies but still reports false.
		if (e instanceof Mob m) Ozovads.hinnik(m);
		return false;
	}

	public static boolean hold(ServerLevel level, String naam, boolean vast) {
		Entity e = get(level, naam);
		if (e instanceof WinterGuh g) {
			g.vasthouden(vast);
			return true;
		}
		if (e instanceof Mob m) {
			Ozovads.vast(m, vast);
			return true;
		}
		return false;
	}

	public static void release(ServerLevel level, String naam) {
		Entity e = get(level, naam);
		if (e instanceof WinterGuh g) g.losLaten();
		else if (e instanceof Mob m) Ozovads.vast(m, false);
	}

	/** Zet de NPC direct op een andere plek en houdt hem daar vast. */
	public static boolean teleport(ServerLevel level, String naam, Vec3 pos, float yaw) {
		Entity e = get(level, naam);
		if (e == null) return false;
		e.snapTo(pos.x, pos.y, pos.z, yaw, 0f);
		e.setYHeadRot(yaw);
		if (e instanceof WinterGuh g) {
			g.setYBodyRot(yaw);
			g.getNavigation().stop();
			// The hold keeps zorgVoor from pulling the NPC home. The water and distance checks
			// skip a held WinterGuh.
			g.vasthouden(true);
		} else if (e instanceof Mob m) {
			Ozovads.vast(m, true);
		}
		return true;
	}

	/** Laat een WinterGuh zitten of opstaan. */
	public static boolean sit(ServerLevel level, String naam, boolean zit) {
		if (get(level, naam) instanceof WinterGuh g) {
			g.zitten(zit);
			return true;
		}
		return false;
	}

	// ========== Afwezig ==========

	/** Zet een NPC op de {@link #AFWEZIG}-lijst of haalt hem eraf; afwezige NPC's worden niet gezet. */
	public static void afwezig(String naam, boolean weg) {
		// On the next zorgVoor pass an absent NPC that is present is removed. Names are not
		// checked against NpcDefs.
		if (weg) AFWEZIG.add(naam);
		else AFWEZIG.remove(naam);
	}
}
