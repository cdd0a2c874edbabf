package nl.qualero.guhs.feature.vadsrijk.zone9.spelen;

import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.kleding.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.kleding.KledingPayloads;
import nl.qualero.guhs.feature.vadsrijk.kleding.Kledingkast;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Effect;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Stop;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Taak;

/**
 * Tijdelijk een kostuum LENEN als {@link Z9Effect}: zolang het effect loopt
 * zien alle spelers het geleende uiterlijk, daarna gaat het eigen uiterlijk
 * weer rond. {@code leen:}-dingen lopen via de QuestMotor-actie {@link #ACTIE}.
 */
public class Z9Leen extends Z9Effect {
    /** per onderdeel de kandidaten: de eerste die past wordt gedragen. */
    private final List<List<String>> dingen;
    /**
     * A negative verf leaves the colour unchanged.
     */
    private final int verf;
    private final int seconden;

    /** prefix voor geleende dingen die via de {@link QuestMotor}-actie lopen. */
    static final String LEEN = "leen:";
    /** naam van de leen-actie in {@code QuestMotor.ACTIES}. */
    static final String ACTIE = "z9_leen";

    /** geleende dingen die op het hoofd zitten. */
    private static final Set<String> HOEDEN = Set.of(
            "leen:snavel", "leen:guhbinhoed", "leen:slaapmuts", "leen:papierenkroon");

    public Z9Leen(String id, int ticks, List<List<String>> dingen, int verf) {
        super(id, ticks, true);
        this.dingen = dingen;
        this.verf = verf;
        // Integer division: 90 ticks gives 4 seconds, and fewer than 20 ticks gives 0.
        this.seconden = ticks / 20;
    }

    /**
     * Het eigen uiterlijk met per kandidatenlijst de eerste die past:
     *
     *   - {@code leen:iets}  — maakt zijn plek vrij, alleen als de leen-actie bestaat;
     *   - een cosmetica-ding — komt op zijn eigen plek.
     *
     * Met {@code verf >= 0} wordt ook de kleur gezet.
     */
    static CompoundTag uiterlijk(ServerPlayer p, List<List<String>> dingen, int verf) {
        // Copied so that changing u never alters the player's own stored look.
        CompoundTag u = Kledingkast.uiterlijk(p).copy();
        for (List<String> kand : dingen) {
            for (String id : kand) {
                if (id.startsWith(LEEN)) {
                    // zonder leen-actie: door naar de volgende kandidaat
                    if (!QuestMotor.ACTIES.containsKey(ACTIE)) {
                        // Without the action, a leen: candidate is skipped and the next candidate
                        // in the same list can still fit.
                        continue;
                    }
                    // leen:zwanenvleugels clears the "rug" slot and the HOEDEN ids clear "hoofd".
                    // The leen: item then counts as the choice for this list.
                    u.remove(id.equals("leen:zwanenvleugels") ? "rug"
                            : (HOEDEN.contains(id) ? "hoofd" : ""));
                    break;
                }
                Cosmetica.Ding d = Cosmetica.van(id);
                if (d != null) {
                    // Later lists that use the same slot overwrite earlier ones.
                    u.putString(d.soort().keuze(), id);
                    break;
                }
            }
        }
        if (verf >= 0) {
            u.putInt("verf", verf);
        }
        return u;
    }

    @Override
    protected void aan(ServerPlayer p) {
        leen(p);
        stuur(p, uiterlijk(p, dingen, verf));
    }

    /** bij verlengen de lening opnieuw doorgeven. */
    @Override
    protected void verlengd(ServerPlayer p) {
        leen(p);
    }

    /** geeft elk {@code leen:}-ding met de duur in seconden door aan de leen-actie. */
    private void leen(ServerPlayer p) {
        BiConsumer<ServerPlayer, String> leen = QuestMotor.ACTIES.get(ACTIE);
        if (leen != null) {
            for (List<String> kand : dingen) {
                // Only the first candidate of each list is passed on. Example: "leen:snavel" for
                // 60 seconds becomes "snavel:60".
                if (kand.get(0).startsWith(LEEN)) {
                    leen.accept(p, kand.get(0).substring(LEEN.length()) + ":" + seconden);
                }
            }
        }
    }

    @Override
    protected boolean mag(ServerPlayer p) {
        if (!Z9Taak.inRijk(p.level())) {
            return false; // buiten het rijk stopt het effect
        }
        // het geleende uiterlijk steeds opnieuw naar iedereen sturen
        stuur(p, uiterlijk(p, dingen, verf));
        return true;
    }

    @Override
    protected void uit(ServerPlayer p, Z9Stop r) {
        BiConsumer<ServerPlayer, String> leen = QuestMotor.ACTIES.get(ACTIE);
        // "weg" is sent under the same condition as leen(): only when some list starts with a
        // leen: id.
        if (leen != null && dingen.stream().anyMatch(k -> k.get(0).startsWith(LEEN))) {
            leen.accept(p, "weg");
        }
        // het eigen uiterlijk weer naar iedereen
        Kledingkast.stuurUiterlijk(p);
    }

    private static void stuur(ServerPlayer p, CompoundTag u) {
        // Without a server there is no one to send to.
        if (p.level().getServer() == null) {
            return;
        }
        for (ServerPlayer x : p.level().getServer().getPlayerList().getPlayers()) {
            // A failed send to one player does not stop the others; players without a connection
            // are skipped.
            try {
                if (x.connection != null) {
                    PacketDistributor.sendToPlayer(x,
                            new KledingPayloads.Uiterlijk(p.getUUID(), u));
                }
            } catch (RuntimeException ignored) {
            }
        }
    }
}
