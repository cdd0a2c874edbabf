package nl.qualero.guhs.feature.vadsrijk.zone8.wapen;

import com.mojang.serialization.DynamicOps;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import nl.qualero.guhs.feature.guhwinter.tekenen.Doel;
import nl.qualero.guhs.feature.guhwinter.tekenen.TekenPixels;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kleding.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.kleding.Garderobe;
import nl.qualero.guhs.feature.vadsrijk.kleding.Kledingkast;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.zone8.Z8Ids;
import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Gametests voor de wapens van zone 8: tekenen, opslaan, synchroniseren, de vormen,
 * de mantel, de vaandels en de trompetten.
 */
public class Z8WapenGameTests {

	private static final String BATCH_NAME = "z8_wapen";

	/**
	 * Never cleared, so it grows across tests. Counts are only meaningful because melds() matches
	 * the exact "uuid value" of one player.
	 */
	private static final List<String> MELDINGEN = new ArrayList<>();

	static {
		// Vangt de spelmeldingen van zone 8 op, per speler.
		NpcApi.MELD.add((p, soort, waarde) -> {
			if (soort.equals("z8spel")) {
				MELDINGEN.add(p.getUUID() + " " + waarde);
			}
		});
	}

	/** 300 willekeurig gekleurde pixels op een lege 32x32-plaat. */
	private static int[] krabbel(long seed) {
		Random r = new Random(seed);
		int[] px = new int[1024];
		for (int i = 0; i < 300; i++) {
			// Alpha 0xFF makes each pixel opaque. Positions can repeat, so fewer than 300 pixels
			// may be set. The same seed always gives the same sheet, which lets tests compare a
			// stored picture with krabbel(n) again.
			px[r.nextInt(px.length)] = 0xFF000000 | r.nextInt(0xFFFFFF);
		}
		return px;
	}

	private static ServerPlayer speler(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		p.setGameMode(GameType.SURVIVAL);
		Questlog.wisAlles(p);
		return p;
	}

	/** Maakt de speler ridder van deze ordes. */
	private static void ridder(ServerPlayer p, String... ordes) {
		for (String o : ordes) {
			Questlog.zetVlag(p, "z8_" + o, true);
		}
	}

	/** Opent de editor en slaat de tekening op in de gegeven vorm. */
	private static boolean teken(ServerPlayer p, WapenVorm v, int[] px) {
		Z8Wapens.open(p);
		return Z8Wapens.opslaan(p, Z8Wapens.token(p), v.ordinal(), TekenPixels.pak(px));
	}

	private static long melds(ServerPlayer p, String waarde) {
		return MELDINGEN.stream().filter(m -> m.equals(p.getUUID() + " " + waarde)).count();
	}

	// ── Het tekenen: openen, opslaan, weigeren ──

