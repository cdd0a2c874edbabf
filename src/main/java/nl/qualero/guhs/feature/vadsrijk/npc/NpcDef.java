package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhVariant;

/** Eén NPC-karakter: plek, uiterlijk, gedrag, een optionele {@code rol} en z'n maat. */
public record NpcDef(String id, BlockPos plek, float yaw, GuhVariant variant, List<GuhClothes> kleren,
                     Gedrag gedrag, @Nullable String rol, float maat) {

    /** Hoe de NPC op z'n post is: staand, zittend of langzaam rondslenterend. */
    public enum Gedrag { STAAN, ZITTEN, SLENTER }

    /**
     * Translation key of the display name.
     */
    public String naamKey() { return "vadsrijk.npc.naam." + id; }

    /** NPC's met vier gedag-regels in plaats van drie. */
    public static final Set<String> VIER_REGELS = Set.of(
        "oma_truus", "akim_kaasguh", "z2_poollicht", "z2_opa_sneeuwbal");

    /** Een willekeurige gedag-sleutel {@code vadsrijk.npc.praat.<id>.<n>}, met n van 1 tot 3
     *  (of tot 4 voor wie in {@code VIER_REGELS} staat). */
    public static String gedagKey(String id, RandomSource r) {
        // nextInt(4) gives 0 to 3, so n runs from 1 to 4; otherwise nextInt(3) makes it 1 to 3.
        return "vadsrijk.npc.praat." + id + "." + (1 + r.nextInt(VIER_REGELS.contains(id) ? 4 : 3));
    }
}
