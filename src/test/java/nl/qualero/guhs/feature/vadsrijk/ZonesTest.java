/*
 * Tests the Vadsrijk developer commands by sending "/guhs vadsrijk ..." lines to one server that
 * is started once for the whole class. Each test then checks the replies, the entities within 64
 * blocks of the player, the inventory, placed blocks or the payloads sent. All tests share that
 * server and its single player, so state carries over between them. emptyHands runs before each
 * test and naarHuis after it, so every test starts with empty hands and the player at home. Tests
 * that need the player inside the Vadsrijk call binnen first, and tests that spawn things remove
 * them again so counts in later tests stay right.
 */
package nl.qualero.guhs.feature.vadsrijk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.SentPayloads;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.bazen.BazenPlekken;
import nl.qualero.guhs.feature.vadsrijk.imker.ImkerVerhaal;
import nl.qualero.guhs.feature.vadsrijk.imker.MikaImker;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.Z2BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone2.npc.Z2NpcPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.Bevroren;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.Z2WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.loot.Z2Sets;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.JuwelierPayloads;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone4.wereld.Z4WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone5.wereld.Z5WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone6.wereld.Z6WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone7.wereld.Z7WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone8.wezens.Z8WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone9.decor.Z9DecorRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone9.wezens.Z9WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.Z3Contracten;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.Z3WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.Z4WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone5.droom.GrauweDroom;
import nl.qualero.guhs.feature.vadsrijk.zone5.droom.Z5Droom;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.Z5WezensPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.Z5WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone6.raid.Z6RaidLoot;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.MijnBouw;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Z7KerkerPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.baas.Boorkop;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.thuis.SlakjeThuis;

/** The jobs of the Vadsrijk zones, run from the console as the player Dev. */
class ZonesTest {
	/**
	 * The trailing space lets a subcommand be appended directly; V.strip() gives the bare command
	 * that moves the player in or out.
	 */
	private static final String V = "/guhs vadsrijk ";
	/**
	 * Shared by every test, so entities, blocks and player data made by one test stay visible to
	 * the next unless that test removes them.
	 */
	private static StandInServer server;

