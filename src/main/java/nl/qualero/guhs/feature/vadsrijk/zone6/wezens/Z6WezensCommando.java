/*
 * Builds the gamemaster-only "z6wezens" Brigadier command tree and hangs it under the shared
 * Vadsrijk root. Its handlers spawn zone-6 creatures, teleport to locations and boss arenas, force
 * boss phases and mechanics, and hand out loot. Most handlers resolve the sender as a player with
 * getPlayerOrException and read their arguments from the CommandContext. They report through zeg,
 * which returns 1, or fout, which returns 0. Creature creation goes through maak, shared by spawn
 * and alle, and the boss tools find their target with dichtste. The baas and tp branches may first
 * build structures through Z6Bouw, and baas sets static force flags on Z6Bazen before resetting
 * the arena.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.wezens;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.BaasKist;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Aankleden;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Kristallen;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Toegang;
import nl.qualero.guhs.feature.vadsrijk.zone6.bultguh.Bultguh;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas.Astrolabiumwachter;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas.Glimmertje;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas.Sterrenguh;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas.Wormelien;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas.Z6Baas;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas.Z6Bazen;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas.Z6BazenLoot;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas.Zoutkolos;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.loot.Z6Loot;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.loot.Z6Sets;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.mob.Ruine;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.mob.Z6Wezen;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.mob.Zout;

/**
 * Dev/test-commando's voor zone 6 ({@code /guhs vadsrijk z6wezens ...}, gamemaster-niveau) —
 * wezens oproepen, plekken opzoeken, fases/mechanieken afvuren en alle buit geven.
 */

public final class Z6WezensCommando {
private Z6WezensCommando() {
}

/**
 * Offered as suggestions and listed in mechaniek's error reply. Each of the 13 names must match a
 * case in mechaniek's switch, or a suggested name falls through to the default "Onbekend" failure.
 */
private static final List<String> MECHANIEKEN = List.of("duik", "duinspuug", "korst", "zoutgolf",
"kristallen", "zing", "ringzwaai", "lijn", "doof", "hart", "spiegel", "slangduik", "ringpot");

/**
 * Adds no permission check of its own. The gamemaster requirement sits on the parent "z6wezens"
 * node, and Brigadier cannot reach a child whose parent's requirement fails, so it covers every
 * subcommand.
 */
private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
return Commands.literal(naam);
}

/**
 * Every then() call must run before the final register call, because the dispatcher receives the
 * tree as it stands at that moment.
 */
