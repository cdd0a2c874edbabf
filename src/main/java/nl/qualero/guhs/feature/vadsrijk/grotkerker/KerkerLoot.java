package nl.qualero.guhs.feature.vadsrijk.grotkerker;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.ambacht.Materialen;
import nl.qualero.guhs.feature.vadsrijk.ambacht.NodeSoort;
import nl.qualero.guhs.feature.vadsrijk.bazenboek.Bazenboek;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.ZonePools;
import nl.qualero.guhs.feature.vadsrijk.vint.RijdierBuit;

/** Kisten voor eind- en tussenbazen, plus de pet-rol.
 *  - Eind-kist:       2 stukken, ertsen, soms een zone-kern, pet-rol en rijdier-rol.
 *  - Tussenbaas-kist: 1 stuk, ertsen; geen kern, geen pet-rol.
 * Pet-rol: 6% per eind-clear, met een pech-teller per grot; bij de pity-grens is de pet zeker. */
public final class KerkerLoot {
    public static final int STUKKEN = 2;
    /** Epische kans per stuk (eerste grot-clear krijgt 'm in stuk 1 gegarandeerd). */
    public static final double EPISCH_KANS = 0.12;
    /** Kans op de zone-kern bij eind-kisten. */
    public static final double KERN_KANS = 0.25;
    /** Kans per eind-clear op de pet. */
    public static final double PET_KANS = 0.06;
    /** Pity: bij pech-teller ≥ dit gaat elke clear zeker. */
    public static final int PET_PITY = 25;
    public static final long TUSSEN_MUNTEN = 150L;

    /** Test-override voor de pet-worp; null = echte worp. Wordt na één rol gewist. */
    @Nullable
    static Double testPetRol;

    private KerkerLoot() {}

    static CompoundTag data(ServerPlayer sp) { return Spelers.data(sp).extra("grotkerker"); }

    /** Eind-baas verslagen: de eind-kist. */
    public static LootTabel.Resultaat kist(GrotBaas baas, ServerPlayer speler) {
        // The level passed on is never below 1, even if the boss reports 0 or less.
        return kist(baas.grot(), Math.max(1, baas.mobLevel()), speler, true);
    }

    /** Eind-kist. {@code rolPet}: ook de pet- en rijdier-rol draaien. */
    public static LootTabel.Resultaat kist(String grot, int lv, ServerPlayer speler, boolean rolPet) {
        KerkerData.Kerker k = Kerkers.van(grot);
        // An unknown cave id falls back to zone 1 for pieces, ores, the core and the second result
        // value.
        int zone = k == null ? 1 : k.zone();
        RandomSource rng = speler.getRandom();
        List<ItemStack> buit = new ArrayList<>();
        // This is read before this clear is counted, so 0 means the player has never cleared this
        // cave.
        boolean eerste = GrotKerker.clears(speler, grot) == 0; // eerste clear van deze grot
        for (int i = 0; i < STUKKEN; i++) {
            BasisType basis = stukVoor(speler, zone);
            // A null base type skips this slot, so the chest can hold fewer than STUKKEN pieces.
            // In the rarity test below, && binds tighter than ||. On a first clear, slot 0 is epic
            // without drawing a random number, and later slots use the normal chance.
            if (basis == null) continue;
            // Eerste clear: eerste stuk gegarandeerd episch, anders de epische kans.
            Zeldzaamheid z = (eerste && i == 0 || rng.nextDouble() < EPISCH_KANS)
                    ? Zeldzaamheid.EPISCH : Zeldzaamheid.ZELDZAAM;
            buit.add(Rollen.stack(Rollen.rol(basis, lv, z, rng)));
        }
        // Ertsen van de zone (hoogstens zone 5), 3-5 stuks.
        List<Materialen.Materiaal> ertsen = Materialen.van(NodeSoort.ERTS, Math.min(5, zone));
        // Ores are capped at zone 5, so zone 6 chests draw from the zone 5 ore list.
        if (!ertsen.isEmpty()) {
            Materialen.Materiaal m = ertsen.get(rng.nextInt(ertsen.size()));
            // The second argument is 1 in 30% of drops and 0 otherwise. The count is 3 plus 0 to
            // 2, so 3 to 5.
            ItemStack stapel = Materialen.stack(m.id(), rng.nextDouble() < 0.3 ? 1 : 0, 3 + rng.nextInt(3));
            if (!stapel.isEmpty()) buit.add(stapel);
        }
        // The size check keeps KERNEN.get(zone - 1) in range. The core chance is only drawn for
        // zones that have a core.
        if (zone <= Materialen.KERNEN.size() && rng.nextDouble() < KERN_KANS) {
            ItemStack kern = Materialen.stack(Materialen.KERNEN.get(zone - 1), 0, 1);
            if (!kern.isEmpty()) buit.add(kern);
        }
        // A cave without a boss definition gets neither the pet roll nor the mount roll.
        if (rolPet) {
            GrotBazen.Def def = GrotBazen.def(grot);
            if (def != null) {
                rolPet(speler, def);
                RijdierBuit.rol(speler, def.mountBron());
            }
        }
        // The second value grows with the square of the zone: zone 1 gives 700, zone 3 gives 3900
        // and zone 6 gives 14700.
        return new LootTabel.Resultaat(buit, 400L * zone * zone + 300L);
    }

