/*
 * Shows the downloaded publications as a list backed by a CursorLoader over the downloads table,
 * opens an issue on tap, and lets a long press start a contextual action mode to delete several
 * issues. Loader 0 is restarted from several paths: the read flag written through AsyncQuery, lock
 * toggles, ProgressiveDownload reporting an issue ready, and the end of a deletion. Each new
 * cursor rebuilds mIdsList, which turns list positions into internal ids. Tapping an issue with a
 * pending update offers to fetch and parse the issue XML on a worker thread before the update
 * download starts. Deletion waits for both the row animation and the database work to end before
 * reloading and closing the action mode, and the selection survives pause and recreation through
 * the saved state.
 */
package com.galdaro.visor.fragments;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdaro.R;
import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.activities.ProtecFragmentActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.database.DBClasses;
import com.galdaro.visor.database.DBWrapper;
import com.galdaro.visor.flowmanager.IFlowManager;
import com.galdaro.visor.resourcesmanager.ProgressiveDownload;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.resourcesmanager.ResourcesManager;
import com.galdaro.visor.utils.DeviceUtils;
import com.galdaro.visor.utils.IDUtils;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.utils.NetworkUtils;
import com.galdaro.visor.views.MessageBar;
import com.galdaro.visor.wrappers.UIWrapper;
import com.galdaro.visor.xml.objects.IssueItems;
import com.galdaro.visor.xml.parser.issue.IssueParserSax2;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;

/**
 * The fragment implements the list, loader, download-observer, animation and menu-visibility
 * callbacks itself, so the same instance is passed as the listener everywhere; loader id 0 is the
 * only loader it uses.
 */
