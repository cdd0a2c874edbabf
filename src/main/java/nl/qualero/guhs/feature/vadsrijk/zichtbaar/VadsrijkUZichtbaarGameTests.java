/*
 * Game tests for the visible-equipment code, run as a single batch on a mock player with freshly
 * rolled items. They check that Zichtbaar.looks reads one item id per slot in Looks.VOLGORDE, and
 * that ververs sends only when the list differs from the last one stored in LAATST. They also
 * check voorKijker's fallback, the Uitrusting codec round trip, and Looks' pure rules: key
 * stripping, fallbacks, colours, draw gates, and that every registered piece has an asset of its
 * own.
 */
package nl.qualero.guhs.feature.vadsrijk.zichtbaar;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.items.ItemsRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Sieraden;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * vadsrijk_u — zichtbare uitrusting: stuk → look. Een item in de tabel moet een
 * eigen look hebben (geen stille fallback naar generiek).
 */
public class VadsrijkUZichtbaarGameTests {
	private static final String BATCH = "vadsrijk_u_zichtbaar";

	/**
	 * A seeded RandomSource makes the roll repeatable; the level is 1 and the rarity GEWOON.
	 */
	private static ItemStack stuk(String id, long seed) {
		return Rollen.stack(Rollen.rol(BasisTypes.van(id), 1,
				Zeldzaamheid.GEWOON, RandomSource.create(seed)));
	}

	/**
	 * Clears every slot in Slot.SIERADEN, both before and in finally, so items from one test never
	 * leak into the next.
	 */
	private static void allesAf(ServerPlayer p) {
		for (Slot s : Slot.SIERADEN) {
			Sieraden.zet(p, s, ItemStack.EMPTY);
		}
	}

	/**
	 * Eén item-id per virtueel slot; buiten het Vadsrijk is alles leeg.
	 */
	@GuhTest(template = "empty", batch = BATCH)
	public static void looksVolgenDeSlots(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		try {
			allesAf(p);
			Sieraden.zet(p, Slot.CAPE, stuk("sporencape", 1));
			Sieraden.zet(p, Slot.HANDSCHOENEN, stuk("kristalhandschoenen", 2));
			Sieraden.zet(p, Slot.RING2, stuk("roze_ring", 3));
			// Passing true treats the player as inside regardless of Vadsrijk.in, so the result
			// does not depend on where the mock player stands.
			List<String> l = Zichtbaar.looks(p, true);
			helper.assertTrue(l.size() == Slot.SIERADEN.length,
					"one entry per virtual slot (" + l.size() + ")");
			helper.assertTrue(Looks.van(l, Slot.CAPE).equals("guhs:vr_t_sporencape"),
					"cape id: " + Looks.van(l, Slot.CAPE));
			helper.assertTrue(Looks.van(l, Slot.HANDSCHOENEN)
					.equals("guhs:vr_t_kristalhandschoenen"), "gloves id");
			helper.assertTrue(Looks.van(l, Slot.RING2)
					.equals("guhs:vr_roze_ring"), "ring 2 id: " + Looks.van(l, Slot.RING2));
			helper.assertTrue(Looks.van(l, Slot.RING).isEmpty()
					&& Looks.van(l, Slot.KETTING).isEmpty(), "empty slots are \"\"");
			// With false, every slot reads as ItemStack.EMPTY, so each entry is "" while the list
			// keeps its full length.
			helper.assertTrue(Zichtbaar.looks(p, false).stream().allMatch(String::isEmpty),
					"outside the Vadsrijk nothing shows");
		} finally {
			allesAf(p);
		}
		helper.succeed();
	}

	/**
	 * Synchronisatie alleen bij verandering: dedup-kaart, kijker-sync,
	 * uit-Vadsrijk-overgang, de wis na vergeet en de payload-codec.
	 */
	@GuhTest(template = "empty", batch = BATCH)
	public static void syncAlleenBijVerandering(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		try {
			allesAf(p);
			// Clears LAATST first; the next ververs then compares against null, which never equals
			// a list, so it sends.
			Zichtbaar.vergeet(p.getUUID());
			Sieraden.zet(p, Slot.CAPE, stuk("knuffelcapeje", 4));
			List<String> a = Zichtbaar.looks(p, true);
			helper.assertTrue(Zichtbaar.ververs(p, a), "the first list is always sent");
			// A fresh but equal list matches the stored copy, so ververs returns false without
			// sending.
			helper.assertTrue(!Zichtbaar.ververs(p, Zichtbaar.looks(p, true)),
					"no change: nothing sent");
			helper.assertTrue(Zichtbaar.voorKijker(p).looks().equals(a),
					"a new tracker gets the last list sent");
			Sieraden.zet(p, Slot.HANDSCHOENEN, stuk("pluiswantjes", 5));
			List<String> b = Zichtbaar.looks(p, true);
			helper.assertTrue(Zichtbaar.ververs(p, b), "gloves on: sent");
			helper.assertTrue(Zichtbaar.voorKijker(p).looks().equals(b),
					"the tracker answer follows");
			// The all-"" list differs from b, so leaving counts as a change and replaces the
			// stored entry.
			helper.assertTrue(Zichtbaar.ververs(p, Zichtbaar.looks(p, false)),
					"leaving the Vadsrijk (all empty) is a change too");
			Zichtbaar.vergeet(p.getUUID());
			// With no LAATST entry, voorKijker falls back to looks(p), so both sides evaluate the
			// same Vadsrijk.in state.
			helper.assertTrue(Zichtbaar.voorKijker(p).looks().equals(Zichtbaar.looks(p)),
					"never sent: the tracker gets the list now");
			helper.assertTrue(Zichtbaar.ververs(p, b),
					"after a logout the next poll sends again");
			// De wire-codec zelf:
			var buf = new RegistryFriendlyByteBuf(
					Unpooled.buffer(), helper.getLevel().registryAccess());
			// The codec caps the list at 16 entries, so b must stay within that size.
			var u = new ZichtbaarPayloads.Uitrusting(p.getUUID(), b);
			ZichtbaarPayloads.Uitrusting.STREAM_CODEC.encode(buf, u);
			// Record equality compares the UUID and the list contents, so a matching decode proves
			// both fields survived.
			helper.assertTrue(ZichtbaarPayloads.Uitrusting.STREAM_CODEC.decode(buf).equals(u),
					"payload round trip");
		} finally {
			allesAf(p);
			Zichtbaar.vergeet(p.getUUID());
		}
		helper.succeed();
	}

