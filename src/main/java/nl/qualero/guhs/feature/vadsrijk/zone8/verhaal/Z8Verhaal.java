/*
 * Runs zone 8's story: it registers z8 actions in QuestMotor, plays timed text scenes with a
 * camera, hands out letters and sets one-time progress flags. speel uses a registry scene when
 * z8_scene is registered and the id is in Z8Ids.SCENES; otherwise speelTekst starts a camera scene
 * and records the player in LOOPT. tick must run every game tick, because its modulo timing only
 * hits exact ticks. It sends one line per REGEL_TICKS, then removes the entry and calls einde,
 * which either chains to a follow-up scene or sends a notice. Questlog flags guard each reward so
 * it fires once per player.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.verhaal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.economie.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.zone8.Z8Ids;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.quest.GuhAdvancements;

/** verhaal van zone 8: tekst-scènes, brieven en z8-acties. */
public final class Z8Verhaal {
	private Z8Verhaal() {
	}

	/**
	 * Ticks between two scene lines. At Minecraft's 20 ticks per second this is three seconds.
	 */
	private static final int REGEL_TICKS = 60;

	/** aantal regels — poi voor de camera — melding na afloop — vervolgscène. */
	record Def(int regels, String poi, String meld, String daarna) {
	}

	/**
	 * Text scenes keyed by id. An empty meld or daarna means none, and einde prefers daarna over
	 * meld.
	 */
	static final Map<String, Def> SCENES = new HashMap<>();

	static {
		SCENES.put("poort",         new Def(4, "z8_poortboog", "", ""));
		SCENES.put("vier_tenten",   new Def(6, "z8_taart_midden", "vier_tenten", ""));
		SCENES.put("burcht_schuift", new Def(4, "z8_das_poort", "burcht_schuift", ""));
		// The chain runs finale, then onthulling, then wielen. Only wielen sends a notice
		// ("finale"), so the whole chain shows 6+5+4 lines.
		SCENES.put("finale",        new Def(6, "z8_lijst", "", "onthulling"));
		SCENES.put("onthulling",    new Def(5, "z8_scorebord", "", "wielen"));
		SCENES.put("wielen",        new Def(4, "z8_das_poort", "finale", ""));
		SCENES.put("tafel",         new Def(6, "z8_ronde_tafel", "tafel", ""));
		SCENES.put("broodmes",      new Def(3, "z8_zwaard", "", ""));
		SCENES.put("mol_boven",     new Def(4, "z8_mol_boven", "mol_boven", ""));
		SCENES.put("medaille",      new Def(7, "z8_veld", "", ""));
		SCENES.put("brief",         new Def(5, "z8_scorebord", "", ""));
		SCENES.put("knabbel",       new Def(5, "z8_ronde_tafel", "", ""));
		SCENES.put("troonzaal8",    new Def(6, "z8_grensheuvel", "", ""));
	}

	public static final String SLEUTEL = "vr_z8_verhaal";

	/** voorvoegsel van alle vertaalsleutels van dit verhaal. */
	public static final String Z = "vadsrijk.z8verhaal.";

	/** lopende tekst-scènes per speler. */
	private static final Map<UUID, Loopt> LOOPT = new HashMap<>();

	/**
	 * The scene id and the game time it started; tick works out the elapsed ticks from begin.
	 */
	private record Loopt(String soort, long begin) {
	}

	/** is deze actie geregistreerd? */
	public static boolean heeft(String actie) {
		return QuestMotor.ACTIES.containsKey(actie);
	}

	/** voert een actie (naam of naam:argument) uit als die geregistreerd is. */
	public static void doe(ServerPlayer p, String actie) {
		// The action name is looked up without its argument, but the full string is passed on. For
		// example, "z8_raid:open" checks "z8_raid".
		String naam = actie.contains(":") ? actie.substring(0, actie.indexOf(':')) : actie;
		if (heeft(naam)) {
			QuestMotor.doeActie(p, actie, null);
		}
	}

	/** z8_doe:a+b+c — voert elke actie uit de lijst uit. */
	static void doeAlle(ServerPlayer p, String lijst) {
		// "a + b++c" becomes a, b and c. Blank pieces are skipped and each piece is trimmed;
		// unregistered names are silently ignored by doe.
		for (String a : lijst.split("\\+")) {
			if (!a.isBlank()) {
				doe(p, a.trim());
			}
		}
	}

