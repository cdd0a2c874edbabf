/*
 * Registers a gamemaster-only /models command, wrapped by VadsrijkCommando.wortel, that spawns
 * display creatures in a grid in front of the player, removes them or makes them "plof", places
 * the giant, and triggers its actions. register sets up the synced giant animatable and hooks
 * command registration onto the game event bus. Each subcommand resolves the executing player
 * first. toon, and reus without "vecht", freeze and mark their entities through klaarzetten with
 * TAG, which showroom then uses to find them again for weg and plof. The group lists are rebuilt
 * on every call to groepen, both for suggestions and for lookup.
 */
package nl.qualero.guhs.feature.vadsrijk.tmodels;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.klodderreus.Klodderreus;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.wezens.WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.Z2WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.Z3WezensRegistry;

/**
 * `/models` — showroom-commando's om de modellen te bekijken: wezens tonen,
 * weghalen, laten ploffen, en de reus neerzetten en zijn acties afspelen.
 */
public final class TModels {

    /**
     * Entity tag that marks display creatures; weg and plof only touch entities that carry it.
     */
    public static final String TAG = "guhs_tm_toon";

    private TModels() {
    }

    public static void register(IEventBus modBus) {
        // The REUS singleton must be registered as synced so that triggerAnim, called on the
        // server from anim, reaches the clients.
        KlodderGeo.init();
        NeoForge.EVENT_BUS.addListener(TModels::commando);
    }

    /** De showroom-groepen — zone 1, zone 2, zone 3, critters, alles. */
    private static Map<String, List<Supplier<? extends EntityType<?>>>> groepen() {
        // LinkedHashMap keeps insertion order, so suggestions appear as zone1, zone2, zone3,
        // critters, alles.
        Map<String, List<Supplier<? extends EntityType<?>>>> resultaat = new LinkedHashMap<>();
        // The registry values are copied into fresh lists, so the extra entries are added to the
        // copies and not to the registries.
        List<Supplier<? extends EntityType<?>>> z1 = new ArrayList<>(WezensRegistry.SOORTEN.values());
        z1.add(KernRegistry.PROEFKLODDER);
        List<Supplier<? extends EntityType<?>>> z2 = new ArrayList<>(Z2WezensRegistry.SOORTEN.values());
        List<Supplier<? extends EntityType<?>>> z3 = new ArrayList<>(Z3WezensRegistry.SOORTEN.values());
        z3.addAll(Z3WezensRegistry.ADDS.values());
        List<Supplier<? extends EntityType<?>>> cr = new ArrayList<>(Z2WezensRegistry.CRITTERS.values());
        cr.addAll(Z3WezensRegistry.CRITTERS.values());
        resultaat.put("zone1", z1);
        resultaat.put("zone2", z2);
        resultaat.put("zone3", z3);
        resultaat.put("critters", cr);
        // "alles" is filled before it is put into the map, so it does not contain itself; a type
        // listed in two groups appears twice and is spawned twice.
        List<Supplier<? extends EntityType<?>>> alles = new ArrayList<>();
        resultaat.values().forEach(alles::addAll);
        resultaat.put("alles", alles);
        return resultaat;
    }

