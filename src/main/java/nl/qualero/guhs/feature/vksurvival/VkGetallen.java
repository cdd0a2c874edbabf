package nl.qualero.guhs.feature.vksurvival;

/**
 * De ijkgetallen van de vadskracht in koper, op één plek.
 */
public final class VkGetallen {

    /** De vadscel: volle capaciteit. */
    public static final long VADSCEL = 4500L;

    /** De stroomdeur. */
    public static final int DEUR = 1;

    /** De vadslift. */
    public static final int VADSLIFT = 6;

    /** Hoeveel vadskabels op één mast passen. */
    public static final int KABELS_PER_MAST = 4;

    /** Een kabel kan maximaal dit ver overspannen. */
    public static final int KABEL_MAX = 48;

    /** Een schacht mag maximaal dit ver reiken. */
    public static final int SCHACHT_MAX = 96;

    /** De snelheid van de lift. */
    public static final double LIFT_SNEL = 0.25;

    /** De meter ververst zich zo vaak (ticks). */
    public static final int METER_TIK = 20;

    /** Hoe lang het messingmengsel in de guhoven moet bakken. */
    public static final int MESSING_TIKKEN = 200;

    /**
     * Holds constants only. VADSCEL is the capacity passed to BatterijBlock in VkFeature.
     */
    private VkGetallen() {
    }
}
