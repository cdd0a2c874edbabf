package nl.qualero.guhs.feature.erfenis.sherlock;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.erfenis.Erfenis;
import nl.qualero.guhs.feature.erfenis.Plot;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * De rechtszaak: bouwt de rechtbank, zet de getuigen neer en laat de speler per
 * ronde het juiste bewijs kiezen tegen Morris' bewering ({@link Praat}). Juist
 * bewijs speelt een bezwaarscène (zie {@link SherlockScenes#BEZWAAR}); fout
 * bewijs geeft een hint. Na drie goede keuzes is de zaak opgelost.
 */
public final class Rechtbank {
	/** Plot-coördinaten van de rechtbank (zie {@link Plot#oorsprong(int, int)}). */
	public static final int CEL_X = 0, CEL_Z = -3000;

	static final String BEZWAAR = "sherlock_bezwaar";        // scène met de bewijskeuzes
	static final String BEZWAAR_FOUT = "sherlock_bezwaar_fout";
	/** Optie-id van het eerste bewijsstuk. */
	private static final int BEWIJS = 100;

	private Rechtbank() {}

	/** Ankerpunt van de rechtbank binnen de plot op ({@link #CEL_X}, {@link #CEL_Z}). */
	public static BlockPos anker() { return Plot.oorsprong(CEL_X, CEL_Z).offset(52, 1, 52); }

	/** Bouw de rechtbank (eenmaal) op, zet de getuigen neer, breng de speler naar binnen en speel in ronde 0 eerst de beginscène; daarna het bewijsscherm. */
	static void begin(ServerPlayer p) {
		MinecraftServer server = p.level().getServer();
		ServerLevel level = Erfenis.level(server);
		if (level == null) return;
		Voortgang v = SherlockData.van(server, p.getUUID());
		// bouw returns at once when the marker is present, but the NPCs are placed again on every
		// entry.
		bouw(level);
		zetNpcs(level);
		naarBinnen(p, level);
		p.sendSystemMessage(Component.translatable("sherlock.rechtbank.welkom").withStyle(ChatFormatting.LIGHT_PURPLE));
		// Round 0 starts with the opening scene, which then opens the evidence screen; later
		// rounds go straight to the screen.
		if (v.ronde == 0) {
			later(server, 30, () -> Cutscenes.speel(p, SherlockScenes.BEGIN, anker(), Rotation.NONE, Rechtbank::kies));
		} else {
			later(server, 20, () -> kies(p));
		}
	}

	/** Zet de speler op zijn plek in de rechtbank; buiten de erfenis gaat hij eerst naar zijn eigen base. */
	static void naarBinnen(ServerPlayer p, ServerLevel level) {
		// Players outside the Erfenis level are first sent to their own base, then moved into the
		// room.
		if (p.level() != level || !Erfenis.in(p)) Erfenis.gaNaar(p, Erfenis.eigenBase(p));
		// Both the player spot and the NPC spots in zetNpcs are offsets from the corner of the
		// anchor block: its bottom centre minus 0.5 on x and z.
		Vec3 na = Vec3.atBottomCenterOf(anker()).add(-0.5, 0, -0.5).add(SherlockScenes.SPELER);
		p.teleport(new TeleportTransition(level, na, Vec3.ZERO, 180f, 5f, TeleportTransition.DO_NOTHING));
		p.resetFallDistance();
	}

	/** Open het bewijsscherm: Morris' bewering van deze ronde, met één knop per stuk bewijs. */
	static void kies(ServerPlayer p) {
		MinecraftServer server = p.level().getServer();
		Voortgang v = SherlockData.van(server, p.getUUID());
		if (v.ronde >= 3 || !Zaken.RECHTSZAAK.id().equals(v.actief)) return;
		// If no Morris NPC is found, the line passes sherlock.wie.morris instead of an empty
		// string.
		var morris = Cast.van(server, Cast.IEDEREEN, "rechtbank:morris");
		Praat.Optie[] keuzes = new Praat.Optie[Zaken.BEWIJS.size()];
		for (int i = 0; i < keuzes.length; i++)
			keuzes[i] = new Praat.Optie(BEWIJS + i, "sherlock.bewijs." + Zaken.BEWIJS.get(i));
		Praat.scene(p, BEZWAAR,
				List.of(new Praat.Regel(morris, morris == null ? "sherlock.wie.morris" : "",
						"sherlock.rechtbank.bewering." + (v.ronde + 1)),
						new Praat.Regel(Cast.van(server, Cast.IEDEREEN, "rechtbank:sherlock"), "",
								"sherlock.rechtbank.kies")), keuzes);
	}

	/** Verwerkt een bewijskeuze: juist bewijs speelt de bezwaarscène en gaat door naar de volgende ronde, fout bewijs geeft een hint. */
	static void opBewijs(ServerPlayer p, @Nullable Entity spreker, int id) {
		// Only ids 100 up to 100 + BEWIJS.size() - 1 are evidence buttons. Anything else,
		// including 8 and 9, is ignored here.
		if (id < BEWIJS || id - BEWIJS >= Zaken.BEWIJS.size()) return;
		MinecraftServer server = p.level().getServer();
		Voortgang v = SherlockData.van(server, p.getUUID());
		// ronde below 3 keeps Zaken.BEZWAAR.get(ronde) at index 0 to 2 and ignores input once the
		// case is over.
		if (v.ronde >= 3 || !Zaken.RECHTSZAAK.id().equals(v.actief)) return;
		String bewijs = Zaken.BEWIJS.get(id - BEWIJS);
		Praat.sluit(p);
		if (bewijs.equals(Zaken.BEZWAAR.get(v.ronde))) {
			// The round is raised and marked changed before the scene starts, so the win is stored
			// independently of the cutscene callback.
			v.ronde++;
			SherlockData.veranderd(server);
			// nieuw fixes the round for the callback. Scene index nieuw - 1 is the round just won,
			// and after the third the case closes instead of asking again.
			int nieuw = v.ronde;
			Cutscenes.speel(p, SherlockScenes.BEZWAAR.get(nieuw - 1), anker(), Rotation.NONE, sp -> {
				if (nieuw < 3) kies(sp); else klaar(sp, true);
			});
		} else {
			// Round numbers in text keys are 1-based (ronde + 1), as for the claims in kies.
			Praat.scene(p, BEZWAAR_FOUT,
					List.of(new Praat.Regel(Cast.van(server, Cast.IEDEREEN, "rechtbank:rechter"), "",
							"sherlock.rechtbank.fout." + bewijs),
							new Praat.Regel(Cast.van(server, Cast.IEDEREEN, "rechtbank:sherlock"), "",
									"sherlock.rechtbank.hint." + (v.ronde + 1))));
		}
	}

	/** Lost de rechtszaak op en stuurt de speler, als gevraagd, na een ogenblik naar huis. */
	static void klaar(ServerPlayer p, boolean naarHuis) {
		Sherlock.losOp(p, Zaken.RECHTSZAAK);
		// Checked now, not when the task runs 10 ticks later.
		if (naarHuis && Erfenis.in(p)) later(p.level().getServer(), 10, () -> {
			Erfenis.gaNaar(p, Erfenis.eigenBase(p));
			p.sendSystemMessage(Component.translatable("sherlock.rechtbank.thuis").withStyle(ChatFormatting.LIGHT_PURPLE));
		});
	}

	/**
	 * Klik op een getuige: tijdens de rechtszaak openen de rechter en Morris het
	 * bewijsscherm (eerst de beginscène als die nog niet gezien is); na afloop
	 * biedt de rechter de weg naar huis; anders een losse zin.
	 */
	static void klik(ServerPlayer p, Entity entiteit) {
		Voortgang v = SherlockData.van(p.level().getServer(), p.getUUID());
		// Entities that are not a GuhNpcEntity, and NPCs without the role tag, give an empty role,
		// which selects the sherlock.klik.rechtbank.iemand line.
		String wie = entiteit instanceof GuhNpcEntity npc ? npc.roleData.getStringOr("SherlockGetuige", "") : "";
		if (Zaken.RECHTSZAAK.id().equals(v.actief) && v.ronde < 3 && (wie.equals("rechter") || wie.equals("morris"))) {
			// The opening scene is forced only in round 0, and only if this player has not seen
			// it.
			if (v.ronde == 0 && !Cutscenes.gezien(p, SherlockScenes.BEGIN.id())) { // beginscène nog niet gezien
				Cutscenes.speel(p, SherlockScenes.BEGIN, anker(), Rotation.NONE, Rechtbank::kies);
			} else kies(p);
			return;
		}
		// zaak opgelost: de rechter biedt de weg naar huis.
		if (wie.equals("rechter") && v.isOpgelost(Zaken.RECHTSZAAK.id())) {
			Praat.open(p, entiteit, "sherlock_verhaal", "sherlock.rechtbank.terug", new Object[0],
					new Praat.Optie(8, "sherlock.optie.naar_huis"),
					new Praat.Optie(9, "sherlock.optie.doei"));
			return;
		}
		Praat.open(p, entiteit, "sherlock_verhaal", "sherlock.klik.rechtbank." + (wie.isEmpty() ? "iemand" : wie),
				new Object[0],
				new Praat.Optie(8, "sherlock.optie.naar_huis"),
				new Praat.Optie(9, "sherlock.optie.doei"));
	}

	/** Afhandeling van de knoppen naar huis (8) en doei (9). */
	static void opVerhaalAntwoord(ServerPlayer p, @Nullable Entity spreker, int id) {
		// Ids 8 and 9 match the buttons offered by klik; other ids are ignored.
		if (id == 8) {
			Praat.sluit(p);
			Erfenis.gaNaar(p, Erfenis.eigenBase(p));
		} else if (id == 9) {
			Praat.sluit(p);
		}
	}

	// ---------- scene ----------

	/** Zet de acht getuigen op hun vaste plekken in de zaal. */
	static void zetNpcs(ServerLevel level) {
		BlockPos basis = anker();
		Vec3 hoek = Vec3.atBottomCenterOf(basis).add(-0.5, 0, -0.5);
		zet(level, hoek, "rechter", GuhNpcEntity.Kind.KNABBELHAMER, SherlockScenes.RECHTER, 0f);
		zet(level, hoek, "morris", GuhNpcEntity.Kind.MORRIS_MIKA, SherlockScenes.MORRIS, 180f);
		zet(level, hoek, "pim", GuhNpcEntity.Kind.PIM_MIKA, SherlockScenes.PIM, 180f);
		zet(level, hoek, "sherlock", GuhNpcEntity.Kind.SHERLOCK_GUH, SherlockScenes.SHERLOCK, 180f);
		zet(level, hoek, "vadson", GuhNpcEntity.Kind.DOKTER_VADSON, SherlockScenes.VADSON, 180f);
		zet(level, hoek, "oehoe", GuhNpcEntity.Kind.OEHOE, SherlockScenes.OEHOE, 180f);
		zet(level, hoek, "guhrrit", GuhNpcEntity.Kind.GUHRRIT_VAKANTIE, SherlockScenes.GUHRRIT, 180f);
		zet(level, hoek, "oma", GuhNpcEntity.Kind.DROOM_OMAGUH, SherlockScenes.OMA, 180f);
	}

	private static void zet(ServerLevel level, Vec3 oorsprong, String wie, GuhNpcEntity.Kind kind, Vec3 rel, float yaw) {
		var e = Cast.zet(level, Cast.IEDEREEN, "rechtbank:" + wie, "rechtbank", kind, oorsprong.add(rel), yaw,
				wie.equals("oma") ? "sherlock.wie.oma" : null, false);
		if (e instanceof GuhNpcEntity npc) npc.roleData.putString("SherlockGetuige", wie); // rol waarop klik de getuige herkent
	}

	// ---------- de ruimte ----------

	/** Staat de rechtbank al? Het gouden blok onder het anker dient als merkteken. */
	static boolean staat(ServerLevel level) {
		// Must match the (0, -2, 0) offset of the gold block placed in bouw.
		return level.getBlockState(anker().below(2)).is(Blocks.GOLD_BLOCK);
	}

	/** Bouwt de rechtbank, eenmalig (zie {@link #staat}). */
	static void bouw(ServerLevel level) {
		// The gold marker sits at (0, -2, 0), where the island loop first puts dirt. Placing the
		// marker before that loop would let the dirt overwrite it, and the room would be rebuilt
		// on every call.
		if (staat(level)) return;
		BlockPos b = anker();
		// 1) Ovaal eiland van gras en aarde, met lucht erboven.
		for (int x = -14; x <= 14; x++) {
			for (int z = -16; z <= 17; z++) {
				// Keeps points inside an ellipse with half-axes 14 and 17, plus 5% slack. x = 14,
				// z = 0 gives 1.0 and stays; x = 14, z = 4 gives about 1.055 and is skipped.
				if (x*x / 196.0 + z*z / 289.0 > 1.05) continue;
				z(level, b, x, -1, z, Blocks.GRASS_BLOCK.defaultBlockState());
				z(level, b, x, -2, z, Blocks.DIRT.defaultBlockState());
				if (Math.abs(x) < 11 && Math.abs(z) < 13)
					z(level, b, x, -3, z, Blocks.DIRT.defaultBlockState());
				for (int y = 0; y <= 7; y++) z(level, b, x, y, z, Blocks.AIR.defaultBlockState());
			}
		}
		// merkteken voor staat().
		z(level, b, 0, -2, 0, Blocks.GOLD_BLOCK.defaultBlockState());

		// 2) Vloer, plafond met zeelantaarns, en muren met ramen en een deur aan de zuidkant.
		for (int x = -8; x <= 8; x++) {
			for (int z = -11; z <= 11; z++) {
				boolean rand = Math.abs(x) == 8 || Math.abs(z) == 11;
				z(level, b, x, -1, z, rand ? Blocks.PINK_TERRACOTTA.defaultBlockState() : Blocks.DARK_OAK_PLANKS.defaultBlockState());
				// Inside the rim, a sea lantern goes where x and z are both multiples of 4. That
				// is x in {-4, 0, 4} and z in {-8, -4, 0, 4, 8}, fifteen in all.
				z(level, b, x, 6, z, rand ? Blocks.PINK_TERRACOTTA.defaultBlockState()
						: ((x % 4 == 0 && z % 4 == 0) ? Blocks.SEA_LANTERN.defaultBlockState() : Blocks.STRIPPED_DARK_OAK_WOOD.defaultBlockState()));
				if (rand)
					for (int y = 0; y <= 5; y++) {
						var keur = y == 0 ? Blocks.PINK_TERRACOTTA.defaultBlockState()
								: Math.abs(x) == 8 && Math.abs(z) == 11 ? Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState()
									: Blocks.STRIPPED_BIRCH_LOG.defaultBlockState();
					// Side walls get windows at y 2 and 3 where floorMod(z, 4) is 2, i.e. z = -10,
					// -6, -2, 2, 6, 10. floorMod keeps negative z in the pattern, since -10 % 4
					// would give -2. Front and back walls get windows at |x| 3 to 5.
					boolean raam = (y == 2 || y == 3) && ((Math.abs(x) == 8 && Math.floorMod(z, 4) == 2)
							|| (Math.abs(z) == 11 && Math.abs(x) >= 3 && Math.abs(x) <= 5));
					// The door is a 3 wide, 3 high opening in the south wall (z = 11, x -1..1, y
					// 0..2), lined up with the red carpet at x = 0.
					boolean deur = z == 11 && Math.abs(x) <= 1 && y <= 2;
					z(level, b, x, y, z, deur ? Blocks.AIR.defaultBlockState() : raam ? Blocks.GLASS_PANE.defaultBlockState() : keur);
					}
			}
		}
		// dakrand aan noord- en zuidkant.
		for (int x = -9; x <= 9; x++) { z(level, b, x, 6, -12, Blocks.PINK_TERRACOTTA.defaultBlockState()); z(level, b, x, 6, 12, Blocks.PINK_TERRACOTTA.defaultBlockState()); }
		// rode loper van de deur naar de rechterstoel.
		for (int z = -6; z <= 10; z++) z(level, b, 0, 0, z, Blocks.RED_CARPET.defaultBlockState());
		// 3) Rechterstoel met honingraat-achterwand.
		for (int x = -3; x <= 3; x++) {
			for (int z = -10; z <= -8; z++) { z(level, b, x, 0, z, Blocks.SPRUCE_PLANKS.defaultBlockState()); z(level, b, x, 1, z, Blocks.SPRUCE_PLANKS.defaultBlockState()); }
			z(level, b, x, 0, -7, Blocks.DARK_OAK_PLANKS.defaultBlockState()); z(level, b, x, 1, -7, Blocks.DARK_OAK_PLANKS.defaultBlockState());
		}
		z(level, b, 0, 1, -7, Blocks.CHISELED_BOOKSHELF.defaultBlockState());
		for (int x = -1; x <= 1; x++) for (int y = 3; y <= 5; y++) z(level, b, x, y, -10, (x == 0 && y == 4 ? Blocks.YELLOW_TERRACOTTA : Blocks.HONEYCOMB_BLOCK).defaultBlockState());

		// 4) Boekenkasten aan weerszijden van de rechterstoel.
		for (int x : new int[]{-7, -6, -5, 5, 6, 7}) for (int y = 0; y <= 3; y++) z(level, b, x, y, -10, Blocks.BOOKSHELF.defaultBlockState());

		// 5) Hekje met roze tapijt.
		for (int[] p : new int[][]{{-6,-7},{-5,-7},{-4,-7},{-6,-6},{-4,-6}}) z(level, b, p[0], 0, p[1], Blocks.SPRUCE_FENCE.defaultBlockState());
		z(level, b, -5, 0, -6, Blocks.PINK_CARPET.defaultBlockState());

		// 6) Tafels van beide partijen en banken voor het publiek.
		for (int x = 3; x <= 5; x++) {
			z(level, b, x, 0, -4, Blocks.SPRUCE_PLANKS.defaultBlockState()); z(level, b, x, 1, -4, Blocks.LIGHT_GRAY_CARPET.defaultBlockState());
			z(level, b, -x, 0, -4, Blocks.SPRUCE_PLANKS.defaultBlockState()); z(level, b, -x, 1, -4, Blocks.PINK_CARPET.defaultBlockState());
		}
		for (int z : new int[]{3, 5, 7, 9}) for (int x = 2; x <= 6; x++) { var tr = Blocks.SPRUCE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH); z(level, b, x, 0, z, tr); z(level, b, -x, 0, z, tr); }

		// 7) Lantaarns en bloempotten, binnen en bij de ingang.
		z(level, b, -3, 2, -7, Blocks.LANTERN.defaultBlockState());
		z(level, b, 3, 2, -7, Blocks.LANTERN.defaultBlockState());
		for (int[] p : new int[][]{{-7, 10}, {7, 10}, {-7, -9}, {7, -9}})
			z(level, b, p[0], 0, p[1], Blocks.POTTED_PINK_TULIP.defaultBlockState());
		for (int x : new int[]{-3, 3}) { z(level, b, x, 0, 13, Blocks.SPRUCE_FENCE.defaultBlockState()); z(level, b, x, 1, 13, Blocks.LANTERN.defaultBlockState()); }
	}

	private static void z(ServerLevel level, BlockPos basis, int x, int y, int z, BlockState blok) {
		// Flag 2 sends each change to clients without neighbour updates.
		level.setBlock(basis.offset(x, y, z), blok, 2);
	}

	// ---------- uitstel ----------

	// Uitgestelde taken, uitgevoerd in tick() zodra hun servertick bereikt is.

	private record Later(long tick, Runnable wat) {}
	private static final java.util.List<Later> LATER = new java.util.ArrayList<>();

	/**
	 * The delay counts server ticks from now; 30 ticks is 1.5 seconds at the usual 20 ticks per
	 * second.
	 */
	static synchronized void later(MinecraftServer server, int ticks, Runnable wat) {
		LATER.add(new Later(server.getTickCount() + ticks, wat));
	}

	static void tick(ServerTickEvent.Post event) {
		java.util.List<Runnable> nu = new java.util.ArrayList<>();
		synchronized (Rechtbank.class) {
			var it = LATER.iterator();
			while (it.hasNext()) {
				Later de = it.next();
				if (event.getServer().getTickCount() >= de.tick()) { nu.add(de.wat()); it.remove(); }
			}
		}
		// Due tasks are collected under the lock and run only after it is released. A task can
		// therefore call later() again without changing the list mid-iteration. Such a new task
		// runs on a following tick at the earliest.
		nu.forEach(Runnable::run);
	}
}
