package nl.qualero.guhs.feature.vadsrijk.zone9.bazen;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidPlan;
import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Baas;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7Vfx;

/**
 * De basis voor alle bazen van zone 9.
 *
 * <p>Een slapende baas is stil, immuun en opent geen intro; pas na
 * {@link #maakWakker(ServerPlayer)} doet hij mee. Doelen die de baas plaatst
 * worden bijgehouden en bij verwijderen of verslaan opgeruimd.
 */
public abstract class Z9Baas extends Z3Baas {

	public static final int GOUD = 0xFFD24A;
	public static final int BLAUW = 0x6EA0E2;

	/** Wakker? Een slapende baas is stil en immuun. */
	private boolean wakker;
	/** Aangemaakte doelen, om later op te ruimen. */
	protected final List<Z3Doel> doelen = new ArrayList<>();

	protected Z9Baas(final EntityType<? extends Monster> type, final Level world) {
		super(type, world);
		// Runs inside the constructor, so an override of beginSlapend() sees the subclass's own
		// fields still unset and must not rely on them.
		this.wakker = !beginSlapend();
	}

	/** Sleutelmap voor de vertalingen. */
	protected String taal() { return "z9bazen"; }

	/** Begint deze baas slapend? */
	protected boolean beginSlapend() { return false; }

	protected String key(final String k) {
		return "vadsrijk." + taal() + "." + k;
	}

	/**
	 * Melding voor de spelers bij het verslaan. {@code null} = géén melding.
	 */
	@Nullable
	protected String melding() { return null; }

	// --- slapen ------------------------------------------------------------

	public boolean wakker() { return this.wakker; }

	/** Maak wakker. Eenmalig. */
	public void maakWakker(@Nullable final ServerPlayer speler) {
		// The field is only ever set to true, so opWakker runs at most once per instance, and
		// never once the boss has been defeated.
		if (this.wakker || geplofd()) return;
		this.wakker = true;
		// Set before opWakker, so the hook can still change it.
		this.rustT = 60;
		opWakker(speler);
	}

	/** Baas-specifieke reactie op het ontwaken. */
	protected void opWakker(@Nullable final ServerPlayer speler) { }

	protected String slaapKey() { return key("slaapt"); }
	@Override protected boolean slaapt() { return !this.wakker; }
	@Override public boolean stil() { return super.stil() || !this.wakker; }
	@Override public boolean magIntro(final ServerPlayer speler) { return this.wakker && super.magIntro(speler); }

	// --- vads / regels -----------------------------------------------------

	/** Een slapende baas is immuun. */
	@Override protected boolean immuun() { return !this.wakker; }
	/**
	 * An awake boss gets its own immunity key per baasId; a sleeping one always uses the shared
	 * sleep key.
	 */
	@Override protected String immuunKey() { return this.wakker ? key("immuun." + baasId()) : slaapKey(); }

	@Override public String titelKey() { return key("baas." + baasId()); }
	@Override public int baasZone() { return 9; }
	@Override protected boolean hogeZone() { return true; }

	@Override
	public void intro(final ServerPlayer speler, final boolean eersteKeer) {
		super.intro(speler, eersteKeer);
		Tips.toon(speler, key("tip.baas_" + baasId()));
	}

	/** Z9-bazen leveren {@code beloningXp × xpDeel()} op, minstens 1. */
	@Override public int xp() {
		// The level is clamped to 1..99 before the lookup, so mobLevel 120 uses level 99. If
		// beloningXp gives 200, the reward is round(200 × 0.35) = 70, and never below 1.
		final int level = Math.max(1, Math.min(99, mobLevel()));
		return (int) Math.max(1, Math.round(Levels.beloningXp(level) * xpDeel()));
	}

	protected double xpDeel() { return 0.35; }

	/** Na 9 minuten raakt de baas in enrage. */
	@Override protected int enrageTicks() { return 20 * 60 * 9; }

