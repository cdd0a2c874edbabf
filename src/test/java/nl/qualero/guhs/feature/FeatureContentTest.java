/*
 * Drives every block, item and creature of the mod whose class sits in a feature subpackage not
 * listed in ANDEREN through a player's basic actions, then checks two multiblock behaviours
 * directly. All tests run on one server started once before them. The sweep tests collect each
 * failure as a short stack trace instead of stopping at the first, so one run reports every broken
 * entry. Each sweep ends by asserting a minimum count, so a filter that matches almost nothing
 * cannot pass. Every test cleans up the blocks, entities, held item and open menu it touched,
 * because all tests share the same level and player.
 */
package nl.qualero.guhs.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.centrale.CentraleFeature;
import nl.qualero.guhs.feature.techbeurs.TechbeursFeature;
import nl.qualero.guhs.feature.techbeurs.VadslampBlockEntity;
import nl.qualero.guhs.feature.vadskracht.VadskrachtFeature;
import nl.qualero.guhs.registry.ModBlocks;
import nl.qualero.guhs.registry.ModEntities;

/** The blocks, items and creatures of the features outside Vadsrijk, Einde2, the safari, the park, bouwhulp and erfenis, used as a player would. */
class FeatureContentTest {
	/**
	 * Feature subpackage names whose content vanHier excludes; each is compared with the first
	 * package segment after nl.qualero.guhs.feature.
	 */
	private static final Set<String> ANDEREN = Set.of("vadsrijk", "einde2", "safari", "park", "bouwhulp", "erfenis");
	/**
	 * Shared by every test, so one level and one player: each test must undo its own changes.
	 */
	private static StandInServer server;

	@BeforeAll
	static void start() {
		// Set before start so the server uses target/run as its game directory.
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	/** Whether the class belongs to one of these features. */
	private static boolean vanHier(Class<?> c) {
		// Worked cases: nl.qualero.guhs.feature.techbeurs.X gives pkg techbeurs.X and first
		// segment techbeurs, not in ANDEREN, so true; ...feature.safari.X gives false. Blocks or
		// items registered with a plain vanilla class never pass, since their class name lacks the
		// prefix.
		String n = c.getName();
		if (!n.startsWith("nl.qualero.guhs.feature.")) return false;
		String pkg = n.substring("nl.qualero.guhs.feature.".length());
		// A class directly in nl.qualero.guhs.feature leaves no dot in pkg and so gives false;
		// only classes in a subpackage count.
		return pkg.contains(".") && !ANDEREN.contains(pkg.substring(0, pkg.indexOf('.')));
	}

	/**
	 * Builds one failure entry from the label (registry key or kind) and the throwable's stack
	 * trace.
	 */
	private static String fout(Object wat, Throwable t) {
		java.io.StringWriter s = new java.io.StringWriter();
		t.printStackTrace(new java.io.PrintWriter(s));
		String[] regels = s.toString().split("\n");
		// Keeps at most the first eight lines, the exception line and up to seven frames, so the
		// final assertion message stays readable across many failures.
		return wat + ": " + String.join("\n", java.util.Arrays.copyOf(regels, Math.min(8, regels.length)));
	}

	@Test
	void eachBlockCanBePlacedUsedAndBrokenAgain() {
		var level = server.level();
		var p = server.player();
		// Three blocks east of the player; the click below hits the west face, the side facing the
		// player.
		BlockPos plek = p.blockPosition().offset(3, 0, 0);
		List<String> fouten = new ArrayList<>();
		int n = 0;
		for (Block b : BuiltInRegistries.BLOCK) {
			// Only blocks in the mod's namespace whose class passes vanHier are placed and
			// counted.
			if (!BuiltInRegistries.BLOCK.getKey(b).getNamespace().equals(Guhs.MODID) || !vanHier(b.getClass())) continue;
			n++;
			try {
				level.setBlockAndUpdate(plek, b.defaultBlockState());
				level.getBlockState(plek).useWithoutItem(level, p, new BlockHitResult(Vec3.atCenterOf(plek), Direction.WEST, plek, false));
				// Two ticks let scheduled ticks and block entities run, so errors they throw
				// surface inside this try.
				server.tick(2);
			} catch (Throwable t) {
				fouten.add(fout(BuiltInRegistries.BLOCK.getKey(b), t));
			} finally {
				// Removal has its own try, so a failing removal is reported as "(broken)" without
				// hiding an earlier placement error; closing any menu the click opened keeps it
				// from carrying into the next block.
				try {
					level.setBlockAndUpdate(plek, Blocks.AIR.defaultBlockState());
				} catch (Throwable t) {
					fouten.add(fout(BuiltInRegistries.BLOCK.getKey(b) + " (broken)", t));
				}
				p.closeContainer();
			}
		}
		// Guards against the filters silently matching too few blocks.
		assertTrue(n > 50, "blocks: " + n);
		assertTrue(fouten.isEmpty(), fouten.size() + " of " + n + " blocks:\n" + String.join("\n", fouten));
	}

	@Test
	void eachCreatureSpawnsAndLivesItsFirstSeconds() {
		var level = server.level();
		var p = server.player();
		List<String> fouten = new ArrayList<>();
		int n = 0;
		for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
			if (!BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace().equals(Guhs.MODID)) continue;
			Entity e = null;
			try {
				// create may return null.
				e = type.create(level, EntitySpawnReason.COMMAND);
				// The continue still runs the finally, which discards an entity that was created
				// but skipped. vanHier is checked on the created entity's class, not on the type.
				if (e == null || !vanHier(e.getClass())) continue;
				n++;
				// Four blocks east and four south of the player.
				e.snapTo(p.getX() + 4, p.getY(), p.getZ() + 4, 0, 0);
				level.addFreshEntity(e);
				// Twenty ticks, one second of game time, before and after the click let AI and the
				// interaction's effects run inside the try.
				server.tick(20);
				p.interactOn(e, InteractionHand.MAIN_HAND, e.position());
				server.tick(20);
			} catch (Throwable t) {
				fouten.add(fout(BuiltInRegistries.ENTITY_TYPE.getKey(type), t));
			} finally {
				if (e != null) e.discard();
			}
		}
		assertTrue(n > 20, "creatures: " + n);
		assertTrue(fouten.isEmpty(), fouten.size() + " of " + n + " creatures:\n" + String.join("\n", fouten));
	}

