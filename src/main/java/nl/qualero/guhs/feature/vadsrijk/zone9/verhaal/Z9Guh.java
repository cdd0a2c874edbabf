package nl.qualero.guhs.feature.vadsrijk.zone9.verhaal;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;

/**
 * Een NPC van zone 9 die een speler alleen ziet als {@link Z9Zicht} dat toelaat.
 */
public class Z9Guh extends RijkGuh {

    public Z9Guh(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean broadcastToPlayer(ServerPlayer player) {
        // Both checks must pass. If either fails, this NPC is not sent to that player's client.
        return super.broadcastToPlayer(player) && Z9Zicht.ziet(player, npcId());
    }
}
