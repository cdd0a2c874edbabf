/*
 * Registers a gamemaster-only command tree for testing zone-7 creatures. It spawns single
 * creatures or a frozen lineup, teleports to named places, prepares boss arenas and forces boss
 * phases or mechanics. It also hands out loot, pets and keys, rolls loot tables, and lists or
 * clears spawns. register builds every branch and hands the root to VadsrijkCommando.wortel before
 * the dispatcher registers it. Handlers report through zeg (result 1) or fout (result 0). maak is
 * the shared creation path for spawn and alle, and dichtste finds the nearest living boss for fase
 * and mechaniek.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.wezens;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Kristallen;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.baas.Stoomwals;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.baas.Z7Baas;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.baas.Z7BazenLoot;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.loot.Z7Loot;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.loot.Z7Sets;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.mob.Z7Wezen;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.thuis.SlakjeThuis;

/** Het dev-commando voor de wezens van zone 7. */
public final class Z7WezensCommando {

	/**
	 * Static holder only; the class is never instantiated.
	 */
	private Z7WezensCommando() {}

	/**
	 * Used only as tab suggestions; the argument accepts any word, and mechaniek sends the first
	 * three names to the Stoomwals and every other name to the Vonkenkoningin.
	 */
	private static final List<String> MECHANIEKEN =
		List.of("walsrit", "stoomfluit", "kleppen", "bogen", "kroon", "ketting");

