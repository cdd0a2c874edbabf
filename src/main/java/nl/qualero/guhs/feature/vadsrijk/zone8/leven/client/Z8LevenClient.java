/*
 * Chooses on every client tick which zone 8 track should play and passes it to GeluidSpeler. nu
 * remembers the previous choice, so the player is called while something is wanted and once more
 * with null when the wish ends.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.leven.client;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.geluid.client.GeluidSpeler;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.client.RijkHud;
import nl.qualero.guhs.feature.vadsrijk.zone8.leven.Z8Leven;
import nl.qualero.guhs.feature.vadsrijk.zone8.raid.Z8RaidPlekken;
import nl.qualero.guhs.feature.verhaal.client.CutsceneSpeler;

/** Client van zone 8: de muziek. */
public final class Z8LevenClient {

    public static final String GALOP = "vr.z8raid.muziek.achtervolging";

    @Nullable private static String nu;

    private Z8LevenClient() {
    }

    public static void init(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
    }

    private static void tick() {
        String wil = wil();
        // Skips the call only when nothing was wanted last tick or now, so a stop goes out exactly
        // once; while a track is wanted it is passed every tick.
        if (wil != null || nu != null) {
            GeluidSpeler.extra(wil, GALOP.equals(wil));
        }
        // Updated after the call, because wil reads nu during a pause.
        nu = wil;
    }

    private static @Nullable String wil() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // A missing player or level gives null and stops the music, but a pause keeps the previous
        // choice.
        if (player == null || mc.level == null || mc.isPaused()) {
            // Tijdens een pauze blijft de huidige muziek staan.
            return mc.isPaused() ? nu : null;
        }
        // Een film gaat voor alles.
        if (CutsceneSpeler.actief()) {
            // A cutscene without a scene gives silence; otherwise Z8Leven picks music by the scene
            // id.
            return CutsceneSpeler.scene() == null ? null
                    : Z8Leven.filmMuziek(CutsceneSpeler.scene().id());
        }
        // De galop: meerijden bij halte 1 zonder actieve baas.
        if (Vadsrijk.in(mc.level) && player.isPassenger()
                && Z8RaidPlekken.halteOp(player.getX(), player.getY(), player.getZ()) == 1
                && !RijkHud.baasActief()) {
            // All four checks must hold: in the realm, riding, at halte 1 and no boss active.
            return GALOP;
        }
        return null;
    }
}
