package nl.qualero.guhs.feature.park.plek;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.verhaal.Duwtje;
import nl.qualero.guhs.feature.wereld.Bezetting;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.registry.ModSounds;
import nl.qualero.guhs.storage.GuhSavedData;

/**
 * <p><b>Mika op het bankje.</b></p>
 *
 * <p>Geef je hem kaasknabbels, dan is hij blij en gaat hij even later weg. In {@link Weg}
 * wordt bijgehouden op welke dag dat was, zodat hij die dag niet op het bankje terugkomt.</p>
 *
 * <p>Wie te dicht bij hem staat, wordt weggeduwd.</p>
 */
public final class MikaBankje implements NpcRole {

    /** Voorvoegsel van Mika's vertaalsleutels. */
    private static final String Q = "quest.guhs.parkb.mika.";

    /** roleData-sleutel: de game-time waarop Mika vertrekt. */
    public static final String WEG_OM = "parkb_weg_om";

    /** Aantal mok-zinnen. */
    public static final int ZINNEN = 4;

    /** Ticks tussen het knabbelen en het vertrek (~2,5 s). */
    public static final int VERTREK = 50;

    /** Hoe dicht je naast Mika moet komen om geduwd te worden. */
    public static final double TE_DICHT = 1.35;

    /** Ticks tussen twee duwen voor dezelfde speler. */
    public static final int DUW_PAUZE = 60;

    /** Per speler de laatste keer dat hij geduwd werd. {@code UUID → game-time}. */
    private static final Map<UUID, Long> GEDUWD = new HashMap<>();

    @Override
    public void talk(GuhNpcEntity npc, ServerPlayer p) {
        // Once a departure time is set, talking does nothing, so a second snack is never eaten and
        // the departure time is never pushed back.
        if (npc.roleData.contains(WEG_OM)) return;

        ItemStack hand = p.getMainHandItem();
        // Only the main hand counts; snacks held in the off hand get a grumble line instead.
        if (hand.is(ModItems.KAAS_KNABBELS.get())) {
            blij(npc, p, hand);
            return;
        }
        // Picks one of the keys mok0 to mok3.
        GuhQuests.say(p, npc, Q + "mok" + p.getRandom().nextInt(4));
        npc.level().playSound(null, npc.blockPosition(), ModSounds.GUH_AMBIENT.get(),
                SoundSource.NEUTRAL, 0.6f, 0.6f);
    }

    /** Mika eet de knabbel, is blij en gaat na {@link #VERTREK} ticks weg. */
    public static void blij(GuhNpcEntity npc, ServerPlayer p, ItemStack knabbel) {
        ServerLevel level = (ServerLevel) npc.level();
        knabbel.consume(1, p);

        GuhQuests.say(p, npc, Q + "blij");
        level.playSound(null, npc.blockPosition(), ModSounds.GUH_EAT.get(),
                SoundSource.NEUTRAL, 1.0f, 1.1f);
        level.playSound(null, npc.blockPosition(), ModSounds.GUH_HAPPY.get(),
                SoundSource.NEUTRAL, 1.0f, 1.3f);
        level.sendParticles(ParticleTypes.HEART, npc.getX(), npc.getY() + 1.0, npc.getZ(),
                8, 0.4, 0.3, 0.4, 0.05);
        // Adds a small upward hop; hurtMarked makes the server send the new velocity so clients
        // see the hop.
        npc.setDeltaMovement(npc.getDeltaMovement().add(0, 0.4, 0));
        npc.hurtMarked = true;

        // For example, fed at game time 1000, he leaves at 1050 once tick sees the time has
        // passed.
        npc.roleData.putLong(WEG_OM, level.getGameTime() + VERTREK);
        // Records today under his key so maak skips him for the rest of the day; the structure key
        // must be built exactly as in maak.
        Weg.get(level).zet(sleutel(level, npc), DuivenOma.dag(level));

        GuhAdvancements.grant(p, "parkb_mika_blij");
    }

