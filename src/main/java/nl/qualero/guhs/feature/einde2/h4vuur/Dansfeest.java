package nl.qualero.guhs.feature.einde2.h4vuur;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;

/**
 * Het dansfeest op de dansvloer van de Vuurnatie-hoofdstad. Een patroonspel
 * op de slagen van het feestdeuntje: na 3 slagen aftellen licht elke ronde
 * een van de negen vakken van de vloer op. Aan het begin van de volgende
 * ronde wordt gekeken of de speler op dat vak staat. 7 van de 12 keer goed
 * is gewonnen. Wie de dansvloer verlaat, stopt het spel.
 */
public final class Dansfeest {

    /** Hoeveel dansrondes er door de speler heen moeten. */
    public static final int RONDES = 12;
    /** Zoveel keer goed en het feest is gewonnen. */
    public static final int NODIG = 7;
    /** Slagen per ronde. */
    public static final int TELLEN = 4;
    /** De vloer, 9x9: negen vakken van 3x3, elke ronde eentje licht. */
    private static final String VLOER = "dansvloer";
    /** De feestkleuren, per ronde om de beurt. */
    private static final BlockState[] LICHT = {
        Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState(),
        Blocks.OCHRE_FROGLIGHT.defaultBlockState(),
        Blocks.VERDANT_FROGLIGHT.defaultBlockState(),
        Blocks.SHROOMLIGHT.defaultBlockState(),
        Blocks.SEA_LANTERN.defaultBlockState(),
    };

    private static final class Spel {
        /** Hoek van de vloer (laagste x en z). */
        final BlockPos hoek;
        final int tick; // ticks per slag
        int t;          // tickteller (negatief tijdens het aftellen)
        int ronde = -1; // -1 = nog aftellen, 0..RONDES-1 = spelen
        int vak = 4;    // het nu verlichte vak, begint in het midden
        int raak;

        Spel(BlockPos hoek, int tick) {
            this.hoek = hoek;
            this.tick = tick;
            // Count-in of three beats. With 12 ticks per beat the hat sounds at t=-24 and t=-12,
            // showing 2 and 1, and round 0 starts at t=0.
            this.t = -3 * tick;
        }
    }

    private static final Map<UUID, Spel> SPELLEN = new ConcurrentHashMap<>();

    private Dansfeest() {}

    public static boolean actief(ServerPlayer p) {
        return SPELLEN.containsKey(p.getUUID());
    }

    /** Ticks per slag, uit het tempo van het deuntje. Nooit onder 4. */
    static int beatTicks() {
        // 1200 is ticks per minute, so this gives ticks per beat. The default 100 BPM gives 12,
        // and 400 BPM gives 3, which is raised to 4.
        return Math.max(4, Math.round(1200f / E2Audio.BPM.getOrDefault("deuntje.dansfeest", 100)));
    }

    /** Het dansdeuntje start, het feest gaat los. */
    static void start(ServerPlayer p) {
        BlockPos o = Plek.oorsprong(p);
        Plekken.Plek vloer = Plekken.plek("vuurnatie_hoofdstad", VLOER);
        // A game already running is never restarted or reset.
        if (o == null || vloer == null || actief(p)) return;
        // The lit squares replace blocks at this height, the layer under the floor spot.
        BlockPos hoek = o.offset(vloer.pos()).below(); // het blok onder de vloerplek
        SPELLEN.put(p.getUUID(), new Spel(hoek, beatTicks()));
        Schijn.geluid(p, E2Audio.geluid("deuntje.dansfeest").get(), p.blockPosition(), 1.0f, 1.0f);
        E2H4Vuur.zeg(p, "dans.start", NODIG, RONDES);
        E2H4Vuur.titel(p, "dans.titel", "dans.sub");
    }

