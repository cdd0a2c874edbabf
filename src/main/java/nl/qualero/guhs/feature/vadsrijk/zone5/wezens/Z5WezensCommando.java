/*
 * Registers an operator-only test command tree for the zone-5 creatures, placed under the shared
 * vadsrijk root. Each subcommand handler gets the executing player where it needs one, acts on the
 * world or inventory, and reports through zeg, which returns 1. Failures send a message and return
 * 0. Creatures are always created through maak, placed in front of the player by voor and turned
 * to face them. Teleports always go through naar into the Vadsrijk level, and opruimen is shared
 * by its own subcommand and by alle, which clears the area before laying out a row.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.wezens;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.baas.Donderbuik;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.baas.Gorgonzola;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.baas.Z5Bazen;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.baas.Z5BazenLoot;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.baas.Zilverstaart;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.loot.Z5Loot;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.mob.Nest;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.mob.Proef;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.mob.Z5Wezen;

/**
 * Testtool voor de zone-5-wezens: <code>/guhs vadsrijk z5wezens</code>, OP-niveau.
 *
 * <ul>
 *   <li><b>spawn &lt;soort&gt; [level] [elite]</b>: zet een wezen voor je neer.</li>
 *   <li><b>alle [level]</b>: alle soorten op een rij op een wollen vloer.</li>
 *   <li><b>sparren</b>: start een sparringspel tegen de sparringridder.</li>
 *   <li><b>tp &lt;plek&gt;</b>: teleporteer naar een gevechtsplek (zie
 *       [#PLEKKEN]).</li>
 *   <li><b>bouw &lt;wat&gt;</b> (buik|nest|vloeren|alles): plaatst blokken,
 *       alleen in lucht.</li>
 *   <li><b>baas &lt;id&gt;</b>: reset de arena van een zone-5-baas en zet je
 *       aan de deur.</li>
 *   <li><b>mechaniek &lt;vermom|ontsnap|kleppen|zuig&gt;</b>: start een
 *       mechaniek van de dichtstbijzijnde baas.</li>
 *   <li><b>set [level]</b>: de wolkwachtset.</li>
 *   <li><b>wapens [level]</b>: de klassewapens, de benoemde baasstukken en de
 *       trofeeën.</li>
 *   <li><b>loot &lt;soort|baas&gt; [level] [elite]</b>: laat loot vallen.</li>
 *   <li><b>plekken</b>: lijst van de gevechtsplekken.</li>
 *   <li><b>spawners</b>: aantal spawners en hun maxima.</li>
 *   <li><b>opruimen</b>: zone-5-wezens binnen 64 blokken verwijderen.</li>
 * </ul>
 */
public final class Z5WezensCommando {

	/**
	 * This list sets the suggestion order for tp. Every name here needs a matching case in plek;
	 * otherwise tp rejects a name it just suggested.
	 */
	public static final List<String> PLEKKEN = List.of("proefarena", "buikgangen", "ketelkamer", "schuilnest",
			"zuidvin", "noordvin", "staartvlakte", "donderbuik", "wolkwaldroom");

	private Z5WezensCommando() {
	}