static void register(RegisterCommandsEvent event) {
LiteralArgumentBuilder<CommandSourceStack> b = Commands.literal("z6wezens")
.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

// spawn <soort> [level] [elite]
b.then(dev("spawn").then(Commands.argument("soort", StringArgumentType.word())
.suggests((c, s) -> SharedSuggestionProvider.suggest(Z6WezensRegistry.SOORTEN.keySet(), s))
.executes(c -> spawn(c, 0, false))
.then(Commands.argument("level", IntegerArgumentType.integer(1, 80))
.executes(c -> spawn(c, IntegerArgumentType.getInteger(c, "level"), false))
.then(Commands.argument("elite", BoolArgumentType.bool())
.executes(c -> spawn(c, IntegerArgumentType.getInteger(c, "level"),
BoolArgumentType.getBool(c, "elite")))))));

// alle [level] — alle soorten op een rij, zonder AI.
b.then(dev("alle").executes(c -> alle(c, 64))
.then(Commands.argument("level", IntegerArgumentType.integer(1, 80))
.executes(c -> alle(c, IntegerArgumentType.getInteger(c, "level")))));

// tp <plek> — bouwt eerst de kerker als de plek in de kerker ligt.
b.then(dev("tp").then(Commands.argument("plek", StringArgumentType.word())
.suggests((c, s) -> SharedSuggestionProvider.suggest(Z6WezensPlekken.tpPlekken().keySet(), s))
.executes(Z6WezensCommando::tp)));

// baas <naam> — arena klaarmaken en ernaartoe.
b.then(dev("baas").then(Commands.argument("baas", StringArgumentType.word())
.suggests((c, s) -> SharedSuggestionProvider.suggest(Z6WezensRegistry.BAZEN.keySet(), s))
.executes(Z6WezensCommando::baas)));

// fase <2..4>
b.then(dev("fase").then(Commands.argument("n", IntegerArgumentType.integer(2, 4))
.executes(Z6WezensCommando::fase)));

// mechaniek <naam>
b.then(dev("mechaniek").then(Commands.argument("naam", StringArgumentType.word())
.suggests((c, s) -> SharedSuggestionProvider.suggest(MECHANIEKEN, s))
.executes(Z6WezensCommando::mechaniek)));

// bouw kerker / bouw arenas — blokken in de wereld zetten.
b.then(dev("bouw")
.then(Commands.literal("kerker").executes(c -> {
// rijk resolves the Vadsrijk level from the server instead of the player's own level, so the build
// lands there even when the sender stands in another dimension.
ServerLevel sl = rijk(c);
// The returned block count is only used in the reply. tp and baas call the one-argument overload
// instead.
int n = Z6Bouw.sterrenwacht(sl, true);
return zeg(c, "De Verzonken Sterrenwacht gebouwd (" + n
+ " blokken). Naar binnen: /guhs vadsrijk z6wezens tp kerker");
}))
.then(Commands.literal("arenas").executes(c -> zeg(c,
"Zandvloeren onder de veldbaas-arena's: "
+ Z6Bouw.arenaVloeren(rijk(c)) + " blokken (verdwijnen bij de volgende herstart).")))
);

// set <naam> [level] — alle stukken van een set.
b.then(dev("set").then(Commands.argument("set", StringArgumentType.word())
.suggests((c, s) -> SharedSuggestionProvider.suggest(Z6Sets.SETS, s))
.executes(c -> set(c, 64))
.then(Commands.argument("level", IntegerArgumentType.integer(1, 80))
.executes(c -> set(c, IntegerArgumentType.getInteger(c, "level"))))));

// sieraden / wapens [level] — alle sieraden of wapens van zone 6.
b.then(dev("sieraden").executes(c -> lijst(c, Z6Loot.SIERADEN, 64)));
// Unlike sieraden, which always rolls at level 64, wapens accepts an optional level.
b.then(dev("wapens").executes(c -> lijst(c, Z6Loot.WAPENS, 64))
.then(Commands.argument("level", IntegerArgumentType.integer(1, 80))
.executes(c -> lijst(c, Z6Loot.WAPENS, IntegerArgumentType.getInteger(c, "level")))));

// kristallen — elk zone-6-kristal in de drie kwaliteiten.
b.then(dev("kristallen").executes(c -> {
ServerPlayer p = c.getSource().getPlayerOrException();
for (String k : Z6Loot.KRISTALLEN) {
	// q runs 0, 1, 2 for the three qualities named in the reply: ruw, geslepen and stralend. Each
	// crystal type therefore yields three single items.
	for (int q = 0; q < 3; q++) {
		p.getInventory().add(Kristallen.stack(k, q, 1));
	}
}
return zeg(c, "Rozenkwarts en Sterrenzout in ruw, geslepen en stralend.");
}));

// sterrenstof
b.then(dev("sterrenstof").executes(c -> {
// A single stack of 16, created fresh from the registry holder on each call.
c.getSource().getPlayerOrException().getInventory().add(
new ItemStack(Z6WezensRegistry.STERRENSTOF.get(), 16));
return zeg(c, "16 Sterrenstof.");
}));

// items — alle benoemde baasitems, de trofeeën en het Sterrenkompas.
b.then(dev("items").executes(c -> {
ServerPlayer p = c.getSource().getPlayerOrException();
// Every named boss item is rolled at level 66 with the player's own random source, so repeated
// calls give different stats.
for (var x : Z6BazenLoot.BENOEMD) {
	p.getInventory().add(Z6BazenLoot.maak(x, 66, p.getRandom()));
}
// One trophy per name in MET_TROFEE; the reply below assumes that list holds three.
for (String t : Z6BazenLoot.MET_TROFEE) {
	p.getInventory().add(Z6BazenLoot.trofee(t));
}
p.getInventory().add(new ItemStack(Z6WezensRegistry.STERRENKOMPAS.get()));
return zeg(c, "Alle zone-6-baasitems, de 3 trofeeën en het Sterrenkompas.");
}));

// huisdieren — alle zone-6-huisdieren.
b.then(dev("huisdieren").executes(c -> {
ServerPlayer p = c.getSource().getPlayerOrException();
// Each pet is granted by id through Huisdieren.geef; the reply's count of 8 is plain text and is
// not derived from the list.
for (Huisdier h : Z6WezensRegistry.HUISDIEREN) {
	Huisdieren.geef(p, h.id());
}
return zeg(c, "Alle 8 zone-6-huisdieren (druk P).");
}));

// loot <soort> [level] [elite]
b.then(dev("loot").then(Commands.argument("soort", StringArgumentType.word())
.suggests((c, s) -> SharedSuggestionProvider.suggest(Z6WezensRegistry.SOORTEN.keySet(), s))
.executes(c -> loot(c, 64, false))
.then(Commands.argument("level", IntegerArgumentType.integer(1, 80))
.executes(c -> loot(c, IntegerArgumentType.getInteger(c, "level"), false))
.then(Commands.argument("elite", BoolArgumentType.bool())
.executes(c -> loot(c, IntegerArgumentType.getInteger(c, "level"),
BoolArgumentType.getBool(c, "elite")))))));

// kist <baas> — een buitkist van die baas neerzetten voor de speler.
b.then(dev("kist").then(Commands.argument("baas", StringArgumentType.word())
.suggests((c, s) -> SharedSuggestionProvider.suggest(Z6BazenLoot.BAZEN, s))
.executes(c -> {
ServerPlayer p = c.getSource().getPlayerOrException();
String baas = StringArgumentType.getString(c, "baas");
// The look vector is scaled by (2, 0, 2), which drops its vertical part and keeps the chest at
// foot height. It is not normalised, so looking down shortens the distance. Example: look (0.6,
// -0.8, 0) from x = 10.3 gives x = 11.5, block 11.
BaasKist.plaats(p.level(), p,
BlockPos.containing(
p.position().add(p.getLookAngle().multiply(2.0, 0.0, 2.0))),
Z6BazenLoot.kist(baas, p, 66, p.getRandom()));
return zeg(c, "Een buitkist van " + baas + " voor jou.");
})));

// bultguh [vacht] — het rijdier geven, kiezen en oproepen.
b.then(dev("bultguh").executes(c -> bultguh(c, "naturel"))
.then(Commands.argument("vacht", StringArgumentType.word())
.suggests((c, s) -> SharedSuggestionProvider.suggest(Bultguh.VACHTEN, s))
.executes(c -> bultguh(c, StringArgumentType.getString(c, "vacht")))));

// plekken — de bekende zone-6-plekken (POI).
b.then(dev("plekken").executes(c -> {
// The header tells whether the listed positions are real POI or placeholders, according to
// Z6WezensPlekken.echt().
StringBuilder sb = new StringBuilder("Zone-6-plekken (" + (Z6WezensPlekken.echt() ? "echte POI van u-z6wereld"
: "PLACEHOLDERS") + "):");
// One line per POI entry: its key followed by the short form of its block position.
for (var e : Z6WezensPlekken.POI.entrySet()) {
sb.append("\n ").append(e.getKey()).append(" ").append(e.getValue().toShortString());
}
return zeg(c, sb.toString());
}));

// spawners — overzicht van de zone-6-spawners.
b.then(dev("spawners").executes(c -> zeg(c, spawnersTekst())));

// muziek — welk thema-id per baas speelt.
b.then(dev("muziek").executes(c -> {
StringBuilder sb = new StringBuilder("Baasmuziek zone 6 (eigen thema-id -> speelt nu):");
for (var e : Z6Muziek.THEMA.entrySet()) {
sb.append("\n ").append(e.getKey()).append(": vr.geluid.baas.")
.append(e.getValue()).append(" -> ").append(Z6Muziek.thema(e.getKey()));
}
return zeg(c, sb.toString());
}));

// opruimen — zone-6-wezens in de buurt weghalen.
b.then(dev("opruimen").executes(c -> {
ServerPlayer p = c.getSource().getPlayerOrException();
// Clears around the player's own block in the player's current level, with a fixed radius of 64.
return zeg(c, opruimen(p.level(), p.blockPosition(), 64) + " zone-6-wezens opgeruimd.");
}));

// wortel wraps this node under the shared root, which gives the "/guhs vadsrijk z6wezens ..."
// paths quoted in the replies.
event.getDispatcher().register(VadsrijkCommando.wortel(b));
}

