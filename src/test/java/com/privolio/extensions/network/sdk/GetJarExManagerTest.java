/*
 * Tests GetJarExManager as a module of the ExtensionsManager activity, using a rewards page that
 * always answers close on the next main-looper pass. A purchase saves the product to shared
 * preferences while the page is showing. A close clears them and tells the engine
 * nativeOnUIClosed. Init reopens a page left marked as shown only when every product field was
 * saved. The singleton survives between tests, so each test starts by shutting it down.
 */
package com.privolio.extensions.network.sdk;

import static com.privolio.extensions.network.sdk.GetJarExManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.getjar.sdk.response.BlacklistedResponse;
import com.getjar.sdk.response.DeviceUnsupportedResponse;
import com.getjar.sdk.response.PurchaseSucceededResponse;
import com.privolio.extensions.EngineCalls;
import com.privolio.extensions.ExtensionsManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGetJarExManager.class)
public class GetJarExManagerTest {

    private ActivityController<ExtensionsManager> controller;
    private SharedPreferences prefs;

    @Before
    public void startFresh() {
        // With false, getInstance only looks up an existing instance, and it gives null after a
        // release.
        GetJarExManager left = getInstance(false);
        if (left != null) left.shutdown();
        EngineCalls.take();
        controller = Robolectric.buildActivity(ExtensionsManager.class).setup();
        prefs = controller.get().getSharedPreferences(SHARED_PREFS, 0);
    }

    private List<String> engineAfterIdle() {
        shadowOf(Looper.getMainLooper()).idle();
        return EngineCalls.take();
    }

    @Test
    public void purchaseShowsPageUntilClosedAndReleaseLeavesOnDestroy() {
        GetJarExManager gj = getInstance(true);
        gj.getjarInit("token", "key");
        // The manager's private module map, read by reflection. Init registered the instance under
        // GetJarExModule.
        Map<?, ?> modules = ReflectionHelpers.getField(controller.get(), "mModules");
        assertSame(gj, modules.get("GetJarExModule"));

        gj.getjarPurchase("gold", "Gold", "A bag", 1, 50);
        // Saved before the page answers. TreeMap sorts the keys so the string is stable.
        assertEquals("{product_cost=50, product_descr=A bag, product_id=gold, product_name=Gold, reward_ui_is_shown=true}",
                new TreeMap<>(prefs.getAll()).toString());
        // Idling lets the page post its close, which tells the engine and clears the saved
        // product.
        assertEquals("[nativeOnUIClosed()]", engineAfterIdle().toString());
        assertTrue(prefs.getAll().isEmpty());

        Bundle result = new Bundle();
        result.putSerializable("a", new PurchaseSucceededResponse("gold", "t1"));
        result.putSerializable("b", new DeviceUnsupportedResponse());
        result.putSerializable("c", new BlacklistedResponse());
        // One send carrying three responses gives one engine call each. The calls are sorted
        // because a Bundle's key order is not fixed.
        gj.new RewardsReceiver(controller.get()).send(0, result);
        List<String> calls = EngineCalls.take();
        Collections.sort(calls);
        assertEquals("[nativeOnBlacklisted(), nativeOnDeviceUnsupported(), nativeOnPurchaseSucceeded(gold, t1)]", calls.toString());

        // Release drops the singleton, but the module stays registered until the activity is
        // destroyed.
        gj.getjarRelease();
        assertNull(getInstance(false));
        assertSame(gj, modules.get("GetJarExModule"));
        controller.pause().stop().destroy();
        assertTrue(modules.isEmpty());
    }

    @Test
    public void pageLeftOpenReopensAtInitOnlyWithEveryField() {
        // With the description missing, the first init must not reopen the page. After it is
        // saved, the second init shows the page and it closes.
        prefs.edit().putBoolean(KEY_SHOW_REWARDS, true).putString(KEY_SHOW_REWARDS_PROD_ID, "gold")
                .putString(KEY_SHOW_REWARDS_PROD_NAME, "Gold").putInt(KEY_SHOW_REWARDS_PROD_COST, 50).commit();
        GetJarExManager gj = getInstance(true);
        gj.getjarInit("token", "");
        assertEquals("[]", engineAfterIdle().toString());

        prefs.edit().putString(KEY_SHOW_REWARDS_PROD_DESCR, "A bag").commit();
        gj.getjarInit("token", "");
        assertEquals("[nativeOnUIClosed()]", engineAfterIdle().toString());
        assertFalse(prefs.contains(KEY_SHOW_REWARDS));

        controller.pause().stop().destroy();
        assertNull(getInstance(false));
    }
}
