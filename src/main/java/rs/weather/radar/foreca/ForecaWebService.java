package rs.weather.radar.foreca;

import j.b.f_2;
import j.b.i_2;
import j.b.o;
import j.b.s;
import j.b.t;
import j.b.w;

import okhttp3.ad;

import rs.weather.radar.foreca.model.AuthenticationData;
import rs.weather.radar.foreca.model.CapabilitiesData;

public interface ForecaWebService {
    @o(a = "authorize/token")
    j.b_2<AuthenticationData> authorize(@t(a = "user") String user, @t(a = "password") String password);

    @f_2(a = "api/v1/capabilities")
    j.b_2<CapabilitiesData> fetchCapabilities(@i_2(a = "Authorization") String authorization);

    @f_2(a = "api/v1/image/tile/{z}/{x}/{y}/{time}/{id}")
    @w
    j.b_2<ad> fetchTile(@s(a = "z") int zoom, @s(a = "x") int x, @s(a = "y") int y, @s(a = "time") String time, @s(a = "id") int id, @i_2(a = "Authorization") String authorization);
}
