/*
 * Runs a fire boss fight built around three linked head entities that must be overheated in a
 * hidden order. Static state, the tracked boss UUID and a respawn game time, is shared by all
 * instances, so only one boss is tracked at a time. zoek finds, adopts or spawns that boss, and
 * beheer respawns it on a timer. ontgrendel, mobInteract and start move it from sleeping to
 * fighting. While it fights, tick keeps the heads in place and cools them, actieTick shows the
 * order on the panel and resolves delayed hits and windups, and kiesAanval picks attacks.
 * kopGeraakt and oververhit advance or reset the sequence, and three correct heads make it melt
 * and take double player damage for a while.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.bazen.boor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.minecart.Minecart;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasVfx;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.Z2Baas;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.Z2BazenPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.Z2BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.Z2Hulpje;

/**
 * De Boormeester.
 * <p>
 * Drie koppen die in een willekeurige volgorde verhit moeten worden; het
 * paneel toont die volgorde. Een verkeerde kop geeft een stoomstoot en zet
 * alles terug. Zijn alle drie oververhit, dan smelt hij en is hij even
 * verdoofd en extra kwetsbaar.
 */
public class Boormeester extends Z2Baas {

	// toestanden (gesynced)
	public static final int SLAAPT = 0;
	/**
	 * The synced state only holds SLAAPT or VECHT, and start is the only place here that sets
	 * VECHT.
	 */
	public static final int VECHT = 1;

	/**
	 * Synced so clients can read the state too; most gates in this class compare toestand()
	 * against VECHT.
	 */
	private static final EntityDataAccessor<Integer> TOESTAND = SynchedEntityData.defineId(
			Boormeester.class, EntityDataSerializers.INT);

	// ==== tuning ====
	public static final double PANTSER = 0.250d;
	/**
	 * Heat scale: a head needs damage equal to 4% of maxVads to go from 0 to 100 heat.
	 */
	public static final double HITTE_PER = 0.040d;
	/**
	 * Each correct head costs a tenth of maxVads, so a full sequence costs 30%, applied without
	 * the player armour factor.
	 */
	public static final double STAP_SCHADE = 0.100d;
	/**
	 * Melt length in ticks, 8 seconds at 20 ticks per second; the stun uses the same length.
	 */
	public static final int SMELT_TICKS = 160;
	/**
	 * Ticks of rest between two panel showings, 15 seconds.
	 */
	public static final int PANEEL_PAUZE = 300;

	/**
	 * Note pitch per colour index, played when the panel shows that colour.
	 */
	public static final float[] TOON = {0.55f, 1.0f, 1.7f};
	/**
	 * Dust colour per colour index; these indexes line up with TOON and with the values in
	 * volgorde.
	 */
	public static final int[] RGB = {0xFF3A30, 0xFFD62A, 0x3FB8FF};

	/**
	 * Gate for starting by interaction; by default it reads the same flag that ontgrendel writes.
	 */
	public static Predicate<ServerPlayer> MAG_STARTEN = p ->
			Spelers.data(p).extra("z2bazen").getBooleanOr("boormeester_ontgrendeld", false);

	/**
	 * UUID of the tracked boss, shared by every instance; zLeeg, opPlof and reset clear it.
	 */
	@Nullable
	private static UUID huidig;
	/**
	 * Game time before which beheer will not spawn; 0 lets it spawn as soon as the centre is
	 * loaded.
	 */
	private static long terugOp;

	// wat hij nu doet
	public enum Actie { GEEN, STOOT, MIJN }

	/**
	 * Head UUIDs by slot 0..2; the slot index is passed to koppel, and actieTick uses a colour
	 * value as the slot index for kop.
	 */
	private final UUID[] koppen = new UUID[3];
	/**
	 * Colour indexes in the order they must be overheated; stap points at the next expected entry.
	 */
	private int[] volgorde = {0, 1, 2};
	/**
	 * Number of heads overheated correctly in this round, 0 to 3; oververhit uses it as an index
	 * into volgorde.
	 */
	private int stap;
	/**
	 * Remaining melt ticks; any value above zero makes smelt() true.
	 */
	private int smeltT;
	/**
	 * Ticks before the panel starts showing; it only counts down while paneelStap is -1.
	 */
	private int paneelT = 60;
	// -1 = wacht, 0..2 = wijs kop #x, 3 = klaar met wijzen
	private int paneelStap = -1;
	/**
	 * Countdown between two colours shown on the panel.
	 */
	private int paneelKlok;

	/**
	 * Current attack; anything other than GEEN makes bezig() true.
	 */
	private Actie actie = Actie.GEEN;
	/**
	 * Windup ticks left for the current attack.
	 */
	private int actieT;
	/**
	 * Cooldowns counted in actieTick calls; they keep dropping below zero until the matching
	 * attack resets them.
	 */
	private int stootCd = 60;
	private int regenCd = 120;
	private int mijnCd = 200;
	/**
	 * Start and end of the boorstoot strip, stored at windup so zGeland can test the same strip.
	 */
	private Vec3 stootVan = Vec3.ZERO;
	private Vec3 stootNaar = Vec3.ZERO;
	/**
	 * Spawn spots picked at windup for the miners, used when the MIJN windup ends.
	 */
	private final List<Vec3> mijnPlekken = new ArrayList<>();