	/**
	 * Z5WezensCommando passes the event straight to the dispatcher. The requires check sits on the
	 * z5wezens literal, so it applies to every subcommand below it.
	 */
	static void register(RegisterCommandsEvent event) {
		// Levels are limited to 1..70 by the argument type. When the level is omitted, spawn
		// receives 0 and turns it into 58 itself, while alle, set, wapens and loot are passed 58
		// directly.
		event.getDispatcher().register(VadsrijkCommando.wortel(
				Commands.literal("z5wezens")
						.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
						.then(Commands.literal("spawn")
								.then(Commands.argument("soort", StringArgumentType.word())
										.suggests((c, b) -> SharedSuggestionProvider.suggest(
												Z5WezensRegistry.SOORTEN.keySet(), b))
										.executes(c -> Z5WezensCommando.spawn(c, 0, false))
										.then(Commands.argument("level", IntegerArgumentType.integer(1, 70))
												.executes(c -> Z5WezensCommando.spawn(c,
														IntegerArgumentType.getInteger(c, "level"), false))
												.then(Commands.argument("elite", BoolArgumentType.bool())
														.executes(c -> Z5WezensCommando.spawn(c,
																IntegerArgumentType.getInteger(c, "level"),
																BoolArgumentType.getBool(c, "elite")))))))
						.then(Commands.literal("alle")
								.executes(c -> Z5WezensCommando.alle(c, 58))
								.then(Commands.argument("level", IntegerArgumentType.integer(1, 70))
										.executes(c -> Z5WezensCommando.alle(c,
												IntegerArgumentType.getInteger(c, "level")))))
						.then(Commands.literal("sparren").executes(Z5WezensCommando::sparren))
						.then(Commands.literal("tp")
								.then(Commands.argument("plek", StringArgumentType.word())
										.suggests((c, b) -> SharedSuggestionProvider.suggest(PLEKKEN, b))
										.executes(Z5WezensCommando::tp)))
						.then(Commands.literal("bouw")
								.then(Commands.argument("wat", StringArgumentType.word())
										.suggests((c, b) -> SharedSuggestionProvider.suggest(
												List.of("buik", "nest", "vloeren", "alles"), b))
										.executes(Z5WezensCommando::bouw)))
						.then(Commands.literal("baas")
								.then(Commands.argument("id", StringArgumentType.word())
										.suggests((c, b) -> SharedSuggestionProvider.suggest(
												Z5WezensRegistry.BAZEN.keySet(), b))
										.executes(Z5WezensCommando::baas)))
						.then(Commands.literal("mechaniek")
								.then(Commands.argument("wat", StringArgumentType.word())
										.suggests((c, b) -> SharedSuggestionProvider.suggest(
												List.of("vermom", "ontsnap", "kleppen", "zuig"), b))
										.executes(Z5WezensCommando::mechaniek)))
						.then(Commands.literal("set")
								.executes(c -> Z5WezensCommando.set(c, 58))
								.then(Commands.argument("level", IntegerArgumentType.integer(1, 70))
										.executes(c -> Z5WezensCommando.set(c,
												IntegerArgumentType.getInteger(c, "level")))))
						.then(Commands.literal("wapens")
								.executes(c -> Z5WezensCommando.wapens(c, 58))
								.then(Commands.argument("level", IntegerArgumentType.integer(1, 70))
										.executes(c -> Z5WezensCommando.wapens(c,
												IntegerArgumentType.getInteger(c, "level")))))
						.then(Commands.literal("loot")
								.then(Commands.argument("soort", StringArgumentType.word())
										.suggests((c, b) -> {
											// Soorten en bazen samen.
											List<String> l =
													new ArrayList<>(Z5WezensRegistry.SOORTEN.keySet());
											// Both key sets go into one list. A name found in both
											// maps is suggested twice, and loot treats it as a
											// boss because BAZEN is checked first.
											l.addAll(Z5WezensRegistry.BAZEN.keySet());
											return SharedSuggestionProvider.suggest(l, b);
										})
										.executes(c -> Z5WezensCommando.loot(c, 58, false))
										.then(Commands.argument("level", IntegerArgumentType.integer(1, 70))
												.executes(c -> Z5WezensCommando.loot(c,
														IntegerArgumentType.getInteger(c, "level"), false))
												.then(Commands.argument("elite", BoolArgumentType.bool())
														.executes(c -> Z5WezensCommando.loot(c,
																IntegerArgumentType.getInteger(c, "level"),
																BoolArgumentType.getBool(c, "elite")))))))
						.then(Commands.literal("plekken").executes(c -> {
							StringBuilder s = new StringBuilder(
									"Zone-5 gevechtsplekken (placeholders tot t-z5wereld ze levert):");
							// Entries are listed in the map's iteration order, one line each, with
							// toShortString coordinates.
							for (Map.Entry<String, BlockPos> e : Z5WezensPlekken.POI.entrySet()) {
								s.append("\n ").append(e.getKey()).append(": ")
										.append(e.getValue().toShortString());
							}
							return zeg(c, s.toString());
						}))
						.then(Commands.literal("spawners").executes(c -> zeg(c, Z5WezensSpawners.ALLE.size()
								+ " zone-5-spawners, samen max " + Z5WezensSpawners.totaalMax()
								+ " levend; per plek " + Z5WezensSpawners.MAX_PER_PLEK)))
						.then(Commands.literal("opruimen").executes(c -> {
							// getPlayerOrException throws for a non-player source such as the
							// console, and brigadier reports that as a command error.
							ServerPlayer p = c.getSource().getPlayerOrException();
							int n = opruimen(p.level(), p.blockPosition(), 64);
							return zeg(c, n + " zone-5-wezens opgeruimd.");
						}))));
	}

