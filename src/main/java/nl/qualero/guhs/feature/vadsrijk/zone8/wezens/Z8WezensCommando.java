/*
 * Registers a gamemaster-only "z8wezens" command tree under the shared Vadsrijk root for testing
 * zone-8 creatures. It can spawn one kind or every kind, line up figure NPCs, teleport to named
 * spots, hand out set, jewelry, weapon and pet items, roll loot tables and clear nearby test
 * entities. register builds every subcommand, and most handlers resolve the calling player and
 * delegate to registries and loot helpers. Results are reported through zeg, which returns 1, or
 * fout, which returns 0. spawn and alle share maak for spawning, and figuren and opruimen are
 * linked through the "guhs_z8_figuur" tag.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.wezens;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.zone8.wezens.loot.Z8Loot;
import nl.qualero.guhs.feature.vadsrijk.zone8.wezens.loot.Z8Sets;
import nl.qualero.guhs.feature.vadsrijk.zone8.wezens.mob.Z8Wezen;

/** Dev-commando's voor de wezens van zone 8. */
public final class Z8WezensCommando {
    /**
     * Holds only static members and is never instantiated.
     */
    private Z8WezensCommando() {}

    /** Figuur-id's met de float die hun NpcDef meekrijgt. */
    public static final Map<String, Float> FIGUREN = Map.ofEntries(
            Map.entry("z8_bram", 2.4F), Map.entry("z8_odette", 2.2F), Map.entry("z8_loof", 1.6F),
            Map.entry("z8_graafgraaf", 1.3F), Map.entry("z8_kluit", 1.4F),
            Map.entry("z8_rechtdoor", 1.4F), Map.entry("z8_donker", 1.4F),
            Map.entry("z8_brie", 2.2F), Map.entry("z8_streng", 1.8F), Map.entry("z8_elf", 1.7F));

