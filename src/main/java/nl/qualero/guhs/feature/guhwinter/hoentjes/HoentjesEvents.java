package nl.qualero.guhs.feature.guhwinter.hoentjes;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Ziet een speler een natuur-hoentje in de buurt, dan krijgt hij een mededeling in de chat met een
 * geluidje; per speler en per soort geldt daarna een afkoeltijd. Ook roept dit af en toe de spawner aan.
 */
public final class HoentjesEvents {

    /** Hoever de speler om zich heen kijkt naar hoentjes. */
    public static final double NOWAY_BEREIK = Hoentje.SCHUW + 7.0;

    /** Per-speler afkoeltijd na een mededeling, in server-ticks. */
    public static final int NOWAY_AFKOEL = 10 * 60 * 20;
    /** Per speler per soort: de tick van de laatste mededeling. */
    private static final Map<UUID, long[]> NOWAY = new ConcurrentHashMap<>();

    private HoentjesEvents() {
    }

    /** Elke 10 ticks rondkijken, elke 600 ticks de spawner een kans geven. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Adding the entity id spreads players over different ticks; each player is handled every
        // 10 ticks.
        if (!(event.getEntity() instanceof ServerPlayer player) || (player.tickCount + player.getId()) % 10 != 0) {
            return;
        }
        if (!player.isSpectator()) {
            kijk(player);
        }
        // 600 is a multiple of 10, so this is reached every 600 ticks: 30 seconds per player.
        if ((player.tickCount + player.getId()) % 600 == 0) {
            HoentjesSpawner.misschien(player);
        }
    }

    /** Geeft een mededeling voor elk zichtbaar natuur-hoentje binnen bereik waarvan de afkoeltijd voorbij is. */
    public static void kijk(ServerPlayer player) {
        // Index 0 is the waterhoen, 1 the other soort; starting at -NOWAY_AFKOEL lets the first
        // sighting through right away.
        long[] laatst = NOWAY.computeIfAbsent(player.getUUID(), k -> new long[]{-NOWAY_AFKOEL, -NOWAY_AFKOEL});
        // Counts server ticks, the same clock as the stored values.
        int nu = player.level().getServer().getTickCount();
        // The box is only a rough filter; the predicate keeps the exact 12-block sphere and leaves
        // out scene hoentjes.
        for (Hoentje h : player.level().getEntitiesOfClass(Hoentje.class,
                player.getBoundingBox().inflate(NOWAY_BEREIK),
                h -> h.isAlive() && !h.isScene() && h.distanceToSqr(player) <= NOWAY_BEREIK * NOWAY_BEREIK)) {
            // Any soort other than "waterhoen" shares index 1.
            int s = "waterhoen".equals(h.soort()) ? 0 : 1;
            // Line of sight is only checked once the cooldown is over; the time is stamped only
            // when the message is actually sent.
            if (nu - laatst[s] >= NOWAY_AFKOEL && player.hasLineOfSight(h)) {
                laatst[s] = nu;
                noway(player, h.soort());
            }
        }
    }

    /** Een korte mededeling in de chat, met het passende geluidje. */
    public static void noway(ServerPlayer player, String soort) {
        // Every soort that isn't "alpinehoen" gets the waterhoen text and sound.
        boolean alpine = "alpinehoen".equals(GuhwinterHoentjes.soort(soort));
        String k = "gui.guhs.guhwinter_hoentjes.noway." + (alpine ? "alpinehoen" : "waterhoen");
        // gewone regel: "✦ " + tekst + " ✦" + sub; voor het alpinehoen dezelfde regel, feestelijker.
        MutableComponent regel = alpine
                ? Component.literal("✦✧✦ ").withStyle(ChatFormatting.LIGHT_PURPLE)
                        .append(Component.translatable(k).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                        .append(Component.literal(" ✦✧✦").withStyle(ChatFormatting.LIGHT_PURPLE))
                        .append(Component.literal(" ").append(Component.translatable(k + ".sub"))
                                .withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC))
                : Component.literal("✦ ").withStyle(ChatFormatting.AQUA)
                .append(Component.translatable(k).withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.BOLD))
                .append(Component.literal(" ✦").withStyle(ChatFormatting.AQUA))
                .append(Component.literal(" ").append(Component.translatable(k + ".sub"))
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        player.sendSystemMessage(regel);
        // Het geluid gaat alleen naar deze speler, op zijn eigen positie.
        player.connection.send(new ClientboundSoundPacket(
                alpine ? GuhwinterHoentjes.NOWAY_EXTREEM : GuhwinterHoentjes.NOWAY, SoundSource.NEUTRAL,
                player.getX(), player.getY(), player.getZ(), 0.8F, 1F, player.getRandom().nextLong()));
    }

    /** Haal de afkoeltijden van een speler weer uit het geheugen. */
    public static void vergeet(UUID speler) {
        // The next kijk call starts this player with fresh, expired cooldowns.
        NOWAY.remove(speler);
    }
}
