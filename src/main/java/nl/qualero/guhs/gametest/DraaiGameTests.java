/*
 * Game tests that check that this mod's block states keep their meaning when rotated or mirrored,
 * the way structure placement does it. One test sweeps every registered block whose id starts with
 * "guhs:" and has a property that should turn along. For each state of such a block, kind
 * classifies the properties and check compares the result of rotate and mirror against the vanilla
 * Direction, Rotation and Mirror mappings. A second test pins down hand-picked expected values. A
 * third transforms the positions and states of multi-block parts together through every mirror and
 * rotation pair, and uses delen and controller to confirm the parts still agree on one corner or
 * point back at the origin. Failures are collected as strings and asserted once at the end, so a
 * single run reports every offender.
 */
package nl.qualero.guhs.gametest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import nl.qualero.guhs.block.FryingPanBlock;
import nl.qualero.guhs.block.GuhPortalBlock;
import nl.qualero.guhs.feature.huisje.HuisjeDeelBlock;
import nl.qualero.guhs.feature.huisje.HuisjeFeature;
import nl.qualero.guhs.feature.knabbelspelen.KnabbelspelenBlocks;
import nl.qualero.guhs.feature.knabbelspelen.KnabbelspelenFeature;
import nl.qualero.guhs.feature.knabbelvelden.KnabbelportaalBlock;
import nl.qualero.guhs.feature.knabbelvelden.KnabbelveldenFeature;
import nl.qualero.guhs.feature.safari.rit.SafariPoortBlock;
import nl.qualero.guhs.feature.safari.rit.SafariRitten;
import nl.qualero.guhs.feature.sjoelen.SjoelenBlocks;
import nl.qualero.guhs.feature.sjoelen.SjoelenFeature;
import nl.qualero.guhs.feature.speelgoed.SpeelDeelBlock;
import nl.qualero.guhs.feature.speelgoed.SpeelgoedFeature;
import nl.qualero.guhs.feature.speelgoed.TunnelBlock;
import nl.qualero.guhs.registry.ModBlocks;

/**
 * Controleert dat de guhs-blokken meedraaien en meespiegelen.
 */
public class DraaiGameTests {

	/**
	 * These names feed the GuhTest annotations; none of the tests place blocks, so each one runs
	 * in the empty template.
	 */
	private static final String BATCH = "draai";
	private static final String EMPTY = "empty";

	/** De horizontale richtingen met de naam van hun zijkant-eigenschap. */
	private static final Map<Direction, String> SIDES = Map.of(
		Direction.NORTH, "north", Direction.EAST, "east",
		Direction.SOUTH, "south", Direction.WEST, "west");

	/** Blokken die alleen op draaien worden gecontroleerd, niet op spiegelen. */
	private static final Set<String> NIET_SPIEGELEN = Set.of("guhs:slee_rail");

	/**
	 * Only the three non-identity quarter turns are listed here; rotaties appends NONE for the
	 * part tests.
	 */
	private static final net.minecraft.world.level.block.Rotation[] DRAAIEN = {
		Rotation.CLOCKWISE_90, Rotation.CLOCKWISE_180, Rotation.COUNTERCLOCKWISE_90};
	private static final Mirror[] SPIEGELS = {Mirror.FRONT_BACK, Mirror.LEFT_RIGHT};

	/**
	 * Loopt alle guhs-blokken langs met een richting, as, zijkant of stand, en
	 * controleert elke mogelijke toestand.
	 */
	@GuhTest(template = EMPTY, batch = BATCH)
	public static void draaiAlleGuhsBlokkenDraaienMee(GameTestHelper helper) {
		// Holds at most one message per failing block, in the form "id reason".
		List<String> fouten = new ArrayList<>();
		// Counts the blocks that have at least one property that must turn; it is used as a sanity
		// floor below.
		int bekeken = 0;
		for (var block : BuiltInRegistries.BLOCK) {
			String id = BuiltInRegistries.BLOCK.getKey(block).toString();
			// Vanilla and other namespaces are skipped.
			if (!id.startsWith("guhs:")) continue;

			boolean relevant = false;
			for (var p : block.getStateDefinition().getProperties()) {
				// This is true as soon as any property has a non-null kind; the |= keeps it set
				// once it is set.
				relevant |= kind(p) != null;
			}
			if (!relevant) continue;
			bekeken++;

			String fout = null;
			// Alle mogelijke toestanden; de eerste fout telt
			for (BlockState state : block.getStateDefinition().getPossibleStates()) {
				// For ids in NIET_SPIEGELEN, check is told to skip the mirror comparisons, so only
				// the clockwise turn is verified.
				fout = check(state, !NIET_SPIEGELEN.contains(id));
				// The scan stops at the first failing state, so a broken block adds one entry
				// rather than one per state.
				if (fout != null) break;
			}
			if (fout != null) fouten.add(id + " " + fout);
		}

		// Guards against the sweep passing while checking nothing, for example if the id prefix or
		// kind detection stopped matching; more than 20 blocks must qualify.
		helper.assertTrue(bekeken > 20,
			"the sweep found guhs blocks with a direction property: " + bekeken);
		helper.assertTrue(fouten.isEmpty(),
			fouten.size() + " blocks don't turn along: " + String.join("; ", fouten));
		helper.succeed();
	}

