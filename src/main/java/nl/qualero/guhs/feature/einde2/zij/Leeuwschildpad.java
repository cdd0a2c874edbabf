package nl.qualero.guhs.feature.einde2.zij;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.castschurk.CastWezen;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.world.GuhTime;

/**
 * Zij-verhaal van de Leeuwschildpad: de schildpad op z'n eiland wekken, z'n vraag beantwoorden,
 * hem kaas-knabbels offeren voor de zegenschub, en daarna dagelijks z'n wijsheid horen.
 * Met de zegenschub vangt het eiland je op als je in de Guheinde onder de bodem valt.
 */
public final class Leeuwschildpad {

    static final String Q = "quest.guhs.einde2_zij.schildpad.";
    static final String S = "leeuwschildpad_eiland";

    /** Sleutel van het vraag-gesprek met de schildpad. */
    static final String SLEUTEL_VRAAG = "einde2_zij_schildpad_vraag";

    /** Saved-data-sleutel: de dag (`GuhTime.day`) waarop je de wijsheid van het eiland al vroegt. */
    static final String DAG = "guhs_einde2_zij_schildpad_dag";

    /** Hoogte boven de wereldbodem waaronder de vangst ingrijpt. */
    public static final int VANG_ONDER = 0;

    /** Laatste veilige plek per speler, om na een val naar terug te zetten. */
    private static final Map<UUID, Vec3> VEILIG = new ConcurrentHashMap<>();
    /** Speltijd van de laatste vangst per speler. */
    private static final Map<UUID, Long> GEVANGEN = new ConcurrentHashMap<>();
    /** Of de speler de vorige tick op de zegen-plek stond. */
    private static final Map<UUID, Boolean> OP_POOT = new ConcurrentHashMap<>();

    private Leeuwschildpad() {}

    /** De `Verhaallijn` van de Leeuwschildpad. */
    static Verhaallijn ln() {
        return ZijLijnen.SCHILDPAD;
    }

    /** De kaas-knabbels die de schildpad als offer vraagt. */
    static Item knabbel() {
        return ModItems.KAAS_KNABBELS.get();
    }

    // --- Registratie ---

    /** Klik-handler op het wezen en de antwoord-keuzes van het vraag-gesprek. */
    static void register() {
        CastWezen.BIJ_KLIK.add(Leeuwschildpad::klik);
        Praat.luister(SLEUTEL_VRAAG, Leeuwschildpad::antwoord);
    }

    /** Wekt de schildpad op het schild (stap 0) en stelt de vraag zodra je op de zegen-plek stapt (stap 1). */
    static void tick(ServerPlayer speler) {
        int stap = ln().stap(speler);
        if (stap > 1) return; // de zegen is al verleend
        var kopie = ZijPlek.bij(speler, S, 4);
        if (kopie == null) {
            // Leaving the island clears the state, so the first step onto the spot after coming
            // back counts as a new step-on.
            OP_POOT.remove(speler.getUUID());
            return;
        }
        // Stap 0: op het schild staan begint de lijn.
        if (stap == 0 && kopie.bij("schild_top", speler.position(), 4.5)) {
            ln().begin(speler);
            if (ln().verder(speler, 0)) {
                Zij.geluid(speler, SoundEvents.SNIFFER_SNIFFING, 1.0f, 0.4f);
                Zij.geluid(speler, SoundEvents.TURTLE_AMBIENT_LAND, 1.0f, 0.5f);
                Zij.stem(speler, naam(), "quest.guhs.einde2_zij.schildpad.kietel");
                Zij.hint(speler, "quest.guhs.einde2_zij.schildpad.hint.poot");
            }
            return;
        }
        // Stap 1: alleen bij het opstappen op de zegen-plek, niet zolang je er blijft staan.
        boolean op = kopie.bij("zegen_plek", speler.position(), 2.5);
        // put returns the previous tick's state. A null or false value counts as "not standing
        // there", so the question fires once on stepping onto the spot and not again until the
        // player steps off and back on.
        Boolean vorige = OP_POOT.put(speler.getUUID(), op);
        if (stap == 1 && op && !Boolean.TRUE.equals(vorige)) {
            CastWezen kop = kop(speler.level(), kopie);
            if (kop != null) {
                kop.zetAnimatie("ontwaak");
                vraag(speler, kop);
            } else {
                Zij.stem(speler, naam(), "quest.guhs.einde2_zij.schildpad.slaap");
            }
        }
    }