	@BeforeAll
	static void start() {
		// Set before the server starts, so this run uses target/run as its game directory.
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	@BeforeEach
	void emptyHands() {
		// Needed because items() counts every filled slot; without it, gear left by an earlier
		// test would make the counts in aSetGivesEachOfItsPieces wrong.
		server.player().getInventory().clearContent();
	}

	/** The tests that go into the Vadsrijk leave it again, so the others find the player at home. */
	@AfterEach
	void naarHuis() {
		// The bare command toggles: here it runs only when the player is inside, so it takes him
		// out.
		if (Vadsrijk.in(server.player())) server.command(V.strip());
	}

	/** Into the Vadsrijk as a player goes, so that leaving brings him back where he stood. */
	private static void binnen() {
		// The same toggle as naarHuis, run only when the player is outside, so calling binnen
		// twice never sends him back out.
		if (!Vadsrijk.in(server.player())) server.command(V.strip());
	}

	/**
	 * Arena and build checks look up the Vadsrijk level directly, rather than going through
	 * server.level() as rond does.
	 */
	private static ServerLevel rijk() {
		return Vadsrijk.level(server.server());
	}

	/** The creature types of a zone, by its /zNwezens name. */
	private static Set<EntityType<?>> soorten(String zone) {
		Set<EntityType<?>> s = new HashSet<>();
		// The default branch catches z5wezens and every other name, so a misspelt zone silently
		// yields zone 5's types rather than an error.
		Stream<? extends Map<String, ? extends Supplier<? extends EntityType<?>>>> maps = switch (zone) {
			// Zone 2 counts its critters and zone 3 also counts its adds, so the row and cleanup
			// checks must place and remove those too.
			case "z2wezens" -> Stream.of(Z2WezensRegistry.SOORTEN, Z2WezensRegistry.CRITTERS);
			case "z3wezens" -> Stream.of(Z3WezensRegistry.SOORTEN, Z3WezensRegistry.ADDS, Z3WezensRegistry.CRITTERS);
			case "z4wezens" -> Stream.of(Z4WezensRegistry.SOORTEN);
			case "z7wezens" -> Stream.of(Z7WezensRegistry.SOORTEN);
			case "z8wezens" -> Stream.of(Z8WezensRegistry.SOORTEN);
			case "z9wezens" -> Stream.of(Z9WezensRegistry.SOORTEN);
			default -> Stream.of(Z5WezensRegistry.SOORTEN);
		};
		// Each supplier is resolved with get, which needs the types to be registered; the set
		// drops a type that appears in two maps.
		maps.forEach(m -> m.values().forEach(h -> s.add(h.get())));
		return s;
	}

	/**
	 * Looks in server.level() inside the player's block box grown by 64 in each direction, and
	 * keeps only entities whose type is in the given set.
	 */
	private static List<Entity> rond(Set<EntityType<?>> types) {
		ServerPlayer p = server.player();
		return server.level().getEntitiesOfClass(Entity.class, new AABB(p.blockPosition()).inflate(64),
				e -> types.contains(e.getType()));
	}

	/**
	 * Counts filled slots, not items, so a stack of 16 counts as 1.
	 */
	private static int items() {
		var inv = server.player().getInventory();
		int n = 0;
		for (int i = 0; i < inv.getContainerSize(); i++) if (!inv.getItem(i).isEmpty()) n++;
		return n;
	}

	/**
	 * Each row gives the zone, the creature and the one reply line expected; the count of zone
	 * creatures near the player must rise by exactly one.
	 */
	@ParameterizedTest
	@CsvSource({ "z2wezens, splinterling, vadsrijk.z2wezens.cmd.gespawnd", "z2wezens, sneeuwhaas, vadsrijk.z2wezens.cmd.gespawnd",
			"z3wezens, bladrover, vadsrijk.z3wezens.cmd.gespawnd", "z4wezens, mopperkrab, mopperkrab gemaakt (level 52).",
			"z5wezens, sparringridder, sparringridder gemaakt (level 58)." })
	void aCreatureOfTheZoneSpawnsInFrontOfThePlayer(String zone, String soort, String reply) {
		int voor = rond(soorten(zone)).size();
		assertEquals(List.of(reply), server.command(V + zone + " spawn " + soort));
		assertEquals(voor + 1, rond(soorten(zone)).size());
	}

	/**
	 * Each row gives a command and the start of its only reply; a prefix is used because some
	 * refusals go on to list the valid choices after "Kies uit ".
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = { "z2wezens spawn niemand|vadsrijk.z2wezens.cmd.onbekend",
			"z2wezens affix splinterling niks|niks?", "z3wezens spawn niemand|vadsrijk.z3wezens.cmd.onbekend",
			"z3wezens contract niemand|vadsrijk.z3wezens.cmd.onbekend",
			"z4wezens spawn niemand|Dat ken ik niet: niemand. Kies uit ",
			"z4wezens tp nergens|Onbekend eiland: nergens. Kies uit ", "z5wezens spawn niemand|Onbekend: niemand",
			"z5wezens baas niemand|Onbekende baas: niemand",
			"z5wezens mechaniek zuig|Geen passende zone-5-baas binnen 64 blokken voor 'zuig'.",
			"droom fase 2|Geen Grauwe Droom: eerst /guhs vadsrijk droom start" })
	void anUnknownNameOrAMissingBossIsRefused(String cmd, String reply) {
		// More than one line would mean the command did something besides refusing, so the size is
		// checked first.
		List<String> out = server.command(V + cmd);
		assertEquals(1, out.size(), "one reply: " + out);
		assertTrue(out.get(0).startsWith(reply), out.get(0));
	}

	/**
	 * alle must place at least one of every kind of the zone near the player. opruimen must then
	 * clear every kind in range, so the second check expects an empty list.
	 */
	@ParameterizedTest
	@CsvSource({ "z2wezens", "z3wezens", "z4wezens", "z5wezens", "z7wezens", "z8wezens", "z9wezens" })
	void alleSetsEveryCreatureInARowAndOpruimenTakesThemAway(String zone) {
		server.command(V + zone + " alle");
		Set<EntityType<?>> gezet = new HashSet<>();
		rond(soorten(zone)).forEach(e -> gezet.add(e.getType()));
		// The distinct kinds found are compared, not the entity count, so two of one kind do not
		// make up for a missing kind.
		assertEquals(soorten(zone).size(), gezet.size(), "kinds in the row");
		server.command(V + zone + " opruimen");
		assertEquals(List.of(), rond(soorten(zone)));
	}

	@Test
	void aContractTargetSpawnsAtTheContract() {
		// Uses the first contract id; DOELWITTEN maps it to a target whose type supplier is
		// resolved to compare entity types.
		String id = Z3Contracten.IDS.get(0);
		var type = Z3Contracten.DOELWITTEN.get(id).type().get();
		int voor = rond(Set.of(type)).size();
		assertEquals(List.of("vadsrijk.z3wezens.cmd.contract"), server.command(V + "z3wezens contract " + id));
		assertEquals(voor + 1, rond(Set.of(type)).size());
	}

	/**
	 * jacht answers with the same reply as contract, so the elite is what tells the two commands
	 * apart.
	 */
	@Test
	void aHuntSpawnsTheEliteTargetAtItsLair() {
		String id = Z3Contracten.IDS.get(0);
		var type = Z3Contracten.DOELWITTEN.get(id).type().get();
		assertEquals(List.of("vadsrijk.z3wezens.cmd.contract"), server.command(V + "z3wezens jacht " + id));
		List<VadsrijkMob> elites = new ArrayList<>();
		// Searches the whole level, not the 64-block box, since the lair need not be near the
		// player; the elite check skips plain targets left by aContractTargetSpawnsAtTheContract.
		server.level().getAllEntities().forEach(e -> {
			if (e.getType() == type && e instanceof VadsrijkMob m && m.elite()) elites.add(m);
		});
		assertEquals(1, elites.size());
		// Removed so later hunts still find exactly one elite.
		elites.get(0).discard();
	}

	@Test
	void anEliteGetsTheAffixAsked() {
		// Clearing first makes the new splinterling the only one in range, which the size check of
		// 1 relies on.
		server.command(V + "z2wezens opruimen");
		server.command(V + "z2wezens affix splinterling snel");
		List<Entity> l = rond(Set.of(Z2WezensRegistry.SOORTEN.get("splinterling").get()));
		// The elite must carry exactly the SNEL affix and nothing more.
		assertTrue(l.size() == 1 && l.get(0) instanceof VadsrijkMob m && m.elite() && m.affixen().equals(Set.of(Affix.SNEL)), "" + l);
	}

	@Test
	void aSnelEliteIsNoFasterWhenItIsSetUpAgainOnLoad() {
		// Clearing first makes get(0) the splinterling just made.
		server.command(V + "z2wezens opruimen");
		server.command(V + "z2wezens affix splinterling snel");
		VadsrijkMob m = (VadsrijkMob) rond(Set.of(Z2WezensRegistry.SOORTEN.get("splinterling").get())).get(0);
		// The base speed after SNEL was applied once; setting the mob up again with the same affix
		// must leave it unchanged, not compound it.
		double snel = m.getAttribute(Attributes.MOVEMENT_SPEED).getBaseValue();
		// Loading keeps the saved base speed and then sets the mob up again with its saved affixes.
		m.stelIn(m.mobLevel(), m.element(), m.elite(), Set.of(Affix.SNEL));
		assertEquals(snel, m.getAttribute(Attributes.MOVEMENT_SPEED).getBaseValue(), 1e-9);
	}

	/**
	 * The freeze is cleared with wis afterwards, so later tests do not start with a frozen player.
	 */
	@Test
	void bevrorenFreezesThePlayer() {
		server.command(V + "z2wezens bevroren 40");
		assertTrue(Bevroren.heeft(server.player()));
		Bevroren.wis(server.player());
	}

	/**
	 * Only checks that at least one slot is filled, which is meaningful because emptyHands ran
	 * first.
	 */
	@ParameterizedTest
	@CsvSource({ "z2wezens sieraden", "z3wezens set bloesem", "z3wezens sieraden",
			"z4wezens sieraden", "z4wezens wapens", "z4wezens kristallen", "z5wezens set", "z5wezens wapens",
			"droom loot" })
	void gearAndJewelsGoIntoTheInventory(String cmd) {
		server.command(V + cmd);
		assertTrue(items() > 0, "nothing given by " + cmd);
	}

	/**
	 * Each piece of the crystal set must land in its own slot, so the filled-slot count equals the
	 * set size.
	 */
	@Test
	void aSetGivesEachOfItsPieces() {
		server.command(V + "z2wezens set kristal");
		assertEquals(Z2Sets.KRISTALSET.size(), items());
	}

	/**
	 * Covers both ordinary creatures and bosses such as zilverstaart.
	 */
	@ParameterizedTest
	@CsvSource({ "z2wezens loot splinterling", "z3wezens loot bladrover", "z4wezens loot mopperkrab",
			"z5wezens loot mika_saboteur", "z5wezens loot zilverstaart" })
	void lootOfACreatureOrBossFallsForThePlayer(String cmd) {
		ServerPlayer p = server.player();
		// Coins and nearby dropped items are both recorded before the command, because a loot roll
		// may give either one.
		long munten = Spelers.data(p).munten;
		int buit = server.level().getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(8)).size();
		List<String> out = server.command(V + cmd);
		// The drop search uses the player's bounding box grown by 8, so only items that fell close
		// to him count.
		assertTrue(Spelers.data(p).munten > munten
				|| server.level().getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(8)).size() > buit,
				"no coins and no drop: " + out);
	}

	/**
	 * Each row gives a tool command and the start of its single report line; numbers such as the
	 * spawner counts are fixed by the zone data.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = { "z2wezens spawners|vadsrijk.z2wezens.cmd.spawners",
			"z3wezens spawners|vadsrijk.z3wezens.cmd.spawners", "z3wezens licht|vadsrijk.z3wezens.cmd.licht",
			"z4wezens spawners|20 zone-4-spawners", "z4wezens herlaad|Spawners opnieuw opgebouwd. 20 zone-4-spawners",
			"z5wezens spawners|21 zone-5-spawners", "z5wezens plekken|Zone-5 gevechtsplekken",
			"droom info|Droomwolk 3070, 272, -520", "boot status|boot: ", "z3systemen dag|dag ",
			"z4dieren schildpad route|Ouwe Dobber: route ", "wolkwal ridders|6 Wolkwacht-ridders ",
			"z7stad status|vadsrijk.z7stad.cmd.status",
			"z8beweging reset|vadsrijk.z8beweging.cmd.reset", "z8leven plekken|Ambachtplekken van zone 8:",
			"z8spel stand|z8spel: week ", "z8wapen lijst|0 wapens, 0 in de rij van eer",
			"z9leven plekken|Ambachtplekken van zone 9:", "z9spelen open|alles open: true",
			"z9spullen alles|Alle zone-9-kleren staan in je Kledingkast" })
	void theZoneToolsReport(String cmd, String reply) {
		// Exactly one line is required, so an extra warning or error line also fails the test.
		List<String> out = server.command(V + cmd);
		assertEquals(1, out.size(), "one reply: " + out);
		assertTrue(out.get(0).startsWith(reply), out.get(0));
	}

	/**
	 * Clearing first means the single sparringridder counted afterwards is the one that sparren
	 * set up.
	 */
	@Test
	void sparrenPutsUpTheTrainingKnight() {
		var type = Z5WezensRegistry.SOORTEN.get("sparringridder").get();
		server.command(V + "z5wezens opruimen");
		List<String> out = server.command(V + "z5wezens sparren");
		assertTrue(out.contains("Sparringridder klaar: ontwijk de rode strook, sla niet op het roze schild."), "" + out);
		assertEquals(1, rond(Set.of(type)).size());
	}

	/** A boss of the zone, set down before the player as its arena would. */
	private static Entity baas(EntityType<?> type) {
		// Created with the COMMAND spawn reason, placed 6 blocks east of the player at his height
		// facing yaw 0, and added to the level; the caller must discard it.
		ServerPlayer p = server.player();
		Entity e = type.create(server.level(), EntitySpawnReason.COMMAND);
		e.snapTo(p.getX() + 6, p.getY(), p.getZ(), 0, 0);
		server.level().addFreshEntity(e);
		return e;
	}

	/**
	 * The fase command needs a boss present, so GALMWOLF is placed first and removed afterwards.
	 */
	@Test
	void aBossIsDrivenToItsNextPhase() {
		Entity e = baas(Z2BazenRegistry.GALMWOLF.get());
		assertEquals(List.of("Fase nu 3"), server.command(V + "z2bazen fase 3"));
		e.discard();
	}

	/**
	 * The mechanic picks the nearest zone-5 boss within 64 blocks, so donderbuik is placed 6
	 * blocks away; two lines are expected, the start message and an action bar line.
	 */
	@Test
	void aBossMechanicStartsOnTheNearestBoss() {
		Entity e = baas(Z5WezensRegistry.BAZEN.get("donderbuik").get());
		assertEquals(List.of("zuig gestart.", "[action bar] vadsrijk.z5wezens.db.kussen"),
				server.command(V + "z5wezens mechaniek zuig"));
		e.discard();
	}

	/**
	 * The reply must report a nonzero number of cloud blocks; either PLEK or the block under it
	 * must then be solid.
	 */
	@Test
	void droomBouwBuildsTheDreamCloud() {
		List<String> out = server.command(V + "droom bouw");
		assertTrue(out.get(0).endsWith(" wolkblokken geplaatst (alleen in lucht).") && !out.get(0).startsWith("0 "), "" + out);
		assertTrue(!server.level().getBlockState(Z5Droom.PLEK).isAir() || !server.level().getBlockState(Z5Droom.PLEK.below()).isAir());
	}

	/**
	 * naarHuis left the player at home, so start is refused with the question.
	 */
	@Test
	void droomStartNeedsThePlayerInTheVadsrijk() {
		assertEquals(List.of("Kan niet: ben je in Het Vadsrijk?"), server.command(V + "droom start"));
	}

	/**
	 * Only the last reply line is checked, since giving several mounts can produce more lines
	 * before the summary.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = { "z7rijdier alle|alle vier de zone-7-rijdieren + ",
			"z8rijdier alle|alle drie de zone-8-rijdieren + ", "z9rijdieren alle|Pompoenkoets en Voorleesboek zijn van jou" })
	void theZoneMountsAreGiven(String cmd, String reply) {
		List<String> out = server.command(V + cmd);
		assertTrue(out.get(out.size() - 1).startsWith(reply), "" + out);
	}

	/** Each zone's plek takes the player to that place in the Vadsrijk; gebied then names the area he stands in. */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = { "z2wereld|arena_galmwolf|", "z3wereld|dok_landing|",
			"z4wereld|arena_vliegervanger|z4 gebied z4_wrak,", "z5wereld|academie_kapitein|wijk z5_academie ",
			"z6wereld|bazaar_atelier|gebied z6_saffraanpoort ", "z7wereld|academie|gebied z7_vadswatt ",
			"z8wereld|z8_akker_1|gebied z8_velden ", "z9wereld|z9_01_decor|gebied z9_toren " })
	void plekTakesThePlayerToThePlaceAndGebiedNamesIt(String wereld, String plek, String gebied) {
		// Maps each wereld command to its table of named places, from which the expected position
		// of the plek is taken.
		Map<String, Map<String, BlockPos>> alle = Map.of("z2wereld", Z2WereldPlekken.ALLE, "z3wereld", Z3WereldPlekken.ALLE,
				"z4wereld", Z4WereldPlekken.ALLE, "z5wereld", Z5WereldPlekken.ALLE, "z6wereld", Z6WereldPlekken.ALLE,
				"z7wereld", Z7WereldPlekken.ALLE, "z8wereld", Z8WereldPlekken.ALLE, "z9wereld", Z9WereldPlekken.ALLE);
		server.command(V + wereld + " plek " + plek);
		ServerPlayer p = server.player();
		// The player must be inside the Vadsrijk and strictly less than 2 blocks from the recorded
		// position.
		assertTrue(Vadsrijk.in(p) && p.blockPosition().closerThan(alle.get(wereld).get(plek), 2), p.blockPosition().toShortString());
		// An empty third CSV column becomes null, so z2wereld and z3wereld skip the area check.
		if (gebied == null) return;
		// Zone 5 names its areas with wijk, the other zones with gebied.
		String out = server.command(V + wereld + (wereld.equals("z5wereld") ? " wijk" : " gebied")).get(0);
		assertTrue(out.startsWith(gebied), out);
	}

	/** The names of the payloads the command sends to the player. */
	private static List<String> verstuurd(String cmd) {
		// Collects the payloads sent while the command runs and returns their class names, so
		// tests can match names without holding the payload objects.
		return SentPayloads.during(() -> server.command(cmd)).stream().map(m -> m.getClass().getName()).toList();
	}

	@Test
	void juwelierOpensInTheVadsrijk() {
		// The jeweller opens only inside the Vadsrijk, so the player is brought in first.
		binnen();
		assertTrue(verstuurd(V + "z2systemen juwelier").contains(JuwelierPayloads.Scherm.class.getName()));
	}

	/**
	 * Each row gives a scene command and the nested payload class, written with $, expected among
	 * the payloads sent.
	 */
	@ParameterizedTest
	@CsvSource({ "z6verhaal scene aankomst, KernPayloads$Scene", "z7verhaal scene brug, KernPayloads$Scene",
			"z8verhaal scene brief, VerhaalPayloads$Gesprek" })
	void aStorySceneIsPlayedOnTheClient(String cmd, String payload) {
		// Matching on "." plus the nested name ignores the package, so only the class and its
		// outer class must agree.
		assertTrue(verstuurd(V + cmd).stream().anyMatch(n -> n.endsWith("." + payload)), cmd);
	}

	@Test
	void z9verhaalSlotSetsAStoryRuleAndVergeetForgetsIt() {
		// Forgetting first starts the count from zero, whatever earlier runs left stored.
		server.command(V + "z9verhaal vergeet");
		assertTrue(server.command(V + "z9verhaal slot kikker").contains("slotregel kikker = true"));
		// The status line reports the set rules out of 13, so one slot rule must show as 1/13 and
		// none as 0/13.
		assertTrue(server.command(V + "z9rijdieren status").get(0).startsWith("slotregels 1/13"));
		server.command(V + "z9verhaal vergeet");
		assertTrue(server.command(V + "z9rijdieren status").get(0).startsWith("slotregels 0/13"));
	}

	@Test
	void z9decorZetPlacesTheBlockAtThePlayer() {
		// Taken before the command, since the block is expected at the block the player stood on
		// when it ran.
		BlockPos hier = server.player().blockPosition();
		server.command(V + "z9decor zet ezelsoor");
		assertTrue(server.level().getBlockState(hier).is(Z9DecorRegistry.EZELSOOR.get()));
		// Set back to air so the block does not stay in the shared world.
		server.level().setBlockAndUpdate(hier, Blocks.AIR.defaultBlockState());
	}

	@Test
	void z9figurenRijSetsOutTheFiguresAndWegTakesThem() {
		AABB hier = new AABB(server.player().blockPosition()).inflate(64);
		// Counts every entity, not one type, so the figures must account for the whole rise.
		int voor = server.level().getEntitiesOfClass(Entity.class, hier).size();
		// The reply is "<n> figuren"; removing the suffix leaves the number, for example "12
		// figuren" gives 12.
		int n = Integer.parseInt(server.command(V + "z9figuren rij").get(0).replace(" figuren", ""));
		assertTrue(n > 0 && server.level().getEntitiesOfClass(Entity.class, hier).size() == voor + n);
		assertEquals(List.of(n + " figuren weg"), server.command(V + "z9figuren weg"));
		// After weg the count must return to the starting value, so every figure placed was
		// removed.
		assertEquals(voor, server.level().getEntitiesOfClass(Entity.class, hier).size());
	}

	@Test
	void slakjeGivesItsOwnerTheKeyAtHome() {
		ServerPlayer p = server.player();
		// The pet survives between runs on the shared server, so the refusal for a player without
		// it is checked only when he has none yet.
		if (!Huisdieren.heeft(p, SlakjeThuis.PET)) {
			assertEquals(List.of("vadsrijk.z7wezens.slakje.geen"), server.command("/guhs slakje"));
			Huisdieren.geef(p, SlakjeThuis.PET);
		}
		server.command("/guhs slakje");
		// The key must be in the inventory, which was emptied before the test, so this command
		// gave it.
		assertTrue(p.getInventory().contains(new ItemStack(Z7WezensRegistry.SLAKJE_SLEUTEL.get())));
	}

	@Test
	void theZoneTwoNpcsStandInARow() {
		// Counts existing RijkGuh first, so leftovers from other tests do not break the equality
		// below.
		int voor = server.level().getEntitiesOfClass(RijkGuh.class, new AABB(server.player().blockPosition()).inflate(64)).size();
		List<String> out = server.command(V + "z2npc rij");
		List<RijkGuh> na = server.level().getEntitiesOfClass(RijkGuh.class, new AABB(server.player().blockPosition()).inflate(64));
		assertEquals(List.of(Z2NpcPlekken.NPC.size() + " zone-2 NPC's op een rij."), out);
		assertEquals(voor + Z2NpcPlekken.NPC.size(), na.size());
		// Every NPC in range must have an id that Npcs knows, including those counted before.
		assertTrue(na.stream().allMatch(g -> g.npcId() != null && Npcs.van(g.npcId()) != null));
		// Removed so later counts of RijkGuh start clean.
		na.forEach(Entity::discard);
	}

	/**
	 * Each row gives the setup command, the start of one of its reply lines, and the player level
	 * it must set.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = { "z3npc klaarzetten|Zone 2 klaar + level 30|30",
			"z4verhaal klaarzetten|Zone 3 klaar + level 50|50", "z5verhaal klaarzetten|Zone 1-4 klaar + level 56|56",
			"z6verhaal klaarzetten|Zone 1-5 klaar + level 60|60", "z7verhaal klaarzetten|Zone 1-6 klaar + level 62|62",
			"z8verhaal klaarzetten|Hoogvads klaar + level 78|78", "z9verhaal klaarzetten|Hoogvads klaar + level 81|81" })
	void aStoryIsSetUpForItsZone(String cmd, String reply, int level) {
		List<String> out = server.command(V + cmd);
		assertTrue(out.stream().anyMatch(s -> s.startsWith(reply)), "" + out);
		// Checks that the setup really raised the player to the level the zone needs, not just
		// that it said so.
		assertEquals(level, Spelers.level(server.player()));
	}

	/**
	 * Each row gives the tp command, the start of its reply and the exact block x and z expected;
	 * the height is not checked.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = { "z4wezens tp koraalbaai|Op koraalbaai (2185 72 -618).|2185|-618",
			"z5wezens tp proefarena|Naar proefarena (2714, 215, -570).|2714|-570",
			"z6wezens tp kerker|Naar kerker (3943, 30, -971).|3943|-971" })
	void tpTakesThePlayerToAPlaceInTheVadsrijk(String cmd, String reply, int x, int z) {
		// Brought inside first so the teleport starts from the Vadsrijk.
		binnen();
		List<String> out = server.command(V + cmd);
		assertTrue(out.get(0).startsWith(reply), "" + out);
		ServerPlayer p = server.player();
		assertTrue(Vadsrijk.in(p) && p.getBlockX() == x && p.getBlockZ() == z, p.blockPosition().toShortString());
	}

	/**
	 * The reply must count a nonzero number of placed blocks, and the trial arena must then stand
	 * on a solid block.
	 */
	@Test
	void z5BouwBuildsTheFightingPlaces() {
		List<String> out = server.command(V + "z5wezens bouw alles");
		assertTrue(out.get(0).endsWith(" blokken geplaatst (alleen in lucht).") && !out.get(0).startsWith("0 "), "" + out);
		assertTrue(!rijk().getBlockState(Z5WezensPlekken.PROEFARENA.below()).isAir());
	}

	/**
	 * "(0 blokken)" in the reply would mean nothing was built.
	 */
	@Test
	void z6BouwKerkerBuildsTheSunkenObservatory() {
		String out = server.command(V + "z6wezens bouw kerker").get(0);
		assertTrue(out.startsWith("De Verzonken Sterrenwacht gebouwd (") && !out.contains("(0 blokken)"), out);
	}

	/**
	 * Each row gives a zone-5 boss name and the arena id that should hold it once the arena has
	 * ticked.
	 */
	@ParameterizedTest
	@CsvSource({ "donderbuik, z5wezens:donderbuik", "gorgonzola, z5wezens:gorgonzola", "zilverstaart, z5wezens:zilverstaart" })
	void z5BaasResetsTheArenaAndBringsThePlayerToItsDoor(String baas, String arena) {
		binnen();
		assertEquals(List.of(baas + ": arena gereset, je staat bij de deur. Loop de arena in."),
				server.command(V + "z5wezens baas " + baas));
		// Ten ticks let the arenas run twice, so the boss has been brought in by the time
		// Arenas.baas is asked.
		server.tick(10); // the arenas tick every 5 ticks
		assertTrue(Vadsrijk.in(server.player()));
		assertTrue(Arenas.baas(rijk(), arena) != null, arena);
	}

	@Test
	void droomTpAndStartWakeTheGrauweDroomOnTheCloud() {
		binnen();
		// The reply names PLEK, but the player lands near AANKOMST, checked on the next line.
		assertEquals(List.of("Op de Droomwolk (" + Z5Droom.PLEK.toShortString() + ")."), server.command(V + "droom tp"));
		assertTrue(Vadsrijk.in(server.player()) && server.player().blockPosition().closerThan(Z5Droom.AANKOMST, 2));
		// Unlike droomStartNeedsThePlayerInTheVadsrijk, the player is now inside, so start
		// succeeds.
		assertEquals(List.of("De droom begint. (Alleen in Het Vadsrijk.)"), server.command(V + "droom start"));
		assertTrue(Z5Droom.baas(rijk()) != null);
	}

	@Test
	void theGrauweDroomIsFoughtToTheEndAndThePlayerWakes() {
		// The steps must run in this order, since each command acts on the same boss b that start
		// created.
		binnen();
		server.command(V + "droom tp");
		server.command(V + "droom start");
		GrauweDroom b = Z5Droom.baas(rijk());
		server.command(V + "droom fase 2");
		// fase 2 must leave the boss at 66 percent of its maximum vads, give or take 0.01.
		assertEquals(0.66, b.vads() / b.maxVads(), 0.01);
		assertTrue(server.command(V + "droom wiegelied").contains("[action bar] vadsrijk.z5droom.wiegelied.luister"));
		server.command(V + "droom ranken");
		assertEquals(3, b.rankenLevend());
		assertTrue(server.command(V + "droom omkeer").contains("[action bar] vadsrijk.z5droom.omkeer"));
		server.command(V + "droom neurie");
		assertTrue(b.neurieKlaar());
		assertTrue(server.command(V + "droom win").contains("Opgevrolijkt!"));
		assertTrue(b.geplofd());
		server.command(V + "droom wakker");
		// After waking, the player must be at least 17 blocks from PLEK, so he has left the cloud.
		assertTrue(!server.player().blockPosition().closerThan(Z5Droom.PLEK, 17), server.player().blockPosition().toShortString());
	}

	@Test
	void imkerSpawnWakesMikaInTheHiveHallAndFaseDrivesHim() {
		// The imker is woken inside the Vadsrijk, so the player is brought in first.
		binnen();
		assertTrue(server.command(V + "imker spawn").get(0).startsWith("De Mika-imker wordt wakker in de raatzaal"));
		// The test waits 120 ticks before checking that the arena holds MikaImker.
		server.tick(120);
		assertTrue(Arenas.baas(rijk(), ImkerVerhaal.ARENA) instanceof MikaImker);
		// The phase reply is searched among all lines because more lines can come with it.
		assertTrue(server.command(V + "imker fase 2").stream().anyMatch(s -> s.startsWith("Fase nu 2: hij giet op stok ")));
	}

	@Test
	void z7grotBuildsTheMineAndWakesItsBoss() {
		// Build, start, boss and reset run in this order; reset at the end keeps the mine from
		// carrying state into a later run.
		binnen();
		assertTrue(server.command(V + "z7grot bouw").get(0).startsWith("De Kopermijn gebouwd: "));
		assertTrue(MijnBouw.gebouwd(rijk()));
		assertTrue(server.command(V + "z7grot start").contains("Kopermijn: jij bent de groep (dev-toegang). Stap in de liftkooi."));
		assertTrue(server.player().blockPosition().closerThan(Z7KerkerPlekken.MIJN_BINNEN, 2));
		server.command(V + "z7grot baas");
		// Exactly one Boorkop must be within 32 blocks of the boorput position.
		assertEquals(1, rijk().getEntitiesOfClass(Boorkop.class, new AABB(Z7KerkerPlekken.boorput()).inflate(32)).size());
		server.command(V + "z7grot reset");
	}

	/**
	 * Each row gives the command, the arena id to check and the start of the first reply line;
	 * z9bazen naar answers differently from the others.
	 */
	@ParameterizedTest
	@CsvSource({ "z7kerker baas ketelsmoor, z7kerker:ketelsmoor, Naar", "z8kerker baas harnas, z8kerker:harnas, Naar",
			"z8bazen naar reus, z8bazen:reus, Naar", "z9bazen naar, z9bazen:wolf, Bij de drie huizen." })
	void kerkerBaasBringsThePlayerToTheBoss(String cmd, String arena, String reply) {
		binnen();
		List<String> out = server.command(V + cmd);
		assertTrue(out.get(0).startsWith(reply), "" + out);
		server.tick(10); // the arenas tick every 5 ticks
		var baas = Arenas.baas(rijk(), arena);
		// The boss must exist and stand within 64 blocks of the player, so he was brought near it.
		assertTrue(baas != null && baas.distanceTo(server.player()) < 64, arena + " " + baas);
	}

	/**
	 * Each row gives the raid command and the start of the line that confirms it started.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = { "z6raid|Raid gestart met ", "z7raid|Wijstoren gestart met ", "z8raid|Raid gestart met " })
	void aRaidStartsForThePlayerAndStops(String raid, String reply) {
		binnen();
		// Started with 1 as its argument; the confirmation may be any of the reply lines.
		List<String> out = server.command(V + raid + " start 1");
		assertTrue(out.stream().anyMatch(l -> l.startsWith(reply)), "" + out);
		// While the raid runs, its info line names the player Dev; after stop it must no longer
		// name him.
		assertTrue(server.command(V + raid + " info").get(0).contains("Dev"), "" + server.command(V + raid + " info"));
		server.command(V + raid + " stop");
		assertTrue(!server.command(V + raid + " info").get(0).contains("Dev"));
	}

	@Test
	void z2npcProefvloerLaysTheTestFloor() {
		String out = server.command(V + "z2npc proefvloer").get(0);
		// A reply ending in ": 0 blokken." would mean the floor placed nothing.
		assertTrue(out.startsWith("Proefvloer onder Kandijkom: ") && !out.endsWith(": 0 blokken."), out);
	}

	@ParameterizedTest
	@CsvSource({ "z3bazen spawn taleggio", "z4bazen spawn zeeslurf" })
	void aZoneBossIsSpawnedInItsArena(String cmd) {
		binnen();
		String out = server.command(V + cmd).get(0);
		assertTrue(out.contains(" staat zo klaar (volle Vads) in arena "), out);
		// Takes the arena id from the reply: in "X staat zo klaar (volle Vads) in arena A rond P"
		// the word A after " in arena " is kept.
		String arena = out.replaceAll(".* in arena (\\S+) rond .*", "$1");
		// Ten ticks let the arenas run twice, so the boss is registered in the arena named in the
		// reply.
		server.tick(10); // the arenas tick every 5 ticks
		assertTrue(Arenas.baas(rijk(), arena) != null, arena);
	}

	@Test
	void bazenTpBringsThePlayerToTheKingsDoor() {
		binnen();
		server.command(V + "bazen tp koning");
		// The player must end up inside the Vadsrijk, strictly less than 2 blocks from KK_DEUR.
		assertTrue(Vadsrijk.in(server.player()) && server.player().blockPosition().closerThan(BazenPlekken.KK_DEUR, 2),
				server.player().blockPosition().toShortString());
	}

	/** A boat from outside the Vadsrijk can't be used there, also not in the air, so it isn't used up. */
	@Test
	void aForeignBoatIsRefusedInTheVadsrijk() {
		// Brought inside first, since the refusal applies only in the Vadsrijk; the inventory was
		// emptied, so the boat added here is the one held.
		binnen();
		server.player().getInventory().add(new ItemStack(Items.OAK_BOAT));
		server.runLine("hold oak_boat");
		List<String> out = server.runLine("use");
		// The use must end in ": fail" and show the foreign-boat message on the action bar.
		assertTrue(out.get(0).endsWith(": fail") && out.contains("[action bar] vadsrijk.z4boot.geen_vreemde_boot"), "" + out);
	}

	/** The end chest of the zone-6 raid can hold the halster. */
	@Test
	void theRaidChestCanGiveTheHalster() {
		// A fixed seed makes the rolls the same every run; up to 300 chests are opened, stopping
		// at the first one that holds the halster.
		RandomSource r = RandomSource.create(6);
		boolean halster = false;
		for (int i = 0; i < 300 && !halster; i++)
			halster = Z6RaidLoot.clearKist(server.player(), null, r).items().stream().anyMatch(s -> s.is(Z6RaidLoot.HALSTER.get()));
		assertTrue(halster);
	}
}
