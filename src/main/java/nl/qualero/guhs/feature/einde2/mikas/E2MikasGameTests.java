/*
 * Game tests for four End-island features: the Ender Mika that steals one Kaas Knabbel, the
 * Kaasmijt and its hik effect, the Schuilguh in its box, and the Schuildoos container block. Each
 * test builds a scene in the shared KAMER template with the static helpers, which give a survival
 * mock player with an empty inventory and a Mika homed on MIDDEN. It then checks at once, after
 * fixed delays with runAfterDelay, or by polling with succeedWhen until every assertion passes or
 * the timeout runs out. Per-tick callbacks move the player's gaze or record heights. Tests that
 * create a player remove it with weg before they report success.
 */
package nl.qualero.guhs.feature.einde2.mikas;

import java.util.List;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.entity.MikaEntity;
import nl.qualero.guhs.entity.Mikas;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhDex;
import nl.qualero.guhs.registry.ModItems;

/**
 * Game tests voor Einde 2: de Ender Mika, de Kaasmijt, de Schuilguh en de
 * Schuildoos.
 */
public class E2MikasGameTests {

	/**
	 * Name of the structure template that every test in this class runs in.
	 */
	private static final String KAMER = "einde2_mikas_test_kamer";
	/**
	 * Relative centre of the room. Mikas are homed here and the knabbel counting box is centred on
	 * it, so it is always turned into world coordinates with absolutePos.
	 */
	private static final BlockPos MIDDEN = new BlockPos(12, 2, 12);
	/**
	 * Home radius in blocks given to every Mika made by the mika helper. The flit tests check that
	 * the Mika stays inside it.
	 */
	private static final int HONK = 11;