	/**
	 * Adds no requirement of its own; the permission check sits on the root, so it covers every
	 * subcommand built with this.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> dev(final String naam) {
		return Commands.literal(naam);
	}

	static void register(final RegisterCommandsEvent event) {
		// The spawn branch below passes level 0 when no level is typed, which spawn turns into 66.
		LiteralArgumentBuilder<CommandSourceStack> wortel =
			Commands.<CommandSourceStack>literal("z7wezens")
				.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

		// ---- Laag 1: wezens ----
		wortel.then(dev("spawn")
			.then(Commands.argument("soort", StringArgumentType.word())
				.suggests((ctx, suggesties) -> SharedSuggestionProvider.suggest(
					Z7WezensRegistry.SOORTEN.keySet(), suggesties))
			.executes(ctx -> spawn(ctx, 0, false))
			.then(Commands.argument("level", IntegerArgumentType.integer(1, 100))
			.executes(ctx -> spawn(ctx, IntegerArgumentType.getInteger(ctx, "level"), false))
			.then(Commands.argument("elite", BoolArgumentType.bool())
			.executes(ctx -> spawn(ctx, IntegerArgumentType.getInteger(ctx, "level"),
				BoolArgumentType.getBool(ctx, "elite")))))));
		// Without a level argument the lineup is built at level 66.
		wortel.then(dev("alle")
			.executes(ctx -> alle(ctx, 66))
			.then(Commands.argument("level", IntegerArgumentType.integer(1, 100))
			.executes(ctx -> alle(ctx, IntegerArgumentType.getInteger(ctx, "level")))));
		// Suggestions come from tpPlekken keys, but tp looks the name up again at execution, so a
		// typed name outside the map is rejected there.
		wortel.then(dev("tp")
			.then(Commands.argument("plek", StringArgumentType.word())
				.suggests((ctx, suggesties) -> SharedSuggestionProvider.suggest(
					Z7WezensPlekken.tpPlekken().keySet(), suggesties))
			.executes(Z7WezensCommando::tp)));

		// ---- Laag 2: baas/fasen/mechanieken ----
		wortel.then(dev("baas")
			.then(Commands.argument("baas", StringArgumentType.word())
				.suggests((ctx, suggesties) -> SharedSuggestionProvider.suggest(
					Z7WezensRegistry.BAZEN.keySet(), suggesties))
			.executes(Z7WezensCommando::baas)));
		// Only phases 2 and 3 can be requested; fase walks the boss up to that phase.
		wortel.then(dev("fase")
			.then(Commands.argument("n", IntegerArgumentType.integer(2, 3))
			.executes(Z7WezensCommando::fase)));
		wortel.then(dev("mechaniek")
			.then(Commands.argument("naam", StringArgumentType.word())
				.suggests((ctx, suggesties) -> SharedSuggestionProvider.suggest(
					MECHANIEKEN, suggesties))
			.executes(Z7WezensCommando::mechaniek)));

		// ---- Laag 3: buit ----
		wortel.then(dev("set")
			.then(Commands.argument("set", StringArgumentType.word())
				.suggests((ctx, suggesties) -> SharedSuggestionProvider.suggest(
					Z7Sets.SETS, suggesties))
			.executes(ctx -> set(ctx, 66))
			.then(Commands.argument("level", IntegerArgumentType.integer(1, 100))
				.executes(ctx -> set(ctx, IntegerArgumentType.getInteger(ctx, "level"))))));
		// Jewellery has no level argument and is always rolled at level 66.
		wortel.then(dev("sieraden").executes(ctx -> lijst(ctx, Z7Loot.SIERADEN, 66)));
		wortel.then(dev("wapens")
			.executes(ctx -> lijst(ctx, Z7Loot.WAPENS, 66))
			.then(Commands.argument("level", IntegerArgumentType.integer(1, 100))
			.executes(ctx -> lijst(ctx, Z7Loot.WAPENS, IntegerArgumentType.getInteger(ctx, "level")))));
		// Gives one stack of each grade 0, 1 and 2 for every crystal type in Z7Loot.KRISTALLEN, so
		// two types yield six stacks.
		wortel.then(dev("kristallen")
			.executes(ctx -> {
				var speler = ctx.getSource().getPlayerOrException();
				for (String soort : Z7Loot.KRISTALLEN) {
					for (int graad = 0; graad < 3; graad++) {
						speler.getInventory().add(Kristallen.stack(soort, graad, 1));
					}
				}
				return zeg(ctx, "Kopergroen en Vonkkwarts in ruw, geslepen en stralend.");
			}));
		// Gives a single stack of 16 of the registry item.
		wortel.then(dev("veertjes")
			.executes(ctx -> {
				ctx.getSource().getPlayerOrException().getInventory()
					.add(new net.minecraft.world.item.ItemStack(Z7WezensRegistry.OPWINDVEERTJE.get(), 16));
				return zeg(ctx, "16 Opwindveertjes.");
			}));
		// Named boss items are rolled at level 68 with the player's random source, then one trophy
		// is added per boss in Z7BazenLoot.BAZEN.
		wortel.then(dev("items")
			.executes(ctx -> {
				var speler = ctx.getSource().getPlayerOrException();
				// Alle benoemde baasitems op level 68, plus de twee trofeeën.
				for (Z7BazenLoot.Benoemd item : Z7BazenLoot.BENOEMD) {
					speler.getInventory().add(
						Z7BazenLoot.maak(item, 68, speler.getRandom()));
				}
				for (String baas : Z7BazenLoot.BAZEN) {
					speler.getInventory().add(Z7BazenLoot.trofee(baas));
				}
				return zeg(ctx, "Alle zone-7-baasitems en de 2 trofeeen.");
			}));

		// ---- Huisdieren + thuis ----
		wortel.then(dev("huisdieren")
			.executes(ctx -> {
				// Each pet in HUISDIEREN is granted by its id through Huisdieren.geef.
				var speler = ctx.getSource().getPlayerOrException();
				for (var dier : Z7WezensRegistry.HUISDIEREN) {
					Huisdieren.geef(speler, dier.id());
				}
				return zeg(ctx, "Alle 8 zone-7-huisdieren (druk P). Thuis krijg je "
					+ "het Opwindsleuteltje voor het Tandwielslakje.");
			}));
		// The pet is granted first in every case; the return value of SlakjeThuis.geefSleutel only
		// picks which message is shown.
		wortel.then(dev("sleutel")
			.executes(ctx -> {
				var speler = ctx.getSource().getPlayerOrException();
				Huisdieren.geef(speler, "tandwielslakje");
				// Het sleuteltje komt alleen als je buiten het Vadsrijk thuis bent.
				if (SlakjeThuis.geefSleutel(speler)) {
					return zeg(ctx, "Het Opwindsleuteltje (rechtsklik op je akker).");
				}
				return zeg(ctx, "Je hebt nu het Tandwielslakje; het sleuteltje komt "
					+ "zodra je thuis bent (buiten het Vadsrijk).");
			}));

		// ---- Laag 4: verificatie ----
		wortel.then(dev("loot")
			.then(Commands.argument("soort", StringArgumentType.word())
				.suggests((ctx, suggesties) -> SharedSuggestionProvider.suggest(
					Z7WezensRegistry.SOORTEN.keySet(), suggesties))
			.executes(ctx -> loot(ctx, 66, false))
			.then(Commands.argument("level", IntegerArgumentType.integer(1, 100))
			.executes(ctx -> loot(ctx, IntegerArgumentType.getInteger(ctx, "level"), false))
			.then(Commands.argument("elite", BoolArgumentType.bool())
			.executes(ctx -> loot(ctx, IntegerArgumentType.getInteger(ctx, "level"),
				BoolArgumentType.getBool(ctx, "elite")))))));
		wortel.then(dev("kist")
			.then(Commands.argument("baas", StringArgumentType.word())
				.suggests((ctx, suggesties) -> SharedSuggestionProvider.suggest(
					Z7BazenLoot.BAZEN, suggesties))
			.executes(ctx -> {
				// The chest goes two blocks ahead horizontally: the look vector's y is zeroed and
				// x and z are doubled, and BlockPos.containing floors the result. Its loot is
				// rolled at level 68 for the named boss.
				var speler = ctx.getSource().getPlayerOrException();
				String baas = StringArgumentType.getString(ctx, "baas");
				BaasKistPlaatsen: {
				}
				nl.qualero.guhs.feature.vadsrijk.kern.baas.BaasKist.plaats(speler.level(), speler,
					net.minecraft.core.BlockPos.containing(speler.position()
						.add(speler.getLookAngle().multiply(2, 0, 2))),
					Z7BazenLoot.kist(baas, speler, 68, speler.getRandom()));
				return zeg(ctx, "Een buitkist van " + baas + " voor jou.");
			})));

		// ---- Laag 5: observatie ----
		wortel.then(dev("plekken")
			.executes(ctx -> {
				// Each POI entry is printed on its own line as name plus the position's short x,
				// y, z form.
				StringBuilder sb = new StringBuilder("Zone-7-wezensplekken:");
				for (var entry : Z7WezensPlekken.POI.entrySet()) {
					sb.append("\n ").append(entry.getKey()).append(" ")
						.append(entry.getValue().toShortString());
				}
				return zeg(ctx, sb.toString());
			}));
		wortel.then(dev("spawners").executes(ctx -> zeg(ctx, spawnersTekst())));
		// Clears zone-7 creatures within 64 blocks of the player's block.
		wortel.then(dev("opruimen")
			.executes(ctx -> {
				var speler = ctx.getSource().getPlayerOrException();
				int n = opruimen(speler.level(), speler.blockPosition(), 64);
				return zeg(ctx, n + " zone-7-wezens opgeruimd.");
			}));

		// The subtree goes through VadsrijkCommando.wortel, and whatever that returns is what the
		// dispatcher registers.
		event.getDispatcher().register(VadsrijkCommando.wortel(wortel));
	}

	/**
	 * Resolves the Vadsrijk level from the server; tp checks the result for null before using it.
	 */
	private static ServerLevel rijk(final CommandContext<CommandSourceStack> ctx) {
		return nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk.level(ctx.getSource().getServer());
	}

