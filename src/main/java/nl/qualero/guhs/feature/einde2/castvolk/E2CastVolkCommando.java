/*
 * Registers a developer command that spawns the cast_volk characters in rows facing the player,
 * one per mix stand where a kind has stands, and a matching command that removes them. toon builds
 * the list of kind/stand pairs from CastVolk and lays them out twelve to a row. Each spawned NPC
 * gets a tag, and weg later finds NPCs by that tag within a box around the player and discards
 * them.
 */
package nl.qualero.guhs.feature.einde2.castvolk;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.registry.ModEntities;

/**
 * Zet alle cast_volk-characters in rijen voor de speler neer. Dev-only; opruimen met /guhs einde2 cast_volk weg.
 */
public final class E2CastVolkCommando {

    /** Marker op wie wij zetten, zodat weg ze terugvindt. */
    public static final String TAG = "guhs_einde2_cast_volk_toon";
    /** Zoveel characters per rij. */
    static final int PER_RIJ = 12;

    static void register(RegisterCommandsEvent event) {
        // In a production environment the method returns before registering anything, so neither
        // subcommand exists there.
        if (FMLEnvironment.isProduction()) {
            return;
        }
        // The permission check sits on cast_volk, so both toon and weg need gamemaster level.
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("einde2")
                .then(Commands.literal("cast_volk")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("toon")
                                .executes(c -> toon(c.getSource())))
                        .then(Commands.literal("weg")
                                .executes(c -> weg(c.getSource()))))));
    }

    private static int toon(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        int toon = toon(source.getLevel(), player.blockPosition(), player.getDirection());
        source.sendSuccess(() -> Component.literal("einde2 cast_volk: " + toon
                + " characters stand in front of you (weg: /guhs einde2 cast_volk weg)"), false);
        return toon;
    }

    private static int weg(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Searches a box reaching 256 blocks each way from the player's block, so tagged NPCs
        // farther away stay.
        int weg = weg(source.getLevel(), player.blockPosition(), 256);
        source.sendSuccess(() -> Component.literal("einde2 cast_volk: " + weg + " characters removed"), false);
        return weg;
    }

    static int toon(ServerLevel level, BlockPos at, Direction kijk) {
        // Rows run at right angles to the facing direction: when the player faces north, langs is
        // east.
        Direction langs = kijk.getClockWise();
        // Eén per kind, of één per mix-stand als het kind standen heeft (-1 = geen stand).
        List<Object[]> wie = new ArrayList<>();
        for (GuhNpcEntity.Kind kind : CastVolk.kinds()) {
            int mix = CastVolk.mix(kind);
            // Math.max keeps one entry for kinds with no stands, while a kind with three stands
            // gets entries 0, 1 and 2.
            for (int s = 0; s < Math.max(1, mix); s++) {
                wie.add(new Object[]{kind, mix == 0 ? -1 : s});
            }
        }
        int gezet = 0;
        // Cuts the list into slices of PER_RIJ; for example, 30 entries give rows of 12, 12 and 6.
        for (int rij = 0; rij * PER_RIJ < wie.size(); rij++) {
            List<Object[]> deze = wie.subList(rij * PER_RIJ,
                    Math.min(wie.size(), (rij + 1) * PER_RIJ));
            // Row 0 is centred 4 blocks ahead of the player, and each further row is 4 blocks
            // farther.
            BlockPos midden = at.relative(kijk, 4 + rij * 4);
            // This starting offset centres the row with 3-block spacing: 12 characters give
            // -(11*3)/2 = -16 with integer division, so the offsets are -16, -13, ... 17.
            int plek = -(deze.size() - 1) * 3 / 2;
            for (Object[] w : deze) {
                GuhNpcEntity.Kind kind = (GuhNpcEntity.Kind) w[0];
                int set = (int) w[1];
                BlockPos pos = midden.relative(langs, plek);
                if (set >= 0) {
                    // Vind de plek waar deze stand áán staat, of zetten we 'm blind.
                    for (int d = 0; d < 6 && E2CastVolkFeature.mixSet(pos, CastVolk.mix(kind)) != set; d++) {
                        pos = pos.relative(langs);
                        plek++;
                    }
                }
                GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.COMMAND);
                // A null from create is skipped and not counted.
                if (npc != null) {
                    npc.setKind(kind);
                    // Iedereen kijkt naar de speler.
                    float yaw = kijk.getOpposite().toYRot();
                    npc.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, 0);
                    npc.setYHeadRot(yaw);
                    npc.setYBodyRot(yaw);
                    npc.addTag(TAG);
                    level.addFreshEntity(npc);
                    gezet++;
                }
                plek += 3;
            }
        }
        return gezet;
    }

    static int weg(ServerLevel level, BlockPos at, int ruim) {
        // Matches any entity with the tag, not only GuhNpcEntity, and the method returns how many
        // were discarded.
        List<Entity> weg = level.getEntities((Entity) null, new AABB(at).inflate(ruim),
                e -> e.entityTags().contains(TAG));
        weg.forEach(Entity::discard);
        return weg.size();
    }

    private E2CastVolkCommando() {
    }
}
