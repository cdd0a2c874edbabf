package nl.qualero.guhs.feature.vadsrijk.zone9.rijdieren;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRollen;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Aankleden;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Stand;

/**
 * De rijdieren van zone 9: de Pompoenkoets en het Voorleesboek, en de
 * koppeling van quests en NPC's naar het geven ervan.
 */
public final class Z9Rijdieren {

    private Z9Rijdieren() {
    }

    /** De rijdieren van zone 9. */
    public static final List<RijdierSoort> SOORTEN = List.of(
            RijdierSoort.POMPOENKOETS,
            RijdierSoort.VOORLEESBOEK);

    /**
     * Guards registreer so repeated calls add no second source or model.
     */
    private static boolean klaar;

    static void register() {
        registreer();
        // The cast gives the method reference its target type for the ACTIES map.
        QuestMotor.ACTIES.put("z9_rijdier", (BiConsumer<ServerPlayer, String>) Z9Rijdieren::actie);
        NpcRollen.koppelMet("z9_rijdier", Z9Rijdieren::actie);
        // Eens per seconde een tip voor wie op een zone 9 rijdier met eigenaar zit.
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            Player speler = e.getEntity();
            // Fires on one fixed tick in every 20, about once per second on the server only.
            if (speler instanceof ServerPlayer p && p.tickCount % 20 == 17) {
                Entity voertuig = p.getVehicle();
                if (voertuig instanceof RijdierEntity r && SOORTEN.contains(r.soort()) && r.eigenaar() != null)
                    Tips.toon(p, "vadsrijk.z9rijdier.tip." + r.soort().id());
            }
        });
    }

    /**
     * Eenmalig: per soort een eigen uiterlijkbron zonder garderobe, en een
     * eigen model met zithoogte.
     */
    public static void registreer() {
        if (klaar)
            return;
        klaar = true;
        for (RijdierSoort soort : SOORTEN) {
            Uiterlijk.zonderGarderobe(soort);
            Aankleden.SOORT_BRON.put(soort, Uiterlijk.Bron.api("z9_" + soort.id()));
        }
        Uiterlijk.eigenModel(RijdierSoort.POMPOENKOETS, "",
                RijdierSoort.POMPOENKOETS.zit, -0.21);
        Uiterlijk.eigenModel(RijdierSoort.VOORLEESBOEK, "",
                RijdierSoort.VOORLEESBOEK.zit, -0.87);
    }

    /** De soort bij dit id, of null als het geen zone 9 rijdier is. */
    @Nullable
    public static RijdierSoort soort(String id) {
        RijdierSoort s = RijdierSoort.van(id);
        // An id RijdierSoort knows but that is not a zone 9 species still gives null.
        return s != null && SOORTEN.contains(s) ? s : null;
    }

    /** Questactie: geeft het genoemde rijdier, of logt een onbekende naam. */
    static void actie(ServerPlayer speler, String naam) {
        // Null becomes empty and case and outer spaces are ignored; the warning logs the raw name.
        RijdierSoort s = soort(naam == null ? "" : naam.trim().toLowerCase(Locale.ROOT));
        if (s == null)
            LogUtils.getLogger().warn("z9_rijdier: unknown mount '{}'", naam);
        else
            geef(speler, s);
    }

    /**
     * Geeft de soort; het Voorleesboek alleen als alle slotregels gehaald
     * zijn of je het al hebt. Geeft terug of het gelukt is.
     */
    public static boolean geef(ServerPlayer speler, RijdierSoort soort) {
        // Owners pass even without all slotregels, so giving it again never fails on this check.
        if (soort == RijdierSoort.VOORLEESBOEK && !Z9Stand.alle(speler)
                && !Rijdieren.heeft(speler, soort)) {
            EcoUtil.zeg(speler, "vadsrijk.z9rijdier.nog_slotregels", Z9Stand.aantal(speler), 13);
            return false;
        }
        return Rijdieren.geef(speler, soort);
    }
}
