package nl.qualero.guhs.feature.vadsrijk.zone3.bazen;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Flauwvallen;

/**
 * Greep van een baas: de speler zit vast tot hij {@code nodig} klikken haalt. Klikken zijn
 * zwaaien of shift indrukken; spelers in de buurt die shiften helpen mee. Zolang de speler vast
 * zit, gebruikt de baas elke seconde een mechanisme op hem.
 */
public final class Z3Vast {

    private Z3Vast() {}

    /**
     * Eén greep. {@code plek} is waar de speler vastgehouden wordt. {@code klik} en {@code help}
     * tellen samen de klikken; {@code vorig} onthoudt zwaai- en shift-stand van de vorige tick.
     */
    public record Greep(UUID baas, String soort, Supplier<Vec3> plek, int nodig, int[] klik, long tot,
                        double tikFractie, @Nullable Runnable einde, boolean[] vorig, int[] help) {
    }

    /**
     * At most one grip per player.
     */
    private static final Map<UUID, Greep> VAST = new ConcurrentHashMap<>();

    public static boolean vast(ServerPlayer p) {
        return VAST.containsKey(p.getUUID());
    }

    @Nullable
    public static Greep greep(ServerPlayer p) {
        return VAST.get(p.getUUID());
    }

    /**
     * Pakt een speler vast. {@code einde} draait als de tijd om is zonder dat hij los is.
     * Beschermde spelers en spelers die al vast zitten, worden overgeslagen.
     */
    public static void pak(Z3Baas b, ServerPlayer p, String soort, Supplier<Vec3> plek, int nodig,
                           int ticks, double tikFractie, @Nullable Runnable einde) {
        // A second grip never overwrites the first; it is ignored.
        if (Flauwvallen.beschermd(p) || vast(p)) return;
        VAST.put(p.getUUID(), new Greep(b.getUUID(), soort, plek, nodig, new int[]{0},
                p.level().getGameTime() + ticks, tikFractie, einde, new boolean[]{false, false}, new int[]{0}));
        p.sendSystemMessage(Component.translatable("vadsrijk.z3bazen.vast." + soort)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        p.stopRiding();
    }

    public static void los(ServerPlayer p) {
        Greep g = VAST.remove(p.getUUID());
        if (g != null) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.z3bazen.vast.los").withStyle(ChatFormatting.GREEN));
            geluid(p, SoundEvents.CHAIN_BREAK, 1f, 1.2f);
        }
    }

    /** Telt extra hulpklikken bij de greep van deze speler op. */
    public static void help(ServerPlayer p, int n) {
        Greep g = VAST.get(p.getUUID());
        // Without a grip the help is dropped.
        if (g != null) g.help()[0] += n;
    }

