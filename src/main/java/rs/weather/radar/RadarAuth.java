/*
 * Holds a radar base URL and login credentials set through configure. The values live in static
 * fields, so every caller shares one copy whichever instance it uses.
 */
package rs.weather.radar;

public final class RadarAuth {
    public static final RadarAuth INSTANCE = new RadarAuth ();

    private static String baseUrl;
    private static String login;
    private static String password;

    private RadarAuth() {

    }

    public void configure (String baseUrl, String login, String password) {
        this.baseUrl = baseUrl;
        this.login = login;
        this.password = password;
    }

    public String getLogin () {
        return login;
    }

    public String getPassword () {
        return password;
    }
}
