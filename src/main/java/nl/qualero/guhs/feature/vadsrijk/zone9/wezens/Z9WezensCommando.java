/*
 * Builds a gamemaster-only z9wezens command tree and registers it through VadsrijkCommando.wortel,
 * which produces the root. The text in alle calls that root /guhs vadsrijk z9wezens. Each
 * subcommand reads its arguments and calls a helper here or in the zone-9 registry, spawner, loot
 * or pet classes. It then reports through zeg (result 1) or fout (result 0). Spawning goes through
 * the public maak, which spawn and alle share. Brigadier limits level arguments to 1..100, and an
 * omitted level falls back to 82.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.wezens;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.zone9.wezens.loot.Z9Loot;
import nl.qualero.guhs.feature.vadsrijk.zone9.wezens.mob.BoekWezens;
import nl.qualero.guhs.feature.vadsrijk.zone9.wezens.mob.Z9Wezen;

/**
 * Dev-commando's voor de zone-9-wezens: spawnen, buit, uitrusting, huisdieren, plekken en opruimen.
 */
public final class Z9WezensCommando {

    private Z9WezensCommando() {
    }

    /**
     * Maps the names that the set subcommand accepts to item id lists from Z9Loot. The keys also
     * feed the tab suggestions, so one new entry here exposes a new set. Map.of makes it
     * immutable.
     */
    private static final Map<String, List<String>> UITRUSTING = Map.of(
            "kaft", Z9Loot.KAFT,
            "vouw", Z9Loot.VOUW,
            "inkt", Z9Loot.INKT);