	/** Thema dat speelt als deze baas geen eigen thema in {@link GeluidPlan#BAAS_THEMAS} heeft. */
	protected String standInThema() { return "algemeen"; }

	@Override
	@Nullable
	public Identifier muziek() {
		final String thema = GeluidPlan.BAAS_THEMAS.contains(baasId()) ? baasId()
				: GeluidPlan.BAAS_THEMAS.contains(standInThema()) ? standInThema()
				: "algemeen";
		return Guhs.id(GeluidPlan.baasId(thema));
	}

	@Override
	protected LootTabel.Resultaat kistInhoud(final ServerPlayer speler, final boolean eersteKill) {
		return Z9BazenLoot.kist(speler, mobLevel(), eersteKill, getRandom());
	}

	// --- praten ------------------------------------------------------------

	/** Praat als baas met een sleutel uit de eigen sleutelmap. */
	public void praat(final String key, final Object... args) {
		spreek(key(key), args);
	}

	/** Niet opslaan. */
	@Override
	public boolean shouldBeSaved() {
		// Never written with the chunk, so the boss and its targets do not survive unloading.
		return false;
	}

	// --- doelen ------------------------------------------------------------

	/**
	 * Maak een doel op {@code bodem}. Vads {@code <= 0} = niet raakbaar.
	 */
	@Nullable
	protected Z3Doel zetDoel(final ServerLevel level, final EntityType<? extends Z3Doel> type,
			final int klapper, final double vads, final Vec3 bodem) {
		final Z3Doel doel = type.create(level, EntitySpawnReason.MOB_SUMMONED);
		if (doel == null) return null;
		// Health is always at least 1, even when vads <= 0; such a target is only made unhittable.
		// For example, vads 0 gives health 1 and not hittable.
		doel.koppel(this, klapper, Math.max(1, vads), bodem);
		doel.zetRaakbaar(vads > 0);
		level.addFreshEntity(doel);
		// Only targets that reached the world are tracked, so remove() and ruimAlles() clear them
		// along with the boss.
		this.doelen.add(doel);
		return doel;
	}

	/** Haal een doel weg. */
	protected void doelWeg(final Z3Doel doel) {
		this.doelen.remove(doel);
		doel.discard();
	}

	/** Levende doelen van één type; ruimt verwijderde verwijzingen op. */
	public List<Z3Doel> doelen(final EntityType<?> type) {
		// Prunes dead references first, then returns a new list, so callers may change this.doelen
		// while walking the result.
		this.doelen.removeIf(Entity::isRemoved);
		final List<Z3Doel> lijst = new ArrayList<>();
		for (final Z3Doel doel : this.doelen) {
			if (doel.getType() == type) lijst.add(doel);
		}
		return lijst;
	}

	/** Ruim alle doelen van dit type op. */
	protected void ruim(final EntityType<?> type) {
		// Walks the copy from doelen(type), so doelWeg's remove does not break the loop.
		for (final Z3Doel doel : doelen(type)) doelWeg(doel);
	}

	/** Ruim *alle* doelen op. */
	protected void ruimAlles() {
		// Walks a copy, so the list may change during discard without breaking the loop.
		for (final Z3Doel doel : new ArrayList<>(this.doelen)) doel.discard();
		this.doelen.clear();
	}

	@Override
	public void remove(final Entity.RemovalReason reason) {
		// Runs for every removal reason, before the entity is gone.
		ruimAlles();
		super.remove(reason);
	}

	/** Haal de verdoving weg. */
	protected void ontwaak() {
		Statussen.wis(this, Status.VERDOOFD);
	}

	// --- blikrichting ------------------------------------------------------

	/** Eenheidsvector in de kijkrichting van het lijf. */
	public Vec3 voor() {
		// yBodyRot is in degrees. Yaw 0 gives (0,0,1), i.e. +Z; yaw 90 gives (-1,0,0).
		final double a = Math.toRadians(this.yBodyRot);
		return new Vec3(-Math.sin(a), 0, Math.cos(a));
	}