	/**
	 * Losse voorbeelden met een bekende uitkomst.
	 */
	@GuhTest(template = EMPTY, batch = BATCH)
	public static void draaiVoorbeelden(GameTestHelper helper) {
		// Richting
		BlockState pan = ModBlocks.FRYING_PAN.get().defaultBlockState()
			.setValue(FryingPanBlock.FACING, Direction.NORTH);
		// The vanilla clockwise quarter turn maps NORTH to EAST.
		helper.assertTrue(pan.rotate(Rotation.CLOCKWISE_90).getValue(FryingPanBlock.FACING)
				== Direction.EAST, "the frying pan turns north -> east");
		// LEFT_RIGHT flips along the north–south line, so NORTH becomes SOUTH.
		helper.assertTrue(pan.mirror(Mirror.LEFT_RIGHT).getValue(FryingPanBlock.FACING)
				== Direction.SOUTH, "and mirrors north -> south");

		// As
		BlockState portaal = ModBlocks.GUH_PORTAL.get().defaultBlockState()
			.setValue(GuhPortalBlock.AXIS, Direction.Axis.X);
		// A quarter turn swaps the horizontal axes.
		helper.assertTrue(portaal.rotate(Rotation.CLOCKWISE_90)
				.getValue(GuhPortalBlock.AXIS) == Direction.Axis.Z, "the guh portal turns x -> z");
		// A half turn leaves an axis unchanged.
		helper.assertTrue(portaal.rotate(Rotation.CLOCKWISE_180)
				.getValue(GuhPortalBlock.AXIS) == Direction.Axis.X, "and stays x after half a turn");

		// Zijkanten
		var tunnel = SpeelgoedFeature.TUNNEL.get().defaultBlockState()
			.setValue(TunnelBlock.NOORD, TunnelBlock.Kant.INGANG)
			.setValue(TunnelBlock.OOST, TunnelBlock.Kant.OPEN)
			.setValue(TunnelBlock.ZUID, TunnelBlock.Kant.DICHT)
			.setValue(TunnelBlock.WEST, TunnelBlock.Kant.DICHT)
			.setValue(TunnelBlock.AXIS, Direction.Axis.Z);
		// Each side value should move one side clockwise: north's INGANG goes to east, east's OPEN
		// to south, and the two DICHT values to west and north, while axis Z becomes X.
		BlockState t = tunnel.rotate(Rotation.CLOCKWISE_90);
		helper.assertTrue(t.getValue(TunnelBlock.OOST) == TunnelBlock.Kant.INGANG
				&& t.getValue(TunnelBlock.ZUID) == TunnelBlock.Kant.OPEN
				&& t.getValue(TunnelBlock.WEST) == TunnelBlock.Kant.DICHT
				&& t.getValue(TunnelBlock.NOORD) == TunnelBlock.Kant.DICHT
				&& t.getValue(TunnelBlock.AXIS) == Direction.Axis.X,
			"the tunnel's sides go round with it: " + t);

		// FRONT_BACK swaps east and west but leaves north and south, so east's OPEN ends up on
		// west and north keeps INGANG.
		BlockState tm = tunnel.mirror(Mirror.FRONT_BACK);
		helper.assertTrue(tm.getValue(TunnelBlock.WEST) == TunnelBlock.Kant.OPEN
				&& tm.getValue(TunnelBlock.OOST) == TunnelBlock.Kant.DICHT
				&& tm.getValue(TunnelBlock.NOORD) == TunnelBlock.Kant.INGANG,
			"the mirrored tunnel opens to the west: " + tm);

		// Een gespiegelde sjoelbak nummert zijn delen andersom, een gedraaide niet
		var kop = SjoelenFeature.KOP.get().defaultBlockState().setValue(SjoelenBlocks.DEEL, 1);
		// The expected values trace DEEL 1 to 3 under a mirror and leave it at 1 under a turn.
		helper.assertTrue(
			kop.mirror(Mirror.LEFT_RIGHT).getValue(SjoelenBlocks.DEEL) == 3,
			"a mirrored sjoelbak numbers its blocks the other way");
		helper.assertTrue(
			kop.rotate(Rotation.CLOCKWISE_90).getValue(SjoelenBlocks.DEEL) == 1,
			"but a turned one doesn't");

		// Een gespiegeld blik schuift naar de andere kant
		var blik = KnabbelspelenFeature.BLIK.get().defaultBlockState()
			.setValue(KnabbelspelenBlocks.Blik.SCHUIF, KnabbelspelenBlocks.Schuif.LINKS);
		// FRONT_BACK is expected to turn LINKS into RECHTS.
		helper.assertTrue(
			blik.mirror(Mirror.FRONT_BACK).getValue(KnabbelspelenBlocks.Blik.SCHUIF)
				== KnabbelspelenBlocks.Schuif.RECHTS,
			"a mirrored tin shifts to the other side");

		helper.succeed();
	}