    @Override
    public void tick(GuhNpcEntity npc) {
        if (!(npc.level() instanceof ServerLevel level)) return;

        // Al besloten te gaan: na een pauzetje echt weg.
        if (npc.roleData.contains(WEG_OM)) {
            // A missing value reads as 0, so he leaves on the next tick.
            if (level.getGameTime() >= npc.roleData.getLongOr(WEG_OM, 0L)) {
                vertrek(level, npc);
            }
            // A leaving Mika pushes nobody.
            return;
        }

        // Maar eens per tien ticks naar spelers kijken.
        if (((npc.tickCount + npc.getId()) % 10) != 0) return;

        // Grows 1.35 blocks sideways and only 0.5 up and down.
        AABB bak = npc.getBoundingBox().inflate(TE_DICHT, 0.5, TE_DICHT);
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, bak)) {
            if (p.isSpectator() || !Duwtje.mag(p)) continue;
            // Een laatste duw die in de toekomst ligt (de klok is teruggezet) telt niet als pauze.
            Long laatst = GEDUWD.get(p.getUUID());
            // Pushed at 1000, the same player can be pushed again from 1060. A stored time later
            // than now fails the last test, so the push goes ahead.
            if (laatst != null && level.getGameTime() - laatst < DUW_PAUZE
                    && level.getGameTime() >= laatst) continue;
            // Stored before the push, so a player is pushed at most once per pause.
            GEDUWD.put(p.getUUID(), level.getGameTime());

            duw(npc, p);
        }
    }

    /** Duwt een speler die te dicht naast Mika staat bij hem vandaan. */
    public static void duw(GuhNpcEntity npc, ServerPlayer p) {
        // Dismounts first so the push moves the player, not the vehicle.
        if (p.isPassenger()) p.stopRiding();
        // The direction runs from Mika to the player, so the player is pushed away.
        Duwtje.duw(p, p.position().subtract(npc.position()), 0.7);
        GuhQuests.say(p, npc, Q + "duw");
        npc.level().playSound(null, npc.blockPosition(), ModSounds.GUH_AMBIENT.get(),
                SoundSource.NEUTRAL, 0.8f, 0.5f);
    }

    /** Laat Mika verdwijnen en meldt dat aan spelers in de buurt. */
    static void vertrek(ServerLevel level, GuhNpcEntity npc) {
        level.sendParticles(ParticleTypes.POOF, npc.getX(), npc.getY() + 0.5, npc.getZ(),
                12, 0.3, 0.3, 0.3, 0.02);
        level.sendParticles(ParticleTypes.HEART, npc.getX(), npc.getY() + 1.0, npc.getZ(),
                4, 0.3, 0.2, 0.3, 0.0);
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class,
                npc.getBoundingBox().inflate(16))) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.parkb.mika.weg")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        // Discarded last, because the particles and the search above use his position.
        npc.discard();
    }

    /**
     * Mika's sleutel in {@link Weg}: de bezettingstag als hij die al heeft, anders een tag
     * op de parkstructuur, en zonder structuur een sleutel op zijn blokpositie.
     */
    static String sleutel(ServerLevel level, Entity npc) {
        String tag = npc.getPersistentData().getStringOr("guhs_bezetting", "");
        // An existing park tag wins. The structure tag comes next, and the block position is only
        // a fallback.
        if (tag.startsWith("parkb_mika@")) return tag;
        StructureStart start = Bezetting.start(level, "knabbelpark", npc.blockPosition());
        return start != null ? Bezetting.tag("parkb_mika", start)
                : "parkb_mika#" + npc.blockPosition().asLong();
    }

    /**
     * Zet Mika op het bankje via {@link PlekB#zitNpc}, tenzij hij vandaag al weg is.
     *
     * @return de nieuwe NPC, of {@code null} als hij vandaag al geknabbeld heeft.
     */
    @Nullable
    static GuhNpcEntity maak(ServerLevel level, Vec3 plek, Rotation draai) {
        StructureStart start = Bezetting.start(level, "knabbelpark", BlockPos.containing(plek));
        // Outside a park structure there is no key to check, so he always spawns.
        if (start != null && Weg.get(level).weg(Bezetting.tag("parkb_mika", start), DuivenOma.dag(level))) {
            return null;
        }
        return PlekB.zitNpc(level, GuhNpcEntity.Kind.MOKMIKA, plek, 0f, draai);
    }

    /** Per sleutel de dag waarop Mika vertrok. */
    public static class Weg extends SavedData {
        public static final SavedDataType<Weg> TYPE = GuhSavedData.tagType(
                "parkb_mika_weg", Weg::new, Weg::load, Weg::save);

        private final Map<String, Long> dagen = new HashMap<>();

        public static Weg get(ServerLevel level) {
            // The first call creates an empty record.
            return level.getDataStorage().computeIfAbsent(TYPE);
        }

        public boolean weg(String sleutel, long dag) {
            Long d = dagen.get(sleutel);
            // Only the exact same day counts; any other day means he is back.
            return d != null && d == dag;
        }

        public void zet(String sleutel, long dag) {
            dagen.put(sleutel, dag);
            // Marks the data dirty so the change is written to disk.
            setDirty();
        }

        /** Zet alle Mika's terug; geeft het aantal gewiste sleutels. */
        public int allesTerug() {
            int n = dagen.size();
            dagen.clear();
            setDirty();
            return n;
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            CompoundTag d = new CompoundTag();
            dagen.forEach(d::putLong);
            tag.put("Dagen", d);
            return tag;
        }

        private static Weg load(CompoundTag tag) {
            Weg w = new Weg();
            CompoundTag d = tag.getCompoundOrEmpty("Dagen");
            // A missing value reads as -1.
            for (String k : d.keySet()) w.dagen.put(k, d.getLongOr(k, -1L));
            return w;
        }
    }
}
