/*
 * Registers a gamemaster-only /z2wezens command tree and implements its handlers for testing
 * zone-2 creatures, gear and loot. Each branch reads its arguments and calls one handler. The
 * handler gets the calling player, failing when the source is not a player, and acts around that
 * player. It then reports through a translatable message and returns a count or 1 as the command
 * result. The spawn, affix and arena branches all create entities through maak, while the set,
 * jewellery and loot branches roll items and hand them to the player or drop them nearby.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.wezens;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.loot.Z2Loot;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.loot.Z2Sets;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.mob.Critter;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.mob.Z2Wezen;

/** {@code /z2wezens} — spawn op maat, een arena met alle wezens, sets, sieraden en loot testen. */
public final class Z2WezensCommando {

	/**
	 * Private constructor, so the class is only used through its static methods.
	 */
	private Z2WezensCommando() {
	}

	/**
	 * Monster names come first, then critter names, and the arena lays creatures out in this
	 * order; a name present in both maps is listed twice.
	 */
	private static List<String> alleNamen() {
		List<String> l = new ArrayList<>(Z2WezensRegistry.SOORTEN.keySet());
		l.addAll(Z2WezensRegistry.CRITTERS.keySet());
		return l;
	}

	/**
	 * Brigadier limits every level argument to 1..40 and ticks to 1..2000, so a level of 0 only
	 * comes from the branches without a level and means "use 25". The affix branch always spawns
	 * an elite, and its suggestions are only hints, so any word reaches spawn, which validates it.
	 */
	static void register(RegisterCommandsEvent event) {
		event.getDispatcher().register(VadsrijkCommando.wortel(Commands.literal("z2wezens")
				.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				// spawn op maat: soort, level, elite (met een willekeurig affix)
				.then(Commands.literal("spawn").then(Commands.argument("soort", StringArgumentType.word())
						.suggests((c, b) -> SharedSuggestionProvider.suggest(alleNamen(), b))
						.executes(c -> spawn(c, 0, false, null))
						.then(Commands.argument("level", IntegerArgumentType.integer(1, 40))
								.executes(c -> spawn(c, IntegerArgumentType.getInteger(c, "level"), false, null))
								.then(Commands.argument("elite", BoolArgumentType.bool())
										.executes(c -> spawn(c, IntegerArgumentType.getInteger(c, "level"),
												BoolArgumentType.getBool(c, "elite"), null))))))
				// elite met expliciet affix
				.then(Commands.literal("affix").then(Commands.argument("soort", StringArgumentType.word())
						.suggests((c, b) -> SharedSuggestionProvider.suggest(Z2WezensRegistry.SOORTEN.keySet(), b))
						.then(Commands.argument("affix", StringArgumentType.word())
								.suggests((c, b) -> SharedSuggestionProvider.suggest(
										List.of("gloeiend", "snel", "splitsend", "schildend"), b))
								.executes(c -> spawn(c, 0, true, StringArgumentType.getString(c, "affix")))
								.then(Commands.argument("level", IntegerArgumentType.integer(1, 40))
										.executes(c -> spawn(c, IntegerArgumentType.getInteger(c, "level"), true,
												StringArgumentType.getString(c, "affix")))))))
				// alle soorten in een rij voor je, zonder AI
				.then(Commands.literal("alle")
						.executes(c -> alle(c, 25))
						.then(Commands.argument("level", IntegerArgumentType.integer(1, 40))
								.executes(c -> alle(c, IntegerArgumentType.getInteger(c, "level")))))
				// jezelf bevriezen (standaard 100 ticks)
				.then(Commands.literal("bevroren")
						.executes(c -> bevroren(c, 100))
						.then(Commands.argument("ticks", IntegerArgumentType.integer(1, 2000))
								.executes(c -> bevroren(c, IntegerArgumentType.getInteger(c, "ticks")))))
				// alle stukken van een set
				.then(Commands.literal("set").then(Commands.argument("set", StringArgumentType.word())
						.suggests((c, b) -> SharedSuggestionProvider.suggest(List.of("kristal", "mika"), b))
						.executes(c -> set(c, 25))
						.then(Commands.argument("level", IntegerArgumentType.integer(1, 40))
								.executes(c -> set(c, IntegerArgumentType.getInteger(c, "level"))))))
				// alle sieraden
				.then(Commands.literal("sieraden")
						.executes(c -> sieraden(c, 25))
						.then(Commands.argument("level", IntegerArgumentType.integer(1, 40))
								.executes(c -> sieraden(c, IntegerArgumentType.getInteger(c, "level")))))
				// rol uit de loot-tabel van een soort
				.then(Commands.literal("loot").then(Commands.argument("soort", StringArgumentType.word())
						.suggests((c, b) -> SharedSuggestionProvider.suggest(Z2WezensRegistry.SOORTEN.keySet(), b))
						.executes(c -> loot(c, 25, false))
						.then(Commands.argument("level", IntegerArgumentType.integer(1, 40))
								.executes(c -> loot(c, IntegerArgumentType.getInteger(c, "level"), false))
								.then(Commands.argument("elite", BoolArgumentType.bool())
										.executes(c -> loot(c, IntegerArgumentType.getInteger(c, "level"),
												BoolArgumentType.getBool(c, "elite")))))))
				.then(Commands.literal("opruimen").executes(c -> {
					ServerPlayer p = c.getSource().getPlayerOrException();
					// Clears creatures within 64 blocks of the player; the number removed becomes
					// both the message argument and the command result.
					int n = opruimen(p.level(), p.blockPosition(), 64);
					c.getSource().sendSuccess(() -> Component.translatable("vadsrijk.z2wezens.cmd.opgeruimd", n), false);
					return n;
				}))
				.then(Commands.literal("spawners").executes(c -> {
					// The per-area cap is passed to the message as a string, while the spawner
					// count is passed as a number.
					c.getSource().sendSuccess(() -> Component.translatable("vadsrijk.z2wezens.cmd.spawners",
							Z2WezensSpawners.ALLE.size(), String.valueOf(Z2WezensSpawners.MAX_PER_GEBIED)), false);
					return 1;
				}))));
	}

