/*
 * Each constant keeps a string resource id and looks the text up in the given context on every
 * call, so the text follows that context's current locale and configuration. getText and resolve
 * return exactly what getString returns.
 */
package ui;

import android.content.Context;

import com.att.rs.R;

/** The texts the app shows, each over its string resource. */
public enum UiText {
    ACL_SHARE(R.string.ui_acl_share),
    ACL_SHARE_SCREEN(R.string.ui_acl_share_screen),
    APP_CANCELLED(R.string.ui_app_cancelled),
    APP_ENDED(R.string.ui_app_ended),
    AUTH_PROMPT_BLOCKED(R.string.ui_auth_prompt_blocked),
    BL_NOTIFICATION(R.string.ui_bl_notification),
    BL_QUICKSETTINGS(R.string.ui_bl_quicksettings),
    CLI_ALLOW(R.string.ui_cli_allow),
    CLI_AUTHENTICATION_TEXT(R.string.ui_cli_authentication_text),
    CLI_STOPPED(R.string.ui_cli_stopped),
    DENY(R.string.ui_deny),
    ENDED(R.string.ui_ended),
    FM_AUTHENTICATION_TEXT(R.string.ui_fm_authentication_text),
    FM_STOPPED(R.string.ui_fm_stopped),
    KEYBOARD_TOAST(R.string.ui_keyboard_toast),
    LAUNCHER_FEATURE_REVOKE_USER_CONSENT_TEXT(R.string.ui_launcher_feature_revoke_user_consent_text),
    LAUNCHER_SVC_REQ_USER_CONSENT_TEXT(R.string.ui_launcher_svc_req_user_consent_text),
    NO(R.string.ui_no),
    PRIVACY_BLACKLIST_PROTECTED(R.string.ui_privacy_blacklist_protected),
    PRIVACY_BLACKLIST_UNPROTECTED(R.string.ui_privacy_blacklist_unprotected),
    PRIVACY_PROTECTED(R.string.ui_privacy_protected),
    PRIVACY_UNPROTECTED(R.string.ui_privacy_unprotected),
    PRODUCT_NAME(R.string.ui_product_name),
    RC_AUTHENTICATION_TEXT(R.string.ui_rc_authentication_text),
    RC_STOPPED(R.string.ui_rc_stopped),
    RE_CONNECT_END(R.string.ui_re_connect_end),
    RE_CONNECT_START(R.string.ui_re_connect_start),
    RE_CONNECT_TEXT(R.string.ui_re_connect_text),
    RE_CONNECT_TEXT_ENSURE(R.string.ui_re_connect_text_ensure),
    RE_CONNECT_TITLE(R.string.ui_re_connect_title),
    SCREEN_CONTROLLED(R.string.ui_screen_controlled),
    SCREEN_VIEW(R.string.ui_screen_view),
    SVC_REQ_SR_CONSENT_TEXT(R.string.ui_svc_req_sr_consent_text),
    SVC_REQ_SS_CONSENT_TEXT(R.string.ui_svc_req_ss_consent_text),
    YES(R.string.ui_yes),
    uninstall_confirm_text(R.string.ui_uninstall_confirm_text),
    tablet_ok(R.string.ui_tablet_ok),
    tablet_cancel(R.string.ui_tablet_cancel);

    /**
     * This is a generated id from R.string, referenced directly, so every constant's string
     * resource has to exist when the app is built.
     */
    private final int resId;

    UiText(int resId) {
        this.resId = resId;
    }

    /**
     * An activity's context gives the text for that activity's own configuration, which can differ
     * from the application's.
     */
    public String getString(Context context) {
        // Context.getString throws Resources.NotFoundException when the id names no string, and
        // returns the raw text with any format placeholders left unfilled.
        return context.getString(resId);
    }

    public String getText(Context context) {
        return getString(context);
    }

    public String resolve(Context context) {
        return getString(context);
    }
}