	/**
	 * Elk deel van een groot blok moet na elke draai en spiegeling nog bij
	 * dezelfde hoek of controller uitkomen.
	 */
	@GuhTest(template = EMPTY, batch = BATCH)
	public static void draaiDelenVindenElkaar(GameTestHelper helper) {
		List<String> fouten = new ArrayList<>();

		// Both horizontal axes are covered; parts are laid out toward EAST on X and toward SOUTH
		// on Z.
		for (Direction.Axis as : new Direction.Axis[] {Direction.Axis.X, Direction.Axis.Z}) {
			Direction langs = as == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
			// The positions are transformed about the origin, so this off-origin base moves as
			// well, and the corner lookup has to follow it.
			BlockPos basis = new BlockPos(1, 0, 2);

			// Knabbelportaal: 2x2
			List<BlockPos> posities = new ArrayList<>();
			List<BlockState> states = new ArrayList<>();
			for (int deel = 0; deel < 4; deel++) {
				// Bit 0 of deel picks the column along langs and bit 1 picks the row; for example,
				// deel 3 on axis X sits at (2,1,2).
				posities.add(basis.relative(langs, deel & 1).above(deel >> 1));
				states.add(KnabbelveldenFeature.PORTAAL.get().defaultBlockState()
					.setValue(KnabbelportaalBlock.AS, as)
					.setValue(KnabbelportaalBlock.DEEL, deel));
			}
			// The corner comes from KnabbelportaalBlock::basis, and each part's number is its DEEL
			// value.
			delen(fouten, "knabbelportaal " + as, posities, states,
				KnabbelportaalBlock::basis, s -> s.getValue(KnabbelportaalBlock.DEEL));

			// Safaripoort: 4 breed, 6 hoog
			posities = new ArrayList<>();
			states = new ArrayList<>();
			for (int y = 0; y < 6; y++)
				for (int x = 0; x < 4; x++) {
					// The positions come from SafariPoortBlock.deel itself, so hoek must lead
					// every part placed by deel back to one shared corner.
					posities.add(SafariPoortBlock.deel(basis, as, x, y));
					states.add(SafariRitten.POORT.get().defaultBlockState()
						.setValue(SafariPoortBlock.AS, as)
						.setValue(SafariPoortBlock.DEEL_X, x)
						.setValue(SafariPoortBlock.DEEL_Y, y));
				}
			// The number x*10+y is unique for x below 4 and y below 6 (for example 3,5 gives 35),
			// so delen can count all 24 parts as distinct.
			delen(fouten, "safaripoort " + as, posities, states,
				(s, pos) -> SafariPoortBlock.hoek(pos, s), s -> s.getValue(SafariPoortBlock.DEEL_X) * 10
					+ s.getValue(SafariPoortBlock.DEEL_Y));
		}

		// Huisje en speelgoed: elk deel wijst naar de controller op de oorsprong
		for (int x = -3; x <= 3; x++)
			for (int z = -3; z <= 3; z++) {
				// On this 7x7 grid around the origin, DX and DZ are the offsets shifted by 3 into
				// the range 0..6; each part is expected to find its controller at BlockPos.ZERO.
				BlockPos p = new BlockPos(x, 1, z);
				BlockState huis = HuisjeFeature.DEEL.get().defaultBlockState()
					.setValue(HuisjeDeelBlock.DX, x + 3).setValue(HuisjeDeelBlock.DY, 1)
					.setValue(HuisjeDeelBlock.DZ, z + 3);
				controller(fouten, "huisje deel", p, huis, HuisjeDeelBlock::controller);

				// Speelgoed parts only cover the inner 3x3 ring, so their offsets are shifted by 1
				// into the range 0..2.
				if (Math.abs(x) <= 1 && Math.abs(z) <= 1) {
					BlockState speel = SpeelgoedFeature.DEEL.get().defaultBlockState()
						.setValue(SpeelDeelBlock.DX, x + 1).setValue(SpeelDeelBlock.DY, 1)
						.setValue(SpeelDeelBlock.DZ, z + 1);
					controller(fouten, "speelgoed deel", p, speel, SpeelDeelBlock::controller);
				}
			}

		// All multi-block failures are reported together in one message.
		helper.assertTrue(fouten.isEmpty(), String.join("; ", fouten));
		helper.succeed();
	}

