/*
 * Bridges native code to the GetJar rewards SDK: it keeps an app token, optional public key and
 * one product, builds a GetJar context and page in initialize, and shows that page in purchase.
 * One instance is kept in a static field that the constructor sets and shutdown clears, and the
 * public getjar methods post their work to the UI thread and fetch that instance there. initialize
 * must run before purchase, because purchase uses the page it creates. Shared preferences record
 * an open rewards page so a later initialize can reopen it, and RewardsReceiver clears that record
 * and forwards SDK results to the native callbacks.
 */
package com.privolio.extensions.network.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.KeyEvent;

import com.getjar.sdk.GetJarContext;
import com.getjar.sdk.GetJarManager;
import com.getjar.sdk.GetJarPage;
import com.getjar.sdk.response.BlacklistedResponse;
import com.getjar.sdk.response.CloseResponse;
import com.getjar.sdk.response.DeviceUnsupportedResponse;
import com.getjar.sdk.response.PurchaseSucceededResponse;
import com.getjar.sdk.utilities.StringUtility;
import com.privolio.extensions.ExtensionsManager;
import com.privolio.extensions.ExtensionsModule;

import java.util.Set;

public class GetJarExManager extends ExtensionsModule {

    private final static String GETJAR_EX_MODULE_NAME = "GetJarExModule";
    GetJarContext mGjContext;
    GetJarPage mRewardPage;
    private String mAppToken;
    private String mPublicKey;
    private Context mContext;
    /**
     * Volatile so the polling loop in getInstance sees the write made by the constructor on the UI
     * thread.
     */
    private static volatile GetJarExManager mGetJarExManager = null;

    private String          mProductId;
    private String          mProductName;
    private String          mProductDescr;
    private int             mProductAmount;
    private int          mProductPrice;

    /**
     * Together these keys record that the rewards page was shown and for which product, so
     * initialize can show it again after the activity is recreated.
     */
    public static final String SHARED_PREFS = "getjar_prefs";
    public static final String KEY_SHOW_REWARDS = "reward_ui_is_shown";
    public static final String KEY_SHOW_REWARDS_PROD_ID = "product_id";
    public static final String KEY_SHOW_REWARDS_PROD_NAME = "product_name";
    public static final String KEY_SHOW_REWARDS_PROD_DESCR = "product_descr";
    public static final String KEY_SHOW_REWARDS_PROD_COST = "product_cost";

    /**
     * Token and key start empty rather than null so the isEmpty check in initialize picks the
     * token-only overload when setPublicKey was never called.
     */
    public GetJarExManager(Context context) {
        mContext = context;
        mAppToken = new String("");
        mPublicKey = new String("");
        mGetJarExManager = this;

        mProductId = null;
        mProductName = null;
        mProductDescr = null;
        mProductAmount = 0;
        mProductPrice = 0;
    }

