/*
 * Runs a client-tick radio while the player rides a truck. It starts a new song every round, shows
 * an ad on the overlay late in each round, and stops the sound once the player leaves. The song
 * and ad counters are kept between rides, so the next ride goes on where the last one left off.
 */
package nl.qualero.guhs.feature.safari.rit.client;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import nl.qualero.guhs.feature.safari.rit.SafariRitten;
import nl.qualero.guhs.feature.safari.rit.TruckEntity;

/**
 * Safariradio in de truck: elke ronde een volgend liedje, en tegen het eind van de ronde een
 * reclametekst in beeld.
 */
public final class SafariFm {

    /** Aantal reclameteksten. */
    public static final int RECLAMES = 8;

    private static final int RONDE = 520; // ticks (~26 s) per liedje
    private static final int RECLAME_OP = 420;

    @Nullable
    private static SoundInstance speelt;
    /**
     * When the player gets in, the clock goes from -1 to 0 on the first tick, and that tick both
     * starts a song and shows the switch-on message.
     */
    private static int klok = -1; // ticks sinds instappen, -1 = radio uit
    // Eigen liedjesindex, los van `klok`
    private static int liedje;
    private static int reclame;

    static void tick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        final boolean inTruck = mc.player != null && mc.player.getVehicle() instanceof TruckEntity;
        if (!inTruck) {
            if (speelt != null) {
                mc.getSoundManager().stop(speelt);
                speelt = null;
            }
            klok = -1;
            return;
        }
        // While the game is paused the clock does not move, so the songs and the ad keep their
        // timing.
        if (mc.isPaused()) {
            return;
        }
        klok++;

        final int fase = klok % RONDE;
        if (fase == 0) {
            if (klok == 0) {
                mc.gui.setOverlayMessage(Component.translatable("gui.guhs.safari.fm.aan")
                        .withStyle(ChatFormatting.LIGHT_PURPLE), false);
            }
            // The song is picked with the modulo over the FM list, so it cycles. It plays as a UI
            // sound at pitch 1 and volume 0.35.
            speelt = SimpleSoundInstance.forUI(SafariRitten.FM.get(liedje % SafariRitten.FM.size()).get(), 1f, 0.35f);
            mc.getSoundManager().play(speelt);
            liedje++;
        } else if (fase == RECLAME_OP) {
            // With a round of 520 ticks, the ad appears 420 ticks into each round. The ad key
            // suffix cycles through 0 to 7.
            mc.gui.setOverlayMessage(Component.translatable("gui.guhs.safari.fm.reclame",
                    Component.translatable("gui.guhs.safari.fm.reclame." + (reclame % RECLAMES)))
                    .withStyle(ChatFormatting.LIGHT_PURPLE), false);
            reclame++;
        }
    }

    private SafariFm() {
    }
}
