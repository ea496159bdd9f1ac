/*
 * Gives a message's endpoint path and the type its reply parses into.
 */
package app.net;

import java.lang.reflect.Type;

public interface Request {

    String getUrl();

    Type getResponseType();

}