	static void registreerActies() {
		// These puts replace any earlier action registered under the same name.
		QuestMotor.ACTIES.put("z8_doe", Z8Verhaal::doeAlle);
		QuestMotor.ACTIES.put("z8_slag", Z8Verhaal::slag);
		QuestMotor.ACTIES.put("z8_onthuld", (p, a) -> onthuld(p));
		QuestMotor.ACTIES.put("z8_klaar", (p, a) -> zone8Klaar(p));
		QuestMotor.ACTIES.put("z8_titel", (p, a) -> {
			// Only titles listed in Z8VerhaalRegistry.TITELS are granted; any other argument does
			// nothing.
			if (Z8VerhaalRegistry.TITELS.contains(a)) {
				Cosmetica.geefTitel(p, a);
			}
		});
		QuestMotor.ACTIES.put("z8_vlag", (p, a) -> {
			// This action can set no flag other than z8_elf.
			if (a.equals("z8_elf")) {
				Questlog.zetVlag(p, a, true);
			}
		});
		QuestMotor.ACTIES.put("z8_mol", (p, a) -> molGevonden(p));
		QuestMotor.ACTIES.put("z8_molboven", (p, a) -> Questlog.zetVlag(p, "z8_mol_boven", true));
		QuestMotor.ACTIES.put("z8_reis", Z8Reizen::reis);
	}

	/** ridderslag van een orde: zet de vlag één keer, met titel en stinger. */
	static void slag(ServerPlayer p, String orde) {
		String vlag = switch (orde) {
			case "hert" -> "z8_hert";
			case "zwaan" -> "z8_zwaan";
			case "beer" -> "z8_beer";
			default -> null;
		};
		// An unknown order maps to null and does nothing. A knighthood already held gives no
		// second title or stinger.
		if (vlag == null || Questlog.vlag(p, vlag)) {
			return;
		}
		Questlog.zetVlag(p, vlag, true);
		RijkScenes.titel(p, Component.translatable(Z + "slag." + orde + ".titel").withStyle(ChatFormatting.GOLD),
				Component.translatable(Z + "slag." + orde + ".onder"), 70, 0xFFD24A);
		GeluidRegistry.stinger(p, "ridderslag");
	}

	/** zet de onthuld-vlag en geeft het advancement, één keer. */
	static void onthuld(ServerPlayer p) {
		if (Questlog.vlag(p, "z8_onthuld")) {
			return;
		}
		Questlog.zetVlag(p, "z8_onthuld", true);
		GuhAdvancements.grant(p, "vr_z8_onthuld");
	}