    /** Elke tick voor spelers die dansen; de slagen volgen de servertijd. */
    static void tick(ServerPlayer p) {
        Spel s = SPELLEN.get(p.getUUID());
        if (s == null) return;
        // Checked before the counter moves, so leaving the floor ends the game even during the
        // count-in.
        if (!Plek.in(p, VLOER)) {
            E2H4Vuur.balk(p, "dans.weg"); // die staat niet op de dansvloer meer
            stop(p, false);
            return;
        }
        s.t++;
        if (s.t < 0) {
            if ((-s.t) % s.tick == 0) {
                Schijn.geluid(p, SoundEvents.NOTE_BLOCK_HAT.value(), p.blockPosition(), 0.8f, 1.6f);
                E2H4Vuur.balk(p, "dans.tel", (-s.t) / s.tick);
            }
            return;
        }
        // Acts only on beat ticks. Every fourth beat (tel 0) starts a round and the other three
        // play a drum.
        if (s.t % s.tick != 0) return;
        int tel = (s.t / s.tick) % 4;
        if (tel == 0) {
            // Each round is judged when the next one starts, and round -1 is skipped. The twelfth
            // round is judged just before einde, giving 12 judgements in all.
            if (s.ronde >= 0) beoordeel(p, s);
            s.ronde++;
            if (s.ronde >= RONDES) {
                einde(p, s);
                return;
            }
            int nieuw;
            do {
                // Rerolls until the square differs. The first round therefore never lights the
                // middle square 4.
                nieuw = p.getRandom().nextInt(9);
            } while (nieuw == s.vak); // nooit twee keer hetzelfde vak achter elkaar
            s.vak = nieuw;
            // Five colours cycle, so round 5 uses the first colour again.
            Oplichten.zet(p, vak(s, s.vak, LICHT[s.ronde % LICHT.length]));
            // Pitch runs from 0.8 to 1.2 depending on the square.
            Schijn.geluid(p, SoundEvents.NOTE_BLOCK_BELL.value(), p.blockPosition(), 0.7f, 0.8f + 0.1f * (s.vak % 5));
            E2H4Vuur.balk(p, "dans.ronde", s.ronde + 1, RONDES, s.raak, NODIG);
        } else {
            Schijn.geluid(p, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), p.blockPosition(), 0.6f, 1.0f);
        }
    }

    /** De blokken van vak {@code vak} (0..8, rij voor rij vanaf de hoek). */
    private static Map<BlockPos, BlockState> vak(Spel s, int vak, BlockState licht) {
        Map<BlockPos, BlockState> m = new HashMap<>();
        // For example square 5 gives vx=2, vz=1, which covers offsets x 6–8 and z 3–5 from the
        // corner.
        int vx = vak % 3;
        int vz = vak / 3;
        for (int dx = 0; dx < 3; dx++) {
            for (int dz = 0; dz < 3; dz++) {
                m.put(s.hoek.offset(vx * 3 + dx, 0, vz * 3 + dz), licht);
            }
        }
        return m;
    }

    /** Raak als de speler op dit moment op het verlichte vak staat. */
    private static void beoordeel(ServerPlayer p, Spel s) {
        int vx = s.vak % 3;
        int vz = s.vak / 3;
        // Only block x and z count. Height is ignored.
        int x = p.getBlockX() - s.hoek.getX();
        int z = p.getBlockZ() - s.hoek.getZ();
        boolean raak = x >= vx * 3 && x < vx * 3 + 3 && z >= vz * 3 && z < vz * 3 + 3;
        if (raak) {
            s.raak++;
            // The pitch climbs with each hit, reaching 1.55 at seven hits.
            Schijn.geluid(p, SoundEvents.NOTE_BLOCK_CHIME.value(), p.blockPosition(), 1.0f, 1.2f + 0.05f * s.raak);
            Schijn.deeltjes(p, ParticleTypes.NOTE, p.position().add(0, 2.1, 0), 4, 0.4, 1.0);
        } else {
            Schijn.geluid(p, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), p.blockPosition(), 0.7f, 0.7f);
        }
    }

    private static void einde(ServerPlayer p, Spel s) {
        // Read before stop removes the game.
        boolean gewonnen = s.raak >= NODIG;
        stop(p, false);
        if (!gewonnen) {
            E2H4Vuur.zeg(p, "dans.bijna", s.raak, NODIG);
            return;
        }
        // Gewonnen: vuurwerk, en het verhaal gaat verder.
        Schijn.deeltjes(p, ParticleTypes.FIREWORK, p.position().add(0, 2, 0), 40, 1.5, 0.1);
        Schijn.geluid(p, SoundEvents.PLAYER_LEVELUP, p.blockPosition(), 0.8f, 1.3f);
        // The title and messages only appear when VUUR.verder(p, 2) returns true.
        if (E2H4Vuur.VUUR.verder(p, 2)) {
            E2H4Vuur.titel(p, "dans.titel_gewonnen", "dans.sub_gewonnen", s.raak, RONDES);
            E2H4Vuur.zeg(p, "dans.gewonnen");
            E2H4Vuur.zeg(p, "dans.juf");
        }
    }

    /** Beëindigt het spel van de speler en wist de verlichting als er een liep. */
    static void stop(ServerPlayer p, boolean gewonnen) {
        // Lights are only cleared if a game existed, so a second call does nothing.
        if (SPELLEN.remove(p.getUUID()) != null) Oplichten.wis(p);
    }

    /** Testpad: meteen een gewonnen spel afronden. */
    static void winVoorTest(ServerPlayer p) {
        // The zero corner is never used for lighting, because einde removes this game straight
        // away.
        Spel s = new Spel(BlockPos.ZERO, beatTicks());
        s.raak = NODIG;
        SPELLEN.put(p.getUUID(), s);
        einde(p, s);
    }
}
