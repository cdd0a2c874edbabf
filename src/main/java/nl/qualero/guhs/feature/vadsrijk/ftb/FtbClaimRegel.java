package nl.qualero.guhs.feature.vadsrijk.ftb;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/// De claim-poort: claimen in de vadsrijk-dimensie wordt geweigerd, daarbuiten mag het gewoon.
/// [#weiger] is de in-game-gate die de speler er kort over meldt.
@SuppressWarnings({ "PMD.ExcessiveImports", "PMD.ImmutableField" })
public final class FtbClaimRegel {

    /// De vertaalsleutel van de melding die je krijgt als je een claim in de vadsrijk-wereld
    /// probeert te maken.
    public static final String MELDING = "vadsrijk.ftb.claim.vadsrijk";
    /// Minimaal aantal ticks tussen twee meldingen aan dezelfde speler.
    static final int STIL = 40;
    // Game tick of each player's last message, by UUID. Entries are only removed by vergeet.
    private static final Map<UUID, Long> GEMELD = new ConcurrentHashMap<>();
    /// Het aantal geweigerde claim-pogingen sinds het opstarten.
    public static int geweigerd;

    private FtbClaimRegel() {
    }

    /// Mag deze speler claimen waar hij nu is? `null` (geen speler) mag altijd.
    public static boolean magClaimen(@Nullable ServerPlayer p) {
        return p == null || magClaimenIn(p.level().dimension());
    }

    /// Mag er geclaimd worden in wereld `dim`? Overal behalve in `Vadsrijk.DIM`.
    public static boolean magClaimenIn(ResourceKey<Level> dim) {
        return dim != Vadsrijk.DIM;
    }

    /// De in-game-gate: `true` = geweigerd (meld er kort over, hooguit eens per [#STIL] ticks);
    /// `false` = claimen mag hier, doe niks.
    public static boolean weiger(@Nullable ServerPlayer p) {
        if (magClaimen(p)) {
            return false;
        }
        // Counts every refusal, including those whose message is suppressed.
        FtbClaimRegel.geweigerd++;
        // p is non-null here, because magClaimen lets null through.
        long nu = p.level().getGameTime();
        Long vorig = GEMELD.get(p.getUUID());
        // Also message when the stored time is later than now, so a clock that went back cannot
        // keep a player silent. With STIL 40 and a last message at tick 100, tick 130 stays silent
        // and tick 140 messages again.
        if (vorig == null || nu - vorig >= STIL || nu < vorig) {
            GEMELD.put(p.getUUID(), nu);
            p.sendSystemMessage(Component.translatable(MELDING).withStyle(ChatFormatting.GOLD));
            p.level().playSound(null, p.blockPosition(), SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.PLAYERS, 0.6f, 0.8f);
        }
        return true;
    }

    /// Vergeet de stilhoudkaart.
    public static void vergeet() {
        // Afterwards the next refusal messages each player at once.
        GEMELD.clear();
    }
}