    private static void vraag(ServerPlayer speler, Entity kop) {
        Zij.geluid(speler, SoundEvents.TURTLE_AMBIENT_LAND, 1.0f, 0.4f);
        Praat.scene(speler, SLEUTEL_VRAAG, List.of(
                        new Praat.Regel(kop, "quest.guhs.einde2_zij.schildpad.naam", "quest.guhs.einde2_zij.schildpad.wakker.1"),
                        new Praat.Regel(kop, "quest.guhs.einde2_zij.schildpad.naam", "quest.guhs.einde2_zij.schildpad.wakker.2"),
                        new Praat.Regel(kop, "quest.guhs.einde2_zij.schildpad.naam", "quest.guhs.einde2_zij.schildpad.vraag")),
                new Praat.Optie(1, "quest.guhs.einde2_zij.schildpad.antwoord.1"),
                new Praat.Optie(2, "quest.guhs.einde2_zij.schildpad.antwoord.2"),
                new Praat.Optie(3, "quest.guhs.einde2_zij.schildpad.antwoord.3"));
    }

    private static void antwoord(ServerPlayer speler, Entity kop, int vorm) {
        // Ignores answers outside 1..3 and answers given outside step 1, so a late or repeated
        // choice is not counted twice.
        if (vorm < 1 || vorm > 3 || ln().stap(speler) != 1) return;

        ln().teller(speler, "keuze", vorm);
        Zij.stem(speler, naam(), "quest.guhs.einde2_zij.schildpad.wijs." + vorm);
        // Na het antwoord vraagt de schildpad om het offer.
        if (ln().verder(speler, 1)) {
            Zij.stem(speler, naam(), "quest.guhs.einde2_zij.schildpad.offer");
            Zij.hint(speler, "quest.guhs.einde2_zij.schildpad.hint.knabbel");
        }
    }

    // --- Klik-handlers ---

    static boolean klik(CastWezen wezen, ServerPlayer speler) {
        // Returns false for any other creature or for one outside this island, and true for every
        // click it handles.
        if (!wezen.wie().equals("leeuwschildpad_guh") || !Zij.plek(wezen).startsWith(S + "/")) return false;
        int stap = ln().stap(speler);
        ZijPlek.Kopie kopie = ZijPlek.bij(speler.level(), wezen.blockPosition(), S, 32);
        switch (stap) {
            case 0 -> Zij.stem(speler, naam(), "quest.guhs.einde2_zij.schildpad.slaap");
            case 1 -> {
                if (kopie == null || !kopie.bij("zegen_plek", speler.position(), 2.5))
                    Zij.stem(speler, naam(), "quest.guhs.einde2_zij.schildpad.kom_op_poot");
                else
                    vraag(speler, wezen);
            }
            case 2 -> {
                ItemStack hand = speler.getItemInHand(InteractionHand.MAIN_HAND);
                if (!hand.is(knabbel())) {
                    Zij.stem(speler, naam(), "quest.guhs.einde2_zij.schildpad.offer_nog");
                    Zij.hint(speler, "quest.guhs.einde2_zij.schildpad.hint.knabbel");
                } else if (kopie == null || !kopie.bij("zegen_plek", speler.position(), 3.5)) {
                    Zij.stem(speler, naam(), "quest.guhs.einde2_zij.schildpad.kom_op_poot");
                } else {
                    hand.shrink(1);
                    zegen(speler, wezen, kopie);
                }
            }
            default -> wijsheid(speler);
        }
        return true;
    }

    /** Speelt de zegen-scene (als dat kan) en geeft daarna eenmalig de zegenschub. */
    private static void zegen(ServerPlayer speler, CastWezen kop, ZijPlek.Kopie kopie) {
        BlockPos anker = kopie.pos("zegen_plek");
        kop.zetAnimatie("praat");
        Runnable klaar = () -> {
            // The reward only runs when verder(speler, 2) returns true.
            if (ln().verder(speler, 2)) {
                kop.zetAnimatie("zegen");
                ZijEvents.later(60, () -> kop.zetAnimatie("idle"));
                Zij.eenmalig(ln(), speler, "zegen", new ItemStack(E2ZijFeature.ZEGENSCHUB.get()));
                speler.level().sendParticles(ParticleTypes.TOTEM_OF_UNDYING, speler.getX(), speler.getY() + 1, speler.getZ(), 60, 0.6, 0.8, 0.6, 0.3);
                Zij.geluid(speler, SoundEvents.PLAYER_LEVELUP, 0.8f, 0.8f);
                Zij.stem(speler, naam(), "quest.guhs.einde2_zij.schildpad.klaar");
            }
        };
        // Zonder anker, tijdens een andere scene of als de scene niet start: meteen afronden.
        if (anker == null || Cutscenes.bezig(speler) || !Cutscenes.speel(speler, ZijScenes.ZEGEN, anker, Rotation.NONE, s -> klaar.run())) {
            klaar.run();
        }
    }

