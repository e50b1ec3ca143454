/*
 * Stores and queries download records and their per-file descriptor records through the
 * application's ContentResolver, using two content URIs: downloads keyed by internalId, and
 * descriptors linked to a download by their downloadId column. A download row is created with
 * default flags, its descriptors are inserted alongside it, and later writes flip their downloaded
 * and hasupdate flags. updateDatabaseTables compares check values from a parsed issue with the
 * stored ones and raises hasupdate in one batch, and getStateForDownload folds those flags plus
 * the download row's own hasupdate into a single DownloadStates value. Methods that return a
 * Cursor leave closing it to the caller.
 */
package com.galdaro.visor.database;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.resourcesmanager.FileDescriptor;
import com.galdaro.visor.resourcesmanager.ProgressiveDownload;
import com.galdaro.visor.resourcesmanager.ProgressiveDownload.DownloadStates;
import com.galdaro.visor.security.PDFSecurityFactory;
import com.galdaro.visor.utils.LangUtils;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.xml.objects.IssueItems;
import com.galdaro.visor.xml.objects.Item;
import com.galdaro.visor.xml.objects.RsrcType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DBWrapper {

    /**
     * Looked up from the application singleton on each call, so no resolver is kept in this class.
     */
    private static ContentResolver getContentResolver() {
        return VisorApp.getInstance().getContentResolver();
    }

    /**
     * Joins the selection fragments in getPublicationsIDs; the surrounding spaces keep adjacent
     * clauses from running together.
     */
    private static final String AND = " AND ";

    /**
     * Mutates the caller's values: stamps the id, the current time as an ISO 8601 string, cleared
     * read and locked flags, and the current PDF security version as its ordinal. Returns true
     * only when a numeric row id can be read from the Uri the provider returns.
     */
    public static boolean insertDownload(String localId, ContentValues values) {
        values.put("internalId", localId);
        values.put("downloaddate", LangUtils.Date.dateToStringInISO8601(new Date(System.currentTimeMillis())));
        values.put("read", 0);
        values.put("locked", 0);
        values.put("pdfsecurityversion", PDFSecurityFactory.CURRENT_PDF_SECURITY_VERSION.ordinal());

        ContentResolver cr = getContentResolver();
        Uri res = cr.insert(DBClasses.DownloadEntry.CONTENT_URI, values);
        // If the returned Uri yields no integer id, -1 is used and the method reports failure.
        int id = LangUtils.Integer.valueOfWithDefaultValue(DBClasses.DownloadEntry.getDownloadId(res), -1);
        return id != -1;
    }

    /**
     * Writes only the columns already in values to rows whose internalId matches, and returns true
     * when at least one row changed.
     */
    public static boolean updateDownload(String localId, ContentValues values) {
        ContentResolver cr = getContentResolver();
        int updated = cr.update(DBClasses.DownloadEntry.CONTENT_URI, values, "internalId=?", new String[]{String.valueOf(localId)});
        return updated > 0;
    }

    /**
     * Inserts one descriptor row per entry and writes the new row id back into each FileDescriptor
     * through setId, or -1 when the id can't be parsed. The result reflects only the last insert,
     * and an empty list returns false because res stays null.
     */
    public static boolean insertFileDescriptors(String localId, List<FileDescriptor> list) {
        Uri res = null;
        ContentResolver cr = getContentResolver();
        for (FileDescriptor fo : list) {
            ContentValues pubDescVals = new ContentValues();
            pubDescVals.put("downloadId", localId);
            pubDescVals.put("downloaded", fo.isDownloaded());
            pubDescVals.put("fileurl", fo.getIdent());
            pubDescVals.put("fileType", fo.getFileType().name());
            pubDescVals.put("precalculatedsize", fo.getPrecalculatedSize());
            pubDescVals.put("checkdate", fo.getCheckDate());
            pubDescVals.put("hasupdate", fo.getHasUpdate());
            res = cr.insert(DBClasses.PubDescriptorsEntry.CONTENT_URI, pubDescVals);
            int id = LangUtils.Integer.valueOfWithDefaultValue(DBClasses.PubDescriptorsEntry.getPubDescriptorsId(res), -1);
            fo.setId(id);
        }
        return res != null;
    }

    /**
     * Only entries whose own downloadId equals localId are written. Rows are matched by fileurl
     * alone, so every row holding that url is changed whatever its downloadId. hasupdate is reset
     * to 0, and the result is true if any row changed.
     */
    public static boolean updateFileDescriptors(String localId, List<FileDescriptor> list) {
        int updated = 0;
        ContentResolver cr = getContentResolver();
        for (FileDescriptor fo : list) {
            if (fo.getDownloadId().equals(localId)) {
                ContentValues pubDescVals = new ContentValues();
                pubDescVals.put("downloaded", fo.isDownloaded());
                pubDescVals.put("fileType", fo.getFileType().name());
                pubDescVals.put("precalculatedsize", fo.getPrecalculatedSize());
                pubDescVals.put("hasupdate", 0);
                pubDescVals.put("checkdate", fo.getCheckDate());
                updated += cr.update(DBClasses.PubDescriptorsEntry.CONTENT_URI, pubDescVals, "fileurl=?", new String[]{fo.getIdent()});
            }
        }
        return updated > 0;
    }

    /**
     * Appends to downloadOuts without clearing it. With the flag set, the selection does not use
     * localId and returns descriptors of all downloads that are not downloaded or are flagged for
     * update. Otherwise it returns every descriptor of localId. The method returns false only when
     * no cursor comes back; an empty result still returns true.
     */
    public static boolean selectFileDescriptors(String localId, List<FileDescriptor> downloadOuts, boolean onlyNotDownloadedAndUpdateableItems) {
        ContentResolver cr = getContentResolver();

        Cursor c = null;

        String notDownloadedClause = "downloaded=0";
        String notUpdatedClause = "hasupdate=1";
        if (onlyNotDownloadedAndUpdateableItems) {
            c = cr.query(DBClasses.PubDescriptorsEntry.CONTENT_URI,
                    new String[]{"_id", "downloadId", "downloaded", "fileurl", "fileType", "precalculatedsize",
                            "checkdate", "hasupdate"},
                    notDownloadedClause + " OR " + notUpdatedClause,
                    null,
                    null
            );
        } else {
            c = cr.query(DBClasses.PubDescriptorsEntry.CONTENT_URI,
                    new String[]{"_id", "downloadId", "downloaded", "fileurl", "fileType", "precalculatedsize",
                            "checkdate", "hasupdate"},
                    "downloadId=?",
                    new String[]{localId},
                    null
            );
        }


        if (c == null) {
            return false;
        }
        if (c.moveToFirst()) {
            // Column indexes are resolved once, before the loop over the rows.
            int columnIndexId = c.getColumnIndex("_id");
            int columnIndexDownloadId = c.getColumnIndex("downloadId");
            int columnIndexIdent = c.getColumnIndex("fileurl");
            int columnIndexDownloaded = c.getColumnIndex("downloaded");
            int columnIndexFileType = c.getColumnIndex("fileType");
            int columnIndexSize = c.getColumnIndex("precalculatedsize");
            int columnIndexCheckDate = c.getColumnIndex("checkdate");
            int columnIndexHasUpdate = c.getColumnIndex("hasupdate");
            do {
                FileDescriptor fo = new FileDescriptor();
                fo.setDownloadId(c.getString(columnIndexDownloadId));
                fo.setDownloaded(c.getInt(columnIndexDownloaded) == 1);
                fo.setIdent(c.getString(columnIndexIdent));
                // valueOf throws IllegalArgumentException for a stored name that is not a
                // FileTypeEnum constant. The insert and update methods store name(), which
                // matches.
                fo.setFileType(ProgressiveDownload.FileTypeEnum.valueOf(c.getString(columnIndexFileType)));
                fo.setPrecalculatedSize(c.getLong(columnIndexSize));
                fo.setId(c.getInt(columnIndexId));
                fo.setCheckDate(c.getString(columnIndexCheckDate));
                fo.setHasUpdate(c.getInt(columnIndexHasUpdate));

                downloadOuts.add(fo);
            } while (c.moveToNext());
        }

        c.close();
        return true;
    }

    /**
     * Turns the ids into a quoted SQL list, for example {"a","b"}: Arrays.toString gives "[a, b]",
     * the brackets become quotes to give "'a, b'", and the separator becomes "', '" to give "'a',
     * 'b'". Download rows are deleted first, then their descriptors.
     */
    public static void deletePublicationsById(String[] localIds) {
        String localIndsString = Arrays.toString(localIds);
        localIndsString = localIndsString.replace('[', '\'');
        localIndsString = localIndsString.replace(']', '\'');
        localIndsString = localIndsString.replace(", ", "', '");
        ContentResolver cr = getContentResolver();
        cr.delete(DBClasses.DownloadEntry.CONTENT_URI, "internalId IN (" + localIndsString + ")", new String[]{});
        cr.delete(DBClasses.PubDescriptorsEntry.CONTENT_URI, "downloadId IN (" + localIndsString + ")", new String[]{});
    }


    /**
     * LIKE in SQLite ignores ASCII case, and any % or _ in the id acts as a wildcard, so more than
     * one publication can match.
     */
    public static void deletePublicationById(String localId) {
        ContentResolver cr = getContentResolver();
        cr.delete(DBClasses.DownloadEntry.CONTENT_URI, "internalId LIKE ?", new String[]{String.valueOf(localId)});
        cr.delete(DBClasses.PubDescriptorsEntry.CONTENT_URI, "downloadId LIKE ?", new String[]{String.valueOf(localId)});
    }

    /**
     * Removes only the download row; its descriptors are left in place, unlike
     * deletePublicationById.
     */
    public static void deleteDownloadEntryById(String id) {
        String whereClause = "internalId=?";
        ContentResolver cr = getContentResolver();
        cr.delete(DBClasses.DownloadEntry.CONTENT_URI, whereClause, new String[]{String.valueOf(id)});
    }

    /**
     * Removes only the descriptors of the given download; the download row stays.
     */
    public static void deletePubDescriptorsById(String id) {
        String whereClause = "downloadId=?";
        ContentResolver cr = getContentResolver();
        cr.delete(DBClasses.PubDescriptorsEntry.CONTENT_URI, whereClause, new String[]{String.valueOf(id)});
    }

    /**
     * Returns the internalIds of unlocked downloads that are not in exceptionItems and whose date
     * in the named column is more than inactiveDaysLimit whole days old. The column name is
     * inserted into the SQL text as given, so it must be a real column holding a date strftime can
     * read.
     */
    public static String[] getPublicationsIDs(String lastSpecificDateColumn, int inactiveDaysLimit, String[] exceptionItems) {
        ContentResolver cr = VisorApp.getInstance().getContentResolver();
        // An empty array gives "[]" and then "''", so NOT IN ('') excludes only an empty id.
        String exceptionsString = Arrays.toString(exceptionItems).replace('[', '\'').replace(']', '\'').replace(", ", "', '");
        String notExceptions = "internalId NOT IN (" + exceptionsString + ")";

        // Whole days elapsed since the date stored in the given column
        String timeDiff = "((strftime('%s','now') - strftime('%s'," + lastSpecificDateColumn + "))/ 60 /60 /24)" + " >" + String.valueOf(inactiveDaysLimit);
        Cursor c = cr.query(DBClasses.DownloadEntry.CONTENT_URI, new String[]{"internalId"}, "locked=0" + AND + notExceptions + AND + timeDiff, null, null);
        // The array is sized by the row count. The cursor starts at position -1, so each
        // moveToNext yields positions 0 to count-1, which fit the array.
        String[] ids = new String[c.getCount()];
        while (c.moveToNext()) {
            ids[c.getPosition()] = c.getString(0);
        }

        c.close();
        return ids;
    }

    /**
     * Takes a single id despite the plural name; the LIKE matching has the same case and wildcard
     * behaviour as in deletePublicationById.
     */
    public static void setPublicationLocked(String pubIDs, boolean locked) {
        ContentResolver cr = getContentResolver();
        ContentValues values = new ContentValues();
        values.put("locked", locked ? 1 : 0);
        cr.update(DBClasses.DownloadEntry.CONTENT_URI, values, "internalId LIKE ?", new String[]{String.valueOf(pubIDs)});
    }

    /**
     * Targets one row through the item Uri built from getId, so the descriptor must carry an id
     * set by insertFileDescriptors or selectFileDescriptors. It clears hasupdate and returns true
     * only if exactly one row changed.
     */
    public static boolean update(FileDescriptor fDesc) {
        ContentValues values = new ContentValues();
        values.put("downloaded", fDesc.isDownloaded());
        values.put("hasupdate", 0);
        values.put("checkdate", fDesc.getCheckDate());
        int updated = getContentResolver().update(DBClasses.PubDescriptorsEntry.buildPubDescriptorsUri(String.valueOf(fDesc.getId())), values, null, null);
        return updated == 1;
    }

    public static void markDummyAsRead(String downloadId) {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        getContentResolver().update(DBClasses.DownloadEntry.CONTENT_URI, values, "internalId=?", new String[]{downloadId});
    }

    /**
     * Falls back to the current version's ordinal, and logs a debug message, when the cursor is
     * null or empty. The projection names the column with a table prefix, but the result is looked
     * up by the bare column name.
     */
    public static int getSecurityVersionFor(String downloadId) {
        Cursor c = getContentResolver().query(DBClasses.DownloadEntry.CONTENT_URI, new String[]{"Descargas.pdfsecurityversion"}, "internalId=?", new String[]{downloadId}, null);
        int pdfSecurity = PDFSecurityFactory.CURRENT_PDF_SECURITY_VERSION.ordinal();
        if (c != null && c.moveToFirst() && c.getCount() > 0) {
            pdfSecurity = c.getInt(c.getColumnIndex("pdfsecurityversion"));
        } else {
            LogUtils.debugLog("", "¿No se encontro una publicación descargada con id " + downloadId);
        }
        if (c != null) {
            c.close();
        }
        return pdfSecurity;
    }

    /**
     * Starts at READ when the download has descriptors and NONE when it has none. Each row can
     * raise s but never lower it: not downloaded with no update gives NEED_RESUME, downloaded with
     * an update gives CAN_UPDATE, and not downloaded with an update gives MUST_UPDATE, each
     * applied only if its ordinal is above the current one.
     */
    public static DownloadStates getStateForDownload(String downloadId) {
        String[] projection = new String[]{"checkdate",
                "downloaded",
                "hasupdate",
                "fileurl"
        };
        DownloadStates s = DownloadStates.NONE;
        // Set only when a row actually moved s to NEED_RESUME; the download-level check below
        // relies on it.
        boolean needsResume = false;
        Cursor c = getContentResolver().query(DBClasses.PubDescriptorsEntry.CONTENT_URI,
                projection,
                "downloadId=?",
                new String[]{downloadId}, null);
        // With no cursor the method returns at once, without reading the download row's flag.
        if (c == null) {
            return DownloadStates.NONE;
        }
        if (c.moveToFirst() && c.getCount() > 0) {
            int indexDownloaded = c.getColumnIndex("downloaded");
            int indexHasUpdate = c.getColumnIndex("hasupdate");
            s = DownloadStates.READ;
            do {
                if (c.getInt(indexDownloaded) == 0
                        && c.getInt(indexHasUpdate) == 0
                        && s.ordinal() < DownloadStates.NEED_RESUME.ordinal()) {
                    s = DownloadStates.NEED_RESUME;
                    needsResume = true;
                }
                if (c.getInt(indexDownloaded) == 1
                        && c.getInt(indexHasUpdate) == 1
                        && s.ordinal() < DownloadStates.CAN_UPDATE.ordinal()) {
                    s = DownloadStates.CAN_UPDATE;
                }
                if (c.getInt(indexDownloaded) == 0
                        && c.getInt(indexHasUpdate) == 1) {
                    if (s.ordinal() < DownloadStates.MUST_UPDATE.ordinal()) {
                        s = DownloadStates.MUST_UPDATE;
                    }
                }
            } while (c.moveToNext());
        } else {
            s = DownloadStates.NONE;
        }
        c.close();
        // Next the download row's own hasupdate flag, set by setDownloadHasUpdate, is read. With
        // no download row, s stays as the descriptors left it.
        Cursor pubC = getDownloadedPubs(downloadId);
        boolean hasUpdate = true;
        if (pubC.getCount() > 0) {
            pubC.moveToFirst();
            hasUpdate = pubC.getInt(pubC.getColumnIndex("hasupdate")) != 0;
            // For example, descriptors (downloaded=1, hasupdate=0) and (0, 0) give READ and then
            // NEED_RESUME. If the download row then has hasupdate=1, the result is MUST_UPDATE,
            // and without a resumable row it would be at least CAN_UPDATE. The MUST_UPDATE
            // assignment is not ordinal-guarded.
            if (hasUpdate) {
                if (needsResume) {
                    s = DownloadStates.MUST_UPDATE;
                } else if (s.ordinal() < DownloadStates.CAN_UPDATE.ordinal()) {
                    s = DownloadStates.CAN_UPDATE;
                }
            }
        }
        pubC.close();
        return s;
    }

    /**
     * Returns every download row; the caller closes the cursor.
     */
    public static Cursor getDownloadedPubs() {
        return getDownloadedPubs(null);
    }

    public static Cursor getDownloadedPubs(String downloadId) {
        String[] projection = new String[]{
                "internalId",
                "publicationname",
                "publicationdate",
                "checkdate",
                "issuepath",
                "absoluteissueurl",
                "hasupdate",
        };
        String whereClause = null;
        String[] whereArguments = null;
        // A null id leaves the selection empty, which returns all downloads.
        if (downloadId != null) {
            whereClause = "internalId=?";
            whereArguments = new String[]{downloadId};
        }
        return getContentResolver().query(DBClasses.DownloadEntry.CONTENT_URI, projection, whereClause, whereArguments, null);
    }

    /**
     * True only when exactly one download row was flagged.
     */
    public static boolean setDownloadHasUpdate(String downloadId) {
        ContentValues values = new ContentValues();
        values.put("hasupdate", 1);
        int updated = getContentResolver().update(DBClasses.DownloadEntry.CONTENT_URI, values, "internalId=?", new String[]{downloadId});
        return updated == 1;
    }

    /**
     * Empties the descriptor, download and event tables, in that order.
     */
    public static void reset() {
        getContentResolver().delete(DBClasses.PubDescriptorsEntry.CONTENT_URI, null, null);
        getContentResolver().delete(DBClasses.DownloadEntry.CONTENT_URI, null, null);
        getContentResolver().delete(DBClasses.EventEntry.CONTENT_URI, null, null);
    }

    public static Cursor getPubDescriptors(String downloadId) {
        return getPubDescriptors(downloadId, false);
    }

    /**
     * With requireDownloaded set, only files already marked downloaded are returned; the caller
     * closes the cursor.
     */
    public static Cursor getPubDescriptors(String downloadId, boolean requireDownloaded) {
        String[] projection = new String[]{
                "_id",
                "checkdate",
                "hasupdate",
                "fileurl",
                "fileType"
        };
        String selection = "downloadId=?";
        if (requireDownloaded) {
            selection += " AND downloaded=1";
        }
        return getContentResolver().query(DBClasses.PubDescriptorsEntry.CONTENT_URI, projection, selection, new String[]{String.valueOf(downloadId)}, null);
    }

    /**
     * Flags one descriptor by row id and returns true only if exactly that one row changed.
     */
    public static boolean setPublicationHasUpdate(int fileDescriptorId) {
        ContentValues values = new ContentValues();
        values.put("hasupdate", 1);
        int updated = getContentResolver().update(DBClasses.PubDescriptorsEntry.CONTENT_URI, values, "_id=?", new String[]{Integer.toString(fileDescriptorId)});
        return updated == 1;
    }

    /**
     * If the stored descriptor count equals the issue's item count plus its resource count, each
     * stored file is matched by name to an item, and OTHERS files also to a resource. A differing
     * check string queues hasupdate=1 for rows with that fileurl. If the counts differ, one
     * operation flags all of the download's descriptors. All operations go through a single
     * applyBatch call, and a failure is printed and not rethrown.
     */
    public static void updateDatabaseTables(String localId, IssueItems issue) {
        Cursor c = getPubDescriptors(localId);
        List<RsrcType> itemsOtrsRsrcList = issue.getListRsrc();
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        if (c.getCount() == issue.getItems().size() + itemsOtrsRsrcList.size()) {
            // The cursor from the query starts before the first row, so moveToNext visits every
            // row.
            while (c.moveToNext()) {
                String fileUrl = c.getString(c.getColumnIndex("fileurl"));
                String localCheckDate = c.getString(c.getColumnIndex("checkdate"));
                Item downloadedItem = findItem(issue, fileUrl);
                if (downloadedItem != null) {
                    String newCheckDate = downloadedItem.getCheck();
                    // The check value from the issue must be non-null, since equals is called on
                    // it.
                    if (!newCheckDate.equals(localCheckDate)) {
                        ContentProviderOperation op = ContentProviderOperation.newUpdate(DBClasses.PubDescriptorsEntry.CONTENT_URI)
                                .withSelection("fileurl=?", new String[]{fileUrl})
                                .withValue("hasupdate", 1)
                                .build();
                        batch.add(op);
                    }
                }

                // A row of type OTHERS is checked against the resource list as well, so a file
                // that also matches an item can queue two identical updates.
                String fileType = c.getString(c.getColumnIndex("fileType"));
                if (fileType.equals(ProgressiveDownload.FileTypeEnum.OTHERS.name())) {
                    RsrcType resourceFound = findRsrcType(issue, fileUrl);
                    if (resourceFound != null) {
                        String newCheckDate = resourceFound.getCheck();
                        if (!newCheckDate.equals(localCheckDate)) {
                            ContentProviderOperation op = ContentProviderOperation.newUpdate(DBClasses.PubDescriptorsEntry.CONTENT_URI)
                                    .withSelection("fileurl=?", new String[]{fileUrl})
                                    .withValue("hasupdate", 1)
                                    .build();
                            batch.add(op);
                        }
                    }
                }
            }
        } else {
            // Number of files changed: mark every descriptor of the publication as updatable
            ContentProviderOperation op = ContentProviderOperation.newUpdate(DBClasses.PubDescriptorsEntry.CONTENT_URI)
                    .withSelection("downloadId=?", new String[]{localId})
                    .withValue("hasupdate", 1)
                    .build();
            batch.add(op);
        }
        c.close();
        try {
            // The batch is applied even when empty, which happens if no check value differs.
            getContentResolver().applyBatch(DBContentProvider.CONTENT_AUTHORITY, batch);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches by file name without extension, for example a/b/123.pdf gives last segment 123.pdf,
     * then 123, compared with Integer.toString of each item id; the first match wins. The last
     * segment must contain a dot, because indexOf returns -1 otherwise and substring(0, -1)
     * throws.
     */
    private static Item findItem(IssueItems issue, String fileName) {
        Item item = null;
        String idFileName = Uri.parse(fileName).getLastPathSegment();
        idFileName = idFileName.substring(0, idFileName.indexOf("."));
        for (Item it : issue.getItems()) {
            if (Integer.toString(it.getId()).equals(idFileName)) {
                item = it;
                break;
            }
        }
        return item;
    }

    /**
     * Uses the same name parsing as findItem but compares strings directly. With no break in the
     * loop, the last matching resource is returned.
     */
    private static RsrcType findRsrcType(IssueItems issue, String fileName) {
        RsrcType rsrcFound = null;
        List<RsrcType> rsrcList = issue.getListRsrc();
        for (RsrcType rsrc : rsrcList) {
            String idFileName = Uri.parse(fileName).getLastPathSegment();
            idFileName = idFileName.substring(0, idFileName.indexOf("."));
            if (rsrc.getId().equals(idFileName)) {
                rsrcFound = rsrc;
            }
        }
        return rsrcFound;
    }

    /**
     * True when any descriptor of the key returned by getUniqueKeyOfCurrentDummy has a nonzero
     * hasupdate. The null projection fetches all columns, though only the presence of a first row
     * is used.
     */
    public static boolean checkUpdatablePubDescriptors() {
        boolean requireUpdate = false;
        String cdrUniqueKey = VisorApp.getContext().getUniqueKeyOfCurrentDummy();
        String sqlWhereDummy = "downloadId=?";
		String sqlWhereStatusNoUndefined = "hasupdate!=0";
		
		String sql_query = sqlWhereDummy + " AND " + sqlWhereStatusNoUndefined;
        
        ContentResolver cr = VisorApp.getInstance().getContentResolver();
        Cursor c = cr.query(DBClasses.PubDescriptorsEntry.CONTENT_URI, null, sql_query, new String[]{String.valueOf(cdrUniqueKey)}, null);
        
		if (c != null && c.moveToFirst()) {
            requireUpdate = true;
        }
        if (c != null) {
            c.close();
        }
        return requireUpdate;
    }
}