    private static void commando(RegisterCommandsEvent event) {
        // The group and action arguments accept any single word; suggestions only guide the user,
        // so unknown group names are rejected later in toon and unknown actions are passed on
        // unchecked.
        event.getDispatcher().register(VadsrijkCommando.wortel(Commands.literal("models")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("toon")
                        .then(Commands.argument("groep", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                        groepen().keySet(), builder))
                                .executes(TModels::toon)))
                .then(Commands.literal("weg").executes(TModels::weg))
                .then(Commands.literal("plof").executes(TModels::plof))
                .then(Commands.literal("reus")
                        .executes(ctx -> reus(ctx, false))
                        .then(Commands.literal("vecht").executes(ctx -> reus(ctx, true)))
                        .then(Commands.literal("anim")
                                .then(Commands.argument("actie", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                KlodderGeo.ACTIES, builder))
                                        .executes(TModels::anim))))));
    }

    private static int toon(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Throws for non-player sources such as the console, so the command fails there.
        ServerPlayer speler = ctx.getSource().getPlayerOrException();
        String groep = StringArgumentType.getString(ctx, "groep");
        // An unknown group name yields null, which leads to a failure message and a result of 0.
        List<Supplier<? extends EntityType<?>>> types = groepen().get(groep);
        if (types == null) {
            ctx.getSource().sendFailure(Component.translatable("vadsrijk.tmodels.cmd.onbekend", groep));
            return 0;
        }
        ServerLevel level = speler.level();
        // de wezens komen voor de neus te staan, allemaal in de kijkrichting
        Vec3 vooruit = speler.getLookAngle().multiply(1, 0, 1);
        vooruit = vooruit.lengthSqr() < 0.0001 ? new Vec3(0, 0, 1) : vooruit.normalize();
        // Rotates vooruit by 90 degrees horizontally; for example, vooruit (0,0,1) gives opzij
        // (-1,0,0).
        Vec3 opzij = new Vec3(-vooruit.z, 0, vooruit.x);
        int perRij = 6;
        int n = 0;
        for (Supplier<? extends EntityType<?>> soort : types) {
            // Types that fail to create are skipped without advancing n, so the grid has no gaps
            // and the reported total counts only spawned entities.
            Entity e = soort.get().create(level, EntitySpawnReason.COMMAND);
            if (e == null) {
                continue;
            }
            int rij = n / perRij;
            int kol = n % perRij;
            // Rows start 5 blocks ahead and are 4.5 blocks apart, and columns are 4 blocks apart
            // and centred on the look line; for example, n=7 gives row 1 and column 1, so the
            // creature stands 9.5 blocks ahead and (1-2.5)*4 = -6 blocks sideways.
            Vec3 plek = speler.position()
                    .add(vooruit.scale(5 + rij * 4.5))
                    .add(opzij.scale((kol - (perRij - 1) / 2.0) * 4));
            // Uses the top non-leaf surface of that column, but never places a creature lower than
            // the player's own Y.
            double y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(plek.x), (int) Math.floor(plek.z));
            // Makes the creatures face back toward the player; for vooruit (0,0,1), atan2(0,-1)
            // gives 180 degrees, which faces -z.
            float yaw = (float) Math.toDegrees(Math.atan2(vooruit.x, -vooruit.z));
            e.snapTo(plek.x, Math.max(y, speler.getY()), plek.z, yaw, 0);
            // Frozen and tagged before being added, so the entity enters the world already still
            // and findable.
            klaarzetten(e);
            level.addFreshEntity(e);
            n++;
        }
        int totaal = n;
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "vadsrijk.tmodels.cmd.toon", totaal), false);
        return n;
    }

    /** Zet een showroom-wezen stil: geen AI, blijvend, onkwetsbaar en gemarkeerd met {@link #TAG}. */
    private static void klaarzetten(Entity e) {
        if (e instanceof VadsrijkMob m) {
            m.stelIn(1, null, false, EnumSet.noneOf(Affix.class));
        }
        // Only Mob entities get the AI, persistence and rotation settings; any other entity only
        // becomes invulnerable and tagged.
        if (e instanceof Mob mob) {
            mob.setNoAi(true);
            mob.setPersistenceRequired();
            // Head and body rotation are copied from the yaw set by snapTo, so the whole model
            // faces the same way.
            mob.setYHeadRot(e.getYRot());
            mob.setYBodyRot(e.getYRot());
        }
        e.setInvulnerable(true);
        e.addTag(TAG);
    }

    /** Alle wezens van de showroom in de buurt — gemarkeerd met {@link #TAG}. */
    private static List<Entity> showroom(ServerLevel level, ServerPlayer speler) {
        // Searches the player's bounding box grown by 96 blocks on every side; tagged entities
        // farther away are not found.
        return new ArrayList<>(level.getEntities((Entity) null,
                speler.getBoundingBox().inflate(96),
                e -> e.entityTags().contains(TAG)));
    }

    private static int weg(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer speler = ctx.getSource().getPlayerOrException();
        List<Entity> lijst = showroom(speler.level(), speler);
        // The list was collected before discarding, so the reported count is the number of
        // entities removed.
        lijst.forEach(Entity::discard);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "vadsrijk.tmodels.cmd.weg", lijst.size()), false);
        return lijst.size();
    }

    /** Laat alle showroom-wezens die nog niet geplofd zijn ploffen. */
    private static int plof(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer speler = ctx.getSource().getPlayerOrException();
        int n = 0;
        for (Entity e : showroom(speler.level(), speler)) {
            // Only Vadsrijk creatures that have not yet ploffed are counted; other tagged entities
            // are skipped.
            if (e instanceof VadsrijkMob m && !m.geplofd()) {
                m.verslagen(null);
                n++;
            }
        }
        int totaal = n;
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "vadsrijk.tmodels.cmd.plof", totaal), false);
        return n;
    }

    private static int reus(CommandContext<CommandSourceStack> ctx, boolean vecht) throws CommandSyntaxException {
        ServerPlayer speler = ctx.getSource().getPlayerOrException();
        ServerLevel level = speler.level();
        // If creation fails, the command returns 0 without any message.
        Klodderreus r = KernRegistry.KLODDERREUS.get().create(level, EntitySpawnReason.COMMAND);
        if (r == null) {
            return 0;
        }
        Vec3 voor = speler.position().add(speler.getLookAngle().multiply(1, 0, 1).normalize().scale(7));
        // The giant stands 7 blocks ahead at the player's own height, with no heightmap lookup,
        // and is turned 180 degrees from the player's yaw so it faces the player.
        r.snapTo(voor.x, speler.getY(), voor.z, speler.getYRot() + 180, 0);
        r.stelIn(3, Element.WATER, false, EnumSet.noneOf(Affix.class));
        // Only the still variant is frozen and tagged; the fighting giant keeps its AI and
        // vulnerability, and weg and plof do not find it.
        if (!vecht) {
            klaarzetten(r);
        }
        level.addFreshEntity(r);
        ctx.getSource().sendSuccess(() -> Component.translatable("vadsrijk.tmodels.cmd.reus",
                Component.translatable(vecht ? "vadsrijk.tmodels.cmd.reus.vecht" : "vadsrijk.tmodels.cmd.reus.stil")), false);
        return 1;
    }

    private static int anim(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer speler = ctx.getSource().getPlayerOrException();
        // The action name is not checked against ACTIES; speel sends names starting with "vfx_" to
        // the vfx controller and all others to the action controller.
        String actie = StringArgumentType.getString(ctx, "actie");
        int n = 0;
        for (Klodderreus r : speler.level().getEntitiesOfClass(Klodderreus.class,
                speler.getBoundingBox().inflate(32))) {
            KlodderGeo.speel(r, actie);
            // Counts giants within 32 blocks, not animations that actually exist.
            n++;
        }
        int totaal = n;
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "vadsrijk.tmodels.cmd.anim", actie, totaal), false);
        return n;
    }
}
