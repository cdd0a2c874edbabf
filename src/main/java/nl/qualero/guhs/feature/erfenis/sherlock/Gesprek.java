/*
 * Plays a group conversation: Regels supplies the speaker list, each distinct speaker gets an
 * entity from spreker, and the lines go to Praat.scene with keys built from the group and line
 * index. A speaker marked with "!" makes the player get pushed back once the lines are handed
 * over.
 */
package nl.qualero.guhs.feature.erfenis.sherlock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * Een groepsgesprek: de sprekers van een groep verschijnen bij de speler
 * en zeggen om de beurt hun regel.
 */
public final class Gesprek {

    /** Sleutel van de verhaal-scènes. */
    public static final String VERHAAL = "sherlock_verhaal";

    private Gesprek() {}

    //region Jij luistert
    /**
     * Speelt de regels van een groep af; false als de groep geen sprekers
     * heeft. Een spreker met een "!" erachter duwt de speler weg.
     */
    public static boolean scene(ServerPlayer p, String groep, String sleutel, Object[] args, Praat.Optie... opties) {
        // An empty speaker list means nothing is played and no entity is spawned.
        List<String> sprekers = Regels.sprekers(groep);
        if (sprekers.isEmpty()) {
            return false;
        }
        Map<String, Entity> erbij = new LinkedHashMap<>();
        List<Praat.Regel> regels = new ArrayList<>();
        boolean duw = false;
        for (int i = 0; i < sprekers.size(); i++) {
            String wie = sprekers.get(i);
            if (wie.endsWith("!")) {
                wie = wie.substring(0, wie.length() - 1);
                duw = true;
            }
            // Elke spreker komt maar één keer op; zonder entity wordt
            // de naam bij de regel getoond.
            Entity e = erbij.containsKey(wie) ? erbij.get(wie) : spreker(p, wie, erbij.size());
            erbij.putIfAbsent(wie, e);
            // The name key is empty when an entity speaks. The line key uses the index, so the
            // third line of group "x" is "sherlock.x.2".
            String naam = e != null ? "" : wie.isEmpty() ? "sherlock.wie.verteller" : "sherlock.wie." + wie;
            regels.add(new Praat.Regel(e, naam, "sherlock." + groep + "." + i, args));
        }
        Praat.scene(p, sleutel, regels, opties);
        // Duw de speler weg van Morris, of achteruit als Morris er niet is.
        if (duw) {
            Entity morris = erbij.get("morris");
            Vec3 van = morris != null ? morris.position() : p.position().add(p.getLookAngle());
            Vec3 weg = p.position().subtract(van).multiply(1, 0, 1);
            // This is the horizontal direction from van to the player; when the player stands on
            // van it falls back to +x.
            weg = weg.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : weg.normalize();
            // knockback pushes against the given components, so -weg moves the player away from
            // van. hurtMarked sends the new velocity to the client.
            p.knockback(0.55, -weg.x, -weg.z);
            p.hurtMarked = true;
        }
        return true;
    }

    /** Speelt een groep af onder de verhaal-sleutel, zonder argumenten. */
    public static boolean scene(ServerPlayer p, String groep) {
        return scene(p, groep, VERHAAL, new Object[0]);
    }

    /**
     * Een getuige binnen 16 blokken spreekt zelf; anders komt er een
     * NPC bij de speler.
     */
    @Nullable
    private static Entity spreker(ServerPlayer p, String wie, int n) {
        if (wie.isEmpty()) {
            return null;
        }
        Entity getuige = Cast.van(p.level().getServer(), p.getUUID(), "getuige:" + wie);
        // A witness tracked under "getuige:" plus the name speaks itself when within 16 blocks;
        // otherwise a scene NPC is placed at slot n.
        if (getuige != null && getuige.distanceTo(p) < 16) {
            return getuige;
        }
        return Cast.bijSpeler(p, wie, n);
    }
    //endregion
}
