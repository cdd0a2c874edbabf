/*
 * Registers a gamemaster-only "z3wezens" command tree under the shared Vadsrijk root and
 * implements its test subcommands for zone-3 creatures. Nearly every executor first resolves the
 * calling player, so these commands fail when run from a non-player source. Spawning goes through
 * maak, which is also used by the "alle" lineup, and clearing goes through opruimen, which "alle"
 * calls before it builds its row. Gear subcommands hand out rolled items through geef. Executors
 * return 1 (or a count) on success and 0 after sending a failure message.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.wezens;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.loot.Z3Loot;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.loot.Z3Sets;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.mob.Z3Critter;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.mob.Z3Wezen;

/**
 * Beheer- en testcommando's voor de zone-3-wezens, onder de wortel van {@link VadsrijkCommando}.
 */
public final class Z3WezensCommando {

    /**
     * Never instantiated; every member is static.
     */
    private Z3WezensCommando() {}

    private static List<String> alleNamen() {
        // Builds a fresh list on every call: SOORTEN keys first, then ADDS, then CRITTERS, each in
        // its map's iteration order, with no de-duplication; this order fixes each creature's slot
        // in the "alle" row.
        List<String> l = new ArrayList<>(Z3WezensRegistry.SOORTEN.keySet());
        l.addAll(Z3WezensRegistry.ADDS.keySet());
        l.addAll(Z3WezensRegistry.CRITTERS.keySet());
        return l;
    }

    static void register(RegisterCommandsEvent event) {
        // Optional arguments are expressed by putting an executes at each depth, so "spawn x" and
        // "spawn x 12" each have their own handler. A level of 0 tells spawn that no level was
        // typed, which the integer(1, 60) bound keeps distinct from real input. The affix branch
        // always passes elite as true, and its suggestions are a fixed list rather than the Affix
        // values.
        event.getDispatcher().register(VadsrijkCommando.wortel(Commands.literal("z3wezens")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))

                // spawn <soort> [level] [elite]
                .then(Commands.literal("spawn")
                        .then(Commands.argument("soort", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(alleNamen(), b))
                                .executes(c -> spawn(c, 0, false, null))
                                .then(Commands.argument("level", IntegerArgumentType.integer(1, 60))
                                        .executes(c -> spawn(c, IntegerArgumentType.getInteger(c, "level"), false, null))
                                        .then(Commands.argument("elite", BoolArgumentType.bool())
                                                .executes(c -> spawn(c, IntegerArgumentType.getInteger(c, "level"),
                                                        BoolArgumentType.getBool(c, "elite"), null))))))

                // affix <soort> <affix> [level]
                .then(Commands.literal("affix")
                        .then(Commands.argument("soort", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(Z3WezensRegistry.SOORTEN.keySet(), b))
                                .then(Commands.argument("affix", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                List.of("gloeiend", "snel", "splitsend", "schildend"), b))
                                        .executes(c -> spawn(c, 0, true, StringArgumentType.getString(c, "affix")))
                                        .then(Commands.argument("level", IntegerArgumentType.integer(1, 60))
                                                .executes(c -> spawn(c, IntegerArgumentType.getInteger(c, "level"), true,
                                                        StringArgumentType.getString(c, "affix")))))))

                // alle [level]: alle soorten in een rij bij jou
                .then(Commands.literal("alle")
                        .executes(c -> alle(c, 40))
                        .then(Commands.argument("level", IntegerArgumentType.integer(1, 60))
                                .executes(c -> alle(c, IntegerArgumentType.getInteger(c, "level")))))

