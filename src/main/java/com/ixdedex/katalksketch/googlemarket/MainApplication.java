/*
 * Configures process-wide settings when the application starts: it turns off the patcher and fills
 * StoreConfig with a package identifier, the app's package name and a factory for a store intent.
 * It then loads ad options, initializes shared libraries and registers push. StoreConfig.packageId
 * is assigned before PushConfig.create reads it. The ad options are in place before initLibraries
 * is called.
 */
package com.ixdedex.katalksketch.googlemarket;

import android.content.Intent;
import android.net.Uri;
import android.support.multidex.MultiDexApplication;

import com.ixdedex.katalksketch.KatalkSketchApplication;
import com.ixdedex.katalksketch.StoreConfig;
import com.halib.haad.AdOptions;

import kr.co.sysavan.sspatcher.PatcherConfig;
import kr.co.sysavan.sspush.PushConfig;
import kr.co.sysavan.sspush.PushManager;

public class MainApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        PatcherConfig.enabled = false;

        StoreConfig.packageId = "vendor.example_katalksketch_android_googlemarket";
        StoreConfig.secondaryKey = getPackageName();
        // The factory builds a fresh ACTION_VIEW intent on each call, pointing at the market
        // details URI for this app's own package name.
        StoreConfig.intentFactory = new StoreConfig.IntentFactory(){
            @Override
            public Intent createIntent() {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                try {
                    intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                }catch(Exception e ){}
                return intent;
            }
        };
        // Both factories are the same object, so the secondary path opens the same store page.
        StoreConfig.secondaryIntentFactory = StoreConfig.intentFactory;

        try {
            AdOptions opt = AdOptions.getInstance();
            opt.setMode(10);

            //@formatter:off
            opt.put("admob_application_id", "ca-app-pub-0000000000000000~0000000000");
            opt.put("admob_banner_id", "ca-app-pub-0000000000000000/0000000000");
            opt.put("admob_interstitial_id", "ca-app-pub-0000000000000000/0000000001");

            //@formatter:on
        } catch (Exception e) {
            // Any failure while filling ad options stops startup with an IllegalStateException
            // rather than continuing with partial options.
            throw new IllegalStateException("Oh no! Illegal Option");
        }
        KatalkSketchApplication.initLibraries(this);

        // sspush 설정
        PushManager.init(PushConfig.create(this, StoreConfig.packageId));
    }
}
