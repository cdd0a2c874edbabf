package nl.qualero.guhs.feature.vadsrijk.puzzels;

import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

import org.slf4j.Logger;

/**
 * De puzzelmotor. Laadt de sjablonen uit data/guhs/vadsrijk_puzzels/*.json, plant er levende
 * instanties van en koppelt via INDEX elke blokpositie aan een instantie en een element.
 *
 * Alles zelfherstellend: elke instantie heeft een 'thuis' (origin + lokale posities), waar
 * verschoven blokken bij herstel naar teruggaan.
 */
public final class Puzzels {

	private static final Logger LOG = LogUtils.getLogger();

	private Puzzels() {
	}

	public static final String MAP = "vadsrijk_puzzels";

	//=== De sjablonen (uit JSON) ================================================================
	private static final Map<String, PuzzelDef> DEFS = new TreeMap<>();
	//=== De levende instanties, op sleutel ======================================================
	private static final Map<String, Inst> INST = new ConcurrentHashMap<>();
	//=== De index: wereldpositie → instantie + element ==========================================
	private static final Map<GlobalPos, Ref> INDEX = new ConcurrentHashMap<>();
	//=== Op welke plaat staat welke speler nu ===================================================
	private static final Map<UUID, BlockPos> OP_PLAAT = new ConcurrentHashMap<>();
	//=== Ontgrendel-haken (speler, tekst) =======================================================
	public static final List<BiConsumer<ServerPlayer, String>> ONTGRENDEL_HAAK = new CopyOnWriteArrayList<>();
	/** Als true geldt het altijd als nacht (zie nacht()). */
	public static volatile boolean nachtForceren = false;
	/** Na zoveel ticks zonder actie valt een verlaten, onopgeloste puzzel terug. */
	static final int IDLE_RESET = 20 * 60 * 2; // 2 minuten
	static final int STAMP_AFSTAND = 72;

	/** Eén element van een instantie: de instantie + de index in de tekening. */
	record Ref(Inst inst, int idx) {}

	/** Een LEVENDE puzzel: een sjabloon geplant op een origin, met voortgang. */
	public static final class Inst {
		public final PuzzelDef def;
		public final ServerLevel level;
		public final BlockPos origin;
		/** Test-instantie: blijft staan bij herladen en wordt niet meteen hersteld. */
		public final boolean test;
		/** Absolute posities van de elementen, per index (volgen verschoven blokken). */
		final BlockPos[] pos;
		/** Hoeveel goede stappen in de volgorde. Bij fout: weer 0. */
		int voortgang;
		/** Tot wanneer de puzzel opgelost blijft; 0 = niet opgelost. */
		long opgelostTot;
		/** Laatste keer dat iemand aan de puzzel zat (voor de stille herstel). */
		long laatsteActie;
		/** Of de puzzel in zijn begintoestand staat. */
		boolean schoon = false;
		/** Fouten per speler (voor de trapsgewijze hint — zie fout()). */
		final Map<UUID, Integer> fouten = new HashMap<>();
		/** Draai-pogingen per speler (elke achtste draai telt als fout). */
		final Map<UUID, Integer> draaien = new HashMap<>();
		/** Tijdrit: wie, tot wanneer. */
		final Map<UUID, Long> race = new HashMap<>();
		/** Wie bij de Fluistersteen luistert, tot wanneer. */
		final Map<UUID, Long> luistert = new HashMap<>();
		/** Stap in de voorspeel-demo (−1 = uit). */
		int demoStap = -1;
		/**
		 * Game tick at which the next demo step is due.
		 */
		long demoVolgende;
		/** Na een geslaagde tijdrit: wanneer de eindplaat weer uitgaat. */
		long eindUit;

		Inst(PuzzelDef def, ServerLevel level, BlockPos origin, boolean test) {
			this.def = def;
			this.level = level;
			this.origin = origin;
			this.test = test;
			this.pos = new BlockPos[def.elementen().size()];
			for (int i = 0; i < pos.length; i++) {
				// pos[i] belongs to def.elementen().get(i). Ref.idx and every loop by index depend
				// on this order.
				pos[i] = origin.offset(def.elementen().get(i).lokaal());
			}
		}

		public BlockPos wereld(BlockPos lokaal) {
			// Home position from the drawing. Unlike element(), it ignores pushes.
			return origin.offset(lokaal);
		}

		/** De actuele wereldpositie van element idx (volgt omgeduwde blokken). */
		public BlockPos element(int i) {
			return pos[i];
		}

		/** De doos rondom deze puzzel, met marge. */
		public AABB doos(double marge) {
			// Reaches two blocks below origin. Origin (0, 64, 0) with breed 5, hoogte 3, diep 5
			// and marge 2 gives (-2, 60, -2) to (7, 69, 7).
			return new AABB(origin.getX() - marge, origin.getY() - 2 - marge, origin.getZ() - marge,
					origin.getX() + def.breed() + marge, origin.getY() + def.hoogte() + marge,
					origin.getZ() + def.diep() + marge);
		}

		public boolean opgelost() {
			return opgelostTot > 0;
		}

		public int fouten(ServerPlayer p) {
			return fouten.getOrDefault(p.getUUID(), 0);
		}

		public BlockPos midden() {
			// Integer halves: breed 5 gives offset 2.
			return origin.offset(def.breed() / 2, 0, def.diep() / 2);
		}
	}

	//=== Laden ==================================================================================