public class BookstoreFragment extends Fragment implements
        SlideMenuFragmentListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        Observer,
        AdapterView.OnItemLongClickListener,
        AdapterView.OnItemClickListener,
        BookstoreFragmentAdapter.AnimationCallback,
        ProtecFragmentActivity.MenuFragmentVisibilityListener {

    /**
     * Guards the two completion flags below, which are set from the adapter's animation callback
     * and from the deletion worker thread.
     */
    private Object mLock = new Object();
    /**
     * Set once the background deletion has finished; reset at the start of each delete action.
     */
    private boolean mDBFinish = false;
    /**
     * Set once the adapter's row animation has ended; together with mDBFinish it forms a two-party
     * barrier before the list is reloaded.
     */
    private boolean mAnimationFinish = false;



    /**
     * Runs content-provider updates off the UI thread, and when an update tagged UPDATE_READ
     * completes it restarts loader 0 so the list shows the new read state.
     */
    private static class AsyncQuery extends AsyncQueryHandler {
        public static final int UPDATE_READ = 1;


        LoaderManager manager;
        LoaderManager.LoaderCallbacks<Cursor> callbacks;

        public AsyncQuery(Context context, LoaderManager manager, LoaderManager.LoaderCallbacks<Cursor> callbacks) {
            super(context.getContentResolver());
            this.manager = manager;
            this.callbacks = callbacks;
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            switch (token) {
                case UPDATE_READ:
                    // Restarting the loader, rather than only re-querying, also makes
                    // onLoadFinished rebuild mIdsList for the new cursor.
                    manager.restartLoader(0, null, callbacks);
                    break;
            }
        }
    }

    public static String LOG_TAG = "BookstoreFragment";


    /**
     * Saved-state keys, written only while an action mode is open, so the selection can be
     * restored after recreation.
     */
    private static final String KEY_ON_ACTION_MODE = "actionmode";
    private static final String KEY_POSITIONS = "positions";

    TextView mEmptyView;
    ProgressBar mLoadingBar;
    BookstoreFragmentAdapter mAdapter;
    ListView mList;
    /**
     * Holds the internalId of each cursor row in cursor order, so index i is the id at list
     * position i; rebuilt on every load and read by the delete action.
     */
    private String[] mIdsList;

    /**
     * Set by dismissAndRefresh so that the next finished load closes the action mode once the
     * post-deletion cursor is in place.
     */
    private boolean mDismissAfterLoad;
    /**
     * True while the delete action mode counts as open, including across onPause, where the mode
     * itself is finished.
     */
    private boolean onActionMode = false;
    /**
     * Selected positions copied from the adapter when the action mode is destroyed;
     * onSaveInstanceState writes this list.
     */
    ArrayList<Integer> mPositions = new ArrayList<Integer>();
    /**
     * Wraps mSendLibraryInteraction; every use below calls run(), so the event is sent on the
     * caller's thread.
     */
    private Thread mThreadSendEventLibraryInteraction;
    private String mMultipleSelectedText;
    private String mOneSelectedText;

    /**
     * Sends the library-interaction event through the activity's static helper.
     */
    private Runnable mSendLibraryInteraction = new Runnable() {

        @Override
        public void run() {
            ProtecFragmentActivity.sendEventLibraryInteraction();
        }
    };

    protected ActionMode mActionMode;
    private AsyncQuery mAsyncQuery;

    public static BookstoreFragment newInstace() {
        return new BookstoreFragment();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThreadSendEventLibraryInteraction = new Thread(mSendLibraryInteraction);
        // Built here so openPublication can issue asynchronous updates; passing this fragment as
        // the callbacks lets the handler restart this fragment's loader.
        mAsyncQuery = new AsyncQuery(getActivity(), getLoaderManager(), this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag and positions are saved only while selecting; onPause sets onActionMode again
        // after finishing the mode so that this check still sees true.
        if (onActionMode) {
            outState.putBoolean(KEY_ON_ACTION_MODE, onActionMode);
            outState.putIntegerArrayList(KEY_POSITIONS, mPositions);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bookstore, container, false);

        UIWrapper.setRepeatedBackgroundByLevel(v, "menu_details_bg.png",
                ResourceResolver.Level.GLOBAL_PAYLOAD);

        mList = (ListView) v.findViewById(R.id.kiosko_list);
        mList.setOnItemLongClickListener(this);
        mList.setOnItemClickListener(this);

        mEmptyView = (TextView) v.findViewById(R.id.kiosko_empty);
        customizeEmptyLabel();

        mLoadingBar = (ProgressBar) v.findViewById(R.id.kiosko_loading);
        // Each time scrolling comes to rest, a library-interaction event is sent.
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    mThreadSendEventLibraryInteraction.run();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        final float density = getResources().getDisplayMetrics().density;
        final float dpheigth = 750 / density;
        final float condensedSupport = 500;


        int layoutMode;

        // Chooses the row layout. With density 2.0, dpheigth is 375 and 375 - 220 = 155, which is
        // at most 500, so the condensed row is used; the full row needs dpheigth above 720, which
        // means a density below about 1.04 on a device that is not a tablet of seven inches or
        // less.
        if (DeviceUtils.isTabletSevenInchOrLower() || (dpheigth - 220 <= condensedSupport)) {
            layoutMode = R.layout.bookstore_list_row_condensed;
        } else {
            layoutMode = R.layout.bookstore_list_row;
        }


        // Binds cursor columns to row views; the cursor stays null until the first load finishes
        // and swapCursor supplies it.
        mAdapter = new BookstoreFragmentAdapter(
                getActivity(),
                layoutMode,
                null,
                new String[]{
                        "coverpath",
                        "read",
                        "publicationname",
                        "editionname",
                        "locked",
                        "internalId",
                        "hasupdate"
                },
                new int[]{
                        R.id.coverIV,
                        R.id.bandaIV,
                        R.id.pubnameTV,
                        R.id.edicionTV,
                        R.id.indelible,
                },
                0);
        // The adapter also acts as the list's recycler listener, so it is told when row views are
        // recycled.
        mList.setRecyclerListener(mAdapter);
        mAdapter.setOnLockedChangedListener(new BookstoreFragmentAdapter.OnLockedChangedListener() {
            @Override
            public void onLockedChange(int pos, boolean isLocked) {
                // pos is an adapter position; the shared cursor is moved there to read the row's
                // internalId, the lock flag is persisted, and the loader is restarted so the row
                // shows the stored value.
                Cursor c = mAdapter.getCursor();
                c.moveToPosition(pos);
                int idColumnPos = c.getColumnIndex("internalId");
                DBWrapper.setPublicationLocked(c.getString(idColumnPos), isLocked);
                getLoaderManager().restartLoader(0, null, BookstoreFragment.this);
            }
        });
        mList.setAdapter(mAdapter);

        // Registered for download progress so that an issue becoming readable appears in the list;
        // removed again in onDestroyView.
        ProgressiveDownload.getInstance().addObserver(this);

        // On recreation during a selection, the action mode is reopened and the saved positions
        // are reselected before the title is set, because the title reads the adapter's selection
        // count.
        if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_ON_ACTION_MODE, false)) {
            onActionMode = true;
            mActionMode = getActivity().startActionMode(mActionModeCallback);
            ArrayList<Integer> positions = savedInstanceState.getIntegerArrayList(KEY_POSITIONS);
            mAdapter.addPositions(positions);
            mAdapter.notifyDataSetChanged();
            updateActionModeTitle();
        }

        return v;
    }


    /**
     * Styles the empty-list label with payload font and text and puts the payload icon above the
     * text; the bounds are set by hand because setCompoundDrawables uses the drawable's existing
     * bounds.
     */
    private void customizeEmptyLabel() {
        ResourceResolver.setStyleToTextViewByLevel(mEmptyView, "menu_bookstore_empty_label_font", ResourceResolver.Level.GLOBAL_PAYLOAD);
        mEmptyView.setText(ResourceResolver.getTextByLevel("text_menu_bookstore_empty"));

        Bitmap icon = ResourceResolver.getImageByLevel(VisorApp.getInstance(),
                "menu_bookstore_empty_icon.png", ResourceResolver.Level.GLOBAL_PAYLOAD);

        BitmapDrawable drawableIcon = new BitmapDrawable(getResources(), icon);
        drawableIcon.setBounds(0, 0, drawableIcon.getBitmap().getWidth(), drawableIcon.getBitmap().getHeight());
        mEmptyView.setCompoundDrawables(null, drawableIcon, null, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change while the slide menu is showing counts as another library
        // interaction.
        if (getActivity() instanceof ProtecFragmentActivity) {
            if (((ProtecFragmentActivity) getActivity()).isMenuShowing()) {
                mThreadSendEventLibraryInteraction.run();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the addObserver in onCreateView so that a destroyed view no longer receives
        // download updates.
        ProgressiveDownload.getInstance().deleteObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initLoader reuses an existing loader 0 after recreation; every later refresh goes
        // through restartLoader with the same id.
        getLoaderManager().initLoader(0, null, this);
    }

    ;

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Lists only readable downloads: at least three descriptor pages downloaded, or every
        // descriptor page downloaded. An issue with 2 pages and 2 downloaded is listed (2 = 2),
        // one with 10 pages and 3 downloaded is listed (3 >= 3), and one with 10 pages and 2
        // downloaded is not. Newest downloads come first.
        final String countItemPages = "( SELECT count(*) FROM PubDescriptors WHERE downloadId=internalId)";
        final String countDownloaded = "( SELECT count(*) FROM PubDescriptors WHERE downloadId=internalId AND downloaded = 1 )";
        final int readyForReadingCount = 3;
        return new CursorLoader(
                getActivity(),
                DBClasses.DownloadEntry.CONTENT_URI,
                null,
                countDownloaded + " >= " + readyForReadingCount + " OR " + countDownloaded + " = " + countItemPages,
                null,
                "downloaddate desc");
    }

    ;

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loading bar is hidden on the first result and is never shown again here.
        mLoadingBar.setVisibility(View.GONE);
        if ((data != null)) {
            // mIdsList is rebuilt from scratch so its indices match the new cursor's positions;
            // when the cursor is null, the previous array is kept.
            mIdsList = new String[data.getCount()];
            if (data.moveToFirst()) {
                int idDBIndex = data.getColumnIndex("internalId");
                int index = 0;
                do {
                    mIdsList[index++] = data.getString(idDBIndex);
                } while (data.moveToNext());
            } else {
                // The empty view is attached only after a load has returned no rows, so it does
                // not appear before the first result.
                mList.setEmptyView(mEmptyView);
            }
        }
        // swapCursor returns the old cursor without closing it, and the CursorLoader closes
        // cursors it has replaced.
        mAdapter.swapCursor(data);
        // Completes a deletion: the action mode is closed only once the list holds the cursor
        // without the deleted rows.
        if (mDismissAfterLoad) {
            mDismissAfterLoad = false;
            dismissActionMode();
        }
    }

    ;

    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        mAdapter.swapCursor(null);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Observer callbacks can arrive off the UI thread, so the loader restart is posted to it;
        // only READY_FOR_READING causes a refresh, and every other status is ignored.
        ProgressiveDownload.ObserverValue obsVal = (ProgressiveDownload.ObserverValue) data;
        switch (obsVal.getStatus()) {
            case READY_FOR_READING:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getLoaderManager().restartLoader(0, null, BookstoreFragment.this);
                    }
                });
                break;
            default:
                break;
        }
    }

    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        mThreadSendEventLibraryInteraction.run();
        // While selecting, a tap toggles the row's selection, and removing the last selected row
        // closes the action mode.
        if (mActionMode != null) {
            mAdapter.addOrRemovePosition(position);
            updateActionModeTitle();
            mAdapter.rowSelected(view);
            if (mAdapter.getDeletedList().size() == 0) {
                dismissActionMode();
            }
        } else {
            Cursor c = mAdapter.getCursor();
            // A row flagged hasupdate shows a dialog before opening; any other row opens at once.
            if (c.moveToPosition(position)) {
                boolean hasUpdate = (c.getInt(c.getColumnIndex("hasupdate")) != 0);
                if (hasUpdate) {
                    final String intId = c.getString(c.getColumnIndex("internalId"));
                    final String localIssueUrl = c.getString(c.getColumnIndex("absoluteissueurl"));
                    // The download state read at tap time decides the dialog's second button and,
                    // later, whether the update download starts.
                    final ProgressiveDownload.DownloadStates mDummyState = DBWrapper.getStateForDownload(intId);
                    final ResourcesManager resManager = ResourcesManager.getInstance();

                    AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                    dialog.setTitle(ResourceResolver.getTextByLevel("text_update_title"));
                    dialog.setMessage(ResourceResolver.getTextByLevel("text_update_available_pub"));
                    dialog.setPositiveButton(ResourceResolver.getTextByLevel("text_dialog_update_button"), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int id) {

                            dialogInterface.dismiss();

                            // When online, the network and parsing work runs on a new thread: the
                            // issue XML is fetched into a per-issue temp path, its first parsed
                            // item is written to the database, and then either the update download
                            // starts or the row is opened as it is.
                            if (NetworkUtils.isConnected()) {
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            final String issueXmlTempPath = "quioscos/temp/" + intId;

                                            File issueXml = resManager.getResourceFromURL(localIssueUrl, issueXmlTempPath);

                                            IssueParserSax2 parser = new IssueParserSax2(new FileInputStream(issueXml));
                                            IssueItems fullIssueItems = parser.parse().get(0);

                                            DBWrapper.updateDatabaseTables(intId, fullIssueItems);


                                            // Only CAN_UPDATE and MUST_UPDATE start a download.
                                            // Any other state, or any Throwable from fetching,
                                            // parsing or the database write, falls back to opening
                                            // the issue from its current row.
                                            if (mDummyState == ProgressiveDownload.DownloadStates.CAN_UPDATE || mDummyState == ProgressiveDownload.DownloadStates.MUST_UPDATE) {
                                                //Observe the download so the list is refreshed when it is ready
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Registration happens on the main thread and only
                                                        // while the view exists, because onDestroyView
                                                        // removes this observer when the view goes away.
                                                        if (getView() != null) {
                                                            ProgressiveDownload.getInstance().addObserver(BookstoreFragment.this);
                                                        }
                                                    }
                                                });
                                                //start the update download
                                                startDownload(true, intId);
                                            } else {
                                                Log.wtf(BookstoreFragment.class.getSimpleName(), "You shouldn't be here.");
                                                openPublicationById(intId);
                                            }
                                        } catch (Throwable ex) {
                                            ex.printStackTrace();

                                            openPublicationById(intId);
                                        }
                                    }

                                });
                                thread.start();
                            } else {
                                // When offline, only an informational dialog is shown and nothing
                                // is fetched.
                                AlertDialog.Builder builder = new AlertDialog.Builder(BookstoreFragment.this.getContext());
                                builder.setTitle(R.string.text_disconnected_info);
                                builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.setCancelable(true);
                                AlertDialog alertDialog = builder.create();
                                alertDialog.setCanceledOnTouchOutside(true);
                                alertDialog.show();
                            }


                        }
                    });

                    // CAN_UPDATE also offers reading the current copy, MUST_UPDATE offers only
                    // cancelling, and any other state shows the update button alone.
                    if (mDummyState == ProgressiveDownload.DownloadStates.CAN_UPDATE) {
                        dialog.setNegativeButton(ResourceResolver.getTextByLevel("text_update_read"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The row is found again by id instead of reusing c, which a newer
                                // load may have replaced while the dialog was open.
                                Cursor current = findRowById(intId);
                                if (current != null) {
                                    openPublication(current);
                                }
                            }
                        });
                    } else if (mDummyState == ProgressiveDownload.DownloadStates.MUST_UPDATE) {
                        dialog.setNegativeButton(ResourceResolver.getTextByLevel("text_update_cancel"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                    dialog.setCancelable(true);

                    AlertDialog alertDialog = dialog.create();
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();


                } else {

                    // With no update pending, c is already positioned on the tapped row.
                    openPublication(c);
                }
            } else {
                LogUtils.wtf("BookstoreFragment", new IndexOutOfBoundsException("Error al mover el cursor"));
            }
        }
    }

    // ==============================================================================
    // OPEN BOOK
    // ==============================================================================

    private void openPublication(Cursor c) {
        // _id addresses the download row for the update URI, while internalId is split by IDUtils
        // into the parts that build the publication context.
        final String downId = c.getString(c.getColumnIndex("_id"));
        int pdfSecurityVersion = c.getInt(c.getColumnIndex("pdfsecurityversion"));
        // The read flag is written asynchronously with token UPDATE_READ, whose completion
        // restarts the loader; the viewer is launched without waiting for it.
        ContentValues values = new ContentValues();
        // Se actualiza el estado en la base de datos para eliminar el indicador de "No leído".
        values.put("read", 1);
        //call to update on db change
        mAsyncQuery.startUpdate(AsyncQuery.UPDATE_READ, null, DBClasses.DownloadEntry.buildDownloadUri(downId), values, null, null);

        final String intId = c.getString(c.getColumnIndex("internalId"));

        // Crea el contexto de la publicación.
        VisorApp.getManager().createContextFrom(
                IDUtils.getIdSys(intId),
                IDUtils.getIdTPU(intId),
                IDUtils.getIdPub(intId),
                IDUtils.getIdDummy(intId),
                c.getString(c.getColumnIndex("issuepath")),
                c.getString(c.getColumnIndex("pubctx")));

        // The viewer is told that it was launched from the bookstore and which PDF security
        // version the row records.
        Intent irConPDF = new Intent(getActivity(), IPVDualPagerActivity.class);
        irConPDF.putExtra("comeFromBookstore", true);
        irConPDF.putExtra("pdf_security_version", pdfSecurityVersion);
        getActivity().startActivity(irConPDF);
    }

    /**
     * Can be called from worker threads: the lookup and launch are posted to the main looper, and
     * nothing opens if the row is no longer in the cursor.
     */
    private void openPublicationById(final String intId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Cursor c = findRowById(intId);
                if (c != null) {
                    openPublication(c);
                }
            }
        });
    }

    /**
     * A linear scan that moves the adapter's own cursor and returns it positioned on the match. It
     * returns null when the fragment is detached, when there is no open non-empty cursor, or when
     * no row has that internalId, and callers must use the result before anything else moves the
     * cursor.
     */
    private Cursor findRowById(String intId) {
        Cursor c = mAdapter.getCursor();
        if (getActivity() == null || c == null || c.isClosed() || !c.moveToFirst()) {
            return null;
        }
        int idIndex = c.getColumnIndex("internalId");
        do {
            if (intId.equals(c.getString(idIndex))) {
                return c;
            }
        } while (c.moveToNext());
        return null;
    }

    /**
     * Asks the flow manager for the issue items of mKey with the updating flag, and handles only
     * failures. A network failure shows the permanent no-connection bar unless one is already
     * shown, and tapping the bar resets the app; any other failure is ignored.
     */
    private void startDownload(boolean updating, final String mKey) {

        VisorApp.getManager().getIssueItemsForDummy(mKey, false, updating,
                new IFlowManager.AdapterFlowManagerCallback() {
                    @Override
                    public void onError(final Throwable exception) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (NetworkUtils.isNetworkException(exception)) {
                                    if (!VisorApp.getInstance().isShowingNoConnectionMessage()) {
                                        VisorApp.getInstance().showNoConnectionMessagePermanently(getActivity(), new MessageBar.OnMessageClickListener() {
                                            @Override
                                            public void onMessageClick(Parcelable token) {
                                                VisorApp.getInstance().resetApp(getActivity(), false);
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof ProtecFragmentActivity) {
            // Resuming while the slide menu is showing counts as a library interaction.
            if (((ProtecFragmentActivity) getActivity()).isMenuShowing()) {
                mThreadSendEventLibraryInteraction.run();
            }
        }
    }


    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        boolean result = true;
        // Returns false, so the event is not consumed, when an action mode is already open;
        // otherwise it starts the mode with the pressed row as the first selection.
        if (mActionMode != null) {
            result = false;
        } else {
            onActionMode = true;
            mActionMode = getActivity().startActionMode(mActionModeCallback);
            mAdapter.addOrRemovePosition(position);
            mAdapter.rowSelected(v);
            updateActionModeTitle();
        }

        return result;
    }

    @Override
    public void onPause() {
        // Finishing the mode runs onDestroyActionMode, which copies the selection into mPositions
        // and clears onActionMode. Setting the flag again afterwards lets onSaveInstanceState save
        // that selection.
        boolean keepActionMode = onActionMode && mActionMode != null;
        dismissActionMode();
        onActionMode = keepActionMode;
        super.onPause();
    }

    public void onSlideMenuClosing() {
        // Closing the slide menu ends any selection in progress.
        dismissActionMode();
    }


    //ANIMATION
    @Override
    public View getViewAtPosition(int position) {
        // Maps an adapter position to its on-screen row. With first visible position 10, no
        // headers and 5 children, positions 10 to 14 map to children 0 to 4, so position 12
        // returns child 2 and position 15 returns null.
        final int firstListItemPosition = mList.getFirstVisiblePosition() - mList.getHeaderViewsCount();
        final int lastListItemPosition = firstListItemPosition + mList.getChildCount() - 1;

        if (position < firstListItemPosition || position > lastListItemPosition) {
            return null;
        } else {
            final int childIndex = position - firstListItemPosition;
            return (childIndex >= 0 && childIndex < mList.getChildCount()) ? mList.getChildAt(childIndex) : null;
        }
    }

    @Override
    public void onAnimationEnd() {
        // Whichever of the animation and the deletion finishes second triggers the reload, and the
        // shared lock keeps each side from missing the other's flag. On this path
        // dismissAndRefresh runs on the caller's thread.
        synchronized (mLock) {
            mAnimationFinish = true;
            if(mDBFinish){
                dismissAndRefresh();
            }
        }
    }

    /**
     * Called from the deletion worker thread, so the reload is posted to the main looper.
     */
    public void onDatabaseEnd(){
        synchronized (mLock) {
            mDBFinish = true;
            if(mAnimationFinish){
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dismissAndRefresh();
                    }
                });
            }
        }
    }

    private void dismissActionMode(){
        // Does nothing when no mode is open; otherwise finishing the mode triggers
        // onDestroyActionMode.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    private void dismissAndRefresh(){
        // The flag makes the next onLoadFinished close the action mode; when the fragment is
        // detached, no reload is started.
        mDismissAfterLoad = true;
        if (getActivity() != null) {
            getLoaderManager().restartLoader(0, null, BookstoreFragment.this);
        }
    }

    //ACTIONMODE
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        // Inflates the delete menu, and returning true lets the mode start.
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.bookstore_menu, menu);
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Here you can perform updates to the CAB due to
            // an invalidate() request


            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;


            switch (item.getItemId()) {
                // Delete first resets both barrier flags and onActionMode. With nothing selected,
                // it only reverses the row animation and closes the mode.
                case R.id.cab_action_delete:
                    onActionMode = false;
                    mAnimationFinish = false;
                    mDBFinish = false;
                    Collection<Integer> list = mAdapter.getDeletedList();
                    if(list.size() == 0) {
                        mAdapter.startReverseAnimationSelectedRows(BookstoreFragment.this);
                        dismissActionMode();
                    }else{
                        // Each selected position is mapped to its id through mIdsList, so
                        // positions 0 and 2 with mIdsList [a, b, c] give ids [a, c]. Each of those
                        // downloads is cancelled if running, the deletion runs on a worker thread
                        // that reports through onDatabaseEnd, and the adapter's animation reports
                        // through onAnimationEnd.
                        final String[] ids = new String[list.size()];
                        int index = 0;
                        for (int idsListIdx: list) {
                            ProgressiveDownload.getInstance().ifIsDownloadingCancel(mIdsList[idsListIdx]);
                            ids[index++] = mIdsList[idsListIdx];
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                VisorApp.getManager().deleteDummys(ids);
                                onDatabaseEnd();
                            }
                        }).start();
                        mAdapter.performAction(BookstoreFragment.this);
                    }
                    result = true;
                    break;

                default:
                    break;
            }
            return result;
        }


        // Runs however the mode ends: the selection is copied into mPositions before
        // finishActionMode is called on the adapter, and the reverse animation undoes the row
        // highlight.
        public void onDestroyActionMode(ActionMode mode) {
            mPositions.clear();
            mPositions.addAll(mAdapter.getDeletedList());
            mAdapter.startReverseAnimationSelectedRows(BookstoreFragment.this);
            mAdapter.finishActionMode();
            mActionMode = null;
            onActionMode = false;
        }
    };

    /**
     * Uses the plural text for more than one selected row and the singular text otherwise, so both
     * 0 and 1 use the singular. Each text is fetched once and cached. With 3 rows selected, the
     * title is 3, a space, then the plural text.
     */
    private void updateActionModeTitle() {
        int size = mAdapter.getDeletedList().size();
        if (size > 1) {
            if (mMultipleSelectedText == null)
                mMultipleSelectedText = ResourceResolver.getTextByLevel("text_delete_multiple_selected");
            mActionMode.setTitle(((size) + " " + mMultipleSelectedText));
        } else {
            if (mOneSelectedText == null)
                mOneSelectedText = ResourceResolver.getTextByLevel("text_delete_single_selected");
            mActionMode.setTitle(((size) + " " + mOneSelectedText));
        }
    }

    @Override
    public void onVisibilityChange(boolean isVisible) {
        // Becoming visible calls initEventVisitLibraryEnd, and being hidden sends the visit-end
        // event.
        if (isVisible) {
            ProtecFragmentActivity.initEventVisitLibraryEnd();
        } else {
            ProtecFragmentActivity.sendEventVisitLibraryEnd();
        }
    }
}