	/** zone 8 afgerond: titel, cosmetische titel, geluid en eventueel de raid. */
	static void zone8Klaar(ServerPlayer p) {
		if (Questlog.vlag(p, "zone8_klaar")) {
			return;
		}
		// The flag is set before any other step, so a repeated call returns at the check above.
		Questlog.zetVlag(p, "zone8_klaar", true);
		// If the reveal flag or advancement was never given, it is granted here.
		onthuld(p);
		// The closing line depends on whether the mole-above flag was set.
		zeg(p, Questlog.vlag(p, "z8_mol_boven") ? "tafel.mol" : "tafel.klop", ChatFormatting.GRAY);
		RijkScenes.titel(p, Component.translatable(Z + "zone8.klaar.titel")
				.withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
				Component.translatable(Z + "zone8.klaar.onder"), 80, 0xFFD24A);
		zeg(p, "zone8.klaar", ChatFormatting.GOLD);
		Cosmetica.geefTitel(p, "vr_ridder_van_drie_ordes");
		p.level().playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
				net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1.2f);
		// The raid is only opened when an action named z8_raid is registered.
		if (heeft("z8_raid")) {
			doe(p, "z8_raid:open");
		}
	}

	/** mol gevonden → vlag + advancement, één keer. */
	static void molGevonden(ServerPlayer p) {
		if (!Questlog.vlag(p, "z8_mol")) {
			Questlog.zetVlag(p, "z8_mol", true);
			GuhAdvancements.grant(p, "vr_z8_mol");
		}
	}

	/** brief open? duim na de onthulling; bluf en goed na z8_brie_om; de rest altijd. */
	static boolean briefOpen(ServerPlayer p, String id) {
		return switch (id) {
			case "duim" -> Questlog.vlag(p, "z8_onthuld");
			case "bluf", "goed" -> Questlog.vlag(p, "z8_brie_om");
			default -> true;
		};
	}

	/** de grauwe briefjes. */
	static void brief(ServerPlayer p, String id) {
		if (!briefOpen(p, id)) {
			return;
		}
		// Each letter id has its own boolean in the z8_brieven map. Reading a letter a second time
		// does nothing, not even replaying its text.
		if (Questlog.map(p, "z8_brieven").getBooleanOr(id, false)) {
			return;
		}
		Questlog.map(p, "z8_brieven").putBoolean(id, true);
		GuhAdvancements.grant(p, "vr_z8_brief_" + id);
		Questlog.geef(p, new ItemStack(Z8VerhaalRegistry.item("grauwe_brief")));
		p.level().playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.BOOK_PAGE_TURN,
				net.minecraft.sounds.SoundSource.PLAYERS, 1f, 0.7f);
		List<Praat.Regel> l = new java.util.ArrayList<>();
		// Three lines: the first is credited to the narrator, the next two to the letter's name
		// key; the text of each comes from briefKey.
		for (int i = 0; i < 3; i++) {
			l.add(new Praat.Regel(null, i == 0 ? "vadsrijk.npc.verteller" : Z + "brief.naam",
					briefKey(p, id, i)));
		}
		Praat.scene(p, "vr_z8_verhaal", l);
	}

	/** na de onthulling de na-tekst als die bestaat; ook de na-tekst als de gewone ontbreekt. */
	static String briefKey(ServerPlayer p, String id, int i) {
		String na = Z + "na.brief." + id + "." + i;
		String voor = Z + "brief." + id + "." + i;
		// The after-reveal key wins when the reveal flag is set and that key is translated. If the
		// normal key has no translation, the after-reveal key is used even without the flag.
		// Otherwise the normal key is used.
		return (Questlog.vlag(p, "z8_onthuld") && Language.getInstance().has(na)) || !Language.getInstance().has(voor)
				? na : voor;
	}

	/** registry-scène via z8_scene als die bestaat, anders de tekst-scène. */
	static void speel(ServerPlayer p, String id) {
		if (heeft("z8_scene") && Z8Ids.SCENES.contains(id)) {
			QuestMotor.doeActie(p, "z8_scene:" + id, null);
			return;
		}
		speelTekst(p, id);
	}

	/** een tekst-scène: camera bij de poi, of bij de speler als de poi te ver weg ligt. */
	static void speelTekst(ServerPlayer p, String id) {
		Def d = SCENES.get(id);
		// An unknown id, or a player already in a text scene, is ignored, so scenes never overlap
		// for one player.
		if (d == null || bezig(p)) {
			return;
		}
		BlockPos b = Z8VerhaalPlekken.poiOf(d.poi(), p.blockPosition());
		// 40000 is 200 squared, so the point of interest is used only if it lies within 200
		// blocks; otherwise the camera is placed around the player. The four vectors form the
		// start and end camera keyframes.
		Vec3[] k = Z8VerhaalPlekken.camera(b.distSqr(p.blockPosition()) < 40000 ? b : p.blockPosition());
		// A scene of 4 lines lasts 4*60+40 = 280 ticks.
		int duur = d.regels() * REGEL_TICKS + 40;
		RijkScenes.speel(p, RijkScene.maak("npc:z8_" + id, duur)
				.camera(0, k[0], k[1]).camera(duur, k[2], k[3])
				.titel(Z + "na.scene." + id + ".titel", Z + "na.scene." + id + ".onder",
						15, 70, 0xFFD24A)
				.bouw());
		// The start is taken from the player's level time. tick only keeps players in the Vadsrijk
		// level, so both times come from the same clock.
		LOOPT.put(p.getUUID(), new Loopt(id, p.level().getGameTime()));
	}

	static void tick(MinecraftServer server) {
		ServerLevel sl = Vadsrijk.level(server);
		if (sl == null || LOOPT.isEmpty()) {
			return;
		}
		long nu = sl.getGameTime();
		List<Runnable> daarna = new java.util.ArrayList<>();
		Iterator<Map.Entry<UUID, Loopt>> it = LOOPT.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, Loopt> e = it.next();
			ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
			Loopt l = e.getValue();
			// A player who is offline or has left the Vadsrijk level loses the scene without
			// einde, so no follow-up or notice.
			if (p == null || p.level() != sl) {
				it.remove();
				continue;
			}
			Def d = SCENES.get(l.soort());
			int t = (int) (nu - l.begin());
			if (t >= 20 && (t - 20) % REGEL_TICKS == 0 && (t - 20) / REGEL_TICKS < d.regels()) {
				regel(p, l.soort(), (t - 20) / REGEL_TICKS);
			}
			if (t >= d.regels() * REGEL_TICKS + 40) {
				it.remove();
				// einde is deferred until the loop is done. It can call speelTekst, which writes
				// into LOOPT; doing that mid-iteration would break the iterator.
				daarna.add(() -> einde(p, l.soort()));
			}
		}
		daarna.forEach(Runnable::run);
	}

	private static void regel(ServerPlayer p, String id, int i) {
		if (id.equals("knabbel") && i == 4) {
			zeg(p, "na.scene.knabbel." + (Questlog.vlag(p, "z8_mol_boven") ? "mol" : "klop"), ChatFormatting.GRAY);
		}
		zeg(p, "na.scene." + id + "." + i, ChatFormatting.GOLD);
	}

	static void einde(ServerPlayer p, String id) {
		Def d = SCENES.get(id);
		if (!d.daarna().isEmpty()) {
			speelTekst(p, d.daarna());
		} else if (!d.meld().isEmpty()) {
			NpcApi.meld(p, "z8", d.meld());
		}
	}

	/** verteller-regel in italic. */
	static void zeg(ServerPlayer p, String key, ChatFormatting kleur, Object... args) {
		// Keys are given without the Z prefix, which is added here.
		p.sendSystemMessage(Component.translatable(Z + key, args)
				.withStyle(kleur, ChatFormatting.ITALIC));
	}

	/** een personage aan het woord. */
	static void zegt(ServerPlayer p, String npc, String key) {
		// An unknown NPC id falls back to the narrator's name.
		NpcDef d = Npcs.van(npc);
		p.sendSystemMessage(Component.translatable(Z + "zegt",
				Component.translatable(d == null ? "vadsrijk.npc.verteller" : d.naamKey())
						.withStyle(ChatFormatting.GOLD),
				Component.translatable(Z + key)));
	}

	static void zet(ServerPlayer p, BlockPos b, float yaw) {
		// The player is only moved within the Vadsrijk level; a null position is ignored.
		if (b == null || !(p.level() instanceof ServerLevel sl) || !Vadsrijk.in(sl)) {
			return;
		}
		double y = Npcs.vloer(sl, b);
		// The target is the block centre, at the floor height from Npcs.vloer.
		p.teleport(new net.minecraft.world.level.portal.TeleportTransition(sl,
				new Vec3(b.getX() + 0.5, y, b.getZ() + 0.5), Vec3.ZERO, yaw, 0f,
				net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING));
		// Clears the fall distance built up before the teleport, so it does not lead to fall
		// damage on landing.
		p.resetFallDistance();
	}

	static void deeltjes(ServerPlayer p, ServerLevel sl, net.minecraft.core.particles.ParticleOptions soort,
			Vec3 v, int n, double spreid, double snel) {
		// The particles are sent to this one player only.
		sl.sendParticles(p, soort, true, true, v.x, v.y, v.z, n, spreid, spreid, spreid, snel);
	}

	static void geluid(ServerPlayer p, net.minecraft.sounds.SoundEvent s, float volume, float toon) {
		net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> h =
				net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT.wrapAsHolder(s);
		// The sound packet goes only to this player, at their own position, in the AMBIENT
		// category.
		p.connection.send(new net.minecraft.network.protocol.game.ClientboundSoundPacket(h,
				net.minecraft.sounds.SoundSource.AMBIENT, p.getX(), p.getY(), p.getZ(),
				volume, toon, p.getRandom().nextLong()));
	}

	static boolean bezig(ServerPlayer p) {
		return LOOPT.containsKey(p.getUUID());
	}

	/**
	 * Drops the running scene without calling einde, so no follow-up scene or notice follows.
	 */
	static void vergeet(ServerPlayer p) {
		LOOPT.remove(p.getUUID());
	}

	/** spoelt de lopende scène en haar vervolgscènes door naar het einde. */
	static void spoel(ServerPlayer p) {
		// Each round ends the current scene. If einde starts a follow-up scene, the next round
		// removes and ends that one too. finale uses three rounds: finale, onthulling, then
		// wielen's notice. Each chained scene is briefly started before it is ended.
		for (int i = 0; i < 4; i++) {
			Loopt l = LOOPT.remove(p.getUUID());
			if (l == null) {
				return;
			}
			einde(p, l.soort());
		}
	}
}
