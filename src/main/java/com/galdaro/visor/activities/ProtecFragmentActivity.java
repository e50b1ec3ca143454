/*
 * Hosts a sliding content menu beside a detail area and routes the menu's tile selections to
 * fragments, activities, metrics and login flows. On large layouts the menu slides over a
 * persistent detail fragment tagged "Details"; on handsets the menu container holds the tile list,
 * and each selection is pushed onto the fragment back stack in its place. init() must run before
 * the options menu is created and before any touch is dispatched, because both read mContentMenu.
 * SlidingMenu callbacks, replaceFragment, back presses and window focus changes all report
 * visibility to the current detail fragment through MenuFragmentVisibilityListener. Flow context,
 * menu visibility and the no-connection message bar are carried through the saved-state bundle.
 */
package com.galdaro.visor.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.gigya.socialize.android.GSAPI;
import com.gigya.socialize.android.GSPluginFragment;
import com.gigya.socialize.android.GSSession;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.galdaro.R;
import com.galdaro.mas.android.library.v3.notificationpreference.NotificationsFragmentSupport;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.buttonsauto.ShowAutoCustomButtons;
import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.fragments.AboutFragment;
import com.galdaro.visor.fragments.AppSettingsFragment;
import com.galdaro.visor.fragments.BookstoreFragment;
import com.galdaro.visor.fragments.ContentMenuTilesFragment;
import com.galdaro.visor.fragments.CustomLoginFragment;
import com.galdaro.visor.fragments.LoggedGigyaFragment;
import com.galdaro.visor.fragments.LoginFragment;
import com.galdaro.visor.fragments.SlideMenuFragmentListener;
import com.galdaro.visor.fragments.TileMenu;
import com.galdaro.visor.loginmanager.gigya.GigyaAccountsListener;
import com.galdaro.visor.loginmanager.gigya.GigyaFragmentChooser;
import com.galdaro.visor.loginmanager.gigya.GigyaPluginListener;
import com.galdaro.visor.loginmanager.gigya.GigyaSocializeListener;
import com.galdaro.visor.mas.VisorMASHelper;
import com.galdaro.visor.metric.MetricManager;
import com.galdaro.visor.metric.xml.MetricEvent;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.utils.DeviceUtils;
import com.galdaro.visor.utils.NetworkUtils;
import com.galdaro.visor.utils.SecurePreferences;
import com.galdaro.visor.views.MessageBar;
import com.galdaro.visor.wrappers.UIWrapper;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class ProtecFragmentActivity extends MetricFragmentActivity implements
        ContentMenuTilesFragment.OnSelectedListener, SlidingMenu.OnOpenListener,
        SlidingMenu.OnOpenedListener, SlidingMenu.OnCloseListener, SlidingMenu.OnClosedListener,
        Observer {

    /**
     * When this extra is true, init() toggles the slide menu open right after setting it up.
     */
    public static final String EXTRA_NO_INTERNET_CONNECTION = "noInternetConnection";

    /** Constante intern */
    static final public String CUSTOM_BUTTON = "customButtonAutoplay";


    /**
     * Created in initSlideMenu(); null until init() has run, so every method that dereferences it
     * depends on init() having been called first.
     */
    private SlidingMenu mContentMenu;
    /**
     * The menu-toggle action item, found in onCreateOptionsMenu; null before then, which
     * updateOptionsMenuItems tolerates by doing nothing.
     */
    private MenuItem mItemMenu;
    /**
     * Icons for the menu-toggle action item, loaded in onCreate at publication-type level: the
     * "on" icon is used while the menu opens, the "off" icon while it closes.
     */
    private Drawable mPublicacionesOnIcon = null;
    private Drawable mPublicacionesOffIcon = null;
    /**
     * The options Menu passed to onCreateOptionsMenu, kept so the toggle item can be looked up in
     * it.
     */
    private Menu mActionBar;
    /**
     * Set only when the launching intent asks for the autoplay custom button; the lifecycle
     * methods forward resume, pause, destroy and activity results to it only while it is non-null.
     */
    private ShowAutoCustomButtons mAutoCustomButton;
    
	/**
	 * Session read back from GSAPI after initLoginGigyaFragment tries to restore stored
	 * credentials.
	 */
	private GSSession gsSession;

    /**
     * Menu width in density-independent units, scaled by display density in computeMenuWidth.
     */
    public static final int MENU_WIDTH = 750;

    /**
     * Static, so its value is shared by every instance and is overwritten by each onCreate; true
     * selects the tablet behaviour, where the menu and a "Details" fragment are both on screen.
     */
    public static boolean mHasDetailFragment = false;

    /**
     * True between onOpened and the next onClosed, so onClosed reports invisibility only when an
     * opening had actually completed.
     */
    boolean mIsOpened;

    public static final String EXTRA_OLD_VERSION = "oldVersion";

    /**
     * Returns null if init() has not yet run.
     */
    public SlidingMenu getContentMenu() {
        return mContentMenu;
    }
	
	@Override
	public void update(Observable observable, Object data) {
	}

    /**
     * Restores the flow context before anything else reads it, fixes orientation and the layout
     * mode, and preloads the toggle icons; the menu itself is built later in init().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            VisorApp.getInstance().manager.restoreFlowContext(savedInstanceState);
        }

        // Handsets are locked to portrait and get the single-container layout; large layouts keep
        // free rotation and the separate detail pane.
        if (!DeviceUtils.isUsingLargeLayout()) {
            // en portrait mode, only portrait orientation is supported
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mHasDetailFragment = false;
        } else {
            mHasDetailFragment = true;
        }

        mPublicacionesOffIcon = ResourceResolver.getDrawableByLevel(
                this, "actionbar_menu_off.png", ResourceResolver.Level.PUBLICATION_TYPE);
        mPublicacionesOnIcon = ResourceResolver.getDrawableByLevel(this,
                "actionbar_menu_on.png", ResourceResolver.Level.PUBLICATION_TYPE);

    }

    /**
     * Order matters: the action bar and SlidingMenu must exist before the handset content is
     * placed and before the intent extras can toggle the menu.
     */
    protected void init() {
        ///Init actionBar.
        initActionBar();
        // Initialize slidemenu
        initSlideMenu();
        // And change fragment if no large layout
        if (!mHasDetailFragment) {
            initSlideMenuContentForHandset();
        }

        // Initialize custom button
        if (getIntent().getExtras() != null) {

            if (getIntent().getExtras().getBoolean(CUSTOM_BUTTON, false)) {
                mAutoCustomButton = ShowAutoCustomButtons.insertAutoCustomButton(this);
                mAutoCustomButton.show();
            }
            if (getIntent().getExtras().getBoolean(EXTRA_NO_INTERNET_CONNECTION, false)) {
                mContentMenu.toggle();
            }
        }
    }

    /**
     * Assumes init() already built mContentMenu; the icon is set to match the menu's current
     * state, for example after the menu was reopened during state restore.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mActionBar = menu;
        getMenuInflater().inflate(R.menu.main, menu);
        mItemMenu = mActionBar.findItem(R.id.ab_content_menu);
        updateOptionsMenuItems(mContentMenu.isMenuShowing());
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds the SlidingMenu with the content_menu layout, tiles its background, disables touch
     * sliding with the configured touch modes, and registers this activity for all four open/close
     * callbacks before sizing it.
     */
    public void initSlideMenu() {
        mContentMenu = new SlidingMenu(this, 1);
        mContentMenu.setMenu(R.layout.content_menu);

        UIWrapper.setRepeatedBackgroundByLevel(
                mContentMenu.getMenu(), "menu_details_bg.png", ResourceResolver.Level.GLOBAL_PAYLOAD);

        mContentMenu.setMode(1);
        mContentMenu.setTouchModeAbove(2);
        mContentMenu.setTouchModeBehind(2);

        mContentMenu.setOnOpenListener(this);
        mContentMenu.setOnOpenedListener(this);
        mContentMenu.setOnCloseListener(this);
        mContentMenu.setOnClosedListener(this);

        setMenuWidth();
    }

    /**
     * Sizes the menu pane. Without the bottom panel view, or on a large layout whose computed
     * width is 0, the behind offset is set to 0 so the menu fills the whole screen; otherwise the
     * menu gets the computed pixel width.
     */
    private void setMenuWidth() {
        if (findViewById(R.id.content_menu_bottom_panel) != null) {
            int widhMenu = computeMenuWidth();
            if (mHasDetailFragment && widhMenu == 0) {
                // Small content panel. Content will take up whole panel when
                // slide menu is open. This way we avoid black area.
                mContentMenu.setBehindOffset(0);
            } else {
                mContentMenu.setBehindWidth(widhMenu);
            }
        } else {
            mContentMenu.setBehindOffset(0);
        }
    }

    /**
     * @return width of menu in px but checking diagonal inches size of the
     *         screen.
     */
    private int computeMenuWidth() {
        // Screens under 8 inches get 0, meaning "full screen"; larger ones get MENU_WIDTH scaled
        // by density. Example: a 10-inch screen at density 2.0 gives 750 * 2.0 = 1500 px, while a
        // 7-inch screen gives 0.
        final int screenSizeRounded;
        int newMenuWidth;

        screenSizeRounded = DeviceUtils.getDiagonalInchesRounded();
        if (screenSizeRounded < 8) {
            newMenuWidth = 0;
        } else {
            float scaleFactor = getResources().getDisplayMetrics().density;

            newMenuWidth = (int) (MENU_WIDTH * scaleFactor);
        }
        return newMenuWidth;
    }

    /**
     * Rotation on large layouts is handled here without recreation, so the menu width is
     * recomputed for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setMenuWidth();
    }

    @Override
	protected void onResume() {
		super.onResume();

        if (mAutoCustomButton != null) {
            mAutoCustomButton.onResumeActivity();
        }

		// Registered on every resume and removed only in onDestroy, so update() can be called
		// while the activity is paused.
		VisorApp.getInstance().registerAppEnterForegroundObserver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAutoCustomButton != null) {
            mAutoCustomButton.onPauseActivity();
        }
    }

    @Override
    protected void onDestroy() {
        // The custom button is told first so it can tear down while the activity is still intact,
        // and then the foreground observer is unregistered.
        if (mAutoCustomButton != null) {
            mAutoCustomButton.onDestroyActivity();
        }
        super.onDestroy();
        VisorApp.getInstance().deleteAppEnterForegroundObserver(this);
    }

    /**
     * Stores a VISITLIBRARYEND event as a lazy event keyed by its literal, but only if none is
     * stored yet, so repeated calls keep the first event.
     */
    public static void initEventVisitLibraryEnd() {
        if (!MetricManager.getInstance().containtLazyEvent(MetricEvent.EventType.VISITLIBRARYEND.getLiteral())) {
            MetricEvent visitLibraryEndEvent = MetricManager.getInstance()
                    .newEvent(MetricEvent.EventType.VISITLIBRARYEND);
            MetricManager.getInstance().addLazyEvent(MetricEvent.EventType.VISITLIBRARYEND.getLiteral(),
                    visitLibraryEndEvent);
        }
    }

    /**
     * Completes the lazy VISITLIBRARYEND event by stamping its end time now and sending it; when
     * initEventVisitLibraryEnd was never called there is nothing stored and the call does nothing.
     */
    public static void sendEventVisitLibraryEnd() {
        MetricEvent visitLibraryEndEvent = MetricManager.getInstance()
                .getLazyEvent(MetricEvent.EventType.VISITLIBRARYEND.getLiteral());
        if (visitLibraryEndEvent != null) {
            visitLibraryEndEvent.getTimeCtx().setEnd(new Date());
            visitLibraryEndEvent.send();
        }
    }

    /**
     * Creates and sends a fresh LIBRARYINTERACTION event on every call; nothing is stored.
     */
    public static void sendEventLibraryInteraction() {
        MetricEvent openAppEvent = MetricManager.getInstance().newEvent(
                MetricEvent.EventType.LIBRARYINTERACTION);
        openAppEvent.send();
    }

    /**
     * Inicializa el fragmento con la lista de módulos en el panel deslizable.
     *
     * Si {@link #mHasDetailFragment} es false, se usa un layout que ocupa toda
     * la pantalla y tenemos que intercambiar el fragmento con el que siempre se
     * crea al inicio por el de la lista de módulos.
     */
    private void initSlideMenuContentForHandset() {
        // After recreation the fragment manager may already hold either the tile list or a detail
        // tagged "Details"; a new tile list is added only when neither exists.
        Fragment f = getSupportFragmentManager().findFragmentByTag(ContentMenuTilesFragment.TAG);
        Fragment fd = getSupportFragmentManager().findFragmentByTag("Details");

        if (f == null && fd == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ContentMenuTilesFragment listFragment = ContentMenuTilesFragment
                    .newInstance(mHasDetailFragment);
            ft.add(R.id.content_menu_container, listFragment, ContentMenuTilesFragment.TAG);
            ft.commit();
        } else {
            // On recreation the "Details" fragment takes precedence over the tile list when both
            // are present.
            if (fd != null) {
                getSupportFragmentManager().beginTransaction().attach(fd).commit();
            } else {
                getSupportFragmentManager().beginTransaction().attach(f).commit();
            }
        }

    }

    /**
     * Does nothing if the theme provides no support action bar; otherwise it clears the title and
     * sets the logo and background from publication-type resources.
     */
    private void initActionBar() {
        //Obtenemos la referencia actionbar
        ActionBar ab = getSupportActionBar();
        //Cambiamos icono, título, background
        if (ab != null) {
            ab.setTitle("");
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayUseLogoEnabled(true);
            ab.setIcon(ResourceResolver.getDrawableByLevel(this, "actionbar_icon_news_logo.png",
                    ResourceResolver.Level.PUBLICATION_TYPE));

            ab.setBackgroundDrawable(ResourceResolver.getDrawableByLevel(this,
                    "actionbar_header_bg.png", ResourceResolver.Level.PUBLICATION_TYPE));
        }

    }

    /**
     * Cambia el icono del botón.
     *
     * @param isOn
     */
    private void updateOptionsMenuItems(Boolean isOn) {
        // The checks on mItemMenu make this a no-op before onCreateOptionsMenu has found the item.
        if (isOn && mItemMenu != null) {
            mItemMenu.setIcon(mPublicacionesOnIcon);
        } else if (!isOn && mItemMenu != null) {
            mItemMenu.setIcon(mPublicacionesOffIcon);
        }
    }

    /**
     * On large layouts Back closes an open menu, or else leaves the activity. On handsets with the
     * menu showing, Back closes the menu only when the tile list is at the root of the back stack;
     * otherwise it tells the pushed detail that it is hidden, pops it and refreshes the Up button.
     */
    @Override
    public void onBackPressed() {
        if (mHasDetailFragment) {

            if (mContentMenu.isMenuShowing()) {
                mContentMenu.toggle();
            } else {
                super.onBackPressed();
            }
        } else {
            if (mContentMenu.isMenuShowing()) {
                if (isFirstFragmentVisible()) {
                    mContentMenu.toggle();
                } else {

                    Fragment fg = getDetailFragment();
                    if (fg instanceof MenuFragmentVisibilityListener)
                        ((MenuFragmentVisibilityListener) fg).onVisibilityChange(false);

                    getSupportFragmentManager().popBackStack();
                    updateActionBarBackButton();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Home/Up is routed through onBackPressed so it follows the same menu and back-stack rules;
     * only the home and toggle items report the event as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            handled = true;
            break;
        case R.id.ab_content_menu:
            mContentMenu.toggle();
            handled = true;
            break;
        default:
            break;
        }
        return handled;
    }

    /**
     * Shows the permanent no-connection bar once; tapping it resets the app only if the network is
     * back, otherwise the bar stays.
     */
    private void showNoInternetConnectionBox() {
        if (!VisorApp.getInstance().isShowingNoConnectionMessage()) {
            VisorApp.getInstance().showNoConnectionMessagePermanently(this,
                    new MessageBar.OnMessageClickListener() {
                        @Override
                        public void onMessageClick(Parcelable token) {
                            if (NetworkUtils.isConnected()) {
                                VisorApp.getInstance().resetApp(ProtecFragmentActivity.this, false);
                            }
                        }
                    });
        }
    }

    
    /**
     * Maps a tile to either a fragment for replaceFragment or a direct action. SETTINGS, ABOUT,
     * LOGIN and unknown types build a fragment. REFRESH, WEB_LINK and TOOLS leave currentFragment
     * null, so the final replaceFragment changes nothing.
     */
    @Override
    public void onSelectedItem(TileMenu type) {
        Fragment currentFragment = null;
        Intent intent;

        switch (type.getType()) {
        case SETTINGS:
            currentFragment = AppSettingsFragment.newInstance();
            break;
        case REFRESH:
            VisorApp.getInstance().resetApp(this, true);
            break;
        case WEB_LINK:
            // Links that AppConfig reports as handled by an external app are skipped here
            // entirely. Other links open in the system browser (and are reported through
            // VisorMASHelper) or in WebActivity, but only while connected.
            if (!AppConfig.handledByExternalApp(getApplicationContext(), type.getUrl())) {
                if (NetworkUtils.isConnected()) {
                    if (type.openOnBrowser() == true) {
                        VisorMASHelper.sendCustomButton(type.getDisplayText(), type.getUrl());
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(type.getUrl()));
                    } else {
                        intent = new Intent(this, WebActivity.class)
                                .putExtra("fromcustombutton", true)
                                .putExtra("uri_web", type.getUrl()).putExtra("autoscale", true)
                                .putExtra("uri_name", type.getDisplayText());
                    }
                    startActivity(intent);

                } else {
                    showNoInternetConnectionBox();
                }
            }
            break;
        case TOOLS:
            intent = new Intent(this, HerramientasActivity.class);
            startActivity(intent);
            // The menu is toggled after launching the tools activity so that it is closed on
            // return.
            mContentMenu.toggle();
            break;
        case ABOUT:
            currentFragment = new AboutFragment();
            break;
        case LOGIN:
        	// With Gigya data the login fragment depends on the restored session. On a large
        	// layout, re-selecting the tile while a fragment of the same kind is already the
        	// detail returns early, so the screen is not rebuilt.
        	if (AppConfig.getInstance().hasGigyaData()){
        		currentFragment = initLoginGigyaFragment();
        		if(mHasDetailFragment && (currentFragment instanceof LoggedGigyaFragment && getDetailFragment() instanceof LoggedGigyaFragment ||
        				currentFragment instanceof GSPluginFragment && getDetailFragment() instanceof GSPluginFragment)){
        			return;
        		}
        	}
        	else{
        		// Without Gigya data a plain or custom login fragment is used, always flagged as
        		// not being a dialog through IS_DIALOG=false.
        		currentFragment = initLoginFragment();
                Bundle bundle = new Bundle();
                if (AppConfig.getInstance().getOptionValueBoolean("customLogin", ResourceResolver.Level.GLOBAL_PAYLOAD)){
                	//TO-DO for Custom login
                }
                //Si Large layout le indico que NO es un dialogo
        		bundle.putBoolean("IS_DIALOG", false);
        		currentFragment.setArguments(bundle);
        	}
        	break;
        default:
        	currentFragment = new BookstoreFragment();
            break;
        }

        replaceFragment(getDetailFragment(), currentFragment);
    }
    
    /**
     * The customLogin option at global-payload level switches from LoginFragment to
     * CustomLoginFragment.
     */
    private Fragment initLoginFragment(){
    	Fragment fragment = new LoginFragment();
        if (AppConfig.getInstance().getOptionValueBoolean("customLogin", ResourceResolver.Level.GLOBAL_PAYLOAD)){
        	fragment = new CustomLoginFragment();
        }
    	return fragment;
    }
    
    /**
     * Installs the Gigya socialize and accounts listeners only once per GSAPI instance; an
     * existing accounts listener is repointed to this activity so its callbacks reach the live
     * instance.
     */
    private Fragment initLoginGigyaFragment() {
		Fragment fragment = null;
		/*
		 * Initializes Gigya event listeners and restores the stored session, if any.
		 */
		if (GSAPI.getInstance().getSocializeEventListener() == null) {
			GSAPI.getInstance().setSocializeEventListener(new GigyaSocializeListener());
		}
		if (GSAPI.getInstance().getAccountsEventListener() == null) {
			GSAPI.getInstance().setAccountsEventListener(new GigyaAccountsListener(this));
		} else {
			GigyaAccountsListener accountsListener = (GigyaAccountsListener) GSAPI.getInstance()
					.getAccountsEventListener();
			accountsListener.updateActivity(this);
		}
		SecurePreferences preferences = new SecurePreferences(VisorApp.getInstance(), "gigya", "PLACEHOLDER_SECURE_PREFS_KEY", true);
		// A session is restored only when both token and secret are stored; if either is missing,
		// GSAPI keeps whatever session it already had.
		String gigyaToken = preferences.getString("key_gigya_token");
		String gigyaSecret = preferences.getString("key_gigya_secret");
		if (gigyaToken != null &&  gigyaSecret != null){
			GSAPI.getInstance().setSession(new GSSession(gigyaToken, gigyaSecret));
		}
		gsSession = GSAPI.getInstance().getSession();
		// A user counts as logged in only with a valid session and a non-empty stored token;
		// otherwise GigyaFragmentChooser supplies a login plugin fragment.
		if ((gsSession != null && gsSession.isValid() && gigyaToken != null && !gigyaToken.isEmpty()) ){
			// The user is logged in:
			fragment = new LoggedGigyaFragment();
		} else {
			// The user is logged out, or we could not restore session from previous application launches
			fragment = GigyaFragmentChooser.getGigyaLoginFragment(new GigyaPluginListener());
		}
		return fragment;
    }
    
    /**
     * A null currentFragment leaves the layout untouched. On a large layout the "Details" pane is
     * replaced without any back-stack entry; on a handset the menu container's content is replaced
     * and pushed onto the back stack, which is what isFirstFragmentVisible counts.
     */
    private void replaceFragment(Fragment previousFragment, Fragment currentFragment) {
    	//Si el fragmento que vamos a sustituir no es válido no hay que cambiar nada
    	if (currentFragment != null){
    		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

	        if (mHasDetailFragment) {
	            ft.replace(R.id.content_menu_details, currentFragment, "Details");
	            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	            ft.commit();
	        } else {
	            ft.setCustomAnimations(android.R.anim.slide_in_left,
	                    android.R.anim.slide_out_right,
	                    android.R.anim.slide_in_left,
	                    android.R.anim.slide_out_right);
	
	            ft.replace(R.id.content_menu_container, currentFragment);
	            ft.addToBackStack(null);
	            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
	            ft.commit();
	            // Called after commit; updateActionBarBackButton executes pending transactions, so
	            // the new back-stack entry is counted when it decides whether to show Up.
	            updateActionBarBackButton();
	        }
    	}
        
        
    	//Llamamos a onVisibilityChange de los fragmentos que implementan "MenuFragmentVisibilityListener" a true[visible]
    	// y del fragmento que estaba previamente a false [no visible]
        if (mHasDetailFragment && currentFragment != null) { //Caso tablet me comprueba además que el fragmento actual exista.
            // On a large layout the replaced detail is told it is hidden before the new one is
            // told it is visible; on a handset only the new fragment is notified, because the
            // hidden one is notified when it is popped in onBackPressed.
            if (previousFragment instanceof MenuFragmentVisibilityListener) {
                ((MenuFragmentVisibilityListener) previousFragment).onVisibilityChange(false);
            }
            
            if (currentFragment instanceof MenuFragmentVisibilityListener) {
                ((MenuFragmentVisibilityListener) currentFragment).onVisibilityChange(true);
            }
        } else {
        	if (currentFragment instanceof MenuFragmentVisibilityListener) {
                ((MenuFragmentVisibilityListener) currentFragment).onVisibilityChange(true);
            }
        }
    	
    }
    

    

    /**
     * Permission results are offered to the Gigya SDK first; only requests it does not claim reach
     * the default handling.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        if (GSAPI.getInstance().handleAndroidPermissionsResult(requestCode, permissions,
                grantResults)) {

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    

    /*
     * ISlidingMenuListeners
     */
    @Override
    public void onOpened() {
        // Runs when opening finishes: it records the open state and reattaches a detached
        // "Details" fragment so it can load again, then tells the detail it is visible.
        mIsOpened = true;
        updateActionBarBackButton();

        // reattach detail to enable loading
        if(mHasDetailFragment){
            Fragment f = getSupportFragmentManager().findFragmentByTag("Details");
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    
            if (f != null && !f.isAdded()) {
                ft.attach(f);
            }
            // commitAllowingStateLoss lets this run even if the callback arrives after the state
            // has been saved.
            ft.commitAllowingStateLoss();
        }

        Fragment fg = getDetailFragment();
        if (fg != null && fg instanceof MenuFragmentVisibilityListener)
            ((MenuFragmentVisibilityListener) fg).onVisibilityChange(true);

    }

    /**
     * Runs as opening starts: it hides Up, switches the toggle to its "on" icon, reloads the tile
     * inventory and restarts loader 0 of a "Details" fragment that implements LoaderCallbacks.
     */
    @Override
    public void onOpen() {
        disableActionBarBackButton();
        updateOptionsMenuItems(true);

        // Each time menu opens, refresh in case inventory has changed
        ContentMenuTilesFragment f = (ContentMenuTilesFragment) getSupportFragmentManager()
                .findFragmentByTag(ContentMenuTilesFragment.TAG);
        if (f != null) {
            f.loadInventory();
        }

        Fragment details = getSupportFragmentManager().findFragmentByTag("Details");
        if (details instanceof LoaderManager.LoaderCallbacks<?>) {
            LoaderManager lm = details.getLoaderManager();
            lm.restartLoader(0, null, (LoaderManager.LoaderCallbacks<?>) details);
        }

    }

    /**
     * Runs as closing starts. Only the first matching detail hook runs: SlideMenuFragmentListener
     * on the "Details" tag, otherwise CustomLoginFragment hides its keyboard, otherwise
     * NotificationsFragmentSupport persists its preferences.
     */
    @Override
    public void onClose() {
        updateActionBarBackButton();
        updateOptionsMenuItems(false);
        Fragment f = getSupportFragmentManager().findFragmentByTag("Details");
        if (f instanceof SlideMenuFragmentListener) {
            ((SlideMenuFragmentListener) f).onSlideMenuClosing();
        }else if (getDetailFragment() instanceof CustomLoginFragment) {
        	((CustomLoginFragment) getDetailFragment()).clearFocusAndHideKeyboard();
        }else if (getDetailFragment() instanceof NotificationsFragmentSupport) {
        	((NotificationsFragmentSupport) getDetailFragment()).persistPreferences();
        }
    }

    /**
     * The visibility-false notice is guarded by mIsOpened, so a close that follows no completed
     * open sends nothing.
     */
    @Override
    public void onClosed() {
        if (mIsOpened) {
            Fragment fg = getDetailFragment();
            if (fg != null && fg instanceof MenuFragmentVisibilityListener)
                ((MenuFragmentVisibilityListener) fg).onVisibilityChange(false);
        }
        mIsOpened = false;
    }

    /**
     * Large layouts find the detail by the "Details" tag; handsets treat whatever fragment
     * currently sits in the menu container as the detail.
     */
    private Fragment getDetailFragment() {
        return mHasDetailFragment ? getSupportFragmentManager().findFragmentByTag("Details")
                : getSupportFragmentManager().findFragmentById(R.id.content_menu_container);
    }

    /*
     * Clicking outside the menu, close it
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Applies only when the menu has a fixed width (screens of 8 inches or more). Example: a
        // screen 1600 px wide with a 1500 px menu closes the open menu on any touch left of x =
        // 100 below the action bar and status bar, and that touch is consumed.
        int menuWitdh = computeMenuWidth();
        if (menuWitdh > 0) {
            int acBarEnd = getSupportActionBar().getHeight()
                    + DeviceUtils.getStatusBarHeight();
            if (isMenuShowing() && ev.getY() > acBarEnd) {
                // Touch below the action bar and outside the menu area
                if (ev.getX() < (DeviceUtils.getScreenWidth()
                        - computeMenuWidth())) {
                    mContentMenu.toggle();
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }
    
    /**
     * The custom button sees the result before the default handling forwards it to fragments.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	//Si hubiera setCustomAutoplay añadir aquí tb
        if (mAutoCustomButton != null) {
            mAutoCustomButton.onActivityResult();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    

    /**
     * The message bar state is saved only while it is showing; the flow context and the menu's
     * visibility are always saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (VisorApp.getInstance().isShowingNoConnectionMessage()) {
            outState.putBundle("net.simonvt.messagebar.samples.SampleActivity.messageBar",
                    VisorApp.getInstance().onNoConnectionMessageInstanceState());
        }
        VisorApp.getInstance().manager.saveFlowContext(outState);
        outState.putBoolean("menuIsVisible", mContentMenu.isMenuShowing());
    }

    /**
     * The flow context is restored here as well as in onCreate. The menu is reopened without
     * animation when it was visible at save time.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            VisorApp.getInstance().manager.restoreFlowContext(savedInstanceState);
            VisorApp.getInstance().onNoConnectionMessageRestoreInstanceState(savedInstanceState.getBundle("net.simonvt.messagebar.samples.SampleActivity.messageBar"));
        }
        if (savedInstanceState.getBoolean("menuIsVisible")) {
            mContentMenu.showMenu(false);
        }
    }

    public boolean isMenuShowing() {
        return mContentMenu.isMenuShowing();
    }

    /**
     * On handsets a back stack count of 0 means the tile list itself is showing, so nothing has
     * been pushed over it.
     */
    private boolean isFirstFragmentVisible() {
        return getSupportFragmentManager().getBackStackEntryCount() == 0;
    }

    /**
     * Pending transactions are executed first so the back-stack count is current. With the menu
     * showing, handsets show Up only over a pushed detail, and large layouts hide it. With the
     * menu closed, the SHOW_BACK intent extra decides.
     */
    private void updateActionBarBackButton() {

        getSupportFragmentManager().executePendingTransactions();
        ActionBar actionBar = getSupportActionBar();
        if (isMenuShowing()) {
            if (!mHasDetailFragment) {
                if (!isFirstFragmentVisible()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                } else {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setHomeButtonEnabled(false);
                }
            } else {
                if (isMenuShowing()) {
                    disableActionBarBackButton();
                }
            }
        } else {
            boolean showBack = getIntent().getBooleanExtra("SHOW_BACK", false);
            actionBar.setDisplayHomeAsUpEnabled(showBack);
            actionBar.setHomeButtonEnabled(showBack);
        }
    }

    /**
     * Disables both the Up indicator and the home button, so the icon neither shows nor reacts as
     * Up.
     */
    private void disableActionBarBackButton() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
    }

    /**
     * Interface used by the activity to notify Fragments, that are added to it,
     * when their visibility changes with the slide menu. We notify Menu Fragment
     * with the onVisibilityChange() method.
     * <ul>
     * <li>open -> true
     * <li>closed -> false
     *
     * @see ProtecFragmentActivity#replaceFragment(Fragment, Fragment)
     */
    public interface MenuFragmentVisibilityListener {
        /**
         * Receives true when the fragment becomes the shown detail, when the menu finishes opening
         * or when focus returns while the menu is shown. Receives false when it is replaced or
         * popped, when the menu closes after a completed open, or when focus is lost while the
         * menu is shown.
         */
        public void onVisibilityChange(boolean visible);
    }

    /**
     * Focus changes are forwarded as visibility only while the menu is showing; with the menu
     * closed the detail hears nothing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Fragment fg = getDetailFragment();
        if (isMenuShowing()) {
            fg = getDetailFragment();
            if (fg instanceof MenuFragmentVisibilityListener) {
                if (!hasFocus) {
                    ((MenuFragmentVisibilityListener) fg).onVisibilityChange(false);
                } else {
                    ((MenuFragmentVisibilityListener) fg).onVisibilityChange(true);
                }
            }
        }
    }
}
