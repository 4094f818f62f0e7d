/*
 * Holds the app's build-time settings (names, headings, feature flags, server defaults, colors and
 * limits) so other code can read them through getters instead of querying Android resources. init
 * is the loader: it copies each resource value into a field through the matching setter, and the
 * isCustomBuild resource flag decides where a few of those values come from. Until init runs,
 * every field holds the Java default (null, 0 or false). The fields are plain mutable state with
 * public setters and no synchronization, so a setter call after init replaces the loaded value for
 * every reader that shares the instance.
 */
package com.weldero.mobile.android;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;

/**
 * Color fields hold resolved color ints from ContextCompat.getColor, not resource ids, so they can
 * be applied directly; headerFG is the exception and keeps the raw string resource.
 */
public class AppConfig {
    private String appName;
    private String privacyPolicyUrl;
    private String loginHeading;
    private String sideMenuHeading;
    /**
     * init never sets this; it stays null until setApplicationId is called.
     */
    private String applicationId;

    /**
     * Taken from the isCustomBuild boolean resource at the start of init. It decides whether
     * single-app mode, login logo, badge, default server and default user come from resources or
     * from fixed values.
     */
    private boolean isCustomBuild;

    private String runtimeSpecifier;

    /* Container header properties */
    private String headerFG;
    /**
     * Resolved color ints from the container header start and end color resources; both are read
     * for every build.
     */
    private int headerStart;
    private int headerEnd;
    /**
     * Read from resources only on custom builds; other builds always get true.
     */
    private boolean enableNotificationBadge;
    private boolean showHeaderBorder;
    private boolean isHeaderMagnification;

    /* General build properties */
    private String singleAppName;
    /**
     * False unless the build is custom and the single_app_mode resource is true.
     */
    private boolean inSingleAppMode;
    private boolean isSingleAppAutoUpdate;
    private boolean showLoginLogo;
    /**
     * Set only on the custom-build path, so on other builds these keep whatever they held before,
     * which is null on a fresh instance.
     */
    private String defaultServer;
    private String defaultUser;

    /* Side menu properties */
    private boolean sideMenuEnabled;
    /**
     * Every side menu color is loaded whether or not sideMenuEnabled is true; the enabled flag
     * does not gate loading.
     */
    private int sideMenuBG;
    private int sideMenuHeaderBG;
    private int sideMenuHeaderFG;
    private int sideMenuSubHeaderBG;
    private int sideMenuSubHeaderFG;
    private int sideMenuItemBG;
    private int sideMenuItemFG;
    private int sideMenuItemPressed;
    private int sideMenuSectionSeparator;
    private boolean sideMenuShowSubHeaders;
    private boolean sideMenuWelcomePrefix;
    /**
     * Loaded from an R.integer resource as a plain int; init applies no unit conversion or range
     * check.
     */
    private int sideMenuWelcomeTextSize;

    // Logins
    private boolean loginUseCombinedImage;
    private boolean allowGatewayChange;
    private boolean isAnonymousUser;
    private String anonymousUrl;

    // Preferences
    private int backgroundStart;
    private int backgroundEnd;
    private int notificationIntervalMinutes;         // amount of minutes between notification polls
    /**
     * Stored without bounds checking; a zero or negative resource value is kept unchanged.
     */
    private int maxAllowedOpenApps;
    private boolean allowRotationPhone;
    private boolean allowRotationTablet;

    /**
     * Combined with the user's debugLogging preference in DebugLog.enableDebug; both must be true
     * for any DebugLog output.
     */
    private boolean allowDebugLogs;

    //Custom uri scheme
    private String customUriScheme;

    //Single-app
    private boolean singleAppDidUpdate;