	public static synchronized int laad(MinecraftServer server) {
		Map<String, PuzzelDef> nieuw = new TreeMap<>();
		Map<Identifier, Resource> bestanden = server.getResourceManager().listResources(MAP,
				loc -> loc.getNamespace().equals("guhs") && loc.getPath().endsWith(".json"));
		for (Map.Entry<Identifier, Resource> e : bestanden.entrySet()) {
			try (Reader r = e.getValue().openAsReader()) {
				PuzzelDef d = PuzzelDef.lees(JsonParser.parseReader(r).getAsJsonObject());
				nieuw.put(d.id(), d);
			} catch (Exception ex) {
				LOG.warn("Puzzel {} niet gelezen: {}", e.getKey(), ex.toString());
			}
		}
		// DEFS is replaced only after every file is read. A failing file is logged and skipped,
		// and of two files with the same id the later one read wins.
		DEFS.clear();
		DEFS.putAll(nieuw);
		//=== Niet-test-instanties weg en opnieuw plaatsen vanuit de opgeslagen plekken ==========
		for (String id : new ArrayList<>(INST.keySet())) {
			// Loops over a copy of the keys, since verwijder changes INST. Test instances survive
			// and keep their old definition object.
			if (!INST.get(id).test) {
				verwijder(id);
			}
		}
		ServerLevel rijk = Vadsrijk.level(server);
		if (rijk != null) {
			PuzzelData data = PuzzelData.get(server);
			for (PuzzelDef d : DEFS.values()) {
				PuzzelData.Plek pl = data.plek(d.id());
				if (pl == null) {
					continue;
				}
				// Only definitions with a saved Plek are placed.
				activeer(d, rijk, pl.origin(), false);
			}
		}
		return DEFS.size();
	}

	public static Collection<PuzzelDef> defs() {
		return DEFS.values();
	}

	public static @Nullable PuzzelDef def(String id) {
		return DEFS.get(id);
	}

	public static @Nullable Inst inst(String id) {
		return INST.get(id);
	}

	//=== Activeren & verwijderen ================================================================

	/**
	 * Registreert een levende instantie en zijn blokposities. {@code test=true} voor een
	 * testkopie (eigen sleutel per origin).
	 */
	public static Inst activeer(PuzzelDef d, ServerLevel level, BlockPos origin, boolean test) {
		// The old instance under the same key goes first, INDEX entries included, so no cell
		// points at a replaced instance. A non-test key is the bare id, so each definition has at
		// most one live non-test instance. Test keys add the origin, so test copies at different
		// origins coexist.
		String sleutel = test ? "test:" + d.id() + "@" + origin.toShortString() : d.id();
		verwijder(sleutel);
		Inst in = new Inst(d, level, origin, test);
		INST.put(sleutel, in);
		for (int i = 0; i < in.pos.length; i++) {
			INDEX.put(GlobalPos.of(level.dimension(), in.pos[i]), new Ref(in, i));
		}
		return in;
	}

	public static void verwijder(String sleutel) {
		Inst oud = INST.remove(sleutel);
		if (oud != null) {
			INDEX.values().removeIf(r -> r.inst == oud);
		}
	}

	public static void verwijder(Inst in) {
		INST.values().remove(in);
		INDEX.values().removeIf(r -> r.inst == in);
	}

	static @Nullable Ref ref(ServerLevel level, BlockPos pos) {
		// The key includes the dimension, so equal coordinates in other dimensions don't clash.
		return INDEX.get(GlobalPos.of(level.dimension(), pos));
	}

	public static @Nullable Inst bij(ServerLevel level, BlockPos pos) {
		Ref r = ref(level, pos);
		return r == null ? null : r.inst;
	}

	//=== Blokstaat-helpers ======================================================================

	static BlockState staat(String soort, int stand, boolean aan) {
		PuzzelBlok b = PuzzelRegistry.blok(soort);
		if (b == null) {
			return Blocks.AIR.defaultBlockState();
		}
		// Stand is clamped to 0..7: 9 becomes 7 and −1 becomes 0. An unknown soort gives air.
		return b.defaultBlockState()
				.setValue(PuzzelBlok.STAND, Math.max(0, Math.min(7, stand)))
				.setValue(PuzzelBlok.AAN, aan);
	}

	/** De stand van element i uit de wereld, anders de stand uit de tekening. */
	static int stand(Inst in, int i) {
		BlockState s = in.level.getBlockState(in.pos[i]);
		// Falls back to the drawing's stand when the cell holds no PuzzelBlok.
		return s.getBlock() instanceof PuzzelBlok ? s.getValue(PuzzelBlok.STAND)
				: in.def.elementen().get(i).stand();
	}

	static boolean aan(Inst in, int i) {
		BlockState s = in.level.getBlockState(in.pos[i]);
		return s.getBlock() instanceof PuzzelBlok && s.getValue(PuzzelBlok.AAN);
	}

	static void zet(Inst in, int i, int stand, boolean aan) {
		// Flag 3 updates neighbours and sends the change to clients. The block type comes from the
		// drawing, not from the world.
		in.level.setBlock(in.pos[i],
				staat(in.def.elementen().get(i).blok(), stand, aan), 3);
	}

	//=== Interactie: rechtsklik =================================================================

