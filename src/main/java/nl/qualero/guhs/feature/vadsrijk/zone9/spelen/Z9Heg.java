package nl.qualero.guhs.feature.vadsrijk.zone9.spelen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Deuren;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Ids;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.SpelBlok;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Dag;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Plek;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Taak;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Vraag;

/**
 * De doorgangen in de heg. Een klik op een veer zet je aan de andere kant van de heg:
 * van buiten naar binnen pas als je ver genoeg bent, van binnen naar buiten altijd.
 * Binnen liggen de dutkussens, waarop je de droom van vandaag te horen krijgt.
 */
public final class Z9Heg {

    /** Aantal doorgangen in de heg. */
    public static final int MUREN = 3;

    /** Aantal dromen. */
    public static final int DROMEN = 14;

    /** De veren: per doorgang een buiten en een binnen, plus de uitgang. */
    private static final List<String> VEREN = new ArrayList<>();

    static {
        // Order: buiten 1, binnen 1 and so on up to MUREN, then the exit. That makes 7 ids.
        for (int k = 1; k <= MUREN; k++) {
            VEREN.add(buiten(k));
            VEREN.add(binnen(k));
        }
        VEREN.add("z9_02_uitgang"); // leidt naar buiten bij de eerste doorgang
    }

    private Z9Heg() {}

    static String buiten(int k) {
        return "z9_02_heg_" + k;
    }

    static String binnen(int k) {
        return "z9_02_heg_" + k + "_binnen";
    }

    static void init() {
        // The nearest feather is searched from one block below the bottom centre of the clicked
        // block.
        SpelBlok.KLIKS.put(SpelBlok.Soort.KIETEL, (p, pos, st) ->
                kietel(p, Vec3.atBottomCenterOf(pos).subtract(0, 1, 0)));
        SpelBlok.KLIKS.put(SpelBlok.Soort.DUTKUSSEN, (p, pos, st) -> dutje(p));
        for (int k = 1; k <= MUREN; k++) {
            Vec3 a = Z9Plek.van(buiten(k));
            Vec3 b = Z9Plek.van(binnen(k));
            // A door is only added when both anchors exist. It reaches 2 past both in x, is 1
            // narrower at each side in z, and is 2 high. For example a=(10,64,0), b=(14,64,6)
            // spans (8,64,1) to (16,66,5).
            if (a != null && b != null) {
                Z9Deuren.voeg("z9_doornheg_" + k,
                        BlockPos.containing(Math.min(a.x, b.x) - 2, a.y, Math.min(a.z, b.z) + 1),
                        BlockPos.containing(Math.max(a.x, b.x) + 2, a.y + 2, Math.max(a.z, b.z) - 1),
                        "klik op de veer in de heg (van binnen altijd vrij)", true);
            }
        }
    }

    /** Klik op een veer: door de heg naar binnen of naar buiten. */
    public static boolean kietel(ServerPlayer p, Vec3 v) {
        // Only feathers within 6 blocks count.
        String id = Z9Plek.dichtst(v, 6, VEREN);
        if (id == null || p.isSpectator()) {
            return false;
        }
        // Riders must dismount first.
        if (p.isPassenger()) {
            Z9Taak.balk(p, "afstappen");
            return false;
        }
        if (id.equals("z9_02_uitgang")) {
            naar(p, buiten(1));
            Z9Taak.balk(p, "heg.uit");
            return true;
        }
        // Reads a single digit after the prefix, so this only holds for doorways 1 to 9.
        int k = id.charAt("z9_02_heg_".length()) - '0';
        // Going from inside to outside is never gated.
        if (id.endsWith("_binnen")) {
            naar(p, buiten(k));
            Z9Taak.balk(p, "heg.uit");
            return true;
        }
        // Only the way in needs this progress check.
        if (!Z9Dag.vanaf(p, "z9_do1_zzz")) {
            Z9Taak.balk(p, "heg.nog");
            return false;
        }
        naar(p, binnen(k));
        Z9Taak.balk(p, "heg." + k);
        return true;
    }

    private static void naar(ServerPlayer p, String id) {
        Vec3 v = Z9Plek.nodig(id);
        boolean uit = !id.endsWith("_binnen");
        // Yaw 0 outside and 180 inside.
        Z9Taak.zetNeer(p, v, uit ? 0 : 180); // binnen kijk je de andere kant op dan buiten
        giechel(p);
    }

    private static void giechel(ServerPlayer p) {
        Z9Taak.level(p).playSound(null, p.blockPosition(), SoundEvents.AZALEA_LEAVES_BREAK,
                SoundSource.BLOCKS, 1, 1.2F);
        Z9Taak.geluid(p, SoundEvents.NOTE_BLOCK_CHIME, 0.7F, 1.6F + p.getRandom().nextFloat() * 0.3F);
        Z9Taak.level(p).sendParticles(ParticleTypes.CHERRY_LEAVES,
                p.getX(), p.getY() + 1, p.getZ(), 14, 0.5, 0.7, 0.5, 0.02);
    }

    /** Een dutje op een dutkussen: de verteller vertelt de droom van vandaag. */
    public static boolean dutje(ServerPlayer p) {
        // Progress is checked before magNiet, so its message wins.
        if (!Z9Dag.na(p, Z9Ids.LAATSTE.get("doorn"))) {
            Z9Taak.balk(p, "dutje.nog");
            return false;
        }
        String nee = Z9Taak.magNiet(p);
        if (nee != null) {
            Z9Taak.balk(p, Component.translatable(nee));
            return false;
        }
        // 50 ticks, 2.5 seconds, without ambient flag or visible particles.
        p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 50, 0, false, false));
        Z9Taak.geluid(p, SoundEvents.AMETHYST_BLOCK_CHIME, 0.8F, 0.6F);
        Z9Dag.gespeeld(p, "dutje");
        Z9Vraag.vertel(p, "vadsrijk.npc.verteller", List.of(
                "vadsrijk.z9spelen.dutje.begin",
                "vadsrijk.z9spelen.droom." + droom(),
                "vadsrijk.z9spelen.dutje.wakker"));
        return true;
    }

    /** De droom van vandaag. */
    public static int droom() {
        // The dream key ends in this value. Every value it can return needs a
        // vadsrijk.z9spelen.droom translation.
        return Z9Dag.vandaag("droom", DROMEN);
    }
}
