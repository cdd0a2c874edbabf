package nl.qualero.guhs.feature.guhwinter.tekenen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Verwijzing naar een opgeslagen tekening, met de naam van de maker erbij zodat het
 * item een naam heeft zonder dat we in de opslag moeten duiken.
 */
public record TekeningRef(UUID id, String maker) {
    /**
     * A missing maker decodes as "?", the same default Tekening uses for maker_naam.
     */
    public static final Codec<TekeningRef> CODEC = RecordCodecBuilder.create(i -> i.group(
        UUIDUtil.STRING_CODEC.fieldOf("id").forGetter(TekeningRef::id),
        Codec.STRING.optionalFieldOf("maker", "?").forGetter(TekeningRef::maker)
    ).apply(i, TekeningRef::new));

    /**
     * The maker name is limited to 64 characters on the network, so a longer name cannot be sent.
     */
    public static final StreamCodec<ByteBuf, TekeningRef> STREAM_CODEC =
        StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, TekeningRef::id,
            ByteBufCodecs.stringUtf8(64), TekeningRef::maker,
            TekeningRef::new
        );
}
