/*
 * Runs ForecaSession and ForecaWebClient against the local test server's radar route, which counts
 * logins in RadarRoute.logins and issues tokens that live for RadarRoute.tokenLifetimeSec. setUp
 * resets both static values and tearDown restores the lifetime and stops the server, so each test
 * counts from zero. session sets the shared RadarAuth to a user before building a session over a
 * web client at the same radar path.
 */
package rs.weather.radar.foreca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Instant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.weather.radar.RadarAuth;
import stub.server.LocalServer;
import stub.server.RadarRoute;
import yo.TestApp;

/**
 * The radar session against the local radar server: its token, refused logins and the server's
 * tile errors.
 */
@RunWith(RobolectricTestRunner.class)
public class ForecaSessionTest {
    private static final long TIME = Instant.parse("2024-05-01T10:30:00Z").toEpochMilli();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        // The login count is static and would otherwise carry over from an earlier test.
        RadarRoute.logins.set(0);
        RadarRoute.tokenLifetimeSec = 3600;
    }

    @After
    public void tearDown() {
        RadarRoute.tokenLifetimeSec = 3600;
        server.stop();
    }

    private ForecaSession session(String user) {
        RadarAuth.INSTANCE.configure(server.getUrl() + "radar/", user, RadarRoute.PASSWORD);
        return new ForecaSession(new ForecaWebClient(server.getUrl() + "radar/"));
    }

    @Test
    public void theTokenIsReusedWhileValidAndRenewedOnceExpired() throws Exception {
        ForecaSession session = session(RadarRoute.USER);
        assertNotNull(session.getCapabilities());
        assertNotNull(session.getCapabilities());
        assertTrue(session.getTile(18, 24, 6, 10, TIME).length > 0);
        // Two capability calls and a tile all share one login.
        assertEquals(1, RadarRoute.logins.get());

        // With a one-second token, the new session logs in once; after sleeping past the lifetime,
        // the tile request logs in again.
        RadarRoute.tokenLifetimeSec = 1;
        ForecaSession shortLived = session(RadarRoute.USER);
        assertNotNull(shortLived.getCapabilities());
        assertEquals(2, RadarRoute.logins.get());
        Thread.sleep(1100);
        assertTrue(shortLived.getTile(18, 24, 6, 10, TIME).length > 0);
        assertEquals(3, RadarRoute.logins.get());
    }

    @Test
    public void aRefusedLoginGetsNoCapabilitiesAndNoTiles() {
        ForecaSession session = session("someone");
        assertNull(session.getCapabilities());
        assertNull(session.getTile(18, 24, 6, 10, TIME));
        // An unknown user is refused: capabilities and tile are null and the counter stays at 0,
        // so refused logins are not counted.
        assertEquals(0, RadarRoute.logins.get());
    }

    @Test
    public void aBadTokenGetsNoTileAndABadTimeAnEmptyOne() throws Exception {
        ForecaWebClient client = new ForecaWebClient(server.getUrl() + "radar/");
        // A token the server does not know gives null.
        assertNull(client.getTile(6, 18, 24, "2024-05-01T10:30:00Z", 10, "Bearer nobody"));
        String bearer = "Bearer " + client.authenticate(RadarRoute.USER, RadarRoute.PASSWORD).accessToken;
        assertTrue(client.getTile(6, 18, 24, "2024-05-01T10:30:00Z", 10, bearer).length > 0);
        // A time not in ISO form gives an empty array rather than null.
        assertEquals(0, client.getTile(6, 18, 24, "2024-05-01 10:30", 10, bearer).length);
    }
}