	/**
	 * Sends the message only to the command source (no broadcast to other operators) and returns 1
	 * as the command result.
	 */
	private static int zeg(final CommandContext<CommandSourceStack> ctx, final String s) {
		ctx.getSource().sendSuccess(() -> Component.literal(s), false);
		return 1;
	}

	/**
	 * Returns 0 so the command counts as failed.
	 */
	private static int fout(final CommandContext<CommandSourceStack> ctx, final String s) {
		ctx.getSource().sendFailure(Component.literal(s));
		return 0;
	}

	// ------------------------------------------------------------------ observatie

	/** Dekking en begrenzing in gewone taal. */
	public static String spawnersTekst() {
		// Built from live values: the spawner count, the per-area cap, the total cap and the
		// number of quiet streets.
		return Z7WezensSpawners.ALLE.size() + " zone-7-spawners, max levend per gebied "
			+ Z7WezensSpawners.MAX_PER_GEBIED + " (totaal "
			+ Z7WezensSpawners.maxTotaal() + "). De stad is veilig behalve "
			+ Z7WezensPlekken.STRATEN.size() + " stille straten; geen wezens op de "
			+ "hoeves, in de Noordhaven of bij de mijningang; extra Vonkwezens 's "
			+ "nachts op het proefveld.";
	}

