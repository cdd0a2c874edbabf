// Stand-in for the FTB mods's ServerQuestFile: only the members that the mod calls.
package dev.ftb.mods.ftbquests.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

/** The server's quest book: its rewards and each team's progress. The stand-in host loads no quest book. */
public class ServerQuestFile {
    private static ServerQuestFile instance;

    private final List<Object> objects = new ArrayList<>();
    private final Map<UUID, TeamData> teams = new ConcurrentHashMap<>();

    /** The loaded quest book, or null when none is loaded. */
    public static ServerQuestFile getInstance() { return instance; }

    public static void setInstance(ServerQuestFile file) { instance = file; }

    public void add(Object questObject) { objects.add(questObject); }

    /** Every quest object of this kind. */
    public <T> List<T> collect(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Object o : objects) if (type.isInstance(o)) out.add(type.cast(o));
        return out;
    }

    /** The progress of the player's team; each player is a team of one here. */
    public Optional<TeamData> getTeamData(Player player) {
        // The Optional is never empty here, because a missing team is created on first lookup; in
        // FTB Quests it can be empty.
        return Optional.of(teams.computeIfAbsent(player.getUUID(), TeamData::new));
    }
}
