/*
 * Keeps a shared feeding total for a dome that grows through twelve levels, plus a per-player
 * tally with each player's last-seen name. A hand click with snacks goes through klik into voer,
 * which adds to the total, credits the player and raises the level for as long as the cumulative
 * cost of the next level is covered. Each new level runs vier, which gives every online player an
 * effect and a message. An empty-hand click shows the progress and the top five. The state is
 * saved as two numbers and a list of text entries, which laden parses back.
 */
package nl.qualero.guhs.feature.koepel;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import nl.qualero.guhs.feature.kamperen.KamperenFeature;
import nl.qualero.guhs.feature.vadskracht.MachineBlockEntity;

/**
 * De sterrenkoepel. Spelers voeren knabbels en de koepel groeit door twaalf laagjes; per speler
 * wordt bijgehouden hoeveel hij gevoerd heeft. Bij elk nieuw laagje krijgen alle spelers online
 * het uitgerust-effect.
 */
public class SterrenkoepelBlockEntity extends MachineBlockEntity implements KoepelBlock.KoepelMachine {
    /**
     * Cumulative total of everything fed; levelling never subtracts from it, so level costs are
     * compared against running sums.
     */
    private long gevoerd;
    /**
     * Current level, from 0 to 12; 12 means the dome is complete and feeding stops.
     */
    private int niveau;
    private final Map<UUID, Long> bijdragen = new HashMap<>();
    /**
     * Last name seen for each contributor, kept apart from the amounts so the scoreboard can show
     * names.
     */
    private final Map<UUID, String> namen = new HashMap<>();

    public SterrenkoepelBlockEntity(BlockPos pos, BlockState state) {
        super(KoepelFeature.STERRENKOEPEL_BE.get(), pos, state, 6, 0);
    }

    public int niveau() {
        return niveau;
    }

    public long gevoerd() {
        return gevoerd;
    }

    /** Samen nodig voor het volgende laagje (0 als het dak dicht is). */
    public long nogNodig() {
        // Sums the costs of levels 1 through niveau+1 and subtracts the fed total. For example, at
        // niveau 1 with costs 10 and 20 and gevoerd 25, the result is 30 - 25 = 5. A result of
        // zero or less means the next level is paid for.
        if (niveau >= 12) return 0;
        long som = 0;
        for (int n = 1; n <= niveau + 1; n++) som += KoepelGetallen.kostVoor(n);
        return som - gevoerd;
    }

    /** Voer knabbels; geeft hoeveel laagjes er nieuw groeiden. */
    public int voer(ServerPlayer wie, long knabbels) {
        // Non-positive amounts and a full dome are ignored, so the total cannot grow past the
        // final level.
        if (knabbels <= 0 || niveau >= 12) return 0;
        gevoerd += knabbels;
        // A null player still adds to the total but gets no scoreboard entry; repeated feeds by
        // the same UUID are summed by merge.
        if (wie != null) {
            bijdragen.merge(wie.getUUID(), knabbels, Long::sum);
            namen.put(wie.getUUID(), wie.getGameProfile().name());
        }
        int nieuw = 0;
        // A loop rather than a single check, because one large feed can cover several levels at
        // once, and each one is celebrated separately.
        while (niveau < 12 && nogNodig() <= 0) {
            niveau++;
            nieuw++;
            vier();
        }
        sync();
        return nieuw;
    }

