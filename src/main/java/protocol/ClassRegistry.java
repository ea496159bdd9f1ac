package protocol;

import java.util.HashMap;
import java.util.Map;

import app.protocol.Codec;

/** Maps bearer type ids to the codec classes that create their messages. */
public class ClassRegistry {

    public final Map<Byte, Class<?>> classesById = new HashMap<>();

    protected void register(byte id, Class<?> codecClass) {
        classesById.put(id, codecClass);
    }

    /** A new codec for the id, or null when none is registered. */
    public Codec createCodec(byte id) {
        Class<?> codecClass = classesById.get(id);
        if (codecClass == null) {
            return null;
        }
        try {
            return (Codec) codecClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't create codec " + codecClass.getName(), e);
        }
    }
}
