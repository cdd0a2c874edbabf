package nl.qualero.guhs.feature.einde2.h3aarde;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.bestaand.Schijn;

/**
 * De blinddoekbaan: in het donker gaat er op een vast ritme (of bij een
 * stamp) een trilling over de grond die de zes doelstenen in de buurt laat
 * oplichten. Wie op alle zes heeft gestaan, heeft het geleerd.
 */
public final class H3Blinddoek {

    private H3Blinddoek() {
    }

    public static final int DOELEN = 6;
    /** Ticks tussen twee vanzelf lopende trillingen. */
    public static final int RITME = 50;
    /** Minimale ticks tussen de vorige trilling en een stamp (bukken). */
    public static final int STAMP_RUST = 10;
    /** Hoe ver een golfrand komt (ook de steen-markering reikt zo ver). */
    public static final double BEREIK = 14.0;
    /** Zó dichtbij op de steen en hij slaat aan. */
    public static final double OP_STEEN = 1.3;
    public static final String KRACHT = "einde2_h3_aarde_tril";

    private static final DustParticleOptions LICHT =
            new DustParticleOptions(0xF2F2D0, 1.4f);     // de golf — bleek
    private static final DustParticleOptions GEVONDEN =
            new DustParticleOptions(0x7CE07C, 1.6f);     // gevonden doel — groen
    private record Stand(int laatste, boolean gebukt) {
    }

    /** Per speler: wanneer hij voor het laatst trilde, en of hij gebukt was. */
    private static final Map<UUID, Stand> STAND = new ConcurrentHashMap<>();

    // ===== bitmask van gevonden doelen (teller "tril") =====

    static int gevonden(ServerPlayer p) {
        return E2H3Aarde.LIJN.teller(p, "tril");
    }

    // ===== de les =====