/**
 * Always returns the Vadsrijk level, whatever dimension the command source is in.
 */
private static ServerLevel rijk(CommandContext<CommandSourceStack> c) {
return Vadsrijk.level(c.getSource().getServer());
}

/**
 * Returns 1 as the Brigadier success count. The false flag keeps the message from being broadcast
 * to other operators.
 */
private static int zeg(CommandContext<CommandSourceStack> c, String s) {
c.getSource().sendSuccess(() -> Component.literal(s), false);
return 1;
}

/**
 * Returns 0 so the dispatcher counts the command as having done nothing.
 */
private static int fout(CommandContext<CommandSourceStack> c, String s) {
c.getSource().sendFailure(Component.literal(s));
return 0;
}

/** Overzicht van de spawners voor {@code /z6wezens spawners}. */
public static String spawnersTekst() {
// Public so it can be reused outside the command. The limits and the total come straight from
// Z6WezensSpawners, and the location note follows the same echt() check as "plekken".
return Z6WezensSpawners.ALLE.size() + " zone-6-spawners, max levend per gebied "
+ Z6WezensSpawners.MAX_PER_GEBIED + " (totaal " + Z6WezensSpawners.maxTotaal() + "); plekken: "
+ (Z6WezensPlekken.echt() ? "echte POI van u-z6wereld" : "PLACEHOLDERS (nog geen POI_Z6)")
+ ". Geen wezens in Rozenkloof, Saffraanpoort, het karavaankamp en aan de voet van de toren; "
+ "Zandgeestjes alleen 's nachts.";
}