	/** Spiegelt en draait een positie rond de oorsprong, zoals een structuur dat doet. */
	private static BlockPos transform(BlockPos p, Rotation r, Mirror m) {
		// The mirror is applied before the rotation, the same order as in the block state
		// overload, so positions and states follow one combined transform. FRONT_BACK negates X
		// and LEFT_RIGHT negates Z.
		BlockPos gespiegeld = switch (m) {
			case FRONT_BACK -> new BlockPos(-p.getX(), p.getY(), p.getZ());
			case LEFT_RIGHT -> new BlockPos(p.getX(), p.getY(), -p.getZ());
			default -> p;
		};
		// BlockPos.rotate turns about the origin; for example, (1,0,2) with CLOCKWISE_90 becomes
		// (-2,0,1).
		return gespiegeld.rotate(r);
	}

	private static BlockState transform(BlockState s, Rotation r, Mirror m) {
		// Mirror first, then rotate, matching the position transform above.
		return s.mirror(m).rotate(r);
	}

	/** Alle draaien, inclusief geen draai. */
	private static List<Rotation> rotaties() {
		// The result is copied into an ArrayList because List.of is immutable; NONE is appended
		// last.
		List<Rotation> out = new ArrayList<>(List.of(DRAAIEN));
		out.add(Rotation.NONE);
		return out;
	}

	/**
	 * Na elke combinatie moeten alle delen dezelfde hoek noemen en elk een
	 * eigen nummer houden.
	 */
	private static void delen(List<String> fouten, String naam, List<BlockPos> posities,
			List<BlockState> states, BiFunction<BlockState, BlockPos, BlockPos> hoek,
			ToIntFunction<BlockState> nummer) {
		// Three mirrors times four rotations gives twelve combinations, and each one is judged on
		// its own.
		for (Mirror m : new Mirror[] {Mirror.NONE, Mirror.FRONT_BACK, Mirror.LEFT_RIGHT}) {
			for (Rotation r : rotaties()) {
				Set<BlockPos> hoeken = new HashSet<>();
				Set<Integer> nummers = new HashSet<>();
				for (int i = 0; i < posities.size(); i++) {
					BlockState s = transform(states.get(i), r, m);
					// The corner is computed from the transformed state at its transformed
					// position, just as a placed structure would present it.
					hoeken.add(hoek.apply(s, transform(posities.get(i), r, m)));
					nummers.add(nummer.applyAsInt(s));
				}
				// A combination passes only if every part names exactly one corner and no two
				// parts share a number; for example, the four portal parts must keep four distinct
				// DEEL values.
				if (hoeken.size() == 1 && nummers.size() == posities.size()) continue;
				fouten.add(naam + " " + r + "/" + m + ": corners " + hoeken + ", "
					+ nummers.size() + " distinct parts");
			}
		}
	}

	/** Het deel moet na elke combinatie naar de oorsprong wijzen; de eerste fout telt. */
	private static void controller(List<String> fouten, String naam, BlockPos p, BlockState s,
			BiFunction<BlockState, BlockPos, BlockPos> controller) {
		for (Mirror m : new Mirror[] {Mirror.NONE, Mirror.FRONT_BACK, Mirror.LEFT_RIGHT}) {
			for (Rotation r : rotaties()) {
				// The controller lookup sees the part as it would look after placement, with state
				// and position transformed together.
				BlockPos c = controller.apply(transform(s, r, m), transform(p, r, m));
				if (!c.equals(BlockPos.ZERO)) {
					fouten.add(naam + " at " + p + " " + r + "/" + m + " points at " + c);
					// Returns at the first wrong combination, so each part contributes at most one
					// message.
					return;
				}
			}
		}
	}