    /**
     * Returns a bare literal with no requirement of its own, so each subcommand relies on the
     * permission check of the "z8wezens" node it hangs under.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        return Commands.literal(naam);
    }

    static void register(RegisterCommandsEvent event) {
        // Children are reachable only through this node, so every subcommand inherits the
        // gamemaster permission level.
        var b = Commands.<CommandSourceStack>literal("z8wezens")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

        // Syntax is soort [level 1-100] [elite]: omitting level uses 78 and omitting elite uses
        // false, so "spawn x 40" calls spawn(c, 40, false).
        b.then(dev("spawn").then(soort().executes(c -> spawn(c, 78, false))
                .then(Commands.argument("level", IntegerArgumentType.integer(1, 100))
                        .executes(c -> spawn(c, IntegerArgumentType.getInteger(c, "level"), false))
                        .then(Commands.argument("elite", BoolArgumentType.bool())
                                .executes(c -> spawn(c, IntegerArgumentType.getInteger(c, "level"),
                                        BoolArgumentType.getBool(c, "elite")))))));

        // Without a level argument every kind is placed at level 78.
        b.then(dev("alle").executes(c -> alle(c, 78))
                .then(Commands.argument("level", IntegerArgumentType.integer(1, 100))
                        .executes(c -> alle(c, IntegerArgumentType.getInteger(c, "level")))));

        b.then(dev("blij").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Collects Z8Wezen within 16 blocks of the player's bounding box, skipping any whose
            // geplofd() is already true.
            var l = p.level().getEntitiesOfClass(Z8Wezen.class, p.getBoundingBox().inflate(16),
                    w -> !w.geplofd());
            // Each one takes damage one greater than its own vads() value, with a null source.
            l.forEach(w -> w.krijgSchade(w.vads() + 1.0, null));
            // The count is the number matched before the damage, not the number that reacted.
            return zeg(c, l.size() + " wezens opgevrolijkt.");
        }));

        b.then(dev("figuren").executes(Z8WezensCommando::figuren));

        // The suggestions come from tpPlekken(), but any word is accepted here and unknown names
        // are rejected inside tp.
        b.then(dev("tp").then(Commands.argument("plek", StringArgumentType.word())
                .suggests((c, s) -> SharedSuggestionProvider.suggest(Z8WezensPlekken.tpPlekken().keySet(), s))
                .executes(Z8WezensCommando::tp)));

        // Without a level argument set items roll at 78, and the set name is only checked against
        // SETS inside set.
        b.then(dev("set").then(Commands.argument("set", StringArgumentType.word())
                .suggests((c, s) -> SharedSuggestionProvider.suggest(Z8Sets.SETS, s))
                .executes(c -> set(c, 78))
                .then(Commands.argument("level", IntegerArgumentType.integer(1, 100))
                        .executes(c -> set(c, IntegerArgumentType.getInteger(c, "level"))))));

        // sieraden has no level argument and always rolls at 78, while wapens takes an optional
        // level.
        b.then(dev("sieraden").executes(c -> lijst(c, Z8Loot.SIERADEN, 78)));
        b.then(dev("wapens").executes(c -> lijst(c, Z8Loot.WAPENS, 78))
                .then(Commands.argument("level", IntegerArgumentType.integer(1, 100))
                        .executes(c -> lijst(c, Z8Loot.WAPENS, IntegerArgumentType.getInteger(c, "level")))));

        b.then(dev("huisdieren").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            for (Huisdier h : Z8WezensRegistry.HUISDIEREN) Huisdieren.geef(p, h.id());
            return zeg(c, "Alle 5 zone-8-huisdieren (druk P).");
        }));

        // Has the same argument shape and defaults as spawn, but rolls a loot table instead of
        // spawning.
        b.then(dev("loot").then(soort().executes(c -> loot(c, 78, false))
                .then(Commands.argument("level", IntegerArgumentType.integer(1, 100))
                        .executes(c -> loot(c, IntegerArgumentType.getInteger(c, "level"), false))
                        .then(Commands.argument("elite", BoolArgumentType.bool())
                                .executes(c -> loot(c, IntegerArgumentType.getInteger(c, "level"),
                                        BoolArgumentType.getBool(c, "elite")))))));

        b.then(dev("plekken").executes(c -> {
            var sb = new StringBuilder("Zone-8-wezensplekken:");
            // Each line shows the id, the short coordinates and the area that gebiedOp reports for
            // that position.
            Z8WezensPlekken.POI.forEach((id, p) -> sb.append("\n ").append(id).append(" ")
                    .append(p.toShortString()).append(" ").append(Z8WezensSpawners.gebiedOp(p)));
            return zeg(c, sb.toString());
        }));
        // Reports the spawner count, the per-area cap on living creatures and the maxTotaal
        // figure.
        b.then(dev("spawners").executes(c -> zeg(c, Z8WezensSpawners.ALLE.size() + " zone-8-spawners, max levend per gebied "
                + Z8WezensSpawners.MAX_PER_GEBIED + " (totaal " + Z8WezensSpawners.maxTotaal() + ").")));

        b.then(dev("opruimen").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Uses a 64-block box around the block position, much wider than the 16 used by blij.
            // It is a List<Entity> so that the RijkGuh results can be appended.
            var l = new ArrayList<Entity>(p.level().getEntitiesOfClass(Z8Wezen.class,
                    new AABB(p.blockPosition()).inflate(64)));
            // Only RijkGuh carrying the tag set in figuren are taken, so other NPCs nearby are
            // left alone.
            l.addAll(p.level().getEntitiesOfClass(RijkGuh.class, new AABB(p.blockPosition()).inflate(64),
                    g -> g.entityTags().contains("guhs_z8_figuur")));
            // discard removes entities outright without a death, and the reported count covers
            // both kinds removed.
            l.forEach(Entity::discard);
            return zeg(c, l.size() + " opgeruimd.");
        }));

        // wortel wraps the tree under the shared root, which gives the "/guhs vadsrijk z8wezens"
        // path quoted in the messages.
        event.getDispatcher().register(VadsrijkCommando.wortel(b));
    }

    /**
     * Any word parses, so an unknown kind reaches maak or loot and is reported there.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> soort() {
        return Commands.argument("soort", StringArgumentType.word())
                .suggests((c, s) -> SharedSuggestionProvider.suggest(Z8WezensRegistry.SOORTEN.keySet(), s));
    }

    private static int zeg(CommandContext<CommandSourceStack> c, String s) {
        // Passing false keeps the message to the caller instead of echoing it to other operators;
        // returning 1 marks success.
        c.getSource().sendSuccess(() -> Component.literal(s), false); return 1;
    }

    private static int fout(CommandContext<CommandSourceStack> c, String s) {
        // Returning 0 tells Brigadier the command did not succeed.
        c.getSource().sendFailure(Component.literal(s)); return 0;
    }

    /** Maakt een wezen van de soort en zet het in de wereld; null bij een onbekende soort. */
    @Nullable
    public static Entity maak(ServerLevel level, String soort, Vec3 pos, float yaw,
                              int mobLevel, boolean elite, EnumSet<Affix> affixen) {
        var type = Z8WezensRegistry.SOORTEN.get(soort);
        // Yields null for an unknown kind, and create may also return null; both cases end at the
        // next line.
        Entity e = type == null ? null : type.get().create(level, EntitySpawnReason.COMMAND);
        if (e == null) return null;
        // Sets the position and yaw with pitch 0 before the entity is added to the world.
        e.snapTo(pos.x, pos.y, pos.z, yaw, 0f);
        if (e instanceof VadsrijkMob m) {
            // Sets level, elite flag and affixes before addFreshEntity, so the creature enters the
            // world already configured.
            m.stelIn(mobLevel, null, elite, affixen);
            // Matches the body rotation to the yaw so the creature faces that way at once.
            m.setYBodyRot(yaw);
        }
        level.addFreshEntity(e);
        return e;
    }