    /** Literal voor een dev-subcommando. */
    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        return Commands.literal(naam);
    }

    static void register(RegisterCommandsEvent event) {
        // The permission check sits on this parent node, so no child below it can be reached
        // without gamemaster level.
        LiteralArgumentBuilder<CommandSourceStack> b =
                Commands.literal("z9wezens").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

        // The optional arguments are nested as soort, soort level, or soort level elite. Each
        // depth has its own executes, so omitted values fall back to 82 and false.
        b.then(dev("spawn")
                .then(soort().executes(c -> spawn(c, 82, false))
                        .then(Commands.argument("level", IntegerArgumentType.integer(1, 100))
                                .executes(c -> spawn(c, IntegerArgumentType.getInteger(c, "level"), false))
                                .then(Commands.argument("elite", BoolArgumentType.bool())
                                        .executes(c -> spawn(c, IntegerArgumentType.getInteger(c, "level"),
                                                BoolArgumentType.getBool(c, "elite")))))));

        b.then(dev("alle").executes(c -> alle(c, 82))
                .then(Commands.argument("level", IntegerArgumentType.integer(1, 100))
                        .executes(c -> alle(c, IntegerArgumentType.getInteger(c, "level")))));

        b.then(dev("blij").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Only Z9Wezen within 16 blocks of the player's box that are not geplofd are
            // collected.
            List<Z9Wezen> l = p.level().getEntitiesOfClass(Z9Wezen.class,
                    p.getBoundingBox().inflate(16), w -> !w.geplofd());
            // Passes vads()+1 and a null source to krijgSchade. The reported number is the size of
            // the list taken before that call.
            l.forEach(w -> w.krijgSchade(w.vads() + 1.0, null));
            return zeg(c, l.size() + " wezens opgevrolijkt.");
        }));

        // Suggestions come from tpPlekken keys, but any word is accepted; tp checks it again
        // itself.
        b.then(dev("tp").then(Commands.argument("plek", StringArgumentType.word())
                .suggests((c, s) -> SharedSuggestionProvider.suggest(Z9WezensPlekken.tpPlekken().keySet(), s))
                .executes(Z9WezensCommando::tp)));

        b.then(dev("set")
                .then(Commands.argument("set", StringArgumentType.word())
                        .suggests((c, s) -> SharedSuggestionProvider.suggest(UITRUSTING.keySet(), s))
                        .executes(c -> set(c, 82))
                        .then(Commands.argument("level", IntegerArgumentType.integer(1, 100))
                                .executes(c -> set(c, IntegerArgumentType.getInteger(c, "level"))))));

        // sieraden has no level argument and always rolls at 82, unlike wapens.
        b.then(dev("sieraden").executes(c -> lijst(c, Z9Loot.SIERADEN, 82)));
        b.then(dev("wapens").executes(c -> lijst(c, Z9Loot.WAPENS, 82))
                .then(Commands.argument("level", IntegerArgumentType.integer(1, 100))
                        .executes(c -> lijst(c, Z9Loot.WAPENS, IntegerArgumentType.getInteger(c, "level")))));

        b.then(dev("huisdieren").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Gives the calling player each pet listed in HUISDIEREN, by id.
            for (Huisdier h : Z9WezensRegistry.HUISDIEREN) {
                Huisdieren.geef(p, h.id());
            }
            return zeg(c, "Beide zone-9-huisdieren (druk P).");
        }));

        b.then(dev("loot")
                .then(soort().executes(c -> loot(c, 82, false))
                        .then(Commands.argument("level", IntegerArgumentType.integer(1, 100))
                                .executes(c -> loot(c, IntegerArgumentType.getInteger(c, "level"), false))
                                .then(Commands.argument("elite", BoolArgumentType.bool())
                                        .executes(c -> loot(c, IntegerArgumentType.getInteger(c, "level"),
                                                BoolArgumentType.getBool(c, "elite")))))));

        b.then(dev("vlek").executes(c -> {
            BoekWezens.Inktvlek.vlek(c.getSource().getPlayerOrException(), 50);
            return zeg(c, "Een vlek op je scherm.");
        }));

        b.then(dev("plekken").executes(c -> {
            StringBuilder sb = new StringBuilder("Zone-9-wezensplekken:");
            // Builds one line per POI entry: the id, the short coordinates, and the area that
            // gebiedOp reports for that position.
            Z9WezensPlekken.POI.forEach((id, p) -> sb.append("\n ").append(id).append(" ").append(p.toShortString())
                    .append(" ").append(Z9WezensSpawners.gebiedOp(p)));
            return zeg(c, sb.toString());
        }));

        b.then(dev("spawners").executes(c -> zeg(c, Z9WezensSpawners.ALLE.size()
                + " zone-9-spawners, max levend per gebied " + Z9WezensSpawners.MAX_PER_GEBIED
                + " (totaal " + Z9WezensSpawners.maxTotaal() + ").")));

        b.then(dev("opruimen").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Copies the query result into a new list before discarding. The 64-block box around
            // the player's block also catches geplofd creatures, which blij skips.
            List<Entity> l = new ArrayList<>(p.level().getEntitiesOfClass(Z9Wezen.class, new AABB(p.blockPosition()).inflate(64)));
            l.forEach(Entity::discard);
            return zeg(c, l.size() + " opgeruimd.");
        }));

        // wortel receives the finished subtree, so every then call must come before this line.
        event.getDispatcher().register(VadsrijkCommando.wortel(b));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> soort() {
        // The suggestions list the SOORTEN keys, but any single word passes. An unknown name is
        // caught later, when maak returns null or no loot table is found.
        return Commands.argument("soort", StringArgumentType.word())
                .suggests((c, s) -> SharedSuggestionProvider.suggest(Z9WezensRegistry.SOORTEN.keySet(), s));
    }

    /**
     * Returns 1 as the Brigadier success count. The false flag keeps the message from being
     * broadcast to other operators.
     */
    private static int zeg(CommandContext<CommandSourceStack> c, String s) {
        c.getSource().sendSuccess(() -> Component.literal(s), false);
        return 1;
    }

    /**
     * Returns 0, so the command counts as not having succeeded.
     */
    private static int fout(CommandContext<CommandSourceStack> c, String s) {
        c.getSource().sendFailure(Component.literal(s));
        return 0;
    }

    /** Maakt een wezen van de gegeven soort, stelt het in en zet het in de wereld. */
    @Nullable
    public static Entity maak(ServerLevel sl, String soort, Vec3 pos, float yaw, int level, boolean elite, EnumSet<Affix> af) {
        // An unknown soort gives a null holder and then a null entity without touching the world;
        // create may also return null by itself.
        var holder = Z9WezensRegistry.SOORTEN.get(soort);
        Entity e = holder == null ? null : holder.get().create(sl, EntitySpawnReason.COMMAND);

        if (e == null) {
            return null;
        }
        // Position and yaw, with pitch 0, are set before configuration and before addFreshEntity,
        // so the entity enters the world already placed.
        e.snapTo(pos.x, pos.y, pos.z, yaw, 0f);

        // Only VadsrijkMob entities get level, elite and affixes, with null passed as the second
        // argument. Setting the body rotation turns the body to the same yaw as the head.
        if (e instanceof VadsrijkMob m) {
            m.stelIn(level, null, elite, af);
            m.setYBodyRot(yaw);
        }
        sl.addFreshEntity(e);
        return e;
    }

    private static int spawn(CommandContext<CommandSourceStack> c, int level, boolean elite)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        String soort = StringArgumentType.getString(c, "soort");
        EnumSet<Affix> af = EnumSet.noneOf(Affix.class);

        // An elite gets exactly one affix picked at random from all Affix values; a non-elite gets
        // the empty set.
        if (elite) {
            Affix[] alle = Affix.values();
            af.add(alle[p.getRandom().nextInt(alle.length)]);
        }
        // Flattens the look direction to the horizontal plane and scales it to 4 blocks, e.g.
        // looking due east gives a point 4 blocks east. When looking straight up or down the
        // flattened vector is near zero, normalize returns zero, and the creature lands on the
        // player.
        Vec3 voor = p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize().scale(4));
        // The height is replaced by the player's own feet height, and yaw plus 180 turns the
        // creature to face the player.
        Entity e = maak(p.level(), soort, new Vec3(voor.x, p.getY(), voor.z), p.getYRot() + 180f, level, elite, af);

        if (e == null) {
            return fout(c, "Dat ken ik niet: " + soort + ". Kies uit " + Z9WezensRegistry.SOORTEN.keySet());
        }
        return zeg(c, soort + " gemaakt (level " + level + (elite ? ", elite " + af : "") + ").");
    }

    private static int alle(CommandContext<CommandSourceStack> c, int level)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        int i = 0;
        // Centres the row on the player. With 3 blocks per kind and n kinds, x0 = x - 1.5n and
        // each creature stands in the middle of its slot, e.g. n=4 gives x-4.5, x-1.5, x+1.5 and
        // x+4.5. All stand 6 blocks along +z with yaw 180, which faces back toward the player.
        double x0 = p.getX() - Z9WezensRegistry.SOORTEN.size() * 1.5;

        for (String n : Z9WezensRegistry.SOORTEN.keySet()) {
            // i advances for every kind, including ones maak could not create, and that total is
            // what the message reports.
            Entity e = maak(p.level(), n, new Vec3(x0 + i++ * 3 + 1.5, p.getY(), p.getZ() + 6), 180f, level, false,
                    EnumSet.noneOf(Affix.class));
            if (e instanceof Mob m) {
                // Turning off AI keeps them standing in the row until blij or opruimen.
                m.setNoAi(true);
            }
        }
        return zeg(c, i + " wezens op een rij (level " + level + "). '/guhs vadsrijk z9wezens blij' vrolijkt ze op.");
    }

    private static int tp(CommandContext<CommandSourceStack> c) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        String w = StringArgumentType.getString(c, "plek");
        BlockPos b = Z9WezensPlekken.tpPlekken().get(w);
        // The target is always the Vadsrijk level, whatever level the player is in, and a null
        // level is treated like an unknown place.
        ServerLevel sl = Vadsrijk.level(c.getSource().getServer());

        if (b == null || sl == null) {
            return fout(c, "Onbekende plek: " + w + ". Kies uit " + Z9WezensPlekken.tpPlekken().keySet());
        }
        // A player outside is first moved in with naarBinnen, and the teleport below still runs
        // afterwards.
        if (!Vadsrijk.in(p)) {
            VadsrijkCommando.naarBinnen(p, false);
        }
        // Loads the target chunk first, so the heightmap read on the next line sees real terrain.
        sl.getChunk(b);
        // Takes the higher of the stored y and the top motion-blocking non-leaf surface, so a
        // stored y of 60 under a surface at 72 gives 72. The +0.5 offsets and +0.1 set the player
        // at the block centre, just above it.
        int y = Math.max(b.getY(), sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, b.getX(), b.getZ()));
        p.teleportTo(sl, b.getX() + 0.5, y + 0.1, b.getZ() + 0.5, Set.of(), p.getYRot(), p.getXRot(), true);
        return zeg(c, "Naar " + w + " (" + b.getX() + ", " + y + ", " + b.getZ() + ", " + Z9WezensSpawners.gebiedOp(b) + ").");
    }

    private static int set(CommandContext<CommandSourceStack> c, int level)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        String set = StringArgumentType.getString(c, "set");

        // Needed because StringArgumentType.word accepts any word, not only the suggested keys.
        if (!UITRUSTING.containsKey(set)) {
            return fout(c, "Kies uit " + UITRUSTING.keySet());
        }
        return lijst(c, UITRUSTING.get(set), level);
    }

    private static int lijst(CommandContext<CommandSourceStack> c, List<String> ids, int level)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        int n = 0;

        for (String id : ids) {
            // Ids without a BasisType are skipped and not counted, so n can be lower than the list
            // size. Every other id is rolled at the given level with EPISCH rarity.
            BasisType t = BasisTypes.van(id);
            if (t != null) {
                p.getInventory().add(Rollen.stack(Rollen.rol(t, level, Zeldzaamheid.EPISCH, p.getRandom())));
                n++;
            }
        }
        return zeg(c, n + " stukken (level " + level + ", Episch).");
    }

    private static int loot(CommandContext<CommandSourceStack> c, int level, boolean elite)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        String soort = StringArgumentType.getString(c, "soort");
        // The table key is z9wezens: plus the soort, with _elite appended for elites, so soort x
        // with elite looks up z9wezens:x_elite.
        LootTabel t = LootTabellen.van("z9wezens:" + soort + (elite ? "_elite" : ""));

        if (t == null) {
            return fout(c, "Geen buittabel voor " + soort);
        }
        LootTabel.Resultaat r = t.rol(level, p.getRandom());
        // The drop point is 2 blocks along the full look direction, pitch included. The last
        // argument is 1 for elite and 0 otherwise.
        LootBundel.laatVallen(p, p.position().add(p.getLookAngle().scale(2)), r, elite ? 1 : 0);
        return zeg(c, "Buit van " + soort + ": " + r.items().size() + " items, " + r.munten() + " munten.");
    }
}
