package nl.qualero.guhs.feature.vadsrijk.zone3.bazen;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;

/**
 * De Vahoeg-modus per kerker: een altaar zet de bazen van die kerker DUUR ticks lang
 * in de Vahoeg-stand, voor de speler die het altaar gebruikte en zijn partij.
 */
public final class VahoegModus {
    /**
     * 36,000 ticks is 30 minutes at 20 ticks per second.
     */
    public static final int DUUR = 36_000;

    /** Het weken-zegel; zegel() kiest het op het ISO-weeknummer. */
    public enum Zegel {
        /**
         * The order sets the weekly rotation. Week 10 gives 10 mod 4 = 2, which is SPLITSEND.
         * Reordering changes which seal each week gets.
         */
        DONKER, HAASTIG, SPLITSEND, TAAI;

        public String key() {
            // Locale.ROOT keeps the key the same whatever the server's locale.
            return "vadsrijk.z3bazen.zegel." + name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /** Test-override van het weken-zegel. */
    @Nullable
    public static Zegel testZegel;

    /**
     * Maps each kerker to the game tick its run ends, exclusive. Entries are not dropped on
     * expiry, only by runKlaar. Both maps live in memory only.
     */
    private static final Map<String, Long> ACTIEF = new HashMap<>();

    /** Per kerker: de speler die het altaar gebruikte en zijn partijleden. */
    private static final Map<String, Set<UUID>> GROEP = new HashMap<>();

    private VahoegModus() {}

    public static Zegel zegel() {
        if (testZegel != null) return testZegel;
        // A fixed zone makes the week change at the same moment regardless of the server's own
        // time zone.
        int week = java.time.LocalDate.now(java.time.ZoneId.of("Europe/Amsterdam"))
                .get(java.time.temporal.IsoFields.WEEK_OF_WEEK_BASED_YEAR);
        return Zegel.values()[Math.floorMod(week, Zegel.values().length)];
    }

    public static boolean actief(ServerLevel sl, String kerker) {
        Long tot = ACTIEF.get(kerker);
        return tot != null && sl.getGameTime() < tot;
    }

    /**
     * De arena-ids van de drie bazen van een kerker: de werf, of anders het Hart.
     */
    public static String[] arenas(String kerker) {
        // Any value other than "werf", including null, gets the Hart bosses.
        return "werf".equals(kerker)
                ? new String[]{"z3bazen:taleggio", "z3bazen:brokkel", "z3bazen:roquefort"}
                : new String[]{"z3bazen:wortelwurger", "z3bazen:nestwachter", "z3bazen:bleu"};
    }

    /**
     * A new start replaces the running end time and group of that kerker. With a null wie the
     * group stays empty.
     */
    public static void start(ServerLevel sl, String kerker, @Nullable ServerPlayer wie, Vec3 altaar) {
        ACTIEF.put(kerker, sl.getGameTime() + DUUR);
        Set<UUID> groep = new HashSet<>();
        if (wie != null) {
            groep.add(wie.getUUID());
            Partijen.leden(wie).forEach(lid -> groep.add(lid.getUUID()));
        }
        GROEP.put(kerker, groep);
        // bazen die nog vol zijn en geen strijders hebben, gaan direct in Vahoeg
        for (String id : arenas(kerker)) {
            nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas b =
                    nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas.baas(sl, id);
            // Counts as full within 0.5 vads. Bosses already in Vahoeg or already fighting are
            // left alone.
            if (b instanceof Z3Baas z && !z.vahoeg() && z.vads() >= z.maxVads() - 0.5 && z.strijders().isEmpty()) {
                z.zetVahoeg(true);
            }
        }
        sl.sendParticles(new DustParticleOptions(0xFF5FC8, 2.4F), altaar.x, altaar.y + 1.2, altaar.z,
                80, 0.8, 1.2, 0.8, 0);
        sl.sendParticles(ParticleTypes.END_ROD, altaar.x, altaar.y + 1.5, altaar.z,
                40, 0.4, 1.5, 0.4, 0.05);
        sl.playSound(null, altaar.x, altaar.y, altaar.z,
                net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT, net.minecraft.sounds.SoundSource.BLOCKS, 1.5F, 1.2F);
        Component z = Component.translatable(zegel().key()).withStyle(ChatFormatting.GOLD);
        for (ServerPlayer p : sl.players()) {
            // Only players in this level within 64 blocks of the altar get the message.
            if (p.position().distanceTo(altaar) < 64) {
                p.sendSystemMessage(Component.translatable("vadsrijk.z3bazen.vahoeg.aan." + kerker, z)
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
    }

    /**
     * Houdt elke 20 ticks de Vahoeg-vlag bij van de bazen van lopende kerkers: staat er
     * iemand uit de groep in de arena, dan gaat de vlag aan, anders uit.
     */
    public static void kijk(net.minecraft.server.MinecraftServer server) {
        ServerLevel sl = Vadsrijk.level(server);
        // Runs once per second, on ticks where game time mod 20 is 3, and only in the Vadsrijk
        // level.
        if (sl == null || sl.getGameTime() % 20 != 3 || ACTIEF.isEmpty()) return;
        for (String kerker : new java.util.ArrayList<>(ACTIEF.keySet())) {
            if (!actief(sl, kerker)) continue;
            java.util.Set<java.util.UUID> groep = GROEP.getOrDefault(kerker, Set.of());
            for (String id : arenas(kerker)) {
                nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas b =
                        nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas.baas(sl, id);
                if (!(b instanceof Z3Baas z)) continue;
                // alleen bazen die vol zijn en geen strijders hebben
                if (z.vads() < z.maxVads() - 0.5 || !z.strijders().isEmpty()) continue;
                Arena a = Arenas.van(id);
                if (a == null) continue;
                List<ServerPlayer> binnen = nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas.spelersBinnen(sl, a);
                // een lege arena laat de vlag zoals hij is
                if (!binnen.isEmpty()) z.zetVahoeg(binnen.stream().anyMatch(p -> groep.contains(p.getUUID())));
            }
        }
    }

    /** Hoort p bij de groep die het altaar van deze kerker gebruikte? */
    public static boolean inGroep(String kerker, ServerPlayer p) {
        return GROEP.getOrDefault(kerker, Set.of()).contains(p.getUUID());
    }

    public static void runKlaar(ServerLevel sl, String kerker) {
        ACTIEF.remove(kerker);
        GROEP.remove(kerker);
    }

    /** Zet een baas in Vahoeg als de run van zijn kerker loopt. */
    public static <T extends Z3Baas> T pas(ServerLevel sl, T b) {
        // Accepts null and returns it unchanged.
        if (b != null && b.kerker() != null && actief(sl, b.kerker())) b.zetVahoeg(true);
        return b;
    }

    /**
     * Gebruik van het altaar: zonder zegel een uitleg (of de resterende tijd van een
     * lopende run), anders start de modus. Buiten creatief kost dat het zegel.
     */
    public static boolean altaar(ServerLevel sl, ServerPlayer p, String kerker, Vec3 plek) {
        if (!nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Vahoeg.heeftZegel(p)) {
            // Remaining time in seconds, shown as whole minutes. 12,000 ticks left gives 600 s,
            // which is 10 min. Under a minute still picks the "loopt" text, with 0.
            long rest = actief(sl, kerker) ? (ACTIEF.get(kerker) - sl.getGameTime()) / 20 : 0;
            p.sendSystemMessage(Component.translatable(rest > 0
                    ? "vadsrijk.z3bazen.vahoeg.loopt" : "vadsrijk.z3bazen.vahoeg.uitleg",
                    Component.translatable(zegel().key()).withStyle(ChatFormatting.GOLD), rest / 60)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return false;
        }
        // buiten creatief kost het starten het zegel
        if (!p.isCreative() && !nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Vahoeg.neemZegel(p)) return false;
        start(sl, kerker, p, plek);
        return true;
    }
}
