/*
 * Loads step-by-step reasoning puzzles once from a JSON resource into static maps, then runs them
 * as dialogue scenes through Praat. open stores a per-player Open state keyed by UUID; the
 * listener registered in init sends each chosen option to antwoord, which passes it on to kies.
 * kies moves to the next step, resets to step 0 on a wrong answer, or finishes the puzzle.
 * Finishing a beacon puzzle calls steekAan, which records the beacon as a boolean in the player's
 * questlog map under BAKENS and gives the reward and effects only once.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.verhaal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidRegistry;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.world.GuhTime;

import org.slf4j.Logger;

/**
 * Redeneerpuzzels van zone 6: vragen in stappen, gelezen uit puzzels.json.
 * Een fout antwoord begint de puzzel opnieuw bij de eerste stap; een opgeloste
 * puzzel bij een baken steekt dat baken aan.
 */
public final class Z6Puzzels {
	private static final Logger LOG = LogUtils.getLogger();

	public static final String BESTAND = "/data/guhs/vadsrijk/z6verhaal/puzzels.json";
	public static final String BAKENS = "z6_bakens";
	/**
	 * The same key registers the listener and tags every scene, so answers from these scenes are
	 * routed back to antwoord.
	 */
	static final String SLEUTEL = "vr_z6_puzzel";
	/** Optie-id van de stopknop. */
	static final int STOP = 99;
	/**
	 * Prefix of every translation key; for example, step 1 of puzzle oefen asks Z +
	 * "puzzel.oefen.1.vraag".
	 */
	static final String Z = "vadsrijk.z6verhaal.";

	/** Per stap het aantal opties en de index van het goede antwoord. */
	public record Puzzel(String id, int[] opties, int[] goed) {
		/**
		 * The step count comes from goed alone; laad fills opties and goed from the same stappen
		 * array, so they have equal length.
		 */
		int stappen() {
			return goed.length;
		}
	}

	/**
	 * Filled only by laad; insertion order follows the JSON object.
	 */
	static final Map<String, Puzzel> PUZZELS = new LinkedHashMap<>();
	/**
	 * Maps a beacon name to the id of its puzzle, as read from the bakens object.
	 */
	static final Map<String, String> BAKEN_PUZZEL = new LinkedHashMap<>();
	/**
	 * Set before reading starts, so a missing or unreadable file is not retried, and any puzzles
	 * put before an exception stay loaded.
	 */
	private static volatile boolean geladen;

	/** Open puzzel van een speler: puzzel, huidige stap, baken en id van de spreker (-1 zonder). */
	private record Open(String id, int stap, String baken, int entity) {
	}

	/**
	 * One entry per player. The record is immutable, so every step change puts a new Open.
	 */
	private static final Map<UUID, Open> OPEN = new ConcurrentHashMap<>();

	private Z6Puzzels() {
	}

	static synchronized void init() {
		laad();
		Praat.luister(SLEUTEL, Z6Puzzels::antwoord);
	}

