package app.base;

import app.protocol.Request;

/** A request (the app.protocol Request under this family's names). */
public abstract class Header extends Request {

    protected void setBlockId(int blockId) {
        id = (byte) blockId;
    }
}