    /**
     * Must be called before the getters are read. Each value is fetched and stored one at a time,
     * so if a lookup throws Resources.NotFoundException, the fields set before it keep their new
     * values and the rest keep their old ones. Calling it again reloads every resource-backed
     * field except defaultServer and defaultUser on a non-custom build.
     */
    public void init(Context context, Resources res) {
        // Custom builds read these five settings from resources.
        if(res.getBoolean(R.bool.isCustomBuild)){
            setIsCustomBuild(true);
            setInSingleAppMode(res.getBoolean(R.bool.single_app_mode));
            setShowLoginLogo(res.getBoolean(R.bool.native_login_config_show_powered_by));
            setEnableNotificationBadge(res.getBoolean(R.bool.general_build_properties_enable_notification_badge));
            setDefaultServer(res.getString(R.string.general_build_properties_default_gateway));
            setDefaultUser(res.getString(R.string.general_build_properties_default_username));
        } else {
            setIsCustomBuild(false);
            setInSingleAppMode(false);
            setShowLoginLogo(false);
            setEnableNotificationBadge(true); //default
        }

        // Everything from here on is loaded for both build kinds, so the single app name is set
        // even when single-app mode is off.
        setSingleAppName(res.getString(R.string.general_build_properties_single_app_name));
        setRuntimeSpecifier(res.getString(R.string.general_build_properties_runtime));
        setSideMenuHeading(res.getString(R.string.side_bar_config_runtime_title));
        setLoginHeading(res.getString(R.string.native_login_config_title));
        setAppName(res.getString(R.string.general_build_properties_app_file_name));
        setAllowGatewayChange(res.getBoolean(R.bool.general_build_properties_allow_gateway_change));
        setAllowRotationPhone(res.getBoolean(R.bool.general_build_properties_allow_rotation_phone));
        setAllowRotationTablet(res.getBoolean(R.bool.general_build_properties_allow_rotation_tablet));
        setNotificationIntervalMinutes(res.getInteger(R.integer.general_build_properties_notification_poll_interval));
        // ContextCompat.getColor needs the Context rather than Resources and returns the final
        // ARGB int; for example, a resource of #FF0000 yields 0xFFFF0000.
        setBackgroundStart(ContextCompat.getColor(context,R.color.bg_color_config_start_color));
        setBackgroundEnd(ContextCompat.getColor(context,R.color.bg_color_config_end_color));
        setMaxAllowedOpenApps(res.getInteger(R.integer.max_allowed_open_apps));
        // Unlike the other colors, the header foreground is read as a string, so any parsing is
        // left to whoever calls getHeaderFG.
        setHeaderFG(res.getString(R.string.container_header_config_fg));
        setHeaderStart(ContextCompat.getColor(context, R.color.container_header_config_start_color));
        setHeaderEnd(ContextCompat.getColor(context, R.color.container_header_config_end_color));
        setShowHeaderBorder(res.getBoolean(R.bool.container_header_config_show_border));
        setHeaderMagnification(res.getBoolean(R.bool.container_header_config_magnification));
        setSideMenuEnabled(res.getBoolean(R.bool.side_bar_config_enabled));
        setSideMenuBG(ContextCompat.getColor(context, R.color.side_bar_config_bg_color));
        setSideMenuHeaderBG(ContextCompat.getColor(context, R.color.side_bar_config_header_bg_color));
        setSideMenuHeaderFG(ContextCompat.getColor(context, R.color.side_bar_config_header_fg_color));
        setSideMenuSubHeaderBG(ContextCompat.getColor(context, R.color.side_bar_config_sub_header_bg_color));
        setSideMenuSubHeaderFG(ContextCompat.getColor(context, R.color.side_bar_config_sub_header_fg_color));
        setSideMenuItemBG(ContextCompat.getColor(context, R.color.side_bar_config_item_bg_color));
        setSideMenuItemFG(ContextCompat.getColor(context, R.color.side_bar_config_item_fg_color));
        setSideMenuItemPressed(ContextCompat.getColor(context, R.color.side_bar_config_item_pressed_color));
        setSideMenuSectionSeparator(ContextCompat.getColor(context, R.color.side_bar_config_section_separator_color));
        setSideMenuWelcomeTextSize(res.getInteger(R.integer.side_bar_config_welcome_text_size));
        setSideMenuShowSubHeaders(res.getBoolean(R.bool.side_bar_config_show_sub_headers));
        setSideMenuWelcomePrefix(res.getBoolean(R.bool.side_bar_config_welcome_prefix));
        setPrivacyPolicyUrl(res.getString(R.string.general_build_properties_privacy_policy_url));
        setAllowDebugLogs(res.getBoolean(R.bool.general_build_properties_allow_debug_logs));
        setLoginUseCombinedImage(res.getBoolean(R.bool.native_login_config_use_combined_image));
        setIsSingleAppAutoUpdate(res.getBoolean(R.bool.general_build_properties_single_app_mode_auto_update));
        setAnonymousUrl(res.getString(R.string.general_build_properties_anonymous_url));
        // The anonymous URL and the anonymous-user flag are loaded independently; nothing here
        // requires the URL to be non-empty when the flag is true.
        setIsAnonymousUser(res.getBoolean(R.bool.general_build_properties_anonymous_user));
        setCustomUriScheme(res.getString(R.string.general_build_properties_custom_uri_scheme));
    }