    private static int spawn(CommandContext<CommandSourceStack> c, int level, boolean elite) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        String soort = StringArgumentType.getString(c, "soort");
        var affixen = EnumSet.<Affix>noneOf(Affix.class);
        // An elite gets exactly one random affix, and a normal spawn gets an empty set.
        if (elite) { var a = Affix.values(); affixen.add(a[p.getRandom().nextInt(a.length)]); }
        // Zeroing the vertical part before normalizing keeps the point 4 blocks ahead on the
        // horizontal plane whatever the pitch.
        Vec3 voor = p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize().scale(4));
        // Adding 180 degrees turns the creature to face the player.
        Entity e = maak(p.level(), soort, new Vec3(voor.x, p.getY(), voor.z), p.getYRot() + 180f,
                level, elite, affixen);
        if (e == null) return fout(c, "Dat ken ik niet: " + soort + ". Kies uit "
                + Z8WezensRegistry.SOORTEN.keySet());
        return zeg(c, soort + " gemaakt (level " + level + (elite ? ", elite " + affixen : "") + ").");
    }

    /** Zet alle soorten zonder AI op een rij voor de speler. */
    private static int alle(CommandContext<CommandSourceStack> c, int level) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        int i = 0;
        // Centres the row on the player: with 4 kinds, x0 is px-6 and the slots fall at px-4.5,
        // -1.5, +1.5 and +4.5.
        double x0 = p.getX() - Z8WezensRegistry.SOORTEN.size() * 1.5;
        for (String soort : Z8WezensRegistry.SOORTEN.keySet()) {
            // i advances even when maak returns null, so a failed kind leaves a gap and the
            // message counts kinds rather than spawns.
            Entity e = maak(p.level(), soort, new Vec3(x0 + (i++) * 3 + 1.5, p.getY(),
                    p.getZ() + 6), 180f, level, false, EnumSet.noneOf(Affix.class));
            // Turning AI off keeps them standing in the row until blij or opruimen.
            if (e instanceof net.minecraft.world.entity.Mob mob) mob.setNoAi(true);
        }
        return zeg(c, i + " wezens op een rij (level " + level + "). '/guhs vadsrijk "
                + "z8wezens blij' vrolijkt ze op.");
    }

    /** Zet alle figuren op een rij voor de speler, getagd zodat opruimen ze vindt. */
    private static int figuren(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        int i = 0;
        // Sorting the ids gives the same left-to-right order on every call.
        for (String id : FIGUREN.keySet().stream().sorted().toList()) {
            RijkGuh g = nl.qualero.guhs.feature.vadsrijk.npc.NpcRegistry.GUH.get().create(p.level(),
                    EntitySpawnReason.COMMAND);
            // A failed create is skipped without advancing i, so no gap is left.
            if (g == null) continue;
            // Slots are 4 apart and centred: with 10 figures the first is at px-18 and the last at
            // px+18.
            BlockPos plek = BlockPos.containing(p.getX() - FIGUREN.size() * 2 + (i++) * 4 + 2,
                    p.getY(), p.getZ() + 7);
            g.snapTo(plek.getX() + 0.5, p.getY(), plek.getZ() + 0.5, 180f, 0f);
            // Each figure gets its own id, spot and 180 yaw, a NORMAL variant, an empty list,
            // STAAN behaviour and the float from FIGUREN.
            g.stelIn(new nl.qualero.guhs.feature.vadsrijk.npc.NpcDef(id, plek, 180f,
                    nl.qualero.guhs.entity.GuhVariant.NORMAL, List.of(),
                    nl.qualero.guhs.feature.vadsrijk.npc.NpcDef.Gedrag.STAAN, null, FIGUREN.get(id)));
            g.addTag("guhs_z8_figuur"); // zodat /opruimen ze ziet
            p.level().addFreshEntity(g);
        }
        return zeg(c, i + " figuren. Opruimen: /guhs vadsrijk z8wezens opruimen");
    }

    /** Spring naar een zone-8-plek; wie nog buiten het Vadsrijk is, gaat eerst naar binnen. */
    private static int tp(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        String w = StringArgumentType.getString(c, "plek");
        BlockPos b = Z8WezensPlekken.tpPlekken().get(w);
        ServerLevel sl = nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk
                .level(c.getSource().getServer());
        // An unknown place and a missing Vadsrijk level both give the same "unknown place" reply.
        if (b == null || sl == null) return fout(c, "Onbekende plek: " + w
                + ". Kies uit " + Z8WezensPlekken.tpPlekken().keySet());
        // Players outside are moved in first, so the teleport below happens from inside.
        if (!nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk.in(p))
            nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando.naarBinnen(p, false);
        // Loads the chunk so the heightmap read below reflects real terrain.
        sl.getChunk(b);
        // Takes the higher of the stored y and the surface height: with y 64 and surface 70 the
        // player lands at 70.
        int y = Math.max(b.getY(),
                sl.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types
                        .MOTION_BLOCKING_NO_LEAVES, b.getX(), b.getZ()));
        // Lands 0.5 into the block centre and 0.1 above it; the empty set makes all coordinates
        // absolute, and the current rotation is kept.
        p.teleportTo(sl, b.getX() + 0.5, y + 0.1, b.getZ() + 0.5, Set.of(), p.getYRot(),
                p.getXRot(), true);
        return zeg(c, "Naar " + w + " (" + b.getX() + ", " + y + ", " + b.getZ()
                + ", " + Z8WezensSpawners.gebiedOp(b) + ").");
    }

    /** Geeft alle stukken van een set op het gegeven level. */
    private static int set(CommandContext<CommandSourceStack> c, int level) throws CommandSyntaxException {
        String set = StringArgumentType.getString(c, "set");
        // Rejects names not in SETS, since the argument accepts any word.
        if (!Z8Sets.SETS.contains(set)) return fout(c, "Kies uit " + Z8Sets.SETS);
        return lijst(c, Z8Sets.stukkenVan(set), level);
    }

    /** Geeft elk bekend item uit de lijst, Episch, op het gegeven level. */
    private static int lijst(CommandContext<CommandSourceStack> c, java.util.List<String> ids, int level)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        int n = 0;
        for (String id : ids) {
            var t = BasisTypes.van(id);
            // n counts only ids that BasisTypes knows, so the reply may be lower than the list
            // size.
            if (t == null) continue; // onbekende id's overslaan
            // Every piece is rolled at Epic rarity with the player's random source and goes into
            // the inventory.
            p.getInventory().add(Rollen.stack(Rollen.rol(t, level,
                    nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid.EPISCH, p.getRandom())));
            n++;
        }
        return zeg(c, n + " stukken (level " + level + ", Episch).");
    }

    /** Rolt de buittabel van een soort en laat de buit voor je vallen. */
    private static int loot(CommandContext<CommandSourceStack> c, int level, boolean elite)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        String soort = StringArgumentType.getString(c, "soort");
        var t = nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen
                .van("z8wezens:" + soort + (elite ? "_elite" : ""));
        if (t == null) return fout(c, "Geen buittabel voor " + soort);
        var rol = t.rol(level, p.getRandom());
        nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel.laatVallen(p,
                p.position().add(p.getLookAngle().scale(2)), rol, elite ? 1 : 0);
        return zeg(c, "Buit van " + soort + ": " + rol.items().size() + " items, "
                + rol.munten() + " munten.");
    }
}
