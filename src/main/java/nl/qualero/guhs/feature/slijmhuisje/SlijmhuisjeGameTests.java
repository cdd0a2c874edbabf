package nl.qualero.guhs.feature.slijmhuisje;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.transfer.item.ItemResource;

import nl.qualero.guhs.entity.GuhSlimeEntity;
import nl.qualero.guhs.feature.techmachine.PlantagebakDeelBlock;
import nl.qualero.guhs.feature.vadskracht.MachineBlock;
import nl.qualero.guhs.feature.vadskracht.Snoet;
import nl.qualero.guhs.feature.vadskracht.TestbronBlock;
import nl.qualero.guhs.feature.vadskracht.VadskrachtFeature;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;

/**
 * Het slijmhuisje: het opgebouwde huisje van basis + 26 delen, de slime die
 * erin moet, één guh slimeball per 900 ticks, en een volle schaal die de
 * productie stilzet.
 */
public class SlijmhuisjeGameTests {
	private static final String BATCH = "slijmhuisje";
	private static final String TUIN = "techklus_test_tuin";
	/**
	 * Position of the core in the garden template. The house extends from here.
	 */
	private static final BlockPos KERN = new BlockPos(6, 2, 4);	// het basisblok

	private static void gelijk(final GameTestHelper helper, final Object verwacht, final Object echt, final String wat) {
		// verwacht must not be null. Boxed ints compare by value through equals.
		helper.assertTrue(verwacht.equals(echt), wat + ": expected " + verwacht + ", got " + echt);
	}

	/** Bouwt het huisje op de tuinvloer; de testbron staat meteen op kracht 5. */
	private static SlijmhuisjeBlockEntity huisje(final GameTestHelper helper) {
		// The core faces north toward the test source, so the house and its cushion lie to the
		// south.
		helper.setBlock(KERN, SlijmhuisjeFeature.SLIJMHUISJE.get().defaultBlockState()
				.setValue(MachineBlock.FACING, Direction.NORTH));
		helper.setBlock(KERN.north(), VadskrachtFeature.TESTBRON.get().defaultBlockState()
				.setValue(TestbronBlock.KRACHT, 5));
		// Fails with a ClassCastException if the core's block entity is not a slime house.
		return (SlijmhuisjeBlockEntity) helper.getLevel().getBlockEntity(helper.absolutePos(KERN));
	}

	/** Vangt een echte guh slime van de opgegeven grootte in een item. */
	private static ItemStack slijmItem(final GameTestHelper helper, final int grootte, final String naam) {
		// create may return null, and the assert stops the test before it is used.
		final GuhSlimeEntity slijm = ModEntities.GUH_SLIME.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
		helper.assertTrue(slijm != null, "a guh slime");
		slijm.setSize(grootte, true);
		slijm.setCustomName(Component.literal(naam));
		final ItemStack stack = OpgepakteGuhSlimeItem.van(slijm);
		// The entity is removed so only the item remains.
		slijm.discard();
		return stack;
	}

	/**
	 * Bouwen → trekIn → het huisje werkt → na 900 ticks één bal in de schaal →
	 * leegSchaal geeft die bal.
	 */
	@GuhTest(template = TUIN, batch = BATCH, timeoutTicks = 1100)
	public static void slijmhuisjeMaaktSlijmbal(final GameTestHelper helper) {
		final SlijmhuisjeBlockEntity huisje = huisje(helper);

		// Het complete huisje staat: de basis en de 26 delen, elk met het juiste stuk.
		int delen = 0;
		// 3 × 3 × 3 positions: dx from -1 to 1, dy from 0 to 2, and dz from 0 to 2 to the south.
		// Without the core that leaves 26.
		for (int dx = -1; dx <= 1; dx++)
			for (int dy = 0; dy <= 2; dy++)
				for (int dz = 0; dz <= 2; dz++) {
					if (dx == 0 && dy == 0 && dz == 0) continue;	// de basis staat zelf
					final BlockState s = helper.getBlockState(KERN.offset(dx, dy, dz));
					helper.assertTrue(s.is(SlijmhuisjeFeature.SLIJMHUISJE_DEEL.get()),
							"a piece of the house at " + dx + "," + dy + "," + dz + ": " + s);
					// dz - 1 shifts the depth to -1..1, so the middle row counts as the center
					// piece.
					gelijk(helper, PlantagebakDeelBlock.Stuk.van(dx, dz - 1), s.getValue(SlijmhuisjeDeelBlock.STUK), "which piece");
					delen++;
				}
		gelijk(helper, 26, delen, "26 other blocks");
		// This is dx 0, dy 1, dz 1: the middle of the house, one above the core row.
		gelijk(helper, helper.absolutePos(KERN.south().above()), huisje.kussen(),
				"the cushion is the middle, on top of the base");

		// Eén slime per huisje, en alleen een opgepakte slime.
		final ItemStack stack = slijmItem(helper, 2, "Plakkie");
		helper.assertTrue(huisje.trekIn(stack), "the slime moves in");
		helper.assertTrue(!huisje.trekIn(slijmItem(helper, 1, "Tweede")), "one slime per house");
		helper.assertTrue(!huisje.trekIn(new ItemStack(ModItems.GUH_SLIMEBALL.get())), "a slimeball is no slime");
		gelijk(helper, 2, huisje.grootte(), "it knows the size");
		gelijk(helper, 0, huisje.schaal(), "the bowl is empty");

		// 30 ticks let the source power the house before its state is checked.
		helper.runAfterDelay(30L, () -> {
			helper.assertTrue(huisje.heeftKracht(), "the source powers it");
			helper.assertBlockProperty(KERN, MachineBlock.SNOET, Snoet.WERKT);
			helper.assertTrue(huisje.bezig() && huisje.voortgang() > 0, "it works");
			gelijk(helper, 0, huisje.schaal(), "not yet 45 seconds");
		});

		// Na 900 ticks werk (45 s) ligt er één guh slimeball in de schaal.
		helper.runAfterDelay(940L, () -> {
			// The 940-tick delay covers 900 ticks of work plus the startup and the 30-tick check.
			// It stays below the timeout of 1100.
			gelijk(helper, 1, huisje.schaal(), "one slimeball after 45 seconds");
			helper.assertTrue(helper.getLevel().getBlockEntity(helper.absolutePos(KERN)) == huisje,
					"still the same house");

			// Leeg de schaal: alle ballen eruit.
			final ItemStack ballen = huisje.leegSchaal();
			helper.assertTrue(ballen.is(ModItems.GUH_SLIMEBALL.get()) && ballen.getCount() == 1,
					"the bowl gives a guh slimeball: " + ballen);
			gelijk(helper, 0, huisje.schaal(), "and is empty again");
			helper.succeed();
		});
	}