	// --- gereedschap ----------------------------------------------------

	/** Verwijdert alle zone-5-wezens in de straal, geeft het aantal terug. */
	public static int opruimen(ServerLevel sl, BlockPos pos, int r) {
		// The result is copied into a new list before the discards, so the loop never walks the
		// list it changes, and size still gives the number removed. AABB(pos).inflate(r) is a cube
		// rather than a sphere: with r = 64 it reaches 64 blocks along each axis from the block,
		// corners included.
		List<Entity> l = new ArrayList<>(sl.getEntitiesOfClass(
				Z5Wezen.class, new AABB(pos).inflate(r)));
		l.forEach(Entity::discard);
		return l.size();
	}

	/** Maakt een wezen en voegt het toe aan de wereld, of <code>null</code>. */
	public static @Nullable Entity maak(ServerLevel sl, String soort, Vec3 pos, float yaw,
	                                    int level, boolean elite) {
		// An unknown soort returns null before anything is created. Callers treat null as an
		// unknown name.
		var holder = Z5WezensRegistry.SOORTEN.get(soort);
		if (holder == null) {
			return null;
		}
		EntityType<?> type = holder.get();
		// If create gives no entity, nothing is added to the world and the caller gets null.
		Entity e = type.create(sl, EntitySpawnReason.COMMAND);
		if (e == null) {
			return null;
		}
		// Position and yaw are set before stelIn and addFreshEntity, so the entity enters the
		// world already placed. Pitch is always 0.
		e.snapTo(pos.x, pos.y, pos.z, yaw, 0f);
		// Only VadsrijkMob instances receive the level and affixes. Any other entity type spawns
		// as created, and level and elite are ignored for it.
		if (e instanceof VadsrijkMob m) {
			EnumSet<Affix> af = EnumSet.noneOf(Affix.class);
			if (elite) {
				// An elite gets exactly one affix, drawn uniformly from all Affix values. A
				// non-elite gets the empty set.
				Affix[] alle = Affix.values();
				af.add(alle[sl.getRandom().nextInt(alle.length)]);
			}
			m.stelIn(level, null, elite, af);
		}
		sl.addFreshEntity(e);
		return e;
	}