    public void setIsCustomBuild(boolean value) { isCustomBuild = value; }

    /**
     * Reflects whichever ran later, init or setIsCustomBuild.
     */
    public boolean getIsCustomBuild() { return isCustomBuild; }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getLoginHeading() {
        return loginHeading;
    }

    public void setLoginHeading(String loginHeading) {
        this.loginHeading = loginHeading;
    }

    public String getSideMenuHeading() {
        return sideMenuHeading;
    }

    public void setSideMenuHeading(String sideMenuHeading) {
        this.sideMenuHeading = sideMenuHeading;
    }

    public String getHeaderFG() {
        return headerFG;
    }

    public void setHeaderFG(String headerFG) {
        this.headerFG = headerFG;
    }

    public void setHeaderStart(int value) {
        this.headerStart = value;
    }

    public void setHeaderEnd(int value) {
        this.headerEnd = value;
    }

    /**
     * Returns the resolved color int, not a resource id; 0 before init.
     */
    public int getHeaderStart() {
        return this.headerStart;
    }

    public int getHeaderEnd() {
        return this.headerEnd;
    }

    public void setEnableNotificationBadge(boolean value) {this.enableNotificationBadge = value; }

    public boolean getEnableNotificationBadge() {return this.enableNotificationBadge; }

    public void setSingleAppName(String singleAppName) {
        this.singleAppName = singleAppName;
    }

    public String getSingleAppName() {
        return singleAppName;
    }

    public boolean isInSingleAppMode() {
        return inSingleAppMode;
    }

    public void setInSingleAppMode(boolean inSingleAppMode) {
        this.inSingleAppMode = inSingleAppMode;
    }

    /**
     * Loaded for every build, even when inSingleAppMode is false.
     */
    public void setIsSingleAppAutoUpdate(boolean shouldAutoUpdate) { isSingleAppAutoUpdate = shouldAutoUpdate; }

    public boolean getIsSingleAppAutoUpdate() { return isSingleAppAutoUpdate; }

    public String getRuntimeSpecifier() {
        return runtimeSpecifier;
    }

    public void setRuntimeSpecifier(String runtimeSpecifier) {this.runtimeSpecifier = runtimeSpecifier; }

    public boolean isShowLoginLogo() {
        return showLoginLogo;
    }

    public void setShowLoginLogo(boolean showLoginLogo) {
        this.showLoginLogo = showLoginLogo;
    }

    /**
     * Not loaded by init; it stays false until setSingleAppDidUpdate is called, and a later init
     * leaves it unchanged.
     */
    public boolean isSingleAppDidUpdate() {
        return singleAppDidUpdate;
    }

    public void setSingleAppDidUpdate(boolean singleAppDidUpdate) {
        this.singleAppDidUpdate = singleAppDidUpdate;
    }

    /**
     * Returns null on a non-custom build unless setDefaultServer was called, so callers must
     * handle null.
     */
    public String getDefaultServer() {return defaultServer; }

    public void setDefaultServer(String defaultServer) {this.defaultServer = defaultServer; }

    public String getDefaultUser() {return defaultUser; }

    public void setDefaultUser(String defaultUser) {this.defaultUser = defaultUser; }


    /**
     * These return the resolved color ints and booleans loaded by init; they are zero or false if
     * init has not run.
     */
    public boolean getSideMenuEnabled() { return sideMenuEnabled; }
    public int getSideMenuBG() { return sideMenuBG; }
    public int getSideMenuHeaderBG() { return sideMenuHeaderBG; }
    public int getSideMenuHeaderFG() { return sideMenuHeaderFG; }
    public int getSideMenuSubHeaderBG() { return sideMenuSubHeaderBG; }
    public int getSideMenuSubHeaderFG() { return sideMenuSubHeaderFG; }
    public int getSideMenuItemBG() { return sideMenuItemBG; }
    public int getSideMenuItemFG() { return sideMenuItemFG; }
    public int getSideMenuItemPressed() { return sideMenuItemPressed; }
    public int getSideMenuSectionSeparator() { return sideMenuSectionSeparator; }
    public boolean getSideMenuShowSubHeaders() { return sideMenuShowSubHeaders; }
    public boolean getSideMenuWelcomePrefix() { return sideMenuWelcomePrefix; }

