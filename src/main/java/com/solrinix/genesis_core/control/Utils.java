/*
 * Helpers shared by the screens: HTML text, network and version checks, background image loading,
 * lenient parsing that turns bad input into 0, US-locale number formatting and rounding, copying a
 * stock item into a new document line, and the message dialog. Each method works only on its
 * arguments and the two shared date formats.
 */
package com.solrinix.genesis_core.control;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.solrinix.genesis_core.R;
import com.solrinix.genesis_core.model.STKDocDetail;
import com.solrinix.genesis_core.model.StkMaster;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Utils {
    /**
     * SimpleDateFormat is not thread-safe, so these shared instances should be used from one
     * thread at a time.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /** The accounting period, read as an int: 202612 for December 2026. */
    public static final SimpleDateFormat APFormat = new SimpleDateFormat("yyyyMM", Locale.US);

    public static Spanned fromHtml(String html) {
        // String.valueOf turns a null argument into the text "null" rather than throwing.
        return Html.fromHtml(String.valueOf(html), Html.FROM_HTML_MODE_LEGACY);
    }

    public static boolean isNetworkConnected(Context context) {
        // No active network gives false, and so does one that exists but is not connected.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getMyVersion(Context context) {
        try {
            // Returns "" when the package lookup throws.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            return "";
        }
    }

    /** Loads the image off the main thread; an image that can't be had leaves the view as it is. */
    public static void DisplayImage(Context context, String url, ImageView view) {
        Observable.fromCallable(() -> {
                    // The download and decoding run on an io thread; only setImageBitmap runs on
                    // the main thread.
                    try (InputStream in = new URL(url).openStream()) {
                        return BitmapFactory.decodeStream(in);
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::setImageBitmap, Throwable::fillInStackTrace);
    }

    public static String Number_Map_String(SparseArray<String> map, int key) {
        // A key absent from the map gives "", so callers can concatenate without null checks.
        String value = map.get(key);
        return value == null ? "" : value;
    }

    public static int String2Int(String text) {
        try {
            // Trims first, so " 12 " gives 12; null, empty text, "1.5" or a value beyond int range
            // all give 0.
            return Integer.parseInt(text.trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    public static float String2Float(String text) {
        try {
            // Also trimmed: " 2.5 " gives 2.5, and null or non-numeric text gives 0.
            return Float.parseFloat(text.trim());
        } catch (Exception ex) {
            return 0f;
        }
    }

    /** The code in square brackets at the end of a list entry: "Add to Onhand [A]" gives "A". */
    public static String StripCode(String entry) {
        // Takes the last bracket pair, so "X [1] [B]" gives "B"; with no such pair the whole entry
        // comes back trimmed.
        int start = entry.lastIndexOf('['), end = entry.lastIndexOf(']');
        return start >= 0 && end > start ? entry.substring(start + 1, end).trim() : entry.trim();
    }

    public static String formatWeight(float value) {
        // Up to three decimals without trailing zeros: 2.5f gives "2.5" and 1.23456f gives
        // "1.235"; Locale.US forces "." whatever the device locale.
        return new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    public static String formatDecimal(float value) {
        // Always exactly two decimals with a ".": 3f gives "3.00".
        return new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    public static float sg_RoundTo(float value, int places) {
        // Float.toString keeps the float's short decimal form, so 2.675f rounds HALF_UP to 2.68
        // instead of seeing the binary value just below 2.675.
        return new BigDecimal(Float.toString(value)).setScale(places, RoundingMode.HALF_UP).floatValue();
    }

    /** A new document line for the stock item, with its code, description, units and prices. */
    public static STKDocDetail GetDocDetail(StkMaster stk) {
        STKDocDetail line = new STKDocDetail();
        line.StockCode = stk.StockCode;
        line.LinkCode = stk.LinkCode;
        line.Description1 = stk.Description1;
        line.Units = stk.Units;
        line.Excl = stk.Excl;
        line.Incl = stk.Incl;
        // The item's OnHand becomes the line's Onhand; only these seven fields are copied, and the
        // rest keep their defaults.
        line.Onhand = stk.OnHand;
        return line;
    }

    /** A message box with an OK button; type 1 marks an error, any other a success. */
    public static AlertDialog MessageDialog(Context context, String title, String message, int type) {
        // The dialog is created but not shown, so callers must call show(); the message is
        // rendered as HTML.
        return new AlertDialog.Builder(context)
                .setIcon(type == 1 ? R.drawable.icons8_no_entry_48px : R.drawable.ok_32px)
                .setTitle(title)
                .setMessage(fromHtml(message))
                .setPositiveButton("OK", null)
                .create();
    }
}