	private static Vec3 voor(ServerPlayer p, double afstand) {
		// multiply(1, 0, 1) drops the vertical part of the look vector and normalize makes it unit
		// length, so the spot is afstand blocks ahead horizontally even when looking down. For
		// example, looking due east with afstand 4 gives x + 4.
		Vec3 v = p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize().scale(afstand));
		// Y is reset to the player's feet, so the spot is level with the player.
		return new Vec3(v.x, p.getY(), v.z);
	}

	private static int spawn(CommandContext<CommandSourceStack> c, int level, boolean elite)
			throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		String soort = StringArgumentType.getString(c, "soort");
		// A level of 0 means none was typed, since typed levels are at least 1. For example, spawn
		// x gives level 58, and spawn x 12 gives 12.
		int lvl = level > 0 ? level : 58;
		// The creature is placed four blocks ahead with yaw + 180, so it faces the player.
		Entity e = maak(p.level(), soort, voor(p, 4), p.getYRot() + 180, lvl, elite);
		if (e == null) {
			// This one failure covers both an unknown soort and a type that produced no entity.
			c.getSource().sendFailure(Component.literal("Onbekend: " + soort));
			return 0;
		}
		return zeg(c, soort + " gemaakt (level " + lvl + (elite ? ", elite" : "") + ").");
	}

	/** Alle soorten op een rij voor je neus, op een wollen vloer. */
	private static int alle(CommandContext<CommandSourceStack> c, int level)
			throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		ServerLevel sl = p.level();
		// Zone-5 creatures within 64 blocks are cleared first, so running alle again replaces the
		// row instead of adding a second one.
		opruimen(sl, p.blockPosition(), 64);
		List<String> namen = new ArrayList<>(Z5WezensRegistry.SOORTEN.keySet());
		// wollen vloer als podium, wezens op drie blokken van elkaar
		int y = p.getBlockY() - 1;
		// The row is centred on the player's x. With 10 names the row is 30 blocks wide and x0 =
		// px - 15. z0 is always five blocks toward +z, whatever way the player faces.
		int x0 = p.getBlockX() - (namen.size() * 3) / 2;
		int z0 = p.getBlockZ() + 5;
		// The floor runs from x0 - 2 to x0 + 3n + 1 and from z0 - 7 to z0 + 3. With n = 10 that is
		// 34 by 11 blocks. Only air is replaced, so existing blocks stay.
		for (int x = x0 - 2; x <= x0 + namen.size() * 3 + 1; x++) {
			for (int z = z0 - 7; z <= z0 + 3; z++) {
				BlockPos b = new BlockPos(x, y, z);
				if (sl.getBlockState(b).isAir()) {
					sl.setBlockAndUpdate(b, Blocks.WHITE_WOOL.defaultBlockState());
				}
			}
		}
		int i = 0;
		for (String n : namen) {
			// Creatures are spaced three blocks apart. The + 0.5 centres each one on its block, y
			// + 1 stands it on the wool, and yaw is fixed at 180.
			Entity e = maak(sl, n, new Vec3(x0 + i * 3 + 0.5, y + 1, z0 + 0.5), 180f, level, false);
			// AI is switched off and pose 0 is set, so Z5Wezen instances stand still for
			// inspection. Other types are left as maak made them.
			if (e instanceof Z5Wezen w) {
				w.setNoAi(true);
				w.zetHouding(0);
			}
			i++;
		}
		return zeg(c, namen.size() + " zone-5-wezens op een rij.");
	}

	private static int sparren(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		// The creature is fixed at level 56, three blocks ahead, and created through the same
		// registry key lookup as spawn.
		Entity e = maak(p.level(), "sparringridder", voor(p, 3), p.getYRot() + 180, 56, false);
		// begin is only called when the created entity really is a Sparringridder.
		if (e instanceof Proef.Sparringridder r) {
			r.begin(p.level(), p);
		}
		return zeg(c, "Sparringridder klaar: ontwijk de rode strook, sla niet op het roze schild.");
	}

	/** Zoekt de positie bij een plaknaam uit [#PLEKKEN], of <code>null</code>. */
	static @Nullable BlockPos plek(String naam) {
		// A string switch compares with equals, so any name outside these cases, including a
		// different capitalisation, gives null.
		return switch (naam) {
			case "proefarena" -> Z5WezensPlekken.PROEFARENA;
			case "buikgangen" -> Z5WezensPlekken.BUIK_AANKOMST;
			case "ketelkamer" -> Z5WezensPlekken.KETEL_DEUR;
			case "schuilnest" -> Z5WezensPlekken.NEST_AANKOMST;
			case "zuidvin" -> Z5WezensPlekken.ZUIDVIN;
			case "noordvin" -> Z5WezensPlekken.NOORDVIN;
			case "staartvlakte" -> Z5WezensPlekken.STAARTVLAKTE;
			case "donderbuik" -> Z5WezensPlekken.DONDERBUIK_DEUR;
			case "wolkwaldroom" -> Z5WezensPlekken.WOLKWALDROOM_DEUR;
			default -> null;
		};
	}

	private static void naar(ServerPlayer p, BlockPos b) {
		// The target is always the Vadsrijk level of the server, not the player's current level,
		// so tp also works from another dimension.
		ServerLevel sl = Vadsrijk.level(p.level().getServer());
		sl.getChunk(b); // laadt de chunk vooraf
		// The + 0.5 centres the player on the block and + 0.1 lifts them just above it. The empty
		// relative set makes the coordinates absolute, and the current rotation is kept.
		p.teleportTo(sl, b.getX() + 0.5, b.getY() + 0.1, b.getZ() + 0.5,
				Set.of(), p.getYRot(), p.getXRot(), true);
	}

	private static int tp(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		String n = StringArgumentType.getString(c, "plek");
		BlockPos b = plek(n);
		if (b == null) {
			c.getSource().sendFailure(Component.literal("Onbekende plek: " + n));
			return 0;
		}
		naar(p, b);
		return zeg(c, "Naar " + n + " (" + b.toShortString() + "). Geen vloer? /guhs vadsrijk z5wezens bouw alles");
	}

	/** Bouwt de gekozen delen en telt de geplaatste blokken. */
	private static int bouw(CommandContext<CommandSourceStack> c) {
		// bouw always builds in the Vadsrijk level and never asks for a player, so it also runs
		// from a non-player source.
		ServerLevel sl = Vadsrijk.level(c.getSource().getServer());
		String w = StringArgumentType.getString(c, "wat");
		int n = 0;
		// The checks are separate ifs, so alles runs buik, nest and vloeren in that order and adds
		// up their counts. An unrecognised word builds nothing and still reports 0 blocks as a
		// success.
		if (w.equals("buik") || w.equals("alles")) {
			n += Z5Bouw.buikgangen(sl);
		}
		if (w.equals("nest") || w.equals("alles")) {
			n += Z5Bouw.schuilnest(sl);
		}
		if (w.equals("vloeren") || w.equals("alles")) {
			n += Z5Bouw.vloeren(sl);
		}
		return zeg(c, n + " blokken geplaatst (alleen in lucht).");
	}

	private static int baas(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		String id = StringArgumentType.getString(c, "id");
		// Each known boss resets its arena under the key z5wezens:<id> and then teleports the
		// player to the door. Only zilverstaart also starts Z5Bazen with spion, after the
		// teleport.
		switch (id) {
			case "zilverstaart" -> {
				Arenas.reset(c.getSource().getServer(),
						"z5wezens:zilverstaart");
				naar(p, Z5WezensPlekken.WOLKWALDROOM_DEUR);
				Z5Bazen.start(p, "spion");
			}
			case "gorgonzola" -> {
				Arenas.reset(c.getSource().getServer(),
						"z5wezens:gorgonzola");
				naar(p, Z5WezensPlekken.KETEL_DEUR);
			}
			case "donderbuik" -> {
				Arenas.reset(c.getSource().getServer(),
						"z5wezens:donderbuik");
				naar(p, Z5WezensPlekken.DONDERBUIK_DEUR);
			}
			default -> {
				// An unknown id returns 0 before the shared success message.
				c.getSource().sendFailure(Component.literal("Onbekende baas: " + id));
				return 0;
			}
		}
		return zeg(c, id + ": arena gereset, je staat bij de deur. Loop de arena in.");
	}

	private static @Nullable VadsrijkBaas
			dichtste(ServerPlayer p) {
		// This finds bosses that have not geplofd in a box 64 blocks around the player's bounding
		// box and picks the nearest. Squared distance gives the same order as real distance
		// without a square root. It returns null when none are found, and any VadsrijkBaas
		// qualifies, not just zone-5 ones.
		return p.level().getEntitiesOfClass(VadsrijkBaas.class,
						p.getBoundingBox().inflate(64), b -> !b.geplofd()).stream()
				.min((a, b) -> Double.compare(a.distanceToSqr(p), b.distanceToSqr(p))).orElse(null);
	}

	/** Start een mechaniek van de dichtstbijzijnde zone-5-baas. */
	private static int mechaniek(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		String w = StringArgumentType.getString(c, "wat");
		var b = dichtste(p);
		ServerLevel sl = p.level();
		// Only the single nearest boss is tried. If it has the wrong type for the word, the
		// command fails even when a matching boss stands farther away. A null boss fails every
		// instanceof.
		if (b instanceof Zilverstaart z && w.equals("vermom")) {
			z.vermom(sl);
		} else if (b instanceof Zilverstaart z && w.equals("ontsnap")) {
			z.ontsnap(sl);
		} else if (b instanceof Gorgonzola g && w.equals("kleppen")) {
			// Indices 0 to 3 are closed in order on the same Gorgonzola.
			for (int i = 0; i < 4; i++) {
				g.sluit(sl, i);
			}
		} else if (b instanceof Donderbuik d && w.equals("zuig")) {
			d.zuigwind(sl);
		} else {
			c.getSource().sendFailure(Component.literal(
					"Geen passende zone-5-baas binnen 64 blokken voor '" + w + "'."));
			return 0;
		}
		return zeg(c, w + " gestart.");
	}

	private static void geef(ServerPlayer p, ItemStack st) {
		// Whatever the inventory does not take is dropped at the player, so given items are not
		// lost.
		if (!p.getInventory().add(st)) {
			p.drop(st, false);
		}
	}

	private static int set(CommandContext<CommandSourceStack> c, int level)
			throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		// Each key of STUKKEN gives one roll of rarity ZELDZAAM at the chosen level. The base type
		// comes from BasisTypes.van.
		for (String s : Z5Loot.STUKKEN.keySet()) {
			geef(p, Rollen.stack(Rollen.rol(BasisTypes.van(s), level,
					Zeldzaamheid.ZELDZAAM, p.getRandom())));
		}
		return zeg(c, "Wolkwachtset (" + Z5Loot.WOLKWACHT.size() + " stukken) + sieraden gegeven, level " + level + ".");
	}

	private static int wapens(CommandContext<CommandSourceStack> c, int level)
			throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		// De klassewapens, episch gerold
		for (String w : Z5Loot.WAPENS) {
			// Each class weapon is rolled once at EPISCH.
			geef(p, Rollen.stack(Rollen.rol(BasisTypes.van(w), level,
					Zeldzaamheid.EPISCH, p.getRandom())));
		}
		// De benoemde baasstukken
		for (Z5BazenLoot.Benoemd b : Z5BazenLoot.BENOEMD) {
			geef(p, Z5BazenLoot.maak(b, level, p.getRandom()));
		}
		// One trophy is given for each id in Z5BazenLoot.BAZEN.
		for (String b : Z5BazenLoot.BAZEN) {
			geef(p, Z5BazenLoot.trofee(b));
		}
		return zeg(c, "6 klassewapens + " + Z5BazenLoot.BENOEMD.size() + " benoemde baasstukken + 3 trofeeën gegeven.");
	}

	private static int loot(CommandContext<CommandSourceStack> c, int level, boolean elite)
			throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		String soort = StringArgumentType.getString(c, "soort");
		// Bazen krijgen hun kist; andere soorten hun loottabel.
		LootTabel.Resultaat r;
		// Boss ids always use their chest, even with elite set to true. For other soorten, elite
		// only switches the table key, for example z5wezens:<soort> becomes
		// z5wezens:<soort>_elite.
		if (Z5WezensRegistry.BAZEN.containsKey(soort)) {
			r = Z5BazenLoot.kist(soort, p, level, p.getRandom());
		} else {
			LootTabel t = LootTabellen.van("z5wezens:" + soort + (elite ? "_elite" : ""));
			// A soort without a table, or without an elite table when elite is asked for, fails
			// here.
			if (t == null) {
				c.getSource().sendFailure(Component.literal("Onbekend: " + soort));
				return 0;
			}
			r = t.rol(level, p.getRandom());
		}
		// The drop point lies two blocks along the full look vector, including its vertical part,
		// and half a block up.
		LootBundel.laatVallen(p, p.position().add(p.getLookAngle().scale(2)).add(0, 0.5, 0), r, elite ? 1 : 0);
		return zeg(c, "Loot van " + soort + " (level " + level + "): " + r.items().size() + " stukken, " + r.munten() + " brons.");
	}

	private static int zeg(CommandContext<CommandSourceStack> c, String s) {
		// false keeps the message from being broadcast to other operators. The 1 that zeg returns
		// counts as one success for brigadier.
		c.getSource().sendSuccess(() -> Component.literal(s), false);
		return 1;
	}

	/** Ontmaskert een vermomde Mika. */
	static void ontmasker(ServerLevel sl, Nest.VermomdeMika m) {
		m.ontmasker(sl);
	}

	private static boolean isDoel(Entity e) {
		return e instanceof Z3Doel;
	}
}
