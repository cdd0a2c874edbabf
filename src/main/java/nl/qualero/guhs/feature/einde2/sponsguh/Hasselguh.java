package nl.qualero.guhs.feature.einde2.sponsguh;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** De Hasselguh van David: draagt een speler naar een doel. */
public final class Hasselguh {
    /** Binnen zoveel blokken wordt gezocht naar een vrije David. */
    public static final double BEREIK = 16.0;

    /** Luisteraars voor spelers die op hun bestemming zijn aangekomen. */
    public static final List<Consumer<ServerPlayer>> AANGEKOMEN = new CopyOnWriteArrayList<>();

    /** Wordt de speler op dit moment door een David gedragen? */
    public static boolean draagt(ServerPlayer p) {
        // Sitting on a David that isn't under way doesn't count as being carried.
        return p.getVehicle() instanceof DavidHasselguhEntity d && d.onderweg();
    }

    /** Laat de dichtstbijzijnde vrije David (of een nieuwe, tijdelijke) de speler naar doel dragen; false als dat niet lukt. */
    public static boolean draag(ServerPlayer p, Vec3 doel) {
        // Refuses a player who is already carried, dead or a spectator.
        if (draagt(p) || !p.isAlive() || p.isSpectator()) {
            return false;
        }
        ServerLevel level = p.level();
        // The box grows 16 blocks each way, so it's a cube, not a sphere. The closest free David
        // is picked by squared distance.
        DavidHasselguhEntity david = level.getEntitiesOfClass(DavidHasselguhEntity.class,
                p.getBoundingBox().inflate(BEREIK), d -> d.isAlive() && !d.onderweg()).stream()
                .min(Comparator.comparingDouble(d -> d.distanceToSqr(p)))
                .orElse(null);
        if (david == null) { // geen vrije in de buurt: maak er een onder de speler
            david = E2SponsguhFeature.DAVID_HASSELGUH.get().create(level, EntitySpawnReason.MOB_SUMMONED);
            if (david == null) {
                return false;
            }
            // Placed rugHoogte below the player so the player ends up on its back.
            david.snapTo(p.getX(), p.getY() - david.rugHoogte(), p.getZ(), p.getYRot(), 0);
            david.zetTijdelijk();
            level.addFreshEntity(david);
        }
        return david.vertrek(p, doel);
    }

    /** Zet de speler af als hij onderweg gedragen wordt. */
    public static void stop(ServerPlayer p) {
        if (p.getVehicle() instanceof DavidHasselguhEntity d && d.onderweg()) {
            d.zetAf(false);
        }
    }

    /** Onderweg kun je niet met shift afstappen. */
    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        // Only a live player holding shift is kept on, and only while uitstappen is unset, so the
        // David itself can still drop him.
        if (event.isDismounting()
                && !event.getLevel().isClientSide()
                && event.getEntityBeingMounted() instanceof DavidHasselguhEntity david
                && david.onderweg() && !david.uitstappen
                && event.getEntityMounting() instanceof ServerPlayer player
                && player.isAlive() && !player.isRemoved() && player.isShiftKeyDown()) {
            event.setCanceled(true);
            // Sent once every 20 of the player's ticks so holding shift doesn't flood the message.
            if (player.tickCount % 20 == 0) {
                player.sendOverlayMessage(Component.translatable(
                                "gui.guhs.einde2_sponsguh_wezens.hasselguh.blijf_zitten")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // Drops the player on logout so no David stays under way with a rider who is gone.
            stop(p);
        }
    }

    private Hasselguh() {
    }
}
