/*
 * Defines the content URIs, MIME types and table and column names that link the content provider
 * to the SQLite schema for downloads, publication descriptors, metrics and billing. Each Entry
 * class builds its collection URI by adding one path segment to BASE_URI. Each also implements its
 * Columns interface, so callers reach TABLE_NAME, _ID and the column names through the Entry type.
 * An item URI adds the row id as one more segment, and the get...Id helpers read it back from the
 * last segment.
 */
package com.galdaro.visor.database;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class DBClasses {
    /**
     * Every entry URI is derived from this one, so the authority defined in DBContentProvider
     * decides the host part of all of them.
     */
    private static final Uri BASE_URI = Uri.parse("content://"+DBContentProvider.CONTENT_AUTHORITY);

    public static final String PATH_DOWNLOAD = "download";
    public static final String PATH_PUBDESCRIPTORS = "pubdescriptors";
    public static final String PATH_PUBDESCRIPTORSFORDOWNLOAD = "pubdescriptorsfordownload";
    public static final String PATH_METRIC = "metric";
    public static final String PATH_BILLING = "billing";

    /**
     * The collection URI is BASE_URI/download, and one row is addressed as BASE_URI/download/<id>.
     */
    public static class DownloadEntry implements DownloadColumns{
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(PATH_DOWNLOAD).build();

        /**
         * The dir type describes a cursor over many rows and the item type a cursor over one row;
         * both share the vnd.galdaro.download subtype.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.galdaro.download";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.galdaro.download";

        /**
         * Returns whatever the last segment is: buildDownloadUri("42") gives back "42", while the
         * bare CONTENT_URI gives "download".
         */
        public static String getDownloadId(Uri uri) {
            return uri.getLastPathSegment();
        }

        /**
         * The id is added as a new path segment through Uri.Builder.appendPath, which encodes it;
         * the id is not validated.
         */
        public static Uri buildDownloadUri(String downloadId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(downloadId)
                    .build();
        }
    }

    public static class PubDescriptorsEntry implements PubDescriptorsColumns{
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(PATH_PUBDESCRIPTORS).build();
        /**
         * A second collection under its own segment; this class offers no item builder for it.
         */
        public static final Uri CONTENT_URI_PUBDESCRIPTORS_FOR_DOWNLOAD = BASE_URI.buildUpon().appendPath(PATH_PUBDESCRIPTORSFORDOWNLOAD).build();

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.galdaro.pubdescriptors";
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.galdaro.pubdescriptors";

        /**
         * Follows the same last-segment rule as getDownloadId, so it needs an item URI to return
         * an id.
         */
        public static String getPubDescriptorsId(Uri uri) {
            return uri.getLastPathSegment();
        }

        public static Uri buildPubDescriptorsUri(String publicationDescriptorsId) {
            return CONTENT_URI.buildUpon().appendPath(publicationDescriptorsId).build();
        }
    }

    //Metrics:
    public static class EventEntry implements MetricColumns {
        /**
         * Metric rows use the path "metric" but the MIME subtype "event".
         */
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(PATH_METRIC).build();

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.galdaro.event";
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.galdaro.event";

        public static String getEventId(Uri uri) {
            return uri.getLastPathSegment();
        }

        public static Uri buildEventUri(String eventId) {
            return CONTENT_URI.buildUpon().appendPath(eventId).build();
        }
    }

    //BILLING:
    public static class BillingEntry implements BillingColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(PATH_BILLING).build();

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.galdaro.billing";
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.galdaro.billing";

        public static String getBillingId(Uri uri) {
            return uri.getLastPathSegment();
        }

        /**
         * Adds eventId under the billing CONTENT_URI, giving BASE_URI/billing/<eventId>, which
         * getBillingId reads back.
         */
        public static Uri buildEventUri(String eventId) {
            return CONTENT_URI.buildUpon().appendPath(eventId).build();
        }
    }

    /**
     * Extending BaseColumns adds _ID ("_id"), which every create statement uses as its INTEGER
     * PRIMARY KEY.
     */
    public interface DownloadColumns extends BaseColumns {
        String TABLE_NAME = "Descargas";
        /**
         * A text key separate from _ID; PubDescriptors.downloadId refers to this column, not to
         * _id.
         */
        String COLUMN_NAME_ID = "internalId";
        String COLUMN_NAME_PUBDATE = "publicationdate";
        String COLUMN_NAME_PUBNAME = "publicationname";
        String COLUMN_NAME_EDITIONNAME = "editionname";
        String COLUMN_NAME_ISSUEPATH = "issuepath";
        String COLUMN_NAME_COVERPATH = "coverpath";
        String COLUMN_NAME_DOWNLOADDATE = "downloaddate";
        String COLUMN_NAME_READ = "read";
        String COLUMN_NAME_LOCKED = "locked";
        String COLUMN_NAME_PDFSECURITYVERSION = "pdfsecurityversion";
        String COLUMN_NAME_PUBCTX = "pubctx";
        String COLUMN_NAME_CHECK_DATE = "checkdate";
        String COLUMN_NAME_ABSOLUTE_ISSUE_URL = "absoluteissueurl";
        String COLUMN_NAME_HAS_UPDATE = "hasupdate";
    }

    public interface PubDescriptorsColumns extends BaseColumns {
        String TABLE_NAME = "PubDescriptors";
        /**
         * Holds a Descargas.internalId value, which links each descriptor row to its download.
         */
        String COLUMN_NAME_DOWNID = "downloadId";
        String COLUMN_NAME_FILEURL = "fileurl";
        String COLUMN_NAME_DOWNL = "downloaded";
        String COLUMN_NAME_FILETYPE = "fileType";
        String COLUMN_NAME_PRECSIZE = "precalculatedsize";
        String COLUMN_NAME_CHECK_DATE = "checkdate";
        String COLUMN_NAME_HAS_UPDATE = "hasupdate";
    }

    //METRIC:
    public interface MetricColumns extends BaseColumns {
        String TABLE_NAME = "Metric";
        String COLUMN_NAME_JSON = "json";
        String COLUMN_NAME_INSERT_DATE = "insert_date";
        /**
         * Created with BOOLEAN_TYPE, so it is an INTEGER column.
         */
        String COLUMN_NAME_DELIVERED = "delivered";
        String COLUMN_NAME_POSITION = "position";
    }

    //BILLING:
    public interface BillingColumns extends BaseColumns {
        String TABLE_NAME = "Billing";
        String COLUMN_NAME_DATE_BILLING = "date";
        String COLUMN_NAME_SKU_BILLING = "sku";
        String COLUMN_NAME_PUBDATE_BILLING = "pubdate";
        String COLUMN_NAME_CONSUMED_BILLING = "consumed";
        String COLUMN_NAME_JSON_BILLING = "json";
        String COLUMN_NAME_SIGNATURE_BILLING = "signature";
        String COLUMN_NAME_TYPE_BILLING = "type";
        String COLUMN_NAME_VERIFIED_BILLING = "verified";
    }
}
