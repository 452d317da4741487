/*
 * Checks the config files written for the two engines. A share link or JSON config is resolved to
 * xray or sing-box, BridgeUtils.writeConfigAndGetPath writes it into the config directory, and the
 * file is read back with Gson to inspect inbounds, outbounds, routing and DNS. The stored
 * preferences (service mode, RU direct routing, per-app lists) change what is written. The writer
 * also fills static state in VpnState, VlessConfigEditor and SingboxConfig, which the tests read,
 * so setUp clears the preferences and resets those fields.
 */
package config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.channel.AppSettings;
import app.core.CoreConfigs;
import app.core.VlessConfigEditor;
import app.core.VlessTarget;
import app.vpn.bridge.BridgeUtils;
import state.VpnState;

@RunWith(RobolectricTestRunner.class)
public class ConfigWriterTest {
    private static final String VLESS =
            "vless://123e4567-e89b-12d3-a456-426614174000@example.com:443?type=ws&security=tls&path=%2Fws#node";
    private static final String HY2 = "hysteria2://secret@hy.example.com:8443?sni=hy.example.com";

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // AppSettings must be attached before prefs() can return its preferences.
        AppSettings.attach(context);
        // Cleared so the writer creates the config directory again instead of reusing a path from
        // an earlier test.
        VpnState.configDir = null;
        VpnState.workingDirReady = false;
        // The sing-box path sets currentTarget while writing, so a stale value could make the
        // later asserts pass by accident.
        VlessConfigEditor.currentTarget = null;
        // With no stored keys the writer uses its defaults: VPN mode with RU direct routing on, as
        // the first test shows.
        prefs().edit().clear().commit();
    }

    private static SharedPreferences prefs() {
        return AppSettings.getPreferences();
    }

    private static JsonObject read(String path) throws Exception {
        // Decodes the file as UTF-8 and requires a JSON object at the top level.
        return JsonParser.parseString(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    /**
     * xray names the inbound kind under "protocol" and sing-box under "type", so the caller passes
     * the key. The first match wins, and null means no such inbound.
     */
    private static JsonObject inbound(JsonObject config, String key, String kind) {
        for (JsonElement element : config.getAsJsonArray("inbounds")) {
            JsonObject inbound = element.getAsJsonObject();
            if (inbound.has(key) && inbound.get(key).getAsString().equals(kind)) {
                return inbound;
            }
        }
        return null;
    }

    @Test
    public void xrayLinkInVpnModeGetsTunSocksOutboundAndRuRouting() throws Exception {
        // A VLESS link stays on the requested engine.
        String engine = CoreConfigs.resolve("xray", VLESS);
        assertEquals("xray", engine);
        String path = BridgeUtils.writeConfigAndGetPath(context, VLESS, engine);
        assertTrue(path.endsWith("active_config.json"));
        JsonObject config = read(path);

        JsonObject tun = inbound(config, "protocol", "tun");
        assertNotNull(tun);
        // The app's own package is the first entry of the tun inbound's excluded list.
        JsonArray excluded = tun.getAsJsonObject("settings").getAsJsonArray("excludedPackage");
        assertEquals(context.getPackageName(), excluded.get(0).getAsString());

        JsonObject socks = inbound(config, "protocol", "socks");
        // The writer picks the local socks credentials and keeps them in currentAccount, so the
        // file and that field must agree.
        assertTrue(VlessConfigEditor.isLocalSocksInbound(socks, "port"));
        JsonObject account = socks.getAsJsonObject("settings").getAsJsonArray("accounts").get(0).getAsJsonObject();
        assertEquals(VlessConfigEditor.currentAccount.user, account.get("user").getAsString());
        assertEquals(VlessConfigEditor.currentAccount.password, account.get("pass").getAsString());

        // The link becomes the first outbound, tagged "proxy". Its type=ws query parameter becomes
        // streamSettings.network.
        JsonObject first = config.getAsJsonArray("outbounds").get(0).getAsJsonObject();
        assertEquals("vless", first.get("protocol").getAsString());
        assertEquals("proxy", first.get("tag").getAsString());
        assertEquals("ws", first.getAsJsonObject("streamSettings").get("network").getAsString());

        // The bundled geo files are installed and the RU rules follow the private-range rule.
        File dir = BridgeUtils.getConfigDir(context);
        assertTrue(new File(dir, "geoip.dat").length() > 0);
        assertTrue(new File(dir, "geosite.dat").length() > 0);
        JsonObject routing = config.getAsJsonObject("routing");
        // With RU direct on, the routing has four rules and uses IPIfNonMatch. The test below
        // shows one rule and AsIs with it off.
        assertEquals("IPIfNonMatch", routing.get("domainStrategy").getAsString());
        assertEquals(4, routing.getAsJsonArray("rules").size());
        assertTrue(routing.toString().contains("geosite:category-ru"));
    }

    @Test
    public void proxyModeAndRuDirectOffLeaveOutTunAndGeoRules() throws Exception {
        // Proxy mode drops the tun inbound but keeps the local socks inbound.
        prefs().edit().putString("flutter.service_mode", "proxy").putBoolean("flutter.box_ru_direct", false).commit();
        JsonObject config = read(BridgeUtils.writeConfigAndGetPath(context, VLESS, "xray"));
        assertNull(inbound(config, "protocol", "tun"));
        assertNotNull(inbound(config, "protocol", "socks"));
        JsonObject routing = config.getAsJsonObject("routing");
        assertEquals("AsIs", routing.get("domainStrategy").getAsString());
        assertEquals(1, routing.getAsJsonArray("rules").size());
    }

    @Test
    public void singboxLinkGetsBridgeInboundClashApiAndPerAppBridge() throws Exception {
        prefs().edit().putString("flutter.per_app_mode", "include")
                .putString("flutter.per_app_packages", "[\" org.example.a \",\"org.example.a\",\"\"]").commit();
        // A hysteria2 link is resolved to sing-box even though xray was requested.
        String engine = CoreConfigs.resolve("xray", HY2);
        assertEquals("singbox", engine);
        String path = BridgeUtils.writeConfigAndGetPath(context, HY2, engine);
        // sing-box gets its own file name, and an xray bridge file is still written as
        // active_config.json.
        assertTrue(path.endsWith("singbox_config.json"));
        JsonObject config = read(path);

        JsonObject socks = inbound(config, "type", "socks");
        assertTrue(VlessConfigEditor.isLocalSocksInbound(socks, "listen_port"));
        VlessTarget target = VlessConfigEditor.currentTarget;
        // sing-box listens with a VLESS inbound whose port and uuid come from currentTarget, the
        // values the xray bridge uses to reach it.
        JsonObject bridgeIn = inbound(config, "type", "vless");
        assertEquals(target.port, bridgeIn.get("listen_port").getAsInt());
        assertEquals(target.id, bridgeIn.getAsJsonArray("users").get(0).getAsJsonObject().get("uuid").getAsString());
        assertEquals("hysteria2", config.getAsJsonArray("outbounds").get(0).getAsJsonObject().get("type").getAsString());
        String controller = config.getAsJsonObject("experimental").getAsJsonObject("clash_api")
                .get("external_controller").getAsString();
        // The clash API controller listens on loopback only.
        assertTrue(controller.startsWith("127.0.0.1:"));

        // The xray TUN bridge: only the included package, and its proxy outbound pointed at the
        // sing-box VLESS inbound once the override is applied.
        File bridgeFile = new File(BridgeUtils.getConfigDir(context), "active_config.json");
        String bridge = new String(Files.readAllBytes(bridgeFile.toPath()), StandardCharsets.UTF_8);
        JsonObject tun = inbound(JsonParser.parseString(bridge).getAsJsonObject(), "protocol", "tun");
        JsonArray included = tun.getAsJsonObject("settings").getAsJsonArray("includedPackage");
        assertEquals(1, included.size());
        assertEquals("org.example.a", included.get(0).getAsString());
        // applyVlessOverride rewrites the bridge's first outbound so its vnext server uses the
        // target's port and id.
        JsonObject server = JsonParser.parseString(VlessConfigEditor.applyVlessOverride(bridge, target)).getAsJsonObject()
                .getAsJsonArray("outbounds").get(0).getAsJsonObject().getAsJsonObject("settings")
                .getAsJsonArray("vnext").get(0).getAsJsonObject();
        assertEquals(target.port, server.get("port").getAsInt());
        assertEquals(target.id, server.getAsJsonArray("users").get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test
    public void singboxJsonKeepsOutboundsTakesOurInboundsAndTheUnderlyingDns() throws Exception {
        // A full sing-box JSON that brings its own tun inbound, one outbound and a route final.
        String json = "{\"inbounds\":[{\"type\":\"tun\",\"tag\":\"tun-in\"}],"
                + "\"outbounds\":[{\"type\":\"direct\",\"tag\":\"out\"}],\"route\":{\"final\":\"out\"}}";
        // JSON content is detected as sing-box even when xray is the requested engine.
        assertEquals("singbox", ConfigFormat.detect("xray", json));
        // The DNS servers of the non-VPN network: IPv4 first, scoped addresses left out.
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        // Robolectric's active network gets the INTERNET capability and three DNS servers: a
        // scoped link-local IPv6, a global IPv6 and an IPv4.
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
        LinkProperties link = new LinkProperties();
        for (String dns : new String[]{"fe80::1%1", "2001:db8::1", "192.0.2.53"}) {
            link.addDnsServer(InetAddress.getByName(dns));
        }
        shadowOf(manager).setLinkProperties(network, link);

        JsonObject config = read(BridgeUtils.writeConfigAndGetPath(context, json, "xray"));
        // The writer keeps the IPv4 address first, drops the scoped one and keeps the IPv6 address
        // in InetAddress's uncompressed text form.
        assertEquals(Arrays.asList("192.0.2.53", "2001:db8:0:0:0:0:0:1"), SingboxConfig.underlyingDns);
        // The user's tun inbound is replaced by the app's VLESS bridge and socks inbounds, while
        // the outbounds and route.final are kept as given.
        assertNull(inbound(config, "type", "tun"));
        assertNotNull(inbound(config, "type", "vless"));
        assertNotNull(inbound(config, "type", "socks"));
        assertEquals("out", config.getAsJsonArray("outbounds").get(0).getAsJsonObject().get("tag").getAsString());
        assertEquals("out", config.getAsJsonObject("route").get("final").getAsString());
        JsonObject dns = config.getAsJsonObject("dns").getAsJsonArray("servers").get(0).getAsJsonObject();
        // The first DNS server is the first underlying address, the IPv4 one.
        assertEquals("192.0.2.53", dns.get("server").getAsString());
    }

    @Test
    public void validateConfigReportsWhatIsWrong() {
        // Errors come back as messages: text that is not a link, or a tuic link for sing-box,
        // gives the generic link error.
        assertEquals("Invalid or unsupported config link", BridgeUtils.validateConfig(context, "hello", "xray"));
        assertEquals("Invalid or unsupported config link", BridgeUtils.validateConfig(context, "tuic://x@h:1", "singbox"));
        // A JSON config with an empty outbounds array is named as such.
        assertTrue(BridgeUtils.validateConfig(context, "{\"outbounds\":[]}", "singbox").contains("no outbounds"));
        // An empty string means the config is valid, here for both engines.
        assertEquals("", BridgeUtils.validateConfig(context, VLESS, "xray"));
        assertEquals("", BridgeUtils.validateConfig(context, VLESS, "singbox"));
    }

    @Test
    public void shareLinksOfEachProtocolBecomeXrayOutbounds() throws Exception {
        // The vmess link is base64 of a JSON object giving the address, a string port, the id,
        // aid, a grpc network and a path.
        String vmess = "vmess://" + android.util.Base64.encodeToString(
                "{\"add\":\"v.example.com\",\"port\":\"8443\",\"id\":\"u-1\",\"aid\":\"2\",\"net\":\"grpc\",\"path\":\"svc\"}"
                        .getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
        JsonObject config = read(BridgeUtils.writeConfigAndGetPath(context, vmess, "xray"));
        JsonObject outbound = config.getAsJsonArray("outbounds").get(0).getAsJsonObject();
        assertEquals("vmess", outbound.get("protocol").getAsString());
        assertEquals("v.example.com", outbound.getAsJsonObject("settings").getAsJsonArray("vnext").get(0)
                .getAsJsonObject().get("address").getAsString());
        // The vmess link gets the same tun inbound and four-rule RU routing as a VLESS link.
        assertNotNull(inbound(config, "protocol", "tun"));
        assertEquals(4, config.getAsJsonObject("routing").getAsJsonArray("rules").size());
        // ConfigBuilder.parse maps a link to a map whose "protocol" names the xray outbound type.
        assertEquals("trojan", ConfigBuilder.parse("trojan://pw@t.example.com:443#t").get("protocol"));
        // The shadowsocks userinfo is base64 of "method:password", followed by the host and port
        // in plain text.
        String ss = "ss://" + android.util.Base64.encodeToString(
                "aes-128-gcm:pw".getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP) + "@s.example.com:8388";
        assertEquals("shadowsocks", ConfigBuilder.parse(ss).get("protocol"));
        // ConfigBuilder.parse returns null for a link it cannot build: a shadowsocks plugin, a
        // hysteria2 link, or a VLESS link without a user id.
        assertNull(ConfigBuilder.parse(ss + "?plugin=obfs-local%3Bobfs%3Dhttp"));
        assertNull(ConfigBuilder.parse(HY2));
        assertNull(ConfigBuilder.parse("vless://example.com:443"));
        // The writer throws the same message that validateConfig returns, instead of writing a
        // file.
        try {
            BridgeUtils.writeConfigAndGetPath(context, "nonsense", "xray");
            fail("an unsupported link must not be written");
        } catch (Exception e) {
            assertEquals("Invalid or unsupported config link", e.getMessage());
        }
    }

    @Test
    public void geoFilesAreInstalledOnceAndAgainWhenTheVersionMarkerDiffers() throws Exception {
        File dir = BridgeUtils.getConfigDir(context);
        // The first call installs the bundled geo files.
        assertTrue(app.core.RuRouting.installRuGeoFiles(context, dir));
        // Installed once: with the current marker the files are left as they are.
        Files.write(new File(dir, "geosite.dat").toPath(), new byte[]{1});
        assertTrue(app.core.RuRouting.installRuGeoFiles(context, dir));
        // The version marker still matches, so the one-byte file is left alone.
        assertEquals(1, new File(dir, "geosite.dat").length());
        File marker = new File(dir, "ixronex-geo.version");
        // A different marker forces a full reinstall.
        Files.write(marker.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        assertTrue(app.core.RuRouting.installRuGeoFiles(context, dir));
        assertEquals("roscomvpn-ip202611061046-site202610120948",
                new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8));
        // The file is restored to full size, and no .tmp file is left after the reinstall.
        assertTrue(new File(dir, "geosite.dat").length() > 1);
        assertFalse(new File(dir, "geosite.dat.tmp").exists());
    }
}
