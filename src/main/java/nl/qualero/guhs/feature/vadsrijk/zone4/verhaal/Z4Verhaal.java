/*
 * Runs the zone-4 story for each player: gate checks for the trip to the Lampion coast, starters
 * for the cutscenes and NPC scenes, and a per-tick engine. Each cutscene starter plays a camera
 * scene through RijkScenes, marks it as seen and records the scene kind and start time in the
 * shared LOOPT map. tick(server) walks that map on each server tick and works out the elapsed
 * ticks. It runs the matching effects (chat lines, particles, sounds), and once the duration is
 * reached it drops the entry and calls einde. einde reports to NpcApi and can start the next
 * scene, as the feast does with the cloud wall. spoel skips ahead through endings, and vergeet
 * drops a scene without running its ending.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.verhaal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRollen;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * De verhaalregie van zone 4: de opening, de vlucht, de mist, het feest, de
 * wolkwal en de cliffhanger, plus de tik-motor die de lopende scènes afspeelt.
 */
public final class Z4Verhaal {

	/** Sleutel voor de Praat-scènes van zone 4. */
	public static final String SLEUTEL = "vr_z4_npc";
	/** Vlag: zone 4 is klaar. */
	public static final String VLAG_ZONE4 = "zone4_klaar";
	/** Vlag: het luchtschip naar zone 5 is open. */
	public static final String VLAG_Z5_LUCHTSCHIP = "z5_luchtschip_open";

	/**
	 * Key prefix that zeg puts in front of every key, so "aankomst" becomes
	 * "vadsrijk.z4verhaal.aankomst".
	 */
	static final String Z = "vadsrijk.z4verhaal.";

	/** Duur van de openingsscène (~23 s). */
	static final int OPENING_TICKS = 460;
	/**
	 * Scene lengths in server ticks, at 20 per second, so 160 is 8 s. duur maps scene kinds to
	 * these values, and tick ends a scene once its elapsed ticks reach them.
	 */
	static final int VLIEG_TICKS = 160;
	static final int MIST_TICKS = 300;
	static final int FEEST_TICKS = 360;
	static final int WOLKWAL_TICKS = 260;
	static final int CLIFF_TICKS = 420;

	/**
	 * One running scene: the kind string that tick, duur and einde switch on, and the game time of
	 * the player's level when it started.
	 */
	private record Loopt(String soort, long begin) {
	}

	/**
	 * Holds at most one running scene per player UUID; starting a new scene replaces the old
	 * entry.
	 */
	private static final Map<UUID, Loopt> LOOPT = new HashMap<>();

	private Z4Verhaal() {
	}

	// --- POORT: Z4 ---

	/** Mag de speler naar de Lampionkust? Na zone 3 en vanaf level 50. */
	public static boolean magNaarLampionkust(ServerPlayer speler) {
		// Both conditions must hold, and the level check includes 50 itself.
		return Questlog.vlag(speler, "zone3_klaar") && Spelers.level(speler) >= 50;
	}

	/**
	 * Is de Lampionkust bereikt? De reisquest is gestart en klaar, of het
	 * eerste doel ervan is gehaald.
	 */
	public static boolean bereikt(ServerPlayer speler) {
		// The travel quest must have a nonzero status first; after that, either the quest is
		// complete or its goal at index 0 is done.
		return Questlog.status(speler, "z4_hq01_lampionkust") != 0
				&& (Questlog.klaar(speler, "z4_hq01_lampionkust")
				|| Z4Haken.doelKlaar(speler, "z4_hq01_lampionkust", 0));
	}

