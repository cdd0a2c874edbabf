/*
 * Registers a development-only command tree under guhs einde2 geestwezens with three branches: ga
 * spawns one named test setup around the player, anim plays a named animation on creatures and
 * NPCs near the player, and wis removes everything the ga branch spawned. Every entity that ga
 * places gets TAG, and wis finds its entities by that tag across all server levels. The player's
 * pet is handled separately through Libelkonijnguh, both when it is given and when it is removed.
 * All branches need a player as the source, and gamemaster permission.
 */
package nl.qualero.guhs.feature.einde2.geestwezens;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.world.TikWacht;

/** {@code /guhs einde2 geestwezens …} — de geestwezens oproepen, animeren en wissen om ze te testen. */
final class E2GeestWezensCommando {

    /**
     * Tag that ga adds to each entity it spawns, both through zet and in the echo branch; wis
     * discards anything carrying it. Changing the value leaves entities spawned under the old tag
     * out of reach of wis.
     */
    static final String TAG = "guhs_einde2_geestmodellen_dev";

    /**
     * Used only for tab suggestions and the failure text; the switch in ga decides what is
     * accepted, so a new step must be added both here and there.
     */
    static final List<String> STAPPEN =
            List.of("fang", "libel", "vosje", "reiger", "wan", "reus", "masker", "echo");

    private E2GeestWezensCommando() {
    }

