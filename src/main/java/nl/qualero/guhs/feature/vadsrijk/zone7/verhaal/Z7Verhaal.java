/*
 * Plays zone 7 story scenes for a player and handles the actions, trips and rewards around them.
 * speel looks a Def up in DEFS, starts a camera scene through RijkScenes and records a Loopt under
 * the player's UUID in LOOPT, so each player has at most one running scene. tick then advances
 * every entry, sending text lines at their offsets, particles and sounds, and when the duration is
 * reached it removes the entry and runs einde. einde reports to NpcApi, sets flags or chains
 * another scene. doe hands actions that QuestMotor knows to it and lets fallback handle the rest.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.verhaal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.economie.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.quest.GuhAdvancements;

public final class Z7Verhaal {

	public static final String SLEUTEL = "vr_z7_verhaal";
	public static final String Z = "vadsrijk.z7verhaal.";

	public static final String VLAG_ZONE7 = "zone7_klaar";
	public static final String VLAG_BEVEL = "z7_bevel_bekend";
	public static final String VLAG_LUID = "z7_luid";
	public static final String VLAG_WIJSNEUS = "z7_wijsneus_opgevrolijkt";

	/**
	 * ticks is the scene length, regels are translation keys under Z, op holds the tick offset for
	 * each regel with the same index, titelOp is when the title appears, and donker adds darkness
	 * for the whole scene.
	 */
	record Def(String id, int ticks, String[] regels, int[] op, int titelOp, int titelKleur, ChatFormatting kleur,
			boolean donker, ParticleOptions deeltje) {
	}

	/**
	 * tick reads entries without a null check; that holds because speel never records a soort that
	 * is missing here.
	 */
	static final Map<String, Def> DEFS = new HashMap<>();

	// ===== catalogus: id, duur, regels, titelmoment, titelkleur, tekstkleur, donker, deeltje =====
	static {
		def("brug", 260, 3, 160, 0xF0A0C8, ChatFormatting.GOLD, false, ParticleTypes.WHITE_ASH);
		def("bevel", 300, 4, 20, 0x9A90A8, ChatFormatting.GRAY, false, ParticleTypes.WHITE_ASH);
		def("leiding", 320, 5, 20, 0x9A90A8, ChatFormatting.AQUA, false, ParticleTypes.WHITE_ASH);
		def("ontwaken", 280, 3, 150, 0xFF80C0, ChatFormatting.LIGHT_PURPLE, false, ParticleTypes.CHERRY_LEAVES);
		def("verzegeld", 320, 5, 30, 0x8A8A9A, ChatFormatting.GRAY, false, ParticleTypes.WHITE_ASH);
		def("omroep", 340, 5, 60, 0x6A6A7A, ChatFormatting.DARK_GRAY, true, ParticleTypes.WHITE_ASH);
		def("wijsneus", 320, 5, 200, 0xFF9AD0, ChatFormatting.LIGHT_PURPLE, false, ParticleTypes.NOTE);
		eigen("tram", 220, new String[] { "tram.fallback" }, new int[] { 30 }, 20, 0xF0C080, ChatFormatting.GOLD,
				ParticleTypes.CLOUD);
		eigen("kerker", 200, new String[] { "kerker.binnen", "kerker.fallback" }, new int[] { 15, 90 }, 150, 0xFF80C0,
				ChatFormatting.LIGHT_PURPLE, ParticleTypes.CHERRY_LEAVES);
		eigen("zeppelin", 160, new String[] { "zeppelin.vlieg" }, new int[] { 20 }, 30, 0xF0C080, ChatFormatting.GOLD,
				ParticleTypes.CLOUD);
	}

	/**
	 * Keys become "scene.<id>.<i>" and lines are spaced evenly after tick 15, at least 30 ticks
	 * apart. For brug, (260-60)/3 = 66 gives offsets 15, 81 and 147; for omroep, 280/5 = 56 gives
	 * 15 through 239.
	 */
	private static void def(String id, int ticks, int regels, int titelOp, int titelKleur, ChatFormatting kleur,
			boolean donker, ParticleOptions d) {
		String[] r = new String[regels];
		int[] op = new int[regels];
		for (int i = 0; i < regels; i++) {
			r[i] = "scene." + id + "." + i;
			op[i] = 15 + i * Math.max(30, (ticks - 60) / Math.max(1, regels));
		}
		DEFS.put(id, new Def(id, ticks, r, op, titelOp, titelKleur, kleur, donker, d));
	}

	/**
	 * op must be at least as long as regels, since tick indexes both by the same i; these scenes
	 * are never dark.
	 */
	private static void eigen(String id, int ticks, String[] regels, int[] op, int titelOp, int kleur, ChatFormatting c,
			ParticleOptions d) {
		DEFS.put(id, new Def(id, ticks, regels, op, titelOp, kleur, c, false, d));
	}

	/**
	 * begin is the game time when the scene started, and bron is the first camera target, which
	 * tick uses as the centre for particles.
	 */
	private record Loopt(String soort, long begin, Vec3 bron) {
	}

	private static final Map<UUID, Loopt> LOOPT = new HashMap<>();

	private Z7Verhaal() {
	}

	/**
	 * True once zone 6 is done, or once the bridge quest has any non-zero status.
	 */
	public static boolean magZien(ServerPlayer p) {
		return Questlog.vlag(p, "zone6_klaar") || Questlog.status(p, "z7_hq01_ophaalbrug") != 0;
	}

	/** Reisslot: null zodra de brugquest begonnen is, anders de slot-tekst. */
	public static String slot(ServerPlayer p) {
		return Questlog.status(p, "z7_hq01_ophaalbrug") != 0 ? null : "vadsrijk.npc.reis.slot.vadswatt";
	}

	/** Luid zodra de hart-quest (hq04) klaar is. */
	public static boolean luid(ServerPlayer p) {
		return Questlog.klaar(p, "z7_hq04_hart");
	}

	// ===== acties =====
	public static boolean heeft(String actie) {
		return QuestMotor.ACTIES.containsKey(actie);
	}

	public static void doe(ServerPlayer p, String actie) {
		// Only the part before the first colon is checked for registration, but the whole string
		// is passed on. For "z7_stad:brug", the check uses "z7_stad", and if that is unknown,
		// fallback still receives "z7_stad:brug" and matches its case.
		String naam = actie.contains(":") ? actie.substring(0, actie.indexOf(':')) : actie;
		if (!heeft(naam)) {
			fallback(p, actie);
			return;
		}
		QuestMotor.doeActie(p, actie, null);
	}

	/** Voert een met "+" gescheiden lijst acties uit. */
	static void doeAlle(ServerPlayer p, String lijst) {
		// Parts are trimmed and blank ones are skipped, so "a++b" runs a and then b.
		for (String a : lijst.split("\\+")) {
			if (!a.isBlank())
				doe(p, a.trim());
		}
	}

	/** Als QuestMotor een actie niet kent: de kernbediening hier afhandelen. */
	static void fallback(ServerPlayer p, String actie) {
		// Actions not listed here are ignored silently.
		switch (actie) {
			case "z7_stad:brug" -> Z7Verhaal.speel(p, "brug", null);
			case "z7_licht:vol" -> Z7Verhaal.speel(p, "ontwaken", null);
			case "nl_pluimguh:training" -> {
				Questlog.zetVlag(p, "nl_pluimguh_wacht", true);
				p.sendSystemMessage(Component.translatable("vadsrijk.nlleven.pluim.wacht").withStyle(ChatFormatting.GRAY));
			}
			default -> {
			}
		}
	}

	// ===== vlucht + zeppelin: vaste plekken =====
	public static void vlieg(ServerPlayer p) {
		// Arrivals before the bridge quest is finished land at the bridgehead, and later ones at
		// the gate square.
		BlockPos naar = Questlog.klaar(p, "z7_hq01_ophaalbrug") ? Z7VerhaalPlekken.POORTPLEIN
				: Z7VerhaalPlekken.BRUGHOOFD;
		zet(p, naar, 180);
		Vec3 k = Vec3.atCenterOf(naar);
		// The camera starts 40 blocks up and 40 back, looking toward KOEPEL, then closes in to 6
		// up and 8 back looking at the landing spot by tick 120.
		RijkScenes.speel(p,
				RijkScene
						.maak("npc:z7_vlucht", 120)
						.camera(0, k.add(0, 40, 40),
								Vec3.atCenterOf(Z7VerhaalPlekken.KOEPEL))
						.camera(120, k.add(0, 6, 8), k)
						.titel(Z + "scene.brug.titel", Z + "scene.brug.onder", 20, 70, 0xF0A0C8)
						.bouw());
		geluid(p, SoundEvents.ELYTRA_FLYING, 0.5f, 0.8f);
		NpcApi.meld(p, "z7", "aangekomen");
	}

	public static boolean zeppelinOpen(ServerPlayer p) {
		return Questlog.klaar(p, "z7_hq02_stille_bevel");
	}

	public static void zeppelin(ServerPlayer p, boolean naarHoeves) {
		if (!zeppelinOpen(p)) {
			zeg(p, "zeppelin.dicht", ChatFormatting.GRAY);
			return;
		}
		// Outbound trips go from the airship haven to the mast keeper, and return trips go from
		// the mast keeper to the propeller NPC.
		BlockPos van = naarHoeves ? Z7VerhaalPlekken.LUCHTSCHIPHAVEN : Z7VerhaalPlekken.NPC.get("z7_mastwachter");
		BlockPos naar = naarHoeves ? Z7VerhaalPlekken.NPC.get("z7_mastwachter") : Z7VerhaalPlekken.NPC.get("z7_propeller");
		Vec3 a = Vec3.atCenterOf(van);
		Vec3 b = Vec3.atCenterOf(naar);
		// The midpoint is raised 60 blocks, so at tick 80 the camera sits high above the halfway
		// point while looking toward the destination.
		Vec3 midden = a.add(b).scale(0.5).add(0, 60, 0);
		// The player is moved before the scene starts, so the camera path plays over the player's
		// new location.
		zet(p, naar, naarHoeves ? 90 : 270);
		RijkScenes.speel(p,
				RijkScene
						.maak("npc:z7_zeppelin", 160)
						.camera(0, a.add(0, 30, 0), midden)
						.camera(80, midden, b)
						.camera(160, b.add(0, 12, 10), b)
						.titel(Z + "scene.zeppelin.titel", Z + "scene.zeppelin.onder", 30, 60, 0xF0C080)
						.bouw());
		zeg(p, naarHoeves ? "zeppelin.vlieg" : "zeppelin.terug", ChatFormatting.GOLD);
		geluid(p, SoundEvents.ELYTRA_FLYING, 0.5f, 0.6f);
		NpcApi.meld(p, "z7", "zeppelin");
	}

	static void zone7Klaar(ServerPlayer p) {
		// The flag makes this run once; it is set before rewards and hooks so they are not
		// repeated.
		if (Questlog.vlag(p, "zone7_klaar"))
			return;
		Questlog.zetVlag(p, "zone7_klaar", true);
		RijkScenes.titel(p,
				Component.translatable(Z + "zone7.klaar.titel")
						.withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
				Component.translatable(Z + "zone7.klaar.onder"), 80, 0xFF80C0);
		zeg(p, "zone7.klaar", ChatFormatting.GOLD);
		Cosmetica.geefTitel(p, "vr_ridder_van_vadswatt");
		p.level().playSound(null, p.blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS,
				1f, 1.2f);
		// The hooks registered in Z7VerhaalApi run after this method's own title, message and
		// sound.
		Z7VerhaalApi.ZONE7_KLAAR.forEach(h -> h.accept(p));
	}

	// ===== brieven + epiloog =====
	static void wijsneus(ServerPlayer p) {
		if (Questlog.vlag(p, "z7_wijsneus_opgevrolijkt"))
			return;
		Questlog.zetVlag(p, "z7_wijsneus_opgevrolijkt", true);
		Z7Verhaal.speel(p, "wijsneus", null);
	}

	static void brief(ServerPlayer p, String id) {
		// The key is "brief_" plus the id, so each letter is tracked separately.
		if (!Z7Haken.eenmalig(p, "brief_" + id))
			return;
		Questlog.map(p, "z7_brieven").putBoolean(id, true);
		GuhAdvancements.grant(p, "vr_z7_brief_" + id);
		Questlog.geef(p, new ItemStack(Z7VerhaalRegistry.item("grauwe_brief")));
		p.level().playSound(null, p.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1f, 0.7f);
		Praat.scene(p, SLEUTEL, List.of(
				new Praat.Regel(null, "vadsrijk.npc.verteller", Z + "brief." + id + ".0"),
				new Praat.Regel(null, Z + "brief.naam", Z + "brief." + id + ".1"),
				new Praat.Regel(null, Z + "brief.naam", Z + "brief." + id + ".2")));
	}

	// ===== de uitvoerder =====
	/** Start een scene uit DEFS; tick() toont daarna de regels ervan. */
	static void speel(ServerPlayer p, String soort, BlockPos waar) {
		Def d = DEFS.get(soort);
		if (d == null)
			return;
		// The camera set needs four points: start position, start target, end position and end
		// target. A given waar position overrides the stored camera for this soort.
		Vec3[] k = waar != null ? Z7VerhaalPlekken.bij(waar)
				: Z7VerhaalPlekken.CAMERA.getOrDefault(soort,
						Z7VerhaalPlekken.bij(p.blockPosition()));
		RijkScenes.speel(p,
				RijkScene
						.maak("npc:z7_" + soort, d.ticks())
						.camera(0, k[0], k[1])
						.camera(d.ticks(), k[2], k[3])
						.titel(Z + "scene." + soort + ".titel", Z + "scene." + soort + ".onder", d.titelOp(), 80,
								d.titelKleur())
						.bouw());
		// Of the catalogue entries, only omroep has donker set.
		if (d.donker())
			p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, d.ticks(), 0, false, false));
		// This replaces any scene already running for the player without calling its einde.
		LOOPT.put(p.getUUID(), new Loopt(soort, p.level().getGameTime(), k[1]));
	}

	// ===== tick =====
	/** Eén tick voor alle lopende scènes: regels, deeltjes, geluid en einde. */
	static void tick(MinecraftServer server) {
		var sl = Vadsrijk.level(server);
		// Nothing runs if the Vadsrijk level is unavailable or no scene is running.
		if (sl == null || LOOPT.isEmpty())
			return;
		long nu = sl.getGameTime();
		// einde runs after the loop because it may call speel, which puts into LOOPT; doing that
		// during iteration would break the iterator.
		List<Runnable> daarna = new ArrayList<>();
		for (var it = LOOPT.entrySet().iterator(); it.hasNext();) {
			var e = it.next();
			ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
			Loopt l = e.getValue();
			// A player who logged off or left the level loses the scene without einde running.
			if (p == null || p.level() != sl) {
				it.remove();
				continue;
			}
			Def d = DEFS.get(l.soort());
			// A line shows only when t exactly equals its offset, so a game tick that this method
			// misses skips that line.
			int t = (int) (nu - l.begin());
			for (int i = 0; i < d.regels().length; i++) {
				if (t == d.op()[i])
					zeg(p, d.regels()[i], d.kleur());
			}
			// Particles fire at t = 0, 4, 8 and so on, 2 blocks above the source; ontwaken and
			// wijsneus add pink dust 1 block above it.
			if (t % 4 == 0) {
				deeltjes(p, sl, d.deeltje(), l.bron().add(0, 2, 0), 12, 4, 2, 0.02);
				if (l.soort().equals("ontwaken") || l.soort().equals("wijsneus")) {
					deeltjes(p, sl, new DustParticleOptions(0xFF80C0, 1.6f),
							l.bron().add(0, 1, 0), 16, 6, 3, 0);
				}
			}
			// For omroep, the sound plays at t = 10, 50 and so on up to 330, which is nine times
			// in a 340-tick scene.
			if (l.soort().equals("omroep") && t % 40 == 10)
				geluid(p, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.9f, 0.5f);
			// A line shows only if its offset is below ticks; every catalogue entry meets this.
			if (t >= d.ticks()) {
				it.remove();
				daarna.add(() -> einde(p, l.soort()));
			}
		}
		daarna.forEach(Runnable::run);
	}

	/** Naklap als een scene afgelopen is. */
	static void einde(ServerPlayer p, String soort) {
		// Only bevel sets a flag here, and only verzegeld chains another scene, omroep.
		switch (soort) {
			case "brug" -> {
				NpcApi.meld(p, "z7", "brug_omlaag");
			}
			case "bevel" -> {
				Questlog.zetVlag(p, VLAG_BEVEL, true);
				NpcApi.meld(p, "z7", "bevel");
			}
			case "tram" -> NpcApi.meld(p, "z7", "tramrit");
			case "kerker" -> NpcApi.meld(p, "z7", "kerker_klaar");
			case "leiding" -> NpcApi.meld(p, "z7", "leiding");
			case "verzegeld" -> {
				NpcApi.meld(p, "z7", "verzegeld");
				Z7Verhaal.speel(p, "omroep", null);
			}
			case "omroep" -> NpcApi.meld(p, "z7", "omroep");
			case "wijsneus" -> {
				GuhAdvancements.grant(p, "vr_z7_wijsneus");
				zeg(p, "epiloog.0", ChatFormatting.LIGHT_PURPLE);
				zeg(p, "epiloog.1", ChatFormatting.LIGHT_PURPLE);
			}
			default -> {
			}
		}
	}

	// ===== gereedschap =====
	static void zeg(ServerPlayer p, String key, ChatFormatting kleur) {
		// The key is prefixed with Z and the text is shown in italics.
		p.sendSystemMessage(Component.translatable(Z + key).withStyle(kleur, ChatFormatting.ITALIC));
	}

	static void zet(ServerPlayer p, BlockPos b, float yaw) {
		// The teleport happens only inside the Vadsrijk level; a null position, for example a
		// missing NPC entry, does nothing. The height comes from Npcs.vloer.
		if (b == null || !(p.level() instanceof ServerLevel sl) || !Vadsrijk.in(sl))
			return;
		double y = Npcs.vloer(sl, b);
		p.teleport(new TeleportTransition(sl,
				new Vec3(b.getX() + 0.5, y, b.getZ() + 0.5),
				Vec3.ZERO, yaw, 0.0F, TeleportTransition.DO_NOTHING));
		p.resetFallDistance();
	}

	static void deeltjes(ServerPlayer p, ServerLevel sl, ParticleOptions soort, Vec3 v, int n, double spreid,
			double hoog, double snel) {
		// Particles are sent only to p; spreid is used for both the x and z spread, and hoog for
		// the y spread.
		sl.sendParticles(p, soort, true, true, v.x, v.y, v.z, n, spreid, hoog, spreid, snel);
	}

	static void geluid(ServerPlayer p, SoundEvent s, float volume, float toon) {
		// The packet goes only to this player, at their own position, under the ambient source
		// with a random seed.
		var h = BuiltInRegistries.SOUND_EVENT.wrapAsHolder(s);
		p.connection.send(new ClientboundSoundPacket(h, SoundSource.AMBIENT, p.getX(), p.getY(), p.getZ(), volume,
				toon, p.getRandom().nextLong()));
	}

	static void vergeet(ServerPlayer p) {
		// This drops the scene without running its einde.
		LOOPT.remove(p.getUUID());
	}

	static boolean bezig(ServerPlayer p) {
		return LOOPT.containsKey(p.getUUID());
	}

	static boolean speelt(ServerPlayer p, String soort) {
		Loopt l = LOOPT.get(p.getUUID());
		return l != null && l.soort().equals(soort);
	}

	/** Rondt lopende scenes direct af, ook die uit einde() volgen (hooguit vier). */
	static void spoel(ServerPlayer p) {
		// Four rounds allow for chains started by einde. With verzegeld running, round one ends it
		// and starts omroep, round two ends omroep, and round three finds nothing and stops.
		for (int i = 0; i < 4; i++) {
			Loopt l = LOOPT.remove(p.getUUID());
			if (l == null)
				break;
			einde(p, l.soort());
		}
	}
}
