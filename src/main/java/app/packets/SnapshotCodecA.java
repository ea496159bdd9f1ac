package app.packets;

/** Registry id 53, known by its id only. */
public final class SnapshotCodecA extends IdOnlyCodec {
}
