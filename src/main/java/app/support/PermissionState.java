/*
 * Consent state of a permission, where code equals the ordinal (NotRequested 0 through Requested
 * 4); Stopped and NotRequested share the unchecked icon.
 */
package app.support;

import com.att.rs.R;

public enum PermissionState {

    NotRequested, Granted, Denied, Stopped, Requested;

    public final int code;

    PermissionState(){this.code = ordinal();}

    public int getIconRes() {
        switch (this) {
            case Granted:
                return R.drawable.ic_check;
            case Denied:
                return R.drawable.ic_alert;
            case Requested:
                return R.drawable.ic_spinner;
            default:
                return R.drawable.ic_uncheck;
        }
    }
}
