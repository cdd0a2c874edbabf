// Stand-in for the FTB mods's TeamData: only the members that the mod calls.
package dev.ftb.mods.ftbquests.quest;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import dev.ftb.mods.ftbquests.quest.reward.ItemReward;

import net.minecraft.server.level.ServerPlayer;

/** One team's progress: which rewards each member claimed. */
public class TeamData {
    private final UUID teamId;
    private final Set<String> claimed = ConcurrentHashMap.newKeySet();

    public TeamData(UUID teamId) {
        this.teamId = teamId;
    }

    public UUID getTeamId() { return teamId; }

    public boolean isRewardClaimed(UUID player, ItemReward reward) {
        return claimed.contains(player + "/" + reward.id());
    }

    /** Marks the reward claimed for the player and hands it out. */
    public void claimReward(ServerPlayer player, ItemReward reward, boolean notify, long time) {
        if (claimed.add(player.getUUID() + "/" + reward.id())) reward.claim(player, notify);
    }
}