    static void tik(ServerPlayer p, E2H3Aarde.Stad stad) {
        // Leaving the path, or not having the "baan" flag, clears the state and the darkness.
        if (!E2H3Aarde.LIJN.vlag(p, "baan") || !stad.in(p, "blinddoek_baan", 0.5)) {
            stop(p);
            return;
        }
        // het donker is de blinddoek; elke tik ververst het
        p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false, false));
        // No Stand means a first tick on the path, or the first after stop, so the title shows
        // once per entry.
        if (!STAND.containsKey(p.getUUID())) {
            H3Hints.titel(p,
                    Component.translatable("gui.guhs.einde2_h3_aarde.baan.titel").withStyle(ChatFormatting.GREEN),
                    Component.translatable("gui.guhs.einde2_h3_aarde.baan.onder",
                            Integer.bitCount(gevonden(p)), DOELEN).withStyle(ChatFormatting.YELLOW), 60);
        }

        // The default of -RITME makes the first tick trigger a pulse at once, since tickCount
        // minus -50 is always at least 50.
        Stand s = STAND.getOrDefault(p.getUUID(), new Stand(-RITME, false));
        // A stamp needs the sneak to have just started, since the last tick wasn't crouched. It
        // also needs at least 10 ticks since the last pulse, so holding sneak gives one stamp.
        boolean stamp = p.isShiftKeyDown() && !s.gebukt() && p.tickCount - s.laatste() >= STAMP_RUST;
        if (stamp || p.tickCount - s.laatste() >= RITME) {
            tril(p, stad, stamp);
            s = new Stand(p.tickCount, p.isShiftKeyDown());
        } else {
            s = new Stand(s.laatste(), p.isShiftKeyDown());
        }
        STAND.put(p.getUUID(), s);

        // sta je dicht genoeg bij een nog niet gevonden doel, dan is het gevonden
        int bits = gevonden(p);
        for (int i = 1; i <= DOELEN; i++) {
            // Target i uses bit i-1: target 3 is bit value 4, and all six found gives 63.
            if ((bits & 1 << (i - 1)) == 0 && stad.bij(p, "tril_doel_" + i, OP_STEEN)) {
                vind(p, stad, i);
            }
        }
    }

    /**
     * De trilling zelf: stapgeluid, ringen die uitwaaieren vanaf de speler,
     * lichtjes bij de doelen (binnen bereik of al gevonden) en bij levende
     * wezens in de buurt.
     */
    static void tril(ServerPlayer p, E2H3Aarde.Stad stad, boolean stamp) {
        Vec3 voet = p.position();
        Schijn.geluid(p, SoundEvents.ROOTED_DIRT_STEP, p.blockPosition(), stamp ? 1.0f : 0.4f, 0.5f);

        for (int r = 2; r <= BEREIK; r += 3) {
            // The angle step narrows with radius. For rings 2, 5, 8, 11 and 14 it is 45°, 18°,
            // 11°, 10° and 10°, with a floor of 10°.
            for (int a = 0; a < 360; a += Math.max(10, 90 / r)) {
                double x = voet.x + r * Math.cos(Math.toRadians(a));
                double z = voet.z + r * Math.sin(Math.toRadians(a));
                Schijn.deeltjes(p, LICHT, new Vec3(x, voet.y + 0.1, z), 1, 0.02, 0.0);
            }
        }
        // gevonden doelen blijven oplichten; de andere binnen bereik, sterker van dichtbij
        int bits = gevonden(p);
        for (int i = 1; i <= DOELEN; i++) {
            Vec3 steen = stad.voet("tril_doel_" + i);
            if (steen == null) {
                continue;
            }
            double d = steen.distanceTo(voet);
            boolean al = (bits & 1 << (i - 1)) != 0;
            if (al) {
                Schijn.deeltjes(p, GEVONDEN, steen.add(0, 0.2, 0), 6, 0.25, 0.0);
            } else if (d <= BEREIK) {
                // Fewer particles the farther the stone: 24 at 0 blocks, 15 at 6, and the minimum
                // of 3 from 14 blocks.
                int n = (int) Math.max(3, 24 - d * 1.5);
                Schijn.deeltjes(p, ParticleTypes.END_ROD, steen.add(0, 0.15, 0), n, 0.35, 0.01);
            }
        }
        // levende wezens in de buurt lichten ook op
        for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(p.blockPosition()).inflate(BEREIK, 3, BEREIK), ander -> ander != p)) {
            Schijn.deeltjes(p, ParticleTypes.END_ROD, e.position().add(0, 0.1, 0), 5, 0.3, 0.0);
        }
    }

    /** Doel {@code i} gevonden: bit zetten, melden, en na alle doelen geleerd. */
    static void vind(ServerPlayer p, E2H3Aarde.Stad stad, int i) {
        // OR-ing keeps bits already found, so finding the same target twice doesn't change the
        // count.
        int bits = gevonden(p) | 1 << (i - 1);
        E2H3Aarde.LIJN.teller(p, "tril", bits);
        int n = Integer.bitCount(bits);
        Vec3 steen = stad.voet("tril_doel_" + i);
        if (steen != null) {
            Schijn.deeltjes(p, GEVONDEN, steen.add(0, 0.3, 0), 20, 0.4, 0.0);
            // The pitch rises 0.1 per target found: 0.7 for the first, 1.2 for the sixth.
            Schijn.geluid(p, SoundEvents.AMETHYST_BLOCK_CHIME, net.minecraft.core.BlockPos.containing(steen),
                    1.0f, 0.6f + n * 0.1f); // amethist-klank, hoger bij elk gevonden doel
        }
        p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_h3_aarde.tril.gevonden", n, DOELEN)
                .withStyle(ChatFormatting.GREEN));
        if (n >= DOELEN) {
            geleerd(p);
        }
    }

    /** Alle doelen gevonden: de les is geleerd. */
    static void geleerd(ServerPlayer p) {
        E2H3Aarde.LIJN.vlag(p, "geleerd", true);
        stop(p);
        p.removeEffect(MobEffects.DARKNESS);
        H3Hints.gelukt(p, "baan.klaar",
                Component.translatable("gui.guhs.einde2_h3_aarde.baan.klaar_onder").withStyle(ChatFormatting.YELLOW),
                SoundEvents.PLAYER_LEVELUP);
        H3Rollen.tophGeleerd(p);
    }

    static void stop(ServerPlayer p) {
        // Darkness is removed only if this player had an active Stand, so a second stop leaves
        // other darkness alone.
        if (STAND.remove(p.getUUID()) != null) {
            p.removeEffect(MobEffects.DARKNESS);
        }
    }
}