	/** Vertaalsleutel waarom de reis naar Z4 nog dicht is, of null. */
	public static String slot(ServerPlayer speler) {
		// Once the coast is reached no lock is reported, even if the flag or level check would now
		// fail.
		if (bereikt(speler)) return null; // al bereikt: geen slot
		if (!Questlog.vlag(speler, "zone3_klaar")) {
			return "vadsrijk.npc.reis.slot.lampionkust_verhaal";
		}
		if (Spelers.level(speler) < 50) {
			return "vadsrijk.npc.reis.slot.lampionkust_level";
		}
		// Null also means the trip is open: zone 3 is done and the level is at least 50.
		return null;
	}

	// --- Scènes ---

	/** Heeft de speler de openingsscène al gezien? */
	public static boolean openingGezien(ServerPlayer speler) {
		return Spelers.data(speler).gezien.contains("npc:z4_opening");
	}

	/**
	 * De vlucht naar de Lampionkust: neemt de reisquest aan als die beschikbaar
	 * is; eerst de opening, daarna de korte vlucht vanaf de landingsvlonder.
	 */
	public static void vlieg(ServerPlayer speler) {
		// The quest is accepted before the role check, so it is taken even when an NPC role
		// handles the trip.
		Quest reisQuest = Quests.van("z4_hq01_lampionkust");
		if (reisQuest != null && Questlog.beschikbaar(speler, reisQuest)) {
			Questlog.neemAan(speler, reisQuest);
		}
		// Een NPC-rol kan de reis overnemen.
		if (NpcRollen.doe("z4_luchtlijn", speler, "lampionhaven")) return;
		// The first trip always plays the long opening instead of the short flight.
		if (!openingGezien(speler)) {
			opening(speler);
			return;
		}
		// Opening al gezien: op de vlonder zetten, korte vlucht.
		zet(speler, Z4VerhaalPlekken.LANDING, 90f);
		// The flight reuses part of the opening path, moving from keyframe pair 2/3 to pair 8/9
		// over 160 ticks.
		Vec3[] k = Z4VerhaalPlekken.OPENING;
		RijkScenes.speel(speler, RijkScene.maak("npc:z4_vlucht", VLIEG_TICKS)
				.camera(0, k[2], k[3]).camera(VLIEG_TICKS, k[8], k[9])
				.titel("vadsrijk.z4verhaal.scene.vlucht.titel", "vadsrijk.z4verhaal.scene.vlucht.onder",
						90, 70, 0xFF9AD0)
				.bouw());
		geluid(speler, SoundEvents.ELYTRA_FLYING, 0.5f, 0.8f);
		// "vlucht" has no per-tick effects in tick, so it only counts down; at 160 ticks einde
		// reports arrival just as the opening does.
		loopt(speler, "vlucht");
	}

	/** De lange openingsscène; wordt als gezien gemarkeerd. */
	public static void opening(ServerPlayer speler) {
		// Marked as seen before the scene starts, so a later vlieg never replays it, even if the
		// scene is cut short.
		Spelers.data(speler).gezien.add("npc:z4_opening");
		zet(speler, Z4VerhaalPlekken.LANDING, 90f);
		Vec3[] k = Z4VerhaalPlekken.OPENING;
		int[] t = Z4VerhaalPlekken.OPENING_T;
		// Camera langs de openingspunten, tot slot iets verschoven vanaf het laatste punt.
		RijkScene.Builder b = RijkScene.maak("npc:z4_opening", OPENING_TICKS);
		// OPENING holds pairs of points per keyframe, so keyframe i at time OPENING_T[i] uses
		// k[2i] and k[2i+1]; k needs at least twice as many entries as t.
		for (int i = 0; i < t.length; i++) b.camera(t[i], k[2 * i], k[2 * i + 1]);
		// The last keyframe takes the final pair's first point, moved 4 down and 4 along z, and
		// keeps its second point.
		b.camera(OPENING_TICKS, k[k.length - 2].add(0, -4, 4), k[k.length - 1]);
		RijkScenes.speel(speler, b
				.titel("vadsrijk.z4verhaal.scene.opening.titel", "vadsrijk.z4verhaal.scene.opening.onder",
						140, 90, 0xFF9AD0)
				.bouw());
		geluid(speler, SoundEvents.ELYTRA_FLYING, 0.7f, 0.7f);
		loopt(speler, "opening");
	}