    public void setSideMenuEnabled(boolean value) { sideMenuEnabled = value; }
    public void setSideMenuBG(int color) { sideMenuBG = color; }
    public void setSideMenuHeaderBG(int color) { sideMenuHeaderBG = color; }
    public void setSideMenuHeaderFG(int color) { sideMenuHeaderFG = color; }
    public void setSideMenuSubHeaderBG(int color) { sideMenuSubHeaderBG = color; }
    public void setSideMenuSubHeaderFG(int color) { sideMenuSubHeaderFG = color; }
    public void setSideMenuItemBG(int color) { sideMenuItemBG = color; }
    public void setSideMenuItemFG(int color) { sideMenuItemFG = color; }
    public void setSideMenuItemPressed(int color) { sideMenuItemPressed = color; }
    public void setSideMenuSectionSeparator(int color) { sideMenuSectionSeparator = color; }
    public void setSideMenuShowSubHeaders(boolean value) { sideMenuShowSubHeaders = value; }
    public void setSideMenuWelcomePrefix(boolean value) {sideMenuWelcomePrefix = value; }

    public boolean getShowHeaderBorder() { return showHeaderBorder; }
    /**
     * Backed by the isHeaderMagnification field; this getter drops the is prefix.
     */
    public boolean getHeaderMagnification() { return isHeaderMagnification; }

    public void setShowHeaderBorder(boolean value) { showHeaderBorder = value; };
    public void setHeaderMagnification(boolean value) { isHeaderMagnification = value; }

    /**
     * No bounds check; whatever int is passed is stored.
     */
    public void setMaxAllowedOpenApps(int max) { maxAllowedOpenApps = max; }
    public int getMaxAllowedOpenApps() { return maxAllowedOpenApps; }

    public void setBackgroundStart(int color) { backgroundStart = color; };
    public void setBackgroundEnd(int color) { backgroundEnd = color; }

    public int getBackgroundStart() { return backgroundStart; }
    public int getBackgroundEnd() { return backgroundEnd; }

    /**
     * Minutes as loaded from the poll interval resource; not validated, so 0 is stored as 0.
     */
    public void setNotificationIntervalMinutes(int minutes) { notificationIntervalMinutes = minutes; }
    public int getNotificationIntervalMinutes() { return notificationIntervalMinutes; }
    /**
     * Loaded from resources for every build, unlike defaultServer, which only custom builds set.
     */
    public void setAllowGatewayChange (boolean value) { allowGatewayChange = value; }
    public boolean getAllowGatewayChange ()  { return allowGatewayChange; }

    public void setPrivacyPolicyUrl(String value) { privacyPolicyUrl = value; }
    /**
     * DebugLog.enableDebug reads this each time it runs, so changing it afterwards has no effect
     * on logging until enableDebug runs again.
     */
    public boolean getAllowDebugLogs() { return allowDebugLogs; }

    public void setAllowDebugLogs(boolean value) { this.allowDebugLogs = value; }

    public String getPrivacyPolicyUrl() {return privacyPolicyUrl; }

    public void setSideMenuWelcomeTextSize(int value) {
        sideMenuWelcomeTextSize = value;
    }

    public int getSideMenuWelcomeTextSize() {
        return sideMenuWelcomeTextSize;
    }

    public void setLoginUseCombinedImage(boolean value) { loginUseCombinedImage = value; };

    public boolean getLoginUseCombinedImage() { return loginUseCombinedImage; }

    public void setAllowRotationPhone(boolean value) { this.allowRotationPhone = value; }

    public void setAllowRotationTablet(boolean value) { this.allowRotationTablet = value; }

    /**
     * Phone and tablet rotation permissions are kept separately; choosing which one applies is
     * left to the caller.
     */
    public boolean getAllowRotationPhone() { return this.allowRotationPhone; }

    public boolean getAllowRotationTablet() { return this.allowRotationTablet; }

    public void setIsAnonymousUser(boolean value) {isAnonymousUser = value;};

    public boolean getIsAnonymousUser() {return isAnonymousUser; };

    /**
     * Stored exactly as read from resources; an empty URL is not rejected here.
     */
    public void setAnonymousUrl(String value) {anonymousUrl = value;};

    public String getAnonymousUrl() {return anonymousUrl; };

    /**
     * Scheme string stored as loaded, without validation.
     */
    public void setCustomUriScheme(String value) { this.customUriScheme = value; }

    public String getCustomUriScheme() { return this.customUriScheme; }

    /**
     * The only way applicationId gets a value.
     */
    public void setApplicationId(String value) { this.applicationId = value; }

    public String getApplicationId() { return this.applicationId; }
}
