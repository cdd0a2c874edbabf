/*
 * Development helper that solves a placed puzzle for a player by replaying, through Puzzels, the
 * clicks and steps a player would make, chosen by the puzzle's kind. Most kinds first reset an
 * already solved puzzle, drive its elements to the definition's solution and then report whether
 * the instance now counts as solved. Timed-run and password puzzles instead report what
 * PuzzelSpeler records for the player.
 */
package nl.qualero.guhs.feature.vadsrijk.puzzels;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/**
 * Ontwikkelhulp: lost een puzzel voor een speler op door de juiste
 * handelingen na te doen.
 */
public final class PuzzelDev {

    private PuzzelDev() { }

    /**
     * Lost de puzzel op namens de speler. False als dat niet lukt of als de
     * soort niet bekend is.
     */
    public static boolean los(Puzzels.Inst in, ServerPlayer p) {
        PuzzelDef d = in.def;
        // een al opgeloste puzzel eerst terugzetten, behalve bij tijdrit en wachtwoord
        if (in.opgelost() && !d.soort().equals("tijdrit") && !d.soort().equals("wachtwoord")) {
            Puzzels.herstel(in);
        }
        switch (d.soort()) {
            case "volgorde" -> {
                // Progress, demo step and element states are cleared first, so the solution's
                // element indices are replayed from the start. Pressure plates are stepped on and
                // everything else is clicked.
                in.voortgang = 0;
                in.demoStap = -1;
                Puzzels.alleUit(in);
                for (int i : d.oplossing()) {
                    if (d.elementen().get(i).blok().equals("drukplaat")) {
                        Puzzels.stap(in.level, in.element(i), p);
                    } else {
                        Puzzels.klik(in.level, in.element(i), p);
                    }
                }
            }
            case "symbool" -> {
                List<Integer> stenen = d.van("symboolsteen");
                for (int k = 0; k < stenen.size(); k++) {
                    int i = stenen.get(k);
                    // Clicks each stone until its state equals the solution value at the same
                    // position, with at most 6 clicks per stone, then presses the try button.
                    for (int t = 0; t < 6 && Puzzels.stand(in, i) != d.oplossing().get(k); t++) {
                        Puzzels.klik(in.level, in.element(i), p);
                    }
                }
                Puzzels.klik(in.level, in.element(d.van("probeerknop").get(0)), p);
            }
            case "patroon" -> {
                // ook overdag oplosbaar maken
                boolean was = Puzzels.nachtForceren;
                // Forced night is restored in finally, even when a click throws.
                Puzzels.nachtForceren = true;
                try {
                    for (int i : d.van("sterrensteen")) {
                        // Here the solution lists the element indices that must be on; only stones
                        // whose state differs are toggled.
                        boolean moet = d.oplossing().contains(i);
                        if (Puzzels.aan(in, i) != moet) {
                            Puzzels.klik(in.level, in.element(i), p);
                        }
                    }
                    Puzzels.klik(in.level, in.element(d.van("probeerknop").get(0)), p);
                } finally {
                    Puzzels.nachtForceren = was;
                }
            }
            case "licht" -> {
                List<Integer> sp = d.van("spiegel");
                // Compares the low bit of each mirror's state with its solution value (state 3
                // gives 1) and stops as soon as the puzzle is solved.
                for (int k = 0; k < sp.size() && !in.opgelost(); k++) {
                    int i = sp.get(k);
                    if ((Puzzels.stand(in, i) & 1) != d.oplossing().get(k)) {
                        Puzzels.klik(in.level, in.element(i), p);
                    }
                }
            }
            case "schuif" -> {
                // vanaf de beginstand, zet voor zet
                Puzzels.herstel(in);
                for (int[] z : d.zetten()) {
                    BlockPos b = in.origin.offset(z[0], 0, z[1]);
                    Puzzels.Ref r = Puzzels.ref(in.level, b);
                    if (r == null || !Puzzels.duw(in, r.idx(), z[2], p)) {
                        return false;
                    }
                }
            }
            case "tijdrit" -> {
                // Clicks the start lantern, then steps on the end plate.
                Puzzels.klik(in.level, in.element(d.van("startlantaarn").get(0)), p);
                Puzzels.stap(in.level, in.element(d.van("eindplaat").get(0)), p);
                return PuzzelSpeler.opgelost(p, d.id());
            }
            case "wachtwoord" -> {
                // eerst de fluistersteen, dan het eerste woord zeggen
                Puzzels.klik(in.level, in.element(d.van("fluistersteen").get(0)), p);
                Puzzels.zeg(p, d.woorden().get(0));
                return PuzzelSpeler.opgelost(p, d.id());
            }
            case "geheim" -> {
                // de hendel, of anders de scheur
                List<Integer> t = d.van("hendel");
                if (t.isEmpty()) {
                    t = d.van("scheur");
                }
                Puzzels.klik(in.level, in.element(t.get(0)), p);
            }
            default -> {
                // Unknown kinds return false.
                return false;
            }
        }
        // For the remaining kinds, the result is whether the instance ended up solved.
        return in.opgelost();
    }

}
