package ru.miterix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telecom.TelecomManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersPluginsLoadsPageAndPhoneAccount() {
        MainActivity activity = Page.start();

        assertNotNull(activity.getBridge().getPlugin("AppPermissions"));
        assertNotNull(activity.getBridge().getPlugin("AudioRouter"));
        assertNotNull(activity.getBridge().getPlugin("CallIntegration"));
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        TelecomManager telecom = activity.getSystemService(TelecomManager.class);
        assertEquals("phoenix_voip", telecom.getAllPhoneAccounts().get(0).getAccountHandle().getId());
    }
}
