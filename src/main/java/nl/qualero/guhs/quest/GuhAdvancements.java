/*
 * Grants one of the mod's advancements by awarding every criterion still open, after turning a
 * short name into a full id.
 */
package nl.qualero.guhs.quest;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.Guhs;

/**
 * Het uitreiken van de eigen advancements: een naam zoals {@code "raket_gelanceerd"} is
 * guhs:quest/&lt;naam&gt;, een id met een tabblad zoals {@code "guheinde/..."} is guhs:&lt;id&gt;.
 */
public final class GuhAdvancements {

    private GuhAdvancements() {}

    /** Geeft de speler de advancement van {@code id}, als die bestaat en hij hem nog niet had. */
    public static void grant(ServerPlayer p, String id) {
        // An id containing a slash is used as given, e.g. guheinde/x becomes guhs:guheinde/x,
        // while raket_gelanceerd becomes guhs:quest/raket_gelanceerd.
        AdvancementHolder a = p.level().getServer().getAdvancements().get(Guhs.id(id.contains("/") ? id : "quest/" + id));
        // An unknown id is silently ignored.
        if (a == null) return;
        AdvancementProgress voortgang = p.getAdvancements().getOrStartProgress(a);
        // A finished advancement is left alone, so calling this again does nothing.
        if (voortgang.isDone()) return;
        for (String criterium : voortgang.getRemainingCriteria()) {
            p.getAdvancements().award(a, criterium);
        }
    }
}
