package nl.qualero.guhs.feature.safari.momenten;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class Meldingen {

    /** Minimale afstand tussen twee meldingen. */
    public static final int BUDGET = 3_000;

    record Melding(String sleutel, Component kort, long tot) {}

    /** Hooguit zoveel momenten worden in één melding bij naam genoemd. */
    static final int MAX_IN_ZIN = 3;

    private final List<Melding> wacht = new ArrayList<>();
    private final Set<String> gezien = new HashSet<>();
    private long vrijOp = Long.MIN_VALUE;

    /** Meldt een aanstaand moment. Geeft **false** als dit moment al gemeld is. */
    public boolean bied(String sleutel, Component kort, long tot) {
        // Set.add returns false for a key already present, so each key is queued at most once.
        if (!gezien.add(sleutel)) return false;
        // Caps memory at 1024 keys. After the reset only the current key is remembered, so older
        // keys can be offered again.
        if (gezien.size() > 1024) { gezien.clear(); gezien.add(sleutel); }
        wacht.add(new Melding(sleutel, kort, tot));
        return true;
    }

    /** De volgende gebundelde melding, of **null** als er niets wacht of het nog te vroeg is. */
    @Nullable
    public Component volgende(long nu) {
        // Expired moments are dropped on every call, even when the gap below still holds output
        // back.
        wacht.removeIf(m -> m.tot() <= nu);
        // vrijOp starts at Long.MIN_VALUE, so the first call is never held back. After that,
        // messages are at least BUDGET apart.
        if (wacht.isEmpty() || nu < vrijOp) return null;
        vrijOp = nu + BUDGET;

        // De eerstkomende momenten worden één opsomming.
        wacht.sort((a, b) -> Long.compare(a.tot(), b.tot()));
        MutableComponent lijst = Component.empty();
        int n = Math.min(MAX_IN_ZIN, wacht.size());
        for (int i = 0; i < n; i++) {
            // "en" joins the last name only when all waiting moments fit. With 5 waiting, three
            // names are joined by commas and "meer" adds 2.
            if (i > 0) lijst.append(Component.translatable(i == n - 1 && wacht.size() <= MAX_IN_ZIN
                    ? "gui.guhs.safari.melding.en" : "gui.guhs.safari.melding.komma"));
            lijst.append(wacht.get(i).kort());
        }
        if (wacht.size() > MAX_IN_ZIN) {
            lijst.append(Component.translatable("gui.guhs.safari.melding.meer", wacht.size() - MAX_IN_ZIN));
        }
        // Moments beyond MAX_IN_ZIN are only counted, and are discarded along with the rest.
        wacht.clear();
        return Component.translatable("gui.guhs.safari.melding.samen", lijst).withStyle(ChatFormatting.YELLOW);
    }

    int wachtend() { return wacht.size(); }
}
