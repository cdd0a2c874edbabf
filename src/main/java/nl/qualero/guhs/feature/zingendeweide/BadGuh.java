/*
 * NPC talk handler that gives each player a towel once per in-game day. The last day each player
 * was served is stored in the NPC's own roleData, keyed by that player's UUID. A repeat visit on
 * the same day only gets a chat line.
 */
package nl.qualero.guhs.feature.zingendeweide;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.droomsfeer.DroomGeluid;

/**
 * NPC-rol badmeester. Geeft elke speler eenmaal per Minecraft-dag een handdoekje.
 */
public final class BadGuh implements NpcRole {

    private static final String DAG = "guhs_weide_handdoek_dag";

    @Override
    public void talk(GuhNpcEntity npc, ServerPlayer player) {
        DroomGeluid.BADMEESTER.speel(npc);
        ServerLevel level = (ServerLevel) npc.level();
        // Day index is the clock divided by 24000 and rounded down, so a clock of 50000 gives day
        // 2.
        long dag = Math.floorDiv(level.getDefaultClockTime(), 24000L);
        // Appending the UUID keeps a separate record per player in the same NPC's roleData.
        String sleutel = DAG + "_" + player.getUUID();

        // Long.MIN_VALUE as the default never equals a real day, so a player with no record always
        // gets a towel. Any other stored day counts as a new day, even a later one left behind
        // after the clock is set back.
        if (npc.roleData.getLongOr(sleutel, Long.MIN_VALUE) == dag) {
            player.sendSystemMessage(praat(npc, level.getRandom().nextBoolean() ? 3 : 4));
            return;
        }
        // The day is recorded before the item is handed out.
        npc.roleData.putLong(sleutel, dag);
        player.sendSystemMessage(praat(npc, level.getRandom().nextBoolean() ? 1 : 2));

        ItemStack doek = new ItemStack((ItemLike) ZingendeWeideFeature.HANDDOEKJE.get());
        // When the inventory cannot take the towel, it is dropped at the player instead of being
        // lost.
        if (!player.getInventory().add(doek)) {
            player.drop(doek, false);
        }
        level.sendParticles(ParticleTypes.HEART, npc.getX(), npc.getY() + 1.2, npc.getZ(), 3,
                0.3, 0.2, 0.3, 0.0);
    }

    private static Component praat(GuhNpcEntity npc, int n) {
        // Builds "<name> " followed by the translation gui.guhs.weide.badguh.n. Here n is 1 or 2
        // for a fresh towel and 3 or 4 for a repeat visit.
        return Component.literal("<").append(npc.getDisplayName()).append("> ")
                .append(Component.translatable("gui.guhs.weide.badguh." + n));
    }
}