	// stoom/steen inslagen die nog "doorklinken"
	private record Inslag(Vec3 plek, double straal, int[] t, int duur, double factor, String skill, boolean stoom) {
	}

	/**
	 * Pending delayed hits; each Inslag counts its own elapsed ticks in a one-element array
	 * because record fields cannot be reassigned.
	 */
	private final List<Inslag> inslagen = new ArrayList<>();

	/**
	 * Counters for correct heads, wrong heads and meltdowns; this class only ever increments them.
	 */
	public int goedeHitte;
	public int stoom;
	public int smeltingen;

	public Boormeester(EntityType<? extends Monster> type, Level level) {
		super(type, level);
	}

	// ==== synced data ====

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder b) {
		// Registers TOESTAND with SLAAPT, so a new boss starts asleep.
		super.defineSynchedData(b);
		b.define(TOESTAND, SLAAPT);
	}

	public int toestand() {
		return entityData.get(TOESTAND);
	}

	public boolean smelt() {
		return smeltT > 0;
	}

	/**
	 * Returns a copy, so callers cannot change the active order.
	 */
	public int[] volgorde() {
		return volgorde.clone();
	}

	public int stap() {
		return stap;
	}

	// ==== Z2Baas identiteit & stats ====

	@Override
	public String baasId() {
		return "boormeester";
	}

	@Override
	protected String[] actieAnimaties() {
		return new String[]{"stoot", "stoom", "smelt"};
	}

	@Override
	public int losseStraal() {
		// Radius 0 while asleep and 20 once fighting.
		return toestand() == VECHT ? 20 : 0;
	}

	@Override
	public double zStraal() {
		return 20d;
	}

	@Override
	protected double basisVads(int level) {
		// Example at level 28, the level zoek spawns with: 5600 + 6720 = 12320.
		return 5600 + 240 * level;
	}

	@Override
	protected double basisSchade(int level) {
		// At level 28: 17 + 56 = 73.
		return 17 + 2.0 * level;
	}

	@Override
	public int xp() {
		// Uses the current mob level, so at level 28 it is 4000 + 3920 = 7920.
		return 4000 + 140 * mobLevel();
	}

	// standaard-element: vuur
	@Override
	public Element standaardElement() {
		return Element.VUUR;
	}

	@Override
	protected double[] fases() {
		// Two fractions handed to the base class; opFase reacts to phases 2 and 3.
		return new double[]{0.66, 0.33};
	}

	@Override
	protected double jaagSnelheid() {
		return 0.90;
	}

	@Override
	protected boolean bezig() {
		// True from the start of a windup until actie is set back to GEEN.
		return actie != Actie.GEEN;
	}

	@Override
	public boolean stil() {
		// A sleeping boss always reports quiet, whatever the base class says.
		return super.stil() || toestand() != VECHT;
	}

	@Override
	protected boolean slaapt() {
		return toestand() != VECHT;
	}

	// ==== opstarten ====

	/**
	 * Zoek de actieve Boormeester (of maak 'm). Altijd maar eentje tegelijk:
	 * overtollige zonder doelwit worden opgeruimd.
	 */
	@Nullable
	public static Boormeester zoek(ServerLevel sl, boolean maak) {
		// Fast path: the cached UUID still points to a boss that is not removed and not geplofd.
		if (huidig != null && sl.getEntity(huidig) instanceof Boormeester m && m.isRemoved() == false
				&& m.geplofd() == false) {
			return m;
		}
		// Otherwise scan a box reaching 80 blocks sideways and 40 up and down from the centre; the
		// first boss found is adopted, and every later one without a target is discarded.
		BlockPos centrum = Z2BazenPlekken.BOOR_CENTRUM;
		Boormeester jong = null;
		for (Boormeester z : sl.getEntitiesOfClass(Boormeester.class,
				new AABB(centrum).inflate(80, 40, 80), z -> z.geplofd() == false)) {
			if (jong == null) {
				jong = z;
			} else if (z.getTarget() == null) {
				z.discard();
			}
		}
		if (jong != null) {
			huidig = jong.getUUID();
			// An adopted boss gets the same Dubbel.merk tag as a new spawn, and the result of that
			// call is returned.
			return Dubbel.merk(jong, "baas:boormeester");
		}
		// No spawn when maak is false, or when the centre chunk is loaded and Dubbel.klaar returns
		// false; an unloaded centre is loaded by getChunk and the spawn goes ahead.
		if (maak == false || (sl.isLoaded(centrum) && Dubbel.klaar(sl, centrum) == false)) {
			return null;
		}
		sl.getChunk(centrum);
		// Creation can return null; the caller then gets null and huidig keeps its old value.
		Boormeester m = Z2BazenRegistry.BOORMEESTER.get().create(sl, EntitySpawnReason.SPAWNER);
		if (m == null) {
			return null;
		}
		// Spawns at level 28 with fire as the element, on the block centre facing yaw 180, with
		// home at the same spot.
		m.stelIn(28, Element.VUUR, false, Set.of());
		m.zetOntvadst(false);
		m.snapTo(centrum.getX() + 0.5, centrum.getY(), centrum.getZ() + 0.5, 180, 0);
		m.zetThuis(Vec3.atBottomCenterOf(centrum));
		Dubbel.merk(m, "baas:boormeester");
		sl.addFreshEntity(m);
		huidig = m.getUUID();
		return m;
	}

	/**
	 * Ontgrendelt de Boormeester voor deze speler en start hem. Loopt de
	 * terugkeer-timer nog, dan wordt die ingekort tot hooguit 600 ticks.
	 */
	public static boolean ontgrendel(ServerPlayer p) {
		// Needs a ServerLevel and Vadsrijk.in to hold for the player; otherwise nothing is
		// written.
		if (!(p.level() instanceof ServerLevel sl) || Vadsrijk.in(p) == false) {
			return false;
		}
		// The flag is stored even when the start below fails, so MAG_STARTEN and beheer see it
		// afterwards.
		Spelers.data(p).extra("z2bazen").putBoolean("boormeester_ontgrendeld", true);
		// While a respawn is pending and no boss exists, the wait is cut to at most 600 ticks:
		// 12000 left becomes 600, while 200 left stays 200.
		if (sl.getGameTime() < terugOp && zoek(sl, false) == null) {
			terugOp = Math.min(terugOp, sl.getGameTime() + 600);
			return false;
		}
		Boormeester m = zoek(sl, true);
		if (m == null) {
			return false;
		}
		// A boss that is already fighting counts as success and is not restarted.
		if (m.toestand() != VECHT) {
			m.start(sl, p);
		}
		return true;
	}

	@Override
	protected InteractionResult mobInteract(Player player, InteractionHand hand) {
		// Once fighting, interaction behaves as for any other mob.
		if (toestand() == VECHT) {
			return super.mobInteract(player, hand);
		}
		// Only main-hand clicks start the fight or show the locked message, and each such click
		// returns SUCCESS, locked or not.
		if (player instanceof ServerPlayer p && hand == InteractionHand.MAIN_HAND
				&& level() instanceof ServerLevel sl) {
			if (MAG_STARTEN.test(p)) {
				start(sl, p);
			} else {
				p.sendSystemMessage(Component.translatable("vadsrijk.z2bazen.bm.slot")
						.withStyle(ChatFormatting.GRAY));
			}
			return InteractionResult.SUCCESS;
		}
		return super.mobInteract(player, hand);
	}

	// Onkwetsbaar voor spelers zolang hij niet vecht
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
		// While asleep, only damage caused by a player is refused with a message; other sources
		// still reach super.
		if (toestand() != VECHT && source.getEntity() instanceof ServerPlayer p) {
			p.sendOverlayMessage(Component.translatable("vadsrijk.z2bazen.bm.koud")
					.withStyle(ChatFormatting.GRAY));
			return false;
		}
		return super.hurtServer(level, source, damage);
	}

	/**
	 * Opstarten: koppen maken, nieuwe volgorde kiezen en de intro tonen aan
	 * wie meedoet.
	 */
	public void start(ServerLevel sl, @Nullable ServerPlayer wie) {
		// Calling start again on a fighting boss does nothing.
		if (toestand() == VECHT) {
			return;
		}
		// The home check below uses 1600, a squared distance of 40 blocks.
		entityData.set(TOESTAND, VECHT);
		// dicht bij het centrum is dat zijn thuis, anders de huidige plek
		zetThuis(Vec3.atBottomCenterOf(Z2BazenPlekken.BOOR_CENTRUM)
				.distanceToSqr(position()) < 1600
						? Vec3.atBottomCenterOf(Z2BazenPlekken.BOOR_CENTRUM)
						: position());
		// Heads are made before the order is drawn, so nieuweVolgorde can clear their heat; the
		// panel then waits 60 ticks before its first showing.
		maakKoppen(sl);
		nieuweVolgorde();
		paneelT = 60;
		rustT = 20;
		sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 3, getZ(), 60, 1.5, 1.0, 1.5, 0.05);
		sl.playSound(null, blockPosition(), SoundEvents.PISTON_EXTEND, SoundSource.HOSTILE, 2.0f, 0.5f);
		for (ServerPlayer p : sl.players()) {
			// The intro goes to every participant plus the starter, with the result of adding the
			// boss key to the player's gezien collection.
			if (zDoetMee(p) || p == wie) {
				intro(p, Spelers.data(p).gezien.add("baas:z2_boormeester"));
				Tips.toon(p, "vadsrijk.z2bazen.tip.boormeester_paneel");
			}
		}
	}

	private void maakKoppen(ServerLevel sl) {
		for (int i = 0; i < 3; i++) {
			// Live heads are kept and only empty or removed slots get a new one, so repeated calls
			// only fill gaps.
			if (koppen[i] != null && (sl.getEntity(koppen[i]) instanceof Boorkop k && k.isRemoved() == false)) {
				continue;
			}
			Boorkop k = Z2BazenRegistry.BOORKOP.get().create(sl, EntitySpawnReason.MOB_SUMMONED);
			// A failed creation leaves the slot empty until the next pass.
			if (k == null) {
				continue;
			}
			k.koppel(this, i);
			Vec3 plek = kopPlek(i);
			k.snapTo(plek.x, plek.y, plek.z, getYRot(), 0);
			sl.addFreshEntity(k);
			koppen[i] = k.getUUID();
		}
	}

	@Nullable
	public Boorkop kop(int i) {
		// Null when the slot is empty, the level is not a server level, or the entity is missing
		// or removed.
		return koppen[i] != null && (level() instanceof ServerLevel sl
				&& (sl.getEntity(koppen[i]) instanceof Boorkop k && k.isRemoved() == false))
						? k
						: null;
	}

	/** Waar de kop nu hoort: vooraan, links, midden of rechts. */
	public Vec3 kopPlek(int i) {
		// For yaw 0, vooruit is (0,0,1) and rechts is (-1,0,0), giving offsets (2.0, 0.9, 2.3) for
		// slot 0, (0, 0.5, 2.9) for slot 1 and (-2.0, 0.9, 2.3) for slot 2; every index other than
		// 0 or 1 takes the last branch.
		double r = Math.toRadians(getYRot());
		Vec3 vooruit = new Vec3(-Math.sin(r), 0, Math.cos(r));
		Vec3 rechts = new Vec3(-vooruit.z, 0, vooruit.x);
		return switch (i) {
			case 0 -> position().add(vooruit.scale(2.3)).subtract(rechts.scale(2.0)).add(0, 0.9, 0);
			case 1 -> position().add(vooruit.scale(2.9)).add(0, 0.5, 0);
			default -> position().add(vooruit.scale(2.3)).add(rechts.scale(2.0)).add(0, 0.9, 0);
		};
	}

	private void nieuweVolgorde() {
		List<Integer> kleuren = new ArrayList<>(List.of(0, 1, 2));
		// Shuffles with a fresh Random seeded from the entity's own random, giving one of the six
		// possible orders.
		Collections.shuffle(kleuren, new Random(getRandom().nextLong()));
		volgorde = new int[]{kleuren.get(0), kleuren.get(1), kleuren.get(2)};
		stap = 0;
		// Clears heat and overheat on every live head, so the new round starts cold.
		for (int i = 0; i < 3; i++) {
			Boorkop k = kop(i);
			if (k != null) {
				k.zetHitte(0);
				k.zetOververhit(false);
			}
		}
	}

	/** Dwing een bepaalde volgorde af. */
	public void zetVolgorde(int a, int b, int c) {
		// Only replaces the order and resets stap; head heat and overheat flags keep their values.
		volgorde = new int[]{a, b, c};
		stap = 0;
	}

	// ==== het hitte-paneel ====

	/**
	 * Iemand raakt een kop. Dat verhit de kop; bij volle hitte wordt
	 * gekeken of het de goede kop in de volgorde was.
	 */
	public void kopGeraakt(ServerLevel sl, Boorkop k, double uit, @Nullable LivingEntity bron) {
		// Ignored while asleep, geplofd or melting, so no heat builds up during the stun.
		if (toestand() != VECHT || geplofd() || smelt()) {
			return;
		}
		if (bron instanceof ServerPlayer p) {
			// Hits from players who do not take part do nothing, and participants are credited
			// with half the damage.
			if (zDoetMee(p) == false) {
				return;
			}
			bijdragen().schade(p.getUUID(), uit * 0.5);
		}
		// An overheated head still credits the hitter but takes no more heat.
		if (k.oververhit()) {
			return;
		}
		// hitte is relatief aan z'n eigen levensbalk
		k.zetHitte((float) (k.hitte() + uit / Math.max(1, maxVads() * HITTE_PER) * 100));
		sl.sendParticles(ParticleTypes.SMOKE, k.getX(), k.getY() + 0.6, k.getZ(), 3, 0.2, 0.2, 0.2, 0.02);
		// Heat is not capped at this point, and any value of 100 or more triggers the order check.
		if (k.hitte() >= 100) {
			oververhit(sl, k);
		}
	}

	public void oververhit(ServerLevel sl, Boorkop k) {
		// Expects stap to be below 3, since it is used as an index into volgorde.
		if (k.kleur() == volgorde[stap]) {
			// goede kop: oververhit 'm en ga naar de volgende stap
			k.zetOververhit(true);
			k.zetHitte(100);
			stap++;
			goedeHitte++;
			sl.sendParticles(ParticleTypes.FLAME, k.getX(), k.getY() + 0.6, k.getZ(), 40, 0.4, 0.4, 0.4, 0.08);
			sl.sendParticles(ParticleTypes.LAVA, k.getX(), k.getY() + 0.6, k.getZ(), 10, 0.3, 0.3, 0.3, 0.1);
			sl.playSound(null, k.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 2.0f, 0.7f);
			// elke goede stap kost hem een deel van zijn vads
			krijgSchade(maxVads() * STAP_SCHADE, null);
			zeg("vadsrijk.z2bazen.bm.goed", ChatFormatting.GOLD,
					Component.translatable("vadsrijk.z2bazen.bm.kop." + Boorkop.KLEUREN[k.kleur()]), stap);
			// Checked after the step damage above, so no melt starts once that damage has left him
			// geplofd.
			if (stap >= 3 && geplofd() == false) {
				// alle drie oververhit: smelten en verdoofd
				smeltingen++;
				// Setting actie to GEEN cancels a running windup, so a pending boorstoot leap or
				// miner spawn does not happen.
				smeltT = SMELT_TICKS;
				actie = Actie.GEEN;
				// The stun lasts exactly as long as the melt.
				Statussen.geef(this, Status.VERDOOFD, SMELT_TICKS, 1.0, null);
				speel("smelt");
				sl.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 2, getZ(), 4, 1.2, 1.0, 1.2, 0);
				sl.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
						SoundSource.HOSTILE, 2.0f, 0.8f);
				kaart("vadsrijk.z2bazen.bm.smelt", 0xFF8A30);
			}
		} else {
			// verkeerde kop: stoomstoot rond de kop
			stoom++;
			Vec3 plek = k.position();
			// The circle uses the head's x and z but the boss's height; the blast resolves 20
			// ticks later in actieTick with radius 6 and factor 0.45.
			Telegraaf.cirkel(sl, new Vec3(plek.x, getY(), plek.z), 6, 20, 0xFF2A2A);
			BaasVfx.windup(this, 20);
			inslagen.add(new Inslag(new Vec3(plek.x, getY(), plek.z), 6, new int[1], 20, 0.45, "stoom", true));
			sl.sendParticles(ParticleTypes.CLOUD, plek.x, plek.y + 0.5, plek.z, 60, 1.0, 0.6, 1.0, 0.15);
			sl.playSound(null, k.blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.HOSTILE, 2.5f, 0.5f);
			speel("stoom");
			zeg("vadsrijk.z2bazen.bm.fout", ChatFormatting.RED);
			// en alles wat net warm stond koelt af
			for (int i = 0; i < 3; i++) {
				Boorkop o = kop(i);
				if (o != null) {
					o.zetHitte(0);
					o.zetOververhit(false);
				}
			}
			// Goes back to the first colour of the same order; the order itself is not redrawn.
			stap = 0;
			// A panel wait longer than 60 ticks is cut to 60; this has no effect while a showing
			// is already running.
			paneelT = Math.min(paneelT, 60);
		}
	}

	// ==== pantser ====

	@Override
	public void krijgSchade(double n, @Nullable LivingEntity bron) {
		// While asleep, all damage through this path is dropped.
		if (toestand() != VECHT) {
			return;
		}
		// Only player sources are scaled: 100 becomes 25 normally or 200 while melting, and null
		// or mob sources pass through unchanged.
		if (bron instanceof ServerPlayer p) {
			// tijdens het smelten dubbele schade, anders houdt het pantser veel tegen
			n *= smelt() ? 2.0 : PANTSER;
			if (smelt() == false) {
				Tips.toon(p, "vadsrijk.z2bazen.tip.boormeester_pantser");
			}
		}
		super.krijgSchade(n, bron);
	}

	// ==== signatuur & fases ====

	@Override
	protected void signatuur() {
		speel("stoot");
		if (level() instanceof ServerLevel sl) {
			sl.playSound(null, blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1.5f, 0.6f);
			sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 3, getZ(), 40, 1.0, 1.0, 1.0, 0.05);
		}
	}

	@Override
	protected void opFase(int f) {
		// Every phase change plays stoom, and only phases 2 and 3 also show a card.
		speel("stoom");
		if (f == 2) {
			kaart("vadsrijk.z2bazen.bm.fase2", 0xFFB040);
		} else if (f == 3) {
			kaart("vadsrijk.z2bazen.bm.fase3", 0xFF5030);
		}
	}

	// ==== aanvallen ====
	@Override
	protected void kiesAanval(ServerLevel sl, List<ServerPlayer> strijders) {
		// No attacks while melting; the choice is made again after 10 rest ticks.
		if (smelt()) {
			rustT = 10;
			return;
		}
		// Mijnwerkers oproepen
		if (mijnCd <= 0 && mijnwerkers(sl) < 5) {
			mijnPlekken.clear();
			int aantal = fase() >= 2 ? 3 : 2;
			for (int i = 0; i < aantal; i++) {
				Vec3 m = zMidden();
				double hoek = getRandom().nextDouble() * Math.PI * 2;
				// Spots lie 6 to 17 blocks from the arena middle (6 plus a random share of 20 -
				// 9), at a random angle and at the middle's height.
				double straal = 6 + getRandom().nextDouble() * (zStraal() - 9);
				Vec3 plek = new Vec3(m.x + Math.cos(hoek) * straal, m.y, m.z + Math.sin(hoek) * straal);
				mijnPlekken.add(plek);
				Telegraaf.cirkel(sl, plek, 1.2, 30, 0xA040FF);
			}
			// Miners appear when this 30-tick windup ends in actieTick.
			actie = Actie.MIJN;
			actieT = 30;
			mijnCd = 520;
			rustT = 40;
			zeg("vadsrijk.z2bazen.bm.mijnwerkers", ChatFormatting.LIGHT_PURPLE);
			laatsteAanval = "mijnwerkers";
			return;
		}
		// Boorstoot in een rechte strook naar een doel
		if (stootCd <= 0) {
			// Prefers a ranged target when someone is at range; with no target the boorstoot is
			// skipped and rock rain may still run.
			ServerPlayer doel = iemandOpAfstand() ? afstandsDoel() : zDoel();
			if (doel != null) {
				stootVan = position();
				Vec3 rich = doel.position().subtract(position()).multiply(1, 0, 1);
				// Uses horizontal direction only, and falls back to +z when the target stands on
				// the boss.
				rich = rich.lengthSqr() < 0.01 ? new Vec3(0, 0, 1) : rich.normalize();
				// Length is the distance plus 3, clamped to 8..16: at 4 blocks it is 8, at 10 it
				// is 13 and at 20 it is 16.
				double lengte = Math.min(16, Math.max(8, doel.position().distanceTo(position()) + 3));
				Vec3 ruw = position().add(rich.scale(lengte));
				// The end point is taken at the boss's own height and then passed through voetVan.
				stootNaar = voetVan(new Vec3(ruw.x, stootVan.y, ruw.z));
				Telegraaf.lijn(sl, stootVan, stootNaar, 3.5, 30, 0xFF2A2A);
				BaasVfx.windup(this, 30);
				BaasVfx.cast(this, "boorstoot", 30);
				// Faces along the strip using the inverse of the forward vector in kopPlek, so the
				// heads swing round with him.
				setYRot((float) Math.toDegrees(Math.atan2(-rich.x, rich.z)));
				actie = Actie.STOOT;
				actieT = 30;
				// Phase 3 uses the shorter cooldown.
				stootCd = fase() >= 3 ? 120 : 170;
				rustT = 60;
				speel("stoot");
				laatsteAanval = "boorstoot";
				return;
			}
		}
		// Steenregen op de strijders en op willekeurige plekken
		if (regenCd <= 0) {
			// One impact goes under each fighter's feet, plus 2 random ones (4 in phase 3) within
			// 17 blocks of the middle; each lands 40 ticks later with radius 2.5 and factor 1.2.
			List<Vec3> klem = new ArrayList<>();
			for (ServerPlayer p : strijders) {
				klem.add(voetVan(p));
			}
			for (int i = 0; i < (fase() >= 3 ? 4 : 2); i++) {
				Vec3 m = zMidden();
				double hoek = getRandom().nextDouble() * Math.PI * 2;
				double straal = getRandom().nextDouble() * (zStraal() - 3);
				klem.add(new Vec3(m.x + Math.cos(hoek) * straal, m.y, m.z + Math.sin(hoek) * straal));
			}
			for (Vec3 plek : klem) {
				Telegraaf.cirkel(sl, plek, 2.5, 40, 0xFF2A2A);
				inslagen.add(new Inslag(plek, 2.5, new int[1], 40, 1.2, "steenregen", false));
			}
			regenCd = fase() >= 3 ? 140 : 200;
			rustT = 30;
			zeg("vadsrijk.z2bazen.bm.steenregen", ChatFormatting.RED);
			laatsteAanval = "steenregen";
			return;
		}
		// Nothing was ready, so the choice is tried again after 10 ticks.
		rustT = 10;
	}

	private int mijnwerkers(ServerLevel sl) {
		// Counts helpers within 40 blocks that are not geplofd, pass mika() and are not vluchter.
		return sl.getEntitiesOfClass(Z2Hulpje.class, getBoundingBox().inflate(40),
				h -> h.geplofd() == false && h.mika() && h.vluchter == false).size();
	}

	// ==== tick ====

	@Override
	public void tick() {
		// super.tick runs first; the rest runs only on the server and stops once he is geplofd.
		super.tick();
		if (level().isClientSide() || !(level() instanceof ServerLevel sl) || geplofd()) {
			return;
		}
		if (toestand() == VECHT) {
			// de koppen volgen steeds de motor
			for (int i = 0; i < 3; i++) {
				// Heads are moved to kopPlek every tick, so they follow his turns and moves.
				Boorkop k = kop(i);
				if (k != null) {
					k.zetOpPlek(kopPlek(i), getYRot());
					// een oververhitte kop blijft vlammen
					if (k.oververhit() && tickCount % 4 == 0) {
						sl.sendParticles(ParticleTypes.FLAME, k.getX(), k.getY() + 0.5, k.getZ(), 2, 0.2, 0.2, 0.2, 0.02);
					}
					// A warm head that is not overheated loses 2 heat every 20 ticks, so 50 heat
					// is gone after 25 seconds, while overheated heads stay at 100.
					if (k.oververhit() == false && tickCount % 20 == 0 && k.hitte() > 0) {
						k.zetHitte(k.hitte() - 2);
					}
				}
			}
			// ontbrekende koppen opnieuw maken
			if (tickCount % 20 == 0) {
				// Missing heads are recreated once per second.
				maakKoppen(sl);
			}
			if (smelt()) {
				// Counts down once per tick; at zero the order is redrawn, all heads are cooled
				// and the panel starts after 30 ticks.
				if (--smeltT == 0) {
					// afgekoeld: nieuwe volgorde
					nieuweVolgorde();
					paneelT = 30;
					zeg("vadsrijk.z2bazen.bm.afgekoeld", ChatFormatting.GOLD);
				}
				return;
			}
		}
	}

	@Override
	protected void actieTick(ServerLevel sl, List<ServerPlayer> strijders) {
		// Cooldowns drop by one on every call, whatever attack is running.
		stootCd--;
		regenCd--;
		mijnCd--;
		// het paneel toont de volgorde
		if (paneelStap < 0) {
			// Panel cycle: wait out paneelT, show the three colours of volgorde one by one, then
			// wait PANEEL_PAUZE again.
			if (--paneelT <= 0) {
				paneelStap = 0;
				paneelKlok = 0;
			}
		}
		// paneelKlok is tested before it is decremented, so the first colour shows at once from 0
		// and each later one comes 15 calls after the clock is set to 14.
		if (paneelStap >= 0 && paneelKlok-- <= 0) {
			if (paneelStap < 3) {
				int kleur = volgorde[paneelStap];
				Boorkop k = kop(kleur);
				// Without a live head the colour shows above the boss instead.
				Vec3 plek = k != null ? k.position().add(0, 1.4, 0) : position().add(0, 4, 0);
				sl.sendParticles(new DustParticleOptions(RGB[kleur], 2.5f), plek.x, plek.y, plek.z, 30, 0.3, 0.3, 0.3, 0);
				sl.sendParticles(new DustParticleOptions(RGB[kleur], 2.0f), getX(), getY() + 3.6, getZ(), 15, 0.2, 0.2, 0.2, 0);
				sl.playSound(null, BlockPos.containing(plek), SoundEvents.NOTE_BLOCK_PLING.value(),
						SoundSource.HOSTILE, 2.0f, TOON[kleur]);
				paneelStap++;
				paneelKlok = 14;
			} else {
				// After the third colour one more clock wait passes, and then the panel goes idle
				// for 300 ticks.
				paneelStap = -1;
				paneelT = PANEEL_PAUZE;
			}
		}
		// aflopende inslagen
		Iterator<Inslag> it = inslagen.iterator();
		while (it.hasNext()) {
			Inslag i = it.next();
			// Each impact counts its own ticks up; on reaching duur it is removed and resolved
			// exactly once.
			if (++i.t()[0] >= i.duur()) {
				it.remove();
				if (i.stoom()) {
					sl.sendParticles(ParticleTypes.CLOUD, i.plek().x, i.plek().y + 0.5, i.plek().z, 80, 2.5, 0.5, 2.5, 0.1);
					for (ServerPlayer p : strijders()) {
						// Steam hits fighters within the radius horizontally and less than 3
						// blocks apart in height, then pushes them away from the impact point.
						if (p.position().multiply(1, 0, 1).distanceTo(i.plek().multiply(1, 0, 1)) <= i.straal()
								&& Math.abs(p.getY() - i.plek().y) < 3) {
							zMechaniek(p, i.factor(), i.skill());
							duw(p, i.plek(), 1.2);
						}
					}
				} else {
					sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COBBLESTONE.defaultBlockState()),
							i.plek().x, i.plek().y + 0.5, i.plek().z, 30, i.straal() * 0.4, 0.3, i.straal() * 0.4, 0.1);
					sl.playSound(null, BlockPos.containing(i.plek()), SoundEvents.STONE_BREAK,
							SoundSource.HOSTILE, 1.5f, 0.7f);
					// Rock impacts go through zRond with the stored radius, factor and skill.
					zRond(i.plek(), i.straal(), i.factor(), i.skill(), null, 0, 0.3);
				}
			}
		}
		// de lopende aanval
		switch (actie) {
			case STOOT -> {
				// The test against 0 fires once even though actieT keeps falling; actie stays
				// STOOT until zGeland sets it to GEEN.
				if (--actieT == 0) {
					zSpring(stootNaar, 12, 0.6);
				}
			}
			case MIJN -> {
				// When the windup is over, each stored spot gets a miner linked to the boss, and
				// failed creations are skipped.
				if (--actieT <= 0) {
					actie = Actie.GEEN;
					for (Vec3 plek : mijnPlekken) {
						Z2Hulpje h = Z2BazenRegistry.MIJNWERKER.get().create(sl, EntitySpawnReason.MOB_SUMMONED);
						if (h == null) {
							continue;
						}
						h.snapTo(plek.x, plek.y, plek.z, getRandom().nextFloat() * 360, 0);
						h.koppel(this);
						sl.addFreshEntity(h);
						sl.sendParticles(ParticleTypes.LARGE_SMOKE, plek.x, plek.y + 0.5, plek.z, 15, 0.3, 0.3, 0.3, 0.02);
					}
				}
			}
			default -> {
			}
		}
	}

	@Override
	protected void zGeland() {
		// Fighters inside the stored strip with half-width 1.75, half the 3.5 width the telegraph
		// drew, take factor 1.6 and are pushed away from where he stands.
		if (level() instanceof ServerLevel sl) {
			actie = Actie.GEEN;
			for (ServerPlayer p : strijders()) {
				if (inStrook(p.position(), stootVan, stootNaar, 1.75)) {
					zRaak(p, 1.6, "boorstoot");
					duw(p, position(), 1.0);
				}
			}
			sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState()),
					getX(), getY() + 0.3, getZ(), 50, 1.5, 0.3, 1.5, 0.1);
			sl.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.5f, 0.5f);
		}
	}

	// ==== levenscyclus ====

	@Override
	protected void zLeeg() {
		// Removes heads, miners and the boss and clears the static state; terugOp 0 lets beheer
		// spawn again on its next check once the centre is loaded.
		if (level() instanceof ServerLevel sl) {
			sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 2, getZ(), 40, 1.5, 1.0, 1.5, 0.02);
			ruimOp(sl);
		}
		discard();
		huidig = null;
		terugOp = 0;
	}

	private void ruimOp(ServerLevel sl) {
		// Heads are removed by slot, and miners by a 48-block search for ones that pass mika() and
		// are not vluchter, geplofd or not.
		for (int i = 0; i < 3; i++) {
			Boorkop k = kop(i);
			if (k != null) {
				k.discard();
			}
		}
		for (Z2Hulpje h : sl.getEntitiesOfClass(Z2Hulpje.class, getBoundingBox().inflate(48),
				h -> h.mika() && h.vluchter == false)) {
			h.discard();
		}
	}

	@Override
	protected void opPlof() {
		if (!(level() instanceof ServerLevel sl)) {
			return;
		}
		// opruimen, dan rijdt een mijnwerker in een mijnkar weg richting de deur
		ruimOp(sl);
		sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 1.5, getZ(), 120, 2, 1.5, 2, 0.05);
		sl.sendParticles(ParticleTypes.POOF, getX(), getY() + 1.5, getZ(), 60, 2, 1.5, 2, 0.08);
		sl.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.5f, 1.5f);
		// The cart and the named miner are only added when both creations succeed; the miner rides
		// away at 0.45 per tick toward the door horizontally, or along +z when the door is within
		// one block.
		Minecart kar = EntityType.MINECART.create(sl, EntitySpawnReason.EVENT);
		Z2Hulpje mika = Z2BazenRegistry.MIJNWERKER.get().create(sl, EntitySpawnReason.EVENT);
		if (kar != null && mika != null) {
			kar.snapTo(getX(), getY(), getZ(), 180, 0);
			sl.addFreshEntity(kar);
			mika.snapTo(getX(), getY(), getZ(), 180, 0);
			mika.koppel(this);
			mika.setCustomName(Component.translatable("entity.guhs.vr_z2_baas_boormeester"));
			sl.addFreshEntity(mika);
			mika.startRiding(kar, true, true);
			Vec3 uit = Vec3.atBottomCenterOf(Z2BazenPlekken.BOOR_DEUR).subtract(position())
					.multiply(1, 0, 1);
			mika.rijWeg(uit.lengthSqr() < 1 ? new Vec3(0, 0, 0.45) : uit.normalize().scale(0.45));
		}
		// Players within 48 blocks get two chat lines and a title.
		for (ServerPlayer p : sl.players()) {
			if (p.distanceTo(this) < 48) {
				p.sendSystemMessage(Component.translatable("vadsrijk.z2bazen.bm.naam")
						.withStyle(ChatFormatting.RED)
						.append(Component.literal(": ").withStyle(ChatFormatting.GRAY))
						.append(Component.translatable("vadsrijk.z2bazen.bm.cliff")
								.withStyle(ChatFormatting.WHITE)));
				p.sendSystemMessage(Component.translatable("vadsrijk.z2bazen.bm.naam")
						.withStyle(ChatFormatting.RED)
						.append(Component.literal(": ").withStyle(ChatFormatting.GRAY))
						.append(Component.translatable("vadsrijk.z2bazen.bm.cliff2")
								.withStyle(ChatFormatting.WHITE)));
				RijkScenes.titel(p, Component.translatable("vadsrijk.z2bazen.bm.cliff_titel")
								.withStyle(ChatFormatting.BOLD),
						Component.translatable("vadsrijk.z2bazen.bm.cliff_onder"), 80, 0xFFB040);
			}
		}
		// Respawn after 12000 ticks, 10 minutes at 20 ticks per second, unless beheer or
		// ontgrendel shortens the wait.
		terugOp = sl.getGameTime() + 12_000;
		huidig = null;
		discard();
	}

	// ==== wereld ====

	/** Terugspawn-timer (elke seconde). */
	public static void beheer(MinecraftServer server) {
		// Both checks below only act on every 20th game tick.
		ServerLevel sl = Vadsrijk.level(server);
		// Cuts a longer wait to 600 ticks when a player within 40 blocks of the centre has the
		// unlock flag and the quest active; 5000 ticks left becomes 600.
		if (sl != null && sl.getGameTime() % 20 == 0
				&& sl.getGameTime() + 600 < terugOp
				&& sl.players().stream().anyMatch(p -> p.position().distanceToSqr(Vec3.atCenterOf(Z2BazenPlekken.BOOR_CENTRUM)) < 1600
						&& Spelers.data(p).extra("z2bazen").getBooleanOr("boormeester_ontgrendeld", false)
						&& NpcApi.questActief(p, "z2_geheim_boormeester"))) {
			terugOp = sl.getGameTime() + 600;
		}
		// Once the wait is over and the centre chunk is loaded, zoek with maak true finds or
		// spawns the boss, and a live one is simply returned.
		if (sl != null && sl.getGameTime() % 20 == 0 && sl.getGameTime() >= terugOp
				&& sl.isLoaded(Z2BazenPlekken.BOOR_CENTRUM)) {
			zoek(sl, true);
		}
	}

	/** Opruimen en opnieuw maken. */
	public static void reset(ServerLevel sl) {
		// Removes any tracked boss with its heads and miners, resets the timer and spawns a fresh
		// boss at once.
		Boormeester m = zoek(sl, false);
		if (m != null) {
			m.ruimOp(sl);
			m.discard();
		}
		huidig = null;
		terugOp = 0;
		zoek(sl, true);
	}
}