	/**
	 * Er is geklikt op een puzzelblok. Het gedrag volgt uit het bloktype van het element.
	 */
	public static void klik(ServerLevel level, BlockPos pos, ServerPlayer p) {
		Ref r = ref(level, pos);
		if (r == null) {
			return;
		}
		Inst in = r.inst;
		PuzzelDef d = in.def;
		String blok = d.elementen().get(r.idx).blok();
		long nu = level.getGameTime();
		// Set before any early return, so every click counts as activity, even one that is then
		// ignored.
		in.laatsteActie = nu;
		if (!d.stil()) {
			Tips.toon(p, "vadsrijk.puzzels.tip.eerste");
		}
		//=== Een opgeloste puzzel rust, behalve de per-speler-soorten ===========================
		boolean perSpeler = d.soort().equals("tijdrit") || d.soort().equals("wachtwoord");
		if (in.opgelost() && !perSpeler) {
			if (!d.geheim()) {
				p.sendOverlayMessage(Component.translatable("vadsrijk.puzzels.rust")
						.withStyle(ChatFormatting.LIGHT_PURPLE));
			}
			return;
		}
		in.schoon = false; // iets is aangeraakt — de stilstand is voorbij
		switch (blok) {
			case "klanksteen" -> {
				speelNoot(in, r.idx);
				if (d.soort().equals("volgorde")) {
					volgordeStap(in, r.idx, p);
				}
			}
			case "voorspeelsteen" -> {
				// A click during a running demo is ignored. Starting one clears progress and
				// lights, and the first note comes 10 ticks later.
				if (in.demoStap < 0) { // geen demo bezig
					in.demoStap = 0;
					in.demoVolgende = nu + 10;
					in.voortgang = 0;
					alleUit(in);
					p.sendOverlayMessage(Component.translatable("vadsrijk.puzzels.demo")
							.withStyle(ChatFormatting.LIGHT_PURPLE));
				}
			}
			case "symboolsteen" -> {
				// Symbols cycle 0..5, matching the six SYMBOLEN entries. Pitch rises 0.05 per
				// symbol, from 0.9 to 1.15.
				int s = (stand(in, r.idx) + 1) % 6;
				zet(in, r.idx, s, false);
				level.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON,
						SoundSource.BLOCKS, 0.8F, 0.9F + s * 0.05F);
				p.sendOverlayMessage(Component.translatable("vadsrijk.puzzels.symbool",
								Component.translatable("vadsrijk.puzzels.symbool." + SYMBOLEN[s]))
						.withStyle(ChatFormatting.LIGHT_PURPLE));
			}
			case "probeerknop" -> {
				level.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 1.0F, 1.2F);
				probeer(in, p);
			}
			case "herstelknop" -> {
				level.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 1.0F, 0.8F);
				herstel(in);
				p.sendSystemMessage(Component.translatable("vadsrijk.puzzels.herstel")
						.withStyle(ChatFormatting.GRAY));
				// Using the restore button counts as a fault for the presser, moving them toward
				// the hints.
				fout(in, p, false);
			}
			case "spiegel" -> {
				// Only bit 0 counts for a mirror: 0 becomes 1 and 1 becomes 0. Higher bits are
				// dropped.
				zet(in, r.idx, (stand(in, r.idx) & 1) ^ 1, false);
				level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.0F, 1.3F);
				Straal straal = straal(in);
				if (straal.raak()) {
					opgelost(in, p);
				} else {
					//=== Elke achtste draai telt als fout (en kan zo een hint geven) ===
					int n = in.draaien.merge(p.getUUID(), 1, Integer::sum);
					// Counted per player: turns 8, 16, 24 … each count as one fault.
					if (n % 8 == 0) {
						fout(in, p, false);
					}
				}
			}
			case "schuifblok" -> {
				int r2 = richtingVan(p, pos);
				duw(in, r.idx, r2, p);
			}
			case "startlantaarn" -> startRace(in, r.idx, p);
			case "scheur", "hendel" -> {
				if (blok.equals("hendel")) {
					// The lever stays on until herstel.
					zet(in, r.idx, 0, true);
					level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 1.0F, 0.8F);
				} else {
					level.playSound(null, pos, SoundEvents.STONE_BREAK, SoundSource.BLOCKS, 1.0F, 0.8F);
				}
				opgelost(in, p); // één actie lost deze op
			}
			case "fluistersteen" -> {
				// 1200 ticks. Clicking again renews the window.
				in.luistert.put(p.getUUID(), nu + 20 * 60); // een minuut om te antwoorden
				level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.0F, 1.4F);
				p.sendSystemMessage(Component.translatable(d.key("vraag"))
						.withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
				p.sendSystemMessage(Component.translatable("vadsrijk.puzzels.luister")
						.withStyle(ChatFormatting.GRAY));
			}
			case "sterrensteen" -> {
				if (!nacht(level)) {
					p.sendOverlayMessage(Component.translatable("vadsrijk.puzzels.nacht")
							.withStyle(ChatFormatting.BLUE));
					return;
				}
				// Each click toggles the star. The stand is always written as 0.
				boolean a = !aan(in, r.idx);
				zet(in, r.idx, 0, a);
				level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.0F,
						a ? 1.6F : 0.9F);
			}
			case "sterrenkaart" -> toonKaart(in, p);
			//=== Een klik op een plaat telt als erop stappen ==========================================
			case "drukplaat", "eindplaat" -> stap(level, pos, p);
			default -> {
			}
		}
	}

	/**
	 * Een speler stapt op een drukplaat of de eindplaat. Drukplaten volgen de volgorde-machine,
	 * de eindplaat beëindigt de tijdrit.
	 */
	public static void stap(ServerLevel level, BlockPos pos, ServerPlayer p) {
		Ref r = ref(level, pos);
		if (r == null) {
			return;
		}
		Inst in = r.inst;
		String blok = in.def.elementen().get(r.idx).blok();
		in.laatsteActie = level.getGameTime();
		//=== Eindplaat: einde van de tijdrit ====================================================
		if (blok.equals("eindplaat")) {
			eindRace(in, r.idx, p);
			return;
		}
		//=== Al opgelost, plaat al aan, of demo bezig: niets te doen ============================
		if (in.opgelost() || aan(in, r.idx) || in.demoStap >= 0) {
			// A lit plate has already counted in this run. While the demo plays, plates are
			// ignored.
			return;
		}
		in.schoon = false;
		Tips.toon(p, "vadsrijk.puzzels.tip.eerste");
		level.playSound(null, pos, SoundEvents.STONE_PRESSURE_PLATE_CLICK_ON, SoundSource.BLOCKS, 1.0F, 1.0F);
		speelNoot(in, r.idx);
		volgordeStap(in, r.idx, p);
	}

	//=== Fluisteren ==============================================================================

	/**
	 * Een speler zegt iets in de chat. Luistert er een Fluistersteen in de buurt naar deze speler,
	 * dan geldt het als antwoord: goed lost de puzzel op, fout telt als fout.
	 *
	 * @return true als het bericht hier is afgehandeld
	 */
	public static boolean zeg(ServerPlayer p, String tekst) {
		long nu = p.level().getGameTime();
		for (Inst in : INST.values()) {
			Long tot = in.luistert.get(p.getUUID());
			// Expired windows and instances in another level are skipped. The first matching
			// instance takes the message.
			if (tot == null || tot < nu || in.level != p.level()) {
				continue;
			}
			// Squared distance to the centre, compared with 12² + breed². With breed 5 that is
			// 169, so 13 blocks.
			if (p.distanceToSqr(in.midden().getCenter()) > 12 * 12 + in.def.breed() * in.def.breed()) {
				continue;
			}
			// The window is used up before checking, so after a wrong answer the player must click
			// the Fluistersteen again.
			in.luistert.remove(p.getUUID()); // één antwoord per keer luisteren
			String w = normaal(tekst);
			for (String goed : in.def.woorden()) {
				if (normaal(goed).equals(w)) {
					opgelost(in, p);
					return true;
				}
			}
			p.sendSystemMessage(Component.translatable("vadsrijk.puzzels.woord.fout")
					.withStyle(ChatFormatting.LIGHT_PURPLE));
			in.level.playSound(null, in.midden(), SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.BLOCKS, 1.0F, 1.5F);
			fout(in, p, false);
			return true;
		}
		return false;
	}

	static String normaal(String s) {
		// Lowercases with Locale.ROOT and keeps only a–z, 0–9 and spaces, then trims and collapses
		// space runs. " De  Maan! " becomes "de maan". Accented letters are dropped too, and both
		// sides go through the same rule.
		return s.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9 ]", "").trim().replaceAll("\\s+", " ");
	}

	public static boolean nacht(ServerLevel level) {
		return nachtForceren || level.isDarkOutside();
	}

	//=== Elementgedragingen ======================================================================

	static final String[] SYMBOLEN = {"ster", "hart", "maan", "zon", "druppel", "blad"};
	/** Het vaste paletje — acht tonen (halve tonen boven de basis). */
	private static final int[] TOON = {0, 2, 4, 5, 7, 9, 11, 12};

	/** Speelt de noot van element i, met een nootdeeltje erboven. */
	static void speelNoot(Inst in, int i) {
		PuzzelDef.Element e = in.def.elementen().get(i);
		// Drukplaten take every second tone: stands 0, 1, 2, 3 give semitones 0, 4, 7, 11, and
		// stand 4 wraps to 0. Other blocks clamp the stand to 0..7.
		int s = e.blok().equals("drukplaat")
				? TOON[(e.stand() * 2) % 8]
				: TOON[Math.max(0, Math.min(7, e.stand()))];
		// Semitone 6 plays at pitch 1.0. The palette spans about 0.71 (semitone 0) to 1.41
		// (semitone 12).
		float pitch = (float) Math.pow(2.0, (s - 6) / 12.0);
		in.level.playSound(null, in.pos[i], SoundEvents.NOTE_BLOCK_BELL.value(),
				SoundSource.BLOCKS, 1.2F, pitch);
		in.level.sendParticles(ParticleTypes.NOTE, in.pos[i].getX() + 0.5, in.pos[i].getY() + 1.2,
				in.pos[i].getZ() + 0.5, 1, 0.0, 0.0, 0.0, s / 24.0);
	}

	/** Een stap in de volgorde. Goed → element aan; fout → alles terug naar het begin. */
	static void volgordeStap(Inst in, int i, ServerPlayer p) {
		List<Integer> opl = in.def.oplossing();
		//=== Na een volledige reeks weer vooraan beginnen =========================================
		if (in.voortgang >= opl.size()) {
			// After a full run voortgang equals the solution length, so the next step starts a new
			// run at 0.
			in.voortgang = 0;
		}
		// The element index must match the next oplossing entry. A wrong one resets the whole run,
		// lights included.
		if (opl.get(in.voortgang) == i) {
			zet(in, i, stand(in, i), true);
			in.voortgang++;
			if (in.voortgang >= opl.size()) {
				opgelost(in, p);
			}
		} else {
			in.voortgang = 0;
			alleUit(in);
			in.level.playSound(null, in.pos[i], SoundEvents.NOTE_BLOCK_BASS.value(),
					SoundSource.BLOCKS, 1.0F, 0.5F);
			p.sendOverlayMessage(Component.translatable("vadsrijk.puzzels.fout")
					.withStyle(ChatFormatting.RED));
			fout(in, p, false);
		}
	}

	/** Zet alle drukplaten en klankstenen die aan staan weer uit. */
	static void alleUit(Inst in) {
		for (int i = 0; i < in.pos.length; i++) {
			String b = in.def.elementen().get(i).blok();
			if ((b.equals("drukplaat") || b.equals("klanksteen")) && aan(in, i)) {
				zet(in, i, stand(in, i), false);
			}
		}
	}

	/** De probeerknop: controleert de huidige stand. Per soort zijn eigen controle. */
	static void probeer(Inst in, ServerPlayer p) {
		PuzzelDef d = in.def;
		boolean goed;
		if (d.soort().equals("symbool")) {
			List<Integer> stenen = d.van("symboolsteen");
			// Symbol stones are compared with oplossing position by position, in the order van
			// returns them. A count mismatch fails at once.
			goed = stenen.size() == d.oplossing().size();
			for (int k = 0; goed && k < stenen.size(); k++) {
				goed = stand(in, stenen.get(k)) == d.oplossing().get(k);
			}
		} else if (d.soort().equals("patroon")) {
			if (!nacht(in.level)) {
				p.sendOverlayMessage(Component.translatable("vadsrijk.puzzels.nacht")
						.withStyle(ChatFormatting.BLUE));
				return;
			}
			Set<Integer> aan = new HashSet<>();
			for (int k : d.van("sterrensteen")) {
				if (aan(in, k)) {
					aan.add(k);
				}
			}
			// Here oplossing is a set of element indices, so order and duplicates don't matter.
			// Any extra lit star fails.
			goed = aan.equals(new HashSet<>(d.oplossing()));
		} else {
			// Other kinds have no check, so the probeerknop does nothing for them.
			return;
		}
		if (goed) {
			opgelost(in, p);
		} else {
			in.level.playSound(null, in.midden(), SoundEvents.NOTE_BLOCK_BASS.value(),
					SoundSource.BLOCKS, 1.0F, 0.5F);
			p.sendOverlayMessage(Component.translatable("vadsrijk.puzzels.fout")
					.withStyle(ChatFormatting.RED));
			fout(in, p, false);
		}
	}

	//=== Licht & spiegels ========================================================================

	/** N/O/Z/W als stap in x en z. */
	private static final int[][] DXZ = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};

	/** Het resultaat van de straal: raakte ze het doel, en langs welke blokken kwam ze. */
	public record Straal(boolean raak, List<BlockPos> pad) {}

	/** Volg de straal vanaf de bron: hoogstens 64 stappen, tot een vast blok of het doel. */
	public static Straal straal(Inst in) {
		PuzzelDef d = in.def;
		List<Integer> bronnen = d.van("lichtbron");
		List<Integer> doelen = d.van("lichtdoel");
		List<BlockPos> pad = new ArrayList<>();
		if (bronnen.isEmpty() || doelen.isEmpty()) {
			return new Straal(false, pad);
		}
		// Only the first lichtbron and the first lichtdoel count.
		BlockPos doel = in.pos[doelen.get(0)];
		BlockPos b = in.pos[bronnen.get(0)];
		// The low two bits give the direction as an index into DXZ: 0 north (z − 1), 1 east (x +
		// 1), 2 south (z + 1), 3 west (x − 1).
		int r = stand(in, bronnen.get(0)) & 3;
		//=== Spiegels op hun wereldposities ======================================================
		Map<BlockPos, Integer> spiegels = new HashMap<>();
		for (int k : d.van("spiegel")) {
			spiegels.put(in.pos[k], k);
		}
		for (int stap = 0; stap < 64; stap++) {
			// The source cell is never tested, and the target cell never enters pad.
			b = b.offset(DXZ[r][0], 0, DXZ[r][1]);
			if (b.equals(doel)) {
				return new Straal(true, pad);
			}
			Integer sp = spiegels.get(b);
			if (sp != null) {
				r = spiegel(r, stand(in, sp) & 1);
				pad.add(b);
				continue;
			}
			BlockState s = in.level.getBlockState(b);
			// Blocks without a collision shape, such as air or plates, let the beam through.
			// Mirror cells were already handled above, whatever they hold.
			if (!s.getCollisionShape(in.level, b).isEmpty()) {
				return new Straal(false, pad); // een muur of blok: hier eindigt ze
			}
			pad.add(b);
		}
		return new Straal(false, pad);
	}

	/** De nieuwe richting na een spiegel in stand s (0 of 1). */
	static int spiegel(int r, int s) {
		// Stand 0 swaps north with east and south with west. Stand 1 swaps east with south and
		// north with west. A beam heading north (0) leaves a stand-0 mirror heading east (1).
		if (s == 0) {
			return switch (r) {
				case 0 -> 1; case 1 -> 0; case 3 -> 2; default -> 3;
			};
		}
		return switch (r) {
			case 1 -> 2; case 2 -> 1; case 3 -> 0; default -> 3;
		};
	}

	//=== Schuifblok & duwrichting ================================================================

	/** De duwrichting: van de speler af, langs de grootste as. */
	static int richtingVan(ServerPlayer p, BlockPos blok) {
		double dx = blok.getX() + 0.5 - p.getX();
		double dz = blok.getZ() + 0.5 - p.getZ();
		// Pushes go along the axis with the larger offset, and a tie picks z. A player west of the
		// block (dx > 0) pushes it east.
		if (Math.abs(dx) > Math.abs(dz)) {
			return dx > 0 ? 1 : 3;
		}
		return dz > 0 ? 2 : 0;
	}

	/**
	 * Duw het schuifblok van element i één blok in richting r, alleen binnen het vloervak en op
	 * lucht boven een vaste vloer. Doelvloeren met een schuifblok erop gaan aan; zijn ze allemaal
	 * bezet, dan is de puzzel opgelost.
	 */
	public static boolean duw(Inst in, int i, int r, @Nullable ServerPlayer p) {
		BlockPos van = in.pos[i];
		BlockPos naar = van.offset(DXZ[r][0], 0, DXZ[r][1]);
		//=== Alleen binnen het vloervak, en alleen op lucht boven een vaste vloer ===============
		int lx = naar.getX() - in.origin.getX();
		// Only x and z are bounded: 0 ≤ lx < breed and 0 ≤ lz < diep, measured from origin.
		int lz = naar.getZ() - in.origin.getZ();
		boolean binnen = lx >= 0 && lz >= 0 && lx < in.def.breed() && lz < in.def.diep();
		BlockState doel = in.level.getBlockState(naar);
		boolean vrij = binnen && doel.isAir()
				&& !in.level.getBlockState(naar.below()).getCollisionShape(in.level, naar.below()).isEmpty();
		if (!vrij) {
			if (p != null) {
				p.sendOverlayMessage(Component.translatable("vadsrijk.puzzels.duw.vast")
						.withStyle(ChatFormatting.GRAY));
			}
			return false;
		}
		BlockState s = in.level.getBlockState(van);
		// The state was read first, so the block keeps its stand and aan. The old cell is cleared
		// before the new one is set.
		in.level.setBlock(van, Blocks.AIR.defaultBlockState(), 3);
		in.level.setBlock(naar, s, 3);
		// INDEX and pos move with the block, so clicks on the new cell still find element i.
		INDEX.remove(GlobalPos.of(in.level.dimension(), van));
		in.pos[i] = naar;
		INDEX.put(GlobalPos.of(in.level.dimension(), naar), new Ref(in, i));
		in.level.playSound(null, naar, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.6F, 1.3F);
		in.schoon = false;
		//=== Zijn alle doelvloeren bezet? Dan is de puzzel opgelost ==============================
		boolean alles = true;
		Set<BlockPos> blokken = new HashSet<>();
		for (int k : in.def.van("schuifblok")) {
			blokken.add(in.pos[k]);
		}
		for (int k : in.def.van("doelvloer")) {
			// Occupied means a schuifblok sits directly above the doelvloer.
			boolean bezet = blokken.contains(in.pos[k].above());
			// Written only on change, to avoid needless block updates.
			if (aan(in, k) != bezet) {
				zet(in, k, 0, bezet);
			}
			alles &= bezet;
		}
		if (alles && p != null) {
			// Without a player a push can light floors, but it never solves.
			opgelost(in, p);
		}
		return true;
	}

	//=== Tijdrit ================================================================================

	static void startRace(Inst in, int i, ServerPlayer p) {
		long nu = in.level.getGameTime();
		// Deadline in ticks: tijd 30 gives now + 600. Starting again overwrites a running
		// deadline.
		in.race.put(p.getUUID(), nu + in.def.tijd() * 20L);
		zet(in, i, 0, true);
		in.level.playSound(null, in.pos[i], SoundEvents.NOTE_BLOCK_PLING.value(),
				SoundSource.BLOCKS, 1.0F, 1.5F);
		p.sendOverlayMessage(Component.translatable("vadsrijk.puzzels.tijd.start", in.def.tijd())
				.withStyle(ChatFormatting.GOLD));
	}

	/** Over de eindplaat: wie binnen de tijd aankomt, lost de puzzel op. */
	static void eindRace(Inst in, int i, ServerPlayer p) {
		Long tot = in.race.remove(p.getUUID());
		// Removed on arrival, on time or late. A late arrival just ends the run without a solve.
		if (tot == null) {
			// No message while the plate is lit, which is just after a finish.
			if (!aan(in, i)) {
				p.sendOverlayMessage(Component.translatable("vadsrijk.puzzels.tijd.niet_bezig")
						.withStyle(ChatFormatting.GRAY));
			}
			return;
		}
		// Arriving on the deadline tick still counts.
		if (tot >= in.level.getGameTime()) { // op tijd
			zet(in, i, 0, true); // eindplaat aan
			in.eindUit = in.level.getGameTime() + 60; // …en na 3 seconden weer uit
			opgelost(in, p);
		}
		//=== Geen lopers meer: de startlantaarns gaan uit =========================================
		if (in.race.isEmpty()) {
			for (int k : in.def.van("startlantaarn")) {
				zet(in, k, 0, false);
			}
		}
	}

	//=== Sterrenkaart ======================================================================
	static void toonKaart(Inst in, ServerPlayer p) {
		p.sendSystemMessage(Component.translatable("vadsrijk.puzzels.kaart.kop",
						Component.translatable(in.def.naamKey()))
				.withStyle(ChatFormatting.BLUE, ChatFormatting.BOLD));
		for (String rij : in.def.kaart()) {
			StringBuilder sb = new StringBuilder("   ");
			for (char c : rij.toCharArray()) {
				sb.append(c == 'X' ? "★ " : "· ");
			}
			p.sendSystemMessage(Component.literal(sb.toString()).withStyle(ChatFormatting.YELLOW));
		}
	}

	//=== Fouten, hints, opgelost ==================================================================

	/**
	 * Een fout. Bij precies hintNa fouten krijgt de speler de eerste hint, bij tweemaal zoveel
	 * de tweede.
	 */
	static void fout(Inst in, ServerPlayer p, boolean stil) {
		int n = in.fouten.merge(p.getUUID(), 1, Integer::sum);
		int na = in.def.hintNa();
		// Hints fire only on exactly hintNa faults and on twice that. With hintNa 3, that is the
		// 3rd and 6th fault.
		if (n == na || n == na * 2) {
			String k = in.def.key(n == na ? "hint1" : "hint2"); // zacht, dan hard
			p.sendSystemMessage(Component.translatable("vadsrijk.puzzels.tip",
					Component.translatable(k)).withStyle(ChatFormatting.AQUA));
			in.level.playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
					SoundSource.PLAYERS, 0.7F, 1.8F);
		}
	}

	/** De hint die deze speler nu verdiend heeft (eerste of tweede), of {@code null}. */
	public static @Nullable String tipVoor(Inst in, ServerPlayer p) {
		int n = in.fouten(p);
		int na = in.def.hintNa();
		// With hintNa 3: 0–2 faults give null, 3–5 give hint1, 6 or more give hint2.
		return n >= na * 2 ? in.def.key("hint2") : n >= na ? in.def.key("hint1") : null;
	}

	/**
	 * Opgelost. Bij gedeelde puzzels gaan de deur en de scheuren weg en de lichtdoelen aan, tot
	 * de puzzel na de resettijd herstelt; per-speler-soorten blijven open. Daarna deeltjes, geluid
	 * en de beloning.
	 */
	static void opgelost(Inst in, ServerPlayer trigger) {
		PuzzelDef d = in.def;
		long nu = in.level.getGameTime();
		boolean perSpeler = d.soort().equals("tijdrit") || d.soort().equals("wachtwoord");
		if (!perSpeler) {
			// Solved for at least 40 ticks: reset 200 gives now + 200, and reset 10 gives now +
			// 40. opgelostTot therefore ends above 0, which opgelost() tests.
			in.opgelostTot = nu + Math.max(40, d.reset());
			in.demoStap = -1; // een lopende demo stopt
			//=== Wat de puzzel verborg, gaat open ===================================================
			for (BlockPos l : d.deur()) {
				in.level.setBlock(in.wereld(l), Blocks.AIR.defaultBlockState(), 3);
			}
			for (int k : d.van("scheur")) {
				in.level.setBlock(in.pos[k], Blocks.AIR.defaultBlockState(), 3);
				in.level.sendParticles(ParticleTypes.CLOUD, in.pos[k].getX() + 0.5,
						in.pos[k].getY() + 0.5, in.pos[k].getZ() + 0.5, 8, 0.3, 0.3, 0.3, 0.02);
			}
			for (int k : d.van("lichtdoel")) {
				zet(in, k, 0, true);
			}
		}
		BlockPos m = in.midden();
		in.level.sendParticles(new DustParticleOptions(0xFF8CC8, 1.5F), m.getX() + 0.5, m.getY() + 1.5,
				m.getZ() + 0.5, 40, d.breed() / 3.0, 1.0, d.diep() / 3.0, 0.0);
		in.level.sendParticles(ParticleTypes.HAPPY_VILLAGER, m.getX() + 0.5, m.getY() + 1, m.getZ() + 0.5,
				20, d.breed() / 3.0, 0.5, d.diep() / 3.0, 0.0);
		in.level.playSound(null, m, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.8F, 1.4F);
		//=== Bij gedeelde puzzels krijgt iedereen in de doos de beloning, anders alleen de oplosser ===
		Set<ServerPlayer> beloond = new HashSet<>();
		beloond.add(trigger);
		if (!perSpeler) {
			// Everyone within margin 8 of the doos is rewarded. The set keeps the trigger from
			// being rewarded twice.
			for (ServerPlayer o : in.level.getEntitiesOfClass(ServerPlayer.class, in.doos(8))) {
				beloond.add(o);
			}
		}
		for (ServerPlayer o : beloond) {
			PuzzelSpeler.beloon(o, d);
		}
	}

	//=== Herstel ==================================================================================

	/**
	 * Zelfherstel: elk verschoven blok gaat terug naar zijn plek in de tekening, alle elementen
	 * krijgen hun tekening-stand, de deur komt terug en alle voortgang valt weg.
	 */
	public static void herstel(Inst in) {
		// Two passes: every moved element is first taken off its old cell and indexed at home, and
		// only then does the second loop write all home cells. Clearing an old cell can therefore
		// never leave another element's home empty. fouten, draaien and luistert are kept, so
		// earned hints survive a restore.
		PuzzelDef d = in.def;
		in.voortgang = 0;
		in.opgelostTot = 0;
		in.demoStap = -1;
		in.race.clear();
		//=== Eerst alle blokken terug naar hun eigen cel (de index volgt) ========================
		for (int i = 0; i < in.pos.length; i++) {
			PuzzelDef.Element e = d.elementen().get(i);
			BlockPos thuis = in.origin.offset(e.lokaal());
			if (in.pos[i].equals(thuis)) {
				continue;
			}
			//=== De oude cel leegmaken als daar nog een puzzelblok staat ============================
			if (in.level.getBlockState(in.pos[i]).getBlock() instanceof PuzzelBlok) {
				// Only puzzle blocks are cleared, so anything else in a vacated cell stays.
				in.level.setBlock(in.pos[i], Blocks.AIR.defaultBlockState(), 3);
			}
			INDEX.remove(GlobalPos.of(in.level.dimension(), in.pos[i]), new Ref(in, i));
			in.pos[i] = thuis;
			INDEX.put(GlobalPos.of(in.level.dimension(), thuis), new Ref(in, i));
		}
		//=== Dan de tekening-stand neerzetten =====================================================
		for (int i = 0; i < in.pos.length; i++) {
			PuzzelDef.Element e = d.elementen().get(i);
			in.level.setBlock(in.pos[i], staat(e.blok(), e.stand(), false), 3);
		}
		//=== De deur terug =========================================================================
		BlockState deur = staat("geheimdeur", 0, false);
		// staat gives air when geheimdeur is not registered.
		for (BlockPos l : d.deur()) {
			in.level.setBlock(in.wereld(l), deur, 3);
		}
		// From here tick does no immediate or idle restore until the puzzle is touched again.
		in.schoon = true;
	}

	//=== Het tikken & tasten ======================================================================

	static void tick(MinecraftServer server) {
		//=== Elke seconde de stempel =============================================================
		ServerLevel rijk0 = Vadsrijk.level(server);
		// Runs every 20 ticks of the Vadsrijk level's game time.
		if (rijk0 != null && rijk0.getGameTime() % 20 == 0) {
			PuzzelStempel.tick(server, rijk0);
		}
		//=== Eerst de instanties (demo's, deeltjes, race-ticks) ==========================
		for (Inst in : INST.values()) {
			tick(in);
		}
		//=== Dan de platen: betreedt een speler er één → stap erop =====================
		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			ServerLevel sl = p.level();
			if (INST.isEmpty() || p.isSpectator()) {
				continue;
			}
			BlockPos voet = p.blockPosition();
			// The plate is found from the block at the feet. stap still needs an INDEX entry, so a
			// plate outside any instance does nothing.
			if (sl.getBlockState(voet).getBlock() instanceof PuzzelBlok b
					&& (b.soort.equals("drukplaat") || b.soort.equals("eindplaat"))) {
				// put returns this player's previous plate, so stap runs only when the player
				// arrives at a plate position other than the last one. Standing on the same plate
				// over many ticks is one step. Leaving all plates clears the entry below, so
				// stepping back on counts again.
				if (!voet.equals(OP_PLAAT.put(p.getUUID(), voet))) {
					stap(sl, voet, p); // alleen op de overgang — blijven staan is nog geen stap
				}
			} else {
				OP_PLAAT.remove(p.getUUID());
			}
		}
	}

	/** Eén tick van één puzzel: zelfherstel, demo, race, deeltjes en overlay. */
	static void tick(Inst in) {
		ServerLevel l = in.level;
		long nu = l.getGameTime();
		//=== Alleen als de hele puzzel geladen is =================================================
		if (!l.isLoaded(in.origin) || !l.isLoaded(in.origin.offset(in.def.breed(), 0, in.def.diep()))) {
			return;
		}
		//=== Nog nooit aangeraakt en niet schoon: meteen herstellen (niet bij test) ==============
		if (!in.schoon && in.laatsteActie == 0 && !in.test) {
			// A new Inst starts with schoon false and laatsteActie 0. It therefore gets its
			// drawing stamped on the first tick its area is loaded, and that includes instances
			// placed by laad(). Test copies are left as they stand.
			herstel(in);
		}
		//=== Oplostijd voorbij: de puzzel herstelt ================================================
		if (in.opgelostTot > 0 && nu >= in.opgelostTot) {
			// Per-player kinds never set opgelostTot, so they never restore here.
			herstel(in);
		}
		//=== Verlaten en niet opgelost: na IDLE_RESET ticks zonder spelers in de buurt herstellen ==
		if (!in.schoon && in.opgelostTot == 0 && in.laatsteActie > 0
				&& nu - in.laatsteActie > IDLE_RESET
				&& l.getEntitiesOfClass(ServerPlayer.class, in.doos(16)).isEmpty()) {
			// Needs all of these: touched and not schoon, not solved, more than IDLE_RESET ticks
			// since the last action, and no player within margin 16. herstel sets schoon, so this
			// fires once per idle spell.
			herstel(in);
		}
		//=== De demo speelt de oplossing stap voor stap voor ======================================
		if (in.demoStap >= 0 && nu >= in.demoVolgende) {
			// A demo step every 14 ticks, each one switching the previous element off. With 3
			// solution steps the run takes 4 due ticks: the fourth only turns the last element off
			// and sets demoStap to -1.
			List<Integer> opl = in.def.oplossing();
			if (in.demoStap > 0) {
				int vorige = opl.get(in.demoStap - 1);
				zet(in, vorige, stand(in, vorige), false); // de vorige weer uit
			}
			if (in.demoStap < opl.size()) {
				int i = opl.get(in.demoStap);
				zet(in, i, stand(in, i), true);
				speelNoot(in, i);
				in.demoStap++;
				in.demoVolgende = nu + 14;
			} else {
				in.demoStap = -1;
			}
		}
		if (!in.race.isEmpty()) {
			// Iterates over a copy, since entries are removed inside the loop.
			for (Map.Entry<UUID, Long> e : new ArrayList<>(in.race.entrySet())) {
				ServerPlayer p = l.getServer().getPlayerList().getPlayer(e.getKey());
				// A player no longer online drops out without a fault.
				if (p == null) {
					in.race.remove(e.getKey());
					continue;
				}
				if (nu > e.getValue()) { // tijd op: telt als fout
					in.race.remove(e.getKey());
					p.sendSystemMessage(Component.translatable("vadsrijk.puzzels.tijd.op")
							.withStyle(ChatFormatting.RED));
					l.playSound(null, p.blockPosition(), SoundEvents.NOTE_BLOCK_BASS.value(),
							SoundSource.PLAYERS, 1.0F, 0.5F);
					fout(in, p, false);
				} else if ((e.getValue() - nu) % 20 == 0) {
					p.sendOverlayMessage(Component.translatable("vadsrijk.puzzels.tijd.over",
									(e.getValue() - nu) / 20)
							.withStyle(ChatFormatting.GOLD));
				}
			}
			//=== Geen lopers meer (gefinisht of verlopen)? Dan gaan de startlantaarns uit ==========
			if (in.race.isEmpty()) {
				for (int k : in.def.van("startlantaarn")) {
					zet(in, k, 0, false);
				}
			}
		}
		in.luistert.values().removeIf(t -> t < nu); // verlopen luisteraars weg
		//=== De eindplaat gaat na een geslaagde tijdrit weer uit ===================================
		if (in.eindUit > 0 && nu >= in.eindUit) {
			in.eindUit = 0;
			for (int k : in.def.van("eindplaat")) {
				zet(in, k, 0, false);
			}
		}
		//=== Lichtstraal zichtbaar maken (om de 10 ticks, als er spelers in de buurt zijn) =======
		if (nu % 10 == 0 && in.def.soort().equals("licht")) {
			// The beam is traced only with a player within margin 24.
			List<ServerPlayer> dichtbij = l.getEntitiesOfClass(ServerPlayer.class, in.doos(24));
			if (!dichtbij.isEmpty()) {
				Straal s = straal(in);
				for (BlockPos b : s.pad()) {
					l.sendParticles(new DustParticleOptions(0xFFF0A0, 1.0F),
							b.getX() + 0.5, b.getY() + 0.5, b.getZ() + 0.5, 2, 0.15, 0.05, 0.15, 0.0);
				}
			}
		}
		//=== Om de 2 seconden: hint of uitleg in de overlay voor wie in de puzzel staat ============
		if (nu % 40 == 0 && !in.def.stil()) {
			// Margin 2, so only players in or right beside the puzzle. Racers keep their
			// countdown.
			for (ServerPlayer p : l.getEntitiesOfClass(ServerPlayer.class, in.doos(2))) {
				if (in.race.containsKey(p.getUUID())) {
					continue; // bij de tijdrit staat de klok al in de overlay
				}
				String tip = tipVoor(in, p);
				Component regel = tip != null
						? Component.translatable("vadsrijk.puzzels.tip", Component.translatable(tip))
						: Component.translatable("vadsrijk.puzzels.soortkop",
								Component.translatable(in.def.naamKey()),
								Component.translatable(in.def.key("uitleg")));
				p.sendOverlayMessage(regel.copy()
						.withStyle(in.opgelost() ? ChatFormatting.GREEN : ChatFormatting.LIGHT_PURPLE));
			}
		}
	}

	static Map<String, Inst> alleInst() {
		return INST;
	}
}
