/*
 * Holds the resource id of the screenCountText view as a public constant.
 */
package app.viewmodel;

import com.att.rs.R;

public final class ResourceIds {

    public final static int id = R.id.screenCountText;
}
