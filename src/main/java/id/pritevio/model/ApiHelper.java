/*
 * Static helpers shared by the activities. They cover the site base URL, turning relative paths
 * into absolute URLs, a small cache of text files kept in app-private storage as name + ".txt",
 * and opening a URL in WebViewActivity.
 */
package id.pritevio.model;

import android.content.Context;
import android.content.Intent;

import id.pritevio.WebViewActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class ApiHelper {

    /**
     * Read once from the system property "api.base.url", with the shown default used when the
     * property is unset. It has no trailing slash, which buildUrl relies on.
     */
    private static String baseUrl = System.getProperty("api.base.url", "https://pulsa.example");

    public static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Returns only the first line of the file, and returns "" when the file is missing or
     * unreadable.
     */
    public static String readFile(Context c, String fileName) {
        String ret = "";
        try {
            FileInputStream inputStream = c.openFileInput(fileName + ".txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            ret = reader.readLine();
            reader.close();
        } catch (Exception e) {
            ret = "";
        }

        return ret;
    }

    public static String buildUrl(String url) {
        if (url.startsWith("http://")) {
            return url;
        } else if (url.startsWith("https://")) {
            return url;
        }

        return ((!url.substring(0, 1).equals("/")) ? baseUrl + "/" : baseUrl) + url;
    }

    public static void clearCache(Context c, Boolean clearUser) {
        if (clearUser) {
            // This removes the saved user file, which is what WebViewActivity reads for
            // auto-login.
            c.deleteFile("user.txt");
        }

        c.deleteFile("produk.txt");
        c.deleteFile("profile.txt");
        c.deleteFile("vouchers.txt");
        c.deleteFile("order_payments.txt");
    }

    public static void writeFile(Context c, String fileName, String data) {
        try {
            // MODE_PRIVATE replaces the old file contents, and write failures are silently
            // ignored.
            FileOutputStream fOut = c.openFileOutput(fileName + ".txt", Context.MODE_PRIVATE);
            fOut.write(data.getBytes());
            fOut.close();
        } catch (Exception e) {
        }
    }

    public static void openInWebView(Context c, String url) {
        Intent i = new Intent(c, WebViewActivity.class);
        i.putExtra("url", url);
        c.startActivity(i);
    }
}
