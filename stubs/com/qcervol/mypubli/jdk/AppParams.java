// Stand-in for the maker's ad library com.qcervol.mypubli.jdk: shows no ads.
package com.qcervol.mypubli.jdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.LinearLayout;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class AppParams {
    private final Activity activity;
    private final Map<String, String> params = new HashMap<String, String>();

    public AppParams(Activity activity, String packageName) {
        this.activity = activity;
        this.params.put("package", packageName);
    }

    private void put(String key, Object... values) {
        this.params.put(key, values.length == 1 ? Objects.toString(values[0], null) : Arrays.toString(values));
    }

    public void setAdmobId(String app, String banner, String popup, String rewarded) {
        this.put("admobId", app, banner, popup, rewarded);
    }

    public void setStartAppId(String id) {
        this.put("startAppId", id);
    }

    public void setDefaultBanner(int value) {
        this.put("defaultBanner", value);
    }

    public void setDefaultInterstitial(int value) {
        this.put("defaultInterstitial", value);
    }

    public void setDefaultPopup(int a, int b, int c) {
        this.put("defaultPopup", a, b, c);
    }

    public void setDefaultRewarded(int value) {
        this.put("defaultRewarded", value);
    }

    public void setDefaultPosition(int value) {
        this.put("defaultPosition", value);
    }

    public void setSurface(LinearLayout top, LinearLayout bottom) {
        this.put("surface", top != null, bottom != null);
    }

    public void setAppLanguage(String language) {
        this.put("appLanguage", language);
    }

    public void setDeveloper(String developer) {
        this.put("developer", developer);
    }

    public void setSelfPromotion(String value) {
        this.put("selfPromotion", value);
    }

    public void setCookiesMessage(int value) {
        this.put("cookiesMessage", value);
    }

    public Map<String, String> getParams() {
        return this.params;
    }

    public void init() {
        ((PubliInterface) this.activity).onHandle(this, "INIT_PUBLICITAT", null);
    }

    public void initPublicitat() {
    }

    public boolean isSelfPromotion() {
        String value = this.params.get("selfPromotion");
        return (value != null) && !value.isEmpty();
    }

    public boolean isDebug() {
        return false;
    }

    public void showPopup() {
    }

    public void showVariables() {
        new AlertDialog.Builder(this.activity).setMessage(this.params.toString()).show();
    }

    public void destroy() {
    }

    public void exit() {
        ((PubliInterface) this.activity).onHandle(this, "INTERTITIAL_COMPLITED", null);
    }
}
