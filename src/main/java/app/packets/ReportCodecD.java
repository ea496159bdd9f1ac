package app.packets;

/** Registry id 7, known by its id only. */
public final class ReportCodecD extends IdOnlyCodec {
}
