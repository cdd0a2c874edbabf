/*
 * On the server, throwing spawns a BoemerangEntity just below the player's eyes, aimed along the
 * view. The client only reports success.
 */
package nl.qualero.guhs.feature.einde2.h2water;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * De boemerang van Sokka Guh: gooien laat een {@link BoemerangEntity} vertrekken in de
 * kijkrichting. Het item blijft in de hand; wat de boemerang oppikt, komt met hem terug.
 */
public class BoemerangItem extends Item {

    public BoemerangItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level instanceof ServerLevel server) {
            BoemerangEntity b = new BoemerangEntity(server, player);
            // It is launched at speed 1.0 with no spread, and the held item is never used up.
            b.setPos(player.getX(), player.getEyeY() - 0.1, player.getZ());
            b.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 1.0F, 0.0F);
            server.addFreshEntity(b);
        }
        return InteractionResult.SUCCESS;
    }
}
