package nl.qualero.guhs.feature.safari.gedrag;

import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.safari.Safari;

/**
 * De parkhoed ({@link GuhClothes#SAFARI_HOEDJE}) voor tamme GUH's met een eigenaar.
 *
 * <p>Komt zo'n GUH in het park, dan wordt zijn eigen hoed onthouden in een persistente tag op de
 * entity en krijgt hij de parkhoed op. Buiten het park krijgt hij zijn eigen hoed terug, of gaat
 * de parkhoed af als hij er geen had.</p>
 */
public final class SafariHoedje {

    /**
     * The key's presence marks a GUH whose hat was swapped. Its value is the enum name of the own
     * hat, or empty for none.
     */
    static final String EIGEN = "guhs_safari_eigen_hoed";

    public static void register() {
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
            if (e.getLevel().isClientSide()) {
                return;
            }
            // Runs on every join of a tame, owned GUH, so moving between levels swaps the hat
            // either way.
            if (e.getEntity() instanceof GuhEntity g && g.isTame() && g.getOwnerReference() != null) {
                pas(g, Safari.echt(e.getLevel()));
            }
        });
    }

    /**
     * Draag de parkhoed zolang hij in het park is; anders z'n eigen hoed terug.
     */
    public static void pas(GuhEntity g, boolean inPark) {
        CompoundTag data = g.getPersistentData();
        if (inPark) {
            // Without this check a second join would store the park hat as the own hat.
            if (data.contains(EIGEN)) {
                return; // al omgewisseld
            }
            GuhClothes oud = g.getClothes(GuhClothes.SAFARI_HOEDJE.slot);
            // The empty string records that no hat was worn.
            data.putString(EIGEN, oud == null ? "" : oud.name());
            g.wear(GuhClothes.SAFARI_HOEDJE);
        } else if (data.contains(EIGEN)) {
            String oud = data.getStringOr(EIGEN, "");
            // The tag is removed before any check, so the stored hat is forgotten even when
            // nothing is changed below.
            data.remove(EIGEN);
            if (g.getClothes(GuhClothes.SAFARI_HOEDJE.slot) != GuhClothes.SAFARI_HOEDJE) {
                return; // draagt intussen iets anders; niet raken
            }
            GuhClothes eigen = null;
            try {
                // Only an exact enum name restores a hat. Anything else leaves eigen null, and the
                // park hat just comes off.
                eigen = oud.isEmpty() ? null : GuhClothes.valueOf(oud);
            } catch (IllegalArgumentException ignored) {
                // onbekende naam: de parkhoed gaat dan gewoon af
            }
            if (eigen == null) {
                g.takeOff(GuhClothes.SAFARI_HOEDJE.slot);
            } else {
                g.wear(eigen);
            }
        }
    }

    private SafariHoedje() {
    }
}
