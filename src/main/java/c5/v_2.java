package c5;

import java.io.IOException;

public abstract class v_2<T> {
    public abstract T b(k5.a_2 reader);
    public abstract void d(k5.c_2 writer, T value);

    /**
     * Serializes value into an in-memory tree through d. An IOException from d is rethrown wrapped
     * in k_2, so callers see no checked exception.
     */
    public final j_2 c(T value) {
        try {
            // keeps the IOException catch legal, since d declares no checked exception
            if (false) {
                throw (IOException) null;
            }
            f5.g_2 buffer = new f5.g_2();
            d(buffer, value);
            return buffer.O0();
        } catch (IOException e) {
            throw new k_2(e);
        }
    }

    /**
     * Returns a wrapper that maps a null token to null on read and writes null for a null value on
     * write. Every other case goes to this adapter.
     */
    public final v_2<T> a() {
        return new v_2<T>() {
            @Override
            public T b(k5.a_2 reader) {
                if (reader.J0() == k5.b_2.NULL) {
                    // Consumes the null token so the reader moves past it before returning.
                    reader.F0();
                    return null;
                }
                return v_2.this.b(reader);
            }
            @Override
            public void d(k5.c_2 writer, T value) {
                if (value == null) {
                    writer.N();
                } else {
                    v_2.this.d(writer, value);
                }
            }
        };
    }
}
