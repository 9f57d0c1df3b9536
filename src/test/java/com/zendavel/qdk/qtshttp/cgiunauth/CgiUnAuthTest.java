package com.zendavel.qdk.qtshttp.cgiunauth;

import android.app.Application;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpConnectionUnAuth;
import com.zendavel.qdk.qtshttp.cgiunauth.xmlTypeRef.GetAdminListResult;
import com.zendavel.qdk.qtshttp.cgiunauth.xmlTypeRef.GetNasInitAll;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;

import stubnas.NasServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The first setup of a new NAS through CgiUnAuth, against the NAS stand-in on loopback. The
 * client needs no part of the app, so a plain Application runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CgiUnAuthTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private NasServer mNas;

    @Before
    public void startNas() throws Exception {
        mNas = new NasServer(0, mTmp.newFolder("library")).start();
    }

    @After
    public void stopNas() {
        mNas.stop();
    }

    @Test
    public void setsUpANewNasAndItsAdministrator() throws Exception {
        mNas.getState().setInitialized(false);
        CgiUnAuth cgi = new CgiUnAuth(new QtsHttpConnectionUnAuth.ConnectData(
                InetAddress.getLoopbackAddress().getHostAddress(), mNas.getPort(), false));
        QtsHttpCancelController cancel = new QtsHttpCancelController();

        // a NAS not set up leads to the quick install
        assertTrue(cgi.isNasInitialized(cancel));
        GetNasInitAll all = cgi.getNasInitDataAll(cancel);
        assertEquals("(GMT+08:00) Taipei", all.timeinfo.timezoneList.getOptions().get("option4"));

        // "s3>>>" is "czM+Pj4=" in Base64: the '+' must survive the query string
        assertEquals("OK", cgi.setNasInitAccount("owner", "s3>>>", cancel).result);
        assertEquals("OK", cgi.setNasInitTimezone(4, "", cancel).result);
        assertEquals("OK", cgi.startNasInitQuickInstall(cancel).result);

        assertFalse(cgi.isNasInitialized(cancel));
        assertEquals("ERROR", cgi.setNasInitAccount("intruder", "x", cancel).result);
        GetAdminListResult admins = cgi.getAdminList("owner", "s3>>>", cancel);
        assertEquals(1, admins.result);
        assertTrue(admins.adminList.contains("owner"));
        assertEquals(-1, cgi.getAdminList("owner", "wrong", cancel).result);
    }
}
