/*
 * Checks UploadFileRequest in two ways. First, the multipart/form-data body built from its
 * MultipartRequestParams and the headers it sends. Second, how it hands on the server's reply: the
 * file's URL on success, an APIError that opens TokenLostActivity for a revoked token, and -99 for
 * replies it cannot read. upload writes the voice bytes to a cache file and builds a request whose
 * two listeners both append to replies. reply sends that request through
 * HttpRequestSender.uploadFile and waits for the first entry.
 */
package com.mivabex.tang.net.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.toolbox.MultipartRequestParams;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.AppTestBase;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.AccountModel;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.HttpRequestSender;
import com.mivabex.tang.ui.TokenLostActivity;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** UploadFileRequest: the multipart body it sends, and how it hands on the server's reply. */
public class UploadFileRequestTest extends AppTestBase {

    /**
     * Encoded in ISO-8859-1, where each character is one byte, so the body can be decoded the same
     * way and searched for these exact bytes.
     */
    private static final byte[] VOICE = "#!AMR\n stand-in voice".getBytes(StandardCharsets.ISO_8859_1);

    /**
     * Both listeners of every request built by upload append here, in arrival order.
     */
    private final List<Object> replies = new ArrayList<Object>();

    @After
    public void logOut() {
        // replies() puts a revoked account in AccountManager; this removes it after each test.
        AccountManager.getInstance().reset(null);
    }

    private UploadFileRequest upload(String token) throws Exception {
        // The same file name on every call, so each call rewrites the file with VOICE.
        File voice = new File(MainApplication.getContext().getCacheDir(), "v.amr");
        Files.write(voice.toPath(), VOICE);
        MultipartRequestParams params = new MultipartRequestParams();
        params.put("file", voice);
        params.put("token", token);
        params.put("file_type", "voice");
        // Success (the URL) and error (an APIError) both go to replies.
        return new UploadFileRequest(replies::add, replies::add, params);
    }

    private Object reply(UploadFileRequest request) throws Exception {
        // Uploads go through uploadFile, not send.
        HttpRequestSender.getInstance().uploadFile(request);
        waitFor(() -> !replies.isEmpty());
        return replies.remove(0);
    }

    private String login() throws Exception {
        server.addUser("13900000353", "secret1");
        final LoginResponse[] logged = new LoginResponse[1];
        // The error listener is null, so a failed login never reaches this test; the wait below
        // keeps idling until it gives up.
        LoginRequest login = new LoginRequest(r -> logged[0] = r, null,
                new TypeToken<ApiResponse<LoginResponse>>() {}.getType());
        login.phone = "13900000353";
        login.password = "secret1";
        HttpRequestSender.getInstance().send(login);
        waitFor(() -> logged[0] != null);
        return logged[0].token;
    }

    /** The body is multipart/form-data with the text fields and the file, and the app's headers. */
    @Test
    public void body() throws Exception {
        UploadFileRequest request = upload("t0k3n");
        // ISO-8859-1 maps every byte to one character, so the file's bytes survive the conversion
        // unchanged.
        String body = new String(request.getBody(), StandardCharsets.ISO_8859_1);
        String type = request.getBodyContentType();
        assertTrue(type, type.startsWith("multipart/form-data; boundary=") && type.endsWith("; charset=UTF-8"));
        // The boundary is the text after the first '=' up to the next ';'. For example,
        // "multipart/form-data; boundary=abc; charset=UTF-8" gives "abc", and the body must start
        // with "--abc".
        assertTrue(type, body.startsWith("--" + type.substring(type.indexOf("=") + 1).split(";")[0]));
        // A text field carries its own text/plain UTF-8 content type, and its value follows a
        // blank line.
        assertTrue(body, body.contains("name=\"token\"\r\nContent-Type: text/plain; charset=UTF-8\r\n"));
        assertTrue(body, body.contains("\r\n\r\nt0k3n\r\n"));
        assertTrue(body, body.contains("\r\n\r\nvoice\r\n"));
        assertTrue(body, body.contains("name=\"file\"; filename=\"v.amr\""));
        assertTrue(body, body.contains(new String(VOICE, StandardCharsets.ISO_8859_1)));
        // Every request carries the app's device header, including uploads.
        assertEquals("C-Android-1-MOB", request.getHeaders().get("X-UA-BBT-Device"));
    }

    /**
     * The listener gets the uploaded file's URL, which serves the file back; a lost token is an
     * APIError with a blank message that opens TokenLostActivity; an unreadable reply is -99.
     */
    @Test
    public void replies() throws Exception {
        // login() returns a token the server accepts, so the reply is the stored file's URL as a
        // String.
        String url = (String) reply(upload(login()));
        try (InputStream in = new URL(url).openStream()) {
            // The file served back must match the uploaded bytes exactly.
            assertArrayEquals(VOICE, in.readAllBytes());
        }

        // The revoked account must be set in AccountManager; with no token set, -32702 opens no
        // activity.
        AccountManager.getInstance().reset(new AccountModel("revoked", "张三", "13800138000", null));
        APIError lost = (APIError) reply(upload("revoked"));
        assertEquals(-32702, lost.getErrorCode());
        assertEquals("", lost.getErrorMessage());
        Intent next = shadowOf(MainApplication.getContext()).getNextStartedActivity();
        assertEquals(TokenLostActivity.class.getName(), next.getComponent().getClassName());

        // Valid JSON that has neither a result nor an error also counts as unreadable.
        upload("t").deliverResponse("{\"jsonrpc\":\"2.0\",\"id\":0}");
        upload("t").deliverResponse("<html>502 Bad Gateway</html>");
        // The loop passes on an empty list, so the size check after it is what proves that both
        // replies arrived.
        for (Object unreadable : replies) {
            assertEquals(-99, ((APIError) unreadable).getErrorCode());
        }
        assertEquals(2, replies.size());
    }
}