	// ------------------------------------------------------------------ opbouw

	/** Ruimt de wezens in de buurt op. */
	public static int opruimen(final ServerLevel niveau, final BlockPos pos, final int r) {
		// The box is the single block at pos grown by r in every direction, so r = 64 gives a cube
		// 129 blocks wide. Only Z7Wezen entities are matched, and the returned count is the size
		// of the copied list.
		List<Entity> lijst = new ArrayList<>(niveau.getEntitiesOfClass(Z7Wezen.class,
			new AABB(pos).inflate(r)));
		lijst.forEach(Entity::discard);
		return lijst.size();
	}

	/**
	 * Returns null for an unknown kind or when the entity type cannot create one. Pitch is set to
	 * 0, and a VadsrijkMob gets its level, elite flag and affixes before addFreshEntity, so it
	 * enters the world already configured.
	 */
	public static Entity maak(final ServerLevel niveau, final String soort, final Vec3 pos,
		final float yaw, final int level, final boolean elite, final EnumSet<Affix> affixen) {
		var h = Z7WezensRegistry.SOORTEN.get(soort);
		if (h == null) return null;
		Entity e = h.get().create(niveau, EntitySpawnReason.COMMAND);
		if (e == null) return null;
		e.snapTo(pos.x, pos.y, pos.z, yaw, 0f);
		if (e instanceof VadsrijkMob mob) mob.stelIn(level, null, elite, affixen);
		niveau.addFreshEntity(e);
		return e;
	}

	private static int spawn(final CommandContext<CommandSourceStack> ctx, final int level,
		final boolean elite) throws CommandSyntaxException {
		// Level 0 means none was given and becomes 66. An elite gets exactly one affix, picked
		// uniformly from all Affix values.
		var speler = ctx.getSource().getPlayerOrException();
		String soort = StringArgumentType.getString(ctx, "soort");
		EnumSet<Affix> affixen = EnumSet.noneOf(Affix.class);
		if (elite) affixen.add(Affix.values()[speler.getRandom().nextInt(Affix.values().length)]);
		int lvl = level > 0 ? level : 66;
		// The creature is placed 4 blocks ahead on the horizontal plane at the player's feet
		// height. Looking along +x gives (1,0,0)·4, so 4 blocks east. Adding 180° to the yaw makes
		// it face the player.
		Vec3 voor = speler.position()
			.add(speler.getLookAngle().multiply(1, 0, 1).normalize().scale(4.0));
		Entity e = maak(speler.level(), soort,
			new Vec3(voor.x, speler.getY(), voor.z), speler.getYRot() + 180f, lvl, elite, affixen);
		if (e == null) return fout(ctx, "Dat ken ik niet: " + soort
			+ ". Kies uit " + Z7WezensRegistry.SOORTEN.keySet());
		return zeg(ctx, soort + " gemaakt (level " + lvl + (elite ? ", elite " + affixen : "") + ").");
	}

