package nl.qualero.guhs.feature.vliegdroom;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.band.Band;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Het rookguh-parcours zelf: ringen in volgorde, tijd meten, beloond —
 * bij de eerste keer met een diploma, en daarna bij een nieuwe persoonlijke
 * tijd met wat droomzand (eens per dag).
 *
 * Beste tijd, diploma en record-dag staan in de NBT van {@link GuhQuests#saved}.
 */
public final class VliegParcours {

    /** Beste tijd in ticks. */
    public static final String BESTE = "guhs_vlieg_beste";
    /** Diploma binnen? */
    public static final String DIPLOMA = "guhs_vlieg_diploma";
    /** Laatste record-dag — voor maar één extra handje zand per dag. */
    public static final String DAG = "guhs_vlieg_dag";

    /** Na zoveel ticks zonder nieuwe ring geldt de ronde als kwijt (45 s). */
    public static final int KWIJT = 20 * 45;

    /** Droomzand bij het eerste diploma. */
    public static final int DIPLOMA_ZAND = 15;
    /** Zand voor een nieuw record — per dag maar één keer. */
    public static final int RECORD_ZAND = 6;

    /** Deel van de straal dat als binnen de ring telt. */
    static final double BINNEN = 0.95D;

    /**
     * Tracks one player's run. volgende is the index of the next ring; start is the server tick
     * when ring 0 was passed.
     */
    static final class Ronde {
        int volgende;
        long start;
        /** Laatste keer dat er iets gebeurde — voor de kwijt-timeout. */
        long laatste;
    }

    public enum Stap { NIETS, BEGIN, RING, KLAAR, KWIJT }

    /** Lopende rondes per speler. */
    private static final Map<UUID, Ronde> RONDES = new ConcurrentHashMap<>();

    private VliegParcours() {}

    /**
     * Verwerk één positie zonder wereld: kijkt of de volgende ring gehaald is
     * en geeft de stap die er net gezet is.
     */
    public static Stap stap(UUID wie, Vec3 pos, long nu, List<Vec3> midden, List<Double> straal) {
        // A run idle for more than KWIJT ticks is dropped before this position is checked, so the
        // player has to start again from ring 0.
        Ronde r = RONDES.get(wie);
        if (r != null && nu - r.laatste > KWIJT) {
            RONDES.remove(wie);
            return Stap.KWIJT;
        }

        // With no run, only ring 0 counts, and passing it starts the run. midden and straal must
        // have the same length.
        int i = r == null ? 0 : r.volgende;
        if (i >= midden.size() || pos.distanceTo(midden.get(i)) > straal.get(i) * BINNEN) return Stap.NIETS;

        if (r == null) {
            r = new Ronde();
            r.start = nu;
            RONDES.put(wie, r);
        }
        r.laatste = nu;
        r.volgende = i + 1;
        // Passing the last ring ends the run. With only one ring, the first pass is KLAAR with
        // time 0.
        if (r.volgende >= midden.size()) {
            RONDES.remove(wie);
            laatsteTijd.put(wie, nu - r.start);
            return Stap.KLAAR;
        }
        // The first ring reports BEGIN; later rings report RING.
        return i == 0 ? Stap.BEGIN : Stap.RING;
    }

    /** Tijd van de laatste 'stap() == KLAAR' voor deze speler. */
    private static final Map<UUID, Long> laatsteTijd = new ConcurrentHashMap<>();

    /**
     * Returns 0 for a player who never finished.
     */
    public static long tijd(UUID wie) {
        return laatsteTijd.getOrDefault(wie, 0L);
    }

    /** Aantal gehaalde ringen — voor de terugmelding ("ring 2 van 5"). */
    public static int volgende(UUID wie) {
        Ronde r = RONDES.get(wie);
        return r == null ? 0 : r.volgende;
    }

    /** Parcours gestopt. */
    public static void stop(UUID wie) {
        RONDES.remove(wie);
    }

    // --- de motor: tikt de rookguh-passagier door de ringen ---

    /**
     * Verwerkt één tick voor een berijder. Aangeroepen uit {@link DroomRookguhEntity#tick}.
     */
    static void tick(ServerPlayer p, ServerLevel level) {
        VliegPlekken.Plekken plekken = VliegPlekken.get();
        if (plekken.ringen().isEmpty()) return;

        // Ringen staan in eilandruimte; omzetten naar wereldcoördinaten.
        List<Vec3> midden = plekken.ringen().stream()
            .map(r -> VliegPlekken.vlieg(r.midden())).toList();
        List<Double> straal = plekken.ringen().stream()
            .map(VliegPlekken.Ring::straal).toList();
        long nu = level.getServer().getTickCount();
        // Raised 0.9 so the check is made from about the player's middle, not their feet.
        Stap s = stap(p.getUUID(), p.position().add(0.0D, 0.9D, 0.0D), nu, midden, straal);

        int n = midden.size();
        switch (s) {
            case BEGIN, RING -> {
                // The run is still in RONDES here, because only KLAAR and KWIJT remove it.
                p.sendOverlayMessage(Component.translatable("gui.guhs.vliegdroom.ring",
                        volgende(p.getUUID()), n, tekstTijd(nu - RONDES.get(p.getUUID()).start))
                    .withStyle(ChatFormatting.AQUA));
                level.playSound(null, p.blockPosition(), SoundEvents.NOTE_BLOCK_CHIME.value(),
                    SoundSource.PLAYERS, 0.8F, 0.8F + 0.6F * volgende(p.getUUID()) / n);
            }
            case KLAAR -> klaar(p, level, tijd(p.getUUID()));
            case KWIJT -> p.sendOverlayMessage(Component.translatable("gui.guhs.vliegdroom.kwijt")
                .withStyle(ChatFormatting.GRAY));
            default -> {}
        }

        if (nu % 5 == 0) { // een cirkel deeltjes rond de nog te nemen ring, langzaam draaiend
            // Clamped to the last ring. With no run, volgende is 0, so ring 0 is shown.
            Vec3 m = midden.get(Math.min(volgende(p.getUUID()), n - 1));
            double r = straal.get(Math.min(volgende(p.getUUID()), n - 1));
            for (int k = 0; k < 10; k++) {
                // Ten points 36° apart, turning 0.05 rad per tick, drawn in the x/y plane at 70%
                // of the radius.
                double a = 2.0D * Math.PI * k / 10.0D + nu * 0.05D;
                // Sent only to this player.
                level.sendParticles(p, ParticleTypes.END_ROD, true, false,
                    m.x + Math.cos(a) * r * 0.7D, m.y + Math.sin(a) * r * 0.7D, m.z,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    /**
     * Parcours klaar: de tijd nakijken, melden en zo nodig belonen.
     * Geeft terug wat er gebeurde.
     */
    public static Uitkomst klaar(ServerPlayer p, ServerLevel level, long ticks) {
        CompoundTag saved = GuhQuests.saved(p);
        // With no best time stored, MAX_VALUE makes the first finish always a record.
        int beste = saved.getIntOr(BESTE, Integer.MAX_VALUE);
        boolean record = ticks < beste;
        Uitkomst uit = Uitkomst.KLAAR;
        if (record) saved.putInt(BESTE, (int) ticks);

        // The first finish earns the diploma instead of the record reward, though the best time is
        // still stored.
        if (!saved.getBooleanOr(DIPLOMA, false)) {
            saved.putBoolean(DIPLOMA, true);
            geef(p, new ItemStack(VliegdroomFeature.DIPLOMA.get()));
            geef(p, droomzand(DIPLOMA_ZAND));
            p.sendSystemMessage(Component.translatable("gui.guhs.vliegdroom.diploma", tekstTijd(ticks))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
            uit = Uitkomst.DIPLOMA;
        } else if (record) {
            // Prijs is record-gebonden: eens per dag.
            long dag = Band.dag(level.getServer());
            // At most one record reward per Band.dag value; MIN_VALUE stands for "never".
            if (saved.getLongOr(DAG, Long.MIN_VALUE) != dag) {
                saved.putLong(DAG, dag);
                geef(p, droomzand(RECORD_ZAND));
                p.sendSystemMessage(Component.translatable("gui.guhs.vliegdroom.record_beloning", tekstTijd(ticks))
                    .withStyle(ChatFormatting.GOLD));
                uit = Uitkomst.RECORD_BELONING;
            } else {
                p.sendSystemMessage(Component.translatable("gui.guhs.vliegdroom.record", tekstTijd(ticks))
                    .withStyle(ChatFormatting.GOLD));
                uit = Uitkomst.RECORD;
            }
        } else {
            p.sendSystemMessage(Component.translatable("gui.guhs.vliegdroom.klaar",
                tekstTijd(ticks), tekstTijd(beste)).withStyle(ChatFormatting.AQUA));
        }
        level.playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP,
            SoundSource.PLAYERS, 0.7F, 1.3F);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, p.getX(), p.getY() + 1.0D, p.getZ(),
            20, 0.8D, 0.6D, 0.8D, 0.05D);
        return uit;
    }

    /** Wat een voltooide ronde opleverde. */
    public enum Uitkomst { KLAAR, DIPLOMA, RECORD, RECORD_BELONING }

    /** Ticks als "4,3 s" (seconden met tienden, komma als scheiding). */
    public static String tekstTijd(long ticks) {
        // Example: 86 ticks gives 4 s and (6 / 2) = 3 tenths, shown as "4,3 s".
        return String.format(Locale.ROOT, "%d,%d s", ticks / 20L, (ticks % 20L) / 2L);
    }

    static ItemStack droomzand(int n) {
        Item zand = BuiltInRegistries.ITEM
            .getOptional(Identifier.parse("guhs:droomzand")).orElse(null);
        // If the item is not registered, this returns EMPTY, which geef() skips.
        return zand == null ? ItemStack.EMPTY : new ItemStack(zand, n);
    }

    private static void geef(ServerPlayer p, ItemStack stack) {
        // Whatever does not fit in the inventory is dropped at the player.
        if (!stack.isEmpty() && !p.getInventory().add(stack)) {
            p.drop(stack, false);
        }
    }
}
