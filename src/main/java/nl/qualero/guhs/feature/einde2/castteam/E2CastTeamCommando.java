package nl.qualero.guhs.feature.einde2.castteam;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.world.TikWacht;

/**
 * Het castteam paraderen, voor in de wereld: een rij guhs, achter elkaar, met
 * drie blokken tussenruimte.
 * <p>
 * {@code /guhs einde2 cast_team toon} zet ze neer. {@code weg} ruimt ze op.
 * Alleen tijdens het ontwikkelen: een productie-wereld krijgt dit niet.
 */
public final class E2CastTeamCommando {

    /** Merkt de toongestelde castteamleden, zodat ze zonder lijstje opgeruimd
     * worden. */
    public static final String TAG = "guhs_einde2_cast_team_toon";

    /**
     * In production the whole command tree is skipped, so /guhs einde2 cast_team does not exist
     * there at all.
     */
    static void register(RegisterCommandsEvent event) {
        if (FMLEnvironment.isProduction()) {
            return;
        }
        // The gamemaster check sits on cast_team, so it covers both toon and weg.
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("einde2")
                        .then(Commands.literal("cast_team")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.literal("toon")
                                        .executes(c -> toon(c.getSource())))
                                .then(Commands.literal("weg")
                                        .executes(c -> weg(c.getSource())))
                        )));
    }

    /**
     * Fails when the source is not a player, since the row is placed from the player's position
     * and yaw.
     */
    private static int toon(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer iemand = source.getPlayerOrException();
        int wie = toon(source.getLevel(), iemand.position(), iemand.getYRot());
        source.sendSuccess(() -> Component.literal(
                        "einde2 cast_team: " + wie + " characters in a row"),
                false);
        // The command result is the number of figures actually placed.
        return wie;
    }

    private static int weg(CommandSourceStack source) {
        int wie = weg(source.getLevel());
        source.sendSuccess(() -> Component.literal(
                        "einde2 cast_team: " + wie + " removed"),
                false);
        return wie;
    }

    /**
     * Zet de rij neer, vijf blokken voor {@code bij}, dwars op de kijkrichting
     * van de kijker.
     */
    public static int toon(ServerLevel level, Vec3 bij, float kijkHoek) {
        List<GuhNpcEntity.Kind> kinds = CastTeam.kinds();
        // Yaw 0 gives forward (0, 0, 1) and sideways (-1, 0, 0), so the row runs along x, five
        // blocks toward +z.
        float radialen = kijkHoek * Mth.DEG_TO_RAD;
        Vec3 vooruit = new Vec3(-Mth.sin(radialen), 0, Mth.cos(radialen));
        Vec3 opzij = new Vec3(-vooruit.z, 0, vooruit.x);
        Vec3 midden = bij.add(vooruit.scale(5));

        int wie = 0;
        for (int i = 0; i < kinds.size(); i++) {
            // Offsets are centred on the middle. With 22 kinds, (22 - 1) / 2 = 10.5, so i = 0 sits
            // at -31.5 and i = 21 at +31.5, three blocks apart.
            Vec3 waar = midden.add(opzij.scale((i - (kinds.size() - 1) / 2.0) * 3));
            GuhNpcEntity guh = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.COMMAND);
            // A kind that cannot be created is skipped and not counted, so the result can be lower
            // than the number of kinds.
            if (guh == null) {
                continue;
            }
            guh.setKind(kinds.get(i));
            // Coordinates are snapped to block centres. Yaw plus 180 turns each figure back toward
            // the one who ran the command.
            guh.snapTo(Math.floor(waar.x) + 0.5, Math.floor(waar.y), Math.floor(waar.z) + 0.5,
                    kijkHoek + 180, 0);
            // Iedereen kijkt de kijker aan.
            guh.setYHeadRot(kijkHoek + 180);
            guh.setYBodyRot(kijkHoek + 180);
            // The tag is the only way weg finds the row again.
            guh.addTag(TAG);
            if (level.addFreshEntity(guh)) {
                wie++;
            }
        }
        return wie;
    }

    /** Ruimt de castteamleden weer op. Geen ander gezelschap wordt geraakt. */
    public static int weg(ServerLevel level) {
        // Matches are collected first and only discarded after the loop, so the entity iteration
        // does not see removals.
        List<Entity> weg = new ArrayList<>();
        for (Entity entiteit : TikWacht.alle(level.getAllEntities())) {
            if (entiteit.entityTags().contains(TAG)) {
                weg.add(entiteit);
            }
        }
        weg.forEach(Entity::discard);
        // Only tagged entities count, so a second call right after returns 0.
        return weg.size();
    }

    private E2CastTeamCommando() {
    }
}