	private static int alle(final CommandContext<CommandSourceStack> ctx, final int level)
		throws CommandSyntaxException {
		var speler = ctx.getSource().getPlayerOrException();
		ServerLevel niveau = speler.level();
		// Clears creatures within 64 blocks first, so repeated runs do not stack lineups.
		opruimen(niveau, speler.blockPosition(), 64);
		List<String> namen = new ArrayList<>(Z7WezensRegistry.SOORTEN.keySet());
		int y = speler.getBlockY() - 1;
		// Creatures stand 3 blocks apart, centred on the player's x. With 10 kinds and the player
		// at x = 100, x0 = 85 and they stand at 85.5, 88.5 … 112.5.
		int x0 = speler.getBlockX() - (namen.size() * 3) / 2;
		int z0 = speler.getBlockZ() + 5;
		// Replaces the terrain with a cut-copper floor one block below the player and five layers
		// of air above it. The floor spans x0−2 to x0+3n+1 and z0−7 to z0+3, which is the player's
		// z−2 to z+8, so the player's own column is included.
		for (int x = x0 - 2; x <= x0 + namen.size() * 3 + 1; x++) {
			for (int z = z0 - 7; z <= z0 + 3; z++) {
				niveau.setBlockAndUpdate(new BlockPos(x, y, z),
					net.minecraft.world.level.block.Blocks.CUT_COPPER.defaultBlockState());
				for (int boven = 1; boven <= 5; boven++) {
					niveau.setBlockAndUpdate(new BlockPos(x, y + boven, z),
						net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
				}
			}
		}
		int i = 0;
		for (String soort : namen) {
			// Creatures stand at the player's feet height, 5 blocks ahead in z, with yaw 180 so
			// they face north back toward the player.
			Entity e = maak(niveau, soort,
				new Vec3(x0 + i * 3 + 0.5, y + 1, z0 + 0.5), 180f, level, false, EnumSet.noneOf(Affix.class));
			// AI is switched off so the lineup stays in place, and Z7Wezen instances are put in
			// pose 0.
			if (e instanceof Mob m) {
				m.setNoAi(true);
				if (e instanceof Z7Wezen w) w.zetHouding(0);
			}
			i++;
		}
		return zeg(ctx, namen.size() + " wezens op een rij gezet (level " + level
			+ "). Sla ze: automaten worden afgesteld, Dempers vluchten, vonken spatten.");
	}

	private static int tp(final CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		var speler = ctx.getSource().getPlayerOrException();
		String naam = StringArgumentType.getString(ctx, "plek");
		BlockPos pos = Z7WezensPlekken.tpPlekken().get(naam);
		// Unknown names fail with the list of valid keys before any world access happens.
		if (pos == null) {
			return fout(ctx, "Onbekende plek: " + naam
				+ ". Kies uit " + Z7WezensPlekken.tpPlekken().keySet());
		}
		ServerLevel niveau = rijk(ctx);
		if (niveau == null) return fout(ctx, "Het Vadsrijk is er niet.");
		// A player outside the Vadsrijk is moved in first, and only then teleported to the spot.
		if (!nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk.in(speler)) {
			nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando.naarBinnen(speler, false);
		}
		// Loading the chunk first makes the heightmap valid for that column.
		niveau.getChunk(pos);
		// The player lands on whichever is higher, the stored y or the surface. A stored y of 70
		// with a surface of 82 gives 82.1.
		int y = Math.max(pos.getY(), niveau.getHeight(
			net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
			pos.getX(), pos.getZ()));
		// The empty relative set makes the coordinates absolute; the player's current rotation is
		// kept.
		speler.teleportTo(niveau, pos.getX() + 0.5, y + 0.1, pos.getZ() + 0.5,
			java.util.Set.of(), speler.getYRot(), speler.getXRot(), true);
		return zeg(ctx, "Naar " + naam + " (" + pos.getX() + ", " + y + ", "
			+ pos.getZ() + ").");
	}

	// ------------------------------------------------------------------ laag 2

	/**
	 * Zet de baas klaar in zijn arena en brengt je naar de deur ervan.
	 */
	private static int baas(final CommandContext<CommandSourceStack> ctx)
		throws CommandSyntaxException {
		var speler = ctx.getSource().getPlayerOrException();
		String naam = StringArgumentType.getString(ctx, "baas");
		// Arena ids are the boss name with the z7wezens: prefix, for example z7wezens:stoomwals.
		String id = "z7wezens:" + naam;
		nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena a =
			nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas.van(id);
		// A name with no arena fails here, before the player is moved or any flag is set.
		if (a == null) {
			return fout(ctx, "Onbekende baas: " + naam
				+ ". Kies uit " + Z7WezensRegistry.BAZEN.keySet());
		}
		ServerLevel niveau = rijk(ctx);
		if (!nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk.in(speler)) {
			nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando.naarBinnen(speler, false);
		}
		nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Toegang.vergeet(speler);
		// Only the exact name stoomwals sets the Stoomwals flag; any other name with an arena sets
		// the Vonkenkoningin flag.
		if (naam.equals("stoomwals")) nl.qualero.guhs.feature.vadsrijk.zone7.wezens.baas.Z7Bazen
			.forceerStoomwals = true;
		else nl.qualero.guhs.feature.vadsrijk.zone7.wezens.baas.Z7Bazen
			.forceerVonkenkoningin = true;
		// The chunk at the arena centre is loaded before the arena reset runs.
		niveau.getChunk(a.centrum());
		// Arena resetten, zodat de baas klaarstaat.
		nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas.reset(
			niveau.getServer(), id);
		// The door position is used the same way as in tp: surface height if higher, centred on
		// the block.
		net.minecraft.core.BlockPos deur = a.deur();
		int y = Math.max(deur.getY(), niveau.getHeight(
			net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
			deur.getX(), deur.getZ()));
		speler.teleportTo(niveau, deur.getX() + 0.5, y + 0.1, deur.getZ() + 0.5,
			java.util.Set.of(), speler.getYRot(), speler.getXRot(), true);
		return zeg(ctx, naam + " staat zo klaar (volle Vads) in arena " + id
			+ " rond " + a.centrum().toShortString()
			+ (naam.equals("stoomwals")
				? ". Hij rolt meteen zijn rondje: loop hem achterna en houd hem staande."
				: "."));
	}

	/** Het dichtstbijzijnde levende wezen van dit type in de buurt (voor de baas-subcommando's). */
	private static <T> T dichtste(final ServerPlayer speler, final Class<T> soort) {
		// Searches living entities within 64 blocks of the player's bounding box and drops those
		// of the wrong type or that report geplofd. It returns the one with the smallest squared
		// distance, or null if none remain.
		return speler.level().getEntitiesOfClass(LivingEntity.class,
				speler.getBoundingBox().inflate(64.0),
				w -> soort.isInstance(w) && !(w instanceof VadsrijkMob m && m.geplofd())).stream()
			.min((a, b) -> Double.compare(a.distanceToSqr(speler), b.distanceToSqr(speler)))
			.map(soort::cast).orElse(null);
	}

	/**
	 * Each loop step lowers vads to one point below the next threshold and then deals 1 damage to
	 * cross it. With maxVads 1000, a Stoomwals in phase 1 and n = 3, the targets are 659 and then
	 * 329. The loop stops early if the boss is geplofd, if the phase has no threshold left, or if
	 * a hit does not change the phase.
	 */
	private static int fase(final CommandContext<CommandSourceStack> ctx)
		throws CommandSyntaxException {
		var speler = ctx.getSource().getPlayerOrException();
		Z7Baas baas = dichtste(speler, Z7Baas.class);
		if (baas == null) return fout(ctx, "Geen zone-7-baas in de buurt.");
		int n = IntegerArgumentType.getInteger(ctx, "n");
		// Drempels: Stoomwals 66/33, Vonkenkoningin 60/30.
		double[] drempels = baas instanceof nl.qualero.guhs.feature.vadsrijk.zone7.wezens
			.baas.Stoomwals ? new double[] {0.66, 0.33} : new double[] {0.6, 0.3};
		while (baas.fase() < n && !baas.geplofd() && baas.fase() - 1 < drempels.length) {
			double doel = baas.maxVads() * drempels[baas.fase() - 1] - 1.0;
			// heal is only called when vads is above the target, and it gets doel − vads, which is
			// negative in that case.
			if (baas.vads() > doel) baas.heal(doel - baas.vads());
			int voor = baas.fase();
			baas.krijgSchade(1.0, null);
			if (baas.fase() == voor) break;
		}
		return zeg(ctx, "Fase nu " + baas.fase());
	}

	private static int mechaniek(final CommandContext<CommandSourceStack> ctx)
		throws CommandSyntaxException {
		var speler = ctx.getSource().getPlayerOrException();
		ServerLevel niveau = speler.level();
		String naam = StringArgumentType.getString(ctx, "naam");
		switch (naam) {
			// All three Stoomwals mechanics need a nearby living Stoomwals; without one the
			// command fails with a hint on how to set it up.
			case "walsrit", "stoomfluit", "kleppen" -> {
				Stoomwals w = dichtste(speler,
					nl.qualero.guhs.feature.vadsrijk.zone7.wezens.baas.Stoomwals.class);
				if (w == null) return fout(ctx, "Geen Stoomwals in de buurt "
					+ "(/guhs vadsrijk z7wezens baas stoomwals).");
				switch (naam) {
					case "walsrit" -> w.walsrit(niveau, speler);
					case "stoomfluit" -> w.stoomfluit(niveau);
					default -> w.kleppenEruit(niveau);
				}
			}
			// Any name not listed above ends up here; within this branch, every name other than
			// bogen or kroon runs ketting.
			default -> {
				nl.qualero.guhs.feature.vadsrijk.zone7.wezens.baas.Vonkenkoningin k =
					dichtste(speler,
						nl.qualero.guhs.feature.vadsrijk.zone7.wezens.baas.Vonkenkoningin.class);
				if (k == null) return fout(ctx, "Geen Vonkenkoningin in de buurt "
					+ "(/guhs vadsrijk z7wezens baas vonkenkoningin).");
				switch (naam) {
					case "bogen" -> {
						// zetSpoelen runs before bogen, in that order.
						k.zetSpoelen(niveau);
						k.bogen(niveau);
					}
					case "kroon" -> k.kroonOp(niveau);
					default -> k.ketting(niveau, speler);
				}
			}
		}
		return zeg(ctx, "Mechaniek " + naam + " gestart.");
	}

	// ------------------------------------------------------------------ laag 3

	private static int set(final CommandContext<CommandSourceStack> ctx, final int level)
		throws CommandSyntaxException {
		String naam = StringArgumentType.getString(ctx, "set");
		// Only names in Z7Sets.SETS are accepted; the pieces of the chosen set are then rolled
		// through lijst.
		if (!Z7Sets.SETS.contains(naam)) return fout(ctx, "Kies uit " + Z7Sets.SETS);
		return lijst(ctx, Z7Sets.stukkenVan(naam), level);
	}

	private static int lijst(final CommandContext<CommandSourceStack> ctx,
		final List<String> ids, final int level) throws CommandSyntaxException {
		var speler = ctx.getSource().getPlayerOrException();
		int n = 0;
		for (String id : ids) {
			// Ids with no base type are skipped and not counted, so the reported number can be
			// lower than the size of the list.
			var basis = nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes.van(id);
			if (basis == null) continue;
			// Every piece is rolled at the given level with rarity fixed to EPISCH.
			speler.getInventory().add(nl.qualero.guhs.feature.vadsrijk.kern.loot
				.Rollen.stack(nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen
					.rol(basis, level, nl.qualero.guhs.feature.vadsrijk.kern.loot
						.Zeldzaamheid.EPISCH, speler.getRandom())));
			n++;
		}
		return zeg(ctx, n + " stukken (level " + level + ", Episch).");
	}

	private static int loot(final CommandContext<CommandSourceStack> ctx, final int level,
		final boolean elite) throws CommandSyntaxException {
		var speler = ctx.getSource().getPlayerOrException();
		String soort = StringArgumentType.getString(ctx, "soort");
		// An elite request reads a separate table: the kind x with elite set looks up
		// z7wezens:x_elite.
		var tabel = nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen
			.van("z7wezens:" + soort + (elite ? "_elite" : ""));
		if (tabel == null) return fout(ctx, "Geen buittabel voor " + soort);
		var resultaat = tabel.rol(level, speler.getRandom());
		// The drop point is 2 blocks along the full look vector, including its vertical part; the
		// last argument is 1 for elite and 0 otherwise.
		nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel.laatVallen(speler,
			speler.position().add(speler.getLookAngle().scale(2)), resultaat, elite ? 1 : 0);
		return zeg(ctx, "Buit van " + soort + ": " + resultaat.items().size()
			+ " items, " + resultaat.munten() + " munten.");
	}
}
