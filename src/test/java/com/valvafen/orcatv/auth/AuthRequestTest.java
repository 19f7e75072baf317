/*
 * Tests AuthRequest and TvListRequest under Robolectric, either against the test Backend or by
 * feeding raw JSON straight to onResponse. A shared listener records each ApiResponse and each
 * error code in order, so assertions can count and inspect them. Paper storage is wiped before
 * each test, so stored codes and tokens don't carry over.
 */
package com.valvafen.orcatv.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvafen.lib.request.ResponseListener;
import com.valvafen.net.api.ApiResponse;
import com.valvafen.orcatv.core.net.DeviceInfo;
import com.valvafen.orcatv.data.Session;
import com.valvafen.orcatv.testing.Backend;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthRequestTest {

    /**
     * JUnit makes a new instance for each test, so these lists start empty each time.
     */
    private final List<ApiResponse> responses = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();
    private final ResponseListener listener = new ResponseListener() {
        @Override
        public void onResponse(ApiResponse response) {
            responses.add(response);
        }

        @Override
        public void onError(int statusCode) {
            errors.add(statusCode);
        }
    };

    @Before
    public void clear() {
        Paper.book().destroy();
    }

    @Test
    public void theBackendRefusesAuthenticationWith403() throws Exception {
        Backend backend = Backend.standIn();
        try {
            new AuthRequest(listener).send();
        } finally {
            // Stopped in finally so a failing send doesn't leave the backend running for later
            // tests.
            backend.stop();
        }
        assertEquals(1, responses.size());
        assertEquals(403, responses.get(0).getCode());
        // The refusal message names this device's MAC address.
        assertTrue(responses.get(0).getMessage().contains(DeviceInfo.getMacAddress()));
    }

    @Test
    public void successStoresTheUserInfoAndBothTokens() {
        // Result 1 reports code 1, keeps the access token in Session and keeps the refresh token
        // in Paper under "refresh_tkn".
        new AuthRequest(listener).onResponse("{\"result\":1,\"msg\":\"Welcome\",\"username\":\"ana\","
                + "\"expire date\":\"2027-01-31\",\"access_token\":\"t1\",\"refresh_token\":\"r1\"}");
        assertEquals(1, responses.get(0).getCode());
        assertEquals("t1", Session.INSTANCE.getToken());
        assertEquals("r1", Paper.book().read("refresh_tkn"));
        assertEquals("ana", Session.INSTANCE.getUserInfo().getUsername());
        assertEquals("2027-01-31", Session.INSTANCE.getUserInfo().getExpireDate());
    }

    @Test
    public void result5GivesTheApkUrlWith405AndMissingFieldsAreParseErrors() {
        AuthRequest request = new AuthRequest(listener);
        // Result 5 turns into code 405 with the APK URL as the message.
        request.onResponse("{\"result\":5,\"msg\":\"update\",\"url_new_apk\":\"http://x/app.apk\"}");
        assertEquals(405, responses.get(0).getCode());
        assertEquals("http://x/app.apk", responses.get(0).getMessage());

        // Without "msg" even result 5 fails; without a token the user info is kept but no token.
        request.onResponse("{\"result\":5,\"url_new_apk\":\"http://x/app.apk\"}");
        request.onResponse("{\"result\":1,\"msg\":\"m\",\"username\":\"ana\",\"expire date\":\"d\"}");
        request.onResponse("not json");
        // Only the first call produced a response; the three later inputs each ended in onError,
        // the first with PARSE_ERROR.
        assertEquals(1, responses.size());
        assertEquals(3, errors.size());
        assertEquals(ResponseListener.PARSE_ERROR, (int) errors.get(0));
        assertEquals("ana", Session.INSTANCE.getUserInfo().getUsername());
        assertNull(Session.INSTANCE.getToken());
    }

    @Test
    public void activationIsRefusedWith404ThenFailure() throws Exception {
        // The activation code is stored in Paper first; the 404 message is expected to contain it.
        Paper.book().write("CODE", "778899");
        Backend backend = Backend.standIn();
        try {
            new TvListRequest(listener).send();
        } finally {
            backend.stop();
        }
        assertEquals(2, responses.size());
        assertEquals(404, responses.get(0).getCode());
        assertTrue(responses.get(0).getMessage().contains("778899"));
        // After the 404 a second response with code 2 follows.
        assertEquals(2, responses.get(1).getCode());
    }

    @Test
    public void noAnswerIsAFailure() throws Exception {
        Backend.none();
        new AuthRequest(listener).send();
        // With no answer the request still reports a response, code 2, rather than calling
        // onError.
        assertEquals(2, responses.get(0).getCode());
    }
}
