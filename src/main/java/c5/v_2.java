package c5;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.internal.bind.JsonTreeWriter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import java.io.IOException;

public abstract class v_2<T> {
    public abstract T b(JsonReader reader) throws IOException;
    public abstract void d(JsonWriter writer, T value) throws IOException;

    /**
     * Serializes value into an in-memory tree through d. An IOException from d is rethrown wrapped
     * in JsonIOException, so callers see no checked exception.
     */
    public final JsonElement c(T value) {
        try {
            JsonTreeWriter buffer = new JsonTreeWriter();
            d(buffer, value);
            return buffer.get();
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
    }

    /**
     * Returns a wrapper that maps a null token to null on read and writes null for a null value on
     * write. Every other case goes to this adapter.
     */
    public final v_2<T> a() {
        return new v_2<T>() {
            @Override
            public T b(JsonReader reader) throws IOException {
                if (reader.peek() == JsonToken.NULL) {
                    // Consumes the null token so the reader moves past it before returning.
                    reader.nextNull();
                    return null;
                }
                return v_2.this.b(reader);
            }
            @Override
            public void d(JsonWriter writer, T value) throws IOException {
                if (value == null) {
                    writer.nullValue();
                } else {
                    v_2.this.d(writer, value);
                }
            }
        };
    }
}