    /**
     * Nothing is registered when FMLEnvironment.isProduction() is true. The permission check sits
     * on the geestwezens node, so it guards ga, anim and wis alike; word() arguments stop at the
     * first space.
     */
    static void register(RegisterCommandsEvent event) {
        if (FMLEnvironment.isProduction()) return;
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("einde2")
                        .then(Commands.literal("geestwezens")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.literal("ga")
                                        .then(Commands.argument("stap", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(STAPPEN, b))
                                                .executes(c -> ga(c.getSource(),
                                                        StringArgumentType.getString(c, "stap")))))
                                .then(Commands.literal("anim")
                                        .then(Commands.argument("naam", StringArgumentType.word())
                                                .executes(c -> anim(c.getSource(),
                                                        StringArgumentType.getString(c, "naam")))))
                                .then(Commands.literal("wis").executes(c -> wis(c.getSource()))))));
    }

    /**
     * Zeroes the vertical part of the look vector and renormalizes, so the point lies afstand
     * blocks ahead at the player's own height whatever the pitch; looking straight up or down
     * leaves no horizontal direction and the point falls on the player.
     */
    private static Vec3 voor(ServerPlayer p, double afstand) {
        Vec3 kijk = p.getLookAngle().multiply(1, 0, 1).normalize();
        return p.position().add(kijk.scale(afstand));
    }

    /**
     * create can return null, and then nothing is added and null is returned, so every caller
     * checks for null. Position, yaw and head yaw are set before addFreshEntity so the entity
     * enters the world already placed and turned; pitch is always 0.
     */
    private static <T extends GeestWezen> T zet(ServerLevel level, EntityType<T> type, Vec3 plek, float yaw) {
        T t = type.create(level, EntitySpawnReason.COMMAND);
        if (t != null) {
            t.snapTo(plek.x, plek.y, plek.z, yaw, 0);
            t.setYHeadRot(yaw);
            t.addTag(TAG);
            level.addFreshEntity(t);
        }
        return t;
    }

    private static int ga(CommandSourceStack source, String stap) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        ServerLevel level = source.getLevel();
        // Adding 180 degrees to the player's yaw turns the spawned creatures to face back at the
        // player.
        float naarMij = p.getYRot() + 180;
        String uit;
        switch (stap) {
            // Fang vliegt een lus voor je uit en laat je hier weer landen.
            case "fang" -> {
                List<Vec3> pad = new ArrayList<>();
                Vec3 m = p.position();
                Vec3 kijk = p.getLookAngle().multiply(1, 0, 1).normalize();
                // The look direction turned 90 degrees in the horizontal plane, used as the
                // sideways axis of the loop.
                Vec3 zij = new Vec3(-kijk.z, 0, kijk.x);
                Vec3 midden = m.add(kijk.scale(30));
                // Points lie on a circle of radius 30 centred 30 blocks ahead, so angle 0 is the
                // player's own position; i = 6 (a = pi) gives a point 60 blocks ahead and 16 up,
                // and i = 3 gives 30 ahead, 30 to the side, about 11.3 up. Running from 1 to 11
                // skips the two ends that coincide with the start.
                for (int i = 1; i < 12; i++) {
                    double a = i / 12.0 * Math.PI * 2;
                    pad.add(midden.add(kijk.scale(-Math.cos(a) * 30)).add(zij.scale(Math.sin(a) * 30))
                            .add(0, 16 * Math.sin(a / 2), 0));
                }
                // The last waypoint brings Fang back to the player's starting position, 0.2 above
                // it.
                pad.add(m.add(0, 0.2, 0));
                // The reply depends only on whether vlieg reports a start; the callback sends its
                // own message on landing.
                boolean ok = Fang.vlieg(p, pad,
                        sp -> sp.sendSystemMessage(Component.literal("Fang: geland (daarna liep)")));
                uit = ok ? "Fang flies a loop and lands you here" : "Fang could not start";
            }
            // De libelkonijnguh als huisdier bij je.
            case "libel" -> {
                var pet = Libelkonijnguh.geef(p);
                uit = pet != null ? "your libelkonijnguh (sneak-click: stay / come along)" : "no pet";
            }
            // Twee kennisvosjes die je naar een doel verderop leiden.
            case "vosje" -> {
                Vec3 doel = voor(p, 14);
                // The two foxes stand 3 blocks ahead, shifted 0.75 either way along the world x
                // axis rather than sideways to the player; each gets soort 0 or 1 and a goal 14
                // blocks ahead, the second one 2 blocks further along x.
                for (int s = 0; s < 2; s++) {
                    KennisvosjeEntity vos = zet(level, E2GeestWezensFeature.KENNISVOSJE.get(),
                            voor(p, 3).add(s * 1.5 - 0.75, 0, 0), naarMij);
                    if (vos != null) {
                        vos.zetSoort(s);
                        vos.zetDoel(BlockPos.containing(doel).offset(s * 2, 0, 0));
                    }
                }
                uit = "two kennisvosjes lead you 14 blocks ahead";
            }
            // De Oude Reigerguh slaapt; wekken en laten spreken gaat met anim.
            case "reiger" -> {
                OudeReigerguhEntity r = zet(level, E2GeestWezensFeature.OUDE_REIGERGUH.get(), voor(p, 10), naarMij);
                // Spawned still, so it stays asleep until anim ontwaak.
                if (r != null) r.zetStil(true);
                uit = "the Oude Reigerguh sleeps 10 blocks ahead (anim ontwaak / spreek / slaap)";
            }
            // Wan-guh een eind verderop.
            case "wan" -> {
                zet(level, E2GeestWezensFeature.WAN_GUH.get(), voor(p, 28), naarMij);
                uit = "Wan-guh stands 28 blocks ahead: walk to him";
            }
            // Vier reuzen ver vooruit, in een waaier.
            case "reus" -> {
                for (int s = 0; s < 4; s++) {
                    // Giants s = 0..3 stand at yaw minus 45, minus 15, plus 15 and plus 45
                    // degrees, at 90, 110, 130 and 150 blocks, all 10 blocks up; the offset uses
                    // the (-sin, cos) direction of Minecraft yaw.
                    double a = Math.toRadians(p.getYRot() - 45 + s * 30);
                    Vec3 plek = p.position().add(-Math.sin(a) * (90 + s * 20), 10, Math.cos(a) * (90 + s * 20));
                    GeestreusEntity g = zet(level, E2GeestWezensFeature.GEESTREUS.get(), plek, naarMij);
                    if (g != null) g.zetSoort(s);
                }
                uit = "four giants far ahead";
            }
            // Twaalf maskers in een boog om je heen, naar je toe gekeerd.
            case "masker" -> {
                for (int s = 0; s < 12; s++) {
                    // Twelve angles from yaw minus 66 to yaw plus 66 degrees in 12 degree steps on
                    // a radius of 7, alternating between 1.5 and 2.3 blocks up; adding 180 to the
                    // outward angle turns each mask to face the player.
                    double a = Math.toRadians(p.getYRot() - 66 + s * 12);
                    Vec3 plek = p.position().add(-Math.sin(a) * 7, 1.5 + (s % 2) * 0.8, Math.cos(a) * 7);
                    float yaw = (float) Math.toDegrees(a) + 180;
                    KijkmaskerEntity m = zet(level, E2GeestWezensFeature.KIJKMASKER.get(), plek, yaw);
                    if (m != null) {
                        m.zetSoort(s);
                        m.zetStil(true);
                    }
                }
                uit = "twelve masks round you";
            }
            // De geestkarakters (vanaf de derde) als NPC in een boog om je heen.
            case "echo" -> {
                // subList(2, size) skips the first two kinds and throws if kinds() holds fewer
                // than two.
                List<GuhNpcEntity.Kind> kinds = GeestKinds.kinds()
                        .subList(2, GeestKinds.kinds().size());
                for (int i = 0; i < kinds.size(); i++) {
                    // NPCs are spaced 15 degrees apart from yaw minus 75 on a radius of 6, so
                    // eleven kinds would span to yaw plus 75.
                    double a = Math.toRadians(p.getYRot() - 75 + i * 15);
                    Vec3 plek = p.position().add(-Math.sin(a) * 6, 0, Math.cos(a) * 6);
                    // Repeats zet's steps by hand, tag included, so wis also removes these NPCs;
                    // the kind is set before the NPC enters the world.
                    GuhNpcEntity npc = ModEntities.GUH_NPC.get()
                            .create(level, EntitySpawnReason.COMMAND);
                    if (npc != null) {
                        npc.setKind(kinds.get(i));
                        float yaw = (float) Math.toDegrees(a) + 180;
                        npc.snapTo(plek.x, plek.y, plek.z, yaw, 0);
                        npc.setYHeadRot(yaw);
                        npc.addTag(TAG);
                        level.addFreshEntity(npc);
                    }
                }
                uit = kinds.size() + " spirit characters round you";
            }
            default -> {
                // Returning 0 marks the command as failed and skips the success message below.
                source.sendFailure(Component.literal("unknown step; one of " + STAPPEN));
                return 0;
            }
        }
        final String bericht = "einde2 geestwezens " + stap + ": " + uit;
        // false keeps the reply to the caller instead of also broadcasting it to other operators.
        source.sendSuccess(() -> Component.literal(bericht), false);
        return 1;
    }

    private static int anim(CommandSourceStack source, String naam) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        int n = 0;
        // Searches the player's block box grown by 12 on each side, a 25-block cube, excluding the
        // player.
        for (var e : source.getLevel().getEntities(p,
                new AABB(p.blockPosition()).inflate(12))) {
            // The ontwaak check comes first so the sleeping reiger wakes through its own method;
            // for any other name the reiger, being a GeestWezen, falls to the next branch. Each
            // entity matches at most one branch, so n counts entities, not animations.
            if (e instanceof OudeReigerguhEntity r && naam.equals("ontwaak")) {
                r.ontwaak();
                n++;
            } else if (e instanceof GeestWezen g && g.wezens().heeft(naam)) {
                g.zetAnimatie(naam);
                n++;
            } else if (e instanceof GuhNpcEntity npc
                    && GeestKinds.rij(npc.getKind()) != null
                    && GeestKinds.duur(npc.getKind(), naam) >= 0) {
                npc.speel(naam);
                n++;
            }
        }
        // Copied into a final local because the lambda cannot capture n, which the loop changed.
        final int m = n;
        source.sendSuccess(() -> Component.literal("einde2 geestwezens anim " + naam + ": " + m), false);
        // The count is the command result, so finding no match returns 0.
        return n;
    }

    private static int wis(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        int n = 0;
        // Every loaded level is scanned, so tagged entities are found even when the player has
        // changed dimension.
        for (ServerLevel level : source.getServer().getAllLevels()) {
            for (Entity e : TikWacht.alle(level.getAllEntities())) {
                if (e.entityTags().contains(TAG)) {
                    e.discard();
                    n++;
                }
            }
        }
        // The pet is removed through Libelkonijnguh and is not part of the returned count.
        Libelkonijnguh.wis(p);
        final int m = n;
        source.sendSuccess(() -> Component.literal("einde2 geestwezens wis: " + m + " removed, pet gone"), false);
        return n;
    }
}
