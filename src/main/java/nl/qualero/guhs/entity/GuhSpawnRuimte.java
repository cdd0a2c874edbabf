package nl.qualero.guhs.entity;

import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * De ruimtecontrole voor een Guh: zorgt dat een Guh niet in een muur staat.
 *
 * <ol>
 *   <li>staat hij al vrij &rarr; klaar;</li>
 *   <li>anders &rarr; verplaats 'm naar de dichtstbijzijnde lege plek met vloer eronder;</li>
 *   <li>lukt dat niet en mag hij krimpen &rarr; krimp 'm stap voor stap tot hij vrij staat of ergens past.</li>
 * </ol>
 */
public final class GuhSpawnRuimte {

    /** Zijwaartse zoekstraal (blokken) rond de Guh bij het zoeken naar een lege plek. */
    static final int ZIJ = 2;
    /** Verticale zoekstraal omhoog. */
    static final int OP = 2;
    /** Factor waarmee één krimp-stap de schaal verkleint. */
    static final float KRIMP = 0.85F;

    private GuhSpawnRuimte() {}

    /** {@code true} als de Guh op zijn huidige plek geen blok raakt. */
    public static boolean vrij(CollisionGetter level, GuhEntity guh) {
        return level.noCollision(guh, guh.getBoundingBox());
    }

    /**
     * Zorg dat {@code guh} op een plek staat waar hij vrij in past. {@code magKrimpen}: of hij verkleind mag
     * worden als verplaatsen niet lukt. Geeft {@code true} als hij vrij staat; {@code false} als dat niet lukte.
     */
    public static boolean pasIn(CollisionGetter level, GuhEntity guh, boolean magKrimpen) {
        if (vrij(level, guh)) return true;                              // al vrij — klaar
        if (verhuis(level, guh)) return true;                           // lege plek in de buurt gevonden
        if (!magKrimpen) return false;                                  // krimpen niet toegestaan: opgeven
        // Krimp tot hij vrij staat of verplaatst kan worden, maar niet onder de minimale schaal.
        while (guh.getGuhScale() > 0.35099998F) {
            guh.setGuhScale(guh.getGuhScale() * KRIMP);
            if (vrij(level, guh) || verhuis(level, guh)) return true;
        }
        // If nothing fitted, this returns false and the Guh keeps its reduced scale; the original
        // scale is not restored.
        return vrij(level, guh);
    }

    /**
     * Bevrijd {@code guh} uit een muur: verhuis of krimp tot hij vrij staat. Alleen een niet-getemde Guh mag
     * daarbij krimpen ({@link #pasIn}). Geeft {@code true} als de Guh nu vrij staat.
     */
    public static boolean bevrijd(CollisionGetter level, GuhEntity guh) {
        return pasIn(level, guh, !guh.isTame());
    }

    /**
     * De Guh staat in een blok. Zoek binnen {@code ZIJ} opzij en {@code OP} omhoog de dichtstbijzijnde lege plek
     * met vloer eronder en plaats hem daar. Geeft {@code true} bij succes, {@code false} als er geen zo'n plek is.
     */
    static boolean verhuis(CollisionGetter level, GuhEntity guh) {
        Vec3 start = guh.position();
        AABB box = guh.getBoundingBox();
        // Offsets are tried by |dx| + |dz| + dy, from 1 up to 4. Distance 0 is skipped because the
        // current spot already collides. Offsets that sum to 5 or 6, such as (2, 1, 2), are never
        // reached.
        for (int afstand = 1; afstand <= 4; afstand++) {                // dichtstbij eerst, concentrisch
            for (int dy = 0; dy <= OP; dy++) {                          // alleen gelijk of omhoog
                for (int dx = -ZIJ; dx <= ZIJ; dx++) {
                    for (int dz = -ZIJ; dz <= ZIJ; dz++) {
                        if (Math.abs(dx) + Math.abs(dz) + dy != afstand) continue;
                        AABB plek = box.move(dx, dy, dz);               // zelfde grootte, verschoven
                        if (!level.noCollision(guh, plek)) continue;    // botst nog — geen opening
                        // This is a 0.2-high strip from plek.minY - 0.2 up to plek.minY. A
                        // collision inside it means there is floor right under the feet.
                        AABB voet = plek.move(0, -0.2, 0).setMaxY(plek.minY); // strook net onder de voeten
                        if (!level.noCollision(guh, voet)) {            // er zit vloer onder de voeten
                            // Whole-block offsets from the old position match the box that was
                            // tested.
                            guh.setPos(start.x + dx, start.y + dy, start.z + dz);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
