/*
 * Sends real HTTP posts through SgpHttp to a local GameServerStub and checks what the callback
 * receives. For both success and error statuses, it gets the parsed answer with the HTTP status
 * under "status". When nothing is listening, it gets null.
 */
package com.solrodex.sgp;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Looper;

import com.solrodex.sgp.stub.GameServerStub;
import com.solrodex.sgp.stub.SgpStart;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class SgpHttpTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final String api = SgpConfig.getInstance(app).getApiUrl();
	private GameServerStub server;

	@Before
	public void setUp() throws Exception {
		server = GameServerStub.start(api);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Posts and returns {answer} once it arrives on the main thread. */
	private JSONObject[] post(String url, String body) {
		// The outer array lets the lambda store a result, and its null slot tells "not called yet"
		// apart from a call that passed null.
		JSONObject[][] got = new JSONObject[1][];
		new SgpHttp(app).post(json -> {
			// The callback must run on the main thread, not on the thread that made the request.
			assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
			got[0] = new JSONObject[] {json};
		}, url, body);
		assertTrue(SgpStart.waitFor(() -> got[0] != null));
		return got[0];
	}

	@Test
	public void postDeliversJsonWithStatusOrNullWithoutAnswer() throws Exception {
		server.offerProduct("coin10", "10 coins", 120, 10);
		JSONObject json = post(api + "get", "{\"appId\":\"sgpgame\",\"key\":\"productid\",\"marketType\":2}")[0];
		assertEquals(Integer.valueOf(200), json.get("status"));
		assertEquals("coin10", json.getJSONArray("entry").getJSONObject(0).getString("productId"));
		// An error status still gives the server's JSON, read from the error stream.
		json = post(api + "get", new JSONObject().put("key", "history").put("termId", "T1").toString())[0];
		assertEquals(Integer.valueOf(404), json.get("status"));

		int port;
		// Binding port 0 and closing the socket at once yields a local port where nothing listens,
		// so the connection fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		assertNull(post("http://127.0.0.1:" + port + "/api/get", "{}")[0]);
	}
}