/** Verwijdert zone-6-wezens binnen straal {@code r} rond {@code pos}, geeft het aantal. */
public static int opruimen(ServerLevel sl, BlockPos pos, int r) {
// AABB(pos) is the single block at pos, and inflate(r) grows it r blocks on every side. The search
// is therefore a cube of side 2r + 1, corners included, not a sphere. Only Z6Wezen instances
// match, so players and other mobs stay.
List<Entity> l = new ArrayList<>(sl.getEntitiesOfClass(
Z6Wezen.class, new AABB(pos).inflate(r)));
// The list is copied before each entity is discarded, and the count returned is the number found.
l.forEach(Entity::discard);
return l.size();
}

/** Maakt/spawnt een zone-6-wezen op {@code pos}; null als de soort onbekend is of niet te maken. */
public static Entity maak(ServerLevel sl, String soort, Vec3 pos, float yaw,
int level, boolean elite, EnumSet<Affix> af) {
// Unknown species keys return null here; spawn turns that null into a failure listing the valid
// keys.
var holder = Z6WezensRegistry.SOORTEN.get(soort);
if (holder == null) {
	return null;
}
EntityType<?> type = holder.get();
// create can also return null, for example when the type cannot be built in this level, so both
// null cases share the same result.
Entity e = type.create(sl, EntitySpawnReason.COMMAND);
if (e == null) {
	return null;
}
// Position and yaw are set with pitch 0 before the entity is added, so it enters the world already
// placed.
e.snapTo(pos.x, pos.y, pos.z, yaw, 0);
// Only VadsrijkMob types receive level, elite flag and affixes; any other entity type spawns
// unconfigured. The second argument is passed as null.
if (e instanceof VadsrijkMob m) {
	m.stelIn(level, null, elite, af);
}
sl.addFreshEntity(e);
return e;
}

private static int spawn(CommandContext<CommandSourceStack> c, int level, boolean elite)
throws CommandSyntaxException {
ServerPlayer p = c.getSource().getPlayerOrException();
String soort = StringArgumentType.getString(c, "soort");
// Een elite krijgt één willekeurige affix.
EnumSet<Affix> af = EnumSet.noneOf(Affix.class);
if (elite) {
	Affix[] alle = Affix.values();
	// Picks one affix uniformly from all enum values, so every elite gets exactly one affix.
	af.add(alle[p.getRandom().nextInt(alle.length)]);
}
// 0 only arrives from the branch without a level argument, because the argument itself is limited
// to 1..80. 0 therefore means "default 64".
int lvl = level > 0 ? level : 64;
// The look vector is flattened, normalised and scaled to 4 blocks ahead horizontally. Example:
// look (0.3, -0.9, 0.3) becomes (0.3, 0, 0.3), then about (0.707, 0, 0.707), then (2.83, 0, 2.83).
Vec3 voor = p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize().scale(4));
// Y is the player's own height, not the ground at the target. Adding 180° to the player's yaw
// turns the creature to face the player.
Entity e = maak(p.level(), soort, new Vec3(voor.x, p.getY(), voor.z),
p.getYRot() + 180.0F, lvl, elite, af);
if (e == null) {
	return fout(c, "Dat ken ik niet: " + soort + ". Kies uit " + Z6WezensRegistry.SOORTEN.keySet());
}
return zeg(c, soort + " gemaakt (level " + lvl + (elite ? ", elite " + af : "") + ").");
}

