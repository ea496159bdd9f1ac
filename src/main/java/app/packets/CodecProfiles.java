package app.packets;

/** Registry id 43, known by its id only. */
public final class CodecProfiles extends IdOnlyCodec {
}
