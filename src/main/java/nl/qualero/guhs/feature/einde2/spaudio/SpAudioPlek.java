package nl.qualero.guhs.feature.einde2.spaudio;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.bouwbikinibodem.Leegtemist;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaal;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Sluiers;
import nl.qualero.guhs.network.ModNetworking;

/**
 * Bepaalt <b>waar</b> de speler zich bevindt voor de sponsguh-muziek — de
 * Bikinibodem, schelpenstad of de loopgraaf.
 *
 * <p>Puur serverwerk: {@link #gebied(ServerPlayer)} leest de positie van de
 * speler tegen de bestaande markeringen (koepel, doos, randen). Eens per
 * seconde en alleen in een guhseinde-wereld ({@link GuheindeFeature#isGuheinde}).
 * Verandert het gebied, dan krijgt alleen die speler een
 * {@link SpAudioPayloads.Plek}-pakketje.
 */
public final class SpAudioPlek {

    /** De koepel van de Bikinibodem. */
    public static final String BIKINIBODEM = "bikinibodem";

    /** De doos van schelpenstad. */
    public static final String SCHELPENSTAD = "schelpenstad";

    /** De loopgraaf binnen schelpenstad. */
    public static final String LOOPGRAAF = "loopgraaf";

    /**
     * Order of the suggestions for /audio plek, and the only area names forceer accepts from the
     * command.
     */
    public static final List<String> GEBIEDEN = List.of(BIKINIBODEM, SCHELPENSTAD, LOOPGRAAF);

    /** Hoe vaak de plek getest wordt (in ticks). */
    public static final int INTERVAL = 20;

    /** Zoveel blokken wordt de doos van schelpenstad vergroot. */
    public static final int RAND = 8;

    /**
     * Last area sent per player. A missing entry (first tick, after logout or a dimension change)
     * makes the next werkBij always send.
     */
    private static final Map<UUID, String> GEBIED = new ConcurrentHashMap<>();

    /** Forceringen (/audio plek) overleven de positieloop — tot de speler eraf gaat. */
    private static final Map<UUID, String> GEFORCEERD = new ConcurrentHashMap<>();

