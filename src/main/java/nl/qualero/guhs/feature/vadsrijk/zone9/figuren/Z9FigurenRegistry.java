/*
 * Hooks the zone 9 figure and object registrations onto the mod bus and builds the /z9figuren test
 * command. The command is registered when NeoForge fires RegisterCommandsEvent. Its rij and zet
 * subcommands both go through the helper zet, which creates a figure by name, drops it onto the
 * ground through grond and names it. The dingen subcommand places loose blocks in a grid, and weg
 * discards nearby figures that have no npc id.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.figuren;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;

/**
 * De broodkruimels voor /z9figuren: verzamel de modellen, zet ze neer, en ruim ze op.
 */
public final class Z9FigurenRegistry {
    private Z9FigurenRegistry() {
    }

    public static void register(IEventBus modBus) {
        Z9Figuren.register(modBus);
        Z9Dingen.register(modBus);
        // The listener goes on NeoForge's game bus, not the mod bus passed in, because
        // RegisterCommandsEvent is fired there.
        NeoForge.EVENT_BUS.addListener(Z9FigurenRegistry::commando);
    }

    /** Geen eigen pakketjes. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    private static void commando(RegisterCommandsEvent event) {
        // The permission requirement sits on the root literal, so every subcommand added below
        // needs gamemaster level.
        var z = Commands.literal("z9figuren").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        z.then(Commands.literal("rij").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            List<String> alle = new ArrayList<>(Z9Figuren.SOORTEN.keySet());
            for (int i = 0; i < alle.size(); i++) {
                // Lays the figures out in rows of eight, 5 blocks apart, starting 4 blocks in +Z
                // from the player. For example, i=10 gives column 10%8-4=-2, so x offset -10, and
                // row 1, so z offset 4+5=9. The count returned afterwards is the number of names,
                // because zet's boolean result is not checked here.
                zet(p, alle.get(i), p.blockPosition().offset((i % 8 - 4) * 5, 0, 4 + (i / 8) * 5));
            }
            c.getSource().sendSuccess(() -> Component.literal(alle.size() + " figuren"), false);
            return alle.size();
        }));
        z.then(Commands.literal("zet").then(Commands.argument("figuur", StringArgumentType.word())
                .suggests((c, b) -> {
                    Z9Figuren.SOORTEN.keySet().forEach(b::suggest);
                    return b.buildFuture();
                })
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Returns 1 on success and 0 otherwise, including for a name that has no
                    // entity type.
                    return zet(p, StringArgumentType.getString(c, "figuur"), p.blockPosition()) ? 1 : 0;
                })));
        z.then(Commands.literal("dingen").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            List<String> alle = new ArrayList<>(Z9Dingen.SOORTEN.keySet());
            // Leaves "vlecht" and every "pak_" name out of the showcase grid.
            alle.removeIf(s -> s.equals("vlecht") || s.startsWith("pak_"));
            for (int i = 0; i < alle.size(); i++) {
                // Uses a 7 block spacing instead of 5, and the block is set at the heightmap
                // surface for that column.
                BlockPos b = grond(p.level(), p.blockPosition().offset((i % 8 - 4) * 7, 0, 4 + (i / 8) * 7));
                // Assumes each remaining SOORTEN name has an entry in BLOKKEN. Flag 3 notifies
                // neighbours and sends the change to clients.
                p.level().setBlock(b, Z9Dingen.BLOKKEN.get(alle.get(i)).get().defaultBlockState()
                        .setValue(Z9Ding.DRAAI, 8), 3);
            }
            c.getSource().sendSuccess(() -> Component.literal(alle.size() + " losse modellen"), false);
            return alle.size();
        }));
        z.then(Commands.literal("weg").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Searches a box grown by 96 blocks around the player and keeps only figures whose
            // npcId() is empty, so figures that carry an id survive.
            List<Z9Figuur> l = p.level().getEntitiesOfClass(Z9Figuur.class,
                    p.getBoundingBox().inflate(96), f -> f.npcId().isEmpty());
            l.forEach(Entity::discard);
            c.getSource().sendSuccess(() -> Component.literal(l.size() + " figuren weg"), false);
            return l.size();
        }));
        event.getDispatcher().register(VadsrijkCommando.wortel(z));
    }

    private static BlockPos grond(ServerLevel sl, BlockPos b) {
        // Only x and z of b matter here, because the heightmap replaces y with the first free
        // position above the highest motion-blocking block, ignoring leaves.
        return sl.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, b);
    }

    private static boolean zet(ServerPlayer p, String naam, BlockPos b) {
        EntityType<Z9Figuur> type = Z9Figuren.type(naam);
        // Both an unknown name (null type) and a failed create end in the same false return.
        Z9Figuur f = type == null ? null : type.create(p.level(), EntitySpawnReason.COMMAND);
        if (f == null) {
            return false;
        }
        BlockPos s = grond(p.level(), b);
        // Adding 0.5 centres the figure on the block. Yaw 180 faces -Z, back toward a player who
        // placed it in +Z. Head and body yaw are set to the same value so they match from the
        // first tick.
        f.snapTo(s.getX() + 0.5, s.getY(), s.getZ() + 0.5, 180F, 0F);
        f.setYHeadRot(180F);
        f.setYBodyRot(180F);
        f.setCustomName(Component.literal(naam));
        f.setCustomNameVisible(true);
        return p.level().addFreshEntity(f);
    }
}