	@GuhTest(template = "empty", batch = BATCH_NAME)
	public static void tekenen(GameTestHelper helper) {
		ServerPlayer p = speler(helper);
		MinecraftServer s = helper.getLevel().getServer();
		try {
			helper.assertTrue(Doel.WAPEN.maat() == 32 && Doel.LOOTJE.maat() == 64
					&& Doel.KERSTBOOM.maat() == 64, "sizes");
			helper.assertTrue(QuestMotor.ACTIES.containsKey("z8_wapen"), "the quest action");

			// Opslaan zonder geopende editor: niets.
			helper.assertTrue(!Z8Wapens.opslaan(p, 0, 0, TekenPixels.pak(krabbel(1))),
					"no editor open: refused");

			// De quest-actie opent de editor; die heeft dan een token.
			QuestMotor.ACTIES.get("z8_wapen").accept(p, "teken");
			int t = Z8Wapens.token(p);
			helper.assertTrue(t != 0, "the action opens the editor");

			// Geweigerd: te groot, te klein, ruis, onbekende vorm, leeg.
			helper.assertTrue(!Z8Wapens.opslaan(p, t, 0, TekenPixels.pak(new int[64 * 64])),
					"64 x 64 refused");
			helper.assertTrue(!Z8Wapens.opslaan(p, t, 0, TekenPixels.pak(new int[31 * 32])),
					"too small refused");
			helper.assertTrue(!Z8Wapens.opslaan(p, t, 0, new byte[] { 1, 2, 3 }), "junk refused");
			helper.assertTrue(!Z8Wapens.opslaan(p, t, 9, TekenPixels.pak(krabbel(1))),
					"unknown cut-out refused");
			helper.assertTrue(!Z8Wapens.opslaan(p, t, 0, TekenPixels.pak(new int[32 * 32])),
					"an empty sheet refused");
			// Weigeren verbruikt niets.
			helper.assertTrue(Z8Wapens.van(p) == null && Z8Wapens.token(p) == t,
					"nothing stored, the editor still open");

			// Opslaan werkt, en het wapen is terug te halen zoals getekend.
			helper.assertTrue(Z8Wapens.opslaan(p, t, WapenVorm.HART.ordinal(),
					TekenPixels.pak(krabbel(1))), "saved");
			Wapen w = Z8Wapens.van(p);
			helper.assertTrue(w != null && w.versie() == 1 && w.vorm() == WapenVorm.HART
					&& w.maker().equals(p.getUUID()) && Arrays.equals(w.pixels(), krabbel(1)),
					"stored as drawn, by whom");
			helper.assertTrue(melds(p, "wapen:gemaakt") == 1 && Z8Ids.SPELMELDINGEN.contains(
					"wapen:gemaakt"), "meld");

			// Een sessie eindigt bij opslaan, en meteen opnieuw opslaan mag niet (tempo).
			helper.assertTrue(!Z8Wapens.opslaan(p, t, 0, TekenPixels.pak(krabbel(2))),
					"the session is over");
			// teken() opens a fresh editor before the refused save, which is why the token is
			// cancelled next.
			helper.assertTrue(!teken(p, WapenVorm.ROND, krabbel(2)), "tempo: not within two seconds");
			Z8Wapens.annuleer(p, Z8Wapens.token(p));
			helper.assertTrue(Z8Wapens.token(p) == 0, "cancelled");
			helper.assertTrue(Z8Wapens.van(p).versie() == 1, "refused = unchanged");

			// Een nieuwe versie vervangt het wapen: één wapen per account.
			Z8WapenData.van(s).zet(w.opnieuw("nieuwe naam", WapenVorm.KAAS, krabbel(3), 5L));
			helper.assertTrue(Z8Wapens.van(p).versie() == 2
					&& Z8Wapens.van(p).gemaakt() == w.gemaakt(), "one set of arms per account");
			helper.assertTrue(Z8WapenData.van(s).alle().stream()
					.filter(x -> x.maker().equals(p.getUUID())).count() == 1, "only one");

			// Het armschild aan en uit.
			Z8Wapens.doe(p, "uit");
			helper.assertTrue(!Z8Wapens.van(p).armschild(), "arm shield off");
			Z8Wapens.doe(p, "aan");
			helper.assertTrue(Z8Wapens.van(p).armschild(), "and on");

			// Opnieuw tekenen kan, maar zonder wapen opent de Garderobe niets.
			Z8Wapens.doe(p, "teken");
			helper.assertTrue(Z8Wapens.token(p) != 0, "draw again from the Garderobe");

			// OP: wissen.
			helper.assertTrue(Z8Wapens.wis(s, p.getUUID()) && Z8Wapens.van(p) == null
					&& !Z8Wapens.wis(s, p.getUUID()), "OP: gone");
			// Closes the editor opened by "teken" above. Otherwise a non-zero token would hide
			// whether the Garderobe opens anything without arms.
			Z8Wapens.annuleer(p, Z8Wapens.token(p));
			Z8Wapens.doe(p, "teken");
			helper.assertTrue(Z8Wapens.token(p) == 0, "without arms the Garderobe opens nothing");
		} finally {
			// Removes the stored arms even after a failed assertion, so later tests in the batch
			// start without them.
			Z8WapenData.van(s).wis(p.getUUID());
		}
		helper.succeed();
	}

	// ── Opslag en synchronisatie: herstart en payloads ──

