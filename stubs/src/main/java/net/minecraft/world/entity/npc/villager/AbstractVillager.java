// Stand-in for Minecraft's AbstractVillager: only the members that the mod calls.
package net.minecraft.world.entity.npc.villager;

public class AbstractVillager extends net.minecraft.world.entity.AgeableMob {
    public AbstractVillager(net.minecraft.world.entity.EntityType<? extends AbstractVillager> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    private net.minecraft.world.entity.player.Player tradingPlayer;

    public void setTradingPlayer(net.minecraft.world.entity.player.Player player) { this.tradingPlayer = player; }

    public net.minecraft.world.entity.player.Player getTradingPlayer() { return tradingPlayer; }

    /** Whether a player has its trade screen open. */
    public boolean isTrading() { return tradingPlayer != null; }
}