                // contract <id> / jacht <id>
                .then(Commands.literal("contract")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(Z3Contracten.IDS, b))
                                .executes(c -> contract(c, false))))
                .then(Commands.literal("jacht")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(Z3Contracten.IDS, b))
                                .executes(c -> contract(c, true))))

                // set <set> [level] / sieraden [level]
                .then(Commands.literal("set")
                        .then(Commands.argument("set", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(Z3Sets.SETS, b))
                                .executes(c -> set(c, 40))
                                .then(Commands.argument("level", IntegerArgumentType.integer(1, 60))
                                        .executes(c -> set(c, IntegerArgumentType.getInteger(c, "level"))))))
                .then(Commands.literal("sieraden")
                        .executes(c -> sieraden(c, 40))
                        .then(Commands.argument("level", IntegerArgumentType.integer(1, 60))
                                .executes(c -> sieraden(c, IntegerArgumentType.getInteger(c, "level")))))

                // loot <soort> [level] [elite]: de gewone tabellen, zonder te hoeven vechten
                .then(Commands.literal("loot")
                        .then(Commands.argument("soort", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(Z3WezensRegistry.SOORTEN.keySet(), b))
                                .executes(c -> loot(c, 40, false))
                                .then(Commands.argument("level", IntegerArgumentType.integer(1, 60))
                                        .executes(c -> loot(c, IntegerArgumentType.getInteger(c, "level"), false))
                                        .then(Commands.argument("elite", BoolArgumentType.bool())
                                                .executes(c -> loot(c, IntegerArgumentType.getInteger(c, "level"),
                                                        BoolArgumentType.getBool(c, "elite")))))))

                // licht: of je in het licht staat, of de plek duister is en of je licht draagt
                .then(Commands.literal("licht")
                        .executes(c -> {
                            // Light is sampled one block above the feet, while the darkness check
                            // uses the exact feet coordinates; the three yes/no strings fill the
                            // translation's three slots in order.
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            boolean licht = Lantaarnlicht.inLicht(p.level(), p.position().add(0, 1, 0));
                            boolean duister = Z3WezensPlekken.duister(p.getX(), p.getY(), p.getZ());
                            c.getSource().sendSuccess(() -> Component.translatable("vadsrijk.z3wezens.cmd.licht",
                                    licht ? "ja" : "nee", duister ? "ja" : "nee",
                                    Lantaarnlicht.draagtLicht(p) ? "ja" : "nee"), false);
                            return 1;
                        }))

                // opruimen: alle Z3-wezens in de buurt — adds en critters rekent deze mee
                .then(Commands.literal("opruimen")
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            // The removed count doubles as the command result, so it is 0 when
                            // nothing nearby was cleared.
                            int n = opruimen(p.level(), p.blockPosition(), 64);
                            c.getSource().sendSuccess(
                                    () -> Component.translatable("vadsrijk.z3wezens.cmd.opgeruimd", n), false);
                            return n;
                        }))

                // spawners: aantal spawners en het maximum per gebied
                .then(Commands.literal("spawners")
                        .executes(c -> {
                            // MAX_PER_GEBIED is passed as a String, while the spawner count is
                            // passed as a number.
                            c.getSource().sendSuccess(() -> Component.translatable("vadsrijk.z3wezens.cmd.spawners",
                                    Z3WezensSpawners.ALLE.size(), String.valueOf(Z3WezensSpawners.MAX_PER_GEBIED)), false);
                            return 1;
                        }))));
    }

    /** Verwijdert alle Z3-wezens en critters binnen {@code r} blokken en geeft het aantal terug. */
    public static int opruimen(ServerLevel sl, net.minecraft.core.BlockPos pos, int r) {
        // The box is the single block at pos grown by r on every side, so r = 64 gives a cube 129
        // blocks wide. Both class queries finish before anything is discarded, so no entity is
        // removed while a query is still running.
        List<net.minecraft.world.entity.Entity> l = new ArrayList<>(sl.getEntitiesOfClass(
                Z3Wezen.class, new net.minecraft.world.phys.AABB(pos).inflate(r)));
        l.addAll(sl.getEntitiesOfClass(Z3Critter.class, new net.minecraft.world.phys.AABB(pos).inflate(r)));
        l.forEach(net.minecraft.world.entity.Entity::discard);
        return l.size();
    }

    /** Maakt een wezen van het gegeven soort op {@code pos}; geeft {@code null} bij een onbekend soort. */
    public static net.minecraft.world.entity.Entity maak(ServerLevel sl, String soort, Vec3 pos, float yaw,
                                                         int level, boolean elite, java.util.EnumSet<Affix> af) {
        // SOORTEN takes precedence over ADDS for the same name. CRITTERS is consulted only when
        // neither map has the name.
        var monster = Z3WezensRegistry.SOORTEN.containsKey(soort)
                ? Z3WezensRegistry.SOORTEN.get(soort) : Z3WezensRegistry.ADDS.get(soort);
        var critter = Z3WezensRegistry.CRITTERS.get(soort);
        net.minecraft.world.entity.EntityType<?> type = monster != null ? monster.get()
                : (critter != null ? critter.get() : null);
        // An unknown name, or a type that fails to create, yields null; callers treat null as
        // "unknown" and report it.
        if (type == null) return null;
        net.minecraft.world.entity.Entity e = type.create(sl, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        if (e == null) return null;
        // Pitch is forced to 0, so only the yaw comes from the caller.
        e.snapTo(pos.x, pos.y, pos.z, yaw, 0f);
        // Only VadsrijkMob entities receive level, elite and affixes (the second argument is
        // passed as null). Other entities, such as critters that are not VadsrijkMob, ignore these
        // values.
        if (e instanceof VadsrijkMob m) m.stelIn(level, null, elite, af);
        // The entity joins the world only after it has been positioned and configured.
        sl.addFreshEntity(e);
        return e;
    }

    /**
     * Shared by "spawn" and "affix". The soort argument is read here, so both branches must define
     * it.
     */
    private static int spawn(CommandContext<CommandSourceStack> c, int level, boolean elite, String affix)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        String soort = StringArgumentType.getString(c, "soort");
        java.util.EnumSet<Affix> af = java.util.EnumSet.noneOf(Affix.class);
        if (affix != null) {
            // Uppercasing with Locale.ROOT maps "snel" to SNEL on any server locale. An unknown
            // word sends "word?" and returns 0 before anything spawns.
            try { af.add(Affix.valueOf(affix.toUpperCase(java.util.Locale.ROOT))); }
            catch (IllegalArgumentException e) {
                c.getSource().sendFailure(Component.literal(affix + "?"));
                return 0;
            }
        } else if (elite) {
            // An elite with no named affix gets exactly one affix, chosen uniformly from all Affix
            // values.
            Affix[] alle = Affix.values();
            af.add(alle[p.getRandom().nextInt(alle.length)]);
        }
        // No level typed means level 0, which becomes 40.
        int lvl = level > 0 ? level : 40;
        // The look vector is flattened to the horizontal plane before normalizing, so pitch does
        // not shorten the distance. Looking level or steeply down both place the creature 4 blocks
        // ahead at the player's feet height.
        Vec3 voor = p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize().scale(4));
        // Adding 180 to the player's yaw turns the creature to face the player.
        net.minecraft.world.entity.Entity e = maak(p.level(), soort,
                new Vec3(voor.x, p.getY(), voor.z), p.getYRot() + 180, lvl, elite, af);
        if (e == null) {
            c.getSource().sendFailure(Component.translatable("vadsrijk.z3wezens.cmd.onbekend", soort));
            return 0;
        }
        c.getSource().sendSuccess(() -> Component.translatable("vadsrijk.z3wezens.cmd.gespawnd",
                e.getType().getDescription(), lvl, elite ? " elite " + af : ""), false);
        return 1;
    }

    /**
     * bijHol is true for "jacht", which leaves placement to spawnElite. "contract" instead places
     * the target 6 blocks ahead with the caller's UUID as the only entry in the list. Both an
     * unknown id and a null result send the same "onbekend" failure.
     */
    private static int contract(CommandContext<CommandSourceStack> c, boolean bijHol)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        String id = StringArgumentType.getString(c, "id");
        Z3Contracten.Doelwit d = Z3Contracten.DOELWITTEN.get(id);
        if (d == null) {
            c.getSource().sendFailure(Component.translatable("vadsrijk.z3wezens.cmd.onbekend", id));
            return 0;
        }
        Z3Wezen w;
        if (bijHol) {
            w = Z3Contracten.spawnElite(p, id);
        } else {
            Vec3 voor = p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize().scale(6));
            w = Z3Contracten.maak(p.level(), d,
                    net.minecraft.core.BlockPos.containing(voor.x, p.getY(), voor.z), List.of(p.getUUID()));
        }
        if (w == null) {
            c.getSource().sendFailure(Component.translatable("vadsrijk.z3wezens.cmd.onbekend", id));
            return 0;
        }
        net.minecraft.core.BlockPos b = w.blockPosition();
        // The contract name is looked up through a translation key built from the id, and the
        // creature's block coordinates are reported.
        c.getSource().sendSuccess(() -> Component.translatable("vadsrijk.z3wezens.cmd.contract",
                Component.translatable("vadsrijk.z3wezens.contract." + id),
                b.getX(), b.getY(), b.getZ()), false);
        return 1;
    }

    /** Zet alle soorten in een rij voor de speler neer. */
    private static int alle(CommandContext<CommandSourceStack> c, int level)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Runs opruimen first, so repeated runs replace the row instead of stacking creatures.
        ServerPlayer p = c.getSource().getPlayerOrException();
        ServerLevel sl = p.level();
        opruimen(sl, p.blockPosition(), 64);
        List<String> namen = alleNamen();
        // Each name gets 3 blocks along x, and the row is centred on the player by integer math.
        // For example, 10 names give x0 = px - 15 with creatures at x0+0.5, x0+3.5, … x0+27.5,
        // while 7 names give 21/2 = 10. The floor replaces the block under the player's feet.
        int y = p.getBlockY() - 1, x0 = p.getBlockX() - namen.size() * 3 / 2, z0 = p.getBlockZ() + 5;
        // Een vloer van mos met vrije ruimte erboven.
        for (int x = x0 - 2; x <= x0 + namen.size() * 3 + 1; x++) {
            // With z0 = pz + 5, z runs from pz - 2 to pz + 8, so the floor also covers the
            // player's own spot and the row stands 5 blocks in front. Each column is cleared 5
            // blocks high.
            for (int z = z0 - 7; z <= z0 + 3; z++) {
                sl.setBlockAndUpdate(new net.minecraft.core.BlockPos(x, y, z), net.minecraft.world.level.block.Blocks.MOSS_BLOCK.defaultBlockState());
                for (int h = 1; h <= 5; h++) sl.setBlockAndUpdate(new net.minecraft.core.BlockPos(x, y + h, z),
                        net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
            }
        }
        int i = 0;
        for (String n : namen) {
            // Every creature faces yaw 180, is not elite and has no affixes.
            net.minecraft.world.entity.Entity e = maak(sl, n, new Vec3(x0 + i * 3 + 0.5, y + 1, z0 + 0.5),
                    180f, level, false, java.util.EnumSet.noneOf(Affix.class));
            // AI uit, zodat ze stil in de rij blijven staan.
            if (e instanceof Z3Wezen w) {
                // Z3Wezen is tested first so it also gets pose 0. Other Mobs only lose their AI,
                // and entities that are not Mobs are left as they are.
                w.setNoAi(true);
                w.zetHouding(0);
            } else if (e instanceof Mob m) {
                m.setNoAi(true);
            }
            // The counter advances even when maak returns null, so an unknown name leaves an empty
            // gap in the row.
            i++;
        }
        c.getSource().sendSuccess(() -> Component.translatable("vadsrijk.z3wezens.cmd.alle", namen.size()), false);
        // Returns the number of names, not the number of creatures actually spawned.
        return namen.size();
    }

    // ---- uitrusting geven ----

    private static void geef(ServerPlayer p, String type, int level) {
        // Each item is rolled at rarity ZELDZAAM for the given level. If the inventory cannot take
        // it, it is dropped at the player instead.
        ItemStack st = Rollen.stack(Rollen.rol(BasisTypes.van(type), level, Zeldzaamheid.ZELDZAAM, p.getRandom()));
        if (!p.getInventory().add(st)) p.drop(st, false);
    }

    private static int set(CommandContext<CommandSourceStack> c, int level)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        String set = StringArgumentType.getString(c, "set");
        // The set name is checked against SETS before stukkenVan is asked for its pieces; an
        // unknown set sends "onbekend" and returns 0.
        if (!Z3Sets.SETS.contains(set)) {
            c.getSource().sendFailure(Component.translatable("vadsrijk.z3wezens.cmd.onbekend", set));
            return 0;
        }
        for (String s : Z3Sets.stukkenVan(set)) geef(p, s, level);
        c.getSource().sendSuccess(() -> Component.translatable("vadsrijk.z3wezens.cmd.set", set, level), false);
        return 1;
    }

    private static int sieraden(CommandContext<CommandSourceStack> c, int level)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // Gives one rolled item for every STUKKEN key that sieraad accepts. It sends no success
        // message and returns 1 even when no key matches.
        Z3Loot.STUKKEN.keySet().stream().filter(Z3Loot::sieraad).forEach(s -> geef(p, s, level));
        return 1;
    }

    /** Rolt de tabel voor het soort en laat de buit voor de speler vallen. */
    private static int loot(CommandContext<CommandSourceStack> c, int level, boolean elite)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        String soort = StringArgumentType.getString(c, "soort");
        // The table id is "z3wezens:<soort>", with "_elite" appended for elites, so an elite roll
        // needs its own table.
        nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel t =
                nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen.van(
                        "z3wezens:" + soort + (elite ? "_elite" : ""));
        if (t == null) {
            c.getSource().sendFailure(Component.translatable("vadsrijk.z3wezens.cmd.onbekend", soort));
            return 0;
        }
        nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel.Resultaat r = t.rol(level, p.getRandom());
        nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel.laatVallen(p,
                p.position().add(p.getLookAngle().scale(2)).add(0, 0.5, 0), r, elite ? 1 : 0);
        c.getSource().sendSuccess(() -> Component.translatable("vadsrijk.z3wezens.cmd.loot",
                soort, level, r.items().size(), r.munten()), false);
        return 1;
    }
}
