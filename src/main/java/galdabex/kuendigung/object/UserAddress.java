/*
 * Keeps the user's profile (name, email, street, city with zip), signature data, push token,
 * attribution source, install-tracking flag and per-coupon used flags in one private
 * SharedPreferences file named after the package. Every getter reopens that file, and every setter
 * writes one key with commit(), so the value is on disk when the setter returns. Unset name,
 * street, city and signature fields read as null, while email and push token read as an empty
 * string. setUtmSource links to ServiceAnalytics: the first stored source triggers an
 * install-tracking request, and later sources are ignored.
 */
package galdabex.kuendigung.object;

import android.content.Context;
import android.content.SharedPreferences;

import galdabex.kuendigung.R;
import galdabex.kuendigung.api.Api;
import galdabex.kuendigung.service.ServiceAnalytics;

public class UserAddress {
    /**
     * Signature type values a caller can hand to setSignatureType; nothing in this class checks
     * that a stored type is one of them.
     */
    public static String SIGNATURE_TYP_DRAW = "draw";
    public static String SIGNATURE_TYPE_UPLOAD = "upload";
    public static String SIGNATURE_TYP_TYPE = "type";


    /**
     * Returns null when no name was ever stored, which is what hasData tests.
     */
    public static String getName(Context c){
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString("USER_NAME", null);
    }
    public static void setName(Context c, String name){
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        // commit() writes synchronously and blocks the calling thread until the file is saved;
        // passing null removes the key, so getName returns null again.
        prefs.edit().putString("USER_NAME", name).commit();
    }

    /**
     * Defaults to an empty string rather than null, so an unset email and an empty one look the
     * same to callers.
     */
    public static String getEmail(Context c){
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString("USER_EMAIL", "");
    }
    public static void setEmail(Context c, String email){
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putString("USER_EMAIL", email).commit();
    }

    public static String getStreet(Context c){
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString("USER_STREET", null);
    }
    public static void setStreet(Context c, String street){
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putString("USER_STREET", street).commit();
    }

    /**
     * City and zip share the single USER_CITY key as one string.
     */
    public static String getCityZip(Context c){
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString("USER_CITY", null);
    }
    public static void setCityZip(Context c, String city){
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putString("USER_CITY", city).commit();
    }

    /**
     * Only the name decides: any stored name, even an empty string, gives true, whatever the
     * address fields hold.
     */
    public static Boolean hasData(Context c){
        if(getName(c) == null) return false;
        return true;
    }

    public static String getSignature(Context c){
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString("USER_SIGNATURE", null);
    }
    public static void setSignature(Context c, String signature){
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putString("USER_SIGNATURE", signature).commit();
    }

    public static String getSignatureType(Context c){
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString("USER_SIGNATURE_TYPE", null);
    }
    public static void setSignatureType(Context c, String type){
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putString("USER_SIGNATURE_TYPE", type).commit();
    }

    public static String getSignatureInput(Context c){
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString("USER_SIGNATURE_INPUT", null);
    }
    public static void setSignatureInput(Context c, String input){
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putString("USER_SIGNATURE_INPUT", input).commit();
    }

    public static String getPushToken(Context c){
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString("USER_PUSH_TOKEN", "");
    }
    public static void setPushToken(Context c, String token){
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putString("USER_PUSH_TOKEN", token).commit();
    }


    /**
     * Until a source is stored, the build's utm_source string resource is returned instead.
     */
    public static String getUtmSource(Context c){
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString("UTM_SOURCE", c.getString(R.string.utm_source));
    }
    /**
     * Runs at most once per install: once HAS_UTM_SOURCE is true, later calls return without
     * storing or tracking. The source is saved before trackInstall, so the service sees the new
     * value when it reads getUtmSource to build its URL; the flag is set last.
     */
    public static void setUtmSource(Context c, String source, String campaign){
        if(hasUtmSource(c)) return;
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putString("UTM_SOURCE", source).commit();
        ServiceAnalytics.trackInstall(c, campaign);
        setHasUtmSource(c);
    }
    public static Boolean hasUtmSource(Context c){
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getBoolean("HAS_UTM_SOURCE", false);
    }
    public static void setHasUtmSource(Context c){
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putBoolean("HAS_UTM_SOURCE", true).commit();
    }

    /**
     * Defaults to true; the only writer sets it to false, so after one successful install track it
     * stays off.
     */
    public static Boolean canTrackInstall(Context c){
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getBoolean("TRACK_INSTALL", true);
    }
    public static void setCanTrackInstall(Context c){
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putBoolean("TRACK_INSTALL", false).commit();
    }

    /**
     * Returns true while the COUPON_<id> flag is absent or false. For a used coupon it returns
     * false and, when askIfCanUse is true, first shows the coupon-used error through
     * Api.showError.
     */
    public static Boolean canUseCoupon(Context c, String id, Boolean askIfCanUse){
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        if(!prefs.getBoolean("COUPON_"+id, false)) return true;
        if(askIfCanUse){
            Api.showError(c, c.getString(R.string.generell_error), c.getString(R.string.generell_error_coupon_used));
        }
        return false;
    }

    /**
     * After this call, canUseCoupon returns false for the same id; marking it twice changes
     * nothing.
     */
    public static void setCouponUsed(Context c, String id){
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putBoolean("COUPON_"+id, true).commit();
    }

}
