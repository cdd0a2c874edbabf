package nl.qualero.guhs.feature.vadsrijk.wereld;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;

/** De uitkijkpunten: een panorama bij het eerste bezoek. */
public final class Uitkijken {
    private Uitkijken() {}

    /** Een keer per halve seconde: sta je bij een uitkijkpunt en heb je het nog niet
        gezien, dan krijg je het panorama. */
    static void tick(ServerLevel sl) {
        // Every 10 game ticks, which is half a second at 20 ticks per second.
        if (sl.getGameTime() % 10 != 0) return;
        for (ServerPlayer p : sl.players()) {
            if (RijkScenes.bezig(p)) continue;
            for (WereldPlekken.Uitkijk u : WereldPlekken.UITKIJKEN) {
                // A squared distance below 36 means within 6 blocks of the bottom centre of the
                // top block.
                if (p.position().distanceToSqr(Vec3.atBottomCenterOf(u.top())) < 36) {
                    SpelerData d = Spelers.data(p);
                    // The panorama plays only when add reports the key as new, so once per player
                    // per lookout.
                    if (d.gezien.add("vr_w_uitkijk_" + u.id())) panorama(p, u);
                }
            }
        }
    }

    /** De rondkijk: boven het uitkijkpunt een volle slag rond, stijgend en licht omlaag kijkend. */
    public static void panorama(ServerPlayer p, WereldPlekken.Uitkijk u) {
        Vec3 top = Vec3.atBottomCenterOf(u.top()).add(0, 2, 0);
        RijkScene.Builder b = RijkScene.maak("vr_w_uitkijk_" + u.id(), 200);
        float start = p.getYRot();
        // Nine keyframes 45° apart make a full turn, starting 90° from the player's yaw. The
        // camera stays 3 blocks behind the centre, rising from 1 to 8.2 blocks, and looks 80 ahead
        // and 18 down.
        for (int i = 0; i <= 8; i++) {
            double a = Math.toRadians(start + 90 + i * 45);
            Vec3 dir = new Vec3(-Math.sin(a), 0, Math.cos(a));
            Vec3 cam = top.add(dir.scale(-3)).add(0, 1 + i * 0.9, 0);
            // Keyframes fall at 0, 25 … 175, and the last at 198, so it stays before the scene's
            // 200-tick length.
            b.camera(i * 25 - (i == 8 ? 2 : 0), cam, cam.add(dir.scale(80)).add(0, -18, 0));
        }
        b.titel("vadsrijk.wereld.uitkijk." + u.id(), "vadsrijk.wereld.uitkijk.onder", 40, 90, 0xFFE3A0);
        RijkScenes.speel(p, b.bouw());
        p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.2F, 1.4F);
        p.sendSystemMessage(Component.translatable("vadsrijk.wereld.uitkijk.gevonden",
                Component.translatable("vadsrijk.wereld.uitkijk." + u.id())));
    }

    /** Markeert dat de speler in Vadsrijk is geweest. */
    static void markeerBinnen(ServerPlayer p) {
        if (Vadsrijk.in(p)) Spelers.data(p).gezien.add("vr_w_binnen_geweest");
    }
}