	/**
	 * The box is the block's 1×1×1 cell grown by r on every side, so r = 64 covers a cube 129
	 * blocks across rather than a sphere. Wezens and critters are gathered into one list so that
	 * both kinds are discarded and counted together.
	 */
	public static int opruimen(ServerLevel sl, BlockPos pos, int r) {
		List<Entity> l = new ArrayList<>(sl.getEntitiesOfClass(Z2Wezen.class, new AABB(pos).inflate(r)));
		l.addAll(sl.getEntitiesOfClass(Critter.class, new AABB(pos).inflate(r)));
		l.forEach(Entity::discard);
		return l.size();
	}

	/** Spawnt een zone-2-wezen of critter; {@code null} bij een onbekende soort. */
	public static Entity maak(ServerLevel sl, String soort, Vec3 pos, float yaw, int level, boolean elite,
			EnumSet<Affix> af) {
		// When a name is in both registries, the monster wins because it is checked first.
		var monster = Z2WezensRegistry.SOORTEN.get(soort);
		var critter = Z2WezensRegistry.CRITTERS.get(soort);
		EntityType<?> type = monster != null ? monster.get()
				: critter != null ? critter.get() : null;
		if (type == null)
			return null;
		// create may return null, and that case is reported the same way as an unknown name.
		Entity e = type.create(sl, EntitySpawnReason.COMMAND);
		if (e == null)
			return null;
		// Position and yaw are set, with pitch 0, before level setup and before the entity is
		// added to the world.
		e.snapTo(pos.x, pos.y, pos.z, yaw, 0);
		// Only VadsrijkMob entities receive level, elite and affixes; any other type is added with
		// its defaults.
		if (e instanceof VadsrijkMob m)
			m.stelIn(level, null, elite, af);
		sl.addFreshEntity(e);
		return e;
	}

