/*
 * Registers the `/z2npc` command tree for gamemasters, rooted under the shared command root from
 * `VadsrijkCommando.wortel`. Most subcommands pass the executing player straight to a `Z2Verhaal`
 * scene. Others clear a player's zone-2 story state, spawn every known NPC in a grid, write a
 * fixed test floor, or teleport to a named spot. `tp` and its suggestions both use the key sets of
 * `Z2NpcPlekken`, and `plek` turns a typed name back into a position.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.npc;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRegistry;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;

/**
 * GM-commando's voor de verhaalscènes en plekken van zone 2. /z2npc opening | vlieg kandijkom|haven |
 * gondel op|af | draak | flashback | cliffhanger | reset | rij | proefvloer | tp &lt;plek&gt;.
 */
public final class Z2Commando {

    private Z2Commando() {}

    static void register(RegisterCommandsEvent event) {
        // The permission check is on the root literal, so it applies to every subcommand below it.
        var z = Commands.literal("z2npc").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        z.then(Commands.literal("opening").executes(c -> {
            // `getPlayerOrException` fails the command when it is run by a source that is not a
            // player.
            Z2Verhaal.opening(c.getSource().getPlayerOrException());
            return 1;
        }));
        z.then(Commands.literal("vlieg")
                .then(Commands.literal("kandijkom").executes(c -> {
                    Z2Verhaal.vlieg(c.getSource().getPlayerOrException(), "kandijkom");
                    return 1;
                }))
                .then(Commands.literal("haven").executes(c -> {
                    Z2Verhaal.vlieg(c.getSource().getPlayerOrException(), "haven");
                    return 1;
                })));
        z.then(Commands.literal("gondel")
                .then(Commands.literal("op").executes(c -> {
                    Z2Verhaal.gondel(c.getSource().getPlayerOrException(), true);
                    return 1;
                }))
                .then(Commands.literal("af").executes(c -> {
                    Z2Verhaal.gondel(c.getSource().getPlayerOrException(), false);
                    return 1;
                })));
        z.then(Commands.literal("draak").executes(c -> {
            Z2Verhaal.draak(c.getSource().getPlayerOrException());
            return 1;
        }));
        z.then(Commands.literal("flashback").executes(c -> {
            Z2Verhaal.flashback(c.getSource().getPlayerOrException());
            return 1;
        }));
        z.then(Commands.literal("cliffhanger").executes(c -> {
            Z2Verhaal.cliffhanger(c.getSource().getPlayerOrException());
            return 1;
        }));
        z.then(Commands.literal("reset").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Reset clears three stores: hook state, story moments, and the player's seen-markers
            // whose key starts with `npc:z2_`.
            Z2Haken.vergeet(p);
            Z2Verhaal.vergeet(p);
            Spelers.data(p).gezien.removeIf(s -> s.startsWith("npc:z2_"));
            c.getSource().sendSuccess(() -> Component.literal(
                    "Zone-2 geheimen en verhaalmomenten vergeten."), false);
            return 1;
        }));
        z.then(Commands.literal("rij").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            int i = 0;
            for (String id : Z2NpcPlekken.NPC.keySet()) {
                NpcDef d = Npcs.van(id);
                // The entity is created only when `Npcs.van` finds a definition.
                RijkGuh g = d == null ? null
                        : NpcRegistry.GUH.get().create(p.level(), EntitySpawnReason.COMMAND);
                // Skipped ids do not advance `i`, so the grid has no gaps.
                if (g == null) continue;
                // Columns are laid out eight per row, two blocks apart and centred on the player.
                // For example, `i` = 9 gives column 1, so x is (1 − 3.5) × 2 = −5 from the player.
                double x = p.getX() + (i % 8 - 3.5) * 2;
                // Rows step 2.5 blocks towards negative Z, starting 4 blocks in front. For
                // example, `i` = 9 is row 1, so z is −6.5 from the player.
                double zz = p.getZ() - 4 - (i / 8) * 2.5;
                BlockPos hier = BlockPos.containing(x, p.getY(), zz);
                g.snapTo(x, p.getY(), zz, 0f, 0f);
                g.setYHeadRot(0f);
                g.setYBodyRot(0f);
                // A copy of the definition is stored with its home moved to the spawn spot, yaw
                // set to 0, and behaviour set to `STAAN` so the NPC stays in line.
                g.stelIn(new NpcDef(d.id(), hier, 0f, d.variant(), d.kleren(), NpcDef.Gedrag.STAAN, d.rol(), d.maat()));
                p.level().addFreshEntity(g);
                i++;
            }
            final int n = i;
            c.getSource().sendSuccess(() -> Component.literal(
                    n + " zone-2 NPC's op een rij."), false);
            // The return value is the number of NPCs actually spawned.
            return n;
        }));
        // Proefvloer: roze beton met elke 16 blokken een raster van sneeuw.
        z.then(Commands.literal("proefvloer").executes(c -> {
            ServerLevel sl = Vadsrijk.level(c.getSource().getServer());
            // Without the Vadsrijk level the command does nothing and returns 0.
            if (sl == null) return 0;
            BlockState roze = Blocks.PINK_CONCRETE.defaultBlockState();
            BlockState sneeuw = Blocks.SNOW_BLOCK.defaultBlockState();
            int n = 0;
            // The rectangle is fixed: 301 × 315 columns at height 90, which is 94,815 blocks.
            for (int x = 554; x <= 854; x++)
                for (int zz = -1206; zz <= -892; zz++) {
                    sl.setBlock(new BlockPos(x, 90, zz),
                            Math.floorMod(x, 16) == 0 || Math.floorMod(zz, 16) == 0 ? sneeuw : roze, 2);
                    n++;
                }
            final int mm = n;
            c.getSource().sendSuccess(() -> Component.literal(
                    "Proefvloer onder Kandijkom: " + mm + " blokken."), false);
            // This returns 1 whatever the block count is.
            return 1;
        }));

        z.then(Commands.literal("tp").then(Commands.argument("plek", StringArgumentType.word())
                .suggests((c, b) -> {
                    // Suggestions offer bare NPC ids plus `soort.id` keys for the other four maps,
                    // which is the same format `plek` parses.
                    List<String> l = new ArrayList<>(Z2NpcPlekken.NPC.keySet());
                    Z2NpcPlekken.POI.keySet().forEach(k -> l.add("poi." + k));
                    Z2NpcPlekken.KNUFFEL.keySet().forEach(k -> l.add("knuffel." + k));
                    Z2NpcPlekken.AANWIJZING.keySet().forEach(k -> l.add("aanwijzing." + k));
                    Z2NpcPlekken.SCHAT.keySet().forEach(k -> l.add("schat." + k));
                    return SharedSuggestionProvider.suggest(l, b);
                })
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    String s = StringArgumentType.getString(c, "plek");
                    BlockPos b = plek(s);
                    if (b == null) {
                        c.getSource().sendFailure(Component.literal("Onbekende plek: " + s));
                        return 0;
                    }
                    // The player lands two blocks towards +X of the spot and keeps their current
                    // facing.
                    Z2Verhaal.zet(p, b.offset(2, 0, 0), p.getYRot());
                    return 1;
                })));

        event.getDispatcher().register(VadsrijkCommando.wortel(z));
    }

    /** Zoekt een plek op: een NPC-id, of "soort.id" voor poi, knuffel, aanwijzing en schat. */
    static BlockPos plek(String s) {
        // The name is split at the first dot, so `poi.a.b` looks up `a.b` in `POI`. A name without
        // a dot is looked up as an NPC id, and an unknown prefix gives null.
        int d = s.indexOf('.');
        if (d < 0) return Z2NpcPlekken.NPC.get(s);
        String id = s.substring(d + 1);
        return switch (s.substring(0, d)) {
            case "poi" -> Z2NpcPlekken.POI.get(id);
            case "knuffel" -> Z2NpcPlekken.KNUFFEL.get(id);
            case "aanwijzing" -> Z2NpcPlekken.AANWIJZING.get(id);
            case "schat" -> Z2NpcPlekken.SCHAT.get(id);
            default -> null;
        };
    }
}
