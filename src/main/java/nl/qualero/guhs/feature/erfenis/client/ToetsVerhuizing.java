package nl.qualero.guhs.feature.erfenis.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.settings.KeyModifier;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.erfenis.kaart.client.KaartClient;

import org.slf4j.Logger;

/**
 * Verhuist de Erfenis-toetsen eenmalig van O en M naar hun standaardtoetsen.
 *
 * <p>Alleen een toets die nog precies op de oude toets staat, zonder modifier, wordt verzet; een
 * zelf gekozen toets blijft staan. Daarna legt een markerbestand vast dat de verhuizing gedaan is.
 */
public final class ToetsVerhuizing {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Once this file exists in the config folder the move never runs again. Deleting it makes the
     * move run at the next start.
     */
    private static final String MARKER = "guhs-toetsen-1.9.2.done";
    private static boolean klaar;

    public static void init() {
        // Eenmaal, bij de eerste tick, als de toetsen al geregistreerd zijn.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            if (!klaar) {
                // Set before the call, so the move is tried at most once per launch, even if it
                // fails.
                klaar = true;
                verhuis();
            }
        });
    }

    private static void verhuis() {
        try {
            Path marker = FMLPaths.CONFIGDIR.get().resolve(MARKER);
            if (Files.exists(marker)) {
                return;
            }
            // The single | checks both keys, even when the first one changed.
            boolean veranderd = zet(ErfenisClient.TOETS, 79) | zet(KaartClient.TOETS, 77);
            if (veranderd) {
                // Only when a key changed is the key lookup rebuilt and the options saved.
                KeyMapping.resetMapping();
                Minecraft.getInstance().options.save();
            }
            // Written even when nothing moved, so a user's own keys are never checked again. If
            // anything above throws, no marker is written and the move is tried at the next
            // launch.
            Files.writeString(marker, "Guhs 1.9.2: Erfenis keys moved from O/M to F9/F10 once. "
                    + "Delete this file to run it again.\n");
        } catch (Exception e) {
            LOGGER.warn("Guhs: could not move the Erfenis keys to F9/F10", e);
        }
    }

    /** Zet de toets op zijn standaard als hij zonder modifier nog op de oude toets staat. */
    private static boolean zet(KeyMapping toets, int oud) {
        // Only a binding without a modifier that sits exactly on the old key is moved.
        if (toets.getKeyModifier() == KeyModifier.NONE
                && toets.getKey().equals(InputConstants.Type.KEYSYM.getOrCreate(oud))) {
            toets.setKeyModifierAndCode(KeyModifier.NONE, toets.getDefaultKey());
            return true;
        }
        return false;
    }

    private ToetsVerhuizing() {
    }
}
