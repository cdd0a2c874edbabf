package nl.qualero.guhs.feature.einde2.spverhaal;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Sluiers;

/**
 * DE POORT naar de Sponsguh-lijnen.
 *
 * <p>Wie in de Guheinde bij een Spons-structuur komt terwijl de lijnen nog
 * dicht zijn (en hij niet door de sluiers mag), krijgt uitleg.</p>
 */
public final class SpPoort {

    public static final int NADER = 40;

    /** Per speler de tick van de laatste uitleg. */
    private static final Map<UUID, Long> GEZEGD = new ConcurrentHashMap<>();

    /** Ticks (5 min) voor dezelfde speler opnieuw uitleg krijgt. */
    public static final int RUST = 6000;

    private SpPoort() {
    }

    /**
     * Staat een speler nabij een Spons-structuur terwijl de poort dicht is, dan de uitleg.
     */
    static void tick(ServerPlayer p) {
        // No explanation outside the Guheinde, once the lines are open, or for a player who passes
        // the veils.
        if (!GuheindeFeature.isGuheinde(p.level()) || SpVerhaal.open(p) || Sluiers.passeert(p)) {
            return;
        }

        var level = p.level();

        for (String s : Einde2Ids.SPONS_STRUCTUREN) {
            // A structure not yet known in this world has no box and is skipped.
            var doos = Plekken.bekend(level, s) ? Plekken.doos(level, s) : null;
            if (doos == null) {
                continue;
            }

            // speling rond de doos, in blokken
            int r = 48;
            // Block bounds are inclusive, so the far edge is max + 1. A box from x 10 to 20
            // matches x from -38 to 69.
            if (p.getX() >= doos.minX() - r && p.getX() <= doos.maxX() + 1 + r
                    && p.getZ() >= doos.minZ() - r && p.getZ() <= doos.maxZ() + 1 + r
                    && p.getY() >= doos.minY() - r && p.getY() <= doos.maxY() + 1 + r) {
                vertel(p, level.getServer().getTickCount());

                // At most one explanation per tick, even when near several structures.
                return;
            }
        }
    }

    /** Stuur één uitleg-reeks; true als hij ging. */
    static boolean vertel(ServerPlayer p, long nu) {
        Long toen = GEZEGD.get(p.getUUID());
        // The explanation goes again only after RUST ticks: told at tick 1000, again from tick
        // 7000.
        if (toen != null && nu - toen < RUST) {
            return false;
        }

        // The tick is stored before sending, so the next call already sees the wait.
        GEZEGD.put(p.getUUID(), nu);
        p.sendSystemMessage(Component.translatable("gui.guhs.einde2_sp_verhaal.poort.1").withStyle(ChatFormatting.LIGHT_PURPLE));
        p.sendSystemMessage(Component.translatable("gui.guhs.einde2_sp_verhaal.poort.2").withStyle(ChatFormatting.YELLOW));
        p.sendSystemMessage(Component.translatable("gui.guhs.einde2_sp_verhaal.poort.3").withStyle(ChatFormatting.GRAY));

        return true;
    }

    /** Vergeet wanneer deze speler uitleg kreeg. */
    static void vergeet(UUID u) {
        GEZEGD.remove(u);
    }
}
