package nl.qualero.guhs.feature.safari.extra;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.safari.gedrag.SafariHoedje;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.feature.verhaal.Praat;

/** Registreert de safarihoed en de rollen van de Aussies. */
public final class SafariExtra {

    /** Aantal verschillende zinnen per Aussie. */
    static final int LIJNEN = 3;

    public static void register() {
        SafariHoedje.register();
        NpcRollen.zet(GuhNpcEntity.Kind.SAFARI_AUSSIE_HANGMAT, aussie("hangmat"));
        NpcRollen.zet(GuhNpcEntity.Kind.SAFARI_AUSSIE_POST, aussie("post"));
        NpcRollen.zet(GuhNpcEntity.Kind.SAFARI_AUSSIE_KAMP, aussie("kamp"));
    }

    /**
     * Een Aussie die een van {@link #LIJNEN} zinnen zegt, gekozen uit de speltijd en de speler,
     * met een antwoordoptie.
     */
    static NpcRole aussie(String wie) {
        return new NpcRole() {
            @Override public void talk(GuhNpcEntity npc, ServerPlayer p) {
                // The line index moves on every 40 ticks (two seconds), and the player's UUID hash
                // offsets it, so two players may hear different lines at the same moment. floorMod
                // keeps the index in 0..LIJNEN-1 even when the sum is negative or has overflowed.
                int n = Math.floorMod((int) (p.level().getGameTime() / 40L) + p.getUUID().hashCode(), LIJNEN);
                // The key ends in ".<wie>.<n>", so every Aussie needs keys .0 through .2.
                Praat.open(p, npc, null, "gui.guhs.safari.aussie." + wie + "." + n, new Object[0],
                        new Praat.Optie(3, "gui.guhs.safari.aussie.optie"));
            }
        };
    }

    private SafariExtra() {}
}