    /** Eén wijsheid per speldag, gekozen uit acht op basis van de dag. */
    private static void wijsheid(ServerPlayer speler) {
        long dag = GuhTime.day(speler.level());
        CompoundTag saved = GuhQuests.saved(speler);
        // When no day is stored, the default -1 differs from any non-negative day, so the first
        // visit always speaks.
        if (saved.getLongOr(DAG, -1L) == dag) {
            Zij.stem(speler, naam(), "quest.guhs.einde2_zij.schildpad.morgen");
            return;
        }
        // The day is stored before speaking, so a second click on the same day gets the "morgen"
        // line.
        saved.putLong(DAG, dag);
        // floorMod keeps the index in 0..7 even for a negative day. Day 13 gives 5, and so does
        // day -3.
        Zij.stem(speler, naam(), "quest.guhs.einde2_zij.schildpad.dagwijsheid." + Math.floorMod(dag, 8));
    }

    /** Het schildpad-wezen bij de `kop`-markering van het eiland, of null. */
    private static CastWezen kop(ServerLevel level, ZijPlek.Kopie kopie) {
        BlockPos pos = kopie.pos("kop");
        return pos == null ? null : Zij.wezen(level, Vec3.atCenterOf(pos), "leeuwschildpad_guh", 12);
    }

    static String naam() {
        return "quest.guhs.einde2_zij.schildpad.naam";
    }

    // --- Eiland-vangst ---

    /** Onthoudt de laatste veilige plek en zet spelers met een zegenschub terug als ze onder de bodem vallen. */
    static void vang(ServerPlayer speler) {
        // The catch only works in the Guheinde and skips spectators and creative players.
        if (speler.level().dimension() != GuheindeFeature.GUHEINDE || speler.isSpectator() || speler.isCreative()) return;
        UUID id = speler.getUUID();
        // Elke tien ticks op vaste grond geldt als veilige plek.
        if (speler.onGround() && speler.tickCount % 10 == 0
                && !speler.level().getBlockState(speler.blockPosition().below()).isAir()) {
            VEILIG.put(id, speler.position());
        }

        // With VANG_ONDER 0 the catch starts at or below the world bottom. For example, with minY
        // -64 it starts at y ≤ -64.
        if (speler.getY() > speler.level().getMinY() + VANG_ONDER) return;
        // The player only needs a zegenschub in the inventory. The catch does not use it up.
        if (GuhQuests.count(speler, E2ZijFeature.ZEGENSCHUB.get()) <= 0) return;

        long nu = speler.level().getGameTime();
        Long laatst = GEVANGEN.get(id);
        // The 60-tick cooldown matches the 60-tick slow falling given below.
        if (laatst != null && nu - laatst < 60L) return; // niet vaker dan eens per 60 ticks

        // The time is stamped before the teleport, so a second call within the cooldown skips even
        // if this catch fails.
        GEVANGEN.put(id, nu);

        Vec3 terug = VEILIG.get(id);
        ServerLevel level = speler.level();
        if (terug == null) {
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 72, 0);
            // Fallback when no safe spot was recorded: the top of column (72, 0), but never lower
            // than minY + 64. With minY -64 that floor is y 0, which covers a column that is all
            // void.
            terug = new Vec3(72.5, Math.max(y, level.getMinY() + 64), 0.5);
        }

        // The empty flag set makes the coordinates absolute. The extra 0.5 lifts the player above
        // the saved floor.
        speler.teleportTo(level, terug.x, terug.y + 0.5, terug.z, Set.of(), speler.getYRot(), speler.getXRot(), true);
        speler.setDeltaMovement(Vec3.ZERO);
        // Flags the zeroed velocity so it is sent to the client, which otherwise keeps falling
        // with its old momentum.
        speler.hurtMarked = true;
        // Without this, the fall distance built up in the void would be applied as damage on
        // landing.
        speler.resetFallDistance();
        speler.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, false, true));

        level.sendParticles(ParticleTypes.END_ROD, terug.x, terug.y + 1, terug.z, 40, 0.5, 1.0, 0.5, 0.05);
        Zij.geluid(speler, SoundEvents.TURTLE_AMBIENT_LAND, 1.0f, 0.5f);
        speler.sendOverlayMessage(Component.translatable(Q + "gevangen").withStyle(ChatFormatting.AQUA));
    }

    /** Ruimt de per-speler-gegevens op. */
    static void vergeet(UUID id) {
        VEILIG.remove(id);
        GEVANGEN.remove(id);
        OP_POOT.remove(id);
    }
}
