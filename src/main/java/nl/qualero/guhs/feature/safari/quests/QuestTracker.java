/*
 * Builds progress lines for the safari quests from a player's saved CompoundTag, reading the
 * "Quests" and "Geheimpjes" compounds. The only outside input is the secret total from QuestData.
 * regels returns lines only for quests still in progress. overzicht returns one Quest for each of
 * the three quests, including unstarted and finished ones. Both rely on the helpers vermomd,
 * olifant and geheimpjes.
 */
package nl.qualero.guhs.feature.safari.quests;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Voortgangsregels voor de safari-quests, gelezen uit de opgeslagen stand.
 */
public final class QuestTracker {

    private QuestTracker() {}

    /** Een quest met naam, stand en of hij klaar is. */
    public record Quest(Component naam, Component stand, boolean klaar) {}

    /** De regels voor quests die nog lopen. */
    public static List<Component> regels(CompoundTag stand) {
        List<Component> uit = new ArrayList<>();
        Component v = vermomd(stand);
        if (v != null) uit.add(v);
        Component o = olifant(stand);
        if (o != null) uit.add(o);
        int n = geheimpjes(stand);
        int totaal = totaal();
        // The secrets line shows only between the first find and the full set. With a total of 8,
        // a count of 3 shows a line, while 0 or 8 does not.
        if (n > 0 && n < totaal) {
            uit.add(Component.translatable("gui.guhs.safari.tracker.geheimpjes", n, totaal));
        }
        return uit;
    }

    /** Alle quests met hun status, ook de niet-gestarte. */
    public static List<Quest> overzicht(CompoundTag stand) {
        List<Quest> uit = new ArrayList<>();

        // De vermomde guh.
        String vs = stand.getCompoundOrEmpty("Quests").getStringOr("vermomde_guh", "");
        Component v = vermomd(stand);
        // The status is chosen in this order: the finished text when the state is "klaar", then
        // the progress line, then the start hint.
        uit.add(new Quest(
                Component.translatable("gui.guhs.safari.tracker.naam.vermomd"),
                vs.equals("klaar") ? Component.translatable("gui.guhs.safari.tracker.klaar")
                        : v != null ? v : Component.translatable("gui.guhs.safari.tracker.start.vermomd"),
                vs.equals("klaar")));

        // Vahe de olifant.
        String os = stand.getCompoundOrEmpty("Quests").getStringOr("vahe_olifant", "");
        Component o = olifant(stand);
        uit.add(new Quest(
                Component.translatable("gui.guhs.safari.tracker.naam.olifant"),
                os.equals("klaar") ? Component.translatable("gui.guhs.safari.tracker.klaar")
                        : o != null ? o : Component.translatable("gui.guhs.safari.tracker.start.olifant"),
                os.equals("klaar")));

        // De geheimpjes.
        int n = geheimpjes(stand);
        int totaal = totaal();
        // Done means n >= totaal. With no secrets loaded, totaal falls back to 8.
        uit.add(new Quest(
                Component.translatable("gui.guhs.safari.tracker.naam.geheimpjes"),
                Component.translatable("gui.guhs.safari.tracker.geheimpjes", n, totaal),
                n >= totaal));
        return uit;
    }

    static Component vermomd(CompoundTag stand) {
        String s = stand.getCompoundOrEmpty("Quests").getStringOr("vermomde_guh", "");
        // Maps the stored state to the number found so far. Any other value, including "klaar" and
        // the empty default, gives -1.
        int gevonden = switch (s) { case "gevraagd" -> 0; case "1" -> 1; case "2" -> 2; default -> -1; };
        if (gevonden < 0) return null;               // nog niet begonnen (of klaar — die quest is geen regel meer)
        // The found count indexes PLEKKEN to name the next place, so PLEKKEN needs at least three
        // entries. For example, one find looks up PLEKKEN.get(1).
        String waar = VermomdeGuh.PLEKKEN.get(gevonden).soort();
        return Component.translatable("gui.guhs.safari.tracker.vermomd", gevonden, VermomdeGuh.PLEKKEN.size(),
                Component.translatable("gui.guhs.safari.tracker.waar." + waar));
    }

    static Component olifant(CompoundTag stand) {
        CompoundTag q = stand.getCompoundOrEmpty("Quests");
        String s = q.getStringOr("vahe_olifant", "");
        if (s.equals("dieet")) {
            // Eaten foods are stored comma-separated. An empty string splits into a single empty
            // entry, which matches no food, so every DIEET key is still listed.
            List<String> gegeten = List.of(q.getStringOr("vahe_olifant_dieet", "").split(","));
            MutableComponent nog = Component.empty();
            int k = 0;
            for (String eten : VaheOlifant.DIEET.keySet()) {
                if (gegeten.contains(eten)) continue;
                // k counts the foods already appended, so the separator goes before every food
                // except the first.
                if (k++ > 0) nog.append(", ");
                nog.append(Component.translatable("gui.guhs.safari.olifant." + eten));
            }
            return Component.translatable("gui.guhs.safari.tracker.dieet", nog);
        }
        if (s.equals("loopband")) {
            int rondes;
            // A missing or invalid lap count reads as 0 and is shown against a fixed target of 5.
            try { rondes = Integer.parseInt(q.getStringOr("vahe_olifant_ren", "0")); }
            catch (NumberFormatException e) { rondes = 0; }
            return Component.translatable("gui.guhs.safari.tracker.loopband", rondes, 5);
        }
        // Andere standen geven geen regel.
        return null;
    }

    static int geheimpjes(CompoundTag stand) {
        // Counts the keys in the "Geheimpjes" compound as stored, without checking them against
        // the secrets loaded in QuestData.
        return stand.getCompoundOrEmpty("Geheimpjes").keySet().size();
    }

    static int totaal() {
        int n = QuestData.get().geheimpjes.size();
        return n > 0 ? n : 8;   // geen geheimpjes geladen: uitgaan van acht
    }
}