	@GuhTest(template = "empty", batch = BATCH_NAME)
	public static void opslagEnSync(GameTestHelper helper) {
		Z8WapenData d = new Z8WapenData();
		Wapen a = new Wapen(UUID.randomUUID(), "Annie", 3, 1000, 2000, WapenVorm.KAAS,
				krabbel(4), false, 50);
		Wapen b = new Wapen(UUID.randomUUID(), "Bert", 1, 1500, 1500, WapenVorm.SCHILD,
				Boterham.teken(), true, 20);
		Wapen c = new Wapen(UUID.randomUUID(), "Cor", 1, 1500, 1500, WapenVorm.SPITS,
				krabbel(5), true, 0);
		d.zet(a);
		d.zet(b);
		d.zet(c);

		// Server-herstart: alles terug, de rij op volgorde van ridderslag.
		Tag tag = Z8WapenData.CODEC.encodeStart(NbtOps.INSTANCE, d).getOrThrow();
		Z8WapenData terug = Z8WapenData.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow();
		helper.assertTrue(terug.alle().size() == 3 && terug.get(a.maker()).zelfde(a)
				&& terug.get(b.maker()).zelfde(b) && terug.get(c.maker()).zelfde(c),
				"server restart: the same arms");
		helper.assertTrue(terug.ridders().stream().map(Wapen::naam).toList()
				.equals(java.util.List.of("Bert", "Annie")), "row of honour: knights only, first knighted first");

		// De payloads: de lijst, en elk wapen los; een plaatje blijft klein.
		ByteBuf buf = Unpooled.buffer();
		var l = new Z8WapenPayloads.Lijst(true, java.util.List.of(a.rij(), b.rij()));
		Z8WapenPayloads.Lijst.STREAM_CODEC.encode(buf, l);
		helper.assertTrue(Z8WapenPayloads.Lijst.STREAM_CODEC.decode(buf).equals(l), "the list");

		var da = new Z8WapenPayloads.Data(a.maker(), a.versie(), a.vorm().ordinal(),
				TekenPixels.pak(a.pixels()));
		Z8WapenPayloads.Data.STREAM_CODEC.encode(buf, da);
		var db = Z8WapenPayloads.Data.STREAM_CODEC.decode(buf);
		// Version 3 is the value given to Annie's arms above.
		helper.assertTrue(db.maker().equals(a.maker()) && db.versie() == 3
				&& WapenVorm.van(db.vorm()) == WapenVorm.KAAS
				&& Arrays.equals(Wapen.pakUit(db.pixels()), a.pixels()),
				"a second player gets the picture");
		// A 32x32 picture packed below 4096 bytes, less than one byte per pixel.
		helper.assertTrue(da.pixels().length < 4096,
				"a picture is small: " + da.pixels().length);
		helper.assertTrue(TekenPixels.pakUit(TekenPixels.pak(a.pixels())) == null,
				"a coat of arms is no Guhwinter drawing");
		helper.succeed();
	}

	// ── De vormen ──

