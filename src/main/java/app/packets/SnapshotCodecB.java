package app.packets;

/** Registry id 26, known by its id only. */
public final class SnapshotCodecB extends IdOnlyCodec {
}
