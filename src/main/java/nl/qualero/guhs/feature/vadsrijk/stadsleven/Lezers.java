/*
 * Sets up and runs reading circles for one town only: a reader Guh on a free floor spot, with two
 * to four seated listeners facing it. maak chooses the spot and spawns the members. tick then
 * paces the reading with the wacht and blij countdowns and the zin and verhaal counters. kleed and
 * regel are small random helpers for clothing and translated lines.
 */
package nl.qualero.guhs.feature.vadsrijk.stadsleven;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.emotes.Emote;

/** z9 Boekenlegger: voorleesgroepjes en kleding voor de Guhs van deze stad. */
final class Lezers {

    /**
     * ZINNEN is the number of sentences per story, VERHALEN the number of stories and LUISTER the
     * number of listener reactions; they bound the translation-key indices.
     */
    static final int LEZER = 5, ZINNEN = 4, VERHALEN = 6, LUISTER = 8;
    static final String STAD = "z9_boekenlegger";

    private Lezers() {}

    /**
     * Appends a random index below n to the pool key, so pool "luister" with n 8 gives suffixes 0
     * to 7.
     */
    static MutableComponent regel(String pool, int n, RandomSource r) {
        return Component.translatable("vadsrijk.z9leven." + pool + "." + r.nextInt(n));
    }

    static void kleed(LevenGuh g, RandomSource r) {
        // There are five equal outcomes, and the reading glasses take two of them, so 40% get
        // glasses, 20% each hat, and 20% nothing.
        switch (r.nextInt(5)) {
            case 0, 1 -> g.wear(GuhClothes.BIEB_LEESBRIL);
            case 2 -> g.wear(GuhClothes.THEEMUTSJE);
            case 3 -> g.wear(GuhClothes.TUINHOEDJE);
            default -> {}                                    // soms gewoon zichzelf
        }
    }

    /** Groepje luisterende Guhs rond één voorlezende. */
    static final class Voorlees extends Groep {
        final LevenGuh lezer;
        final List<LevenGuh> luister = new ArrayList<>();
        final Vec3 m;
        /**
         * wacht counts ticks until the next step and starts at 60, so the first sentence is
         * delayed; zin is the index of the next sentence.
         */
        int verhaal, zin, wacht = 60, blij; // blij: ticks tot de emotes van de luisteraars weer uitgaan (0 = geen)

        private Voorlees(Steden.Stad stad, LevenGuh lezer, Vec3 m, int verhaal) {
            super(StadsLeven.nieuweSleutel("voorlees"), Groep.Soort.VOORLEES, stad);
            this.lezer = lid(lezer);
            this.m = m;
            this.verhaal = verhaal;
        }

        @Nullable
        static Voorlees maak(ServerLevel sl, Steden.Stad stad, Vec3 bij, RandomSource r, StadsLeven.Niveau n) {
            // Only the STAD town gets circles, and none start while it rains.
            if (!stad.id().equals(STAD) || StadsLeven.regen(sl)) return null;
            // Zoek een vrije vloerplek binnen deze stad.
            for (Plekken.Plek p : Plekken.rond(sl, bij, 8, Groep.Soort.VOORLEES.zicht - 8, Plekken.Soort.GROND, r)) {
                Vec3 m = p.midden();
                if (Steden.op(m) != stad || !StadsLeven.vrij(m, 4.5) || !Straat.Muzikant.open(sl, p.pos(), 2)) continue;
                float yaw = r.nextInt(4) * 90; // één van de vier windrichtingen
                LevenGuh lezer = StadsLeven.maakGuh(sl, m, yaw, r, false, stad);
                // A failed reader spawn ends the whole attempt instead of trying the next spot.
                if (lezer == null) return null;
                lezer.wear(GuhClothes.BIEB_LEESBRIL);
                Voorlees v = new Voorlees(stad, lezer, m, r.nextInt(VERHALEN));
                // Turns the yaw into an x/z angle, so that (cos, sin) points where the reader
                // faces.
                double voor = Math.toRadians(yaw + 90);
                int wil = n == StadsLeven.Niveau.VOL ? 3 + r.nextInt(2) : 2;
                for (int i = 0; i < wil; i++) {
                    // Fans listeners 0.75 rad apart, centred on the facing direction, at radius
                    // 1.9. For example, wil 3 gives offsets -0.75, 0 and 0.75, and wil 2 gives
                    // ±0.375.
                    double hoek = voor + (i - (wil - 1) / 2.0) * 0.75;
                    Vec3 z = m.add(Math.cos(hoek) * 1.9, 0, Math.sin(hoek) * 1.9);
                    double y = Plekken.grondY(sl, z.x, m.y, z.z);
                    // A seat is skipped if there is no floor there or it is more than 0.6 above or
                    // below the reader.
                    if (Double.isNaN(y) || Math.abs(y - m.y) > 0.6) continue;
                    // Gives the yaw from the listener towards the reader, using the same
                    // convention as the reader's yaw.
                    float naar = (float) Math.toDegrees(Math.atan2(-(m.x - z.x), m.z - z.z));
                    LevenGuh g = StadsLeven.maakGuh(sl, new Vec3(z.x, y, z.z), naar, r, r.nextInt(3) > 0, stad);
                    if (g == null) continue;
                    g.zit(true);
                    g.kijk(naar);
                    v.luister.add(v.lid(g));
                }
                // With fewer than two listeners the group is dissolved and the next spot is tried.
                if (v.luister.size() < 2) { v.weg(); continue; }
                // The duration is 180 to 359 seconds, in ticks.
                v.duur = 20 * (180 + r.nextInt(180));
                return v;
            }
            return null;
        }

