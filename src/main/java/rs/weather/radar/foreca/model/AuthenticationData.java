package rs.weather.radar.foreca.model;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.json.JsonObject;

/**
 * The radar server's answer to a login, {"access_token": ..., "expires_in": seconds}. The session
 * adds the time it arrived (ms) and the Authorization header value made of the token.
 */
public final class AuthenticationData {
    public static final Companion Companion = new Companion();
    public String accessToken;
    public int expiresIn;
    public long timestamp;
    public String authHeaderValue;

    public static final class Companion {
        private static final JsonTreeSerializer<AuthenticationData> serializer = new JsonTreeSerializer<AuthenticationData>("AuthenticationData") {
            @Override
            AuthenticationData read(JsonObject json) {
                AuthenticationData data = new AuthenticationData();
                data.accessToken = json.getPrimitive("access_token").getContent();
                data.expiresIn = json.getPrimitive("expires_in").getInt();
                return data;
            }
        };

        private Companion() {
        }

        public KSerializer<AuthenticationData> serializer() {
            return serializer;
        }
    }
}