    /** Een nieuw laagje: alle spelers online krijgen uitgerust en een bericht. */
    private void vier() {
        if (!(level instanceof ServerLevel sl)) return;
        // niveau has already been raised, so niveau - 1 is the zero-based index of the level that
        // was just completed.
        Component naam = Component.translatable("gui.guhs.koepel.koepel.beeld." + (niveau - 1));
        for (ServerPlayer p : sl.getServer().getPlayerList().getPlayers()) {
            // 20 * 60 * 10 = 12000 ticks, or ten minutes at 20 ticks per second, at amplifier 0
            // with the ambient and visible flags set.
            p.addEffect(new MobEffectInstance(KamperenFeature.UITGERUST, 20 * 60 * 10, 0, true, true));
            p.sendSystemMessage(Component.translatable("gui.guhs.koepel.koepel.nieuw", naam, niveau,
                    12).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        sl.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.5f, 1.2f);
        sl.sendParticles(ParticleTypes.END_ROD, worldPosition.getX() + 0.5, worldPosition.getY() + 2.5,
                worldPosition.getZ() + 1, 40, 1.2, 0.6, 1.2, 0.05);
    }

    public List<Map.Entry<String, Long>> scorebord() {
        List<Map.Entry<String, Long>> lijst = new ArrayList<>();
        for (Map.Entry<UUID, Long> e : bijdragen.entrySet())
            lijst.add(Map.entry(namen.getOrDefault(e.getKey(), "?"), e.getValue()));
        // Sorted by amount, highest first. Ties keep the HashMap iteration order, so their
        // relative order is not fixed.
        lijst.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        return lijst;
    }

    /** Voer met de hand; geeft true als afgehandeld. */
    @Override
    public boolean klik(ServerPlayer speler, ItemStack inHand) {
        if (inHand.isEmpty()) {
            speler.sendSystemMessage(Component
                    .translatable("gui.guhs.koepel.koepel.stand", niveau, 12, nogNodig())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            int plek = 1;
            for (Map.Entry<String, Long> e : scorebord()) {
                // Only the top five entries are shown; plek counts from 1 and is raised after each
                // line is printed.
                if (plek > 5) break;
                speler.sendSystemMessage(Component.literal("  " + plek++ + ". " + e.getKey() + ": " + e.getValue())
                        .withStyle(ChatFormatting.GRAY));
            }
            return true;
        }
        // A snack block is worth 9 and a single snack 1; anything else scores 0 and is passed on
        // as not handled.
        int waarde = MegaOvenBlockEntity.isKnabbelblok(inHand) ? 9
                : MegaOvenBlockEntity.isKnabbel(inHand) ? 1 : 0;
        if (waarde == 0) return false;
        // A full dome still consumes the click, but the items stay in the hand.
        if (niveau >= 12) {
            speler.sendOverlayMessage(
                    Component.translatable("gui.guhs.koepel.koepel.vol").withStyle(ChatFormatting.LIGHT_PURPLE));
            return true;
        }
        // The whole held stack is used up. For example, 5 snack blocks give 5 * 9 = 45.
        int n = inHand.getCount();
        inHand.shrink(n);
        voer(speler, (long) n * waarde);
        speler.sendOverlayMessage(Component
                .translatable("gui.guhs.koepel.koepel.gevoerd", (long) n * waarde, nogNodig())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        if (level instanceof ServerLevel sl)
            sl.sendParticles(ParticleTypes.WAX_ON, worldPosition.getX() + 0.5, worldPosition.getY() + 1.5,
                    worldPosition.getZ() + 1, 10, 0.8, 0.4, 0.8, 0.02);
        return true;
    }

    @Override
    protected boolean kanWerken() {
        // The level tells whether there is anything to animate; there is no other work to do.
        return niveau > 0; // steeds bezig zodra er een laagje is
    }

    @Override
    protected boolean isVol() {
        return false;
    }

    @Override
    protected void werk() {
    }

    @Override
    protected void clientTick() {
        // Draws particles only on every fifth game tick, and only while the base class reports the
        // machine as busy.
        if (!bezig() || level == null || level.getGameTime() % 5 != 0) return;
        for (int b = 0; b < niveau; b++) {
            // Each level gets a fixed twelfth of the circle, and the whole ring turns 0.002
            // radians per game tick.
            double hoek = (Math.PI * 2 * b / 12) + level.getGameTime() * 0.002;
            for (int s = 0; s < 3; s++) {
                // The three particles per level sit at radii 0.8, 1.15 and 1.5, each slightly
                // further round the circle. The middle one is raised by 0.2.
                double r = 0.8 + s * 0.35;
                double x = worldPosition.getX() + 0.5 + Math.cos(hoek + s * 0.25) * r;
                double z = worldPosition.getZ() + 1.0 + Math.sin(hoek + s * 0.25) * r;
                double y = worldPosition.getY() + 2.1 + (s % 2) * 0.2;
                level.addParticle(ParticleTypes.END_ROD, x, y, z, 0, 0.002, 0);
            }
        }
    }

    @Override
    public void vadsRegels(Consumer<Component> regels) {
        regels.accept(Component.translatable("gui.guhs.koepel.koepel.uitlezing", niveau, 12)
                .withStyle(ChatFormatting.GRAY));
    }

    @Override
    protected void opslaan(ValueOutput uit) {
        uit.putLong("Gevoerd", gevoerd);
        uit.putInt("Niveau", niveau);
        // Each contributor is stored as the text "uuid|amount|name"; a missing name is written as
        // "?".
        ValueOutput.TypedOutputList<String> lijst = uit.list("Bijdragen", Codec.STRING);
        for (Map.Entry<UUID, Long> e : bijdragen.entrySet())
            lijst.add(e.getKey() + "|" + e.getValue() + "|" + namen.getOrDefault(e.getKey(), "?"));
    }

    @Override
    protected void laden(ValueInput in) {
        gevoerd = in.getLongOr("Gevoerd", 0L);
        niveau = in.getIntOr("Niveau", 0);
        // Both maps are cleared first so that a reload replaces the contributors instead of
        // merging with them.
        bijdragen.clear();
        namen.clear();
        for (String regel : in.listOrEmpty("Bijdragen", Codec.STRING)) {
            // The limit of 3 keeps any "|" inside a name as part of that name.
            String[] d = regel.split("[|]", 3);
            try {
                UUID wie = UUID.fromString(d[0]);
                bijdragen.put(wie, Long.parseLong(d[1]));
                namen.put(wie, d.length > 2 ? d[2] : "?");
            } catch (RuntimeException ignored) {
            }
        }
    }
}