    /** Tussen-baas: 1 stuk en wat ertsen. Geen kern, geen pet-rol. */
    public static LootTabel.Resultaat tussenKist(String grot, int lv, ServerPlayer speler) {
        KerkerData.Kerker k = Kerkers.van(grot);
        int zone = k == null ? 1 : k.zone();
        RandomSource rng = speler.getRandom();
        List<ItemStack> buit = new ArrayList<>();
        BasisType basis = stukVoor(speler, zone);
        if (basis != null)
            buit.add(Rollen.stack(Rollen.rol(basis, lv,
                    rng.nextDouble() < EPISCH_KANS ? Zeldzaamheid.EPISCH : Zeldzaamheid.ZELDZAAM, rng)));
        List<Materialen.Materiaal> ertsen = Materialen.van(NodeSoort.ERTS, Math.min(5, zone));
        if (!ertsen.isEmpty()) {
            Materialen.Materiaal m = ertsen.get(rng.nextInt(ertsen.size()));
            // Ore count here is 2 or 3, and the second argument is always 0.
            ItemStack stapel = Materialen.stack(m.id(), 0, 2 + rng.nextInt(2));
            if (!stapel.isEmpty()) buit.add(stapel);
        }
        // This is 150·zone² + 100: zone 1 gives 250 and zone 5 gives 3850.
        return new LootTabel.Resultaat(buit, 150L * zone * zone + 100L);
    }

    /** De pet-rol met pech-teller. True als de pet gegeven is. */
    public static boolean rolPet(ServerPlayer speler, GrotBazen.Def def) {
        // An owned pet is never rolled again, and its counter stays as it is.
        if (Huisdieren.heeft(speler, def.pet())) return false;
        String pechKey = def.grot() + ".petpech";
        int pech = data(speler).getIntOr(pechKey, 0);
        // Any test value is used for one roll and then cleared, even when pity decides the result
        // without it.
        double worp = testPetRol != null ? testPetRol : speler.getRandom().nextDouble();
        testPetRol = null;
        // Pity uses the counter from before this clear. After 25 misses the stored counter is 25,
        // so the 26th clear always gives the pet.
        if (!(pech >= PET_PITY || worp < PET_KANS)) {
            data(speler).putInt(pechKey, pech + 1);
            // A miss only happens while pech is below PET_PITY, so this is never negative. It is 0
            // when pech was 24, and the message then says the next clear is certain.
            int nog = Math.max(0, PET_PITY - (pech + 1));
            Component naam = Component.translatable("vadsrijk.huisdier." + def.pet() + ".naam");
            speler.sendSystemMessage((nog == 0
                    ? Component.translatable("vadsrijk.grotkerker.pet.mis.zeker",
                            naam, Math.round(PET_KANS * 100), pech + 1, PET_PITY)
                    : Component.translatable("vadsrijk.grotkerker.pet.mis.pech",
                            naam, Math.round(PET_KANS * 100), pech + 1, PET_PITY, nog))
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        // Raak of pity: teller wissen en de pet geven.
        data(speler).remove(pechKey);
        Huisdieren.geef(speler, def.pet(), 70);
        Bazenboek.petGekregen(speler, def.grot(), def.pet());
        speler.sendSystemMessage(Component.translatable("vadsrijk.grotkerker.zeldzaam",
                        Component.translatable("vadsrijk.huisdier." + def.pet() + ".naam"))
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        return true;
    }

    /** Huidige pech-teller voor de pet van deze grot. */
    public static int petPech(ServerPlayer speler, GrotBazen.Def def) {
        return data(speler).getIntOr(def.grot() + ".petpech", 0);
    }

    /** Schermdata: pech, pity en trefkans per pet die de speler nog niet heeft. */
    public static void schermData(ServerPlayer speler, CompoundTag uit) {
        CompoundTag petten = new CompoundTag();
        for (GrotBazen.Def def : GrotBazen.alle().values()) {
            if (Huisdieren.heeft(speler, def.pet())) continue;
            CompoundTag blok = new CompoundTag();
            // The shown counter is capped at the pity limit.
            blok.putInt("pech", Math.min(PET_PITY, petPech(speler, def)));
            blok.putInt("pity", PET_PITY);
            // 0.06 × 100 is rounded to the integer 6 for display.
            blok.putInt("kans", (int) Math.round(PET_KANS * 100));
            petten.put(def.pet(), blok);
        }
        uit.put("petpech", petten);
    }

    /** Basistype voor een stuk uit de zonepool van de klasse; null als er geen is. */
    @Nullable
    static BasisType stukVoor(ServerPlayer speler, int zone) {
        return ZonePools.stuk(
                zone, Spelers.data(speler).klasse, speler.getRandom());
    }
}