/** Zet alle soorten op een kale zandvlakte op een rij — {@code /z6wezens alle [level]}.
 *  Ze staan stil (AI uit). */
private static int alle(CommandContext<CommandSourceStack> c, int level)
throws CommandSyntaxException {
ServerPlayer p = c.getSource().getPlayerOrException();
ServerLevel sl = p.level();
// Ruim eerst oude wezens in de buurt op.
opruimen(sl, p.blockPosition(), 64);
// The row order follows the registry's key set. The same list drives both the size of the pad and
// the placement loop.
List<String> namen = new ArrayList<>(Z6WezensRegistry.SOORTEN.keySet());
// The sand layer replaces the block directly under the player's feet level.
int y = p.getBlockY() - 1;
// Centres the row on the player with 3-block spacing, using integer arithmetic. Example: 12
// species with the player at x = 100 gives 12 * 3 / 2 = 18, so x0 = 82 and creatures stand at
// 82.5, 85.5, … 115.5.
int x0 = p.getBlockX() - namen.size() * 3 / 2;
// The row stands 5 blocks towards +z. The pad's z range, z0 - 7 to z0 + 3, starts 2 blocks behind
// the player and so includes the player's own column.
int z0 = p.getBlockZ() + 5;
// Vlak zandbed + vrije bovenlucht, zodat niets met grond/struiken klipt.
for (int x = x0 - 2; x <= x0 + namen.size() * 3 + 1; x++) {
	// Every column gets sand at y and air for 5 blocks above. For 12 species that is 40 × 11
	// columns, or 2640 block updates.
	for (int z = z0 - 7; z <= z0 + 3; z++) {
		sl.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.SAND.defaultBlockState());
		for (int h = 1; h <= 5; h++) {
			sl.setBlockAndUpdate(new BlockPos(x, y + h, z),
			Blocks.AIR.defaultBlockState());
		}
	}
}
int i = 0;
for (String n : namen) {
	// The +0.5 offsets centre each creature on its block. Yaw 180 faces -z, back towards the
	// player who stands 5 blocks on that side.
	Entity e = maak(sl, n, new Vec3(x0 + i * 3 + 0.5, y + 1, z0 + 0.5), 180.0F,
	level, false, EnumSet.noneOf(Affix.class));
	// setNoAi exists only on Mob, so other entity types are placed without being frozen.
	// zetHouding(0) is applied only to Z6Wezen.
	if (e instanceof Mob m) {
		m.setNoAi(true); // staan stil
		if (e instanceof Z6Wezen w) {
			w.zetHouding(0);
		}
	}
	i++;
}
return zeg(c, namen.size() + " wezens op een rij gezet (level " + level
+ "). Sla ze om de roze plof te zien.");
}

private static int tp(CommandContext<CommandSourceStack> c)
throws CommandSyntaxException {
ServerPlayer p = c.getSource().getPlayerOrException();
String w = StringArgumentType.getString(c, "plek");
// Unknown names give null and a failure that lists every key of tpPlekken().
BlockPos b = Z6WezensPlekken.tpPlekken().get(w);
if (b == null) {
	return fout(c, "Onbekende plek: " + w + ". Kies uit "
	+ Z6WezensPlekken.tpPlekken().keySet());
}
ServerLevel sl = rijk(c);
// Ligt de plek in de kerker, bouw die dan eerst.
if (Z6WezensPlekken.inKerker(b.getX(), b.getY(), b.getZ())) {
	// Called with the same block position check as below, so a dungeon target is built before the
	// chunk is loaded and the player is moved.
	Z6Bouw.sterrenwacht(sl);
}
sl.getChunk(b); // laad de chunk, zodat de hoogtemap klopt
// Dungeon targets keep their exact Y. Elsewhere Y is raised to the heightmap top when it is lower.
// Example: stored y 60 with the surface at 72 becomes 72, while a stored y of 80 stays 80.
if (!Z6WezensPlekken.inKerker(b.getX(), b.getY(), b.getZ())) {
	// Buiten de kerker nooit onder het maaiveld uitkomen.
	b = new BlockPos(b.getX(),
	Math.max(b.getY(), sl.getHeight(
	Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
	b.getX(), b.getZ())),
	b.getZ());
}
// The +0.5 offsets centre the player on the block, and +0.1 lifts them just above the floor.
// Rotation is kept from the player.
p.teleportTo(sl, b.getX() + 0.5, b.getY() + 0.1, b.getZ() + 0.5,
Set.of(), p.getYRot(), p.getXRot(), true);
return zeg(c, "Naar " + w + " (" + b.toShortString() + ")"
+ (Z6WezensPlekken.echt() ? "" : " (placeholder-plek)") + ".");
}

