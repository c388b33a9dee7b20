/*
 * Verifies an update manifest whose base64 payload carries an RSA SHA-256 signature, checking it
 * against a public key given as base64 modulus and exponent, and only then parses the payload's
 * release fields into an Info and validates them. compare orders dotted version strings, and
 * installError maps an install status and message to a user-facing text; SILENT_BLOCK is a fixed
 * text of the same kind.
 */
package sa.melravex.adhan.core;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;

/**
 * Updater feed logic: signed release-manifest parsing + signature
 * verification and the friendly install-failure explanations.
 */
public final class Feed {

    public static final String SILENT_BLOCK = "ما طلعت شاشة التثبيت. غالباً الجوال منعها (الحظر التلقائي في سامسونج أو حماية قوقل): اقفلها مؤقتاً حسب الخطوات تحت، ثم اضغط «تحديث الآن».";

    private Feed() {
    }

    /** Numeric dotted-version compare: -1, 0 or 1. */
    public static int compare(String a, String b) {
        // Missing parts count as 0, so "1.2" equals "1.2.0", and parts compare as numbers, so
        // "1.10" is above "1.9"; a non-numeric part throws NumberFormatException.
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? Integer.parseInt(pa[i]) : 0;
            int y = i < pb.length ? Integer.parseInt(pb[i]) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    /** User-facing message for an install failure status and its message. */
    public static String installError(int status, String msg) {
        // Locale.ROOT keeps keyword matching independent of the device language.
        String m = msg == null ? "" : msg.toLowerCase(Locale.ROOT);
        // Status 2 or any keyword wins over the switch below, and a keyword is matched as a
        // substring anywhere in the message.
        boolean blocked = status == 2
                || m.contains("block") || m.contains("protect")
                || m.contains("verif") || m.contains("auto");
        if (blocked) {
            return "الجوال منع التثبيت (غالباً «الحظر التلقائي» في سامسونج أو حماية قوقل). اقفلها مؤقتاً حسب الخطوات تحت، ثم اضغط «تحديث الآن».";
        }
        switch (status) {
            case 3: return "ألغيت التثبيت. وإذا ما ألغيته أنت فالجوال هو اللي منعه (الحظر التلقائي أو حماية قوقل): شوف الخطوات تحت.";
            case 4: return "ملف التحديث غير صالح. اضغط «افحص الآن» ثم حدّث مرة ثانية.";
            case 5: return "ما ينفع التحديث فوق هذي النسخة (موقّعة بمفتاح مختلف). احذف البرنامج وثبّت الجديد من الموقع.";
            case 6: return "ما فيه مساحة كافية في الجوال.";
            case 7: return "هذا التحديث ما يناسب جوالك.";
            // Statuses other than 3 to 7 get the generic text.
            default: return "ما اكتمل التثبيت. جرّب مرة ثانية، وإذا تكرر شوف الخطوات تحت.";
        }
    }

    public static final class Info {
        public String version, file, sha256, notes;
        public long size;
    }

    /** Parse + verify the signed manifest against the given RSA public key. */
    public static Info read(String manifest, String modulusB64, String exponentB64) throws Exception {
        Map<String, Object> m = Json.map(Json.parse(manifest));
        Base64.Decoder b64 = Base64.getDecoder();
        // A missing payload or signature decodes to an empty array, which cannot pass
        // verification.
        byte[] payload = b64.decode(Json.str(m, "payload", ""));
        byte[] sig = b64.decode(Json.str(m, "signature", ""));
        java.security.Signature verifier =
                java.security.Signature.getInstance("SHA256withRSA");
        // Signum 1 reads modulus and exponent as unsigned big-endian, so a set top bit is not
        // taken as negative.
        verifier.initVerify(java.security.KeyFactory.getInstance("RSA")
                .generatePublic(new java.security.spec.RSAPublicKeySpec(
                        new java.math.BigInteger(1, b64.decode(modulusB64)),
                        new java.math.BigInteger(1, b64.decode(exponentB64)))));
        // The signature covers the decoded payload bytes, and the payload JSON is parsed only
        // after it verifies.
        verifier.update(payload);
        if (!verifier.verify(sig)) throw new Exception("توقيع ملف التحديث غير صحيح");
        Map<String, Object> meta = Json.map(Json.parse(
                new String(payload, StandardCharsets.UTF_8)));
        Info info = new Info();
        info.version = Json.str(meta, "version", "");
        info.file = Json.str(meta, "file", "");
        info.sha256 = Json.str(meta, "sha256", "");
        info.notes = Json.str(meta, "notes", "");
        info.size = (long) Json.num(meta, "size", 0);
        // Requires the expected app tag, an x.y.z version, an APK file name of the fixed form, a
        // lowercase 64-hex SHA-256 and a size between 100,000 and 100,000,000 bytes; the size is
        // cast to long, dropping any fraction.
        if (!"miqat-android".equals(Json.str(meta, "app", ""))
                || !info.version.matches("^\\d+\\.\\d+\\.\\d+$")
                || !info.file.matches("^Ghallati-Adhan-[\\d.]+\\.apk$")
                || !info.sha256.matches("^[0-9a-f]{64}$")
                || info.size < 100_000 || info.size > 100_000_000) {
            throw new Exception("محتوى ملف التحديث غير صالح");
        }
        return info;
    }
}
