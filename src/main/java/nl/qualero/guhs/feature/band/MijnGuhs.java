package nl.qualero.guhs.feature.band;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.knabbelvelden.KnabbelveldenData;
import nl.qualero.guhs.quest.GuhNummers;
import nl.qualero.guhs.taal.Tekst;

/** "Mijn guhs": de lijst van je band, je guhs en je vadsjes, met waar ze zijn. */
public final class MijnGuhs {

    private MijnGuhs() {}

    /**
     * De momentopname voor het scherm: {@code Guhs} en {@code Vadsjes}, elk met id, nummer, naam,
     * plek, uiterlijk en hartjes. Wie in de wolkjes is of met pensioen in de knabbelvelden staat
     * ontbreekt. {@code melding} mag null zijn.
     */
    public static CompoundTag snapshot(ServerPlayer p, @Nullable Component melding) {
        MinecraftServer s = p.level().getServer();
        KnabbelveldenData velden = KnabbelveldenData.get(s);
        CompoundTag root = new CompoundTag();
        if (melding != null) Tekst.put(root, "Melding", melding);
        ListTag guhs = new ListTag();
        ListTag vadsjes = new ListTag();
        for (BandData.Rec r : BandData.get(s).van(p.getUUID())) {
            if (r.dood || velden.vind(p.getUUID(), r.id) != null) continue;
            CompoundTag t = new CompoundTag();
            t.putString("Id", r.id.toString());
            t.putInt("Nr", r.guh ? GuhNummers.nummer(s, p.getUUID(), r.id) : 0);
            t.putString("Soort", r.soort);
            Tekst.put(t, "Naam", r.weergave());
            Tekst.put(t, "Plek", GuhVolger.tekst(r.plek));
            t.put("Looks", r.looks.copy());
            t.putInt("Hartjes", r.hartjes);
            (r.guh ? guhs : vadsjes).add(t);
        }
        root.put("Guhs", guhs);
        root.put("Vadsjes", vadsjes);
        return root;
    }
}
