package nl.qualero.guhs.feature.vadsrijk.geluid.client;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidPlan;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.world.GuhTime;

/**
 * De guh-sferen: zachte omgevingsgeluiden in het Vadsrijk.
 *
 * <p>Per streek speelt een doorlopend bed (onder de grond "grot", 's nachts het
 * nachtbed), met af en toe een los geluidje op afstand rond de speler. Bij
 * pauzeren staat alles stil; bij een andere wereld valt alles weg.
 */
final class GebiedSfeerSpeler {
    /** Volume van het bed, vóór de config. */
    static final float BED_VOL = 0.45f;
    static final float LOS_VOL = 0.55f;
    private static final RandomSource R = RandomSource.create();

    @Nullable private static Lus hoofd;
    @Nullable private static Lus extra;   // het nachtbed naast het hoofdbed
    @Nullable private static Lus voorbeeld;
    private static int klok;
    private static int volgendeOp;
    private static int voorbeeldTot;
    @Nullable private static ClientLevel vorigLevel;
    private static String huidig = "-";

    private GebiedSfeerSpeler() { }

    static void init() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
    }

    /** Bed-naam(en) die nu spelen; "-" als er geen is. */
    static String huidig() {
        return huidig;
    }

    private static void tick() {
        var mc = Minecraft.getInstance();
        // A change of level, including to or from null, stops every loop. It runs before the pause
        // check, so a world switch is cleaned up even while paused.
        if (mc.level != vorigLevel) {
            vorigLevel = mc.level;
            wis();
        }
        // Paused ticks don't count, so the loose-sound and preview timers stand still as well.
        if (mc.isPaused()) return; // menu open: alles bevriest
        klok++;

        // While a preview exists, bed stays null below and both slots fade out. After its time the
        // preview fades over 40 ticks and is dropped once finished.
        if (voorbeeld != null && voorbeeld.klaar()) voorbeeld = null;
        else if (voorbeeld != null && klok > voorbeeldTot) voorbeeld.uit(40); // tijd om: uitfaden

        var l = mc.level;
        var p = mc.player;
        String bed = null;
        boolean nacht = false;
        if (l != null && p != null && Vadsrijk.in(l)
                && GeluidConfig.omgeving() > 0 && voorbeeld == null) {
            var s = GeluidPlan.streekOp(p.getX(), p.getY(), p.getZ());
            long t = GuhTime.timeOfDay(l);
            // Night is the open window from 13000 to 23000 of the day time.
            nacht = t > 13000 && t < 23000;
            if (s != null) bed = s.bed();
            // In z3_-streken geldt onder de grond geen grotbed.
            if ((s == null || !s.id().startsWith("z3_")) && onder(l, p))
                bed = s != null && GeluidPlan.binnenBed(s.bed()) ? s.bed() : "grot";
        }
        // At night a bird bed is swapped for its night bed. Other outdoor beds keep playing with
        // the night bed as a second layer, and indoor beds get none.
        String hoofdBed = bed == null ? null
                : nacht && GeluidPlan.vogelBed(bed) ? GeluidPlan.nachtBed(bed) : bed;
        String extraBed = (bed != null && nacht && !GeluidPlan.vogelBed(bed)
                && !GeluidPlan.binnenBed(bed)) ? GeluidPlan.nachtBed(bed) : null;
        hoofd = slot(mc, hoofd, hoofdBed);
        extra = slot(mc, extra, extraBed);
        huidig = hoofdBed == null ? "-" : hoofdBed + (extraBed != null ? " + " + extraBed : "");

        // hoofdBed is only non-null when l and p were checked non-null above.
        if (hoofdBed != null && klok >= volgendeOp) {
            // Binnen blijft het losse geluid dat van het hoofdbed; buiten 's nachts
            // komt het uit het nachtbed.
            String los = nacht && !GeluidPlan.binnenBed(hoofdBed)
                    ? GeluidPlan.nachtBed(bed) : hoofdBed;
            // The next loose sound comes 100 to 239 ticks later, about 5 to 12 seconds.
            volgendeOp = klok + 100 + R.nextInt(140);
            // The sound lands on a ring 6 to 16 blocks around the player, 1 to 5 blocks above the
            // feet, at 75 to 100 percent volume and pitch 0.95 to 1.05.
            double a = R.nextDouble() * Math.PI * 2;
            double d = 6 + R.nextDouble() * 10;
            l.playLocalSound(p.getX() + Math.cos(a) * d,
                    p.getY() + 1 + R.nextDouble() * 4,
                    p.getZ() + Math.sin(a) * d,
                    GeluidSpeler.event(GeluidPlan.sfeerId(los)), SoundSource.AMBIENT,
                    LOS_VOL * GeluidConfig.omgeving() * (0.75f + R.nextFloat() * 0.25f),
                    0.95f + R.nextFloat() * 0.1f, false);
        }
    }

    /** Staan we écht onder de grond: ruim onder het maaiveld en bijna zonder hemellicht. */
    private static boolean onder(ClientLevel l, LocalPlayer p) {
        BlockPos b = p.blockPosition().above(); // hoofdhoogte
        int maaiveld = l.getHeight(Heightmap.Types.WORLD_SURFACE, b.getX(), b.getZ());
        // Both must hold: more than 6 blocks below the surface heightmap, and sky light under 4.
        return b.getY() < maaiveld - 6 && l.getBrightness(LightLayer.SKY, b) < 4;
    }

    /** Zorgt dat een slot het gewenste bed heeft (fade 60t wisselen, 80t starten). */
    @Nullable
    private static Lus slot(Minecraft mc, @Nullable Lus nu, @Nullable String bed) {
        // A finished loop is dropped so it gets started anew.
        if (nu != null && nu.klaar()) nu = null;
        if (nu != null && !Objects.equals(nu.naam, bed)) {
            // The old loop fades over 60 ticks while the new one starts at once, so the two
            // overlap.
            nu.uit(60);
            nu = null;
        }
        if (nu == null && bed != null) {
            nu = new Lus(bed, GeluidSpeler.event(GeluidPlan.bedId(bed)),
                    SoundSource.AMBIENT, () -> BED_VOL * GeluidConfig.omgeving(), 80, true);
            mc.getSoundManager().play(nu);
        }
        return nu;
    }

    /** Speelt even alleen dit bed als voorbeeld; daarna neemt de sfeer het weer over. */
    static void voorbeeld(String bed) {
        var mc = Minecraft.getInstance();
        stop();
        voorbeeld = new Lus(bed, GeluidSpeler.event(GeluidPlan.bedId(bed)),
                SoundSource.AMBIENT, () -> 0.8, 10, true);
        mc.getSoundManager().play(voorbeeld);
        // Counted on klok, so paused time does not shorten the preview.
        voorbeeldTot = klok + 240; // 12s
    }

    static void stop() {
        if (voorbeeld != null) {
            Minecraft.getInstance().getSoundManager().stop(voorbeeld);
            voorbeeld = null;
        }
    }

    private static void wis() {
        var mc = Minecraft.getInstance();
        for (var x : new Lus[] {hoofd, extra, voorbeeld}) {
            if (x != null) mc.getSoundManager().stop(x);
        }
        voorbeeld = null;
        extra = null;
        hoofd = null;
    }
}
