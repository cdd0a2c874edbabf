/*
 * Registers a game-master admin command under the Vadsrijk root command that spawns creatures,
 * flies the dragon, places a camp blob, hands out set pieces, rolls loot, clears nearby creatures
 * and reports spawner and entity counts. register builds the Brigadier tree, and each optional
 * argument gets its own executes, so a shorter command runs the same handler with a default value.
 * The private handlers read the typed arguments back from the context and act at the calling
 * player. Later keeps delayed actions tied to a level's game time, and overvlucht uses it to roar
 * after the fly-past. These actions run only when Later.tick is called.
 */
package nl.qualero.guhs.feature.vadsrijk.wezens;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.wezens.draak.DraakVlucht;
import nl.qualero.guhs.world.TikWacht;

/**
 * Beheercommando {@code wezens}: wezens, de draak, set-stukken en buit handmatig oproepen.
 */
public final class WezensCommando {

    private WezensCommando() {
    }

    /**
     * The permission check sits on the "wezens" literal, so it guards every subcommand below it.
     * Default values per branch are level 0 for spawn (turned into 3 by spawn), level 5 for set
     * and loot, and radius 60 for draak.
     */
    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(VadsrijkCommando.wortel(Commands.literal("wezens")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                // spawn <soort> [level] [elite]
                .then(Commands.literal("spawn")
                        .then(Commands.argument("soort", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(WezensRegistry.SOORTEN.keySet(), b))
                                .executes(c -> spawn(c, 0, false, null))
                                .then(Commands.argument("level", IntegerArgumentType.integer(1, 35))
                                        .executes(c -> spawn(c, IntegerArgumentType.getInteger(c, "level"), false, null))
                                        .then(Commands.argument("elite", BoolArgumentType.bool())
                                                .executes(c -> spawn(c, IntegerArgumentType.getInteger(c, "level"),
                                                        BoolArgumentType.getBool(c, "elite"), null))))))
                // affix <soort> <affix> [level]
                .then(Commands.literal("affix")
                        .then(Commands.argument("soort", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(WezensRegistry.SOORTEN.keySet(), b))
                                .then(Commands.argument("affix", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                List.of("gloeiend", "snel", "splitsend", "schildend"), b))
                                        .executes(c -> spawn(c, 0, true, StringArgumentType.getString(c, "affix")))
                                        .then(Commands.argument("level", IntegerArgumentType.integer(1, 35))
                                                .executes(c -> spawn(c, IntegerArgumentType.getInteger(c, "level"),
                                                        true, StringArgumentType.getString(c, "affix"))))))
                        )
                // draak [straal]
                .then(Commands.literal("draak")
                        .executes(c -> draak(c, 60))
                        .then(Commands.argument("straal", IntegerArgumentType.integer(20, 300))
                                .executes(c -> draak(c, IntegerArgumentType.getInteger(c, "straal")))))
                // overvlucht — de draak vliegt langs de speler
                .then(Commands.literal("overvlucht")
                        .executes(WezensCommando::overvlucht))
                // kampklodder — plaats een kampklodder bij de speler
                .then(Commands.literal("kampklodder")
                        .executes(c -> {
                            // getPlayerOrException throws a CommandSyntaxException when the
                            // command does not come from a player, so console calls fail here
                            // before anything is placed.
                            net.minecraft.server.level.ServerPlayer p = c.getSource().getPlayerOrException();
                            Kampklodder.plaats(p.level(), p.blockPosition());
                            return 1;
                        }))
                // set <klodder|zwam> [level] — geef alle stukken van een set.
                .then(Commands.literal("set")
                        .then(Commands.argument("set", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(List.of("klodder", "zwam"), b))
                                .executes(c -> set(c, 5))
                                .then(Commands.argument("level", IntegerArgumentType.integer(1, 35))
                                        .executes(c -> set(c, IntegerArgumentType.getInteger(c, "level"))))))
                // loot <soort> [level] [elite] — laat een buit-rol vallen bij de speler.
                .then(Commands.literal("loot")
                        .then(Commands.argument("soort", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(WezensRegistry.SOORTEN.keySet(), b))
                                .executes(c -> loot(c, 5, false))
                                .then(Commands.argument("level", IntegerArgumentType.integer(1, 35))
                                        .executes(c -> loot(c, IntegerArgumentType.getInteger(c, "level"), false))
                                        .then(Commands.argument("elite", BoolArgumentType.bool())
                                                .executes(c -> loot(c, IntegerArgumentType.getInteger(c, "level"),
                                                        BoolArgumentType.getBool(c, "elite")))))))
                // opruimen — verwijder alle wezens bij de speler.
                .then(Commands.literal("opruimen")
                        .executes(c -> {
                            net.minecraft.server.level.ServerPlayer p = c.getSource().getPlayerOrException();
                            // AABB(BlockPos) is the one-block box at the player's feet, and
                            // inflate(64) grows it 64 blocks on every side, giving a 129-block
                            // cube.
                            java.util.List<nl.qualero.guhs.feature.vadsrijk.wezens.mob.RijkWezen> l =
                                    p.level().getEntitiesOfClass(nl.qualero.guhs.feature.vadsrijk.wezens.mob.RijkWezen.class,
                                            new net.minecraft.world.phys.AABB(p.blockPosition()).inflate(64));
                            // The list still holds the discarded entities afterwards, so l.size()
                            // below reports how many were removed, and the command returns 0 when
                            // none were found.
                            l.forEach(net.minecraft.world.entity.Entity::discard);
                            c.getSource().sendSuccess(() -> Component.translatable(
                                    "vadsrijk.wezens.cmd.opgeruimd", l.size()), false);
                            return l.size();
                        }))
                // spawners — hoeveel spawners er staan.
                .then(Commands.literal("spawners")
                        .executes(c -> {
                            c.getSource().sendSuccess(() -> Component.translatable(
                                    "vadsrijk.wezens.cmd.spawners",
                                    WezensSpawners.aantalOppervlak(), WezensSpawners.aantalVloer()), false);
                            // Telt entiteiten en wezens; de toestand gaat ook naar de server-log ([leven] …).
                            net.minecraft.server.level.ServerLevel vr =
                                    nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk.level(c.getSource().getServer());
                            // Both counts stay 0 when the Vadsrijk level cannot be found, so the
                            // message still goes out but shows no entities.
                            int alles = 0, wezens = 0;
                            if (vr != null) {
                                // Counts every entity in that level and, among them, only those
                                // that are RijkWezen instances.
                                for (net.minecraft.world.entity.Entity e : TikWacht.alle(vr.getAllEntities())) {
                                    alles++;
                                    if (e instanceof nl.qualero.guhs.feature.vadsrijk.wezens.mob.RijkWezen) wezens++;
                                }
                            }
                            // Joins the last wake-up figures kept in Spawners with the spawn plan
                            // and the two counts into one line, which goes to the command source
                            // and, with a "[leven]" prefix, to the server log.
                            final String tekst = "Wakker: " + nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners.laatstActief
                                    + " spawners, levend " + nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners.laatstLevend
                                    + " " + nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners.LAATST_PER_GEBIED
                                    + " | plan " + WezensSpawners.PLAN
                                    + " | entiteiten " + alles + " (wezens " + wezens + ")";
                            c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(tekst), false);
                            LogUtils.getLogger().info("[leven] {}", tekst);
                            return 1;
                        }))));
    }

    private static int spawn(CommandContext<CommandSourceStack> c, int level, boolean elite, String affix)
            throws CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer p = c.getSource().getPlayerOrException();
        String soort = StringArgumentType.getString(c, "soort");
        DeferredHolder<EntityType<?>, ? extends EntityType<? extends VadsrijkMob>> type =
                WezensRegistry.SOORTEN.get(soort);
        if (type == null) {
            c.getSource().sendFailure(Component.translatable("vadsrijk.wezens.cmd.onbekend", soort));
            return 0;
        }
        net.minecraft.server.level.ServerLevel sl = p.level();
        VadsrijkMob m = type.get().create(sl, EntitySpawnReason.COMMAND);
        if (m == null) return 0;
        // The look vector has its y set to 0 and is normalised, so the mob stands 4 blocks ahead
        // in the horizontal plane whatever the pitch.
        Vec3 voor = p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize().scale(4));
        // Uses the player's own Y rather than the ground height. Adding 180 to the player's yaw
        // turns the mob to face the player, and its pitch is 0.
        m.snapTo(voor.x, p.getY(), voor.z, p.getYRot() + 180, 0);
        // A typed affix takes precedence. Otherwise an elite gets one random affix, and a plain
        // mob gets an empty set.
        EnumSet<Affix> af = EnumSet.noneOf(Affix.class);
        if (affix != null) {
            try {
                // The name is upper-cased with the root locale to match the enum constant, so
                // "snel" looks up SNEL. Any name that is not a constant ends up in the catch block
                // and spawns nothing.
                af.add(Affix.valueOf(affix.toUpperCase(java.util.Locale.ROOT)));
            } catch (IllegalArgumentException ex) {
                c.getSource().sendFailure(Component.literal(affix + "?"));
                return 0;
            }
        } else if (elite) {
            Affix[] alle = Affix.values();
            af.add(alle[sl.getRandom().nextInt(alle.length)]);
        }
        // Level 0 means the argument was left out and becomes 3. Typed levels are already limited
        // to 1–35 by the argument type.
        int lvl = level > 0 ? level : 3;
        // The mob is configured before addFreshEntity, so it enters the world with its level,
        // elite flag and affixes already set.
        m.stelIn(lvl, null, elite, af);
        sl.addFreshEntity(m);
        c.getSource().sendSuccess(() -> Component.translatable("vadsrijk.wezens.cmd.gespawnd",
                m.getType().getDescription(), lvl, elite ? " elite " + af : ""), false);
        return 1;
    }

    private static int draak(CommandContext<CommandSourceStack> c, int straal) throws CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer p = c.getSource().getPlayerOrException();
        // Passes the player's position, the radius (20–300, default 60), a height 45 blocks above
        // the player and the value 600.
        DraakVlucht.cirkel(p.level(), p.position(), straal, p.getY() + 45, 600);
        c.getSource().sendSuccess(() -> Component.translatable("vadsrijk.wezens.cmd.draak"), false);
        return 1;
    }

    /** Laat de draak voor en langs de speler vliegen en na 95 ticks brullen. */
    private static int overvlucht(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer p = c.getSource().getPlayerOrException();
        // Horizontal forward direction, found by flattening the look vector and normalising it.
        Vec3 kijk = p.getLookAngle().multiply(1, 0, 1).normalize();
        // Rotates forward by 90° in the horizontal plane. For example, facing +x gives kijk
        // (1,0,0) and opzij (0,0,1).
        Vec3 opzij = new Vec3(-kijk.z, 0, kijk.x);
        Vec3 o = p.position();
        // Pad voor en langs de speler heen, van de ene zijkant naar de andere.
        java.util.List<Vec3> pad = new java.util.ArrayList<>();
        // The waypoint order makes the flight go from one side to the other. In the +x example the
        // path starts 140 blocks toward −z, 40 ahead and 70 up. It dips to 18 ahead and 26 up in
        // front of the player, then ends 150 toward +z, 70 ahead and 80 up.
        pad.add(o.add(opzij.scale(-140)).add(kijk.scale(40)).add(0, 70, 0));
        pad.add(o.add(opzij.scale(-50)).add(kijk.scale(25)).add(0, 35, 0));
        pad.add(o.add(kijk.scale(18)).add(0, 26, 0));          // dichtst bij de speler
        pad.add(o.add(opzij.scale(60)).add(kijk.scale(30)).add(0, 38, 0));
        pad.add(o.add(opzij.scale(150)).add(kijk.scale(70)).add(0, 80, 0));
        nl.qualero.guhs.feature.vadsrijk.wezens.draak.Vahoegnir d =
                nl.qualero.guhs.feature.vadsrijk.wezens.draak.DraakVlucht.vlieg(p.level(), pad, 220, false);
        // When vlieg returns null there is no dragon to roar, so nothing is scheduled. The success
        // message is still sent.
        if (d != null) {
            // The roar runs 95 game ticks of this level after now, through Later.tick.
            Later.plan(p.level(), 95, () ->
                    nl.qualero.guhs.feature.vadsrijk.wezens.draak.DraakVlucht.brul(d, true));
        }
        c.getSource().sendSuccess(() -> Component.translatable("vadsrijk.wezens.cmd.draak"), false);
        return 1;
    }

    // ── set: geef alle stukken van een set ─────────────────────────
    private static int set(CommandContext<CommandSourceStack> c, int level) throws CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer p = c.getSource().getPlayerOrException();
        String set = StringArgumentType.getString(c, "set");
        // Any set name other than "zwam" gets the klodder pieces. The word argument accepts any
        // text, and the suggestions only offer the two names.
        List<String> stukken = "zwam".equals(set)
                ? nl.qualero.guhs.feature.vadsrijk.wezens.loot.SetBonussen.ZWAMSET
                : nl.qualero.guhs.feature.vadsrijk.wezens.loot.SetBonussen.KLODDERSET;
        for (String s : stukken) {
            // Each piece is rolled at the given level with rarity fixed to ZELDZAAM and the
            // player's random source, then turned into an item stack.
            var st = nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen.stack(
                    nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen.rol(
                            nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes.van(s), level,
                            nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid.ZELDZAAM, p.getRandom()));
            // A piece that does not fit in the inventory is dropped at the player instead of being
            // lost.
            if (!p.getInventory().add(st)) p.drop(st, false);
        }
        c.getSource().sendSuccess(() -> Component.translatable("vadsrijk.wezens.cmd.set", set, level), false);
        return 1;
    }

    // ── loot: laat de buit van een wezen-soort vallen bij de speler ───────────────────
    private static int loot(CommandContext<CommandSourceStack> c, int level, boolean elite)
            throws CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer p = c.getSource().getPlayerOrException();
        String soort = StringArgumentType.getString(c, "soort");
        // The table key is "wezens:" plus the typed kind, with "_elite" added for elites. For
        // example, kind "x" with elite true looks up "wezens:x_elite". An unknown kind, or a kind
        // without an elite table, ends in the failure below.
        nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel t =
                nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen.van("wezens:" + soort + (elite ? "_elite" : ""));
        if (t == null) {
            c.getSource().sendFailure(Component.translatable("vadsrijk.wezens.cmd.onbekend", soort));
            return 0;
        }
        nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel.Resultaat r = t.rol(level, p.getRandom());
        // The drop point is 2 blocks along the full look vector, vertical part included, and
        // raised by 0.5. The last argument is 1 for elites and 0 otherwise.
        nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel.laatVallen(p,
                p.position().add(p.getLookAngle().scale(2)).add(0, 0.5, 0), r, elite ? 1 : 0);
        // Reports the number of rolled items and the coins, taken from the same result that was
        // dropped.
        c.getSource().sendSuccess(() -> Component.translatable("vadsrijk.wezens.cmd.loot",
                soort, level, r.items().size(), r.munten()), false);
        return 1;
    }

    /** Mini-takenlijst: voert een actie ná een paar ticks uit (op de juiste dimensie). */
    static final class Later {
        /**
         * Stores the level, the absolute game time at which the task becomes due, and the action.
         */
        private record Taak(net.minecraft.server.level.ServerLevel level, long wanneer, Runnable doe) {}
        /**
         * One static list shared by tasks from every level.
         */
        private static final java.util.List<Taak> TAKEN = new java.util.ArrayList<>();

        static void plan(net.minecraft.server.level.ServerLevel level, int ticks, Runnable r) {
            // The due time is absolute. For example, game time 1000 plus 95 ticks gives 1095. A
            // tick value of 0 or less makes the task due at the next tick call.
            TAKEN.add(new Taak(level, level.getGameTime() + ticks, r));
        }

        static void tick() {
            // Each task is checked against the clock of its own level. A task whose time has come
            // is run and removed in the same pass, and later ones stay for a following call.
            TAKEN.removeIf(t -> {
                if (t.level().getGameTime() >= t.wanneer()) { t.doe().run(); return true; }
                return false;
            });
        }
    }
}
