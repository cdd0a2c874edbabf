package nl.qualero.guhs.feature.einde2.biomeguhs;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.knus.GuhHooks;
import nl.qualero.guhs.feature.verhaal.VariantGedrag;
import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * Haar <strong>dwarrelen</strong>: een kruimelguh valt niet, ze <em>dwarrelt</em>.
 * In de lucht daalt ze hooguit {@link #DAAL} per tick en krijgt ze geen valschade;
 * na {@link #ZWEEF_NA} ticks in de lucht telt ze als zwevend.
 */
public final class Kruimelzweef implements VariantGedrag {

    /** Maximale daalsnelheid per tick. */
    public static final double DAAL = 0.09;
    /** Na zoveel ticks in de lucht telt ze als zwevend. */
    public static final int ZWEEF_NA = 4;
    /** Na zoveel ticks in de lucht krijgt de baas de voortgang. */
    public static final int LANG = 20;

    /** Aantal ticks dat elke kruimelguh al in de lucht is. */
    private static final Map<GuhEntity, int[]> LUCHT = Collections.synchronizedMap(new WeakHashMap<>());

    /** Zweeft deze kruimelguh nu? */
    public static boolean zweeft(GuhEntity guh) {
        return guh.getVariant() == GuhVariant.KRUIMELGUH && GuhHooks.heeft(guh, 524288);
    }

    /** Is dit een kruimelguh, die op de wolken loopt? */
    public static boolean looptOpWolken(Entity e) {
        return e instanceof GuhEntity guh && guh.getVariant() == GuhVariant.KRUIMELGUH;
    }

    @Override
    public void tick(GuhEntity guh) {
        // Weak keys let an entity that is gone drop out of the map. The synchronized wrapper
        // allows access from more than one thread.
        int[] lucht = LUCHT.computeIfAbsent(guh, g -> new int[1]);
        // Ground, water, riding or no gravity resets the air counter, so the next flight starts
        // again from 0.
        if (guh.onGround() || guh.isInWater() || guh.isPassenger() || guh.isNoGravity()) {
            lucht[0] = 0;
            return;
        }
        lucht[0]++;
        // Daalsnelheid begrenzen.
        Vec3 v = guh.getDeltaMovement();
        // Only the downward speed is capped. Upward motion is left alone.
        if (v.y < -DAAL) {
            guh.setDeltaMovement(v.x, -DAAL, v.z);
        }
        // Geen valschade.
        guh.resetFallDistance();
    }

    static void serverTick(GuhEntity guh) {
        // No entry yet means she has not ticked, so she counts as not floating.
        int[] lucht = LUCHT.get(guh);
        // 524288: de zweef-vlag
        boolean zweeft = lucht != null && lucht[0] >= ZWEEF_NA;
        // Only changes are written. The plop sound plays on landing after at least 4 ticks in the
        // air.
        if (zweeft != GuhHooks.heeft(guh, 524288)) {
            GuhHooks.zet(guh, 524288, zweeft);
            if (!zweeft) {
                Trucs.geluid(guh, E2BiomeguhsFeature.KRUIMELGUH_PLOF.get(), 0.7F, guh.getVoicePitch());
            }
        }
        // Lange zweefvlucht: voortgang voor de baas.
        if (lucht != null && lucht[0] == LANG && Trucs.tam(guh)) {
            ServerPlayer baas = Trucs.baasBij(guh, 16.0);
            if (baas != null) {
                GuhAdvancements.grant(baas, "einde2_biomeguhs_zweef");
            }
        }
    }
}
