package nl.qualero.guhs.feature.vadsrijk.zone8.verhaal;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;

/** Zone-8-NPC die alleen naar spelers wordt gestuurd die hem volgens `Z8Zicht` mogen zien. */
public class Z8Guh extends RijkGuh {

    public Z8Guh(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean broadcastToPlayer(ServerPlayer player) {
        // Both checks must pass. If either fails, this NPC is never sent to that player's client.
        return super.broadcastToPlayer(player) && Z8Zicht.ziet(player, npcId());
    }
}