	@Test
	void eachItemCanBeUsedInTheAirAndOnABlock() {
		var level = server.level();
		var p = server.player();
		// One below the player's feet and three blocks south; the stone placed here is the surface
		// for useOn.
		BlockPos grond = p.blockPosition().offset(0, -1, 3);
		List<String> fouten = new ArrayList<>();
		int n = 0;
		for (Item item : BuiltInRegistries.ITEM) {
			if (!BuiltInRegistries.ITEM.getKey(item).getNamespace().equals(Guhs.MODID) || !vanHier(item.getClass())) continue;
			n++;
			try {
				ItemStack stack = new ItemStack(item);
				p.setItemInHand(InteractionHand.MAIN_HAND, stack);
				// First use is in the air, with no block targeted.
				stack.use(level, p, InteractionHand.MAIN_HAND);
				server.tick(2);
				level.setBlockAndUpdate(grond, Blocks.STONE.defaultBlockState());
				// A fresh stack, since the first use may have consumed or changed the held one.
				p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
				// The hit is the centre of the stone's top face (centre y + 0.5), on face UP.
				p.getItemInHand(InteractionHand.MAIN_HAND).useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
						new BlockHitResult(Vec3.atCenterOf(grond).add(0, 0.5, 0), Direction.UP, grond, false)));
				server.tick(2);
			} catch (Throwable t) {
				fouten.add(fout(BuiltInRegistries.ITEM.getKey(item), t));
			} finally {
				// Clears a 5 by 5 area from grond up to three blocks above it, removing the stone
				// and whatever the item placed on or near it.
				for (BlockPos b : BlockPos.betweenClosed(grond.offset(-2, 0, -2), grond.offset(2, 3, 2))) level.setBlockAndUpdate(b, Blocks.AIR.defaultBlockState());
				p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
				p.closeContainer();
			}
		}
		assertTrue(n > 20, "items: " + n);
		assertTrue(fouten.isEmpty(), fouten.size() + " of " + n + " items:\n" + String.join("\n", fouten));
	}

	@Test
	void eachNpcKindSpawnsAndAnswersAClick() {
		var level = server.level();
		var p = server.player();
		List<String> fouten = new ArrayList<>();
		// Every kind is tried, without the vanHier filter; all kinds share the GUH_NPC entity type
		// and differ only by setKind.
		for (GuhNpcEntity.Kind kind : GuhNpcEntity.Kind.values()) {
			GuhNpcEntity npc = null;
			try {
				npc = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.COMMAND);
				npc.setKind(kind);
				npc.snapTo(p.getX() + 1, p.getY(), p.getZ(), 0, 0);
				level.addFreshEntity(npc);
				server.tick(20);
				p.interactOn(npc, InteractionHand.MAIN_HAND, npc.position());
				server.tick(20);
			} catch (Throwable t) {
				fouten.add(fout(kind, t));
			} finally {
				if (npc != null) npc.discard();
				p.closeContainer();
			}
		}
		assertTrue(fouten.isEmpty(), fouten.size() + " of " + GuhNpcEntity.Kind.values().length + " NPCs:\n" + String.join("\n", fouten));
	}

	@Test
	void aPoweredVadslampLightsItsRoomAndTakesTheLightsAlongWhenBroken() {
		var level = server.level();
		BlockPos lamp = server.player().blockPosition().offset(20, 1, 20);
		// Test source two blocks north, wire one north, then the lamp, so the wire connects the
		// source to the lamp.
		level.setBlockAndUpdate(lamp.north(2), VadskrachtFeature.TESTBRON.get().defaultBlockState());
		level.setBlockAndUpdate(lamp.north(), ModBlocks.GUH_WIRE.get().defaultBlockState());
		level.setBlockAndUpdate(lamp, TechbeursFeature.VADSLAMP.get().defaultBlockState());
		// Starts empty so the finally has nothing to clear if reading the block entity fails.
		List<BlockPos> lichten = List.of();
		try {
			// Ten ticks for power to reach the lamp and for the lamp to place its lights.
			server.tick(10);
			lichten = ((VadslampBlockEntity) level.getBlockEntity(lamp)).lichten();
			assertTrue(lichten.size() >= 8 && lichten.stream().allMatch(l -> level.getBlockState(l).is(TechbeursFeature.VADSLAMP_LICHT.get())),
					"lights around the lamp: " + lichten);
			// Replacing the lamp with air, not destroyBlock, must still remove every light.
			level.setBlockAndUpdate(lamp, Blocks.AIR.defaultBlockState());
			assertTrue(lichten.stream().noneMatch(l -> level.getBlockState(l).is(TechbeursFeature.VADSLAMP_LICHT.get())), "broken: the lights go");
		} finally {
			// Clears any light left, then the lamp, wire and source at north(0), north(1) and
			// north(2).
			for (BlockPos b : lichten) level.setBlockAndUpdate(b, Blocks.AIR.defaultBlockState());
			for (int i = 0; i < 3; i++) level.setBlockAndUpdate(lamp.north(i), Blocks.AIR.defaultBlockState());
		}
	}

	@Test
	void aMegaKnuffelcentraleSetsItsFourteenParts() {
		var level = server.level();
		BlockPos kern = server.player().blockPosition().offset(-20, 0, 20);
		// Only the core is placed; its parts must be set by the core itself.
		level.setBlockAndUpdate(kern, CentraleFeature.CENTRALE.get().defaultBlockState());
		try {
			int n = 0;
			// Scans an 11 by 11 square on the core's own layer; the 5 × 3 footprint gives 15
			// cells, and minus the core that leaves the expected 14.
			for (BlockPos b : BlockPos.betweenClosed(kern.offset(-5, 0, -5), kern.offset(5, 0, 5))) {
				if (level.getBlockState(b).is(CentraleFeature.DEEL.get())) n++;
			}
			assertEquals(14, n, "the parts of the 5 x 3 centrale");
			// Destroyed without drops; every part in the scanned square must go with the core.
			level.destroyBlock(kern, false);
			for (BlockPos b : BlockPos.betweenClosed(kern.offset(-5, 0, -5), kern.offset(5, 0, 5))) {
				assertFalse(level.getBlockState(b).is(CentraleFeature.DEEL.get()), "breaking the core takes its parts away");
			}
		} finally {
			for (BlockPos b : BlockPos.betweenClosed(kern.offset(-5, 0, -5), kern.offset(5, 0, 5))) level.setBlockAndUpdate(b, Blocks.AIR.defaultBlockState());
		}
	}
}