	private static void openingTik(ServerPlayer speler, ServerLevel sl, int t) {
		// Recomputes the camera position with the same keyframe times, so effects follow the
		// camera; only the first point of each pair is used.
		Vec3 cam = camera(Z4VerhaalPlekken.OPENING, Z4VerhaalPlekken.OPENING_T, t);
		// Wolken onder de camera.
		if (t < 110) {
			// One cloud burst on each tick for the first 110 ticks, 6 blocks below the camera.
			deeltjes(speler, sl, ParticleTypes.CLOUD, cam.add(0, -6, 0), 14, 10.0, 3.0, 0.02);
		}
		if (t == 20) zeg(speler, "scene.opening.wolkenval", ChatFormatting.LIGHT_PURPLE);
		// De eilanden.
		if (t == 130) zeg(speler, "scene.opening.eilanden", ChatFormatting.GOLD);
		// Every 6th tick from 120 to 216, which gives 17 pink bursts offset from the camera.
		if (t >= 120 && t < 220 && t % 6 == 0) {
			deeltjes(speler, sl, new DustParticleOptions(0xFFB0D8, 1.6f),
					cam.add(10, -20, 0), 12, 20.0, 6.0, 0.0);
		}
		// De walvis.
		if (t == 230) {
			zeg(speler, "scene.opening.walvis", ChatFormatting.AQUA);
			geluid(speler, SoundEvents.ELDER_GUARDIAN_AMBIENT, 1.2f, 0.5f);
		}
		// De knuffels, met deeltjes bij elke knuffel.
		if (t == 330) zeg(speler, "scene.opening.knuffels", ChatFormatting.GRAY);
		if (t >= 320 && t < 400 && t % 4 == 0) {
			// One small burst at each TIJKNUFFEL position on every 4th tick from 320 to 396.
			for (BlockPos b : Z4VerhaalPlekken.TIJKNUFFEL.values()) {
				deeltjes(speler, sl, new DustParticleOptions(0x9A93A2, 1.5f),
						Vec3.atCenterOf(b), 3, 0.4, 0.3, 0.0);
			}
		}
	}

