/*
 * Registers a gamemaster-only test command tree under the root supplied by
 * VadsrijkCommando.wortel, with subcommands that spawn zone-4 creatures, line them up on a
 * prepared strip, teleport to island spots, hand out rolled gear or crystals, roll one loot table,
 * clear nearby creatures and rebuild the spawners. Every executor first resolves the calling
 * player, so a non-player source ends in a CommandSyntaxException. Creature creation always goes
 * through maak, which spawn and alle share. The gear commands share geef, which rolls one rare
 * item per base type. Most success feedback goes through zeg, whose 1 becomes the command result.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.wezens;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.EnumSet;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Kristallen;
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.loot.Z4Loot;
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.loot.Z4Sets;
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.mob.Z4Wezen;

/**
 * Test-commando's voor zone 4:
 *
 * <ul>
 *   <li>{@code z4wezens spawn <soort> [level] [elite]}</li>
 *   <li>{@code z4wezens alle [level]} — alle soorten op een rij</li>
 *   <li>{@code z4wezens tp <eiland>}</li>
 *   <li>{@code z4wezens set <set> [level]}, {@code sieraden}, {@code wapens}, {@code kristallen}</li>
 *   <li>{@code z4wezens loot <soort> [level] [elite]} — één roll</li>
 *   <li>{@code z4wezens spawners} · {@code z4wezens herlaad} · {@code z4wezens opruimen}</li>
 * </ul>
 */
public final class Z4WezensCommando {

    private Z4WezensCommando() {}

    /**
     * Brigadier rejects level values outside 1 to 60 before any executor runs. When the level is
     * omitted, most branches pass 52 directly, but spawn passes 0 and lets the spawn method map
     * that to 52.
     */
    static void register(RegisterCommandsEvent e) {
        e.getDispatcher().register(VadsrijkCommando.wortel(
                literal("z4wezens")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))

                        .then(literal("spawn")
                                .then(argument("soort", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                Z4WezensRegistry.SOORTEN.keySet(), b))
                                        .executes(c -> spawn(c, 0, false))
                                        .then(argument("level", IntegerArgumentType.integer(1, 60))
                                                .executes(c -> spawn(c,
                                                        IntegerArgumentType.getInteger(c, "level"), false))
                                                .then(argument("elite", BoolArgumentType.bool())
                                                        .executes(c -> spawn(c,
                                                                IntegerArgumentType.getInteger(c, "level"),
                                                                BoolArgumentType.getBool(c, "elite")))))))
                        .then(literal("alle")
                                .executes(c -> alle(c, 52))
                                .then(argument("level", IntegerArgumentType.integer(1, 60))
                                        .executes(c -> alle(c, IntegerArgumentType.getInteger(c, "level")))))

