package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.zeepkist;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Potje;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelSoort;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;
import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;

/**
 * <b>Zeepkist</b>: registratie van het zeepkistspel bij de spelkern, met extra NPC-opties om
 * tegen een geest of de weekgeest te rijden.
 */
public final class Zeepkist {

    private Zeepkist() { }

    /** Tijdgrenzen voor de sterren. */
    public static final int[] STERREN = {1500, 1320, 1200};
    public static final String NPC = "z8_badkuip";
    public static final String ID = "zeepkist";

    public static final SpelSoort SOORT = new SpelSoort(ID, ZeepkistPotje::new,
            8, Zeepkist::midden, 320.0, Zeepkist::veilig, STERREN, true,
            400, 700, 0
    );

    /** Of {@link #register()} al gedaan is. */
    private static boolean klaar;

    /**
     * The midpoint is at half the track length.
     */
    private static Vec3 midden() {
        final Zeepkistbaan z = Zeepkistbaan.nu();
        return z.baan.midden(z.baan.lengte * 0.5);
    }

    /** Veilige plek: de finish als die bestaat, anders het einde van de baan. */
    private static Vec3 veilig() {
        final Zeepkistbaan z = Zeepkistbaan.nu();
        // Testbaan: altijd het einde van de baan.
        if (Zeepkistbaan.TEST != null) return z.baan.op(z.baan.lengte, 0);
        final BlockPos b = Z8WereldPlekken.plek("z8_finish");
        return b == null ? z.baan.op(z.baan.lengte, 0) : Vec3.atBottomCenterOf(b);
    }

    public static synchronized void register() {
        // Repeat calls do nothing. Otherwise the two NPC options would be added to the shared list
        // again on each call.
        if (klaar) return;
        klaar = true;

        Zeepkistbaan.register();
        Z8SpelKern.registreer(SOORT);
        Z8SpelKern.bijNpc(NPC, ID);

        // Twee extra opties bij de NPC: tegen je eigen geest, en tegen de weekgeest.
        final List<QuestMotor.ExtraOptie> opties = QuestMotor.EXTRA.computeIfAbsent(NPC,
                k -> new CopyOnWriteArrayList<>());
        opties.add(new QuestMotor.ExtraOptie("vadsrijk.z8spelen.zeepkist.optie.geest",
                p -> !Z8SpelKern.bezig(p) && Geesten.get(p.level().getServer()).eigen(p.getUUID()) != null,
                p -> start(p, ZeepkistPotje.Modus.GEEST)));
        opties.add(new QuestMotor.ExtraOptie("vadsrijk.z8spelen.zeepkist.optie.week",
                p -> !Z8SpelKern.bezig(p) && Geesten.get(p.level().getServer()).week() != null,
                p -> start(p, ZeepkistPotje.Modus.WEEK)));
    }

    /**
     * Start een potje in de gegeven modus. Buiten de botsmodus begint het potje meteen.
     */
    public static boolean start(final ServerPlayer p, final ZeepkistPotje.Modus m) {
        // The mode is stored even when starting fails.
        ZeepkistPotje.MODUS.put(p.getUUID(), m);
        final boolean ok = Z8SpelKern.start(p, ID, false);
        // Outside BOTS mode, the sign-up phase is skipped if the potje is still in it.
        if (ok && m != ZeepkistPotje.Modus.BOTS && Z8SpelKern.potje(p) instanceof ZeepkistPotje w
                && w.fase() == Potje.Fase.INSCHRIJVEN) {
            w.begin();
        }
        return ok;
    }
}
