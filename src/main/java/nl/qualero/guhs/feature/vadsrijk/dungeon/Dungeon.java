/*
 * Describes one dungeon: its identity, display texts, zone and level range, a point-containment
 * test, run state, reset, per-player clear count and a status window. Default methods derive the
 * recommended-players key from the zone and leave door data unchanged.
 */
package nl.qualero.guhs.feature.vadsrijk.dungeon;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public interface Dungeon {
    String id();

    DungeonType type();

    Component naam();

    Component onderTitel();

    int zone();

    int minLv();

    int maxLv();

    /**
     * Zones 1 and 2 give the solo key, and zone 3 or higher gives the group key.
     */
    default String aanbevolenSpelers() {
        return zone() <= 2
                ? "vadsrijk.dungeon.spelers.solo" : "vadsrijk.dungeon.spelers.groep";
    }

    boolean bevat(double x, double y, double z);

    boolean bezig();

    void reset(ServerLevel level);

    int clears(ServerPlayer speler);

    void venster(ServerPlayer speler, DungeonNet.Bouw bouw);

    default DungeonDeurData.Deur pasAan(DungeonDeurData.Deur d) {
        return d;
    }
}