                        .then(literal("tp").then(argument("eiland", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        Z4WezensPlekken.eilanden().keySet(), b))
                                .executes(Z4WezensCommando::tp)))

                        .then(literal("set")
                                .then(argument("set", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(Z4Sets.SETS, b))
                                        .executes(c -> set(c, 52))
                                        .then(argument("level", IntegerArgumentType.integer(1, 60))
                                                .executes(c -> set(c, IntegerArgumentType.getInteger(c, "level"))))))
                        .then(literal("sieraden")
                                .executes(c -> lijst(c, sieraden(), 52))
                                .then(argument("level", IntegerArgumentType.integer(1, 60))
                                        .executes(c -> lijst(c, sieraden(), IntegerArgumentType.getInteger(c, "level")))))
                        .then(literal("wapens")
                                .executes(c -> lijst(c, Z4Loot.WAPENS, 52))
                                .then(argument("level", IntegerArgumentType.integer(1, 60))
                                        .executes(c -> lijst(c, Z4Loot.WAPENS, IntegerArgumentType.getInteger(c, "level")))))
                        .then(literal("kristallen").executes(c -> {
                            // Elk kristal in alle drie de kwaliteiten.
                            var p = c.getSource().getPlayerOrException();
                            // Gives three stacks per crystal id, one for each quality index 0, 1
                            // and 2, so n ids give 3n stacks.
                            for (String k : Z4Loot.KRISTALLEN) {
                                for (int q = 0; q < 3; q++) {
                                    p.getInventory().add(Kristallen.stack(k, q, 1));
                                }
                            }
                            return zeg(c, "Parelkristal en Zeeglas in ruw, geslepen en stralend.");
                        }))

                        .then(literal("loot")
                                .then(argument("soort", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                Z4WezensRegistry.SOORTEN.keySet(), b))
                                        .executes(c -> loot(c, 52, false))
                                        .then(argument("level", IntegerArgumentType.integer(1, 60))
                                                .executes(c -> loot(c,
                                                        IntegerArgumentType.getInteger(c, "level"), false))
                                                .then(argument("elite", BoolArgumentType.bool())
                                                        .executes(c -> loot(c,
                                                                IntegerArgumentType.getInteger(c, "level"),
                                                                BoolArgumentType.getBool(c, "elite")))))))

                        .then(literal("opruimen").executes(c -> {
                            var p = c.getSource().getPlayerOrException();
                            // Uses the player's block position with a reach of 64 blocks; opruimen
                            // turns this into a box.
                            int n = opruimen(p.level(), p.blockPosition(), 64);
                            return zeg(c, n + " zone-4-wezens opgeruimd.");
                        }))
                        .then(literal("spawners").executes(c -> zeg(c, spawnersTekst())))
                        .then(literal("herlaad").executes(c -> {
                            // The status text is built after the rebuild, so the counts it reports
                            // come from the new spawner set.
                            Z4WezensSpawners.registreer();
                            return zeg(c, "Spawners opnieuw opgebouwd. " + spawnersTekst());
                        }))));
    }

    /** Alle stukken die als sieraad gelden. */
    private static java.util.List<String> sieraden() {
        // Keeps only the keys whose entry reports sieraad() as true, in the map's iteration order.
        return Z4Loot.STUKKEN.entrySet().stream()
                .filter(e -> e.getValue().sieraad()).map(java.util.Map.Entry::getKey).toList();
    }

    /**
     * Passing false sends the message only to the caller. Returning 1 lets each executor hand the
     * result straight back as its success count.
     */
    private static int zeg(CommandContext<CommandSourceStack> c, String s) {
        c.getSource().sendSuccess(() -> Component.literal(s), false);
        return 1;
    }

    /**
     * The place-source part reads Z4WezensPlekken.echt. That flag changes only when regios() runs,
     * so it reflects the most recent computation of the regions.
     */
    public static String spawnersTekst() {
        return Z4WezensSpawners.ALLE.size() + " zone-4-spawners, max levend per eiland "
                + Z4WezensSpawners.MAX_PER_EILAND + " (totaal " + Z4WezensSpawners.maxTotaal()
                + "); plekken: "
                + (Z4WezensPlekken.echt
                        ? "echte POI van t-z4wereld"
                        : "PLACEHOLDERS (nog geen POI_Z4)")
                + ". Geen wezens op Lampionhaven, het Knuffeltij-strand, het Strandfeest-,"
                + " Bloemen- en Schildpadeiland en de Pierkop.";
    }

    /**
     * The box is the block at pos grown by r on every side; with r = 64 it spans 129 blocks along
     * each axis. Only Z4Wezen instances are matched. The matches are copied into a list first,
     * then discarded, and the list size is returned as the count.
     */
    public static int opruimen(ServerLevel sl, BlockPos pos, int r) {
        var l = new java.util.ArrayList<Entity>(
                sl.getEntitiesOfClass(Z4Wezen.class, new AABB(pos).inflate(r)));
        l.forEach(Entity::discard);
        return l.size();
    }

    public static Entity maak(ServerLevel sl, String soort, Vec3 pos, float yaw,
                              int level, boolean elite, EnumSet<Affix> af) {
        // An unknown species yields null, and spawn turns that into its failure message.
        var holder = Z4WezensRegistry.SOORTEN.get(soort);
        if (holder == null) {
            return null;
        }
        EntityType<?> type = holder.get();
        var e = type.create(sl, EntitySpawnReason.COMMAND);
        if (e == null) {
            return null;
        }
        // Sets the position and yaw, with pitch 0, before the entity is added to the level.
        e.snapTo(pos.x, pos.y, pos.z, yaw, 0);
        // Only VadsrijkMob instances get their level, elite flag and affixes applied; the second
        // argument is passed as null.
        if (e instanceof VadsrijkMob m) {
            m.stelIn(level, null, elite, af);
        }
        // The entity is added to the level only after it is fully configured.
        sl.addFreshEntity(e);
        return e;
    }

    private static int spawn(CommandContext<CommandSourceStack> c, int level, boolean elite)
            throws CommandSyntaxException {
        var p = c.getSource().getPlayerOrException();
        String soort = StringArgumentType.getString(c, "soort");
        // An elite gets exactly one affix, drawn at random from all the Affix values; a non-elite
        // gets an empty set.
        var af = EnumSet.noneOf(Affix.class);
        if (elite) {
            var alle = Affix.values();
            af.add(alle[p.getRandom().nextInt(alle.length)]);
        }
        // A level of 0 is the marker for an omitted argument and becomes 52.
        int lvl = level > 0 ? level : 52;
        // The vertical part of the look vector is dropped and the rest normalised, so the spot is
        // four blocks ahead horizontally. The height is then taken from the player's feet.
        var voor = p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize().scale(4));
        // Adding 180 to the yaw turns the creature to face the player.
        var e = maak(p.level(), soort, new Vec3(voor.x, p.getY(), voor.z),
                p.getYRot() + 180, lvl, elite, af);
        if (e == null) {
            c.getSource().sendFailure(Component.literal(
                    "Dat ken ik niet: " + soort + ". Kies uit " + Z4WezensRegistry.SOORTEN.keySet()));
            return 0;
        }
        return zeg(c, soort + " gemaakt (level " + lvl + (elite ? ", elite " + af : "") + ").");
    }

    private static int alle(CommandContext<CommandSourceStack> c, int level)
            throws CommandSyntaxException {
        var p = c.getSource().getPlayerOrException();
        ServerLevel sl = p.level();
        // Clears existing creatures within 64 blocks first, so repeated runs do not pile up rows.
        opruimen(sl, p.blockPosition(), 64);
        var namen = new java.util.ArrayList<>(Z4WezensRegistry.SOORTEN.keySet());
        // y is the block under the player's feet, which becomes the sand floor.
        int y = p.getBlockY() - 1;
        // Centres a row with 3 blocks per species on the player. With 7 species, 7 * 3 / 2 is 10
        // in integer division, so x0 lies 10 blocks west of the player.
        int x0 = p.getBlockX() - namen.size() * 3 / 2;
        int z0 = p.getBlockZ() + 5;
        // vlakke zandbaan met vrije lucht erboven
        for (int x = x0 - 2; x <= x0 + namen.size() * 3 + 1; x++) {
            for (int z = z0 - 7; z <= z0 + 3; z++) {
                sl.setBlockAndUpdate(new BlockPos(x, y, z), net.minecraft.world.level.block.Blocks.SAND.defaultBlockState());
                for (int h = 1; h <= 5; h++) {
                    sl.setBlockAndUpdate(new BlockPos(x, y + h, z),
                            net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
                }
            }
        }
        int i = 0;
        for (String n : namen) {
            // Each creature stands at a block centre one block above the sand, spaced 3 blocks
            // apart, with yaw 180.
            var e = maak(sl, n, new Vec3(x0 + i * 3 + 0.5, y + 1, z0 + 0.5), 180,
                    level, false, EnumSet.noneOf(Affix.class));
            if (e instanceof net.minecraft.world.entity.Mob m) {
                // Creatures without AI stay where they were placed.
                m.setNoAi(true); // staan stil
            }
            i++;
        }
        return zeg(c, namen.size() + " wezens op een rij gezet (level " + level
                + "). Sla ze om de roze plof te zien.");
    }

    private static int tp(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        var p = c.getSource().getPlayerOrException();
        String e = StringArgumentType.getString(c, "eiland");
        // eilanden() recomputes every region on each call, which also refreshes
        // Z4WezensPlekken.echt.
        var b = Z4WezensPlekken.eilanden().get(e);
        if (b == null) {
            c.getSource().sendFailure(Component.literal(
                    "Onbekend eiland: " + e + ". Kies uit " + Z4WezensPlekken.eilanden().keySet()));
            return 0;
        }
        // The target level always comes from Vadsrijk.level, whichever dimension the player is
        // currently in.
        ServerLevel sl = Vadsrijk.level(c.getSource().getServer());
        // Loads the target chunk before the teleport.
        sl.getChunk(b);
        // Lands the player at the block centre, 0.1 above the stored position, keeping the current
        // rotation.
        p.teleportTo(sl, b.getX() + 0.5, b.getY() + 0.1, b.getZ() + 0.5,
                java.util.Set.of(), p.getYRot(), p.getXRot(), true);
        return zeg(c, "Op " + e + " (" + b.getX() + " " + b.getY() + " " + b.getZ() + ")"
                + (Z4WezensPlekken.echt ? "" : " (placeholder-plek)") + ".");
    }

    // --- Sets, wapens en loot ----------------------------------------------------

    private static void geef(net.minecraft.server.level.ServerPlayer p, String type, int level) {
        // Maps the type name to a base type and rolls one item at the given level with rarity
        // ZELDZAAM.
        var st = nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen.stack(
                nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen.rol(
                        nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes.van(type),
                        level, nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid.ZELDZAAM,
                        p.getRandom()));
        // If the inventory cannot take the stack, it is dropped at the player instead.
        if (!p.getInventory().add(st)) {
            p.drop(st, false);
        }
    }

    private static int set(CommandContext<CommandSourceStack> c, int level)
            throws CommandSyntaxException {
        var p = c.getSource().getPlayerOrException();
        String set = StringArgumentType.getString(c, "set");
        // Checks the name against Z4Sets.SETS before any items are handed out.
        if (!Z4Sets.SETS.contains(set)) {
            c.getSource().sendFailure(Component.literal(
                    "Onbekende set: " + set + ". Kies uit " + Z4Sets.SETS));
            return 0;
        }
        // Hands out one rolled item for each piece name that Z4Sets.stukkenVan returns for the
        // set.
        for (String s : Z4Sets.stukkenVan(set)) {
            geef(p, s, level);
        }
        return zeg(c, "Set " + set + " gegeven (level " + level + ").");
    }

    /**
     * Hands out one rolled item per type name; the reply lists the names together with their
     * count.
     */
    private static int lijst(CommandContext<CommandSourceStack> c, java.util.List<String> types, int level)
            throws CommandSyntaxException {
        var p = c.getSource().getPlayerOrException();
        for (String s : types) {
            geef(p, s, level);
        }
        return zeg(c, types.size() + " stuks gegeven (level " + level + "): " + types);
    }

    private static int loot(CommandContext<CommandSourceStack> c, int level, boolean elite)
            throws CommandSyntaxException {
        var p = c.getSource().getPlayerOrException();
        String soort = StringArgumentType.getString(c, "soort");
        // The table key is "z4wezens:" plus the species, with "_elite" appended for elites, so the
        // elite variant of a species is a separate table.
        var t = nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen.van("z4wezens:" + soort + (elite ? "_elite" : ""));
        if (t == null) {
            c.getSource().sendFailure(Component.literal("Geen tabel voor " + soort));
            return 0;
        }
        // Makes a single roll at the requested level, using the player's random source.
        var r = t.rol(level, p.getRandom());
        // The drop point is two blocks along the full look vector, including its pitch, and half a
        // block higher.
        nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel.laatVallen(p,
                p.position().add(p.getLookAngle().scale(2)).add(0, 0.5, 0), r, elite ? 1 : 0);
        // Reports how many items the roll produced and its coin amount, as the munten() value of
        // the result.
        return zeg(c, "Loot van " + soort + " (level " + level + "): "
                + r.items().size() + " items, " + r.munten() + " brons.");
    }
}