	private static int spawn(CommandContext<CommandSourceStack> c, int level, boolean elite, String affix)
			throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		String soort = StringArgumentType.getString(c, "soort");
		EnumSet<Affix> af = EnumSet.noneOf(Affix.class);
		if (affix != null) {
			try {
				// Matching is case-insensitive by upper-casing with Locale.ROOT, so "snel" finds a
				// constant named SNEL; an unknown word fails with a message such as "snel?" and
				// spawns nothing.
				af.add(Affix.valueOf(affix.toUpperCase(Locale.ROOT)));
			} catch (IllegalArgumentException e) {
				c.getSource().sendFailure(Component.literal(affix + "?"));
				return 0;
			}
		} else if (elite) {
			// A random elite gets exactly one affix, picked uniformly.
			Affix[] alle = Affix.values();
			af.add(alle[p.getRandom().nextInt(alle.length)]);
		}
		int lvl = level > 0 ? level : 25;
		// The look vector is flattened to the horizontal plane, normalised and scaled to 4, which
		// places the creature four blocks ahead at the player's own height.
		Vec3 voor = p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize().scale(4));
		// Adding 180 to the player's yaw makes the creature face back toward the player.
		Entity e = maak(p.level(), soort, new Vec3(voor.x, p.getY(), voor.z), p.getYRot() + 180, lvl,
				elite, af);
		if (e == null) {
			c.getSource().sendFailure(Component.translatable("vadsrijk.z2wezens.cmd.onbekend", soort));
			return 0;
		}
		c.getSource().sendSuccess(() -> Component.translatable("vadsrijk.z2wezens.cmd.gespawnd",
				e.getType().getDescription(), lvl, elite ? " elite " + af : ""), false);
		return 1;
	}

	private static int alle(CommandContext<CommandSourceStack> c, int level) throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		ServerLevel sl = p.level();
		// Earlier arena creatures within 64 blocks are removed first, so repeated calls do not
		// pile up.
		opruimen(sl, p.blockPosition(), 64);
		List<String> namen = alleNamen();
		int y = p.getBlockY() - 1;
		// Slots are 3 blocks apart and the row is centred on the player; with 10 names, x0 is the
		// player's x minus 15.
		int x0 = p.getBlockX() - (namen.size() * 3) / 2;
		int z0 = p.getBlockZ() + 4;
		// sneeuwvloer met vier blokken lucht erboven
		for (int x = x0 - 2; x <= x0 + namen.size() * 3 + 1; x++)
			for (int z = z0 - 6; z <= z0 + 3; z++) {
				// The floor runs from z0-6 to z0+3, which is the player's z minus 2 to plus 7, so
				// it also lies under the player. Each column gets snow at y and air above it, one
				// setBlockAndUpdate call per block.
				sl.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.SNOW_BLOCK.defaultBlockState());
				for (int h = 1; h <= 4; h++)
					sl.setBlockAndUpdate(new BlockPos(x, y + h, z), Blocks.AIR.defaultBlockState());
			}
		int i = 0;
		for (String n : namen) {
			// Creatures stand at block centres in the row 4 blocks in front, and yaw 180 faces
			// them toward negative z, where the player stands.
			Entity e = maak(sl, n, new Vec3(x0 + i * 3 + 0.5, y + 1, z0 + 0.5), 180, level, false,
					EnumSet.noneOf(Affix.class));
			// Z2Wezen is tested before the general Mob branch so that it also gets zetHouding(0).
			// When maak returns null, neither branch runs, the slot stays empty and i still
			// advances.
			if (e instanceof Z2Wezen w) {
				w.setNoAi(true);
				w.zetHouding(0);
			} else if (e instanceof Mob m) {
				m.setNoAi(true);
			}
			i++;
		}
		// The reported count is the number of names, not the number of creatures that actually
		// spawned.
		c.getSource().sendSuccess(() -> Component.translatable("vadsrijk.z2wezens.cmd.alle", namen.size()), false);
		return namen.size();
	}

	private static int bevroren(CommandContext<CommandSourceStack> c, int ticks) throws CommandSyntaxException {
		Bevroren.geef(c.getSource().getPlayerOrException(), ticks, null);
		return 1;
	}

	/** Geeft een gerold item van het basistype als zeldzaam; bij een volle inventaris valt het op de grond. */
	private static void geef(ServerPlayer p, String type, int level) {
		// Every item is rolled at ZELDZAAM rarity with the player's random source.
		ItemStack st = Rollen.stack(Rollen.rol(BasisTypes.van(type), level, Zeldzaamheid.ZELDZAAM,
				p.getRandom()));
		// When add cannot store the whole stack, whatever remains of the stack is dropped at the
		// player.
		if (!p.getInventory().add(st))
			p.drop(st, false);
	}

	private static int set(CommandContext<CommandSourceStack> c, int level) throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		String set = StringArgumentType.getString(c, "set");
		// Any set name other than "mika", including an unknown one, hands out the kristal set.
		for (String s : "mika".equals(set) ? Z2Sets.MIKASET : Z2Sets.KRISTALSET)
			geef(p, s, level);
		c.getSource().sendSuccess(() -> Component.translatable("vadsrijk.z2wezens.cmd.set", set, level), false);
		return 1;
	}

	private static int sieraden(CommandContext<CommandSourceStack> c, int level) throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		// Only pieces that Z2Loot::sieraad accepts are handed out, and this branch sends no
		// success message.
		Z2Loot.STUKKEN.keySet().stream().filter(Z2Loot::sieraad).forEach(s -> geef(p, s, level));
		return 1;
	}

	private static int loot(CommandContext<CommandSourceStack> c, int level, boolean elite)
			throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		String soort = StringArgumentType.getString(c, "soort");
		// The table id is built from the name, so soort "x" with elite gives "z2wezens:x_elite"; a
		// missing table is reported as an unknown creature.
		LootTabel t = LootTabellen.van("z2wezens:" + soort + (elite ? "_elite" : ""));
		if (t == null) {
			c.getSource().sendFailure(Component.translatable("vadsrijk.z2wezens.cmd.onbekend", soort));
			return 0;
		}
		var r = t.rol(level, p.getRandom());
		// Loot lands 2 blocks along the full look vector, including pitch, raised by 0.5. The last
		// argument is 1 for elite and 0 otherwise.
		LootBundel.laatVallen(p, p.position().add(p.getLookAngle().scale(2)).add(0, 0.5, 0), r, elite ? 1 : 0);
		// Reports the number of rolled items and the coin amount from the same roll that was
		// dropped.
		c.getSource().sendSuccess(() -> Component.translatable("vadsrijk.z2wezens.cmd.loot", soort, level,
				r.items().size(), r.munten()), false);
		return 1;
	}
}