	/**
	 * Left of voor(): yaw 0 gives (1,0,0), yaw 90 gives (0,0,1).
	 */
	public Vec3 links() {
		final double a = Math.toRadians(this.yBodyRot);
		return new Vec3(Math.cos(a), 0, Math.sin(a));
	}

	/** Een plek ten opzichte van de baas: {@code links}, {@code op} en {@code voor} in blokken. */
	public Vec3 plek(final double links, final double op, final double voor) {
		// At yaw 0, plek(2, 1, 3) is position + (2, 1, 3).
		return position().add(links().scale(links)).add(0, op, 0).add(voor().scale(voor));
	}

	/** Kijk naar een punt. */
	protected void kijkNaar(final Vec3 punt) {
		final double dx = punt.x - getX();
		final double dz = punt.z - getZ();
		// Inverse of voor(): a point straight along +Z gives yaw 0, along -X gives 90.
		final float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
		// All three rotations are set, so voor() and links(), which read the body yaw, agree at
		// once.
		this.setYRot(yaw);
		this.setYBodyRot(yaw);
		this.setYHeadRot(yaw);
	}

	// --- einde -------------------------------------------------------------

	/** Bij het verslaan: doelen weg, melding en opvrolijken voor de deelnemers. */
	@Override
	public void verslagen(@Nullable final LivingEntity laatste) {
		// Read before super, so the rewards below run only on the call that turns geplofd from
		// false to true; repeat or non-lethal calls, and client-side calls, stop here.
		final boolean was = geplofd();
		super.verslagen(laatste);
		if (was || !geplofd() || !(level() instanceof final ServerLevel level)) return;
		// Collected before ruimAlles; the LinkedHashSet keeps each player once, in level order.
		final Set<ServerPlayer> wie = deelnemers(level);
		ruimAlles();
		for (final ServerPlayer speler : wie) {
			// melding() returning null sends nothing to anyone.
			if (melding() != null) NpcApi.meld(speler, "z9", melding());
			opgevrolijkt(speler);
		}
		opgevrolijktAlle(level, wie);
	}

	/** Wie bijdroeg en binnen 96 blokken staat, of meedoet volgens het filter. */
	protected Set<ServerPlayer> deelnemers(final ServerLevel level) {
		final Set<ServerPlayer> wie = new LinkedHashSet<>();
		for (final ServerPlayer speler : level.players()) {
			// A contributor counts only within 96 blocks, measured in 3D. The zDoetMee and filter
			// route has no range limit.
			if ((bijdragen().spelers().contains(speler.getUUID()) && speler.distanceTo(this) <= 96)
					|| (zDoetMee(speler) && testFilter.test(speler))) {
				wie.add(speler);
			}
		}
		return wie;
	}

	/** Per speler bij het opvrolijken. */
	protected void opgevrolijkt(final ServerPlayer speler) { }

	/** Één keer voor iedereen bij het opvrolijken. */
	protected void opgevrolijktAlle(final ServerLevel level, final Set<ServerPlayer> wie) { }

	@Override
	protected void opPlof() {
		if (!(level() instanceof final ServerLevel level)) return;
		// The effect radius follows the bounding-box width, clamped to 1.5..4.
		Z7Vfx.feest(level, position().add(0, getBbHeight() / 2, 0), Math.max(1.5, Math.min(4, getBbWidth())));
		// A null player means the sound reaches everyone nearby.
		level.playSound(null, blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 1, 1.4f);
	}

	// --- util ---------------------------------------------------------------

	/** Vlakke afstand speler↔punt. */
	public static double vlak(final Player a, final Vec3 b) {
		// Ignores height; only X and Z count.
		final double dx = a.getX() - b.x;
		final double dz = a.getZ() - b.z;
		return Math.sqrt(dx * dx + dz * dz);
	}
}
