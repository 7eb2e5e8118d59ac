// Stand-in for the maker's ad library com.qcervol.mypubli.jdk: shows no ads.
package com.qcervol.mypubli.jdk;

public interface PubliInterface {
    void onHandle(AppParams sender, String action, String value);

    boolean upgradeAvailable();

    boolean needUpgrade();

    boolean newPackage(String packageName);

    boolean promoteApp(String packageName);

    void onPopupError(int errorCode);

    void onRewardedVideo(int rewardType);

    void onRewardedStatus(int type);

    boolean isInFront();
}
