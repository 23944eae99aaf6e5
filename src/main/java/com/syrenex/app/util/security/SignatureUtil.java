/*
 * Computes a fingerprint of a package's first signing certificate. The certificate bytes are
 * hashed, written as uppercase hex with AppConfig.signSuffix appended, and split into
 * colon-separated pairs. That string is hashed with MD5 again and returned as 32 uppercase hex
 * characters. getSignatureMd5 is the only public entry, and a missing package or empty certificate
 * ends in an empty string.
 */
package com.syrenex.app.util.security;

import lib.core.common.log.Logger;
import com.syrenex.app.config.AppConfig;
import com.fc.tjlib.base.AppContext;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 签名工具类
 */
public class SignatureUtil {
    /**
     * Indexed by a 4-bit value from 0 to 15, so every output is uppercase hex.
     */
    private static final char[] HEX_UPPER_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    // 参数byte数组 转HexString并追加后缀；
    private static String toHexSalted(byte[] source) {
        // Output is 2n hex characters followed by the suffix, so a 16-byte MD5 digest with a
        // 4-character suffix gives 36 characters; null or empty input gives an empty string.
        if (null == source) {
            return "";
        }
        int len = source.length;
        if (len <= 0) {
            return "";
        }
        char[] buffer = new char[len << 1];
        for (int i = 0, idx = 0; i < len; i++) {
            buffer[idx++] = HEX_UPPER_DIGITS[(source[i] >> 4) & 0x0F];
            buffer[idx++] = HEX_UPPER_DIGITS[source[i] & 0x0F];
        }
        // AppConfig.signSuffix must be non-null here, because toCharArray is called on it.
        char[] suffixArray = AppConfig.signSuffix.toCharArray();
        int newLen = len << 1;
        int total = newLen + suffixArray.length;
        char[] toHash = new char[total];

        for (int j = 0; j < total; j++) {
            if (j < newLen) {
                toHash[j] = buffer[j];
            } else {
                toHash[j] = suffixArray[j - newLen];
            }
        }
        return new String(toHash);
    }

    // byte转HexString；
    private static String toHex(byte[] b) {
        if (null == b) return "";
        int len = b.length;
        if (len > 0) {
            int idx = 0;
            char[] buffer = new char[len << 1];
            for (int i = 0; i < len; i++) {
                buffer[idx++] = HEX_UPPER_DIGITS[(b[i] >> 4) & 0x0F];
                buffer[idx++] = HEX_UPPER_DIGITS[b[i] & 0x0F];
            }
            return new String(buffer);
        }
        return "";
    }

    // 根据PackageName，获取应用签名信息。
    private static Signature[] getSignatures(String packageName) {
        // 检查包名是否为空
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        // Uses the application context from AppContext, so callers pass only a package name.
        PackageManager pm = AppContext.get().getPackageManager();

        // 获取签名信息
        Signature[] signingCertHistory;

        try {
            // API 28及以上通过SigningInfo获取签名
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                if (null == packageInfo) {
                    return null;
                }

                SigningInfo signingInfo = packageInfo.signingInfo;
                // 多个签名者时取APK内容签名，否则取签名证书历史
                if (signingInfo.hasMultipleSigners()) {
                    signingCertHistory = signingInfo.getApkContentsSigners();
                } else {
                    signingCertHistory = signingInfo.getSigningCertificateHistory();
                }
            } else {//适用于旧版本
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

    // 获取PackageName对应签名的摘要，转成带后缀的hex并以冒号分隔
    private static String getSignatureDigest(String packageName, String algorithm) {
        // 检查包名是否为空
        if (TextUtils.isEmpty(packageName)) {
            return "";
        }
        Signature[] signingCertHistory = getSignatures(packageName);

        if (null != signingCertHistory && signingCertHistory.length > 0) {
            // Only the first certificate is used. The pattern puts a colon before each pair
            // preceded by two hex characters, across the suffix too: AB12CD becomes AB:12:CD.
            return toHexSalted(digest(signingCertHistory[0].toByteArray(), algorithm)).replaceAll("(?<=[0-9A-F]{2})[0-9A-F]{2}", ":$0");
        }
        return "";
    }

    // 获取PackageName签名Signature的摘要结果Md5，16字节再转Hex；
    public static String getSignatureMd5(String packageName) {
        String signMD5 = getSignatureDigest(packageName, "MD5");
        // Only the length is logged, not the value.
        Logger.log("signMD5 computed, length:" + signMD5.length());
        // An empty string from the step above has no bytes, so digest returns null and toHex
        // returns an empty string.
        return toHex(digest(signMD5.getBytes(), "MD5"));
    }

    // 计算摘要；
    private static byte[] digest(byte[] source, String algorithm) {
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
}
