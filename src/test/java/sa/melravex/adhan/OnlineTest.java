/*
 * Covers the jobs that go over the network and the bundled official table: fetching a Saudi map
 * point's official years and comparing them with Astro.compute, the bundled table for a city with
 * an id, the update check failing at its signature and an installer failure shown on the update
 * page, Feed.read's RSA check against a given key, and a short map link expanded to coordinates.
 * Polling loops wait for background work that the main looper does not run.
 */
package sa.melravex.adhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.time.LocalDate;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sa.melravex.adhan.core.Astro;
import sa.melravex.adhan.core.Cities;
import sa.melravex.adhan.core.Core;
import sa.melravex.adhan.core.Feed;
import sa.melravex.adhan.core.Hijri;
import sa.melravex.adhan.core.Schedule;

/** The jobs that reach the stand-in servers of stubs/, and the bundled official table. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest extends Harness {

    @Test
    public void officialTimesFetchedForASaudiMapPoint() {
        // A map point with no name; fetchOfficial answers true when it wrote files, here for 2026
        // and 2027, named by latitude and longitude to three decimals and the year.
        Cities.applyPoint(24.1, 47.0, "", "map");
        Core.save();
        assertTrue(Schedule.fetchOfficial());
        File year = new File(Core.dataDir(), "official/24.100_47.000_2026.txt");
        assertTrue(year.isFile());
        assertTrue(new File(Core.dataDir(), "official/24.100_47.000_2027.txt").isFile());
        LocalDate day = LocalDate.of(2026, 3, 13);
        assertEquals(Schedule.FETCHED, Schedule.sourceOf(day));
        long[] shown = Schedule.times(day);
        // Astro.compute gives epoch seconds, so shown times are divided by 1000; each may differ
        // by 5 minutes and Isha by 35, so Fajr may be off by 300 seconds at most.
        long[] computed = Astro.compute(day, 24.1, 47.0, Astro.method("ummalqura"), false, "angle", Hijri.isRamadan(day));
        for (int i = 0; i < 6; i++)
            assertTrue("time " + i, Math.abs(shown[i] / 1000 - computed[i]) <= (i == 5 ? 35 : 5) * 60);
        assertIshaAfterMaghrib(Schedule.FETCHED);
        // Already there: nothing new to fetch.
        assertFalse(Schedule.fetchOfficial());
    }

    /** Isha 120 minutes after Maghrib on 11 Ramadan 1448 (18 February 2027), 90 on 18 March 2027. */
    static void assertIshaAfterMaghrib(int source) {
        LocalDate ramadan = LocalDate.of(2027, 2, 18), shawwal = LocalDate.of(2027, 3, 18);
        // Both days must come from the given source before their gaps count: 120 minutes is 7 200
        // 000 ms, 90 is 5 400 000.
        assertEquals(source, Schedule.sourceOf(ramadan));
        assertEquals(source, Schedule.sourceOf(shawwal));
        assertEquals(120 * 60_000L, Schedule.times(ramadan)[5] - Schedule.times(ramadan)[4]);
        assertEquals(90 * 60_000L, Schedule.times(shawwal)[5] - Schedule.times(shawwal)[4]);
    }

    @Test
    public void bundledTableForACityWithAnId() {
        launch();
        // On launch the default place already uses the bundled table; picking option 0 of the
        // Saudi cities moves to id 1 and keeps that source, with one line on the location page
        // saying so.
        assertIshaAfterMaghrib(Schedule.BUNDLED);   // the default place, مكة المكرمة, id 2
        act("city:السعودية", 0);   // الرياض, id 1
        assertEquals(1, Core.s().cityId);
        assertEquals(Schedule.BUNDLED, Schedule.sourceOf(Schedule.today()));
        assertEquals(1, find("location", "✓ من جدول تقويم أم القرى الرسمي، حتى ٣١ ديسمبر ٢٠٢٧").size());
    }

    @Test
    public void updateCheckIsRefusedAtTheSignature() throws Exception {
        launch();
        act("checkUpdate", true);
        // The check runs in the background; the loop waits up to ten seconds for checking to clear
        // before the refusal is looked for on the update page.
        for (int i = 0; i < 200 && Boolean.TRUE.equals(App.device.update().get("checking")); i++) Thread.sleep(50);
        assertEquals(1, find("update", "تعذر الفحص: توقيع ملف التحديث غير صحيح").size());
        assertEquals(null, App.device.update().get("available"));

        // The installer's answer puts its explanation on the update page.
        app().sendBroadcast(new Intent(app(), Receiver.class).setAction(Receiver.INSTALL)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"));
        idle();
        // An INSTALL broadcast with a failure status puts Feed.installError's wording for that
        // status and message on the update page.
        assertEquals(1, find("update", Feed.installError(PackageInstaller.STATUS_FAILURE_STORAGE, "no space")).size());
    }

    @Test
    public void feedIsCheckedAgainstTheKeyItIsGiven() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        RSAPublicKey key = (RSAPublicKey) pair.getPublic();
        // BigInteger.toByteArray is big-endian two's complement, so the modulus may carry a
        // leading zero byte; Feed.read is handed both numbers as Base64 of these bytes.
        String modulus = Base64.getEncoder().encodeToString(key.getModulus().toByteArray());
        String exponent = Base64.getEncoder().encodeToString(key.getPublicExponent().toByteArray());
        String good = "{\"app\":\"miqat-android\",\"version\":\"2.1.0\",\"file\":\"Ghallati-Adhan-2.1.0.apk\","
                + "\"sha256\":\"" + "ab".repeat(32) + "\",\"size\":250000,\"notes\":\"n\"}";
        assertEquals("2.1.0", Feed.read(signed(pair, good, good), modulus, exponent).version);
        // Only the first feed breaks the signature, its payload altered after signing; the other
        // two are signed correctly, so the app id and the size are checked on their own.
        String[] refused = {
                signed(pair, good, good.replace("2.1.0\",\"file", "2.2.0\",\"file")),   // changed payload
                signed(pair, good.replace("miqat-android", "other"), null),            // wrong app id
                signed(pair, good.replace("250000", "99999"), null)};                  // size out of range
        for (String feed : refused) {
            try {
                Feed.read(feed, modulus, exponent);
                // AssertionError is not an Exception, so it escapes the catch below and fails the
                // test when a feed is accepted.
                throw new AssertionError("accepted " + feed);
            } catch (Exception expected) {
                assertNotNull(expected.getMessage());
            }
        }
    }

    /** A feed whose signature covers `signed` and whose payload is `sent` (the same when null). */
    static String signed(KeyPair pair, String signedPayload, String sent) throws Exception {
        // Signs the UTF-8 bytes of signedPayload with SHA256withRSA; the payload field carries
        // Base64 of sent, or of signedPayload when sent is null, which lets a test send a payload
        // other than the one signed.
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(pair.getPrivate());
        s.update(signedPayload.getBytes(StandardCharsets.UTF_8));
        Base64.Encoder b64 = Base64.getEncoder();
        return "{\"payload\":\"" + b64.encodeToString((sent == null ? signedPayload : sent).getBytes(StandardCharsets.UTF_8))
                + "\",\"signature\":\"" + b64.encodeToString(s.sign()) + "\"}";
    }

    @Test
    public void shortLinkIsExpandedToItsCoordinates() throws Exception {
        // POSTing a long link to the short-link host returns a short link for it; pasted amid
        // other words, it expands to the @lat,lng of the long link and is saved with source
        // coords.
        HttpURLConnection post = (HttpURLConnection) new URL("https://maps.app.goo.gl/").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write("https://www.google.com/maps/place/Farm/@26.3411,43.7652,15z".getBytes(StandardCharsets.UTF_8));
        }
        String shortLink = new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(shortLink.startsWith("https://maps.app.goo.gl/"));
        launch();
        act("link", true, "link", "شوف المكان " + shortLink + " هنا", "place", "");
        assertEquals(26.3411, Core.s().lat, 1e-9);
        assertEquals(43.7652, Core.s().lng, 1e-9);
        assertEquals("coords", Core.s().locSource);
    }
}
