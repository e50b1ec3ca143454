/*
 * Keeps a static list of external-app entries, each wrapping a string map of scheme, package name
 * and store URL, and matches a URL's scheme against them. getResultFromData fills that shared list
 * from a plist array or an array of HashMaps and then checks the URL; the package-name and
 * store-URL lookups read the same list, so they return empty strings until it has been filled.
 * Entries are only ever appended, so repeated loads accumulate.
 */
package es.galdaro.pmandroidutils;

import android.net.Uri;

import com.dd.plist.NSArray;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.HashMap;

public class ExternalAppUtils {

    private static ArrayList<ExternalApp> externalApps = new ArrayList<>();

    /**
     * Gets some objects and parses the info to set if is or not external app
     * @param info object from where to retrieve the info
     * @param url the url to check the scheme
     */
    public static int getResultFromData(final Object info, final String url){
        int result = 0; // 0 -> it's not, 1-> it's
        if (info instanceof NSObject) {
            // Any NSObject passed here must be an NSArray whose elements convert to string maps,
            // or the casts throw.
            NSArray mArray = (NSArray) info;
            for (int i= 0; i < mArray.count(); i++){
                HashMap<String, String> mHashMap = (HashMap<String, String>) mArray.objectAtIndex(i).toJavaObject();
                ExternalApp externalApp = new ExternalApp(mHashMap);
                externalApps.add(externalApp);
            }
        } else if (info instanceof HashMap[]) {
            HashMap<String, String>[] mHashMaps = (HashMap<String, String>[]) info;
            for (HashMap<String, String> mHashMap: mHashMaps){
                ExternalApp externalApp = new ExternalApp(mHashMap);
                externalApps.add(externalApp);
            }
        }
        // The check runs over the whole accumulated list, including entries added by earlier
        // calls.
        if (!externalApps.isEmpty()){
            result = checkExternalAppInInfo(externalApps, url);
        }
        return result;
    }

    private static int checkExternalAppInInfo(final ArrayList<ExternalApp> externalApps, final String url){
        int result = 0;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        for (ExternalApp externalApp: externalApps){
            // The URL must carry a scheme; without one, scheme is null and this call throws.
            if (scheme.equals(externalApp.getSchemeIdentifier())){
                // The loop does not stop at a match, but once set the result stays 1.
                result = 1;
            }
        }
        return result;
    }

    public static String getPackageNameFromUrl(String url){
        String packageName = "";
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!externalApps.isEmpty()){
            for (ExternalApp externalApp: externalApps){
                // With several entries sharing a scheme, the last one in the list wins.
                if (scheme.equals(externalApp.getSchemeIdentifier())){
                    packageName = externalApp.getPackageName();
                }
            }
        }
        return packageName;
    }

    public static String getStoreUrlFromUrl(final String url){
        String storeUrl = "";
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!externalApps.isEmpty()){
            for (ExternalApp externalApp: externalApps){
                if (scheme.equals(externalApp.getSchemeIdentifier())){
                    storeUrl = externalApp.getStoreUrl();
                }
            }
        }
        return storeUrl;
    }

    public static String getParamFromUrl(final String url){
        Uri uri = Uri.parse(url);
        return url.substring(uri.getScheme().length() + "://".length());
    }

    public static class ExternalApp {
        private HashMap<String, String> mMapValue;
        private static final String SCHEME_KEY = "scheme";
        private static final String PACKAGE_NAME_KEY = "packageName";
        private static final String STORE_URL_KEY = "storeUrl";

        public ExternalApp(){}

        public ExternalApp(HashMap<String, String> values) {
            mMapValue = values;
        }

        public String getSchemeIdentifier() {
            // An entry built with the no-argument constructor has no map, so every getter returns
            // null.
            return mMapValue == null ? null : mMapValue.get(SCHEME_KEY);
        }

        public String getPackageName() {
            return mMapValue == null ? null : mMapValue.get(PACKAGE_NAME_KEY);
        }

        public String getStoreUrl() {
            return mMapValue == null ? null : mMapValue.get(STORE_URL_KEY);
        }
    }
}
