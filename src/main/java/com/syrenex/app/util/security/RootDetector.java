/*
 * Runs on-device checks for hooking tools and root access, gathers app and device details, and
 * delivers them as one encoded string. report stores the suffix, then on a ThreadPool executor
 * runs every check first. It then builds a JSON object holding an info block, per-check flags
 * under hkDesc and rtDesc, and the ORed totals hk and rt. That JSON is Base64-encoded, passed
 * through RequestEncoder.encode, and handed to the callback on the main thread through
 * MainThreadPoster. The suffix field is state shared with the signature hashing, so report must
 * set it before that hashing runs. Most checks treat a failure to read a file, start a process or
 * connect as false.
 */
package com.syrenex.app.util.security;

import base.common.core.app.AppInfoUtils;
import base.common.core.net.codec.RequestEncoder;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebSettings;

import com.syrenex.app.util.ThreadPool;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.json.JSONObject;

/**
 * Detect root/Xposed/Frida
 */
public class RootDetector {
    /**
     * Lookup tables indexed by a 4-bit value from 0 to 15; toHex picks one by its case flag, and
     * toHexWithSuffix always uses the uppercase one.
     */
    private static final char[] HEX_UPPER_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };
    private static final char[] HEX_LOWER_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    private Context context;
    /**
     * Set by each report call and appended after the hex digest in toHexWithSuffix; it must be
     * non-null by then, because toCharArray is called on it.
     */
    private String suffix;//盐

    /**
     * Receives the final encoded report; report invokes it on the main thread.
     */
    public interface ReportCallback {
        void onResult(String result);
    }

    public RootDetector(Context context) {
        this.context = context;
    }

    /**
     * 上报接口
     */
    public void report(String suffix, final ReportCallback callback) {
        // Stored before the task is submitted because the background task reads it later, while
        // hashing the signing certificate.
        this.suffix = suffix;
        // The checks block on process waits, socket connects and file reads, so the whole
        // collection runs off the calling thread.
        ThreadPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Stays "" if the UTF-8 conversion below throws, and is still passed through
                // RequestEncoder.encode and delivered.
                String encoded = "";
                // Every check runs before the JSON is built and outside the try, so its result is
                // fixed even if building the JSON later fails partway.
                boolean hasXposedInstalled = hasXposedPackage(context);// 是否安装Xposed
                boolean hasXposedApiMethod = canLoadXposedBridge();// 是否存在xposed Api
                boolean isStringCheck = isCheckDisabled();// 固定为false
                boolean isXposedInStackTrace = hasXposedInStackTrace();// Xposed是否存在于调用栈
                boolean isFridaPortOpen = isFridaPortOpen();// Frida端口是否被占用
                boolean isFridaInMaps = hasFridaInMaps();
                boolean isFridaThreadName = hasFridaThreadName();

                boolean isSuBinaryExists = hasSuBinary();// su等文件是否存在
                boolean canExecuteSu = canExecuteSu();// su指令检测
                boolean hasTestKeys = isTestBuild();// 是否提供test-key类型固件
                boolean isMagiskExists = isMagiskPresent();// magisk是否存在
                boolean hasRootManagerPackage = hasRootManagerPackage(context);// 应用列表常见RootAPP包名检测
                boolean hasSuProcess = hasSuProcess();// 进程检测
                boolean isSelinuxPermissive = isSelinuxPermissive();//Selinux检测

                JSONObject object = new JSONObject();
                // Any exception while filling the JSON is printed and swallowed; keys added before
                // it stay in object and are still encoded and sent, so a failure before info is
                // attached leaves just an empty object.
                try {
                    JSONObject info = new JSONObject();
                    //获取签名的md5
                    Signature[] signatures = getSigningSignatures(context, context.getPackageName());
                    Signature signature = null;
                    // Only the first certificate is used; with none, the keys md5 and issuer are
                    // written as empty strings in place of lkId and issuer.
                    if (null != signatures && signatures.length > 0) {
                        signature = signatures[0];
                        info.put("lkId", getSignatureMd5Hash(signature));
                        info.put("issuer", getCertIssuer(signature));
                    } else {
                        info.put("md5", "");
                        info.put("issuer", "");
                    }

                    AppInfoUtils.AppInfo aInfo = AppInfoUtils.getAppInfo(context.getPackageName());
                    // Concatenating with an empty string makes targetSdk, minSdk, size and sysStr
                    // JSON strings rather than numbers; size is 0 when sourceDir is not a regular
                    // file.
                    info.put("targetSdk", "" + aInfo.targetSdk);// 获取应用的targetSdk
                    info.put("minSdk", "" + aInfo.minSdk);// 获取应用的minSdk
                    info.put("size", "" + getFileSize(new File(aInfo.sourceDir)));//获取apk file.size

                    info.put("sysInt", Build.VERSION.RELEASE);//手机版本 例如 7.1.1
                    info.put("sysStr", Build.VERSION.SDK_INT + "");//手机SDK版本 如 25

                    // 获取全局httpUserAgent
                    info.put("httpUa", getHttpUserAgent());
                    // 获取WebView UA
                    info.put("webUa", getWebUserAgent());
                    object.put("info", info);

                    //上报Frida、Xposed情况；true是有风险，false是安全；
                    boolean hook = hasXposedInstalled || hasXposedApiMethod || isStringCheck || isXposedInStackTrace ||
                            isFridaPortOpen || isFridaInMaps || isFridaThreadName;
                    // hk, computed just above, is true when any of the seven hook flags is true;
                    // xStrFun is always false, so it never decides hk. Each short key holds one
                    // flag.
                    JSONObject hkDesc = new JSONObject();
                    hkDesc.put("xIns", hasXposedInstalled);
                    hkDesc.put("xAct", hasXposedApiMethod);
                    hkDesc.put("xStrFun", isStringCheck);
                    hkDesc.put("xSta", isXposedInStackTrace);
                    hkDesc.put("fPor", isFridaPortOpen);
                    hkDesc.put("fPro", isFridaInMaps);
                    hkDesc.put("fStr", isFridaThreadName);
                    object.put("hkDesc", hkDesc);
                    object.put("hk", hook);

                    // 是否有su命令，test-keys，Magisk，Root App安装，潜在执行su的进程，selinux是否为Permissive
                    boolean root = isSuBinaryExists || canExecuteSu || hasTestKeys || isMagiskExists || hasRootManagerPackage
                            || hasSuProcess || isSelinuxPermissive;
                    // rt, computed just above, is true when any of the seven root flags is true;
                    // each short key here holds one of those flags.
                    JSONObject rtDesc = new JSONObject();
                    rtDesc.put("file", isSuBinaryExists);
                    rtDesc.put("comm", canExecuteSu);
                    rtDesc.put("tags", hasTestKeys);
                    rtDesc.put("magi", isMagiskExists);
                    rtDesc.put("app", hasRootManagerPackage);
                    rtDesc.put("proc", hasSuProcess);
                    rtDesc.put("sel", isSelinuxPermissive);
                    object.put("rtDesc", rtDesc);
                    object.put("rt", root);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Base64编码
                try {
                    // getBytes uses the platform default charset, UTF-8 on Android, and NO_WRAP
                    // keeps the Base64 text on one line with no line breaks.
                    byte[] encodeBase64 = Base64.encode(object.toString().getBytes(), Base64.NO_WRAP);
                    encoded = new String(encodeBase64, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Applied to the Base64 text, or to the empty string when the conversion above
                // failed.
                encoded = RequestEncoder.encode(encoded);

                // Copied to a final local so the main-thread Runnable can capture it.
                final String result = encoded;
                MainThreadPoster.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    // 获取文件大小
    private long getFileSize(File file) {
        long size = 0;
        // A missing path or a directory gives 0 instead of whatever File.length would report for
        // it.
        if (file.exists() && file.isFile()) {
            size = file.length();//如果文件存在则获取当前文件的容量大小
        }
        return size;
    }

    // httpClient UA.
    private String getHttpUserAgent() {
        // http.agent is a system property; null or empty becomes an empty string, so the JSON
        // always gets a string value.
        String httpUa = System.getProperty("http.agent");
        if (TextUtils.isEmpty(httpUa)) {
            httpUa = "";
        }
        return httpUa;
    }


    // 获取签名证书签发者
    private String getCertIssuer(Signature signature) {
        String certIssuer = "";
        try {
            // Parses the signature's raw bytes as an X.509 certificate and returns its issuer
            // distinguished name; any parse failure is printed and yields an empty string.
            byte[] cert = signature.toByteArray();
            InputStream input = new ByteArrayInputStream(cert);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate c = (X509Certificate) cf.generateCertificate(input);
            certIssuer = c.getIssuerDN().getName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return certIssuer;
    }

    // 获取 WebView userAgent
    private String getWebUserAgent() {
        // getDefaultUserAgent needs only a Context and no WebView instance; a null or empty answer
        // becomes an empty string.
        String webUa = WebSettings.getDefaultUserAgent(context);
        if (TextUtils.isEmpty(webUa)) {
            webUa = "";
        }
        return webUa;
    }

    /**
     * Returns null for null or empty input and when the algorithm name is unknown; toHex and
     * toHexWithSuffix turn that null into an empty string.
     */
    private byte[] digest(byte[] source, String algorithm) {
        byte[] result = null;
        if (null != source && source.length > 0) {
            try {
                MessageDigest md = MessageDigest.getInstance(algorithm);
                md.update(source);
                result = md.digest();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Each byte becomes two characters, high half first, so the output is twice the input length;
     * null or empty input gives an empty string.
     */
    private String toHex(byte[] b, boolean toUpperCase) {
        if (null == b) return "";
        char[] digits = toUpperCase ? HEX_UPPER_DIGITS : HEX_LOWER_DIGITS;

        int len = b.length;
        if (len > 0) {
            int idx = 0;
            char[] buffer = new char[len << 1];
            for (int i = 0; i < len; i++) {
                // Shifting a negative byte sign-extends, so the mask keeps only the high 4 bits:
                // for 0xA5, stored as -91, -91 >> 4 is -6 and -6 & 0x0F is 10, giving A, while -91
                // & 0x0F is 5, so the pair is A5.
                buffer[idx++] = digits[(b[i] >> 4) & 0x0F];
                buffer[idx++] = digits[b[i] & 0x0F];
            }
            return new String(buffer);
        }
        return "";
    }

    // 大写hex后追加suffix
    private String toHexWithSuffix(byte[] source) {
        if (null == source) {
            return "";
        }
        int len = source.length;
        if (len <= 0) {
            return "";
        }

        // The hex part is 2n characters and the suffix follows it unchanged, so a 16-byte MD5
        // digest with a 4-character suffix gives 36 characters.
        char[] buffer = new char[len << 1];
        for (int i = 0, idx = 0; i < len; i++) {
            buffer[idx++] = HEX_UPPER_DIGITS[(source[i] >> 4) & 0x0F];
            buffer[idx++] = HEX_UPPER_DIGITS[source[i] & 0x0F];
        }
        char[] suffixArray = suffix.toCharArray();
        int newLen = len << 1;
        int total = newLen + suffixArray.length;
        char[] toHash = new char[total];

        // Indexes below newLen copy the hex; from newLen on, the index is shifted back to start
        // the suffix at position 0.
        for (int j = 0; j < total; j++) {
            if (j < newLen) {
                toHash[j] = buffer[j];
            } else {
                toHash[j] = suffixArray[j - newLen];
            }
        }
        return new String(toHash);
    }

    /**
     * Returns null for an empty package name, a package that is not found, or a null PackageInfo.
     * From API 28 it reads SigningInfo, taking the current content signers when there are several
     * and otherwise the signing certificate history; older releases use the signatures field.
     */
    private static Signature[] getSigningSignatures(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        PackageManager pm = context.getPackageManager();

        Signature[] signingCertHistory;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);

                if (null == packageInfo) {
                    return null;
                }
                SigningInfo signingInfo = packageInfo.signingInfo;

                if (signingInfo.hasMultipleSigners()) {
                    signingCertHistory = signingInfo.getApkContentsSigners();
                } else {
                    signingCertHistory = signingInfo.getSigningCertificateHistory();
                }
            } else {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

                if (null == packageInfo) {
                    return null;
                }
                signingCertHistory = packageInfo.signatures;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            signingCertHistory = null;
        }

        return signingCertHistory;
    }

    // 签名摘要转hex并追加suffix，每两个字符以冒号分隔
    private String formatSignatureDigest(Signature signature, String algorithm) {
        String fmd5 = "";
        if (signature != null) {
            byte[] digest = digest(signature.toByteArray(), algorithm);
            fmd5 = toHexWithSuffix(digest);
            // The pattern puts a colon before each two-character pair preceded by two hex
            // characters, over the whole string including the suffix: AB12CD becomes AB:12:CD, and
            // with suffix xy, AB12xy becomes AB:12xy.
            return fmd5.replaceAll("(?<=[0-9A-F]{2})[0-9A-F]{2}", ":$0");
        }
        return "";
    }

    private String getSignatureMd5Hash(Signature signature) {
        // Three steps: digest the certificate, write it as hex with suffix and colons, then MD5
        // the bytes of that string and return 32 uppercase hex characters. An empty intermediate
        // string gives an empty result, since digest returns null for no bytes.
        return toHex(digest(formatSignatureDigest(signature, "MD5").getBytes(), "MD5"), true);
    }

    private boolean canLoadXposedBridge() {
        try {
            // Class.forName with one argument uses the caller's class loader, so true means the
            // named class is reachable from this app's code.
            Class.forName("de.robv.android.xposed.XposedBridge");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * True as soon as any listed package resolves for this app; for the others getPackageInfo
     * throws NameNotFoundException, which is skipped.
     */
    private boolean hasXposedPackage(Context context) {
        String[] xposedPkgs = {
                "de.robv.android.xposed.installer",
                "com.saurik.substrate",
                "de.robv.android.xposed"
        };
        PackageManager pm = context.getPackageManager();

        for (String pkg : xposedPkgs) {
            try {
                pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        return false;
    }

    private boolean hasXposedInStackTrace() {
        try {
            // Throwing and catching a local exception captures the current call stack, whose
            // frames are then searched for the named package prefix in their class names.
            throw new Exception("Check StackTrace");
        } catch (Exception e) {
            for (StackTraceElement element : e.getStackTrace()) {
                if (element.getClassName().contains("de.robv.android.xposed")) {
                    return true;
                }
            }
        }
        return false;
    }

    // 未实现检测，固定返回false
    private boolean isCheckDisabled() {

        // Its false goes into both xStrFun and the hk total, where it never changes the result.
        return false;
    }

    private boolean canExecuteSu() {
        Process process = null;
        boolean result;
        try {
            // Runs su with a command that only exits; exit code 0 counts as success, while another
            // code or an exec failure gives false. waitFor blocks until the process ends, and the
            // finally block destroys it on every path.
            process = Runtime.getRuntime().exec(new String[]{"su", "-c", "exit"});
            int exitCode = process.waitFor();
            result = (exitCode == 0);
        } catch (Exception e) {
            result = false;
        } finally {
            if (null != process) {
                process.destroy();
            }
        }
        return result;
    }

    private boolean isFridaPortOpen() {
        // Tries a loopback TCP connection to each listed port with a 200 ms connect timeout; the
        // first successful connect returns true, and a refusal or timeout moves on to the next
        // port.
        int[] fridaPorts = {27042, 27047};

        for (int p : fridaPorts) {
            try {
                Socket socket = new Socket();
                socket.connect(new java.net.InetSocketAddress("127.0.0.1", p), 200); // 使用200ms超时
                socket.close();
                return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    private boolean hasFridaInMaps() {
        // /proc/self/maps lists this process's memory mappings one per line; a case-sensitive
        // substring match on any line returns true, and an unreadable file gives false.
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("frida") || line.contains("gadget")) {
                    return true;
                }
            }
        } catch (IOException ignored) {
        }
        return false;
    }

    private boolean hasFridaThreadName() {
        String[] fridaMarkers = {
                "frida-agent",
                "LIBFRIDA",
                "gum-js-loop",
                "frida:rpc"
        };

        // Scans the same maps file as hasFridaInMaps with a different marker list; matching is
        // case-sensitive, so LIBFRIDA matches only in upper case.
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = br.readLine()) != null) {
                for (String marker : fridaMarkers) {
                    if (line.contains(marker)) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            // ignored
        }
        return false;
    }

    private boolean hasSuBinary() {
        String[] paths = {
                "/system/bin/su",
                "/system/xbin/su",
                "/sbin/su",
                "/system/app/Superuser.apk",
                "/system/bin/busybox",
                "/data/local/bin/su",
                "/data/local/xbin/su",
        };


        // Uses File.exists only; the list holds a busybox binary and an APK as well as su
        // locations, and any one present gives true.
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private boolean isTestBuild() {
        String tag = Build.TAGS;
        String type = Build.TYPE;
        // && binds tighter than ||, so this reads as tags non-null and containing test-keys, or a
        // userdebug build type; a null tag with a userdebug type still gives true.
        return tag != null && tag.contains("test-keys") || "userdebug".equals(type);
    }

    private boolean hasRootManagerPackage(Context context) {
        String[] pkgs = {
                "com.topjohnwu.magisk",
                "me.weishu.exp",
                "com.noshufou.android.su",
                "eu.chainfire.supersu",
        };
        PackageManager pm = context.getPackageManager();

        for (String pkg : pkgs) {
            try {
                // Flags 0 asks for no extra details; only whether the package resolves matters.
                pm.getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return false;
    }

    // 是否Magisk存在
    private boolean isMagiskPresent() {
        String[] magiskPaths = {
                "/sbin/.magisk",
                "/data/adb/magisk",
                "/cache/.magisk"
        };

        // The fixed paths are checked first, and only if none exists is /proc/mounts scanned line
        // by line for the two substrings.
        for (String path : magiskPaths) {
            if (new File(path).exists()) {
                return true;
            }
        }

        try (BufferedReader br = new BufferedReader(new FileReader("/proc/mounts"))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("magisk") || line.contains("tmpfs rootfs")) {
                    return true;
                }
            }
        } catch (IOException ignored) {
        }

        return false;
    }

    private boolean hasSuProcess() {
        try {
            // Every directory under /proc is tried, not only numeric process ids; an entry without
            // a readable cmdline throws IOException and is skipped, and any other exception ends
            // the scan with false.
            File procDir = new File("/proc");
            File[] files = procDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        String cmdline = file.getAbsolutePath() + "/cmdline";
                        try (BufferedReader br = new BufferedReader(
                                new FileReader(cmdline))) {
                            // Only the first line is read. cmdline arguments are NUL-separated, so
                            // the whole command line is one string; its first part is the program,
                            // whose name must be exactly su. An unreadable entry is skipped.
                            String line = br.readLine();
                            if (line != null && (new File(line.split("\0")[0]).getName().equals("su")
                                    || line.contains("magisk"))) {
                                return true;
                            }
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private boolean isSelinuxPermissive() {
        try {
            // Only the first output line is compared, ignoring case, with "Permissive". A failed
            // exec gives false. destroy also closes the process's streams.
            Process process = Runtime.getRuntime().exec("getenforce");
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            String result = reader.readLine();
            process.destroy();
            return result != null && "Permissive".equalsIgnoreCase(result);
        } catch (Exception e) {
            return false;
        }
    }
}