	/**
	 * Een kleine, een middelbare en een dikke slime gaan in het item en er –
	 * met grootte en naam – weer uit. Daarna een volle schaal: op 16 stopt de
	 * productie, en uitpakken geeft de slime terug en de schaal alle ballen.
	 */
	@GuhTest(template = TUIN, batch = BATCH, timeoutTicks = 200)
	public static void slijmhuisjeSchaalVolEnUitpakken(final GameTestHelper helper) {
		// Opgepakt: grootte en naam zitten in het item zelf.
		for (final int grootte : new int[]{1, 2, 4}) {
			final ItemStack stack = slijmItem(helper, grootte, "Blubbie " + grootte);
			gelijk(helper, grootte, OpgepakteGuhSlimeItem.grootte(stack), "the item knows the size");
			final GuhSlimeEntity terug = OpgepakteGuhSlimeItem.naar(stack, helper.getLevel());
			helper.assertTrue(terug != null, "a slime comes out of the item");
			gelijk(helper, grootte, terug.getSize(), "same size back");
			gelijk(helper, "Blubbie " + grootte, terug.getCustomName() == null ? "" : terug.getCustomName().getString(), "same name back");
		}

		// Een volle schaal pauzeert: zet 'm vrijwel daar.
		final SlijmhuisjeBlockEntity huisje = huisje(helper);
		helper.assertTrue(huisje.trekIn(slijmItem(helper, 4, "Dikkie")), "a big one moves in");
		// The bowl is prefilled to 15, so a single ball fills it.
		huisje.vakken().set(0, ItemResource.of(ModItems.GUH_SLIMEBALL.get()), 15);

		helper.runAfterDelay(30L, () -> {
			helper.assertTrue(huisje.heeftKracht(), "the source powers it");
			// Three more work ticks reach TIJD, which fits well inside the 10-tick wait.
			huisje.voortgang = 897;	// vlak voor de laatste bal
			helper.runAfterDelay(10L, () -> {
				gelijk(helper, 16, huisje.schaal(), "the bowl is full");
				helper.assertBlockProperty(KERN, MachineBlock.SNOET, Snoet.VOL);
				// Set back to 897. If work went on it would pass 900 and add a ball, so still
				// reading 897 proves the pause.
				huisje.voortgang = 897;
				helper.runAfterDelay(10L, () -> {
					gelijk(helper, 16, huisje.schaal(), "a full bowl stays at 16");
					gelijk(helper, 897, huisje.voortgang(), "production paused");

					// Uitpakken: de slime komt terug met grootte en naam, en de schaal geeft alle 16.
					final ItemStack uit = huisje.trekUit();
					gelijk(helper, 4, OpgepakteGuhSlimeItem.grootte(uit), "out it comes, still size 4");
					gelijk(helper, "Dikkie", uit.getHoverName().getString(), "with its name");
					helper.assertTrue(!huisje.heeftSlijm(), "the house is empty");
					// All 16 come back as one stack.
					gelijk(helper, 16, huisje.leegSchaal().getCount(), "the bowl gives all 16");
					helper.succeed();
				});
			});
		});
	}
}