    /** Haalt alle grepen van deze baas weg. */
    public static void losAlles(UUID baas, MinecraftServer server) {
        // Removes the grips silently: no message, no sound, and einde does not run.
        Iterator<Map.Entry<UUID, Greep>> it = VAST.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue().baas().equals(baas)) it.remove();
        }
    }

    /**
     * Houdt gegrepen spelers op hun plek, telt klikken en hulp, laat de baas elke seconde een
     * mechanisme gebruiken en laat los bij genoeg klikken of na afloop van de tijd.
     */
    static void tick(MinecraftServer server) {
        if (VAST.isEmpty()) return;
        Iterator<Map.Entry<UUID, Greep>> it = VAST.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Greep> e = it.next();
            Greep g = e.getValue();
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            // The grip is dropped silently, without einde, when the player is offline, dead,
            // protected or not in a server level, or when the boss is gone or popped.
            if (p == null || !p.isAlive() || Flauwvallen.beschermd(p)
                    || !(p.level() instanceof ServerLevel sl)
                    || !(sl.getEntity(g.baas()) instanceof Z3Baas b) || b.geplofd()) {
                it.remove();
                continue;
            }
            long nu = sl.getGameTime();
            // Terugzetten op de plek als de speler er meer dan 0,3 blok vanaf is.
            Vec3 v = g.plek().get();
            // 0.09 is 0.3 squared.
            if (p.position().distanceToSqr(v) > 0.09) {
                p.teleportTo(sl, v.x, v.y, v.z, Set.of(), p.getYRot(), p.getXRot(), false);
            }
            // Clearing velocity and fall distance every tick keeps a player held in the air from
            // taking fall damage.
            p.setDeltaMovement(Vec3.ZERO);
            p.resetFallDistance();

            boolean zwaai = p.swinging, shift = p.isShiftKeyDown();
            // Edge detection: a held swing or shift counts once, not once per tick.
            if (zwaai && !g.vorig()[0]) g.klik()[0]++;          // nieuwe zwaai
            if (shift && !g.vorig()[1]) g.klik()[0]++;          // nieuwe shift
            g.vorig()[0] = zwaai;
            g.vorig()[1] = shift;
            // Andere spelers binnen 3,2 blok die shiften, helpen mee.
            if (nu % 10 == 0) {
                for (ServerPlayer m : sl.players()) {
                    // Held players cannot help, and the held player cannot help himself.
                    if (m == p || vast(m)) continue;
                    // Each helper adds 2 every 10 ticks, so one second of shifting adds 4 clicks.
                    if (m.isShiftKeyDown() && m.distanceToSqr(p) < 3.2 * 3.2) g.help()[0] += 2;
                }
            }
            // Example: with nodig 10, six own clicks plus one helper shifting for a second frees
            // the player.
            int klik = g.klik()[0] + g.help()[0];
            // Timed on game-time multiples of 20, not from the grab. The first mechanism can come
            // anywhere from immediately to a second after grabbing.
            if (nu % 20 == 0) { // een mechanisme per seconde
                b.mech(p, g.tikFractie(), "vast_" + g.soort());
                sl.sendParticles(new DustParticleOptions(0x8A9AB0, 1.6f), p.getX(), p.getY() + 1.0, p.getZ(),
                        12, 0.4, 0.6, 0.4, 0.0);
            }
            // Voortgang + langzaam vallen, elke 5 tikken.
            if (nu % 5 == 0) {
                // The shown count is capped at nodig.
                p.sendOverlayMessage(Component.translatable("vadsrijk.z3bazen.vast.klik", Math.min(klik, g.nodig()), g.nodig())
                        .withStyle(ChatFormatting.YELLOW));
                // The 40-tick effect is renewed every 5 ticks, so it outlasts the release by at
                // least 35 ticks.
                p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 40, 0, false, false));
            }
            // Release is checked before the timeout, so reaching nodig on the last tick still
            // frees the player.
            if (klik >= g.nodig()) { // los
                it.remove();
                p.sendOverlayMessage(Component.translatable("vadsrijk.z3bazen.vast.los").withStyle(ChatFormatting.GREEN));
                sl.playSound(null, p.blockPosition(), SoundEvents.CHAIN_BREAK, SoundSource.PLAYERS, 1f, 1.2f); // hoorbaar voor iedereen
                b.losgekomen(p, g.soort());
            } else if (nu >= g.tot()) { // tijd om
                it.remove();
                // einde runs after removal, so it may grab the same player again without pak
                // skipping him.
                if (g.einde() != null) g.einde().run();
            }
        }
    }

    /** Speelt een geluid alleen voor deze speler af. */
    public static void geluid(ServerPlayer p, SoundEvent s, float volume, float pitch) {
        // Sent only to this player's connection, unlike the level-wide sound at release.
        p.connection.send(new ClientboundSoundPacket(
                BuiltInRegistries.SOUND_EVENT.wrapAsHolder(s),
                SoundSource.PLAYERS, p.getX(), p.getY(), p.getZ(), volume, pitch, p.getRandom().nextLong()));
    }
}
