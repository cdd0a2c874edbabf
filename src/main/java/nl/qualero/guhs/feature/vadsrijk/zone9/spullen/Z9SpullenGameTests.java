/*
 * Game tests for the zone 9 clothes, rewards and decorative blocks, run against the live server:
 * the asset JSON on the classpath, language keys, registries and loot tables, then wearing,
 * lending, unlocking and placing in the world. Each test gathers failure messages in a list
 * through eis and ends with af, so one run reports every broken check together instead of stopping
 * at the first. speler gives each behaviour test a mock player whose clothing data, quest log and
 * post have been wiped. Placing goes through zet, which calls the block item's own place method
 * the way a player's click would.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.spullen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.titels.Titels;
import nl.qualero.guhs.feature.vadsrijk.economie.Post;
import nl.qualero.guhs.feature.vadsrijk.huizen.Rechten;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kleding.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.kleding.Garderobe;
import nl.qualero.guhs.feature.vadsrijk.kleding.KledingData;
import nl.qualero.guhs.feature.vadsrijk.kleding.Kledingkast;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.scheiding.ThuisWaren;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Ids;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Stand;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Gametests voor de kleren, beloningen en sierblokken van zone 9.
 */
public class Z9SpullenGameTests {

	/**
	 * Batch name shared by all four tests below.
	 */
	private static final String BATCH = "z9spullen";

	/**
	 * Adds the message only when the condition is false and never throws, so every later check
	 * still runs.
	 */
	private static void eis(List<String> fout, String wat, boolean ok) {
		if (!ok) fout.add(wat);
	}

	/**
	 * Fails with the count and the full list when any check failed, otherwise marks the test
	 * passed.
	 */
	private static void af(GameTestHelper helper, List<String> fout) {
		helper.assertTrue(fout.isEmpty(), fout.size() + ": " + fout);
		helper.succeed();
	}

	/**
	 * The wipes run on the fresh mock player before it is returned, so owned clothes, quest
	 * progress and the post counter all start empty for the test.
	 */
	private static ServerPlayer speler(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		KledingData.wis(p);
		Questlog.wisAlles(p);
		Spelers.data(p).extra("economie").remove("post");
		return p;
	}

	/** Staat dit bestand in de assets van deze jar. */
	private static boolean bestaat(String pad) {
		// Looks the path up under the jar's guhs asset root; null from getResource means the file
		// is absent.
		return Z9SpullenGameTests.class.getResource("/assets/guhs/" + pad) != null;
	}

