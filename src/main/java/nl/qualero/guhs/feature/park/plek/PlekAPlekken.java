package nl.qualero.guhs.feature.park.plek;

import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Plek A --- de secties van het bewoonde deel van knabbelpark en de plekken (lokaal in hun sectie) van het bootje, de kraam, de jukebox en de
 * bewoners.
 */
public final class PlekAPlekken {
    private PlekAPlekken() {}

    /**
     * Section names used to look up each part in a park copy; they must match the structure's
     * piece names.
     */
    public static final String EENDENVIJVER = "knabbelpark/eendenvijver";
    public static final String SPEELTUIN = "knabbelpark/speeltuin";
    public static final String PICKNICKWEIDE = "knabbelpark/picknickweide";
    public static final String MUZIEKTUIN = "knabbelpark/muziektuin";
    public static final String JAPANSE_TUIN = "knabbelpark/japanse_tuin";

    /** Alle secties van het bewoonde deel. */
    public static final List<String> ALLE = List.of(EENDENVIJVER, SPEELTUIN, PICKNICKWEIDE, MUZIEKTUIN, JAPANSE_TUIN);

    // EENDENVIJVER
    public static final BlockPos LIGPLAATS = new BlockPos(6, 1, 7);   // het bootje, bij de steiger
    /**
     * Positions are local to their section. Kopieen.wereld turns them into world positions with
     * the section's rotation.
     */
    public static final BlockPos EEND_1 = new BlockPos(12, 1, 4);
    public static final BlockPos EEND_2 = new BlockPos(5, 1, 3);
    /**
     * The list order fixes the numbering in the resident ids; reordering reassigns the ducks.
     */
    public static final List<BlockPos> EENDEN = List.of(EEND_1, EEND_2);

    // PICKNICKWEIDE
    public static final BlockPos KRAAM = new BlockPos(7, 2, 2);
    public static final float KRAAM_YAW = 0f;

    // MUZIEKTUIN
    public static final BlockPos JUKEBOX = new BlockPos(8, 3, 9);
    /**
     * Each dancer stands 2 blocks from the jukebox at (8,3,9), inside DANSER_THUIS of 3.
     */
    public static final BlockPos DANSER_1 = new BlockPos(6, 3, 9);
    public static final BlockPos DANSER_2 = new BlockPos(10, 3, 9);
    public static final BlockPos DANSER_3 = new BlockPos(8, 3, 7);
    public static final List<BlockPos> DANSERS = List.of(DANSER_1, DANSER_2, DANSER_3);

    // JAPANSE_TUIN
    public static final BlockPos KOI_1 = new BlockPos(11, 0, 5);
    public static final BlockPos KOI_2 = new BlockPos(13, 0, 7);
    public static final BlockPos KOI_3 = new BlockPos(12, 0, 3);
    public static final BlockPos KOI_4 = new BlockPos(10, 0, 7);
    /**
     * Order fixes the parka_koi_ numbering, as for the ducks.
     */
    public static final List<BlockPos> KOIEN = List.of(KOI_1, KOI_2, KOI_3, KOI_4);
}