    private SpAudioPlek() {
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener(SpAudioPlek::onPlayerTick);
        // Vertrekt de speler, dan vergeten we zijn plek, forcering en audiotoestand.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            GEBIED.remove(e.getEntity().getUUID());
            GEFORCEERD.remove(e.getEntity().getUUID());
            SpAudio.vergeet(e.getEntity().getUUID());
        });
        // Na een wereldwissel wordt het gebied opnieuw bepaald en gemeld.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent e) -> GEBIED.remove(e.getEntity().getUUID()));
        // Bij een wereldwissel of dood wordt de sponsguh-audio van de speler stil.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent e) -> {
            // A dimension change silences the player's audio at once; the area itself is re-sent
            // on the next check.
            if (e.getEntity() instanceof ServerPlayer p) {
                SpAudio.stilVoor(p);
            }
        });
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                SpAudio.stilVoor(p);
            }
        });
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // Uitsmeren: niet alle spelers in dezelfde tick.
        if ((p.level().getGameTime() + p.getId()) % INTERVAL != 0L) {
            return;
        }
        // E.g. entity id 5 with INTERVAL 20 is checked at game times 15, 35, 55, and so on.
        werkBij(p);
    }

    /**
     * Ververs het gebied van {@code p} tegen de wereld (of de forcering) en
     * meld een verandering. Geeft het
     * verse gebied terug ({@code ""} = geen).
     */
    public static String werkBij(ServerPlayer p) {
        // A forcing wins over the world, including "" from "geen".
        String dwang = GEFORCEERD.get(p.getUUID());
        String nu = dwang != null ? dwang : gebied(p);
        // put returns the previous area, or null when there is none, so the first call always
        // counts as a change.
        String was = GEBIED.put(p.getUUID(), nu);
        // The packet and SpAudio are notified only on an actual change, not every check.
        if (!nu.equals(was)) {
            ModNetworking.sendTo(p, new SpAudioPayloads.Plek(nu));
            SpAudio.gebiedVeranderd(p, nu);
        }
        return nu;
    }

    /** Het laatst bekende gebied van {@code p}, zonder te rekenen ({@code ""} = geen). */
    public static String gebiedNu(ServerPlayer p) {
        return GEBIED.getOrDefault(p.getUUID(), "");
    }

    /**
     * Forceer het gebied van {@code p} ({@code null} = los de forcering, terug
     * naar de wereld) — voor /audio plek.
     */
    static void forceer(ServerPlayer p, @Nullable String gebied) {
        if (gebied == null) {
            GEFORCEERD.remove(p.getUUID());
        } else {
            GEFORCEERD.put(p.getUUID(), gebied);
        }
        werkBij(p);
    }

    /** Het muziekgebied waar {@code p} nú in de wereld staat ({@code ""} = geen). */
    public static String gebied(ServerPlayer p) {
        // Outside a guhseinde world the answer is always "".
        if (!(p.level() instanceof ServerLevel wereld) || !GuheindeFeature.isGuheinde(wereld)) {
            return "";
        }
        BlockPos pos = p.blockPosition();
        // Without this, gebied(boolean…) returns "" regardless of position.
        boolean open = SpVerhaal.open(p) || Sluiers.passeert(p);
        boolean koepel = Plekken.bekend(wereld, BIKINIBODEM) && Leegtemist.inKoepel(wereld, pos);
        // Schelpenstad: de vergrote doos, en daarbinnen de loopgraaf. De koepel wint.
        boolean bikini = false;
        boolean graaf = false;
        // Schelpenstad is only tested outside the dome, so the dome wins where the two overlap.
        if (!koepel && Plekken.bekend(wereld, SCHELPENSTAD)) {
            BoundingBox b = Plekken.doos(wereld, SCHELPENSTAD);
            BlockPos o = Plekken.oorsprong(wereld, SCHELPENSTAD);
            // Both the box and the origin must exist. The box is grown by RAND (8) blocks on every
            // side.
            if (b != null && o != null && b.inflatedBy(RAND).isInside(pos)) {
                bikini = true;
                // X relative to the origin, e.g. x 110 with origin x 100 gives 10.
                graaf = inLoopgraaf(pos.getX() - o.getX());
            }
        }
        return gebied(koepel, bikini, graaf, open);
    }

    /**
     * Het zuivere besluit — testbaar zonder wereld. Zonder {@code open} is er
     * geen sponsguh-muziek.
     */
    public static String gebied(boolean inKoepel, boolean inSchelpenstad, boolean inLoopgraaf, boolean open) {
        if (!open) {
            return "";
        }
        if (inKoepel) {
            return BIKINIBODEM;
        }
        if (inSchelpenstad) {
            return inLoopgraaf ? LOOPGRAAF : SCHELPENSTAD;
        }
        return "";
    }

    /**
     * Ligt {@code lokaalX} (ten opzichte van de oorsprong van schelpenstad) in de
     * loopgraaf? De grenzen komen uit de markeringen {@code loopgraaf_rand_*};
     * bestaan die niet, dan is het nooit de loopgraaf.
     */
    static boolean inLoopgraaf(int lokaalX) {
        Plekken.Plek w = Plekken.plek(SCHELPENSTAD, "loopgraaf_rand_west");
        Plekken.Plek e = Plekken.plek(SCHELPENSTAD, "loopgraaf_rand_oost");
        if (w == null || e == null) {
            return false;
        }
        // Marker order does not matter and both bounds are inclusive. E.g. west 3 and oost -2 give
        // the range -2..3.
        int a = Math.min(w.pos().getX(), e.pos().getX());
        int z = Math.max(w.pos().getX(), e.pos().getX());
        return lokaalX >= a && lokaalX <= z;
    }
}
