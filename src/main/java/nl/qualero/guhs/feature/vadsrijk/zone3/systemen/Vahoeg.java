package nl.qualero.guhs.feature.vadsrijk.zone3.systemen;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.klassen.Advancement;

/**
 * De Vahoeg: vanaf level 50, met de Vahoegzegel in de tas.
 */
public final class Vahoeg {

    /** Het level vanaf waar een speler Vahoeg mag worden. */
    public static final int LEVEL = 50;
    /** De prijs van een zegel in Jachtpenningen. */
    public static final int ZEGEL_PRIJS = 30;

    private Vahoeg() {}

    public static boolean magVahoeg(ServerPlayer p) {
        // The limit is inclusive: level 50 itself is allowed.
        return Spelers.level(p) >= LEVEL;
    }

    public static boolean heeftZegel(ServerPlayer p) {
        return p.getInventory().countItem(Z3Spul.VAHOEGZEGEL.get()) > 0;
    }

    /** Haalt het zegel uit de tas als de speler hem heeft; bericht als het niet kan. */
    public static boolean neemZegel(ServerPlayer p) {
        // The level is checked first, so a low-level player without a seal gets only the level
        // message.
        if (!magVahoeg(p)) {
            p.sendSystemMessage(Component.translatable(
                    "vadsrijk.z3.systemen.vahoeg.te_laag", LEVEL).withStyle(ChatFormatting.GRAY));
            return false;
        }
        // Only the first matching slot is used; it loses one seal and the rest of its stack stays.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s.is(Z3Spul.VAHOEGZEGEL.get())) {
                s.shrink(1);
                return true;
            }
        }
        p.sendSystemMessage(Component.translatable(
                "vadsrijk.z3.systemen.vahoeg.geen_zegel").withStyle(ChatFormatting.GRAY));
        return false;
    }

    /** Alle klassen staan minstens op advancement-stap 3. */
    static boolean alleNestvormen(ServerPlayer p) {
        for (Klasse k : Klassen.alle()) {
            // With no classes registered this returns true.
            if (Advancement.stap(p, k.id()) < 3) return false;
        }
        return true;
    }
}