        @Override
        Vec3 midden() {
            return m;
        }

        @Override
        String klikRegel(LevenGuh g) {
            return g == lezer ? "lezer" : "luister";
        }

        @Override
        boolean tick(ServerLevel sl) {
            t++;
            RandomSource r = sl.getRandom();
            // The circle ends on timeout or rain only while Babbels.iemandHoort is false at m.
            if ((duur > 0 && t > duur || StadsLeven.regen(sl)) && !Babbels.iemandHoort(sl, m)) return false;
            if (blij > 0 && --blij == 0) luister.forEach(g -> g.houd(null)); // emotes van de luisteraars weer uit
            if (--wacht > 0) return true;
            if (!Babbels.iemandHoort(sl, m) || StadsLeven.bubbelsIn(stad) >= 3) {
                wacht = 40; // niemand hoort het of er zijn al genoeg bubbels: even wachten
                return true;
            }
            // Each sentence bubble lasts 84 ticks, and the next one follows 96 ticks later.
            if (zin < ZINNEN) {
                lezer.zeg(Babbels.bubbel(Component.translatable("vadsrijk.z9leven.verhaal." + verhaal + "." + zin)), 84);
                if (zin > 0) // geritsel bij elke omgeslagen bladzij
                    sl.playSound(null, m.x, m.y + 0.6, m.z, Beestjes.geluid("vr.z9leven.blad"),
                            SoundSource.NEUTRAL, 0.3f, 1.1f + r.nextFloat() * 0.1f);
                zin++;
                wacht = 96;
                // halverwege reageert soms één luisteraar
                if (zin == 2 && r.nextBoolean()) {
                    luister.get(r.nextInt(luister.size())).houd(StadsLeven.nacht(sl) ? Emote.GAPEN : Emote.RECHTOP);
                    blij = 60;
                }
                return true;
            }
            // het verhaal is uit: een van hen reageert, iedereen gaapt, krijgt hartjes of niets
            luister.get(r.nextInt(luister.size())).zeg(Babbels.bubbel(regel("luister", LUISTER, r)), 80);
            for (LevenGuh g : luister)
                g.houd(StadsLeven.nacht(sl) && r.nextBoolean() ? Emote.GAPEN
                        : r.nextBoolean() ? Emote.HARTJES : null);
            blij = 60;
            zin = 0;
            // Adds 1 to 5 modulo 6, so from story 5 adding 1 gives story 0.
            verhaal = (verhaal + 1 + r.nextInt(VERHALEN - 1)) % VERHALEN; // nooit twee keer achter elkaar hetzelfde verhaal
            // The pause before the next story is 220 to 379 ticks.
            wacht = 220 + r.nextInt(160);
            return true;
        }
    }
}
