package rs.weather.radar.foreca.model;

import kotlinx.serialization.Decoder;
import kotlinx.serialization.Encoder;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.SerialDescriptor;
import kotlinx.serialization.internal.SerialClassDescImpl;
import kotlinx.serialization.json.JsonInput;
import kotlinx.serialization.json.JsonObject;

/**
 * Reads one of the radar server's JSON answers from its tree, for the Retrofit converter; keys the
 * model does not know are skipped. The client only reads these answers, so nothing is written.
 */
abstract class JsonTreeSerializer<T> implements KSerializer<T> {
    private final SerialDescriptor descriptor;

    JsonTreeSerializer(String name) {
        descriptor = new SerialClassDescImpl(name);
    }

    abstract T read(JsonObject json);

    @Override
    public SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public T deserialize(Decoder decoder) {
        return read(((JsonInput) decoder).decodeJson().getJsonObject());
    }

    @Override
    public T patch(Decoder decoder, T old) {
        return deserialize(decoder);
    }

    @Override
    public void serialize(Encoder encoder, T value) {
        throw new UnsupportedOperationException(descriptor.getName() + " is only read");
    }
}
