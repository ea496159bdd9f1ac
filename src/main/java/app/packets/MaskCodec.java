package app.packets;

/** Registry id 36, known by its id only. */
public final class MaskCodec extends IdOnlyCodec {
}