private static int baas(CommandContext<CommandSourceStack> c)
throws CommandSyntaxException {
ServerPlayer p = c.getSource().getPlayerOrException();
String baas = StringArgumentType.getString(c, "baas");
// Arena ids are the boss name with the "z6wezens:" prefix. A null from Arenas.van means the name
// has no arena.
String id = "z6wezens:" + baas;
Arena a = Arenas.van(id);
if (a == null) {
	return fout(c, "Onbekende baas: " + baas + ". Kies uit " + Z6WezensRegistry.BAZEN.keySet());
}
ServerLevel sl = rijk(c);
Z3Toegang.vergeet(p);
// Wormelien en Zoutkolos worden geforceerd; voor de andere bazen wordt eerst de sterrenwacht gebouwd.
if (baas.equals("wormelien")) {
	// These static flags on Z6Bazen are only set here. For these two bosses the observatory is not
	// built.
	Z6Bazen.forceerWormelien = true;
} else if (baas.equals("zoutkolos")) {
	Z6Bazen.forceerZoutkolos = true;
} else {
	Z6Bouw.sterrenwacht(sl);
}
// Loads the arena's centre chunk before the reset, so the reset works on a loaded area.
sl.getChunk(a.centrum());
Arenas.reset(sl.getServer(), id);
BlockPos d = a.deur();
// The player arrives at the arena door, not the centre, centred on the block with the same offsets
// as tp.
p.teleportTo(sl, d.getX() + 0.5, d.getY() + 0.1, d.getZ() + 0.5,
Set.of(), p.getYRot(), p.getXRot(), true);
return zeg(c, baas + " staat zo klaar (volle Vads) in arena " + id + " rond "
+ a.centrum().toShortString() + " (straal " + a.straal() + ")."
+ (Z6WezensPlekken.echt() ? "" : " Placeholder-plek: zonder kaart eerst /guhs vadsrijk z6wezens bouw arenas."));
}

/** Het dichtstbijzijnde, niet geplofte wezen van die klasse binnen 64 blokken van de speler. */
private static <T> T dichtste(ServerPlayer p, Class<T> soort) {
// Searches living entities in a box grown 64 blocks around the player's bounding box and keeps
// only instances of the requested class. VadsrijkMob entities that report geplofd() are excluded.
// The nearest is chosen by squared distance, and null means none was found.
return p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(64),
e -> soort.isInstance(e) && !(e instanceof VadsrijkMob m && m.geplofd()))
.stream().min((a, b) -> Double.compare(a.distanceToSqr(p), b.distanceToSqr(p)))
.map(e -> soort.cast(e)).orElse(null);
}

private static int fase(CommandContext<CommandSourceStack> c)
throws CommandSyntaxException {
ServerPlayer p = c.getSource().getPlayerOrException();
Z6Baas z = dichtste(p, Z6Baas.class);
if (z == null) {
	return fout(c, "Geen zone-6-baas in de buurt.");
}
int n = IntegerArgumentType.getInteger(c, "n");
// Vads net onder de volgende fasedrempel zetten en één tik schade geven, tot de doelfase.
double[] f = z instanceof Astrolabiumwachter ? new double[]{0.75, 0.5, 0.25}
: z instanceof Glimmertje ? new double[]{0.5} : new double[]{0.6, 0.3};
// The third condition stops at the boss's last phase. Asking Glimmertje for phase 4 stops at phase
// 2, because 2 - 1 is not less than 1.
while (z.fase() < n && !z.geplofd() && z.fase() - 1 < f.length) {
	// Example: maxVads 1000 in phase 1 of Astrolabiumwachter gives a target of 749. heal receives
	// the negative gap, and the following 1 damage brings Vads to 748, below the 750 threshold.
	double doel = z.maxVads() * f[z.fase() - 1] - 1.0;
	if (z.vads() > doel) {
		z.heal(doel - z.vads());
	}
	int voor = z.fase();
	z.krijgSchade(1.0, null);
	// If the hit did not change the phase, the loop stops instead of repeating the same step
	// forever.
	if (z.fase() == voor) {
		break;
	}
}
return zeg(c, "Fase nu " + z.fase());
}

