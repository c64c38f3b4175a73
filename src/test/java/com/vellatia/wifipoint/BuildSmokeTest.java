package com.vellatia.wifipoint;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
    @Test
    public void appNameResolves() {
        assertEquals("WiFi密码工具", RuntimeEnvironment.getApplication().getString(com.buqie.wifipwdtools.R.string.app_name));
    }
}