	/**
	 * Returns null both when the file is absent and when reading fails, so callers treat either
	 * case as missing.
	 */
	private static JsonObject json(String pad) {
		try (InputStream in = Z9SpullenGameTests.class.getResourceAsStream("/assets/guhs/" + pad)) {
			return in == null ? null : JsonParser.parseReader(
					new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Strips the namespace from the reference, so "guhs:block/x" is read from models/block/x.json,
	 * and records a failure when that file is absent.
	 */
	private static void model(List<String> fout, String ref) {
		JsonObject m = json("models/" + ref.substring(ref.indexOf(':') + 1) + ".json");
		if (m == null) { fout.add("model " + ref); return; }
		// alleen een eigen ouder wordt ook nagelopen
		if (m.has("parent") && m.get("parent").getAsString().startsWith("guhs:"))
			model(fout, m.get("parent").getAsString());
		// A model without a textures block gets an empty object, so each face check below fails
		// instead of throwing.
		JsonObject t = m.has("textures") ? m.getAsJsonObject("textures") : new com.google.gson.JsonObject();
		// substring(5) drops as many characters as "guhs:" has, so each texture is looked for as a
		// PNG in this jar's textures folder.
		for (var e : t.entrySet()) {
			String v = e.getValue().getAsString();
			eis(fout, ref + ": texture " + e.getValue(),
					bestaat("textures/" + v.substring(5) + ".png"));
		}
		// Element corners must stay within -16..32 and face UVs within 0..16. A face's "#name"
		// loses its first character and must then be a key in this same model's textures block.
		if (m.has("elements")) for (JsonElement el : m.getAsJsonArray("elements")) {
			for (String k : List.of("from", "to")) for (JsonElement v : el.getAsJsonObject().getAsJsonArray(k))
				eis(fout, ref + ": element outside -16..32",
					v.getAsDouble() >= -16 && v.getAsDouble() <= 32);
			for (var f : el.getAsJsonObject().getAsJsonObject("faces").entrySet()) {
				eis(fout, ref + ": face texture", t.has(f.getValue().getAsJsonObject().get("texture")
						.getAsString().substring(1)));
				for (JsonElement v : f.getValue().getAsJsonObject().getAsJsonArray("uv"))
					eis(fout, ref + ": uv outside 0..16", v.getAsDouble() >= 0 && v.getAsDouble() <= 16);
			}
		}
	}

	/**
	 * Reads the item definition, then checks the model it names through model, including any guhs
	 * parent chain.
	 */
	private static void item(List<String> fout, String id) {
		JsonObject i = json("items/" + id + ".json");
		if (i == null) { fout.add("item " + id); return; }
		// Only the nested model.model string of the definition is followed.
		model(fout, i.getAsJsonObject("model").get("model").getAsString());
	}

	/**
	 * Static checks only: counts, texts, asset files, registry names, loot and titles, with no
	 * player involved.
	 */
	@GuhTest(template = "empty", batch = BATCH)
	public static void alles(GameTestHelper helper) {
		// The server-side language table, used to test that each text key exists.
		Language taal = Language.getInstance();
		List<String> fout = new ArrayList<>();

		// Zes hoeden, vijf andere stukken, 21 sierblokken.
		eis(fout, "six hats, five other pieces, 21 deco blocks",
				Z9Kleren.HOOFD.size() == 6 && Z9Kleren.STUKKEN.size() == 5
						&& Z9Sier.ids().size() == 21);

		// Each HOOFD entry maps a hat key to the tale it belongs to; the wardrobe item is looked
		// up by hoofdId of the key.
		for (var h : Z9Kleren.HOOFD.entrySet()) {
			Cosmetica.Ding d = Cosmetica.van(Z9Kleren.hoofdId(h.getKey()));
			eis(fout, h + ": in the wardrobe", d != null && d.soort() == Cosmetica.Soort.ACCESSOIRE
					&& Garderobe.zone(d) == 9 && Z9Ids.SPROOKJES.contains(h.getValue()));
			if (d != null) {
				eis(fout, h + ": texts", taal.has(d.naamKey()) && taal.has(d.bronKey()));
				// The three calls pin three cases: false with 8 is hidden, false with 9 is shown,
				// true with 1 is shown.
				eis(fout, h + ": unseen while zone 9 is shut",
						!Garderobe.zichtbaar(d, false, 8) && Garderobe.zichtbaar(d, false, 9)
								&& Garderobe.zichtbaar(d, true, 1));
				// alleen de hoed van het doorn-sprookje is geheim
				eis(fout, h + ": the hidden tale stays secret", d.geheim() == h.getValue().equals("doorn"));
			}
			// Every hat also needs its item definition and model.
			item(fout, "vr_t_kleding_accessoire_z9_" + h.getKey());
		}

		// Each piece needs a name, a source line and a joke line. A piece worn on the back must
		// have no tale; any other piece must name one of the known tales.
		for (var s : Z9Kleren.STUKKEN.values()) {
			eis(fout, s.id() + ": texts", taal.has(s.naamKey()) && taal.has(s.naamKey() + ".bron")
					&& taal.has(s.naamKey() + ".grap"));
			eis(fout, s.id() + ": tale", s.plek() == Z9Kleren.Plek.RUG
					? s.sprookje().isEmpty() : Z9Ids.SPROOKJES.contains(s.sprookje()));
		}
		// de losse modellen van de kleren
		for (String m : List.of("onderbroek_band", "onderbroek_l", "onderbroek_r",
				"linkerlaars_l", "linkerlaars_r", "muiltje", "naamkaartje",
				"zwanenvleugels_dicht", "zwanenvleugels_open"))
			item(fout, "vr_z9_kleren_" + m);

		// Alle sierblokken.
		for (String id : Z9Sier.ids()) {
			// The registry path must be vr_z9_sier_ plus the id, and the item shares the block's
			// description id, so both show the same name.
			Block b = Z9Sier.blok(id);
			String pad = BuiltInRegistries.BLOCK.getKey(b).getPath();
			eis(fout, id + ": id", pad.equals("vr_z9_sier_" + id));
			eis(fout, id + ": name + line", taal.has("block.guhs." + pad)
					&& taal.has("vadsrijk.z9spullen.sier." + id)
					&& b.asItem().getDescriptionId().equals("block.guhs." + pad)
					&& Z9Sier.stapel(id, 1).has(DataComponents.LORE));
			item(fout, pad);
			// A missing blockstate file is a failure; otherwise modellen finds every model
			// reference in it, whatever its layout, and each is checked.
			JsonObject bs = json("blockstates/" + pad + ".json");
			eis(fout, id + ": block states", bs != null);
			if (bs != null) modellen(bs, r -> model(fout, r));
			// elk blok heeft een niet-lege loottabel
			eis(fout, id + ": loot", helper.getLevel().getServer().reloadableRegistries()
					.getLootTable(b.getLootTable().orElseThrow()) != LootTable.EMPTY);
			// het blok mag mee naar huis, en mag weer in een huis gezet worden
			eis(fout, id + ": may go home, may be placed in a house",
					ThuisWaren.mag(Z9Sier.stapel(id, 1)) && Rechten.decoBlok(b.defaultBlockState())
							&& Rechten.decoItem(Z9Sier.stapel(id, 1)));
		}

		// De vijf titels.
		for (String t : List.of("vr_z9_verteller", "vr_z9_lezer", "vr_z9_uitslaper",
				"vr_z9_vierde_bigguh", "vr_z9_vrolijke_bende")) {
			// A title needs a name key, a hint key, and an icon id that parses to a registered
			// item.
			Titels.Titel ti = Titels.van(t);
			eis(fout, t + ": title", ti != null && taal.has(ti.naamSleutel())
					&& taal.has("gui.guhs.titels.hint." + t)
					&& BuiltInRegistries.ITEM.containsKey(net.minecraft.resources.Identifier.parse(ti.icoon())));
		}

		// Streepjes gewoon, geen lange.
		taal.getLanguageData().forEach((k, v) -> {
			// Scans every loaded language entry, not only the keys used above, and rejects em and
			// en dashes in any key within the zone 9 scope.
			if (k.startsWith("vadsrijk.z9spullen.") || k.contains("vr_z9_sier") || k.contains(".z9_"))
				eis(fout, k + ": a long dash", v.indexOf('—') < 0 && v.indexOf('–') < 0);
		});
		// Interface texts for the clothes tab and deco lines, each read under the "vadsrijk."
		// prefix.
		for (String k : List.of("kleding.tab.kleren", "z9spullen.kleren.nieuw", "z9spullen.kleren.leeg",
				"z9spullen.kleren.uit", "z9spullen.sier.thuis", "z9spullen.sier.aantal"))
			eis(fout, k, taal.has("vadsrijk." + k));

		af(helper, fout);
	}

	/** Alle model-verwijzingen, waar ze ook staan. */
	private static void modellen(JsonElement e, java.util.function.Consumer<String> c) {
		// Walks objects and arrays depth first; a key named "model" hands its string value to the
		// consumer and is not descended into, and plain values are skipped.
		if (e.isJsonObject()) e.getAsJsonObject().entrySet().forEach(x -> {
			if (x.getKey().equals("model")) c.accept(x.getValue().getAsString());
			else modellen(x.getValue(), c);
		});
		else if (e.isJsonArray()) e.getAsJsonArray().forEach(x -> modellen(x, c));
	}

	/**
	 * Wearing, unlocking and lending on one mock player, in an order where each step relies on the
	 * state left by the last.
	 */
	@GuhTest(template = "empty", batch = BATCH)
	public static void dragen(GameTestHelper helper) {
		ServerPlayer p = speler(helper);
		List<String> fout = new ArrayList<>();

		// nog niet van jou: niet aan; ontgrendelen kan maar één keer
		eis(fout, "not yours: not on", !Z9Kleren.kies(p, "voeten", "muiltje")
				&& Z9Kleren.uiterlijk(p).isEmpty());
		// The first unlock of a piece returns true, a repeat returns false, and an unknown id
		// returns false.
		eis(fout, "unlock once", Z9Kleren.ontgrendel(p, "muiltje", true)
				&& !Z9Kleren.ontgrendel(p, "muiltje", true)
				&& !Z9Kleren.ontgrendel(p, "bestaatniet", true));
		// de vleugels worden nooit van jou
		eis(fout, "the wings are never yours", !Z9Kleren.ontgrendel(p, "zwanenvleugels", true));
		// These three unlocks leave slipper, boots, pants and name tag owned, which the choices
		// below need.
		for (String s : List.of("linkerlaarzen", "onderbroek", "naamkaartje"))
			eis(fout, s, Z9Kleren.ontgrendel(p, s, false));

		// je draagt eigen ding op eigen plek, en de rest van de wereld ziet het
		eis(fout, "its own place only", !Z9Kleren.kies(p, "benen", "muiltje")
				&& !Z9Kleren.kies(p, "rug", "zwanenvleugels") && !Z9Kleren.kies(p, "onzin", "muiltje"));
		// Three owned pieces on three different places can be worn together.
		eis(fout, "all three at once", Z9Kleren.kies(p, "voeten", "muiltje")
				&& Z9Kleren.kies(p, "benen", "onderbroek") && Z9Kleren.kies(p, "borst", "naamkaartje"));
		// uiterlijk maps each place name to the chosen piece id; that tag is what others see.
		CompoundTag u = Z9Kleren.uiterlijk(p);
		eis(fout, "others see it: " + u, u.getStringOr("voeten", "").equals("muiltje")
				&& u.getStringOr("benen", "").equals("onderbroek")
				&& u.getStringOr("borst", "").equals("naamkaartje"));

		// een paar laarzen gaat over het muiltje, en uit weer is uit
		eis(fout, "boots replace the slipper", Z9Kleren.kies(p, "voeten", "linkerlaarzen")
				&& Z9Kleren.keuze(p, Z9Kleren.Plek.VOETEN).equals("linkerlaarzen"));
		// An empty id takes the piece off and removes the place key instead of storing an empty
		// value.
		eis(fout, "off", Z9Kleren.kies(p, "voeten", "") && !Z9Kleren.uiterlijk(p).contains("voeten"));

		// er komt geen duimbreed tastbaars bij, en geen armor of zo
		eis(fout, "no stats, nothing in the bag",
				p.getInventory().isEmpty() && p.getArmorValue() == 0);

		// elke hoed pas na ontgrendelen op het hoofd
		for (String h : Z9Kleren.HOOFD.keySet()) {
			// Hats go through the general wardrobe as accessories and show under the "hoofd" key,
			// apart from the zone 9 places.
			String id = Z9Kleren.hoofdId(h);
			eis(fout, h + ": not yet", !Kledingkast.kies(p, Cosmetica.Soort.ACCESSOIRE, id));
			eis(fout, h + ": on", Kledingkast.ontgrendel(p, id, false)
					&& Kledingkast.kies(p, Cosmetica.Soort.ACCESSOIRE, id)
					&& Kledingkast.uiterlijk(p).getStringOr("hoofd", "").equals(id));
		}

		// De vleugels te leen voor een minuut.
		QuestMotor.ACTIES.get("z9_leen").accept(p, "zwanenvleugels:60");
		// A loan shows in the "leen" entry without making the piece owned.
		eis(fout, "wings for a minute", Z9Kleren.leent(p, "zwanenvleugels")
				&& Z9Kleren.uiterlijk(p).getStringOr("leen", "").equals("zwanenvleugels"));
		// The action's 60 is seconds; at 20 ticks per second that is 1200 ticks, so tik plus 1180
		// is still on loan and tik plus 1200 must count as over.
		Z9Kleren.verloop(p, Z9Kleren.tik(p) + 1180L); // vlak voor het einde: nog niet
		eis(fout, "not over yet", Z9Kleren.leent(p, "zwanenvleugels"));
		Z9Kleren.verloop(p, Z9Kleren.tik(p) + 1200L);
		// When the loan ends, the "leen" key is removed, not left empty.
		eis(fout, "over", !Z9Kleren.leent(p, "zwanenvleugels")
				&& !Z9Kleren.uiterlijk(p).contains("leen"));

		// twee stukken tegelijk te leen; teruggeven laat de eigen broek aan
		eis(fout, "a hat and pants on loan",
				Z9Kleren.leen(p, "papierenkroon", 300) && Z9Kleren.leen(p, "onderbroek", 300)
						&& Z9Kleren.uiterlijk(p).getStringOr("leen", "").contains(","));
		// "weg" returns every loan, yet the pants chosen earlier as owned stay on the legs.
		QuestMotor.ACTIES.get("z9_leen").accept(p, "weg");
		eis(fout, "given back, own pants still on", Z9Kleren.uiterlijk(p).getStringOr("benen", "")
				.equals("onderbroek") && !Z9Kleren.leent(p, "onderbroek"));

		// onzin geeft niets cadeau, en crasht niet
		for (String onzin : List.of("", "bestaatniet:60", "muiltje:niks", "muiltje:-3"))
			QuestMotor.ACTIES.get("z9_leen").accept(p, onzin);
		// Empty text, an unknown id, a non-number, negative seconds and null must all pass without
		// an exception, which would fail the test.
		QuestMotor.ACTIES.get("z9_leen").accept(p, null);
		eis(fout, "nonsense is ignored", !Z9Kleren.leent(p, "bestaatniet"));

		// uitgelogd: niets meer te leen
		Z9Kleren.uitgelogd(p.getUUID());
		// Loans are cleared by UUID at logout.
		eis(fout, "logged out: nothing on loan", !Z9Kleren.leent(p, "muiltje"));
		// Wiping clothing data also clears the zone 9 choices and ownership.
		KledingData.wis(p);
		eis(fout, "wiped", Z9Kleren.uiterlijk(p).isEmpty() && !Z9Kleren.heeft(p, "onderbroek"));
		af(helper, fout);
	}

	/**
	 * Rewards per finished tale, counted through the post and wardrobe, then strips, repeats and
	 * the handkerchief action.
	 */
	@GuhTest(template = "empty", batch = BATCH)
	public static void beloningen(GameTestHelper helper) {
		ServerPlayer p = speler(helper);
		List<String> fout = new ArrayList<>();

		// niets gelezen, niets te krijgen
		Z9Beloningen.check(p);
		// Post.aantal is the number of post items waiting; it starts at zero because speler
		// removed the post data.
		eis(fout, "nothing for nothing", Post.aantal(p) == 0
				&& Z9Kleren.HOOFD.keySet().stream().noneMatch(h -> Kledingkast.heeft(p, Z9Kleren.hoofdId(h))));

		// sprookje voor sprookje: precies de beloningen van dat sprookje
		Map<String, String> titel = Map.of("doorn", "vr_z9_uitslaper",
				"bigguhs", "vr_z9_vierde_bigguh", "guhbin", "vr_z9_vrolijke_bende");
		// For each tale, the expected amount of deco post is the size of its SIER entry, zero when
		// it has none.
		Map<String, Integer> verwacht = new HashMap<>();
		// Tales are closed one at a time in SPROOKJES order; each zetSlot must hand out rewards by
		// itself, with no separate check call.
		for (String tale : Z9Ids.SPROOKJES) {
			int voor = Post.aantal(p);
			if (titel.containsKey(tale))
				eis(fout, tale + ": no title yet", !Titels.heeft(p, Titels.van(titel.get(tale))));
			// After this, a hat is owned exactly when its own tale is closed, and a piece exactly
			// when it has a tale and that tale is closed, so back pieces never are.
			Z9Stand.zetSlot(p, tale, true);
			verwacht.put(tale, Z9Beloningen.SIER.getOrDefault(tale, Map.of()).size());
			eis(fout, tale + ": deco by post " + (Post.aantal(p) - voor), Post.aantal(p) - voor == verwacht.get(tale));
			// precies wat erbij hoort, en niets van de rest
			Z9Kleren.HOOFD.forEach((h, t) -> eis(fout, tale + "/" + h,
					Kledingkast.heeft(p, Z9Kleren.hoofdId(h)) == Z9Stand.slot(p, t)));
			Z9Kleren.STUKKEN.values().forEach(s -> eis(fout, tale + "/" + s.id(),
					Z9Kleren.heeft(p, s.id()) == (!s.sprookje().isEmpty() && Z9Stand.slot(p, s.sprookje()))));
			if (titel.containsKey(tale)) eis(fout, tale + ": title", Titels.heeft(p, Titels.van(titel.get(tale))));
			eis(fout, tale + ": Verteller only at the end", Titels.heeft(p, Titels.van("vr_z9_verteller")) == Z9Stand.alle(p));
		}
		// niet elk sprookje geeft sier
		eis(fout, "ten tales give something to see", Stream.of("alice", "balzaal", "laars")
				.allMatch(t -> verwacht.get(t) == 0) && verwacht.get("blubs") == 8 && verwacht.get("bigguhs") == 3);
		// Post count after all tales, the baseline for the repeat checks below.
		int alles = Post.aantal(p);

		// opnieuw zetten geeft nooit twee keer post
		Z9Stand.zetSlot(p, "toren", false);
		Z9Stand.zetSlot(p, "toren", true);
		Z9Beloningen.check(p);
		eis(fout, "never twice", Post.aantal(p) == alles);

		// de lezer-titel pas na alle stroken
		eis(fout, "strips: not all", !Titels.heeft(p, Titels.van("vr_z9_lezer")));
		// Strips are numbered 1 to 32; the reader title must appear only once all of them are set.
		for (int k = 1; k <= 32; k++) Z9Stand.zetStrook(p, k, true);
		eis(fout, "all strips", Titels.heeft(p, Titels.van("vr_z9_lezer")));
		Z9Beloningen.check(p);

		// het questlog wissen laat de titels van het account staan
		Questlog.wisAlles(p);
		// The titles live on the account, so wiping the quest log leaves them.
		eis(fout, "the account keeps its titles", Titels.heeft(p, Titels.van("vr_z9_lezer"))
				&& Titels.heeft(p, Titels.van("vr_z9_verteller")));

		// de zakdoek maar één keer
		QuestMotor.ACTIES.get("z9_sier").accept(p, "zakdoek");
		// A second handkerchief sends nothing, and an unknown id with a count or a null argument
		// sends nothing, so the count grows by exactly one.
		QuestMotor.ACTIES.get("z9_sier").accept(p, "zakdoek");
		QuestMotor.ACTIES.get("z9_sier").accept(p, "bestaatniet:3");
		QuestMotor.ACTIES.get("z9_sier").accept(p, null);
		eis(fout, "the handkerchief once", Post.aantal(p) == alles + 1);
		af(helper, fout);
	}

	/** Plaatsen, draaien en vastmaken van de sierblokken. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void plaatsen(GameTestHelper helper) {
		ServerPlayer p = speler(helper);
		ServerLevel sl = helper.getLevel();
		List<String> fout = new ArrayList<>();
		// a is the test spot; the loop clears the 3x3x3 cube around it so leftovers cannot join up
		// with the blocks placed here.
		BlockPos a = helper.absolutePos(new BlockPos(1, 2, 1));
		for (BlockPos q : BlockPos.betweenClosed(a.offset(-1, -1, -1), a.offset(1, 1, 1)))
			sl.setBlockAndUpdate(q, Blocks.AIR.defaultBlockState());

		// op de vloer: het blok staat er, geeft zichzelf terug en draait mee
		for (String id : Z9Sier.ids()) {
			// Placing on the top face of the block below puts the new block at a.
			BlockState s = zet(p, sl, id, a.below(), Direction.UP);
			eis(fout, id + ": on the floor", s.is(Z9Sier.blok(id)));
			// Drops are read with no block entity; each block must drop exactly one of its own
			// item.
			var d = net.minecraft.world.level.block.Block.getDrops(s, sl, a, null);
			eis(fout, id + ": drops itself " + d, d.size() == 1 && d.get(0).is(Z9Sier.blok(id).asItem()) && d.get(0).getCount() == 1);
			// Every rotation must keep the same block and a non-empty outline.
			for (Rotation r : Rotation.values()) eis(fout, id + ": turns",
					s.rotate(r).is(Z9Sier.blok(id)) && !s.rotate(r).getShape(sl, a).isEmpty());
			sl.setBlockAndUpdate(a, Blocks.AIR.defaultBlockState());
		}

		// aan de muur: het blok kijkt van de muur af, ligt er plat tegenaan
		// en heeft geen botsing
		sl.setBlockAndUpdate(a.south(), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
		// The wall blocks are these three plus every handkerchief block.
		for (String id : Stream.concat(Stream.of("groepsfoto", "eerste_sok", "kaftgordijn"),
				Z9Sier.HANDDOEKJES.stream()).toList()) {
			// Clicking the north face of the stone at a.south() puts the block at a, facing north.
			BlockState s = zet(p, sl, id, a.south(), Direction.NORTH);
			// South is +Z, so an outline reaching z = 1.0 lies flat against the stone.
			eis(fout, id + ": hangs on the wall: " + s, s.is(Z9Sier.blok(id))
					&& s.getValue(Z9SierBlokken.FACING) == Direction.NORTH
					&& s.getShape(sl, a).max(Direction.Axis.Z) == 1.0
					&& s.getCollisionShape(sl, a).isEmpty());
			sl.setBlockAndUpdate(a, Blocks.AIR.defaultBlockState());
		}

		// het gordijn: boven de staaf, onder de zoom; alleen heeft het weer de staaf
		BlockState g = Z9Sier.blok("kaftgordijn").defaultBlockState();
		// A curtain at a, then a second one on top, placed with doel at a.above().
		sl.setBlockAndUpdate(a, g);
		BlockState boven = zet(p, sl, "kaftgordijn", a, Direction.UP, a.above());
		// The top gets BOVEN without ONDER, the lower one loses BOVEN and gets ONDER, and the new
		// one faces north.
		eis(fout, "curtain: the top has the rail, the bottom the hem",
				boven.getValue(Z9SierBlokken.BOVEN) && !boven.getValue(Z9SierBlokken.ONDER)
						&& !sl.getBlockState(a).getValue(Z9SierBlokken.BOVEN)
						&& sl.getBlockState(a).getValue(Z9SierBlokken.ONDER)
						&& boven.getValue(Z9SierBlokken.FACING) == Direction.NORTH);
		sl.setBlockAndUpdate(a.above(), Blocks.AIR.defaultBlockState());
		// Removing the top updates its neighbour, which gets BOVEN back.
		eis(fout, "curtain alone again", sl.getBlockState(a).getValue(Z9SierBlokken.BOVEN));
		sl.setBlockAndUpdate(a, Blocks.AIR.defaultBlockState());
		sl.setBlockAndUpdate(a.south(), Blocks.AIR.defaultBlockState());

		// het lint: een staartje alleen aan de uiteinden
		BlockState l = Z9Sier.blok("leeslint").defaultBlockState();
		// Two ribbons side by side, set directly rather than placed.
		sl.setBlockAndUpdate(a, l);
		sl.setBlockAndUpdate(a.south(), l);
		eis(fout, "ribbon: a tail at each end only",
				sl.getBlockState(a).getValue(Z9SierBlokken.EIND_A)
						&& !sl.getBlockState(a).getValue(Z9SierBlokken.EIND_B));
		// A half turn swaps EIND_A and EIND_B.
		BlockState gedraaid = sl.getBlockState(a).rotate(Rotation.CLOCKWISE_180);
		eis(fout, "ribbon turned round",
				!gedraaid.getValue(Z9SierBlokken.EIND_A) && gedraaid.getValue(Z9SierBlokken.EIND_B));
		sl.setBlockAndUpdate(a.south(), Blocks.AIR.defaultBlockState());
		// Alone again, the ribbon gets back the end that faced its former neighbour.
		eis(fout, "ribbon alone again", sl.getBlockState(a).getValue(Z9SierBlokken.EIND_B));
		sl.setBlockAndUpdate(a, Blocks.AIR.defaultBlockState());

		// de draad: knoopt zich vast aan waar hij op gezet is
		sl.setBlockAndUpdate(a.below(), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
		// The thread on stone must connect downward and not toward the empty north side.
		BlockState dr = zet(p, sl, "gouden_draad", a.below(), Direction.UP);
		eis(fout, "thread: tied to what it was put on",
				dr.getValue(Z9SierBlokken.Draad.kant(Direction.DOWN))
						&& !dr.getValue(Z9SierBlokken.Draad.kant(Direction.NORTH)));
		// en een tweede draad ernaast knoopt aan
		sl.setBlockAndUpdate(a.north(), Z9Sier.blok("gouden_draad").defaultBlockState());
		// Setting a second thread to the north must update the first one's north connection.
		eis(fout, "thread: joins the next",
				sl.getBlockState(a).getValue(Z9SierBlokken.Draad.kant(Direction.NORTH)));
		// alles eromheen weg: de draad valt weer los, en blijft staan
		sl.setBlockAndUpdate(a.north(), Blocks.AIR.defaultBlockState());
		sl.setBlockAndUpdate(a.below(), Blocks.AIR.defaultBlockState());
		// With no neighbours left, the state must equal the default exactly, so each connection is
		// back to its default and the block is not removed.
		eis(fout, "thread: loose again, it stays",
				sl.getBlockState(a) == Z9Sier.blok("gouden_draad").defaultBlockState());
		sl.setBlockAndUpdate(a, Blocks.AIR.defaultBlockState());

		af(helper, fout);
	}

	/** Zet het blok zoals een speler het zou doen, tegen een kant van een ander blok. */
	private static BlockState zet(ServerPlayer p, ServerLevel sl, String id, BlockPos tegen, Direction kant) {
		// The target is the cell beside tegen in direction kant; for a.below() with UP, that is a.
		return zet(p, sl, id, tegen, kant, tegen.relative(kant));
	}

	/** Zelfde, maar geeft de stand op doel terug. */
	private static BlockState zet(ServerPlayer p, ServerLevel sl, String id, BlockPos tegen, Direction kant, BlockPos doel) {
		// A missing support is filled with temporary stone so placement has a face to click, and
		// it is removed afterwards.
		boolean leeg = sl.getBlockState(tegen).isAir();
		if (leeg) sl.setBlockAndUpdate(tegen, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
		// The stack must hold a BlockItem, or the cast below throws.
		ItemStack s = Z9Sier.stapel(id, 2);
		((net.minecraft.world.item.BlockItem) s.getItem()).place(new BlockPlaceContext(p, net.minecraft.world.InteractionHand.MAIN_HAND, s,
				new net.minecraft.world.phys.BlockHitResult(Vec3.atCenterOf(tegen).relative(kant, 0.5), kant, tegen, false)));
		// The result is read before the temporary stone is removed, because that removal updates
		// neighbours and could change the placed block.
		BlockState uit = sl.getBlockState(doel);
		if (leeg) sl.setBlockAndUpdate(tegen, Blocks.AIR.defaultBlockState());
		return uit;
	}
}