	static synchronized void laad() {
		if (geladen) {
			return;
		}
		geladen = true;
		try (InputStream in = Z6Puzzels.class.getResourceAsStream(BESTAND)) {
			if (in == null) {
				LOG.error("Vadsrijk z6 verhaal: {} is missing", BESTAND);
				return;
			}
			JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
				.getAsJsonObject();
			// Each puzzle holds a stappen array of {opties, goed}; for example
			// [{opties:3,goed:1},{opties:2,goed:0}] gives opties {3,2}, goed {1,0} and two steps.
			for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("puzzels").entrySet()) {
				JsonArray st = e.getValue().getAsJsonObject().getAsJsonArray("stappen");
				int[] o = new int[st.size()];
				int[] g = new int[st.size()];
				for (int i = 0; i < st.size(); i++) {
					o[i] = st.get(i).getAsJsonObject().get("opties").getAsInt();
					g[i] = st.get(i).getAsJsonObject().get("goed").getAsInt();
				}
				PUZZELS.put(e.getKey(), new Puzzel(e.getKey(), o, g));
			}
			for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("bakens").entrySet()) {
				BAKEN_PUZZEL.put(e.getKey(), e.getValue().getAsJsonObject().get("puzzel").getAsString());
			}
		} catch (Exception e) {
			LOG.error("Vadsrijk z6 verhaal: could not read {}", BESTAND, e);
		}
	}

	/**
	 * Open een puzzel, eventueel bij een baken. {@code spreker} geeft de
	 * scene een spreker in de wereld; zonder spreker wordt de puzzeltitel gebruikt.
	 */
	public static void open(ServerPlayer p, String id, String baken, @Nullable Entity spreker) {
		// Covers callers that run before init; after the first load this returns at once.
		laad();
		Puzzel pz = PUZZELS.get(id);
		if (pz == null) {
			return;
		}
		// Only the entity id is kept, so antwoord can look the speaker up again later; -1 marks a
		// scene without a speaker.
		Open o = new Open(id, 0, baken, spreker == null ? -1 : spreker.getId());
		// Replaces any puzzle already open for this player, so that puzzle is abandoned and the
		// new one starts at step 0.
		OPEN.put(p.getUUID(), o);
		List<Praat.Regel> r = new ArrayList<>();
		// The night lens runs for beacon puzzles, ids starting with examen, and the oefen puzzle.
		if (!baken.isEmpty() || id.startsWith("examen") || id.equals("oefen")) {
			nachtLens(p);
		}
		r.add(new Praat.Regel(spreker, naam(spreker, id), Z + "puzzel." + id + ".intro"));
		r.add(new Praat.Regel(spreker, naam(spreker, id), Z + "puzzel." + id + ".0.vraag"));
		Praat.scene(p, SLEUTEL, r, opties(pz, 0));
	}

	/** Zonder spreker is de puzzeltitel de naam; met spreker blijft de naam leeg. */
	private static String naam(@Nullable Entity spreker, String id) {
		return spreker != null ? "" : Z + "puzzel." + id + ".titel";
	}

	private static Praat.Optie[] opties(Puzzel pz, int stap) {
		// One slot per answer plus a final stop option; three options give ids 0, 1, 2 with keys
		// Z+"puzzel.<id>.<stap>.<i>", then id 99 at index 3.
		Praat.Optie[] o = new Praat.Optie[pz.opties()[stap] + 1];
		for (int i = 0; i < pz.opties()[stap]; i++) {
			o[i] = new Praat.Optie(i, Z + "puzzel." + pz.id() + "." + stap + "." + i);
		}
		o[o.length - 1] = new Praat.Optie(STOP, Z + "puzzel.optie.stop");
		return o;
	}

	/** Overdag dempt een kort donker-effect het licht; daarna verschijnen sterdeeltjes boven de speler. */
	static void nachtLens(ServerPlayer p) {
		if (!(p.level() instanceof ServerLevel sl)) {
			return;
		}
		long t = GuhTime.timeOfDay(sl);
		// Times below 12500 or above 23500 count as day, so 6000 darkens the screen and 18000 does
		// not. The darkness lasts 160 ticks, which is 8 seconds at 20 ticks per second.
		boolean dag = t < 12500 || t > 23500;
		if (dag) {
			p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 160, 0, false, false));
			p.sendSystemMessage(Component.translatable(Z + "puzzel.ster.lens")
				.withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC));
		}
		// 60 END_ROD particles 12 blocks above the player, spread 10 blocks sideways and 4 up or
		// down, sent only to this player.
		sl.sendParticles(p, ParticleTypes.END_ROD, true, true, p.getX(), p.getY() + 12, p.getZ(),
			60, 10.0, 4.0, 10.0, 0.0);
	}

	/** Antwoord op een optie: kies, of stop (ook bij een negatieve optie). */
	private static void antwoord(ServerPlayer p, @Nullable Entity spreker, int optie) {
		Open o = OPEN.get(p.getUUID());
		if (o == null) {
			return;
		}
		// Both cases drop the open puzzle, but only the stop option closes the scene explicitly.
		if (optie < 0 || optie == STOP) {
			OPEN.remove(p.getUUID());
			if (optie == STOP) {
				Praat.sluit(p);
			}
			return;
		}
		// Prefers the speaker given by the listener; otherwise it looks up the stored id in the
		// player's current level, which yields null if that entity is gone.
		kies(p, spreker != null ? spreker : (o.entity() < 0 ? null : p.level().getEntity(o.entity())), optie);
	}

	/**
	 * Verwerk een keuze: fout begint de puzzel opnieuw bij stap 0, goed gaat
	 * naar de volgende stap of rondt de puzzel af.
	 */
	static boolean kies(ServerPlayer p, @Nullable Entity spreker, int k) {
		// Returns false only when nothing is open or the open id is no longer in PUZZELS; every
		// handled answer returns true.
		Open o = OPEN.get(p.getUUID());
		Puzzel pz = o == null ? null : PUZZELS.get(o.id());
		if (pz == null) {
			return false;
		}
		String id = pz.id();
		// A wrong answer keeps the beacon and speaker, shows the fout line and asks question 0
		// again.
		if (k != pz.goed()[o.stap()]) {
			OPEN.put(p.getUUID(), new Open(id, 0, o.baken(), o.entity()));
			Z6Verhaal.geluid(p, SoundEvents.NOTE_BLOCK_BASS.value(), 0.8f, 0.6f);
			Praat.scene(p, SLEUTEL, List.of(
					new Praat.Regel(spreker, naam(spreker, id), Z + "puzzel." + id + ".fout"),
					new Praat.Regel(spreker, naam(spreker, id), Z + "puzzel." + id + ".0.vraag")),
				opties(pz, 0));
			return true;
		}
		int volgende = o.stap() + 1;
		// Pitch rises with progress, 0.8 + 0.15 × volgende; the first correct answer gives 0.95
		// and the third gives 1.25.
		Z6Verhaal.geluid(p, SoundEvents.AMETHYST_BLOCK_CHIME, 1.0f, 0.8f + 0.15f * volgende);
		if (p.level() instanceof ServerLevel sl) {
			// Golden dust, placed one block higher for each step solved.
			sl.sendParticles(p, new DustParticleOptions(0xFFE060, 1.4f), true, true,
				p.getX(), p.getY() + 8 + volgende, p.getZ(), 20, 1.5, 0.5, 1.5, 0.0);
		}
		if (volgende < pz.stappen()) {
			OPEN.put(p.getUUID(), new Open(id, volgende, o.baken(), o.entity()));
			Praat.scene(p, SLEUTEL, List.of(new Praat.Regel(spreker, naam(spreker, id),
					Z + "puzzel." + id + "." + volgende + ".vraag")), opties(pz, volgende));
			return true;
		}
		// Removed before the rewards, so open(p) and losOp already see the puzzle as finished.
		OPEN.remove(p.getUUID());
		Praat.scene(p, SLEUTEL, List.of(new Praat.Regel(spreker, naam(spreker, id),
			Z + "puzzel." + id + ".klaar")));
		Z6Verhaal.geluid(p, SoundEvents.PLAYER_LEVELUP, 0.8f, 1.4f);
		NpcApi.meld(p, "z6_puzzel", id);
		// A beacon puzzle lights its beacon; the beaconless oefen puzzle instead shows vision 0 at
		// KIJKER.
		if (!o.baken().isEmpty()) {
			GeluidRegistry.stinger(p, "baken");
			steekAan(p, o.baken());
		} else if (id.equals("oefen")) {
			Z6Verhaal.visioen(p, 0, Z6VerhaalPlekken.KIJKER);
		}
		return true;
	}

	/** Los de open puzzel op door telkens het goede antwoord te kiezen (hoogstens 12 keuzes). */
	static boolean losOp(ServerPlayer p) {
		// Each pick is the correct answer, so it advances exactly one step. A 3-step puzzle closes
		// after three picks and returns true at i = 3. With nothing open at the start it returns
		// false, as it does for puzzles longer than 12 steps.
		for (int i = 0; i < 12; i++) {
			Open o = OPEN.get(p.getUUID());
			if (o == null) {
				return i > 0;
			}
			// Picks with no speaker, so the lines carry the puzzle title as their name.
			kies(p, null, PUZZELS.get(o.id()).goed()[o.stap()]);
		}
		return !OPEN.containsKey(p.getUUID());
	}

	@Nullable
	static String open(ServerPlayer p) {
		Open o = OPEN.get(p.getUUID());
		return o == null ? null : o.id();
	}

	/**
	 * Clears both the open puzzle and the player's whole beacon map.
	 */
	static void vergeet(ServerPlayer p) {
		OPEN.remove(p.getUUID());
		Questlog.data(p).remove(BAKENS);
	}

	// --- bakens ----------------------------------------------------------------

	public static boolean brandt(ServerPlayer p, String baken) {
		// A beacon missing from the map counts as unlit.
		return Questlog.map(p, BAKENS).getBooleanOr(baken, false);
	}

	/**
	 * Counts only beacons listed in Z6VerhaalPlekken.BAKEN; other keys in the map are ignored.
	 */
	public static int aantal(ServerPlayer p) {
		CompoundTag m = Questlog.map(p, BAKENS);
		int n = 0;
		for (String b : Z6VerhaalPlekken.BAKEN.keySet()) {
			if (m.getBooleanOr(b, false)) {
				n++;
			}
		}
		return n;
	}

	/** Steek een baken aan: beloning, bericht en effecten alleen de eerste keer. */
	static void steekAan(ServerPlayer p, String baken) {
		CompoundTag m = Questlog.map(p, BAKENS);
		// Relighting still reports to the NPC API but gives no reward or effects.
		if (m.getBooleanOr(baken, false)) {
			NpcApi.meld(p, "z6_baken", baken);
			return;
		}
		// Marked before counting, so n includes this beacon.
		m.putBoolean(baken, true);
		int n = aantal(p);
		NpcApi.meld(p, "z6_baken", baken);
		Questlog.geef(p, new ItemStack(Z6VerhaalRegistry.item("sterrenscherf")));
		p.sendSystemMessage(Component.translatable(Z + "baken.brandt",
				Component.translatable(Z + "bakens." + baken)).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
		// Without a star position the particles are skipped and the vision uses the player's
		// position.
		BlockPos b = Z6VerhaalPlekken.BAKEN_STER.get(baken);
		if (b != null && p.level() instanceof ServerLevel sl) {
			Vec3 c = Vec3.atCenterOf(b);
			// A column of 20 bursts, one every 3 blocks from 0 to 57 above the centre.
			for (int y = 0; y < 60; y += 3) {
				sl.sendParticles(p, ParticleTypes.END_ROD, true, true, c.x, c.y + y, c.z, 4, 0.2, 1, 0.2, 0.0);
			}
			sl.sendParticles(p, ParticleTypes.FIREWORK, true, true, c.x, c.y + 4, c.z, 60, 1, 2, 1, 0.15);
		}
		p.level().playSound(null, p.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0f, 1.2f);
		// The advancement is granted once the lit count reaches the number of known beacons.
		if (n >= Z6VerhaalPlekken.BAKEN.size()) {
			GuhAdvancements.grant(p, "vr_z6_bakens_alle");
		}
		// Het oase-baken toont het visioen na alle andere; zolang oase niet brandt volgt het visioen het aantal bakens.
		if (baken.equals("oase")) {
			Z6Verhaal.visioen(p, Z6VerhaalPlekken.BAKEN.size(), b == null ? p.blockPosition() : b);
		} else if (!brandt(p, "oase")) {
			// The vision index follows the lit count, capped below the oase index; with five
			// beacons, lighting the second shows vision 2. Once oase burns, other beacons show no
			// vision.
			Z6Verhaal.visioen(p, Math.min(n, Z6VerhaalPlekken.BAKEN.size() - 1), b == null ? p.blockPosition() : b);
		}
	}

	static void zetBrandend(ServerPlayer p, String baken) {
		// Sets the flag only, with no reward, message, NPC report or advancement check.
		Questlog.map(p, BAKENS).putBoolean(baken, true);
	}

	/** Toon hoeveel bakens branden en welk baken het volgende is. */
	static void lens(ServerPlayer p) {
		// Names the first unlit beacon in BAKEN's iteration order, then applies the night lens;
		// when all are lit it shows the all-lit message instead.
		int n = aantal(p);
		p.sendSystemMessage(Component.translatable(Z + "lens.stand", n).withStyle(ChatFormatting.GOLD));
		for (String b : Z6VerhaalPlekken.BAKEN.keySet()) {
			if (!brandt(p, b)) {
				p.sendSystemMessage(Component.translatable(Z + "lens.volgende",
					Component.translatable(Z + "bakens." + b)).withStyle(ChatFormatting.YELLOW));
				nachtLens(p);
				return;
			}
		}
		p.sendSystemMessage(Component.translatable(Z + "lens.alle").withStyle(ChatFormatting.LIGHT_PURPLE));
		nachtLens(p);
	}
}