private static int mechaniek(CommandContext<CommandSourceStack> c)
throws CommandSyntaxException {
ServerPlayer p = c.getSource().getPlayerOrException();
ServerLevel sl = p.level();
String m = StringArgumentType.getString(c, "naam");
// Each group finds the nearest boss or creature of its class and fails with a hint on how to
// summon it. All cases except doof and default fall through to the shared success reply at the
// end.
switch (m) {
	case "duik", "duinspuug", "korst" -> {
		Wormelien w = dichtste(p, Wormelien.class);
		if (w == null) {
			return fout(c, "Geen Koningin Wormelien in de buurt (/guhs vadsrijk z6wezens baas wormelien).");
		}
		if (m.equals("duik")) {
			w.duik(sl, p);
		} else if (m.equals("duinspuug")) {
			w.duinspuug(sl);
		} else {
			w.korstOp(sl);
		}
	}
	case "zoutgolf", "kristallen", "zing" -> {
		Zoutkolos k = dichtste(p, Zoutkolos.class);
		if (k == null) {
			return fout(c, "Geen Zoutkolos in de buurt (/guhs vadsrijk z6wezens baas zoutkolos).");
		}
		if (m.equals("zoutgolf")) {
			k.zoutgolven(sl);
		} else if (m.equals("kristallen")) {
			k.kristallenGooien(sl);
		} else {
			k.zing(sl);
		}
	}
	case "ringzwaai", "lijn" -> {
		Astrolabiumwachter a = dichtste(p, Astrolabiumwachter.class);
		if (a == null) {
			return fout(c, "Geen Astrolabiumwachter in de buurt (/guhs vadsrijk z6wezens baas astrolabiumwachter).");
		}
		if (m.equals("ringzwaai")) {
			a.ringzwaai(sl);
		} else {
			a.lijnUit(sl);
		}
	}
	case "doof" -> {
		Glimmertje g = dichtste(p, Glimmertje.class);
		if (g == null) {
			return fout(c, "Geen Kootje Glimmertje in de buurt (/guhs vadsrijk z6wezens baas glimmertje).");
		}
		// Every fire bowl of the nearest Glimmertje is put out with the same last argument, 0. The
		// reply then shows how many are out out of 4.
		for (Z3Doel d : g.schalen()) {
			g.doof(sl, d, 0);
		}
		return zeg(c, "Alle vuurschalen gedoofd (" + g.uit() + "/4). Rechtsklik ze 2x om ze weer aan te steken.");
	}
	case "hart" -> {
		Sterrenguh s = dichtste(p, Sterrenguh.class);
		if (s == null) {
			return fout(c, "Geen Verzonken Sterrenguh in de buurt (/guhs vadsrijk z6wezens baas sterrenguh).");
		}
		s.hart(sl);
	}
	case "spiegel" -> {
		Zout.Spiegelslang s = dichtste(p, Zout.Spiegelslang.class);
		if (s == null) {
			return fout(c, "Geen Spiegelslang in de buurt (/guhs vadsrijk z6wezens spawn spiegelslang).");
		}
		s.spiegel(sl);
	}
	case "slangduik" -> {
		Zout.Zoutslang s = dichtste(p, Zout.Zoutslang.class);
		if (s == null) {
			return fout(c, "Geen Zoutslang in de buurt (/guhs vadsrijk z6wezens spawn zoutslang).");
		}
		s.duik(sl);
	}
	case "ringpot" -> {
		Ruine.MikaRingdrager r = dichtste(p, Ruine.MikaRingdrager.class);
		if (r == null) {
			return fout(c, "Geen Mika-Ringdrager in de buurt (/guhs vadsrijk z6wezens spawn mika_ringdrager).");
		}
		r.pot(sl, p);
	}
	default -> {
		return fout(c, "Onbekend: " + m + ". Kies uit " + MECHANIEKEN);
	}
}
return zeg(c, "Mechaniek " + m + " gestart.");
}

