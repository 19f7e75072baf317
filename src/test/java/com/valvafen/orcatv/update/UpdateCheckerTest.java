/*
 * Checks UpdateChecker against a served backend. The listener records the last update or error it
 * received in two fields, a stored user is written before each test, and check runs the checker
 * and then always stops the backend. The assertions read the fields right after check returns, so
 * they rely on the checker calling the listener before checkForUpdate returns.
 */
package com.valvafen.orcatv.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvafen.orcatv.data.UserInfo;
import com.valvafen.orcatv.testing.Backend;

import io.paperdb.Paper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    private UpdateInfo update;
    private String error;

    private final UpdateListener listener = new UpdateListener() {
        @Override
        public void onUpdateChecked(UpdateInfo info) {
            update = info;
        }

        @Override
        public void onError(String message) {
            error = message;
        }
    };

    @Before
    public void signIn() {
        Paper.book().write("OPTIONS", new UserInfo.Builder().username("ana").build());
    }

    private void check(Backend backend) {
        try {
            new UpdateChecker(listener).checkForUpdate();
        } finally {
            backend.stop();
        }
    }

    @Test
    public void anOlderVersionGetsTheDownloadUrl() throws Exception {
        check(Backend.standIn());
        assertFalse(update.isUpdated());
        assertTrue(update.getUrl().endsWith(".apk"));

        String data = new String(Files.readAllBytes(Paths.get(Backend.SAMPLE_DATA)), StandardCharsets.UTF_8);
        File current = File.createTempFile("data", ".json");
        Files.write(current.toPath(), data.replaceFirst("\"latest_version\": *\"[^\"]*\"",
                "\"latest_version\": \"2.2.12.0\"").getBytes(StandardCharsets.UTF_8));
        check(Backend.standIn(current.getPath()));
        assertTrue(update.isUpdated());
        assertNull(update.getUrl());
        // Neither field is reset between the two checks, so this shows the first check set no
        // error either.
        assertNull(error);
    }

    @Test
    public void badAnswersAreErrors() throws Exception {
        check(Backend.answering("{\"isUpdated\":"));
        assertEquals("Can not parse data", error);
        check(Backend.answering(""));
        assertEquals("JSON is empty", error);
        // update is still null, so neither bad answer reached onUpdateChecked; error now holds the
        // second message.
        assertNull(update);
    }
}
