package nl.qualero.guhs.feature.erfenis;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import nl.qualero.guhs.feature.erfenis.sherlock.Guhrrit;

/**
 * De makelaarstour: Guhrrit loodst een nieuwe speler door de eerste stappen op zijn basis.
 *
 * Stappen:
 * - aangekomen op de basis;
 * - een plukje opgeruimd;
 * - het kippenhok gebouwd;
 * - de eerste bewoners;
 * - de eerste bestelling geleverd;
 * - de hoeve op level 2 (kan de tour ook eerder afronden). Klaar = het borstbeeld + de brievenbus.
 */
public final class Makelaarstour {

    /** De stap waarop de tour klaar is. */
    static final int KLAAR = 6;

    private Makelaarstour() {}

    static void init() {
        ErfenisMomenten.luister(Makelaarstour::opMoment);
        Guhrrit.bijKlik((p, g) -> {
            var b = ErfenisData.get(p.level().getServer()).van(p.getUUID());
            // Answers clicks only while the tour is between step 1 and 5, the player is on a base
            // and within 8 blocks. Returns true only when it spoke.
            if (b != null && b.tutorial > 0 && b.tutorial < KLAAR
                    && Erfenis.in(p) && p.distanceTo(g) <= 8.0F) {
                zeg(p, b, g);
                return true;
            }
            return false;
        });
    }

    static void opMoment(ServerPlayer p, String m) {
        MinecraftServer server = p.level().getServer();
        Base b = ErfenisData.get(server).van(p.getUUID());
        // Alleen voor de eigen basis van een speler, en alleen zolang de tour loopt.
        if (b == null || b.npc || b.tutorial >= KLAAR) return;
        int nieuw = b.tutorial;
        // Other steps advance only from exactly the previous step, so moments that arrive out of
        // order are ignored.
        if (m.startsWith("hoeve_level:")) {
            // Een hoeve op level 2 rondt de tour in één keer af, zodra je aangekomen bent.
            if (getal(m) >= 2 && b.tutorial >= 1) nieuw = KLAAR;
        } else if (m.equals("aangekomen") && b.tutorial == 0) {
            nieuw = 1;
        } else if (m.startsWith("plukje_opgeruimd:") && b.tutorial == 1) {
            nieuw = 2;
        } else if (m.equals("gebouw_gebouwd:kippenhok") && b.tutorial == 2) {
            nieuw = 3;
        } else if (m.startsWith("bewoners:") && b.tutorial == 3) {
            nieuw = 4;
        } else if (m.startsWith("bestelling_geleverd:") && b.tutorial == 4) {
            nieuw = 5;
        }
        // Moments that change nothing do not mark the data dirty or spawn Guhrrit.
        if (nieuw == b.tutorial) return;
        b.tutorial = nieuw;
        if (nieuw == KLAAR) {
            // Beloning voor het afronden van de tour.
            ErfenisDeco.geef(server,
                    p.getUUID(), "borstbeeld_makelaar");
            ErfenisDeco.geef(server,
                    p.getUUID(), "brievenbus");
        }
        ErfenisData.get(server).setDirty();
        // Guhrrit verschijnt alleen als de speler op zijn eigen basis staat.
        Entity g = null;
        if (Erfenis.in(p) && Erfenis.onder(p) == b) {
            g = Guhrrit.verschijn(p.level(),
                    voor(p), p.getYRot() + 180.0F, nieuw == KLAAR, sleutel(p));
        }
        // Guhrrit speaks only at step 1, welcome line included. Later steps go to chat even when
        // Guhrrit was spawned.
        zeg(p, b, nieuw == 1 ? g : null);
    }

    /** Zegt de tekst van de huidige stap: via Guhrrit als die er is, anders in de chat. */
    private static void zeg(ServerPlayer p, Base b, Entity g) {
        String k = "erfenis.tut." + b.tutorial;
        if (g != null) {
            var regels = b.tutorial == 1 ? List.<String>of("erfenis.tut.welkom", k) : List.of(k);
            Guhrrit.zeg(p, g, "erfenis_tut", regels);
        } else {
            p.sendSystemMessage(Component.translatable("erfenis.tut.chat",
                    Component.translatable(k)).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** Vaste sleutel per speler voor zijn tour-Guhrrit. */
    static String sleutel(ServerPlayer p) {
        // The same string every time for the same player.
        return "guhrrit@tour:" + p.getUUID();
    }

    /** Een plek voor de speler, iets opzij van zijn kijkrichting. */
    private static BlockPos voor(ServerPlayer p) {
        var kijk = p.getLookAngle();
        // 4.5 blocks ahead and 1.5 to the side. Looking along +x gives x+4.5 and z-1.5.
        return BlockPos.containing(
                p.getX() + kijk.x * 4.5 + kijk.z * 1.5, p.getY(), p.getZ() + kijk.z * 4.5 - kijk.x * 1.5);
    }

    private static int getal(String m) {
        try {
            // Parses after the last colon: "hoeve_level:2" gives 2. Text without a colon is parsed
            // whole, and anything unreadable gives 0.
            return Integer.parseInt(m.substring(m.lastIndexOf(':') + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
