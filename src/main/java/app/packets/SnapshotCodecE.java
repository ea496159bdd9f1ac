package app.packets;

/** Registry id 74, known by its id only. */
public final class SnapshotCodecE extends IdOnlyCodec {
}
