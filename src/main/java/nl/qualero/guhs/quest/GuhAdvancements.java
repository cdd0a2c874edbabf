package nl.qualero.guhs.quest;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.Guhs;

/** Het uitreiken van de eigen advancements (guhs:&lt;id&gt;). */
public final class GuhAdvancements {

    private GuhAdvancements() {}

    /** Geeft de speler de advancement guhs:{@code id}, als die bestaat en hij hem nog niet had. */
    public static void grant(ServerPlayer p, String id) {
        AdvancementHolder a = p.level().getServer().getAdvancements().get(Guhs.id(id));
        if (a == null) return;
        AdvancementProgress voortgang = p.getAdvancements().getOrStartProgress(a);
        if (voortgang.isDone()) return;
        for (String criterium : voortgang.getRemainingCriteria()) {
            p.getAdvancements().award(a, criterium);
        }
    }
}