/**
 * Unknown base types are skipped silently, so a set or list can give fewer items than it names.
 */
private static void geef(ServerPlayer p, String type, int level, Zeldzaamheid z) {
if (BasisTypes.van(type) == null) {
	return;
}
// The item is rolled through Rollen at the given level and rarity with the player's random source.
ItemStack st = Rollen.stack(Rollen.rol(BasisTypes.van(type), level, z, p.getRandom()));
// When the inventory cannot take the stack, it is dropped at the player instead of being lost.
if (!p.getInventory().add(st)) {
	p.drop(st, false);
}
}

private static int set(CommandContext<CommandSourceStack> c, int level)
throws CommandSyntaxException {
ServerPlayer p = c.getSource().getPlayerOrException();
String set = StringArgumentType.getString(c, "set");
if (!Z6Sets.SETS.contains(set)) {
	return fout(c, "Onbekende set: " + set + ". Kies uit " + Z6Sets.SETS);
}
// Duinwandelaar en duinzijde zijn zeldzaam; de rest episch.
Zeldzaamheid z = set.equals("duinwandelaar") || set.equals("duinzijde")
? Zeldzaamheid.ZELDZAAM : Zeldzaamheid.EPISCH;
for (String s : Z6Sets.stukkenVan(set)) {
	geef(p, s, level, z);
}
return zeg(c, "Set " + set + " gegeven (level " + level
+ "). Handschoenen/cape/armband draag je in je sieradenvakken.");
}

private static int lijst(CommandContext<CommandSourceStack> c, List<String> types, int level)
throws CommandSyntaxException {
ServerPlayer p = c.getSource().getPlayerOrException();
// Every type is rolled as ZELDZAAM. The count in the reply is the size of the list, not the number
// of items that actually arrived.
for (String s : types) {
	geef(p, s, level, Zeldzaamheid.ZELDZAAM);
}
return zeg(c, types.size() + " stuks gegeven (level " + level + "): " + types);
}

private static int loot(CommandContext<CommandSourceStack> c, int level, boolean elite)
throws CommandSyntaxException {
ServerPlayer p = c.getSource().getPlayerOrException();
String soort = StringArgumentType.getString(c, "soort");
// The table id is "z6wezens:" plus the species key, with "_elite" appended for elites. A missing
// table means nothing is rolled.
var t = LootTabellen.van("z6wezens:" + soort + (elite ? "_elite" : ""));
if (t == null) {
	return fout(c, "Geen tabel voor " + soort);
}
var r = t.rol(level, p.getRandom());
// Drops 2 blocks along the full look vector, vertical part included, and then half a block up. The
// last argument is 1 for elites and 0 otherwise.
LootBundel.laatVallen(p,
p.position().add(p.getLookAngle().scale(2)).add(0, 0.5, 0), r, elite ? 1 : 0);
// The reply counts the rolled stacks and reports the coins in bronze.
return zeg(c, "Loot van " + soort + " (level " + level + "): " + r.items().size()
+ " items, " + r.munten() + " brons.");
}

private static int bultguh(CommandContext<CommandSourceStack> c, String vacht)
throws CommandSyntaxException {
ServerPlayer p = c.getSource().getPlayerOrException();
// Granted first, before any appearance choice, so the owned mount exists when the coat is picked.
Bultguh.geef(p, vacht);
// Only "sterrennacht" also grants and selects the coat. Other coat names go no further than
// Bultguh.geef.
if (vacht.equals("sterrennacht")) {
	// De sterrennacht-vacht ook meteen geven en aantrekken.
	Aankleden.geef(p, "vacht:bultguh:sterrennacht");
	Aankleden.kies(p,
	RijdierSoort.BULTGUH,
	Uiterlijk.As.VACHT, vacht);
}
// Zit je al ergens op, stap eerst af.
if (p.isPassenger()) {
	p.stopRiding();
}
// De Bultguh kiezen en oproepen.
Rijdieren.kies(p,
RijdierSoort.BULTGUH);
Rijdieren.roep(p,
RijdierSoort.BULTGUH);
return zeg(c, "De Bultguh (" + vacht + ") is van " + "jou en je zit erop. "
+ "Een tweede speler: rechtsklik de Bultguh terwijl jij erop zit.");
}

/** De baas in de gegeven arena. */
static VadsrijkBaas baasIn(ServerLevel sl, String arena) {
return Arenas.baas(sl, arena);
}
}
