/*
 * Places treasure chests at fixed spots from every zone's SCHAT map once a player in the Vadsrijk
 * level comes near, and stops players from opening or breaking them. tick runs every 40 ticks,
 * checks each player against every treasure position, and calls zet, which only fills a loaded,
 * replaceable, fluid-free spot and picks the chest's facing through kant. registreer must be
 * called before klik and breek receive any events; both decide through isSchat, which scans the
 * maps listed by bronnen. No state is kept, so if a chest's spot is empty again, a later pass with
 * a player in range places it anew.
 */
package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.zone2.npc.Z2NpcPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone3.npc.Z3NpcPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone4.verhaal.Z4VerhaalPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone5.verhaal.Z5VerhaalPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone6.verhaal.Z6VerhaalPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone7.verhaal.Z7VerhaalPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone8.verhaal.Z8VerhaalPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone9.verhaal.Z9VerhaalPlekken;

public final class SchatKistjes {
    /** Horizontale straal in blokken waarbinnen een speler de kistjes laat neerzetten. */
    public static final int STRAAL = 32;

    private static final String L = "vadsrijk.npc.schatkistje.";

    private SchatKistjes() {}

    /**
     * Alle schat-plekken van alle zones.
     */
    public static List<Map<String, BlockPos>> bronnen() {
        // List.of rejects null elements, so every zone map must exist before this runs; the list
        // is rebuilt on every call, including once per event in isSchat.
        return List.of(NpcPlekken.SCHAT, Z2NpcPlekken.SCHAT, Z3NpcPlekken.SCHAT, Z4VerhaalPlekken.SCHAT,
                Z5VerhaalPlekken.SCHAT, Z6VerhaalPlekken.SCHAT, Z7VerhaalPlekken.SCHAT, Z8VerhaalPlekken.SCHAT,
                Z9VerhaalPlekken.SCHAT);
    }

    /**
     * A linear scan over all maps; BlockPos compares by coordinates, so any position object with
     * the same x, y and z matches.
     */
    public static boolean isSchat(BlockPos p) {
        for (Map<String, BlockPos> m : bronnen()) if (m.containsValue(p)) return true;
        return false;
    }

    static void registreer() {
        NeoForge.EVENT_BUS.addListener(SchatKistjes::klik);
        NeoForge.EVENT_BUS.addListener(SchatKistjes::breek);
    }

    /** Elke 40 ticks: zet de kistjes neer die binnen {@link #STRAAL} blokken van een speler liggen. */
    static void tick(MinecraftServer server) {
        // Runs on server ticks 13, 53, 93 and so on.
        if (server.getTickCount() % 40 != 13) return;
        ServerLevel sl = Vadsrijk.level(server);
        if (sl == null || sl.players().isEmpty()) return;
        for (ServerPlayer p : sl.players()) {
            for (Map<String, BlockPos> m : bronnen()) {
                for (BlockPos b : m.values()) {
                    if (b == null) continue;
                    double dx = p.getX() - (b.getX() + 0.5), dz = p.getZ() - (b.getZ() + 0.5);
                    // The range is a cylinder: 32 blocks horizontally (squared to 1024) and 32
                    // vertically. For example, dx = 20 and dz = 25 give 400 + 625 = 1025, which is
                    // too far, even on the same height.
                    if (dx * dx + dz * dz <= (double) STRAAL * STRAAL && Math.abs(p.getY() - b.getY()) <= 32) {
                        zet(sl, b);
                    }
                }
            }
        }
    }

    /**
     * Plaatst het kistje als de plek vrij is. Geeft {@code true} als er (nu) een kist staat.
     */
    public static boolean zet(ServerLevel sl, BlockPos b) {
        // Without this check, reading the state could force an unloaded chunk to load.
        if (!sl.isLoaded(b)) return false; // laad geen chunks
        BlockState s = sl.getBlockState(b);
        if (s.getBlock() instanceof ChestBlock) return true; // er staat al een kist
        // Blocks that hold a block entity are never replaced, so other containers keep their
        // contents; canBeReplaced also lets grass and similar blocks give way.
        if ((s.isAir() || s.canBeReplaced()) && s.getFluidState().isEmpty() && !s.hasBlockEntity()) {
            // Flag 3 both updates neighbours and sends the change to clients.
            sl.setBlock(b, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, kant(sl, b)),
                    3);
            return true;
        }
        return false;
    }

    /** De eerste kant met lucht ervoor: eerst het zuiden, dan de rest. */
    private static Direction kant(ServerLevel sl, BlockPos b) {
        for (Direction d : new Direction[] {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST}) {
            if (sl.getBlockState(b.relative(d)).isAir()) return d;
        }
        // If all four sides are blocked, the chest still faces south.
        return Direction.SOUTH;
    }

    /** Een schatkistje openen kan niet; de speler krijgt een melding. */
    private static void klik(PlayerInteractEvent.RightClickBlock e) {
        if (!Vadsrijk.in(e.getEntity())) return;
        if (!(e.getLevel().getBlockState(e.getPos()).getBlock() instanceof ChestBlock)) return;
        if (!isSchat(e.getPos())) return;
        // Cancelling the event suppresses the chest screen; the earlier checks keep the scan over
        // every map away from ordinary blocks.
        e.setCanceled(true); // geen kistscherm
        if (e.getEntity() instanceof ServerPlayer p) {
            p.sendOverlayMessage(Component.translatable(L + "klik").withStyle(ChatFormatting.GOLD));
        }
    }

    /** Schatkistjes zijn buiten creative niet te breken. */
    private static void breek(BreakBlockEvent e) {
        Player p = e.getPlayer();
        // Events without a player, and players in creative mode, are left alone.
        if (p == null || !Vadsrijk.in(p) || p.isCreative()) return;
        if (!(p.level().getBlockState(e.getPos()).getBlock() instanceof ChestBlock)) return;
        if (isSchat(e.getPos())) e.setCanceled(true);
    }
}