	/** Soort eigenschap die mee moet draaien, of null. */
	static String kind(Property<?> p) {
		// Vertical directions also count; a clockwise turn leaves UP and DOWN unchanged, so they
		// still pass check.
		if (p.getValueClass() == Direction.class) return "dir";
		if (p.getValueClass() == Direction.Axis.class) return "axis";
		// Side properties are matched by name, north through west, and need more than one value.
		// Direction-valued ones with these names are already taken as "dir" above.
		if (SIDES.containsValue(p.getName()) && p.getPossibleValues().size() > 1) return "side";
		// This is the vanilla-style 16-step "rotation" integer, 0 to 15.
		if (p.getName().equals("rotation") && p.getValueClass() == Integer.class
				&& p.getPossibleValues().size() == 16) return "rot16";
		return null;
	}

	/** Geeft een beschrijving van de eerste fout in deze toestand, of null. */
	static String check(BlockState state, boolean spiegelen) {
		BlockState cw;
		BlockState fb;
		BlockState lr;
		// All three transforms are computed inside the try, so a block whose rotate or mirror
		// throws becomes a reported failure instead of aborting the sweep.
		try {
			cw = state.rotate(Rotation.CLOCKWISE_90);
			fb = state.mirror(Mirror.FRONT_BACK);
			lr = state.mirror(Mirror.LEFT_RIGHT);
		} catch (RuntimeException e) {
			return "throws " + e + " for " + state;
		}

		for (Property<?> p : state.getProperties()) {
			String kind = kind(p);
			if (kind == null) continue;
			switch (kind) {
				case "dir" -> {
					Direction d = (Direction) state.getValue(p);
					// Directions are enum constants, so comparing them by identity is exact.
					if (cw.getValue(p) != Rotation.CLOCKWISE_90.rotate(d)) {
						return "rotate " + p.getName() + "=" + d + " -> " + cw.getValue(p);
					}
					if (spiegelen && (fb.getValue(p) != Mirror.FRONT_BACK.mirror(d)
							|| lr.getValue(p) != Mirror.LEFT_RIGHT.mirror(d))) {
						return "mirror " + p.getName() + "=" + d + " -> " + fb.getValue(p) + "/"
							+ lr.getValue(p);
					}
				}
				case "axis" -> {
					Direction.Axis a = (Direction.Axis) state.getValue(p);
					// A clockwise turn swaps X and Z and keeps Y.
					Direction.Axis want = a == Direction.Axis.X ? Direction.Axis.Z
						: a == Direction.Axis.Z ? Direction.Axis.X : a;
					if (cw.getValue(p) != want) {
						return "rotate " + p.getName() + "=" + a + " -> " + cw.getValue(p);
					}
					// Mirroring never changes an axis, so both mirrored states must keep the value
					// a.
					if (spiegelen && (fb.getValue(p) != a || lr.getValue(p) != a)) {
						return "mirror " + p.getName() + "=" + a + " -> " + fb.getValue(p) + "/"
							+ lr.getValue(p);
					}
				}
				case "side" -> {
					// De waarde moet mee naar de eigenschap van de nieuwe zijkant
					Direction d = Direction.byName(p.getName());
					Object v = state.getValue(p);
					var def = state.getBlock().getStateDefinition();
					Property<?> naCw = def.getProperty(SIDES.get(d.getClockWise()));
					Property<?> naFb = def.getProperty(SIDES.get(Mirror.FRONT_BACK.mirror(d)));
					Property<?> naLr = def.getProperty(SIDES.get(Mirror.LEFT_RIGHT.mirror(d)));
					// A missing target property also fails, because the value has nowhere to go.
					if (naCw == null || !v.equals(cw.getValue(naCw))) {
						return "rotate side " + p.getName() + "=" + v + " not on "
							+ (naCw == null ? "?" : naCw.getName()) + " in " + cw;
					}
					if (spiegelen && (naFb == null || !v.equals(fb.getValue(naFb))
							|| naLr == null || !v.equals(lr.getValue(naLr)))) {
						return "mirror side " + p.getName() + "=" + v + " in " + fb + " / " + lr;
					}
				}
				case "rot16" -> {
					int r = (Integer) state.getValue(p);
					// A quarter turn adds 4 of the 16 steps and wraps around, so 14 becomes 2.
					if ((Integer) cw.getValue(p) != (r + 4) % 16) {
						return "rotate rotation=" + r + " -> " + cw.getValue(p);
					}
					if (spiegelen && ((Integer) fb.getValue(p) != Mirror.FRONT_BACK.mirror(r, 16)
							|| (Integer) lr.getValue(p) != Mirror.LEFT_RIGHT.mirror(r, 16))) {
						return "mirror rotation=" + r + " -> " + fb.getValue(p) + "/"
							+ lr.getValue(p);
					}
				}
				default -> {
				}
			}
		}
		// Null means every relevant property of this state passed.
		return null;
	}
}
