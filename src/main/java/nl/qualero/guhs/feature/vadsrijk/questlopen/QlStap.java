package nl.qualero.guhs.feature.vadsrijk.questlopen;

import javax.annotation.Nullable;

import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;

/** Eén stap van de questloper: de opening, een quest aannemen, een doel uitvoeren of een quest inleveren. */
public record QlStap(int nr, int zone, String quest, Soort soort, int doel,
                     int minLv, int verwachtLv, boolean klasseLv, boolean extra) {

    public enum Soort { OPENING,   // openingsscène
        NEEM,      // quest aannemen bij de gever
        DOEL,      // één doel van de quest
        LEVER }    // quest inleveren

    /**
     * Looked up by id on every call. The opening step carries "" when there are no main quests.
     */
    public @Nullable Quest q() { return Quests.van(quest); }

    public @Nullable Quest.Doel d() {
        var def = q();
        // Only DOEL steps with an index inside the goal list have a goal. All other steps give
        // null.
        if (def == null || soort != Soort.DOEL || doel < 0 || doel >= def.doelen().size()) return null;
        return def.doelen().get(doel);
    }

    /** Is dit doel een baasgevecht? */
    public boolean baas() {
        var d = d();
        if (d == null) return false;
        return switch (d.type()) {
            case BAAS -> true;
            // A MELD goal counts as a boss fight only with a "baas:" place and a goal ending in
            // ":verslagen" or ":opgevrolijkt".
            case MELD -> d.plek().startsWith("baas:")
                    && (d.doel().endsWith(":verslagen") || d.doel().endsWith(":opgevrolijkt"));
            default -> false;
        };
    }
}
