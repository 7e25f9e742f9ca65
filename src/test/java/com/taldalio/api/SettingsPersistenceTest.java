package com.taldalio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Settings kept in NuboParams' encrypted "login_details" preferences, read back by a new NuboParams as after a
 * restart. Robolectric has no AndroidKeyStore, so the app's own fallback key (derived from the device) is in use.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPersistenceTest {
    private SharedPreferences stored;

    @Before
    public void freshApp() {
        ClientApp.instance = null;
        NuboParams.instance = null;
        ConfigResolver.instance = null;
        ClientApp.init(RuntimeEnvironment.getApplication());
        stored = RuntimeEnvironment.getApplication().getSharedPreferences("login_details", Context.MODE_PRIVATE);
    }

    /** A new process: new NuboParams and a new key holder. */
    private static NuboParams restart() {
        NuboParams.instance = null;
        ConfigResolver.instance = null;
        return NuboParams.getInstance();
    }

    @Test
    public void managementUrlActivationKeyAndGatewaySurviveARestart() {
        NuboParams params = NuboParams.getInstance();
        params.setMgmtUrl("https://mgmt.example.org/");
        params.setActivationKey("K7vQ2mX9");
        params.setGatewayIp("gw.example.org/");
        assertFalse(stored.getString("PREF_MGMT_IP", "").contains("example"));

        params = restart();
        assertEquals("https://mgmt.example.org", params.getMgmtUrl());
        assertEquals("K7vQ2mX9", params.activationKey);
        assertEquals("gw.example.org", params.getGatewayIp());
    }

    @Test
    public void managementUrlRulesOnSaveAndOnStart() throws Exception {
        NuboParams params = NuboParams.getInstance();
        params.setMgmtUrl("https://mgmt.example.org");
        params.setMgmtUrl("mgmt2.example.org");
        assertEquals("https://mgmt.example.org", params.getMgmtUrl());

        // after a validate that moved the client to another server (status 301), the new URL is kept in memory only
        params.mgmtLocked = true;
        params.setMgmtUrl("https://dc2.example.org");
        assertEquals("https://dc2.example.org", params.getMgmtUrl());
        assertEquals("https://mgmt.example.org", restart().getMgmtUrl());

        // a URL stored by the older scheme (AES without an IV) is read and stored again in the current one
        Cipher older = Cipher.getInstance("AES");
        older.init(Cipher.ENCRYPT_MODE, ConfigResolver.getInstance().aesKey);
        String olderValue = Base64.encodeToString(older.doFinal("https://old.example.org".getBytes()), Base64.DEFAULT);
        stored.edit().putString("PREF_MGMT_IP", olderValue).commit();
        assertEquals("https://old.example.org", restart().getMgmtUrl());
        assertEquals("https://old.example.org", ConfigResolver.getInstance().decrypt(stored.getString("PREF_MGMT_IP", "")));
    }

    @Test
    public void decryptUndoesEncrypt() {
        NuboParams.getInstance();
        ConfigResolver keys = ConfigResolver.getInstance();
        for (String text : new String[] {"https://mgmt.example.org", "", "K\u00e9y \u05e9\u05dc\u05d5\u05dd 42"}) {
            assertEquals(text, keys.decrypt(keys.encrypt(text)));
        }
        // a fresh IV each time
        assertNotEquals(keys.encrypt("same"), keys.encrypt("same"));
        // what is no ciphertext of this key reads as empty, never as an exception
        assertEquals("", keys.decrypt("bm90IGEgY2lwaGVydGV4dCBhdCBhbGw="));
    }
}