    /**
     * Unregisters from the ExtensionsManager only when the unregister flag is set, which
     * getjarRelease does before calling shutdown.
     */
    public void onDestroy() {
        shutdown();
        if (getUnregister()) {
            final ExtensionsManager em = ExtensionsManager.sharedInstance();
            if (em != null) {
                em.unregisterModule(GETJAR_EX_MODULE_NAME);
            }
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Returning false leaves every key event unconsumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public void setAppToken(String appToken) {
        mAppToken = appToken;
    }

    public void setPublicKey(String publicKey) {
        mPublicKey = publicKey;
    }

    public void setProductData(String prodId,
            String prodName,
            String prodDescr,
            int amount,
            int prodPrice)
    {
        mProductId = prodId;
        mProductName = prodName;
        mProductDescr = prodDescr;
        mProductAmount = amount;
        mProductPrice = prodPrice;
    }

    /**
     * If initialize has not built mRewardPage, the call on it throws and the catch below only logs
     * it, so nothing is shown and no state is saved.
     */
    public void purchase() {
        try {
            mRewardPage.setConsumableProduct(mProductId, mProductName, mProductDescr, mProductPrice);
            mRewardPage.showPage();

            // State tracking
            if(mContext != null) {
                // Save some state in shared preferences
                SharedPreferences.Editor prefs = ((Activity)mContext).getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit();
                // Each put is committed at once on the same editor, so the flag is written before
                // the product values.
                prefs.putBoolean(KEY_SHOW_REWARDS, true).commit();

                prefs.putString(KEY_SHOW_REWARDS_PROD_ID, mProductId).commit();
                prefs.putString(KEY_SHOW_REWARDS_PROD_NAME, mProductName).commit();
                prefs.putString(KEY_SHOW_REWARDS_PROD_DESCR, mProductDescr).commit();
                prefs.putInt(KEY_SHOW_REWARDS_PROD_COST, mProductPrice).commit();

                prefs.commit();
            }

        } catch(Exception e) {
            if(e.getMessage() != null) {
                Log.d(GETJAR_EX_MODULE_NAME, "Purchase Exception: " + e.getMessage());
            }
        }
    }

    /**
     * An exception while creating the context is only logged; registration and the state check
     * below still run, and a later purchase then fails on the missing page.
     */
    @Override
    public void initialize() {
        try {
            if (mPublicKey.isEmpty())
                mGjContext = GetJarManager.createContext(mAppToken, mContext, new RewardsReceiver((Activity) mContext));
            else
                mGjContext = GetJarManager.createContext(mAppToken, mPublicKey, mContext, new RewardsReceiver((Activity) mContext));

            mRewardPage = new GetJarPage(mGjContext);
        }catch (Exception e) {
            if(e.getMessage() != null) {
                Log.d(GETJAR_EX_MODULE_NAME, "initialize Exception: " + e.getMessage());
            }
        }

        final ExtensionsManager em = ExtensionsManager.sharedInstance();
        if (em != null) {
            em.registerModule(GETJAR_EX_MODULE_NAME, mGetJarExManager);
        }

        // State tracking
        if(mContext != null) {
            // Check shared preferences to see if rewards UI were shown before
            try {
                SharedPreferences prefs = ((Activity)mContext).getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
                // The page is reopened only when the id, name and description are all non-empty
                // and the price is not zero, so a stored price of 0 leaves the saved state unused.
                if(prefs.getBoolean(KEY_SHOW_REWARDS, false)) {
                    Log.d(GETJAR_EX_MODULE_NAME, "State tracking: Rewards UI was showing");

                    // Read the product ID
                    mProductId = prefs.getString(KEY_SHOW_REWARDS_PROD_ID, null);

                    //get the other parameters
                    mProductName = prefs.getString(KEY_SHOW_REWARDS_PROD_NAME, null);
                    mProductDescr = prefs.getString(KEY_SHOW_REWARDS_PROD_DESCR, null);
                    mProductPrice = prefs.getInt(KEY_SHOW_REWARDS_PROD_COST, 0);

                    if(!StringUtility.isNullOrEmpty(mProductId) && !StringUtility.isNullOrEmpty(mProductName) &&
                       !StringUtility.isNullOrEmpty(mProductDescr) && mProductPrice != 0) {
                        // The product id is used as the log tag here.
                        Log.d(mProductId, String.format("State tracking: Rewards UI was showing product ID '%1$s'", mProductId));

                        // Launch the Rewards UI
                        purchase();
                    }
                }
            } catch (Exception e) {
                Log.e(GETJAR_EX_MODULE_NAME, "Rewards UI state tracking failed", e);
            }
        }
    }

    /**
     * Clearing the static instance makes getInstance(false) return null, so runnables already
     * queued by the getjar methods do nothing; price and amount are not reset.
     */
    @Override
    public void shutdown() {
        mProductId = null;
        mProductName = null;
        mProductDescr = null;
        mAppToken = null;
        mPublicKey = null;
        mRewardPage = null;
        mGjContext = null;
        mGetJarExManager = null;
    }

    /**
     * With bCreate true and no instance, the constructor is posted to the UI thread and this
     * thread polls every 20 ms until the instance appears. On the UI thread itself runOnUiThread
     * runs the constructor at once, so the loop exits immediately. An interrupt, or a null
     * activity, can return null.
     */
    public static GetJarExManager getInstance(boolean bCreate) {
        if(mGetJarExManager == null && bCreate == true) {
            final Activity activity = ExtensionsManager.sharedInstance();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new GetJarExManager(ExtensionsManager.sharedInstance());
                    }
                });
                // The GetJarExManager is created on a different thread so we need to make sure
                // we sync with that creation
                while(mGetJarExManager == null) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }

        return mGetJarExManager;
    }

    /**
     * Token and key are set on this object right away, while initialize runs later on the UI
     * thread against whatever instance the static field holds then.
     */
    public void getjarInit(final String token, final String key) {
        setAppToken(token);
        setPublicKey(key);

        final Activity activity = ExtensionsManager.sharedInstance();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GetJarExManager gj = GetJarExManager.getInstance(false);
                    if (gj != null) {
                        gj.initialize();
                    }
                }
            });
        }
    }

    /**
     * Product data is stored synchronously so the posted purchase reads it when it runs on the UI
     * thread.
     */
    public void getjarPurchase(final String prodId,
            final String prodName,
            final String prodDescr,
            final int prodAmount,
            final int prodPrice) {

        setProductData(prodId, prodName, prodDescr, prodAmount, prodPrice);
        final Activity activity = ExtensionsManager.sharedInstance();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GetJarExManager gj = GetJarExManager.getInstance(false);
                    if (gj != null) {
                        gj.purchase();
                    }
                }
            });
        }
    }

    /**
     * Shutdown runs on the UI thread, and the flag makes a later onDestroy unregister the module.
     */
    public void getjarRelease() {
        final Activity activity = ExtensionsManager.sharedInstance();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GetJarExManager gj = GetJarExManager.getInstance(false);
                    if (gj != null) {
                        gj.setUnregister(true);
                        gj.shutdown();
                    }
                }
            });
        }
    }

    // Listens for callback actions from GetJar activities
    public class RewardsReceiver extends ResultReceiver {

        /**
         * The activity argument is ignored; with a null handler, onReceiveResult runs on whatever
         * thread delivers the result.
         */
        public RewardsReceiver(Activity handler) {
            super(null);
        }

        // Callback from the GetJar rewards pop-up (purchase UI)
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Every value in the bundle is checked, so a bundle with several response objects
            // triggers several callbacks, and values of other types are skipped.
            Set<String> keySet = resultData.keySet();
            for (String key : keySet) {
                Object rawValue = resultData.get(key);

                if (rawValue instanceof PurchaseSucceededResponse) {
                    // Purchase succeeded
                    PurchaseSucceededResponse response = (PurchaseSucceededResponse) rawValue;

                    // Let the user grant their product
                    nativeOnPurchaseSucceeded(response.getProductId(), response.getTransactionId());

                } else if (rawValue instanceof CloseResponse) {
                    // The pop-up UI box closed

                    // State tracking
                    if(mContext != null) {
                        // Indicate rewards UI is no longer showing
                        SharedPreferences.Editor prefs = ((Activity)mContext).getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit();
                        // Removing the flag and product data stops the next initialize from
                        // reopening a page the user already closed.
                        prefs.remove(KEY_SHOW_REWARDS).commit();
                        prefs.remove(KEY_SHOW_REWARDS_PROD_ID).commit();
                        prefs.remove(KEY_SHOW_REWARDS_PROD_NAME).commit();
                        prefs.remove(KEY_SHOW_REWARDS_PROD_DESCR).commit();
                        prefs.remove(KEY_SHOW_REWARDS_PROD_COST).commit();

                        prefs.commit();
                    }

                    // UI is closed
                    nativeOnUIClosed();
                } else if (rawValue instanceof DeviceUnsupportedResponse) {
                    // Inform the user that the device does not support GetJar

                    nativeOnDeviceUnsupported();
                } else if (rawValue instanceof BlacklistedResponse) {
                    // Inform the user that his device has been blacklisted from GetJar and so can
                    // no longer make purchases

                    nativeOnBlacklisted();
                }
            }
        }
    }

    /**
     * Static natives let the receiver call back into native code without a reference to the
     * manager instance.
     */
    private static native void nativeOnPurchaseSucceeded( String prodId,
                                                        String transId);
    private static native void nativeOnUIClosed();
    private static native void nativeOnDeviceUnsupported();
    private static native void nativeOnBlacklisted();

}