	/**
	 * De regels zelf: sleutelen (prefixen eraf), generiek-fallback, kleur-woorden,
	 * teken-gates, en elk stuk in de tabel op een eigen look (model óf textuur).
	 */
	@GuhTest(template = "empty", batch = BATCH)
	public static void lookRegels(GameTestHelper helper) {
		// Trace: lowercased to the same text, the part after ':' is vr_t_sporencape, and the regex
		// strips vr_t_.
		helper.assertTrue(Looks.sleutel("guhs:vr_t_sporencape").equals("sporencape"),
				"t-items prefix");
		// Here z4_ matches z\d+_ and the optional mob_ is stripped with it.
		helper.assertTrue(Looks.sleutel("guhs:vr_z4_mob_lampioncape").equals("lampioncape"),
				"zone-4 prefix");
		helper.assertTrue(Looks.sleutel("guhs:vr_z3_baas_eierwarmer").equals("eierwarmer"),
				"boss prefix");
		// The optional group is absent, so only vr_ is removed, leaving roze_ring.
		helper.assertTrue(Looks.sleutel("guhs:vr_roze_ring").equals("roze_ring"),
				"kern prefix");
		helper.assertTrue(Looks.kaapTextuur("guhs:vr_iets_anders").endsWith("cape_standaard.png"),
				"unknown cape: standaard");
		// The key becomes x, which is not in HANDSCHOENEN, so the model falls back to standaard.
		helper.assertTrue(Looks.model(Slot.HANDSCHOENEN, "guhs:vr_z9_mob_x")
				.endsWith("handschoen_standaard"), "unknown gloves: standaard");
		helper.assertTrue(Looks.kleur("guhs:vr_z2_mob_kristalring") == 0x6AD8FF,
				"keyword colour");
		// The KLEUREN rows are tried in table order, and lagune comes before lampion, so 0x3AD8C8
		// is returned.
		helper.assertTrue(Looks.kleur("guhs:vr_z4_baas_lagunelampion") == 0x3AD8C8,
				"first keyword wins");
		helper.assertTrue(Looks.kleur("guhs:vr_onbekend") == Looks.STANDAARD_KLEUR,
				"default colour");
		helper.assertTrue(Looks.statCapeTonen(true, false, false), "stat cape alone shows");
		helper.assertTrue(!Looks.statCapeTonen(true, true, false), "a cosmetic cape replaces it");
		helper.assertTrue(!Looks.statCapeTonen(true, false, true), "wings hide it");
		helper.assertTrue(!Looks.statCapeTonen(false, false, false), "no cape, nothing");
		// For CAPE the max is Double.MAX_VALUE, which short-circuits the distance check entirely.
		helper.assertTrue(Looks.teken(Looks.Deel.CAPE, 1e9), "the cape always");
		// The argument is a squared distance: 225 ≤ 16² = 256 draws, while 289 exceeds it.
		helper.assertTrue(Looks.teken(Looks.Deel.RING, 15 * 15)
				&& !Looks.teken(Looks.Deel.RING, 17 * 17), "rings to 16");
		helper.assertTrue(Looks.teken(Looks.Deel.KETTING, 30 * 30)
				&& !Looks.teken(Looks.Deel.KETTING, 33 * 33), "necklace to 32");
		helper.assertTrue(Looks.teken(Looks.Deel.HANDSCHOENEN, 47 * 47)
				&& !Looks.teken(Looks.Deel.HANDSCHOENEN, 49 * 49), "gloves to 48");
		// A cape is checked by its texture path and any other piece by its item model JSON; the
		// path must avoid the standaard fallback and exist on the classpath.
		for (var s : ItemsRegistry.STUKKEN.values()) {
			String id = "guhs:" + ItemsRegistry.itemNaam(s.id());
			String pad = s.slot() == Slot.CAPE ? Looks.kaapTextuur(id)
					: "items/" + Looks.model(s.slot(), id) + ".json";
			helper.assertTrue(!pad.contains("standaard"),
					s.id() + " has its own look (" + pad + ")");
			helper.assertTrue(VadsrijkUZichtbaarGameTests.class
					.getResource("/assets/guhs/" + pad) != null, "resource exists: " + pad);
		}
		// De generieke fallbacks zelf bestaan:
		for (Slot s : new Slot[] {Slot.RING, Slot.KETTING, Slot.OORBEL,
				Slot.ARMBAND, Slot.HANDSCHOENEN}) {
			// The key vr_x strips to x, which is in no set, so each of the five slots resolves to
			// its generic model.
			String pad = "/assets/guhs/items/" + Looks.model(s, "guhs:vr_x") + ".json";
			helper.assertTrue(VadsrijkUZichtbaarGameTests.class.getResource(pad) != null,
					"generic model exists: " + pad);
		}
		helper.assertTrue(VadsrijkUZichtbaarGameTests.class.getResource(
				"/assets/guhs/textures/vadsrijk/zichtbaar/cape_standaard.png") != null,
				"generic cape texture");
		helper.succeed();
	}
}
