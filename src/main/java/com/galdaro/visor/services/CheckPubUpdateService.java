/*
 * Checks downloaded publications for newer versions in the background. Only publications whose
 * publication date falls within the configured number of hours are checked. For each one not
 * already flagged, the issue XML is downloaded again and its check value is compared with the
 * stored one; a difference flags the row in the database. The first flagged or already-flagged
 * publication in a run triggers showAlert. showAlert broadcasts UPDATE_UI_ACTION every two seconds
 * until the UI answers with UPDATE_UI_ACTION_RESPONSE or five minutes pass.
 */
package com.galdaro.visor.services;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.util.Log;

import com.galdaro.visor.database.DBWrapper;
import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.resourcesmanager.ResourcesManager;
import com.galdaro.visor.utils.LangUtils;
import com.galdaro.visor.xml.objects.IssueItems;
import com.galdaro.visor.xml.parser.issue.IssueParserSax2;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class CheckPubUpdateService extends IntentService {

    public static final String UPDATE_UI_ACTION = "com.galdaro.UPDATE_UI_FROM_BACKGROUND";
    public static final String UPDATE_UI_ACTION_RESPONSE = "com.galdaro.UPDATE_UI_FROM_BACKGROUND_RESPONSE";
    /**
     * Set by the receiver on the main thread and polled by the worker thread in showAlert, hence
     * volatile. Once true it stays true for this instance, so later showAlert calls skip the
     * broadcast loop and return true.
     */
    volatile boolean sent = false;
    
    public CheckPubUpdateService() {
        super("Update publications Service");
    }
    
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent.getAction().equals(UPDATE_UI_ACTION_RESPONSE)) {
                sent = true;
            }
        }
    };    

    @Override
    protected void onHandleIntent(Intent intent) {

        //number of hours back from now for checking updates
        int updatableHours = AppConfig.getInstance().getUpdatableHours();

        // Zero or a negative value turns the whole check off.
        if (updatableHours > 0) {

            // Example: 48 hours gives 48 × 3600 = 172800 seconds; with now at T seconds,
            // publications dated T − 172800 or later are checked.
            long tSecUpdatable = updatableHours * 60L * 60L;

            Calendar cal = Calendar.getInstance();
            // Both sides of the comparison are in epoch seconds, so millisecond values are divided
            // by 1000.
            long tCurrentDate = cal.getTimeInMillis() / 1000;

            long tSecUpdatableFromDate = tCurrentDate - tSecUpdatable;

            Cursor c = DBWrapper.getDownloadedPubs();
            boolean alertShown = false;
            while (c.moveToNext()) {

                Date issueDate = LangUtils.Date.stringToDateInISO8601(c.getString(c.getColumnIndex("publicationdate")));
                long tIssueTime = issueDate.getTime() / 1000;

                //If the publication is not older than the updatable hours, it is
                //considered updatable
                if (tIssueTime >= tSecUpdatableFromDate) {
                    String internalId = c.getString(c.getColumnIndex("internalId"));
                    String name = c.getString(c.getColumnIndex("publicationname"));
                    String checkdate = c.getString(c.getColumnIndex("checkdate"));
                    String url = c.getString(c.getColumnIndex("absoluteissueurl"));
                    String xmlPath = c.getString(c.getColumnIndex("issuepath"));


                    // Rows already flagged skip the download and go straight to the alert.
                    boolean hasUpdate = (c.getInt(c.getColumnIndex("hasupdate")) != 0);

                    if (!hasUpdate) {
                        ResourcesManager resManager = ResourcesManager.getInstance();

                        File issueXml;
                        try {
                            // Any failure in the download or in parsing is caught below, and only
                            // this publication is skipped.
                            issueXml = resManager.getResourceFromURL(url, "quioscos/temp/" + xmlPath);

                            IssueItems issueItem = new IssueParserSax2(issueXml.getPath()).parseRoot().get(0);

                            String checkDateTemp = issueItem.getCheck();
                            // A missing check value leaves the row unchanged; any different value
                            // counts as an update, not only a newer one.
                            if (checkDateTemp != null) {
                                if (!checkDateTemp.equals(checkdate)) {
                                    DBWrapper.setDownloadHasUpdate(internalId);
                                    // alertShown limits the alert to one per run, but a timed-out
                                    // showAlert returns false, so the next updatable publication
                                    // tries again.
                                    if (!alertShown) {
                                        alertShown = showAlert();
                                    }
                                }
                            }

                        } catch (Throwable e) {
                            e.printStackTrace();
                            Log.w("PUBUPDATE_SERVICE", "Publication \"" + name + "\" could not be parsed");
                        }

                    } else {
                        if (!alertShown) {
                            alertShown = showAlert();
                        }
                    }
                }
            }
            // Closed only after every row has been read.
            c.close();
        }
    }

    //Waits for 5 minutes for the UI to actually be displayed
    private boolean showAlert() {
        
        // The response receiver is registered only for the length of this wait and unregistered
        // before each return.
        IntentFilter ultimateIntent = new IntentFilter();
        ultimateIntent.addAction(UPDATE_UI_ACTION_RESPONSE);
        this.registerReceiver(receiver, ultimateIntent);      
        
        long iniTimestamp = Calendar.getInstance().getTimeInMillis() / 1000;
        int fiveMinutes = 5 * 60;
        // The timeout is checked in whole seconds, so the loop ends a little over 300 seconds
        // after it starts, after about 150 broadcasts.
        while (!sent) {
            long tempTimestamp = Calendar.getInstance().getTimeInMillis() / 1000;

            if (tempTimestamp > iniTimestamp + fiveMinutes) {                
                this.unregisterReceiver(receiver);
                return false;
            } else {
                Intent i = new Intent();
                i.setAction(UPDATE_UI_ACTION);
                sendBroadcast(i);
                try{
                    Thread.sleep(2000);                
                }catch(InterruptedException e){
                    this.unregisterReceiver(receiver);              
                }
            }
        }       
        
        this.unregisterReceiver(receiver);
        return true;

    }
}