	@GuhTest(template = "empty", batch = BATCH_NAME)
	public static void vormen(GameTestHelper helper) {
		int[] aantal = new int[WapenVorm.values().length];
		for (WapenVorm v : WapenVorm.values()) {
			// Symmetrisch (behalve de kaas), en goed gevuld.
			for (int y = 0; y < 32; y++) {
				for (int x = 0; x < 32; x++) {
					aantal[v.ordinal()] += v.binnen(x, y) ? 1 : 0;
					// Mirrors x onto 31 - x. Only KAAS may be lopsided.
					helper.assertTrue(v == WapenVorm.KAAS
							|| v.binnen(x, y) == v.binnen(31 - x, y),
							v + " symmetric at " + x + "," + y);
				}
			}
			// Each cut-out must cover between 381 and 999 of the 1024 pixels.
			helper.assertTrue(aantal[v.ordinal()] > 380 && aantal[v.ordinal()] < 1000,
					v + " pixels: " + aantal[v.ordinal()]);
			helper.assertTrue(v.binnen(16, 16), v + " holds the middle");
			// De id en de vertaling.
			helper.assertTrue(WapenVorm.van(v.id()) == v && Language.getInstance()
					.has("vadsrijk.z8wapen.vorm." + v.id()), v + " id + name");
		}
		// Geen twee vormen even groot.
		for (int i = 0; i < aantal.length; i++) {
			// Compares each pair once, the smaller index against every earlier one.
			for (int k = 0; k < i; k++) {
				helper.assertTrue(aantal[i] != aantal[k], "two cut-outs the same size: " + i + " " + k);
			}
		}
		// Het voorbeeld: een heel wapen, met de korst binnen de schildvorm.
		int[] b = Boterham.teken();
		int brood = 0;
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 32; x++) {
				int p = b[y * 32 + x];
				// A top byte of 0xFF means fully opaque.
				helper.assertTrue(p >>> 24 == 0xFF, "the example has no holes");
				// Only pixels exactly equal to this colour count as crust.
				if (p == 0xFF7E4A22) {
					brood++;
					helper.assertTrue(WapenVorm.SCHILD.binnen(x, y), "the crust is inside the shield at "
							+ x + "," + y);
				}
			}
		}
		helper.assertTrue(brood > 30, "a sandwich");
		helper.succeed();
	}

	// ── De mantel: vrijgespeeld door het wapen, de teksten kloppen ──

	@GuhTest(template = "empty", batch = BATCH_NAME)
	public static void mantel(GameTestHelper helper) {
		ServerPlayer p = speler(helper);
		try {
			helper.assertTrue(!Garderobe.zichtbaar(Z8Wapens.KAAP, false, 7)
					&& Garderobe.zichtbaar(Z8Wapens.KAAP, false, 8), "unseen while zone 8 is shut");
			helper.assertTrue(!Kledingkast.heeft(p, Z8Wapens.KAAP.id()), "not yet");
			helper.assertTrue(teken(p, WapenVorm.SCHILD, krabbel(6)), "drawn");
			helper.assertTrue(Kledingkast.heeft(p, Z8Wapens.KAAP.id()), "the cloak");
			helper.assertTrue(Kledingkast.kies(p, Cosmetica.Soort.KAAP, Z8Wapens.KAAP.id()), "put on");
			// Anderen zien het via de bestaande uiterlijk-payload.
			CompoundTag u = Kledingkast.uiterlijk(p);
			helper.assertTrue(u.getStringOr("rug", "").equals("kaap:wapen"), "others see it (the existing look payload)");
			// De teksten vertalen.
			Language taal = Language.getInstance();
			helper.assertTrue(taal.has(Z8Wapens.KAAP.naamKey()) && taal.has(Z8Wapens.KAAP.bronKey()), "its texts");
			// Wapen gewist: de mantel gaat af.
			Z8Wapens.wis(p.level().getServer(), p.getUUID());
			helper.assertTrue(!Kledingkast.uiterlijk(p).contains("rug"), "arms wiped: the cloak is off");
		} finally {
			Z8WapenData.van(p.level().getServer()).wis(p.getUUID());
		}
		helper.succeed();
	}

	// ── De vaandels: poorten, zalen en de Rij van Eer ──

	@GuhTest(template = "empty", batch = BATCH_NAME)
	public static void vaandels(GameTestHelper helper) {
		ServerPlayer p = speler(helper);
		ServerPlayer ander = speler(helper);
		MinecraftServer s = helper.getLevel().getServer();
		BlockPos[] zaal = new BlockPos[3];
		try {
			for (int i = 0; i < 3; i++) {
				// All three positions carry the same block state. TEST_ORDE alone assigns them
				// orders 0, 1 and 2.
				zaal[i] = helper.absolutePos(new BlockPos(1 + i, 2, 1));
				Z8Wapens.TEST_ORDE.put(zaal[i], Z8Wapens.ORDES.get(i));
				helper.getLevel().setBlock(zaal[i], Z8WapenRegistry.opPlek("z8_vaandel_beer_3"), 3);
			}

			// Zonder wapen hangt er niets.
			Z8Wapens.klik(p, zaal[0], WapenVaandelBlok.Soort.ZAAL, 0);
			helper.assertTrue(Z8Wapens.staat(p).zalen() == 0, "no arms: nothing hangs");

			// Met wapen maar zonder ridderslag: nog steeds niets.
			helper.assertTrue(teken(p, WapenVorm.SCHILD, krabbel(7)), "drawn");
			Z8Wapens.klik(p, zaal[0], WapenVaandelBlok.Soort.ZAAL, 0);
			helper.assertTrue(Z8Wapens.staat(p).zalen() == 0
					&& Z8Wapens.van(p).ridder() == 0, "not knighted: nothing hangs");

			// Ridder van het hert: de poort en een plaats in de Rij van Eer.
			ridder(p, "hert");
			Z8Wapens.ridder(p);
			helper.assertTrue(Z8Wapens.staat(p).poorten() == 1
					&& Z8Wapens.van(p).ridder() > 0, "the stag's gate + in the row of honour");
			helper.assertTrue(Z8WapenData.van(s).ridders().stream()
					.anyMatch(w -> w.maker().equals(p.getUUID())), "row of honour");
			// De zaal van een andere orde telt niet.
			Z8Wapens.klik(p, zaal[1], WapenVaandelBlok.Soort.ZAAL, 0);
			// zaal[1] belongs to the second order, which p is not yet a knight of.
			helper.assertTrue(Z8Wapens.staat(p).zalen() == 0, "not the swan's knight");
			// Ridder van alle drie: nu hangt het.
			ridder(p, "zwaan", "beer");
			Z8Wapens.klik(p, zaal[0], WapenVaandelBlok.Soort.ZAAL, 0);
			helper.assertTrue(Z8Wapens.staat(p).zalen() == 1, "it hangs");
			// De melding telt pas als de quest z8_s06_vaandel actief is.
			helper.assertTrue(melds(p, "wapen:vaandel") == 0, "not counted without the quest");
			// Puts the quest into the questlog directly. Whether that makes it active is read
			// back, and the expected counts follow it.
			CompoundTag k = new CompoundTag();
			k.putInt("s", 1);
			var pad = Questlog.data(p).getCompoundOrEmpty("q").copy();
			pad.put("z8_s06_vaandel", k);
			Questlog.data(p).put("q", pad);
			boolean actief = NpcApi.questActief(p, "z8_s06_vaandel");
			// Each hall is clicked twice yet counts once: a repeat click on the same hall adds no
			// message.
			for (int rondje = 0; rondje < 2; rondje++) {
				for (int i = 0; i < 2; i++) {
					Z8Wapens.klik(p, zaal[i], WapenVaandelBlok.Soort.ZAAL, 0);
				}
			}
			helper.assertTrue(melds(p, "wapen:vaandel") == (actief ? 2 : 0),
					"two halls = two: " + melds(p, "wapen:vaandel"));
			Z8Wapens.klik(p, zaal[2], WapenVaandelBlok.Soort.ZAAL, 0);
			// zalen() reads 1 after the first hall and 7 after all three.
			helper.assertTrue(melds(p, "wapen:vaandel") == (actief ? 3 : 0)
					&& Z8Wapens.staat(p).zalen() == 7, "three halls");

			// Elke speler heeft zijn eigen vaandels.
			helper.assertTrue(Z8Wapens.staat(ander).equals(new Z8WapenPayloads.Staat(0, 0)),
					"somebody else sees an empty rod");
			// Account-gebonden: uitloggen + terugkomen brengt alle vaandels mee.
			Z8WapenPayloads.Staat voor = Z8Wapens.staat(p);
			// Logging out drops the player's state. The extra data is copied first and put back,
			// as a saved profile would be on return.
			var bewaard = Spelers.data(p).extra("z8wapen").copy();
			Z8Wapens.uitgelogd(p.getUUID());
			Spelers.data(p).extra.put("z8wapen", bewaard);
			Z8Wapens.login(p);
			helper.assertTrue(Z8Wapens.staat(p).equals(voor), "after logging in");
			// De lijst kent het wapen; de tekening volgt op verzoek.
			helper.assertTrue(Z8Wapens.lijst(s).rijen().contains(Z8Wapens.van(p).rij()),
					"the list has these arms");
			helper.assertTrue(Z8Wapens.data(s, p.getUUID()).versie() == 1
					&& Z8Wapens.data(s, UUID.randomUUID()).pixels().length == 0,
					"the picture on request");
			// De overige soorten vaandels aanklikken.
			Z8Wapens.klik(p, zaal[0], WapenVaandelBlok.Soort.POORT, 0);
			Z8Wapens.klik(p, zaal[0], WapenVaandelBlok.Soort.EER, 11);
			Z8Wapens.klik(p, zaal[0], WapenVaandelBlok.Soort.MOL, 0);
			// Het vaandelblok heeft een blok-entiteit voor de renderer.
			helper.assertTrue(helper.getLevel().getBlockEntity(zaal[0]) instanceof WapenVaandelBlok.Leeg,
					"the renderer's hook");
		} finally {
			for (BlockPos z : zaal) {
				// Null when setup failed before every position was filled.
				if (z != null) {
					Z8Wapens.TEST_ORDE.remove(z);
				}
			}
			Z8WapenData.van(s).wis(p.getUUID());
		}
		helper.succeed();
	}

	// ── De plekken: de vaandels, de rij, en verder niets ──

	@GuhTest(template = "empty", batch = BATCH_NAME)
	public static void plekken(GameTestHelper helper) {
		// Elke orde twee poorten en twee zalen.
		for (String o : Z8Wapens.ORDES) {
			// Numbers 1 and 2 are gates, 3 and 4 are halls.
			for (int n = 1; n <= 4; n++) {
				BlockState b = Z8WapenRegistry.opPlek("z8_vaandel_" + o + "_" + n);
				helper.assertTrue(b != null && b.getValue(WapenVaandelBlok.SOORT)
						== (n < 3 ? WapenVaandelBlok.Soort.POORT : WapenVaandelBlok.Soort.ZAAL), o + n);
				// Een bekende plek hoort bij de eigen orde.
				BlockPos plek = Z8WereldPlekken.plek("z8_vaandel_" + o + "_" + n);
				// A spot may be unknown (null). A known one must map back to its own order.
				helper.assertTrue(plek == null || Z8Wapens.orde(plek).equals(o),
						"the spot of " + o + " is " + o + "'s");
			}
		}
		// Twaalf plekken in de Rij van Eer, genummerd vanaf 0.
		for (int n = 1; n <= 12; n++) {
			BlockState b = Z8WapenRegistry.opPlek("anker_z8_rij_van_eer_" + n);
			// The anchors are numbered 1 to 12, but NUMMER runs from 0 to 11.
			helper.assertTrue(b != null && b.getValue(WapenVaandelBlok.SOORT)
					== WapenVaandelBlok.Soort.EER && b.getValue(WapenVaandelBlok.NUMMER) == n - 1,
					"row " + n);
		}
		helper.assertTrue(Z8WapenRegistry.opPlek("z8_vijfde_vaandel").getValue(
				WapenVaandelBlok.SOORT) == WapenVaandelBlok.Soort.MOL, "the moles");
		// En nergens anders vaandels.
		helper.assertTrue(Z8WapenRegistry.opPlek("z8_rij_van_eer") == null
				&& Z8WapenRegistry.opPlek("z8_atelier") == null
				&& Z8WapenRegistry.opPlek("z8_vaandel_das_1") == null, "nothing on the rest");
		helper.succeed();
	}

	// ── Het trompetje ──

	@GuhTest(template = "empty", batch = BATCH_NAME)
	public static void trompetje(GameTestHelper helper) {
		ServerPlayer p = speler(helper);
		// Times are in milliseconds. Five minutes is 300_000, so 60_000 is too early and 301_000
		// is just past it.
		long t = 10_000_000;
		helper.assertTrue(!Z8Wapens.groet(p, true, t), "nobody's knight: no trumpets");
		ridder(p, "hert", "zwaan");
		helper.assertTrue(!Z8Wapens.groet(p, true, t), "two orders: no trumpets");
		ridder(p, "beer");
		helper.assertTrue(Z8Wapens.groet(p, true, t), "all three: trumpets");
		// Binnen hetzelfde bezoek: stil.
		helper.assertTrue(!Z8Wapens.groet(p, true, t + 3_600_000), "once per visit");
		// Na vertrek: niet binnen vijf minuten, wel daarna.
		Z8Wapens.groet(p, false, t);
		helper.assertTrue(!Z8Wapens.groet(p, true, t + 60_000), "not within five minutes");
		Z8Wapens.groet(p, false, t);
		helper.assertTrue(Z8Wapens.groet(p, true, t + 301_000), "a later visit");
		// De twintig roepjes vertalen en verschillen.
		Language taal = Language.getInstance();
		java.util.List<String> gezien = new java.util.ArrayList<>();
		for (int i = 1; i <= 20; i++) {
			String key = "vadsrijk.z8wapen.roep." + i;
			// Every call must translate and differ from all earlier ones.
			helper.assertTrue(taal.has(key) && !gezien.contains(taal.getOrDefault(key)), "call " + i);
			gezien.add(taal.getOrDefault(key));
		}
		// No finally here, so the per-player trumpet state is only cleared when every assertion
		// passes.
		Z8Wapens.uitgelogd(p.getUUID());
		helper.succeed();
	}
}
