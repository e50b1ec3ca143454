/*
 * Base class for screens that show a grid of publication types and open the publications of the
 * one the user taps. The lifecycle methods keep the grid's adapter in step by calling the
 * subclass's notifyDataSetChange after state is restored and on each resume, and they restore the
 * shared flow context from a saved bundle. When update hours are configured, a broadcast receiver
 * is registered between onResume and onPause and shows an update notice. A tap shows a loading
 * dialog, asks the app's flow manager for that type's publications, and then opens the header
 * screen or handles the error on the UI thread.
 */
package com.galdaro.visor.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.galdaro.visor.activities.CabeceraActivity;
import com.galdaro.visor.activities.MetricFragmentActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.flowmanager.IFlowManager;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.utils.NetworkUtils;
import com.galdaro.visor.xml.objects.PublicationType;
import com.galdaro.visor.xml.parser.InvalidateXMLException;

/**
 * Abstract Fragment with basic mechanisms to handle KioskView<br/>
 * Must implements AdapterView.OnItemClickListener to handle item clicks
 */
public abstract class KioskFragment extends Fragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "KioskFragment";

    /**
     * Built in onCreate around mSendKioskInterEvent, so each new fragment instance gets a fresh
     * thread object.
     */
    protected Thread mThread;

    /**
     * Reports a kiosk interaction with the label "mosaic" to the metrics activity.
     */
    private Runnable mSendKioskInterEvent = new Runnable() {
        @Override
        public void run() {
            MetricFragmentActivity.sendEventKioskInteraction(false, "mosaic");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThread = new Thread(mSendKioskInterEvent);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // A null bundle means a first creation, where there is no saved flow context to restore.
        if (savedInstanceState != null)
            VisorApp.getInstance().manager.restoreFlowContext(savedInstanceState);

        notifyDataSetChange();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration depends on the same configuration check as in onPause, so the receiver is
        // registered only for apps with a positive update interval.
        if (AppConfig.getInstance().getUpdatableHours() > 0) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.galdaro.UPDATE_UI_FROM_BACKGROUND");
            getActivity().registerReceiver(receiver, intentFilter);
        }
        notifyDataSetChange();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        // Any no-connection message still showing is cleared before the state is saved.
        if (VisorApp.getInstance().isShowingNoConnectionMessage())
            VisorApp.getInstance().clearMessage();
    }

    /**
     * Shows the update notice, then sends a response broadcast to report that the notice was
     * shown.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.galdaro.UPDATE_UI_FROM_BACKGROUND")) {

                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(ResourceResolver.getTextByLevel("text_update_title"));
                dialog.setMessage(ResourceResolver.getTextByLevel("text_update_available_general"));
                dialog.setPositiveButton(ResourceResolver.getTextByLevel("text_update_accept"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                Intent aux = new Intent();
                aux.setAction("com.galdaro.UPDATE_UI_FROM_BACKGROUND_RESPONSE");
                getActivity().sendBroadcast(aux);
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        if (AppConfig.getInstance().getUpdatableHours() > 0) {
            try {
                // Android throws IllegalArgumentException when the receiver is not registered, for
                // example if the update-hours value changed between onResume and onPause; the
                // catch keeps that from crashing the pause.
                getActivity().unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Abstract method to apply PauseOnScrollListener onto the GridView
     */
    abstract void applyPauseOnScrollListener();

    /**
     * Abstract method to apply notify to the Adapter
     */
    abstract void notifyDataSetChange();

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        LoadingDialogFragment.show(getFragmentManager());
        // The grid position is used directly as an index into the flow manager's publication
        // types, so the adapter must list the types in the same order.
        PublicationType tpuSelected = VisorApp.getInstance().manager.getPublicationTypes().get(position);
        // The activity is captured now because getActivity() can return null by the time the
        // asynchronous callback runs.
        final FragmentActivity myActivity = this.getActivity();
        VisorApp.getInstance().manager.getPublicationsForTPU(tpuSelected.getId(), new IFlowManager.AdapterFlowManagerCallback() {
            @Override
            public void onError(final Throwable exception) {
                // Callbacks may arrive off the main thread, so all UI work is posted to the UI
                // thread.
                myActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (NetworkUtils.isNetworkException(exception)) {
                            if (NetworkUtils.isNotFoundException(exception))
                                LogUtils.wtf(TAG, "ipad_publications not found", exception);

                            // On a network error the current activity is restarted with its own
                            // intent, which reloads the screen from scratch.
                            Intent intent = myActivity.getIntent();
                            myActivity.finish();
                            myActivity.startActivity(intent);
                        } else {
                            // An InvalidateXMLException opens the header screen with the
                            // "oldVersion" flag rather than showing an error.
                            if (exception instanceof InvalidateXMLException) {
                                Intent intent = new Intent(myActivity,CabeceraActivity.class);
                                intent.putExtra("SHOW_BACK", true);
                                intent.putExtra("oldVersion", true);
                                myActivity.startActivity(intent);
                            } else {
                                LogUtils.wtf(TAG, "Exception was not caught", exception);
                                String message =  ResourceResolver.getTextByLevel("literal_login_error_http");
                                Toast.makeText(myActivity,message, Toast.LENGTH_SHORT).show();
                            }
                        }

                        // The loading dialog is removed after every error branch.
                        LoadingDialogFragment.dismissDialogFragment(myActivity.getSupportFragmentManager());
                    }
                });

            }

            @Override
            public void onSuccess() {
                myActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FragmentManager fm = myActivity.getSupportFragmentManager();
                        DialogFragment fragment = LoadingDialogFragment.getDialogFragment(fm);
                        // The header screen opens only if the loading dialog is still present; if
                        // it has already gone, the result is dropped and no screen opens.
                        if (fragment != null) {
                            Intent intent = new Intent(myActivity, CabeceraActivity.class);
                            intent.putExtra("SHOW_BACK", true);
                            myActivity.startActivity(intent);
                            fragment.dismiss();
                        }
                    }
                });
            }
        });

    }

}
