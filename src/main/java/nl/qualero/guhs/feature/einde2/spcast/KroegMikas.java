package nl.qualero.guhs.feature.einde2.spcast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.quest.GuhQuests;

/** 
 * De Mika's van de Schelpenstad-kroeg, met hun animatietabel.

 */
public enum KroegMikas {
    /**
     * Each entry is "name:duration"; all five rows share the same table.
     */
    KROEG_BARMAN_MIKA("praat:24", "kijk_op:0", "slaap:0"),
    KROEG_UITSMIJTER_MIKA("praat:24", "kijk_op:0", "slaap:0"),
    STOERE_MIKA("praat:24", "kijk_op:0", "slaap:0"),
    STOERE_MIKA_2("praat:24", "kijk_op:0", "slaap:0"),
    SLAPENDE_MIKA("praat:24", "kijk_op:0", "slaap:0");

    /** Voorvoegsel van de praatje-sleutels: PRAATJE + kind + "." + index.*/
    public static final String PRAATJE = "gui.guhs.einde2_sp_cast.praatje.";

    public final GuhNpcEntity.Kind kind;
    private final List<String> animaties;
    private final int[] duren;

    /** Bij praten: speelt praat en zegt een van twee praatjes.*/
    public static final NpcRole ROL = new NpcRole() {
        @Override
        public void talk(GuhNpcEntity npc, ServerPlayer player) {
            npc.speel("praat");
            // nextInt(2) picks index 0 or 1, for example PRAATJE + kind id + ".1".
            GuhQuests.say(player, npc, PRAATJE + npc.getKind().id() + "." + npc.level().getRandom().nextInt(2));
        }
    };

    KroegMikas(String... samen) {
        // The constant's name must match a GuhNpcEntity.Kind constant, or valueOf throws while the
        // enum initialises.
        kind = GuhNpcEntity.Kind.valueOf(name());
        // Splits at the first ':'; every entry needs one, and the part after it must parse as an
        // int.
        this.animaties = Arrays.stream(samen).map(koppel -> koppel.substring(0, koppel.indexOf(':'))).toList();
        this.duren = Arrays.stream(samen).mapToInt(koppel -> Integer.parseInt(koppel.substring(koppel.indexOf(':') + 1))).toArray();
    }

    /** De rij voor dit soort, of null.*/
    @Nullable
    public static KroegMikas rij(GuhNpcEntity.Kind soort) {
        for (KroegMikas r : values()) {
            // Null for kinds outside the kroeg.
            if (r.kind == soort) {
                return r;
            }
        }
        return null;
    }

    /** De NPC-soorten van de kroeg.*/
    public static List<GuhNpcEntity.Kind> kinds() {
        List<GuhNpcEntity.Kind> uit = new ArrayList<>();
        for (KroegMikas r : values()) {
            uit.add(r.kind);
        }
        return uit;
    }

    public List<String> animaties() {
        return animaties;
    }

    /** De duur van de animatie, of -1 als de rij haar niet heeft.*/
    public int duur(String naam) {
        int i = animaties.indexOf(naam);
        // Names and durations share their index; with a duplicate name the first one wins.
        return i < 0 ? -1 : duren[i];
    }
}