	/**
	 * Makes the mock player, sets survival mode, empties the inventory so later counts start from
	 * zero, and places it on the centre of the block's top face. Yaw 0 makes it face south (+Z),
	 * so anything spawned at a smaller Z starts behind it.
	 */
	static ServerPlayer speler(GameTestHelper helper, BlockPos at) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		p.setGameMode(GameType.SURVIVAL);
		p.getInventory().clearContent();
		BlockPos abs = helper.absolutePos(at);
		p.snapTo(abs.getX() + 0.5, abs.getY(), abs.getZ() + 0.5, 0f, 0f);
		return p;
	}

	/**
	 * Removes each given player from the level at once with reason DISCARDED. Tests call it only
	 * once their assertions have passed.
	 */
	static void weg(GameTestHelper helper, ServerPlayer... players) {
		for (ServerPlayer p : players)
			helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
	}

	/**
	 * Spawns an Ender Mika at a relative position and homes it on the absolute MIDDEN with radius
	 * HONK. vergeetPauzes is called here and again by the tests before each new theft attempt.
	 */
	static EnderMikaEntity mika(GameTestHelper helper, BlockPos at) {
		EnderMikaEntity mika = helper.spawn(E2MikasFeature.ENDER_MIKA.get(), at);
		mika.setHomeTo(helper.absolutePos(MIDDEN), HONK);
		mika.vergeetPauzes();
		return mika;
	}

	static ItemStack knabbels(int n) {
		return new ItemStack(ModItems.KAAS_KNABBELS.get(), n);
	}

	/**
	 * Sums the stack counts of live knabbel item entities in a box around MIDDEN. The one-block
	 * box is inflated by 16, 6 and 16, so it spans about 33 by 13 by 33 blocks. Two dropped stacks
	 * of one count as 2.
	 */
	static int opDeGrond(GameTestHelper helper) {
		int n = 0;
		for (ItemEntity item : helper.getLevel().getEntitiesOfClass(ItemEntity.class,
				new AABB(helper.absolutePos(MIDDEN)).inflate(16, 6, 16), Entity::isAlive))
			if (item.getItem().is(ModItems.KAAS_KNABBELS.get())) n += item.getItem().getCount();
		return n;
	}

	/**
	 * Counts knabbels anywhere in the player's inventory, not just in the hands.
	 */
	static int inZak(ServerPlayer p) {
		return p.getInventory().countItem(ModItems.KAAS_KNABBELS.get());
	}

	// Hij jat één kaasknabbeltje — kijk je twee seconden naar hem, dan laat hij 'm vallen.

	@GuhTest(template = KAMER, batch = "einde2_mikas_kijk", timeoutTicks = 200)
	public static void einde2MikasJatEenKnabbelEnLaatHemVallenAlsJeKijkt(GameTestHelper helper) {
		// The player stands at MIDDEN facing south, and the Mika is seven blocks north, so at
		// first it is not being looked at.
		ServerPlayer p = speler(helper, MIDDEN);
		EnderMikaEntity mika = mika(helper, new BlockPos(12, 2, 5));
		// Checks both the Java class and the Mikas.isMika test, which the message ties to the
		// guhs:mikas tag.
		helper.assertTrue(mika instanceof MikaEntity && Mikas.isMika(mika),
			"a Mika: class and tag guhs:mikas");
		// A non-knabbel stack must make jat return false and leave all 3 diamonds in the hand.
		p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND, 3));
		helper.assertTrue(!mika.jat(p) && p.getMainHandItem().getCount() == 3 && !mika.draagtKnabbel(),
			"it never takes anything but a knabbel");
		// With 5 knabbels in hand, a successful jat must leave 4 and put a stack of exactly 1 in
		// the Mika's main hand, with the player's UUID stored as slachtoffer.
		p.setItemInHand(InteractionHand.MAIN_HAND, knabbels(5));
		helper.assertTrue(mika.jat(p), "it takes a knabbel");
		helper.assertTrue(p.getMainHandItem().getCount() == 4
				&& mika.draagtKnabbel()
				&& mika.getMainHandItem().is(ModItems.KAAS_KNABBELS.get())
				&& mika.getMainHandItem().getCount() == 1
				&& p.getUUID().equals(mika.slachtoffer()),
			"exactly ONE, and it holds it");
		// While it already carries one, a second jat is refused and the count stays at 4.
		helper.assertTrue(!mika.jat(p) && p.getMainHandItem().getCount() == 4,
			"not a second one");
		// While it carries someone's knabbel, the Mika must report that it needs custom
		// persistence.
		helper.assertTrue(mika.requiresCustomPersistence(),
			"it does not despawn with somebody's knabbel");
		// Start tick, kept so the drop can be timed against the two seconds of looking.
		long start = helper.getLevel().getGameTime();
		// The victim looks at it every tick.
		helper.onEachTick(() -> {
			// Turns the player's eyes to the Mika every tick. The isAlive guard stops it after the
			// Mika is gone.
			if (mika.isAlive()) p.lookAt(EntityAnchorArgument.Anchor.EYES, mika.getEyePosition());
		});
		// Polled each tick, and it passes only on the first tick where every assertion holds. So
		// weg runs only once the knabbel has been dropped.
		helper.succeedWhen(() -> {
			helper.assertTrue(!mika.draagtKnabbel(),
				"it still holds the knabbel (stand " + mika.stand() + ")");
			long duur = helper.getLevel().getGameTime() - start;
			// 38 ticks is just under two seconds at 20 ticks a second, so a drop before the Mika
			// has been watched for about that long fails the test.
			helper.assertTrue(duur >= 38 && duur < 400,
				"after two seconds of looking, not sooner: " + duur);
			// Exactly one knabbel must be on the ground, which shows the stolen one was dropped
			// rather than duplicated or kept.
			helper.assertTrue(opDeGrond(helper) == 1 && mika.getMainHandItem().isEmpty(),
				"the knabbel lies on the ground: " + opDeGrond(helper));
			helper.assertTrue(p.getHealth() == p.getMaxHealth(), "nobody got hurt");
			weg(helper, p);
		});
	}

	// Kijk je niet, dan laat hij 'm na twintig tellen toch vallen.

	@GuhTest(template = KAMER, batch = "einde2_mikas_tijd", timeoutTicks = 200)
	public static void einde2MikasLaatHemVallenNaTwintigTellen(GameTestHelper helper) {
		// Same layout as the looking test, but the player never turns toward the Mika.
		ServerPlayer p = speler(helper, MIDDEN);
		EnderMikaEntity mika = mika(helper, new BlockPos(12, 2, 5));
		// Hij vindt ook een knabbeltje in de andere hand.
		p.setItemInHand(InteractionHand.OFF_HAND, knabbels(2));
		// The knabbels are only in the off hand, and jat must take one from there, leaving 1 of 2.
		helper.assertTrue(mika.jat(p) && p.getOffhandItem().getCount() == 1,
			"it also finds the knabbel in the other hand");
		// The carry time is set high in advance, so the test expects the drop to fall between its
		// checks at tick 10 and tick 50 rather than waiting twenty seconds.
		mika.zetDraagTijd(370);
		helper.runAfterDelay(10, () -> {
			// At tick 10 it still carries the knabbel, and stand 1 is the state the message calls
			// showing off its loot.
			helper.assertTrue(mika.draagtKnabbel() && mika.stand() == 1 && opDeGrond(helper) == 0,
				"not looked at: it still shows off its loot");
		});
		// At tick 50 the timer has run out and the knabbel lies on the ground.
		helper.runAfterDelay(50, () -> {
			helper.assertTrue(!mika.draagtKnabbel() && opDeGrond(helper) == 1,
				"twenty seconds are over: the knabbel lies on the ground");
			weg(helper, p);
			helper.succeed();
		});
	}

	// Sla je hem of duw je hem, dan laat hij z'n buit los en flitst hij weg.

	@GuhTest(template = KAMER, batch = "einde2_mikas_mep", timeoutTicks = 100)
	public static void einde2MikasLaatLosAlsJeMeptOfDuwt(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		// The player is three blocks south of MIDDEN and is turned north with yaw 180, toward the
		// Mika.
		ServerPlayer p = speler(helper, new BlockPos(12, 2, 15));
		p.setYRot(180f); // looking north
		EnderMikaEntity mika = mika(helper, MIDDEN);
		p.setItemInHand(InteractionHand.MAIN_HAND, knabbels(6));
		helper.assertTrue(mika.jat(p), "it takes a knabbel");
		// Position and health before the hit, used to measure how far it flits and that the damage
		// took effect.
		Vec3 was = mika.position();
		float leven = mika.getHealth();
		// A 2-point player attack must be accepted and lower the Mika's health.
		helper.assertTrue(mika.hurtServer(level, level.damageSources().playerAttack(p), 2f)
				&& mika.getHealth() < leven,
			"a Mika you can hit");
		helper.assertTrue(!mika.draagtKnabbel() && opDeGrond(helper) == 1,
			"hit: the knabbel lies on the ground");
		// The player stays at full health but gets an upward push of more than 0.2 from the Mika's
		// shove.
		helper.assertTrue(p.getHealth() == p.getMaxHealth()
				&& p.getDeltaMovement().y > 0.2,
			"it shoves back and never hurts: " + p.getDeltaMovement());
		// The flit must move it more than 6 blocks yet keep it within its home radius of 11.
		helper.assertTrue(mika.position().distanceTo(was) > 6 && mika.isWithinHome(),
			"and it flits away: " + mika.position().distanceTo(was));
		// A knockback does the same: it lets go.
		mika.vergeetPauzes();
		// Clears the push left on the player by the first hit before the next theft.
		p.setDeltaMovement(Vec3.ZERO);
		// The count runs 6 to 5 after the first theft, and the first knabbel was dropped rather
		// than returned. This second theft leaves 4.
		helper.assertTrue(mika.jat(p) && p.getMainHandItem().getCount() == 4,
			"it takes another one");
		// A knockback alone, with no damage, must make it drop the knabbel too, giving 2 on the
		// ground.
		mika.knockback(0.5, 1, 0);
		helper.assertTrue(!mika.draagtKnabbel() && opDeGrond(helper) == 2,
			"shoved: it lets go");
		mika.vergeetPauzes();
		helper.assertTrue(mika.jat(p), "and another one");
		// 1000 damage kills it, and the third stolen knabbel must end up on the ground as a third
		// item rather than vanish with it.
		mika.hurtServer(level, level.damageSources().playerAttack(p), 1000f);
		helper.assertTrue(mika.isDeadOrDying() && opDeGrond(helper) == 3
				&& mika.getMainHandItem().isEmpty(),
			"it died: the knabbel is not lost");
		weg(helper, p);
		helper.succeed();
	}

	// Wordt 'ie opgeruimd of gaat 'ie weg, dan komt jouw knabbeltje terug in je zak.

	@GuhTest(template = KAMER, batch = "einde2_mikas_terug", timeoutTicks = 100)
	public static void einde2MikasGeeftTerugVoorHetWeggaat(GameTestHelper helper) {
		// Player at MIDDEN with 5 knabbels. The Mika steals one so the pockets hold 4.
		ServerPlayer p = speler(helper, MIDDEN);
		EnderMikaEntity mika = mika(helper, new BlockPos(12, 2, 5));
		p.setItemInHand(InteractionHand.MAIN_HAND, knabbels(5));
		helper.assertTrue(mika.jat(p) && inZak(p) == 4, "it takes a knabbel");
		// Discarding the Mika must put the knabbel straight back into the inventory, back to 5,
		// with nothing dropped.
		mika.discard();
		helper.assertTrue(inZak(p) == 5 && opDeGrond(helper) == 0,
			"it goes away: the knabbel is back in the pockets: " + inZak(p));

		// And if the victim walks off, you get it back too.
		EnderMikaEntity twee = mika(helper, new BlockPos(12, 2, 5));
		helper.assertTrue(twee.jat(p) && inZak(p) == 4, "the next one takes a knabbel");
		// Moves the player 60 blocks south, well outside the Mika's reach and outside the counting
		// box as well. So inZak reaching 5 is what proves the knabbel came back.
		Vec3 ver = p.position().add(0, 0, 60);
		p.snapTo(ver.x, ver.y, ver.z); // the victim walks away
		helper.succeedWhen(() -> {
			helper.assertTrue(!twee.draagtKnabbel() && inZak(p) == 5 && opDeGrond(helper) == 0,
				"the victim walked off: the knabbel is back in the pockets: " + inZak(p));
			weg(helper, p);
		});
	}

	// Kijk je naar hem, dan flitst hij verlegen naar een ander plekje.

	@GuhTest(template = KAMER, batch = "einde2_mikas_verlegen", timeoutTicks = 100)
	public static void einde2MikasFlitstVerlegenWeg(GameTestHelper helper) {
		// The player stands six blocks south of the Mika and faces south, away from it, so kijker
		// starts as null.
		ServerPlayer p = speler(helper, new BlockPos(12, 2, 18)); // to the south, looking away
		EnderMikaEntity mika = mika(helper, MIDDEN);
		Vec3 was = mika.position();
		// One-element arrays let the tick lambdas change the flag and position, because a local
		// captured by a lambda must be effectively final.
		boolean kijkt[] = {false};
		Vec3 voor[] = new Vec3[1];
		helper.assertTrue(mika.kijker() == null, "the player looks the other way");
		// Blijf kijken zolang 'ie nog bij zijn vorige plek staat.
		helper.onEachTick(() -> {
			// Keeps the eyes on the Mika only while it is within 4 blocks of where it stood when
			// looked at. After it flits further, the player stops following it.
			if (kijkt[0] && mika.position().distanceTo(voor[0]) < 4)
				p.lookAt(EntityAnchorArgument.Anchor.EYES, mika.getEyePosition());
		});
		// After a second he is still there — nobody looks.
		helper.runAfterDelay(20, () -> {
			// At tick 20 it has not been looked at, so it must still be within 5 blocks of its
			// spawn point.
			helper.assertTrue(mika.position().distanceTo(was) < 5,
				"nobody looks: it stays around");
			// Records the spot at the moment of looking, which the flit distance is measured from.
			voor[0] = mika.position();
			p.lookAt(EntityAnchorArgument.Anchor.EYES, mika.getEyePosition());
			helper.assertTrue(mika.bekekenDoor(p), "now the player looks at it");
			kijkt[0] = true;
		});
		// Shortly after being looked at it stands somewhere else.
		helper.runAfterDelay(38, () -> {
			// At tick 38, 18 ticks after the first look, it must stand more than 6 blocks from
			// that spot.
			helper.assertTrue(mika.position().distanceTo(voor[0]) > 6,
				"looked at: it flitted away: " + mika.position().distanceTo(voor[0]));
			helper.assertTrue(mika.isWithinHome(), "inside its honk");
			weg(helper, p);
			helper.succeed();
		});
	}

	// Een handelaar doet niets: steelt niet, flitst niet en is niet te raken.
	// Met setHandelaar(false) is 'ie weer een gewone.

	@GuhTest(template = KAMER, batch = "einde2_mikas_handelaar", timeoutTicks = 100)
	public static void einde2MikasHandelaarDoetNiets(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		ServerPlayer p = speler(helper, new BlockPos(12, 2, 16));
		// Builds the entity NBT by hand, with Handelaar set and a Honk of 4, to test loading a
		// trader from data.
		CompoundTag tag = new CompoundTag();
		tag.putString("id", "guhs:ender_mika");
		tag.putBoolean("Handelaar", true);
		tag.putInt("Honk", 4);
		Vec3 at = Vec3.atBottomCenterOf(helper.absolutePos(MIDDEN));
		// Loads with spawn reason STRUCTURE. The callback places the entity on MIDDEN's bottom
		// centre before it is added to the level.
		Entity e = net.minecraft.world.entity.EntityType.loadEntityRecursive(tag, level,
			EntitySpawnReason.STRUCTURE, en -> {
				en.snapTo(at.x, at.y, at.z, 0f, 0f);
				return en;
			});
		// addFreshEntity must accept it, otherwise the later checks would run on an entity that is
		// not in the world.
		helper.assertTrue(e instanceof EnderMikaEntity && level.addFreshEntity(e), "summoned from NBT");
		EnderMikaEntity mika = (EnderMikaEntity) e;
		mika.vergeetPauzes();
		// Loaded as a trader, it must also be marked persistence-required.
		helper.assertTrue(mika.isHandelaar() && mika.isPersistenceRequired(), "Handelaar: 1b");
		p.setItemInHand(InteractionHand.MAIN_HAND, knabbels(4));
		// magJatten and jat must both refuse, and the player keeps all 4 knabbels.
		helper.assertTrue(!mika.magJatten(p) && !mika.jat(p) && p.getMainHandItem().getCount() == 4,
			"a trader never steals");
		// The damage call must be refused outright and leave its health full.
		helper.assertTrue(!mika.hurtServer(level, level.damageSources().playerAttack(p), 5f)
				&& mika.getHealth() == mika.getMaxHealth(),
			"can't be hurt");
		// Both the flit-away and the direct flit to a point 5 blocks east must return false.
		helper.assertTrue(!mika.flitsWeg(p) && !mika.flits(at.x + 5, at.y, at.z),
			"never teleports");
		p.lookAt(EntityAnchorArgument.Anchor.EYES, mika.getEyePosition());
		// After 50 ticks of being looked at, it must still be within 0.5 blocks of where it was
		// loaded.
		helper.runAfterDelay(50, () -> {
			helper.assertTrue(mika.position().distanceTo(at) < 0.5
					&& p.getMainHandItem().getCount() == 4,
				"looked at for a while: it stands where it stood");
			// The test expects the home at the spot it was loaded at, which is MIDDEN.
			helper.assertTrue(mika.hasHome()
					&& mika.getHomePosition().equals(helper.absolutePos(MIDDEN)),
				"its honk is where it was put down");
			// Back to an ordinary one: it may steal again.
			mika.setHandelaar(false);
			helper.assertTrue(!mika.isHandelaar() && mika.magJatten(p),
				"an ordinary one again");
			weg(helper, p);
			helper.succeed();
		});
	}

	// De Mika sluipt achter een Kaasmijt aan en laat de knabbels dan met rust; is de
	// Kaasmijt weg, dan komt hij van achteren en jat er een.

	@GuhTest(template = KAMER, batch = "einde2_mikas_sluip", timeoutTicks = 400)
	public static void einde2MikasSluiptVanAchterenMaarNietMetEenKaasmijt(GameTestHelper helper) {
		ServerPlayer p = speler(helper, MIDDEN);
		// The player holds 3 knabbels at MIDDEN and faces south. The Mika is seven blocks north
		// and the Kaasmijt three blocks west of the Mika.
		p.setItemInHand(InteractionHand.MAIN_HAND, knabbels(3));
		EnderMikaEntity mika = mika(helper, new BlockPos(12, 2, 5));
		KaasmijtEntity mijt = helper.spawn(E2MikasFeature.KAASMIJT.get(), new BlockPos(9, 2, 5));
		// Keeps the Kaasmijt from despawning during the first 80 ticks of the test.
		mijt.setPersistenceRequired(); // kept for the test
		helper.runAfterDelay(80, () -> {
			// After 80 ticks the Mika must be following this Kaasmijt, stay within 12 blocks of
			// it, and have stolen nothing.
			helper.assertTrue(mika.volgt() == mijt, "it trails after the Kaasmijt");
			helper.assertTrue(!mika.draagtKnabbel()
					&& p.getMainHandItem().getCount() == 3,
				"and leaves the knabbels alone: " + p.getMainHandItem().getCount());
			helper.assertTrue(mika.distanceTo(mijt) < 12,
				"near it: " + mika.distanceTo(mijt));
			// Take the Kaasmijt away, put the player back and the Mika behind him.
			mijt.discard();

			// Removes any HIK the player picked up near the Kaasmijt and puts it back at floor
			// height, in case the hik hop lifted it.
			p.removeEffect(E2MikasFeature.HIK);
			p.snapTo(p.getX(), helper.absolutePos(MIDDEN).getY(), p.getZ(), 0, 0);
			Vec3 achter = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(12, 2, 5)));
			// Puts the Mika back seven blocks north, which is behind the south-facing player.
			mika.snapTo(achter.x, achter.y, achter.z);
			mika.vergeetPauzes();
		});
		helper.succeedWhen(() -> {
			helper.assertTrue(helper.getLevel().getGameTime() > 0 && !mijt.isAlive(),
				"the Kaasmijt is still around");
			// Passes once one knabbel is taken, so the count goes from 3 to 2 and the player is
			// recorded as the victim.
			helper.assertTrue(p.getMainHandItem().getCount() == 2
					&& p.getUUID().equals(mika.slachtoffer()),
				"it came up from behind and took one: " + p.getMainHandItem().getCount());
			weg(helper, p);
		});
	}

	// --- spawn rules, buit and the three pages in the GuhDex ------------------------

	@GuhTest(template = KAMER, batch = "einde2_mikas")
	public static void einde2MikasSpawnregelsEnBuit(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		// Each of the three creatures must have a creature page in the GuhDex.
		helper.assertTrue(GuhDex.isCreaturePage(GuhVariant.ENDER_MIKA)
				&& GuhDex.isCreaturePage(GuhVariant.KAASMIJT)
				&& GuhDex.isCreaturePage(GuhVariant.SCHUILGUH),
			"the three Guhdex pages");
		// Op kaaskorst mag hij komen, op steen nooit.
		helper.setBlock(new BlockPos(20, 2, 20), Blocks.STONE);
		BlockPos opKorst = helper.absolutePos(new BlockPos(16, 2, 16));
		BlockPos opSteen = helper.absolutePos(new BlockPos(20, 3, 20));
		// The spawn-rule checks run only off peaceful. The loot check below runs on any
		// difficulty.
		if (level.getDifficulty() != Difficulty.PEACEFUL) {
			boolean ooit = false;
			// 400 random tries. At least one must pass on the template floor, and every try on
			// stone must fail.
			for (int i = 0; i < 400; i++) {
				ooit |= EnderMikaEntity.checkEnderSpawnRules(E2MikasFeature.ENDER_MIKA.get(), level,
					EntitySpawnReason.NATURAL, opKorst, level.getRandom());
				helper.assertTrue(!EnderMikaEntity.checkEnderSpawnRules(E2MikasFeature.ENDER_MIKA.get(),
					level, EntitySpawnReason.NATURAL, opSteen, level.getRandom()),
					"never on ground that is not of the islands");
			}
			helper.assertTrue(ooit, "on kaaskorst it may come");
			// With two nearby, never a third.
			EnderMikaEntity een = mika(helper, new BlockPos(6, 2, 16));
			EnderMikaEntity twee = mika(helper, new BlockPos(6, 2, 18));
			for (int i = 0; i < 200; i++)
				helper.assertTrue(!EnderMikaEntity.checkEnderSpawnRules(E2MikasFeature.ENDER_MIKA.get(),
						level, EntitySpawnReason.NATURAL, opKorst, level.getRandom()),
					"never a third one near two others");
			een.discard();
			twee.discard();
		}

		EnderMikaEntity mika = mika(helper, MIDDEN);
		// The Mika's entity loot table, rolled with the Mika as this-entity, its position as
		// origin, and a generic damage source.
		LootTable table = level.getServer().reloadableRegistries().getLootTable(
			ResourceKey.create(Registries.LOOT_TABLE, Guhs.id("entities/ender_mika")));
		LootParams params = new LootParams.Builder(level)
			.withParameter(LootContextParams.THIS_ENTITY, mika)
			.withParameter(LootContextParams.ORIGIN, mika.position())
			.withParameter(LootContextParams.DAMAGE_SOURCE, level.damageSources().generic())
			.create(LootContextParamSets.ENTITY);
		int kruimels = 0;
		// 200 rolls. Each may yield only Flitskruimels and at most one item in total.
		for (int i = 0; i < 200; i++) {
			List<ItemStack> drops = table.getRandomItems(params);
			int n = 0;
			for (ItemStack s : drops) {
				helper.assertTrue(s.isEmpty() || s.is(E2MikasFeature.FLITSKRUIMEL.get()),
					"only Flitskruimels: " + s);
				n += s.getCount();
			}
			helper.assertTrue(n <= 1, "0 or 1 at a time");
			kruimels += n;
		}
		// A half chance gives about 100 of 200, with a standard deviation near 7. The bounds 51 to
		// 149 are about seven deviations wide, so a correct table practically never fails.
		helper.assertTrue(kruimels > 50 && kruimels < 150,
			"about half the time: " + kruimels);
		mika.discard();
		helper.succeed();
	}

	// --- Kaasmijt: little and scary, never dangerous -------------------------------

	@GuhTest(template = KAMER, batch = "einde2_mikas", timeoutTicks = 300)
	public static void einde2MikasKaasmijtKieteltEnJeHikt(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		ServerPlayer p = speler(helper, MIDDEN);
		// The Kaasmijt starts four blocks north of the player, near enough to tickle it within the
		// timeout.
		KaasmijtEntity mijt = helper.spawn(E2MikasFeature.KAASMIJT.get(), new BlockPos(12, 2, 8));
		// One out of a fruit is not kept: it goes after two minutes.
		KaasmijtEntity oud = Kaasmijten.zet(level,
			Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(3, 2, 20))));
		helper.assertTrue(oud != null && !oud.isPersistenceRequired(),
			"a Kaasmijt out of a fruit is not kept");
		KaasmijtEntity blijver = helper.spawn(E2MikasFeature.KAASMIJT.get(), new BlockPos(5, 2, 20));
		// 2380 ticks is 20 ticks short of two minutes (2400 ticks). So within the timeout the
		// unkept one must despawn while the persistent one stays.
		oud.zetLeeftijd(2380);
		blijver.zetLeeftijd(2380);
		blijver.setPersistenceRequired();
		// A pig that can't walk, to measure how high the hik makes it hop.
		Pig varken = helper.spawn(EntityType.PIG, new BlockPos(18, 2, 18));
		varken.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
		double[] hoogst = {0};
		// Floor height under the pig. Its recorded maximum height above this is the hop height.
		double grond = helper.absolutePos(new BlockPos(18, 2, 18)).getY();
		// Gives the pig 200 ticks of HIK at amplifier 0 after a 20-tick delay.
		helper.runAfterDelay(20, () ->
			varken.addEffect(new MobEffectInstance(E2MikasFeature.HIK, 200, 0)));
		helper.onEachTick(() -> hoogst[0] = Math.max(hoogst[0], varken.getY() - grond));
		// Passes once the player has been tickled and every other condition also holds: the pause
		// blocks another kietel, the hik is at most 160 ticks, nobody is hurt, the hop stays
		// between 0.15 and 1 block, and the unkept Kaasmijt is gone.
		helper.succeedWhen(() -> {
			helper.assertTrue(p.hasEffect(E2MikasFeature.HIK),
				"the Kaasmijt has not tickled yet");
			helper.assertTrue(mijt.pauze() > 0 && !mijt.kietel(p),
				"it pauses before it tickles again");
			helper.assertTrue(p.getEffect(E2MikasFeature.HIK).getDuration() <= 160,
				"the hik lasts eight seconds");
			helper.assertTrue(p.getHealth() == p.getMaxHealth()
					&& varken.getHealth() == varken.getMaxHealth(),
				"harmless");
			helper.assertTrue(hoogst[0] > 0.15 && hoogst[0] < 1.0,
				"the hik is a little hop: " + hoogst[0]);
			helper.assertTrue(!oud.isAlive() && blijver.isAlive(),
				"gone after two minutes, unless it is kept");
			weg(helper, p);
		});
	}

	// Uit een vrucht komt soms een Kaasmijt: ongeveer één op de acht keer.

	@GuhTest(template = KAMER, batch = "einde2_mikas")
	public static void einde2MikasKaasmijtUitEenVrucht(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		ServerPlayer p = speler(helper, new BlockPos(12, 2, 20));
		// All fruit calls use one spot, and any Kaasmijten they make are counted inside a box of 3
		// blocks around it.
		Vec3 plek = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(12, 2, 4)));
		AABB doos = new AABB(plek, plek).inflate(3);
		int ja = 0;
		// 400 calls. Only the first passes a null player. At one in eight, about 50 should
		// succeed, with a deviation near 6.6, so 21 to 99 is a wide margin.
		for (int i = 0; i < 400; i++) {
			if (Kaasmijten.uitVrucht(level, plek, i == 0 ? null : p))
				ja++;
		}
		List<KaasmijtEntity> mijten = level.getEntitiesOfClass(KaasmijtEntity.class, doos);
		helper.assertTrue(ja > 20 && ja < 100, "about one in 8: " + ja + " of 400");
		// Each true result must have produced exactly one Kaasmijt within the box.
		helper.assertTrue(mijten.size() == ja, "one Kaasmijt for every true: "
				+ mijten.size() + " / " + ja);
		mijten.forEach(Entity::discard);
		weg(helper, p);
		helper.succeed();
	}

	// --- Schuilguh: a guh in a box ---------------------------------------------------

	@GuhTest(template = KAMER, batch = "einde2_mikas", timeoutTicks = 100)
	public static void einde2MikasSchuilguhKusjeEnDoosschil(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		ServerPlayer p = speler(helper, new BlockPos(12, 2, 14));
		// A Schuilguh spawned plainly sits on the floor (DOWN), is persistence-required, and is
		// not removed even at a very large far-away value.
		SchuilguhEntity guh = helper.spawn(E2MikasFeature.SCHUILGUH.get(), MIDDEN);
		helper.assertTrue(guh.attachFace() == Direction.DOWN && guh.isPersistenceRequired()
				&& !guh.removeWhenFarAway(10000),
			"it sits and stays");

		// Een stok doet niets.
		p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
		guh.mobInteract(p, InteractionHand.MAIN_HAND);
		helper.assertTrue(!p.hasEffect(MobEffects.LEVITATION)
				&& p.getMainHandItem().getCount() == 1,
			"a stick does nothing");

		// Met een lege hand: een kusje, drie seconden Levitatie.
		p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		guh.mobInteract(p, InteractionHand.MAIN_HAND);
		MobEffectInstance zweef = p.getEffect(MobEffects.LEVITATION);
		helper.assertTrue(zweef != null && zweef.getAmplifier() == 0 && zweef.getDuration() == 60,
			"a kusje: 3 seconds of levitation I: " + zweef);
		helper.assertTrue(p.hasEffect(MobEffects.SLOW_FALLING), "and a soft landing");
		// Not two kusjes in a row.
		p.removeEffect(MobEffects.LEVITATION);
		helper.assertTrue(!guh.kus(p) && !p.hasEffect(MobEffects.LEVITATION),
			"not two kusjes in a row");

		// A knabbel for a Doosschil.
		p.setItemInHand(InteractionHand.MAIN_HAND, knabbels(3));
		// One of 3 knabbels is traded for one Doosschil, and schilGegeven is set.
		guh.mobInteract(p, InteractionHand.MAIN_HAND);
		helper.assertTrue(p.getMainHandItem().getCount() == 2
				&& p.getInventory().countItem(E2MikasFeature.DOOSSCHIL.get()) == 1
				&& guh.schilGegeven(),
			"a knabbel for a doosschil");
		// Only one a day: the second knabbel stays in your hand.
		guh.mobInteract(p, InteractionHand.MAIN_HAND);
		helper.assertTrue(p.getMainHandItem().getCount() == 2
				&& p.getInventory().countItem(E2MikasFeature.DOOSSCHIL.get()) == 1,
			"only one a day: the second knabbel stays in the hand");
		// vergeetSchil stands in for the next day and lets a second trade go through, leaving 1
		// knabbel and 2 Doosschillen.
		guh.vergeetSchil(); // a day later
		guh.mobInteract(p, InteractionHand.MAIN_HAND);
		helper.assertTrue(p.getMainHandItem().getCount() == 1
				&& p.getInventory().countItem(E2MikasFeature.DOOSSCHIL.get()) == 2,
			"the next day: another one");
		// The daily trade is reset again, so the refusal after the hit comes from the shut lid and
		// not from the one-a-day limit.
		guh.vergeetSchil();

		// He can't be hurt, but a hit shuts his lid for a while: no kusje, no Doosschil.
		helper.assertTrue(!guh.hurtServer(level, level.damageSources().playerAttack(p), 8f)
				&& guh.getHealth() == guh.getMaxHealth(),
			"can't be hurt");
		// After the hit, stand is 0, and both kus and voer refuse while the last knabbel stays in
		// hand.
		helper.assertTrue(guh.stand() == 0 && !guh.kus(p)
				&& !guh.voer(p, p.getMainHandItem())
				&& p.getMainHandItem().getCount() == 1,
			"after a fright the lid is shut: no kusje, no schil");
		helper.runAfterDelay(20, () -> {
			// Twenty ticks later the lid is still shut, even with the player two blocks away.
			helper.assertTrue(guh.stand() == 0, "still shut");
			weg(helper, p);
			helper.succeed();
		});
	}

	// --- Schuilguh houdt zich vast: muur en plafond; van dichtbij gaat hij open of gluurt

	@GuhTest(template = KAMER, batch = "einde2_mikas", timeoutTicks = 200)
	public static void einde2MikasSchuilguhHoudtZichVast(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		CompoundTag tag = new CompoundTag();
		tag.putString("id", "guhs:schuilguh");
		// The face comes from NBT as the 3D data value of NORTH. The wall it grips is the block at
		// z 1, just north of it.
		tag.putByte("AttachFace", (byte) Direction.NORTH.get3DDataValue());
		Vec3 at = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 3, 2)));
		Entity e = net.minecraft.world.entity.EntityType.loadEntityRecursive(tag, level,
			EntitySpawnReason.STRUCTURE, en -> {
				// A yaw of 90 is given on purpose. The later yRot check expects the attached box
				// to override it to 0.
				en.snapTo(at.x, at.y, at.z, 90f, 0f); // AttachFace decides how it sits
				return en;
			});
		helper.assertTrue(e instanceof SchuilguhEntity && level.addFreshEntity(e),
			"summoned from NBT");
		SchuilguhEntity muur = (SchuilguhEntity) e;
		// The ceiling one clings to the block above (4,5,3). The far one at (20,2,20) gets a
		// player two blocks south of it.
		SchuilguhEntity plafond = helper.spawn(E2MikasFeature.SCHUILGUH.get(), new BlockPos(4, 4, 3));
		plafond.setAttachFace(Direction.UP);
		SchuilguhEntity ver = helper.spawn(E2MikasFeature.SCHUILGUH.get(), new BlockPos(20, 2, 20));
		// A player next to the far one.
		ServerPlayer p = speler(helper, new BlockPos(20, 2, 18));
		helper.assertTrue(muur.attachFace() == Direction.NORTH, "AttachFace 2 = north");
		helper.runAfterDelay(30, () -> {
			helper.assertTrue(muur.attachFace() == Direction.NORTH
					&& muur.blockPosition().equals(helper.absolutePos(new BlockPos(2, 3, 2))),
				"it holds on to the wall");
			helper.assertTrue(plafond.attachFace() == Direction.UP
					&& plafond.blockPosition().equals(helper.absolutePos(new BlockPos(4, 4, 3))),
				"and to the ceiling");
			// Both must end up with yaw 0 whatever rotation they were given.
			helper.assertTrue(muur.getYRot() == 0 && plafond.getYRot() == 0,
				"the box decides how it sits");
			// Far away: shut. A player next to it: open. A little further off: it peeks.
			helper.assertTrue(muur.stand() == 0 && ver.stand() == 2,
				"far away: shut; a player next to it: open");
			helper.assertTrue(muur.canBeCollidedWith(p),
				"a box you can stand on");
			// Move the player a little off and take away the wall and the ceiling.
			p.snapTo(p.getX(), p.getY(), p.getZ() - 4);
			helper.setBlock(new BlockPos(2, 3, 1), Blocks.AIR);
			helper.setBlock(new BlockPos(4, 5, 3), Blocks.AIR);
		});
		// At tick 50, at that larger distance, the far one must peek (stand 1).
		helper.runAfterDelay(50, () ->
			helper.assertTrue(ver.stand() == 1, "a player a little further off: it peeks"));
		helper.runAfterDelay(90, () -> {
			// With its wall gone, the wall one must drop one block to (2,2,2) and sit on the
			// floor. The ceiling one must take another face and stay alive.
			helper.assertTrue(muur.attachFace() == Direction.DOWN
					&& muur.blockPosition().equals(helper.absolutePos(new BlockPos(2, 2, 2))),
				"no wall left: it sank to the floor: " + muur.attachFace() + " "
					+ muur.blockPosition());
			helper.assertTrue(plafond.attachFace() != Direction.UP && plafond.isAlive(),
				"the ceiling one took hold of something else: " + plafond.attachFace());
			weg(helper, p);
			helper.succeed();
		});
	}

	// --- Schuildoos: 27 holding slots, never itself, one box on the ground -----------

	@GuhTest(template = KAMER, batch = "einde2_mikas")
	public static void einde2MikasSchuildoosHoudtZijnInhoud(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		ServerPlayer p = speler(helper, new BlockPos(12, 2, 14));
		BlockPos plek = new BlockPos(12, 2, 12);
		// The schuildoos recipe must be registered with the recipe manager.
		helper.assertTrue(level.getServer().getRecipeManager()
				.byKey(ResourceKey.create(Registries.RECIPE, Guhs.id("schuildoos"))).isPresent(),
			"its recipe");
		helper.setBlock(plek, E2MikasFeature.SCHUILDOOS.get());
		helper.assertTrue(level.getBlockEntity(helper.absolutePos(plek)) instanceof SchuildoosBlockEntity,
			"a block entity");
		SchuildoosBlockEntity doos =
			(SchuildoosBlockEntity) level.getBlockEntity(helper.absolutePos(plek));
		helper.assertTrue(doos.getContainerSize() == 27, "27 slots");
		// Slot 0 gets 16 knabbels and slot 26 gets 3 diamonds, 19 items in total, which the item's
		// contents are later checked against.
		doos.setItem(0, knabbels(16));
		doos.setItem(26, new ItemStack(Items.DIAMOND, 3));
		// A Schuildoos never goes into a Schuildoos.
		ItemStack leeg = new ItemStack(E2MikasFeature.SCHUILDOOS_ITEM.get());
		// An empty Schuildoos item is refused by its own container check and by the block entity.
		// An ordinary knabbel is accepted in the same slot.
		helper.assertTrue(!leeg.canFitInsideContainerItems()
				&& !doos.canPlaceItem(5, leeg) && doos.canPlaceItem(5, knabbels(1)),
			"no Schuildoos in a Schuildoos");
		// The menu must refuse the box in slot 5 too. 63 slots is the box's 27 plus the player's
		// 36 inventory slots.
		SchuildoosMenu menu = new SchuildoosMenu(1, p.getInventory(), doos);
		helper.assertTrue(!menu.getSlot(5).mayPlace(leeg) && menu.getSlot(5).mayPlace(knabbels(1))
				&& menu.slots.size() == 63,
			"the menu refuses it too");
		// Closes the menu for the player before the block is broken.
		menu.removed(p);

		// Breaking it: ONE box on the ground, and nothing spills.
		helper.assertTrue(p.gameMode.destroyBlock(helper.absolutePos(plek)), "it breaks");
		List<ItemEntity> items = level.getEntitiesOfClass(ItemEntity.class,
			new AABB(helper.absolutePos(plek)).inflate(3), Entity::isAlive);
		helper.assertTrue(items.size() == 1 && items.get(0).getItem()
					.is(E2MikasFeature.SCHUILDOOS_ITEM.get()),
			"one Schuildoos drops and nothing spills: " + items);
		// The contents ride along in the item's CONTAINER.
		ItemStack vol = items.get(0).getItem().copy();
		items.get(0).discard();
		ItemContainerContents inhoud = vol.get(DataComponents.CONTAINER);
		// The CONTAINER component must hold all 19 items: 16 knabbels and 3 diamonds.
		helper.assertTrue(inhoud != null && inhoud.nonEmptyItemCopyStream().mapToInt(ItemStack::getCount).sum() == 19,
			"the item carries the contents: " + inhoud);

		// Placing it again: the full thing, exactly as it stood.
		p.setItemInHand(InteractionHand.MAIN_HAND, vol);
		BlockPos vloer = helper.absolutePos(new BlockPos(15, 1, 12));
		// Uses the item on the top face of the floor block at (15,1,12). The hit point is the
		// block centre raised by half a block, the middle of that face, so the box is placed in
		// the block above.
		vol.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
			new BlockHitResult(Vec3.atCenterOf(vloer).add(0, 0.5, 0), Direction.UP,
				vloer, false)));
		helper.assertTrue(level.getBlockEntity(vloer.above()) instanceof SchuildoosBlockEntity,
			"placed: " + level.getBlockState(vloer.above()));
		SchuildoosBlockEntity terug = (SchuildoosBlockEntity) level.getBlockEntity(vloer.above());
		// Slots 0 and 26 must come back as they were and slot 1 must stay empty, so the stacks
		// keep their slot positions.
		helper.assertTrue(terug.getItem(0).is(ModItems.KAAS_KNABBELS.get()) && terug.getItem(0).getCount() == 16
				&& terug.getItem(26).is(Items.DIAMOND) && terug.getItem(26).getCount() == 3
				&& terug.getItem(1).isEmpty(),
			"everything is where it was");
		BlockState staat = level.getBlockState(vloer.above());
		// A freshly placed box is closed and faces a horizontal side.
		helper.assertTrue(!staat.getValue(SchuildoosBlock.OPEN)
				&& staat.getValue(SchuildoosBlock.FACING).getAxis().isHorizontal(),
			"lid down, facing a side");

		// In creative it breaks whole too: the full box drops.
		p.setGameMode(GameType.CREATIVE);
		helper.assertTrue(p.gameMode.destroyBlock(vloer.above()), "creative breaks it");
		List<ItemEntity> weer = level.getEntitiesOfClass(ItemEntity.class,
			new AABB(vloer.above()).inflate(3), Entity::isAlive);
		// Exactly one item must drop, and its CONTAINER holds two non-empty stacks, the knabbels
		// and the diamonds.
		helper.assertTrue(weer.size() == 1 && weer.get(0).getItem().has(DataComponents.CONTAINER)
				&& weer.get(0).getItem().get(DataComponents.CONTAINER)
					.nonEmptyItemCopyStream().count() == 2,
			"creative: the full box drops: " + weer);
		weer.forEach(Entity::discard);
		weg(helper, p);
		helper.succeed();
	}
}
