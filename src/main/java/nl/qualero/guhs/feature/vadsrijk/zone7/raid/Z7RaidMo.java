package nl.qualero.guhs.feature.vadsrijk.zone7.raid;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/** Het lied dat in de toren gespeeld wordt, met nootblok-klanken. */
public final class Z7RaidMo {
    /** Halve tonen boven de grondtoon (-1 = stilte). */
    static final int[] LIED = {12, 14, 16, 12, 16, 17, 19, -1, 19, 21, 19, 17, 16, 12, -1, -1,
            12, 14, 16, 12, 9, 12, 14, -1, 14, 16, 14, 12, 11, 12, -1, -1,
            19, 19, 21, 19, 17, 16, 17, -1, 16, 16, 17, 16, 14, 12, 14, -1,
            12, 14, 16, 12, 16, 17, 19, 24, 23, 21, 19, 17, 16, 14, 12, -1};
    static final int[] BAS = {0, 5, 7, 0};
    /** Ticks per noot. */
    static final int STAP = 4;

    /**
     * -1 means not playing. The field is static, so one song is shared across every level.
     */
    private static long start = -1L;
    /** Aantal gespeelde noten — een test leest 'm af. */
    public static int noten;

    private Z7RaidMo() {
    }

    /** Start 't lied in de toren: melding én muziekblokje. */
    public static void speel(ServerLevel sl) {
        // Calling this while the song is playing restarts it from the first note and resets the
        // counter.
        start = sl.getGameTime();
        noten = 0;
        for (ServerPlayer p : sl.players()) {
            if (Z7RaidPlekken.inToren(p.getX(), p.getY(), p.getZ())) {
                p.sendSystemMessage(Component.translatable("vadsrijk.z7raid.mo")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
        // 't muziekblokje erbij, voor spelers dicht bij de bovenste verdieping.
        sl.getServer().getPlayerList().getPlayers().forEach(p -> {
            // Only players in this same level within 48 blocks of the top floor's centre get the
            // record.
            if (p.level() == sl && p.blockPosition().closerThan(Z7RaidPlekken.midden(3), 48.0))
                p.connection.send(new ClientboundSoundPacket(
                        Holder.direct(SoundEvent.createVariableRangeEvent(Z7RaidMuziek.MO)),
                        SoundSource.RECORDS, p.getX(), p.getY(), p.getZ(), 1f, 1f,
                        sl.getRandom().nextLong()));
        });
    }

    public static boolean speelt() {
        return start >= 0;
    }

    /** Stopt het lied. */
    static void stop() {
        start = -1L;
    }

    static float toon(int semi) {
        // Semitone 12 gives pitch 1.0, and each 12 semitones doubles or halves it: 0 gives 0.5, 19
        // gives about 1.5, 24 gives 2.0.
        return (float) Math.pow(2.0, (semi - 12) / 12.0);
    }

    /** Geluidsbronnen: elke vierde lamp van de bovenste verdieping, plus boven de poort. */
    static List<Vec3> bronnen() {
        List<Vec3> l = new ArrayList<>();
        for (int i = 0; i < Z7RaidPlekken.LAMPEN; i += 4)
            l.add(Vec3.atCenterOf(Z7RaidPlekken.lamp(3, i)));
        l.add(Vec3.atCenterOf(Z7RaidPlekken.buiten().above(6)));
        return l;
    }

    static void tick(ServerLevel sl) {
        if (start < 0) return;
        long t = sl.getGameTime() - start;
        // Notes fall only on ticks that are a multiple of STAP. For example, tick 8 is note 2.
        if (t % STAP != 0) return;
        int i = (int) (t / STAP);
        // LIED has 64 entries, so playback ends after note 127, at tick 508.
        if (i >= LIED.length * 2) {                         // het lied speelt twee keer
            start = -1;
            return;
        }
        int noot = LIED[i % LIED.length];
        List<Vec3> waar = bronnen();
        for (Vec3 v : waar) {
            BlockPos b = BlockPos.containing(v);
            // Sources in unloaded chunks are skipped, but the note is still counted below.
            if (!sl.hasChunkAt(b)) continue;
            if (noot >= 0) {
                // De fluit speelt de melodie, de harp klinkt mee.
                sl.playSound(null, b, SoundEvents.NOTE_BLOCK_FLUTE.value(), SoundSource.RECORDS,
                        2.5f, toon(noot));
                sl.playSound(null, b, SoundEvents.NOTE_BLOCK_HARP.value(), SoundSource.RECORDS,
                        1.2f, toon(noot));
                sl.sendParticles(ParticleTypes.NOTE, v.x, v.y + 0.8, v.z, 1, 0.2, 0.2, 0.2,
                        noot / 24.0);
            }
            // The bass steps every 8 notes, cycling through BAS. It plays even on rests.
            if (i % 8 == 0)                                 // de bas stapt mee
                sl.playSound(null, b, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(),
                        SoundSource.RECORDS, 2f, toon(BAS[(i / 8) % BAS.length] + 6));
        }
        // Counted once per note, not once per source. Rests are never counted.
        if (noot >= 0) noten++;
    }
}
