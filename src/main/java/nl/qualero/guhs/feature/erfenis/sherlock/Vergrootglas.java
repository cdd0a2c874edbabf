package nl.qualero.guhs.feature.erfenis.sherlock;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * Het vergrootglas: gebruiken, in de lucht of op een blok, laat de speler speuren.
 */
public class Vergrootglas extends Item {
    /**
     * The stack size is always forced to 1, whatever properties are passed in.
     */
    public Vergrootglas(Properties properties) { super(properties.stacksTo(1)); }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer sp) Sherlock.speur(sp);
        // Both sides return SUCCESS, but speur only runs on the server.
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getPlayer() instanceof ServerPlayer sp) Sherlock.speur(sp);
        return InteractionResult.SUCCESS;
    }

    /** De speler houdt 'm in een van beide handen. */
    public static boolean vast(Player p) {
        return p.getMainHandItem().getItem() instanceof Vergrootglas
                || p.getOffhandItem().getItem() instanceof Vergrootglas;
    }

    /** De speler heeft 'm, in de hand of in de inventaris. */
    public static boolean heeft(Player p) {
        // vast covers the offhand slot, and countItem covers the rest of the inventory.
        return vast(p) || p.getInventory().countItem(SherlockFeature.VERGROOTGLAS.get()) > 0;
    }
}