	/** De mistscène. */
	public static void mist(ServerPlayer speler) {
		Spelers.data(speler).gezien.add("npc:z4_mist");
		Vec3[] k = Z4VerhaalPlekken.MIST;
		RijkScenes.speel(speler, RijkScene.maak("npc:z4_mist", MIST_TICKS)
				.camera(0, k[0], k[1])
				.camera(110, k[2], k[3])
				.camera(MIST_TICKS, k[4], k[5])
				.titel("vadsrijk.z4verhaal.scene.mist.titel", "vadsrijk.z4verhaal.scene.mist.onder",
						20, 70, 0x9A93A2)
				.bouw());
		// Darkness for 60 ticks (3 s) at amplifier 0, with no ambient flag and no particles.
		speler.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false));
		// This constant is a Holder, so .value() unwraps it for the SoundEvent overload, which
		// wraps it again.
		geluid(speler, SoundEvents.AMBIENT_BASALT_DELTAS_MOOD.value(), 1.0f, 0.6f);
		loopt(speler, "mist");
	}

	private static void mistTik(ServerPlayer speler, ServerLevel sl, int t) {
		// These keyframe times must match the ones given to the scene in mist(), or the effects
		// drift away from the camera.
		Vec3 cam = camera(Z4VerhaalPlekken.MIST, new int[]{0, 110, MIST_TICKS}, t);
		deeltjes(speler, sl, ParticleTypes.WHITE_ASH, cam.add(6, 0, -2), 30, 8.0, 3.0, 0.0);
		deeltjes(speler, sl, new DustParticleOptions(0x8A8494, 2.4f), cam.add(10, 0, -4), 10, 10.0, 3.0, 0.0);
		// Vijf regels; de laatste in paars.
		int[] regels = { 30, 90, 150, 210, 270 };
		for (int i = 0; i < regels.length; i++) {
			if (t == regels[i]) {
				// Sends keys scene.mist.0 to scene.mist.4; only index 4 (t = 270) is purple.
				zeg(speler, "scene.mist." + i, i == 4 ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GRAY);
			}
		}
		// Gerommel, een galm, en daarna een oog boven de mist.
		if (t >= 80 && t < 200 && t % 20 == 0) {
			geluid(speler, SoundEvents.MINECART_RIDING, 0.4f, 0.5f);
		}
		if (t == 150) geluid(speler, SoundEvents.BEACON_AMBIENT, 1.2f, 0.5f);
		if (t >= 205 && t < 260) {
			// The eye sits 40 blocks above MIST[5], the second point of the last keyframe.
			Vec3 oog = Z4VerhaalPlekken.MIST[5].add(0, 40, 0);
			deeltjes(speler, sl, new DustParticleOptions(0xC8C4D0, 3.0f), oog, 6, 3.0, 3.0, 0.0);
		}
	}

	/** Het feest; na afloop volgt de wolkwal. */
	public static void feest(ServerPlayer speler) {
		Spelers.data(speler).gezien.add("npc:z4_feest");
		Vec3[] k = Z4VerhaalPlekken.FEEST_SCENE;
		RijkScenes.speel(speler, RijkScene.maak("npc:z4_feest", FEEST_TICKS)
				.camera(0, k[0], k[1])
				.camera(FEEST_TICKS / 2, k[2], k[3])
				.camera(FEEST_TICKS, k[4], k[5])
				.titel("vadsrijk.z4verhaal.scene.feest.titel", "vadsrijk.z4verhaal.scene.feest.onder",
						20, 80, 0xFF9AD0)
				.bouw());
		// De NPC-rol voor het feest in de wereld.
		NpcRollen.doe("z4_feest", speler, "");
		loopt(speler, "feest");
	}

	private static void feestTik(ServerPlayer speler, ServerLevel sl, int t) {
		Vec3 f = Z4VerhaalPlekken.FEEST;
		int[] regels = { 30, 100, 170, 240, 300 };
		for (int i = 0; i < regels.length; i++) {
			if (t == regels[i]) zeg(speler, "scene.feest." + i, ChatFormatting.LIGHT_PURPLE);
		}
		// Vuurwerk in drie wisselende kleuren.
		if (t % 5 == 0) {
			int[] kleur = { 0xFF9AD0, 0xFFE26A, 0x9AF0C8 };
			// The colour index moves on every 5 ticks: t=5 gives index 1, t=10 gives 2, t=15 gives
			// 0. Height climbs with t%40, so t=35 is at 4+35/6 ≈ 9.8 and drops back to 4 at t=40.
			deeltjes(speler, sl, new DustParticleOptions(kleur[(t / 5) % 3], 1.6f),
					f.add(0, 4 + (t % 40) / 6.0, 0), 10, 10.0, 2.0, 0.0);
		}
		// Hartjes.
		if (t >= 100 && t < 240 && t % 8 == 0) {
			// Hearts rise one block per 10 ticks, from 10 at t=100 to 23.2 at t=232.
			deeltjes(speler, sl, ParticleTypes.HEART, f.add(0, 10 + (t - 100) / 10.0, 0), 4, 8.0, 2.0, 0.0);
		}
		// Muzieknoten.
		if (t >= 170 && t % 10 == 0) {
			// Notes keep going every 10 ticks from 170 until the scene ends at 360.
			deeltjes(speler, sl, ParticleTypes.NOTE, f.add(0, 2, 0), 4, 5.0, 1.0, 0.5);
		}
		if (t == 100 || t == 240) {
			geluid(speler, SoundEvents.FIREWORK_ROCKET_TWINKLE, 1.0f, 1.2f);
		}
	}

	/** De val van de wolkwal. */
	public static void wolkwal(ServerPlayer speler) {
		Spelers.data(speler).gezien.add("npc:z4_wolkwal");
		Vec3[] k = Z4VerhaalPlekken.WOLKWAL;
		RijkScenes.speel(speler, RijkScene.maak("npc:z4_wolkwal", WOLKWAL_TICKS)
				.camera(0, k[0], k[1])
				.camera(WOLKWAL_TICKS, k[2], k[3])
				.titel("vadsrijk.z4verhaal.scene.wolkwal.titel", "vadsrijk.z4verhaal.scene.wolkwal.onder",
						60, 80, 0xBFE8FF)
				.bouw());
		// De wolkwal zakt in de wereld.
		NpcRollen.doe("z4_wolkwal_zakt", speler, "");
		loopt(speler, "wolkwal");
	}

	private static void wolkwalTik(ServerPlayer speler, ServerLevel sl, int t) {
		int[] regels = { 10, 70, 140, 210 };
		for (int i = 0; i < regels.length; i++) {
			if (t == regels[i]) {
				// Keys scene.wolkwal.0 to 3; the last line (t = 210) is grey, the others aqua.
				zeg(speler, "scene.wolkwal." + i, i == 3 ? ChatFormatting.GRAY : ChatFormatting.AQUA);
			}
		}
		// Wolken onder de walvisbuik, die langzaam zakken.
		Vec3 buik = Z4VerhaalPlekken.WALVIS_KOP.lerp(Z4VerhaalPlekken.WALVIS_RUG, 0.3)
				.add(0, -40 - t / 4.0, 0);
		if (t % 3 == 0) deeltjes(speler, sl, ParticleTypes.CLOUD, buik, 20, 30.0, 6.0, 0.01);
		if (t == 80 || t == 170) {
			geluid(speler, SoundEvents.ELDER_GUARDIAN_AMBIENT, 2.0f, 0.45f);
		}
	}

	/** De cliffhanger: zone 4 wordt klaar gezet, daarna de slotscène. */
	public static void cliffhanger(ServerPlayer speler) {
		// Zone 4 is marked done before the role check, so it is set even when an NPC role takes
		// over the scene.
		Z4VerhaalApi.zetZone4Klaar(speler);
		Spelers.data(speler).gezien.add("npc:z4_cliffhanger");
		// Een NPC-rol kan de scène overnemen.
		if (NpcRollen.doe("z4_cliffhanger", speler, "")) return;
		Vec3[] k = Z4VerhaalPlekken.CLIFF;
		RijkScenes.speel(speler, RijkScene.maak("npc:z4_cliff", CLIFF_TICKS)
				.camera(0, k[0], k[1])
				.camera(120, k[2], k[3])
				.camera(260, k[4], k[5])
				.camera(300, k[6], k[7])
				// Zelfde kijkpunt, iets verschoven.
				.camera(CLIFF_TICKS, k[6].add(2, 0, 2), k[7])
				.titel("vadsrijk.z4verhaal.scene.cliff.titel", "vadsrijk.z4verhaal.scene.cliff.onder",
						20, 80, 0xBFE8FF)
				.bouw());
		geluid(speler, SoundEvents.ELYTRA_FLYING, 0.6f, 0.6f);
		loopt(speler, "cliff");
	}

	private static void cliffTik(ServerPlayer speler, ServerLevel sl, int t) {
		int[] regels = { 20, 120, 220, 310, 370 };
		for (int i = 0; i < regels.length; i++) {
			if (t == regels[i]) {
				zeg(speler, "scene.cliff." + i, i >= 3 ? ChatFormatting.DARK_GRAY : ChatFormatting.AQUA);
			}
		}
		// Time is clamped to 300, so after that the effects stay at CLIFF[6] and do not follow the
		// scene's final drift to CLIFF[6] + (2,0,2).
		Vec3 cam = camera(Z4VerhaalPlekken.CLIFF, new int[]{0, 120, 260, 300}, Math.min(t, 300));
		// Wolken langs de camera en een galm.
		if (t < 260 && t % 3 == 0) {
			deeltjes(speler, sl, ParticleTypes.CLOUD, cam.add(0, -4, 0), 8, 6.0, 2.0, 0.02);
		}
		if (t == 140) geluid(speler, SoundEvents.ELDER_GUARDIAN_AMBIENT, 2.0f, 0.5f);
		// Deeltjes bij de cape, met zakkende druppels.
		if (t >= 310 && t < 380) {
			Vec3 c = Z4VerhaalPlekken.CAPE;
			deeltjes(speler, sl, new DustParticleOptions(0xFFFFFF, 1.2f), c.add(0, 1.2, 0), 4, 0.3, 0.5, 0.0);
			deeltjes(speler, sl, new DustParticleOptions(0xFFD54A, 1.0f), c.add(0, 1.0, 0), 2, 0.3, 0.4, 0.0);
			if (t % 4 == 0) {
				deeltjes(speler, sl, new DustParticleOptions(0x8A8494, 0.9f),
						c.add(0.4, 1.0 - (t - 310) / 70.0, 0.2), 1, 0.02, 0.02, 0.0);
			}
		}
	}

	// --- NPC-scènes ---

	/** De vliegervanger-scène; een NPC-rol kan die overnemen. */
	static void wrak(ServerPlayer speler) {
		// When a role handles the scene, neither the NpcApi report nor the dialogue happens.
		if (NpcRollen.doe("z4_vliegervanger", speler, "")) return;
		NpcApi.meld(speler, "z4_vliegervanger", "verslagen");
		List<Praat.Regel> r = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			r.add(new Praat.Regel(null,
					i < 3 ? "vadsrijk.z4verhaal.wrak.naam" : "vadsrijk.npc.verteller",
					"vadsrijk.z4verhaal.wrak." + i));
		}
		// This literal has the same value as SLEUTEL.
		Praat.scene(speler, "vr_z4_npc", r);
		geluid(speler, SoundEvents.GENERIC_SPLASH, 1.0f, 0.8f);
	}

	/** De zeeslurf-scène, met bellen en hartjes; een NPC-rol kan die overnemen. */
	static void zeeslurf(ServerPlayer speler) {
		if (NpcRollen.doe("z4_zeeslurf", speler, "")) return;
		NpcApi.meld(speler, "z4_zeeslurf", "opgevrolijkt");
		Praat.scene(speler, "vr_z4_npc", List.of(
				new Praat.Regel(null, "vadsrijk.npc.verteller", "vadsrijk.z4verhaal.zeeslurf.0"),
				new Praat.Regel(null, "vadsrijk.npc.verteller", "vadsrijk.z4verhaal.zeeslurf.1"),
				new Praat.Regel(null, "vadsrijk.z4verhaal.zeeslurf.naam", "vadsrijk.z4verhaal.zeeslurf.2")));
		// Bellen omhoog en hartjes.
		if (speler.level() instanceof ServerLevel sl) {
			// Both particle bursts are sent only to this player, centred just above their feet.
			sl.sendParticles(speler, ParticleTypes.BUBBLE_COLUMN_UP,
					true, true, speler.getX(), speler.getY() + 1.0, speler.getZ(), 60, 2.0, 2.0, 2.0, 0.1);
			sl.sendParticles(speler, ParticleTypes.HEART,
					true, true, speler.getX(), speler.getY() + 1.5, speler.getZ(), 10, 1.0, 1.0, 1.0, 0.02);
		}
	}

	// --- ENGINE ---

	static void tick(MinecraftServer server) {
		// Only the Vadsrijk level is ticked; scenes of players elsewhere are dropped below.
		ServerLevel sl = Vadsrijk.level(server);
		if (sl == null || LOOPT.isEmpty()) return;
		long nu = sl.getGameTime();
		// Endings are collected and run after the loop, because einde can start a new scene
		// through loopt. Changing LOOPT while iterating over it would throw
		// ConcurrentModificationException.
		List<Runnable> daarna = new ArrayList<>();
		Iterator<Map.Entry<UUID, Loopt>> it = LOOPT.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, Loopt> e = it.next();
			ServerPlayer sp = server.getPlayerList().getPlayer(e.getKey());
			Loopt l = e.getValue();
			// A player who is offline or in another level loses the scene without its ending
			// running.
			if (sp == null || sp.level() != sl) {
				it.remove();
				continue;
			}
			// Elapsed ticks since the start: a scene started at time 1000 is at t=360 when the
			// game time reaches 1360.
			int t = (int) (nu - l.begin());
			switch (l.soort()) {
				case "opening" -> openingTik(sp, sl, t);
				case "mist" -> mistTik(sp, sl, t);
				case "feest" -> feestTik(sp, sl, t);
				case "wolkwal" -> wolkwalTik(sp, sl, t);
				case "cliff" -> cliffTik(sp, sl, t);
				default -> { }
			}
			// The effects for t equal to the duration still run before the scene ends, for example
			// feestTik at t=360.
			if (t >= duur(l.soort())) {
				it.remove();
				daarna.add(() -> einde(sp, l.soort()));
			}
		}
		daarna.forEach(Runnable::run);
	}

	/**
	 * Unknown kinds give 0, so such an entry ends on its first tick.
	 */
	static int duur(String soort) {
		return switch (soort) {
			case "opening" -> OPENING_TICKS;
			case "vlucht" -> VLIEG_TICKS;
			case "mist" -> MIST_TICKS;
			case "feest" -> FEEST_TICKS;
			case "wolkwal" -> WOLKWAL_TICKS;
			case "cliff" -> CLIFF_TICKS;
			default -> 0;
		};
	}

	/**
	 * Runs the ending of a finished or skipped scene and reports the story step to NpcApi; called
	 * from tick and spoel.
	 */
	static void einde(ServerPlayer speler, String soort) {
		switch (soort) {
			case "opening", "vlucht" -> {
				NpcApi.meld(speler, "z4", "aangekomen");
				zeg(speler, "aankomst", ChatFormatting.LIGHT_PURPLE);
			}
			case "mist" -> NpcApi.meld(speler, "z4", "mistflash");
			case "feest" -> {
				NpcApi.meld(speler, "z4", "feest");
				// Starting the cloud wall here puts a new entry in LOOPT, which is why tick runs
				// endings only after its loop.
				wolkwal(speler);
			}
			case "wolkwal" -> NpcApi.meld(speler, "z4", "wolkwal");
			case "cliff" -> {
					// The cliff ending shows the follow-up title and the zone-complete line; the
					// zone-4 flag was already set in cliffhanger.
					RijkScenes.titel(speler, net.minecraft.network.chat.Component.translatable(
						"vadsrijk.z4verhaal.scene.cliff.vervolg").withStyle(
						ChatFormatting.AQUA, ChatFormatting.BOLD), net.minecraft.network.chat.Component.translatable("vadsrijk.z4verhaal.zone4.klaar"), 120, 0xBFE8FF);
				zeg(speler, "zone4.klaar", ChatFormatting.LIGHT_PURPLE);
			}
		default -> {
		}
		}
	}

	private static void loopt(ServerPlayer speler, String soort) {
		// Overwrites any scene the player already has running, and that older scene's ending never
		// runs.
		LOOPT.put(speler.getUUID(), new Loopt(soort, speler.level().getGameTime()));
	}

	// --- hulpen ---

	/** Camerapositie langs het pad op scene-tijd t (lineair tussen de punten). */
	static Vec3 camera(Vec3[] k, int[] tijd, double t) {
		// Keyframes are limited to the smaller of point pairs and times. With times {0,110,300},
		// t=55 gives halfway from k[0] to k[2]; t=200 gives (200-110)/190 ≈ 0.47 from k[2] to
		// k[4]; a t beyond the last time returns k[4]. Negative t is clamped to the first point.
		int n = Math.min(k.length / 2, tijd.length);
		for (int i = 0; i < n - 1; i++) {
			double a = tijd[i], b = tijd[i + 1];
			if (t <= b) {
				return k[2 * i].lerp(k[2 * i + 2], Math.max(0, (t - a) / (b - a)));
			}
		}
		return k[2 * (n - 1)];
	}

	static void zeg(ServerPlayer speler, String key, ChatFormatting kleur) {
		// Every line is italic, on top of the given colour.
		speler.sendSystemMessage(Component.translatable(Z + key)
				.withStyle(kleur, ChatFormatting.ITALIC));
	}

	static void zet(ServerPlayer speler, BlockPos b, float yaw) {
		// Only teleports inside the Vadsrijk level; elsewhere the player is left where they are.
		if (!(speler.level() instanceof ServerLevel sl) || !Vadsrijk.in(sl)) return;
		// The height comes from Npcs.vloer, and x and z are centred on the block.
		double y = Npcs.vloer(sl, b);
		// Zero motion and a pitch of 0, with the given yaw.
		speler.teleport(new TeleportTransition(sl,
				new Vec3(b.getX() + 0.5, y, b.getZ() + 0.5), Vec3.ZERO, yaw, 0f,
				TeleportTransition.DO_NOTHING));
		// Clears fall distance built up before the jump, so the move does not count as a fall.
		speler.resetFallDistance();
	}

	static void deeltjes(ServerPlayer speler, ServerLevel sl, ParticleOptions soort,
						 Vec3 v, int n, double spreid, double hoog, double snel) {
		// The horizontal spread is used for both x and z.
		sl.sendParticles(speler, soort, true, true, v.x, v.y, v.z, n, spreid, hoog, spreid, snel);
	}

	static void geluid(ServerPlayer speler, SoundEvent s, float volume, float toon) {
		// Wraps a plain SoundEvent as a registry holder so both overloads send the same packet.
		geluid(speler, BuiltInRegistries.SOUND_EVENT.wrapAsHolder(s), volume, toon);
	}

	static void geluid(ServerPlayer speler, Holder<SoundEvent> s, float volume, float toon) {
		// The sound packet goes only to this player, at their position, on the ambient channel,
		// with a random seed.
		speler.connection.send(new ClientboundSoundPacket(
				s, SoundSource.AMBIENT,
				speler.getX(), speler.getY(), speler.getZ(), volume, toon, speler.getRandom().nextLong()));
	}

	static void vergeet(ServerPlayer speler) {
		// Drops the player's scene without running its ending.
		LOOPT.remove(speler.getUUID());
	}

	static boolean bezig(ServerPlayer speler) {
		return LOOPT.containsKey(speler.getUUID());
	}

	static boolean speelt(ServerPlayer speler, String soort) {
		Loopt l = LOOPT.get(speler.getUUID());
		return l != null && l.soort().equals(soort);
	}

	/** Speelt de lopende scène meteen af tot het einde, hoogstens vier keer achter elkaar. */
	static void spoel(ServerPlayer speler) {
		// Een einde kan een volgende scène starten; die wordt dan ook afgemaakt.
		for (int i = 0; i < 4; i++) {
			// The entry is removed before einde runs, so a scene started by that ending is found
			// in the next round. Feast followed by cloud wall uses two of the four rounds.
			Loopt l = LOOPT.remove(speler.getUUID());
			if (l == null) return;
			einde(speler, l.soort());
		}
	}
}
