package app.base;

import app.protocol.Notification;

/** A one-way bearer message (the app.protocol Notification under this family's names). */
public abstract class Block extends Notification {

    protected void setBlockId(int blockId) {
        id = (byte) blockId;
    }
}
