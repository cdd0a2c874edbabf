/*
 * Event handlers that protect the Safari level. Breaking and placing there are cancelled for
 * anyone without instant building, explosions there destroy no blocks, and entities in the park
 * cannot grief. The same class also starts ParkBouwer and then Populatie once the server has
 * started, and ticks ParkBouwer after each server tick.
 */
package nl.qualero.guhs.feature.safari;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * De Safari-regels: in het park niet breken of plaatsen (behalve in creative), geen
 * ontploffingen die blokken slopen en geen mob-griefing.
 */
public final class SafariRegels {

    private SafariRegels() {}

    /** Creative mag bouwen. */
    private static boolean vrij(Player p) {
        // instabuild is the creative building ability, so survival, adventure and spectator
        // players are all blocked.
        return p.getAbilities().instabuild;
    }

    private static void nee(Player p) {
        if (p instanceof ServerPlayer sp) {
            sp.sendOverlayMessage(Component.translatable("gui.guhs.safari.beschermd").withStyle(ChatFormatting.GOLD));
        }
    }

    @SubscribeEvent
    public static void onBreak(BreakBlockEvent event) {
        Player p = event.getPlayer();
        if (Safari.echt(p.level()) && !vrij(p)) {
            event.setCanceled(true);
            nee(p);
        }
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Placements reported on a level accessor that is not a Level are not checked.
        if (!(event.getLevel() instanceof Level level) || !Safari.echt(level)) return;
        // Een speler buiten creative krijgt een melding; wie geen speler is, wordt altijd tegengehouden.
        if (event.getEntity() instanceof Player p) {
            if (vrij(p)) return;
            nee(p);
        }
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // Only the block list is emptied, so the explosion still happens but removes no blocks.
        if (Safari.echt(event.getLevel())) event.getAffectedBlocks().clear();
    }

    @SubscribeEvent
    public static void onGriefing(EntityMobGriefingEvent event) {
        if (Safari.in(event.getEntity())) event.setCanGrief(false);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        ParkBouwer.opStart(event.getServer());
        Populatie.opStart(event.getServer());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs in the Post phase, after the server has processed the tick.
        ParkBouwer.tick(event.getServer());
    }

}
