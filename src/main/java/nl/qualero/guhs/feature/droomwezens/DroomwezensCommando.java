/*
 * Registers `/guhs droomwezens spawn <naam>` for gamemaster-level sources and places dream
 * creatures about three blocks in front of the caller. namen feeds both the tab suggestions and
 * the failure message. spawn resolves the name to a single DroomNpc kind or to one of three group
 * spawns. It returns 1 after sending the success message, or 0 for an unknown name.
 */
package nl.qualero.guhs.feature.droomwezens;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.entity.GuhNpcEntity;

/** Het commando {@code /guhs droomwezens spawn <naam>}: zet droomwezens voor je neer. */
public final class DroomwezensCommando {

    private DroomwezensCommando() {}

    /**
     * Kind ids come first, followed by the three group names that spawn handles in its own switch
     * cases.
     */
    static List<String> namen() {
        List<String> n = new ArrayList<>();
        DroomNpc.KINDS.forEach(k -> n.add(k.id()));
        n.addAll(List.of("sterrenvisje", "kussengevecht", "alle"));
        return n;
    }

    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("droomwezens")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("spawn")
                .then(Commands.argument("naam", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(namen(), b))
                        .executes(c -> spawn(c.getSource(), StringArgumentType.getString(c, "naam")))))));
    }

    static int spawn(CommandSourceStack src, String naam) {
        ServerPlayer p = src.getPlayer();
        ServerLevel level = src.getLevel();
        // directionFromRotation with pitch 0 gives a flat unit vector along the player's yaw.
        // Without a player, kijk is zero and voor is simply the source position.
        Vec3 kijk = p == null ? Vec3.ZERO : Vec3.directionFromRotation(0, p.getYRot());
        Vec3 voor = (p == null ? src.getPosition() : p.position()).add(kijk.scale(3.0));
        // Adding 180 makes spawned creatures face the player: a player yaw of 90 gives 270.
        float naarMij = (p == null ? 0f : p.getYRot()) + 180f;
        switch (naam) {
            case "sterrenvisje" -> {
                // Twee van elke kleur, verspreid voor je
                for (SterrenvisjeEntity.Kleur k : SterrenvisjeEntity.Kleur.values()) {
                    for (int i = 0; i < 2; i++) {
                        SterrenvisjeEntity v = DroomwezensFeature.STERRENVISJE.get()
                                .create(level, EntitySpawnReason.COMMAND);
                        v.setKleur(k);
                        // Each fish is scattered around voor with a Gaussian offset (standard
                        // deviation 0.8), set 0.4 higher, with a random yaw.
                        v.snapTo(voor.x + level.getRandom().nextGaussian() * 0.8, voor.y + 0.4,
                                voor.z + level.getRandom().nextGaussian() * 0.8,
                                level.getRandom().nextFloat() * 360f, 0);
                        level.addFreshEntity(v);
                    }
                }
            }
            case "kussengevecht" -> {
                // Twee naast elkaar, kijkend naar elkaar
                Vec3 zij = new Vec3(-kijk.z, 0, kijk.x);
                Vec3 a = voor.add(zij.scale(1.8));
                Vec3 b = voor.add(zij.scale(-1.8));
                DroomNpc.spawn(level, a, yaw(a, b), GuhNpcEntity.Kind.KUSSENGEVECHT_GUH);
                DroomNpc.spawn(level, b, yaw(b, a), GuhNpcEntity.Kind.KUSSENGEVECHT_GUH);
            }
            case "alle" -> {
                // In een rij voor je
                Vec3 zij = new Vec3(-kijk.z, 0, kijk.x);
                var kinds = DroomNpc.KINDS;
                for (int i = 0; i < kinds.size(); i++) {
                    // The offsets are centred on voor. With the seven kinds, (i - 3) * 1.6 runs
                    // from -4.8 to 4.8.
                    DroomNpc.spawn(level, voor.add(zij.scale((i - (kinds.size() - 1) / 2.0) * 1.6)),
                            naarMij, kinds.get(i));
                }
            }
            default -> {
                GuhNpcEntity.Kind kind = DroomNpc.van(naam);
                if (kind == null) {
                    src.sendFailure(Component.translatable("gui.guhs.droomwezens.onbekend",
                            naam, String.join(", ", namen())));
                    return 0;
                }
                DroomNpc.spawn(level, voor, naarMij, kind);
            }
        }
        // Passing false sends the message to the caller only, without broadcasting it to other
        // operators.
        src.sendSuccess(() -> Component.translatable("gui.guhs.droomwezens.gespawnd", naam), false);
        return 1;
    }

    /** Yaw (Minecraft: 0 = zuiden) van {@code van} richting {@code naar}. */
    private static float yaw(Vec3 van, Vec3 naar) {
        Vec3 d = naar.subtract(van);
        // The atan2 angle is measured from +x, and subtracting 90 turns it into Minecraft yaw. A
        // direction of (0, 0, 1) gives 90 - 90 = 0, which faces south; (1, 0, 0) gives -90, which
        // faces east.
        return (float) (Math.toDegrees(Math.atan2(d.z, d.x)) - 90);
    }
}
